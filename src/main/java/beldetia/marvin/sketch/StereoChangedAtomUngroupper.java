/*
 * Compares chirality between an earlier and a current molecule for the atoms of an edited fragment
 * and their bonded neighbours. It ungroups the superatom S-group around each atom whose value
 * changed. An atom counts as present in both molecules only when the earlier molecule has an atom
 * of equal atomic number at the same index. Chirality values come from the shared
 * ChiralityMapCache.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.cache.ChiralityMap;
import beldetia.marvin.paint.cache.ChiralityMapCache;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class StereoChangedAtomUngroupper {

    private final Molecule previousMolecule;
    private final Molecule currentMolecule;
    private final MDocument currentlyModifiedFragment;

    public StereoChangedAtomUngroupper(Molecule previousMolecule, Molecule currentMolecule, MDocument currentlyModifiedFragment) {
        this.previousMolecule = previousMolecule;
        this.currentMolecule = currentMolecule;
        this.currentlyModifiedFragment = currentlyModifiedFragment;
    }

    public void ungroupStereoChangedSgroups() {
        // Every group is collected before any is ungrouped, so all chirality comparisons run on
        // the unaltered current molecule.
        List<Sgroup> toUngroup = getSteroChangedSgroups();
        for (Sgroup sgpo : toUngroup) {
            currentMolecule.ungroupSgroup(sgpo);
        }
    }

    private List<Sgroup> getSteroChangedSgroups() {
        List<Sgroup> sgroupsToUngroup = new ArrayList<>();
        // If either molecule is null, nothing is compared and the list stays empty, so no
        // ungrouping happens.
        if (previousMolecule != null && currentMolecule != null) {
            Set<MolAtom> connectedAtoms = getAtomsConnectedToChangedPart();
            ChiralityMap currCache = ChiralityMapCache.getInstance().getOrCreateChiralityMap(currentMolecule);
            ChiralityMap prevCache = ChiralityMapCache.getInstance().getOrCreateChiralityMap(previousMolecule);

            for (MolAtom atom : connectedAtoms) {
                int currIndex = currentMolecule.indexOf(atom);
                int prevIndex = getIndexInPreviousGraph(atom, currIndex);
                Sgroup sgroup = currentMolecule.findSgroupOf(atom);
                if (isAtomPresentInBothMolecules(currIndex, prevIndex)
                        && isAtomInsideASuperAtomSgroup(sgroup)) {
                    int cChirality = currCache.updateChirality(currIndex);
                    int pChirality = prevCache.updateChirality(prevIndex);
                    if (cChirality != pChirality) {
                        sgroupsToUngroup.add(sgroup);
                    }
                }
            }
        }
        return sgroupsToUngroup;
    }

    private boolean isAtomInsideASuperAtomSgroup(Sgroup sgroup) {
        return sgroup != null && sgroup instanceof SuperatomSgroup;
    }

    private boolean isAtomPresentInBothMolecules(int cIndex, int pIndex) {
        // For example, current index 3 paired with earlier index 3 counts as present. A failed
        // match yields -1 and is rejected.
        return pIndex == cIndex && pIndex >= 0;
    }

    private int getIndexInPreviousGraph(MolAtom atom, int currentIndex) {
        int pIndex = -1;
        // A matching index is not enough. The earlier atom in that slot must also have the same
        // atomic number, otherwise -1 is returned.
        if (currentIndex >= 0 && previousMolecule.getAtomCount() > currentIndex
                && previousMolecule.getAtom(currentIndex).getAtno() == atom.getAtno()) {
            pIndex = currentIndex;
        }
        return pIndex;
    }

    private Set<MolAtom> getAtomsConnectedToChangedPart() {
        List<MolAtom> atoms = new ArrayList<>();
        // A null fragment leaves the atom list empty, so no neighbours are gathered.
        if (currentlyModifiedFragment != null) {
            MolAtom[] atomsArray = currentlyModifiedFragment.getMainMoleculeGraph().getAtomArray();
            atoms.addAll(Arrays.asList(atomsArray));
        }
        Set<MolAtom> connectedAtoms = new HashSet<>();
        connectedAtoms.addAll(atoms);
        for (MolAtom atom : atoms) {
            MolBond[] bonds = atom.getBondArray();
            for (MolBond b : bonds) {
                connectedAtoms.add(b.getOtherAtom(atom));
            }
        }
        return connectedAtoms;
    }

}
