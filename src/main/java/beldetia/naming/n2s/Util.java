package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.n2s.parser.ElementStr;
import beldetia.naming.n2s.util.Formats;
import beldetia.naming.s2n.Chem;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility methods in name to structure conversion.
 */
public class Util {

    public static final String VALENCE_CHECK_MARKER = "ValenceCheck";

    /**
     * Functionally the same as "new Molecule()", but also tricks valence check.
     */
    public static Molecule newMolecule() {
        Molecule res = new Molecule();
        // Dimension 0 marks the molecule as having no coordinates.
        res.setDim(0);
        res.setProperty(VALENCE_CHECK_MARKER, "N");
        return res;
    }

    /**
     * Merges two atoms, no valence transfer, no bond order modification.
     */
    public static void mergeAtoms(Molecule molecule, MolAtom atom1, MolAtom atom2) {
        molecule.mergeAtoms(atom1, atom2);
    }

    /**
     * Returns true if it seems that the hydrogens were added by
     * name to structure conversion.
     */
    public static boolean isDefaultHydro(MolAtom a) {
        return a.getExtraLabel() != null && a.getExtraLabel().equals("defHydro");
    }

    /**
     * Enables the atom to get default hydros.
     */
    public static void enableDefaultHydro(MolAtom a) {
        a.setExtraLabel("defHydro");
    }

    /**
     * Disables the atom to get default hydros.
     */
    public static void disableDefaultHydro(MolAtom a) {
        a.setExtraLabel(null);
    }

    /**
     * Returns true if the atom is oxygen or analog (S, Se, Te),
     * and it is in a carboxyl group.
     */
    public static boolean isOHOrAnalogInCOOH(MolAtom atom) {
        if (!isOHOrAnalog(atom)) {
            return false;
        }

        // Holds because isOHOrAnalog requires exactly one bond.
        assert atom.getBondCount() == 1;

        // True when the single neighbour also carries a double-bonded O, S, Se or Te, as in
        // -C(=O)OH.
        return hasKetoneBond(atom.getLigand(0));
    }

