package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Conversion of homology pseudo atoms into R-group definitions and back. Atoms that a conversion
 * creates carry the {@link #CONVERTED} property (the label of the group they stand for), atoms to
 * be translated as the group itself the {@link #EQUAL_TRANSLATION} property. As no group is
 * convertible ({@link HomologyUtil#isConvertibleHomology}), the converted molecule is a copy.
 */
public class HomologyConversionUtil {

    /** Atom property: the homology group label the atom was generated for. */
    public static final String CONVERTED = "hgConverted";
    /** Atom property: the atom is translated as its homology group. */
    public static final String EQUAL_TRANSLATION = "hgEqualTranslation";

    private final Molecule converted;

    /**
     * @param mol the structure whose convertible homology atoms are converted (in a copy)
     */
    public HomologyConversionUtil(Molecule mol) {
        // Only the copy is ever changed; the given molecule is left as it is.
        converted = mol.cloneMolecule();
    }

    public Molecule getConvertedMol() {
        return converted;
    }

    /** @return whether a homology conversion created the atom */
    public static boolean hasConvertedProperty(MolAtom atom) {
        return atom.containsPropertyKey(CONVERTED);
    }

    /** @return whether the atom is translated as its homology group */
    public static boolean hasEqualTranslationProperty(MolAtom atom) {
        return atom.containsPropertyKey(EQUAL_TRANSLATION);
    }

    /** Removes the conversion markers from the atoms. */
    public static void removeMarkerProperties(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).removeProperty(CONVERTED);
            mol.getAtom(i).removeProperty(EQUAL_TRANSLATION);
        }
    }

    /**
     * Turns converted atoms back into homology pseudo atoms: each connected set of atoms marked
     * with the same group becomes one pseudo atom of that group, bonded to their outside
     * neighbours.
     *
     * @param mol the structure, changed in place
     * @param removeMarkers whether the markers of the remaining atoms are removed too
     */
    public static void deconvertHomologies(Molecule mol, boolean removeMarkers) {
        // The count is read on every pass because merged atoms are removed during the loop.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            Object label = a.getProperty(CONVERTED);
            if (label == null) {
                continue;
            }
            // the first atom of the set becomes the pseudo atom; its marked neighbours merge in
            boolean merged = true;
            // Restarts after each merge because removing n changes a's ligands. Ends when no
            // neighbour carries the same label.
            while (merged) {
                merged = false;
                for (MolAtom n : a.getLigands()) {
                    // Only directly bonded atoms with the same label merge, so separate sets with
                    // one label become separate pseudo atoms.
                    if (label.equals(n.getProperty(CONVERTED))) {
                        for (MolAtom nn : n.getLigands()) {
                            // Where a is already bonded to nn, that bond is kept and n's bond type
                            // is dropped.
                            if (nn != a && !a.isBoundTo(nn)) {
                                mol.add(new beldetia.struc.MolBond(a, nn, n.getBondTo(nn).getType()));
                            }
                        }
                        mol.removeAtom(n);
                        merged = true;
                        break;
                    }
                }
            }
            a.setAtno(MolAtom.PSEUDO);
            a.setAliasstr(label.toString());
            // Removed so the new pseudo atom no longer counts as a converted atom.
            a.removeProperty(CONVERTED);
        }
        if (removeMarkers) {
            removeMarkerProperties(mol);
        }
    }

    /**
     * Adds attachment points to atoms of a homology group's definition until it has the needed
     * number: to the first atoms in atom order that have none yet.
     *
     * @param def the group definition
     * @param needed the number of attachment points needed
     * @param label the group's label
     * @param existing the number of attachment points already set
     */
    public static void addRandomAttachmentPoints(Molecule def, int needed, String label, int existing) {
        int order = existing;
        int n = def.getAtomCount();
        // Stops once enough points exist or the atoms run out, so a small definition can end up
        // with fewer than needed.
        for (int i = 0; i < n && order < needed; i++) {
            MolAtom a = def.getAtom(i);
            // Skips an atom that is an attachment atom or is bonded to one.
            boolean attached = a.getAtno() == MolAtom.RGROUP_ATTACHMENT;
            for (MolAtom l : a.getLigands()) {
                attached |= l.getAtno() == MolAtom.RGROUP_ATTACHMENT;
            }
            if (!attached) {
                // Numbering continues after the existing points: existing 1 and needed 3 add
                // points 2 and 3 to the first two free atoms.
                a.addRgroupAttachmentPoint(++order, 1);
            }
        }
    }
}
