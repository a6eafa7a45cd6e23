/*
 * Post-processes a Molecule in two passes run by process. First, pseudo atoms whose alias appears
 * in the amino-acid dictionary are replaced by cloned superatom groups. Second, coordinate bonds
 * listed in the PUBCHEM_NONSTANDARDBOND property are added. If any group was inserted, each chain
 * of superatoms is walked from one end to assign crossing-bond values. A Status array indexed by
 * atom position is shared between the terminal search and the chain walk so that atoms are not
 * handled twice.
 */
package beldetia.naming.n2s;

import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.naming.n2s.parser.ElementStr;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.util.LoggingUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ChemicalEnhancer {

    public static void process(Molecule mol) {
        // Expansion runs first, so the one-based indices in PUBCHEM_NONSTANDARDBOND are resolved
        // against the atom list as it stands after the replacements.
        expandAminoAcids(mol);
        applyPubChemNonStandardBondTypes(mol);
    }

    private static void applyPubChemNonStandardBondTypes(Molecule mol) {
        Object prop = mol.properties().getObject("PUBCHEM_NONSTANDARDBOND");
        if (prop == null) {
            return;
        }
        // Each line must hold three space-separated fields: two one-based atom indices and a bond
        // type. A wrong field count stops processing of all remaining lines, while a parse or
        // lookup error skips only that line.
        for (String line : prop.toString().split("\n")) {
            final String[] parts = spaces.split(line);
            if (parts.length != 3) {
                logger.warning("Unexpected format for PUBCHEM_NONSTANDARDBOND line: " +
                        line);
                return;
            }
            try {
                String bondType = parts[2];
                switch (bondType) {
                    // Only bond type "6" is acted on; other types are read and ignored.
                    case "6":
                        int index1 = Integer.parseInt(parts[0]);
                        int index2 = Integer.parseInt(parts[1]);
                        // Indices are one-based, so the line "3 7 6" links the atoms at positions
                        // 2 and 6.
                        MolAtom a1 = mol.getAtom(index1 - 1);
                        MolAtom a2 = mol.getAtom(index2 - 1);
                        final MolBond coordinate;
                        // When the first atom is a complex metal, the bond is built with the other
                        // atom first, putting the metal at the second end; otherwise the line's
                        // order is kept.
                        if (ElementStr.isComplexMetal(a1)) {
                            coordinate = new MolBond(a2, a1, 9);
                        } else {
                            coordinate = new MolBond(a1, a2, 9);
                        }
                        mol.add(coordinate);
                        break;
                    default:
                        break;
                }
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Unexpected format for PUBCHEM_NONSTANDARDBOND line: " +
                        line, e);
                continue;
            }
        }
    }

    /**
     * Splits on runs of spaces, so "3  7 6" still yields three fields, but a leading space
     * produces an empty first field and a wrong count.
     */
    private static final Pattern spaces = Pattern.compile(" +");

    static void expandAminoAcids(Molecule mol) {
        boolean changed = false;
        final MolAtom[] originalAtoms = mol.getAtomArray(); // to avoid ConcurrentModificationException

        for (int i = 0; i < originalAtoms.length; i++) {
            MolAtom oldAtom = originalAtoms[i];
            // Real atoms and atoms that are already superatoms are skipped, so a second call does
            // not expand an inserted group again.
            if (!oldAtom.isPseudo() || oldAtom instanceof SgroupAtom) {
                continue;
            }
            String alias = oldAtom.getAliasstr();
            SuperatomSgroup aa = aminoAcids.get(alias);
            if (aa == null) {
                continue;
            }
            changed = true;
            // Each replacement works on its own clone rather than on the shared instance held in
            // the dictionary map.
            aa = aa.clone();
            SgroupAtom newAtom = aa.getSuperAtom();
            newAtom.setLocation(oldAtom.getLocation());
            mol.add(newAtom);
            // The bond list is taken before removeAtom so the old atom's connections are still
            // available; each is then recreated by cloneBond between the new superatom and the
            // former neighbour.
            final MolBond[] oldBonds = oldAtom.getBondArray();
            mol.removeAtom(oldAtom);
            for (MolBond b : oldBonds) {
                MolAtom previousAtom = b.getOtherAtom(oldAtom);
                MolBond newBond = b.cloneBond(newAtom, previousAtom);
                mol.add(newBond);
            }

        }
        if (changed) {
            // Crossing bonds are only set when at least one group was inserted.
            setCrossingBonds(mol);
        }
    }

    /**
     * Visited marks atoms seen during a terminal search, Processed marks atoms already walked;
     * null means untouched.
     */
    enum Status {Visited, Processed}

    private static void setCrossingBonds(Molecule mol) {
        // The array is sized after expansion. The loop scans from the highest index down: each
        // superatom not yet Processed starts a terminal search, and the chain from that terminal
        // is then walked, which marks its atoms Processed so later iterations skip them.
        Status[] status = new Status[mol.getAtomCount()];
        int i = mol.getAtomCount();
        while (--i >= 0) {
            if (status[i] == Status.Processed) {
                continue;
            }

            MolAtom a = mol.getAtom(i);
            if (a instanceof SgroupAtom) {
                SgroupAtom terminal = findPeptideChainTerminal(mol, (SgroupAtom) a, status);
                setCrossingBonds(mol, terminal, status);
            }
        }
    }

    /**
     * Moves to unvisited superatom neighbours until none remain, marking every unvisited neighbour
     * it examines as Visited, and returns the last atom reached. The start atom itself is not
     * marked. So in a chain A-B-C started at B with ligand order A, C, the search goes to A, back
     * to B, then to C, and returns C.
     */
    private static SgroupAtom findPeptideChainTerminal(Molecule mol, SgroupAtom a, Status[] status) {
        MOL_ATOM:
        while (true) {
            for (MolAtom b : a.getLigands()) {
                if (status[mol.indexOf(b)] == null) {
                    status[mol.indexOf(b)] = Status.Visited;
                    if (b instanceof SgroupAtom) {
                        a = (SgroupAtom) b;
                        continue MOL_ATOM;
                    }
                }
            }
            return a;
        }
    }

    /**
     * From the terminal, the walk moves along superatom neighbours not yet Processed and gives
     * each link the terminal's orientation. The last atom's bond back to its predecessor gets the
     * swapped value 3 - orientation, so 2 becomes 1.
     */
    private static void setCrossingBonds(Molecule mol, SgroupAtom terminal, Status[] status) {

        final int orientation = getTerminalOrientation(mol, terminal);
        SgroupAtom a = terminal;
        SgroupAtom prev = null;
        MOL_ATOM:
        while (true) {
            status[mol.indexOf(a)] = Status.Processed;
            for (MolAtom b : a.getLigands()) {
                if (status[mol.indexOf(b)] != Status.Processed && b instanceof SgroupAtom) {
                    setCrossingBondOrder(a, (SgroupAtom) b, orientation);
                    prev = a;
                    a = (SgroupAtom) b;
                    continue MOL_ATOM;
                }
            }
            if (prev != null) {
                setCrossingBondOrder(a, prev, 3 - orientation);
            }
            return;
        }
    }

    /**
     * Builds a bond-to-value map for a: both attachment-point bonds get orientation, then the bond
     * to b is put last with 3 - orientation. If the bond to b is one of the attachment bonds, its
     * entry is overwritten, so with orientation 1 it maps to 2 and the other attachment bond to 1.
     */
    private static void setCrossingBondOrder(SgroupAtom a, SgroupAtom b, final int orientation) {
        assert orientation == 1 || orientation == 2;
        SuperatomSgroup sg = a.getSgroup();
        HashMap<MolBond, Integer> bondAndOrder = new HashMap<MolBond, Integer>();
        for (int order = 1; order <= 2; order++) {
            MolBond other = sg.getAttachmentPoint(order).getBond();
            bondAndOrder.put(other, orientation);
        }
        MolBond crossingBond = a.getBondTo(b);
        bondAndOrder.put(crossingBond, 3 - orientation);
        SuperatomSgroupUtil.setCrossingBonds(a, bondAndOrder);
    }

    /**
     * Returns 2 if either attachment-point bond leads to such an atom, otherwise 1. This single
     * value fixes the values used along the whole chain walk.
     */
    private static int getTerminalOrientation(Molecule mol, SgroupAtom terminal) {
        SuperatomSgroup sg = terminal.getSgroup();
        for (int order = 1; order <= 2; order++) {
            MolAtom other = sg.getAttachmentPoint(order).getBond().getOtherAtom((MolAtom) terminal);
            // oxygen or nitrogen
            if (other.getAtno() == 8 || other.getAtno() == 7) {
                return 2;
            }
        }

        return 1;
    }

    /**
     * Loaded once at class initialization; keys are matched exactly against getAliasstr.
     */
    private static final Map<String, SuperatomSgroup> aminoAcids = Dictionaries.getAminoAcidDictionary(true);
    private static final Logger logger = LoggingUtil.getLogger(ChemicalEnhancer.class);
}