    private static boolean hasKetoneBond(MolAtom a) {
        for (MolAtom b : a.getLigands()) {
            if (isOxygenOrAnalog(b)
                    && a.getBondTo(b).getType() == 2) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the atom is oxygen or analog (S, Se, Te),
     * and it is in OH form.
     */
    public static boolean isOHOrAnalog(MolAtom atom) {
        if (!isOxygenOrAnalog(atom)) {
            return false;
        }

        if (atom.getBondCount() != 1) {
            return false;
        }

        return atom.getBond(0).getType() == 1;
    }

    /**
     * Returns true if the atom is oxygen or analog (S, Se, Te)
     */
    public static boolean isOxygenOrAnalog(MolAtom atom) {
        if (atom == null) {
            return false;
        }

        int atno = atom.getAtno();
        return atno == 8 || atno == 16 || atno == 34 || atno == 52;
    }

    public static boolean isAtom(MolAtom atom, int atno) {
        if (atom == null) {
            return false;
        }

        return atom.getAtno() == atno;
    }

    public static List<MolAtom> findValenceErrors(Molecule mol) {
        // Returns null, not an empty list, when no atom has an error; callers test for null.
        List<MolAtom> res = null;

        for (MolAtom a : mol.getAtomArray()) {
            if (hasValenceError(a)) {
                if (res == null) {
                    res = new LinkedList<MolAtom>();
                }
                res.add(a);
            }
        }

        return res;
    }

    public static boolean hasValenceError(MolAtom a) {
        int atno = a.getAtno();
        int valence = Chem.getValence(a);
        int charge = a.getCharge();

        switch (atno) {
            // Falls through on purpose: Cl accepts 7, then 5 via the Br/I case, then charged
            // valence 4 via the O case.
            case 17: // Cl
                if (valence == 7) {
                    return false;
                }
            case 35: // Br
            case 53: // I
                if (valence == 5 || valence == 7) {
                    return false;
                }
            case 8: // O
                if (valence == 4 && charge == 1) {
                    return false;
                }
        }

        if (ElementStr.isComplexMetal(a)) {
            return false;
        }

        // Complex metals are always exempt; every other atom fails only above its maximum valence.
        return valence > Chem.maxValence(atno);
    }

    /**
     * Detect the type of a string, and parse it as a structure.
     * The supported types are: InChI, XML fragments (CML), CAS numbers
     * and (CX)SMILES.
     */
    public static Molecule parseSmilesOrAny(String structure) throws MolFormatException {
        // Checks run in order: InChI prefix, then '<' for XML, then CAS, then CXSMILES as the
        // fallback.
        if (structure.isEmpty()) { // empty string gives an empty molecule
            return new Molecule();
        }

        // InChI
        if (structure.startsWith("InChI=")) {
            return MolImporter.importMol(structure, "inchi");
        }

        // XML fragment
        if (structure.charAt(0) == '<') {
            if (!structure.startsWith("<?xml")) {
                // A bare fragment is wrapped in a minimal CML document so the importer detects the
                // format.
                structure = "<?xml version='1.0'?>"
                        + "<cml><MDocument><MChemicalStruct>"
                        + structure
                        + " </MChemicalStruct></MDocument></cml>";
            }
            return MolImporter.importMol(structure);
        }

        // CAS
        if (CASNumberConverter.isCASNumber(structure)) {
            return CASNumberConverter.convertCasNumber(structure);
        }

        return Formats.importCxSmiles(structure);
    }

    public static void addBond(MoleculeGraph m, MolBond b) {
        // Rejects a second bond between the same pair before the self-loop check; both leave the
        // graph unchanged.
        if (b.getAtom1().getBondTo(b.getAtom2()) != null) {
            throw new RuntimeException("Duplicate bond");
        }

        if (b.getAtom1() == b.getAtom2()) {
            throw new RuntimeException("Invalid bond between the same atom");
        }

        m.add(b);
    }

    public static MolAtom commonAtom(MolBond b1, MolBond b2) {
        MolAtom a11 = b1.getAtom1();
        MolAtom a12 = b1.getAtom2();
        MolAtom a21 = b2.getAtom1();
        MolAtom a22 = b2.getAtom2();

        // Returns the first shared atom; null if the bonds are disjoint. Identical bonds return
        // atom1.
        if (a11 == a21 || a11 == a22) {
            return a11;
        }
        if (a12 == a21 || a12 == a22) {
            return a12;
        }
        return null;
    }

    public static void valenceCheck(Molecule m) {
        // Forces a check whatever the setting, then restores the caller's setting.
        boolean valenceCheck = m.isValenceCheckEnabled();
        m.setValenceCheckEnabled(true);
        m.valenceCheck();
        m.setValenceCheckEnabled(valenceCheck);
    }

    public static int getImplicitHcount(MolAtom a) {
        // Hydrogen counts are stale when valence checking is off, so they are recomputed first;
        // detached atoms are not checked.
        if (a.getParent() != null && !a.getParent().isValenceCheckEnabled()) {
            a.valenceCheck();
        }
        return a.getImplicitHcount();
    }

    public static int getValenceState(MolAtom a) {
        return a.getValence() + a.getRadicalCount();
    }

    public static int[] getGraphInvariants(Molecule m) {
        int[] grinv = new int[m.getAtomCount()];
        // Invariants depend on implicit hydrogens, so a check runs first when automatic checking
        // is off.
        if (!m.isValenceCheckEnabled()) {
            valenceCheck(m);
        }
        m.getGrinv(grinv);
        return grinv;
    }

    public static String getProperty(Molecule m, String key) {
        Object prop = m.properties().getObject(key);
        if (prop == null) {
            return null;
        }
        return prop.toString();
    }

    public static MolAtom newMolAtom(int atomicNumber) {
        if (!MolAtom.checkAtno(atomicNumber)) {
            throw new RuntimeException("Invalid atno: " + atomicNumber);
        }

        return new MolAtom(atomicNumber);
    }

    /**
     * Flags the bond as stereo center.
     *
     * @return false if there was a conflict with previous stereo flags and
     *         the new stereo flag was not set
     */
    public static boolean setEZ(MolBond bond, int stereoFlag) {
        // 1008 is the mask for the stereo bits being set.
        bond.setFlags(stereoFlag, 1008);
        int actual = bond.getParent().getStereo2(bond);

        // The structure's own geometry wins: if it yields no stereo, the flag is cleared and false
        // is returned; if it yields a different one, that value is kept.
        if (actual != stereoFlag) { // there was a clash
            if (actual == 0) {
                bond.setFlags(0, 1008);
                return false;
            }

            // keep the stereo flag computed from the structure
            bond.setFlags(actual, 1008);
        }

        return true;
    }

    public static Iterable<MolAtom> nonCyclicNeighbours(MolAtom a) {
        MoleculeGraph m = a.getParent();
        List<MolAtom> res = new ArrayList<MolAtom>();

        for (MolBond b : a.getBondArray()) {
            // Keeps only neighbours reached through non-ring bonds; ring membership comes from the
            // parent graph.
            if (!m.isRingBond(m.indexOf(b))) {
                res.add(b.getOtherAtom(a));
            }
        }

        return res;
    }

    public static int charge(Molecule m) {
        int res = 0;

        for (MolAtom a : m.getAtomArray()) {
            res += a.getCharge();
        }

        return res;
    }

}
