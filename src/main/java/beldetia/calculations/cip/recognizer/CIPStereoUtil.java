/*
 * Adapts descriptors computed on an expanded clone back to the original molecule, whose Sgroups
 * may be contracted. Descriptors are dropped when a stereo active atom lies in a contracted
 * Sgroup. In the others, ligands inside a contracted superatom Sgroup are redirected to the
 * superatom's index in the original. Nothing happens unless the molecule is a Molecule with at
 * least one Sgroup.
 */
package beldetia.calculations.cip.recognizer;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoActivePart;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Collection;
import java.util.Iterator;

/**
 * The class contains utility methods to handle parsed Sgroup stereo descriptors.
 */
public class CIPStereoUtil {

    /**
     * Removes the descriptors with a stereo active atom in contracted SGroup
     * and maps the ligands to the abbreviation SGroups superatoms if the ligand is in the SGroup
     * @param molecule contacted molecule the descriptors are calculated on
     * @param expandedMolecule expaned clone which is used for the calculations
     * @param descriptors the calculated decriptors of the expaned molecule
     */
    public static void handleDescriptorsInContractedSgroups(MoleculeGraph molecule, MoleculeGraph expandedMolecule,
            Collection<CIPStereoDescriptorIface> descriptors) {
        if (molecule instanceof Molecule && ((Molecule) molecule).getSgroupCount() != 0) {
            Molecule mol = (Molecule) molecule;
            // An explicit iterator lets removeContractedStereoActiveAtoms drop the current
            // descriptor during the loop; ligands are remapped only for descriptors that are kept.
            for (Iterator<CIPStereoDescriptorIface> iterator = descriptors.iterator();iterator.hasNext();) {
                CIPStereoDescriptorIface descriptor = iterator.next();
                if (!removeContractedStereoActiveAtoms(mol, expandedMolecule, iterator, descriptor)) {
                    mapStereoLigandsToSgroupAtoms(mol, expandedMolecule, descriptor);
                }
            }
        }
    }

    /**
     * Index replacement is written into the array returned by getLigands; ligands outside
     * contracted superatom Sgroups keep their expanded-molecule index.
     */
    private static void mapStereoLigandsToSgroupAtoms(Molecule molecule, MoleculeGraph expandedMolecule, CIPStereoDescriptorIface descriptor) {
        for (StereoActivePart stereo: descriptor.getStereoActiveParts()) {
            int[] ligandIndexes = stereo.getLigands();
            for (int i = 0; i < ligandIndexes.length; i++) {
                Sgroup group = getContractedAttachSgroup(molecule, expandedMolecule.getAtom(ligandIndexes[i]));
                if (group != null && group instanceof SuperatomSgroup) {
                    ligandIndexes[i] = molecule.indexOf(((SuperatomSgroup) group).getSuperAtom());
                }
            }
        }
    }

    /**
     * Checks the first part's stereo atom, and the second part's as well for every type except
     * TETRAHEDRAL, which is read from its first part only.
     */
    private static boolean removeContractedStereoActiveAtoms(Molecule molecule, MoleculeGraph expandedMolecule, Iterator<CIPStereoDescriptorIface> iterator, CIPStereoDescriptorIface descriptor) {
        int index = descriptor.getStereoActiveParts()[0].getStereoActiveAtom();
        if (isAtomInContractedSgroup(molecule, expandedMolecule.getAtom(index))) {
            iterator.remove();
            return true;
        }
        if(descriptor.getType() != CIPType.TETRAHEDRAL){
            index = descriptor.getStereoActiveParts()[1].getStereoActiveAtom();
            if (isAtomInContractedSgroup(molecule, expandedMolecule.getAtom(index))) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    private static boolean isAtomInContractedSgroup(Molecule molecule, MolAtom atom) {
        return getContractedAttachSgroup(molecule, atom) != null;
    }

    /**
     * Sgroups are matched by position: the index of the atom's Sgroup in its own molecule selects
     * the Sgroup at that index in the original, so both Sgroup lists must be in the same order.
     * The result is null if the atom has no Sgroup, if the Sgroup is not found, or if the matched
     * one is not contracted.
     */
    private static Sgroup getContractedAttachSgroup(Molecule molecule, MolAtom atom) {
        Sgroup sg = atom.getAttachParentSgroup();
        if (sg != null) {
            int parentIndex = ((Molecule)atom.getParent()).indexOf(sg);
            if (parentIndex >= 0) {
                Sgroup originalSg = molecule.getSgroup(parentIndex);
                // 2: contracted state
                return originalSg.getXState() == 2 ? originalSg : null;
            } else {
                return null;
            }
        }
        return null;
    }
}
