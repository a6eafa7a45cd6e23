package beldetia.checkers;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Helper class with common methods for structure checkers.</p>
 *
 */
@PublicAPI
public class StructureCheckerHelper {

    /**
     * Two thirds of MINIMAL_DISTANCE_LIMIT: 0.924 * 2 / 3 = 0.616.
     */
    public static final double MINIMAL_ATOM_DISTANCE_LIMIT = 0.6160000000000001;

    public static final double MINIMAL_DISTANCE_LIMIT = 0.9239999999999999;

    /**
     * Twice MINIMAL_DISTANCE_LIMIT: 0.924 * 2 = 1.848.
     */
    public static final double MAXIMAL_DISTANCE_LIMIT = 1.8479999999999999;

    /**
     * Built once by getDefaultAbbrevgroups and then shared by every caller.
     */
    private static AbbrevGroupStorage storage;

    /**
     * <p>Calculates the distance between the coordinates of the two Atoms.</p>
     *
     * @param atom1 1st atom
     * @param atom2 2nd atom
     * @return The distance between the two points of the 3D coordinate system.
     */
    public static double distance(MolAtom atom1, MolAtom atom2) {
        // Uses the full 3D location, so Z differences count too.
        return distance(atom1.getLocation(), atom2.getLocation());
    }

    static double distance(DPoint3 point1, DPoint3 point2) {
        return point1.distance(point2);
    }

    /**
     * <p>Collects the bonds of both atoms of the provided bond (the bond itself included).</p>
     *
     * @param molecule   The molecule checks.
     * @param bond       The bond being checked.(MolBond)
     * @param ignoreRingBonds if true, then ring bonds will not be considered as neighbors
     * @return The bonds of the atoms that belong to the provided bond.(List&lt;MolBond&gt;)
     */
    public static List<MolBond> createNeighbourBonds(Molecule molecule, MolBond bond, boolean ignoreRingBonds) {
        // Not deduplicated: the given bond is found once from each end atom, so it appears twice
        // unless dropped as a ring bond.
        List<MolBond> neighbourBonds = new ArrayList<MolBond>();
        MolAtom atom;
        MolBond bond2;
        atom = bond.getAtom1();
        for (int i = 0; i < atom.getBondCount(); i++) {
            bond2 = atom.getBond(i);
            // With ignoreRingBonds set, the given bond itself is left out when it lies in a ring.
            if (!ignoreRingBonds || !molecule.isRingBond(molecule.indexOf(bond2))) {
                neighbourBonds.add(bond2);
            }
        }
        atom = bond.getAtom2();
        for (int i = 0; i < atom.getBondCount(); i++) {
            bond2 = atom.getBond(i);
            if (!ignoreRingBonds || !molecule.isRingBond(molecule.indexOf(bond2))) {
                neighbourBonds.add(bond2);
            }
        }
        return neighbourBonds;
    }

    /**
     * <p>Gets the shared AbbrevGroupStorage with user abbreviations allowed. The storage is
     * created and preloaded on the first call.</p>
     * @return the default abbreviation group storage
     */
    public static synchronized AbbrevGroupStorage getDefaultAbbrevgroups() {
        // The method holds the class lock, so concurrent first calls build only one storage. The
        // preload is joined before returning; an interrupt ends the wait early, and the storage is
        // cached and returned either way.
        if (storage == null) {
            storage = new AbbrevGroupStorage();
            storage.setUserAbbreviationsAllowed(true);
            storage.prepareLoading();
            storage.startPreload();
            try {
                storage.joinPreload();
            } catch (InterruptedException e) {
                // noop
            }
        }
        return storage;
    }

    public static boolean isTerminal(MolBond molBond) {
        return molBond.getAtom1().isTerminalAtom()
                || molBond.getAtom2().isTerminalAtom();
    }

    /**
     * True as soon as an atom with parity 1 or 2 has stereo group type 0; scanning from the last
     * atom does not change the result.
     */
    public static boolean isAbsoluteStereoRelevant(Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            int parity = mol.getParity(i);
            if (parity == 1
                    || parity == 2) {
                int groupType = mol.getAtom(i).getStereoGroupType();
                if (groupType == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True on the first atom whose chirality value is 8 or 16.
     */
    public static boolean isChiral(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int ch = mol.getChirality(i);
            if (ch == 8 || ch == 16) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only consecutive entries are tested and the last is not paired back with the first; for {a,
     * b, c} the bonds a-b and b-c must have type 4. Arrays of zero or one entry return true.
     */
    public static boolean isAromatic(int[] atomIndexes, Molecule mol) {
        for (int i = 0; i < atomIndexes.length - 1; i++) {
            MolBond bond = mol.getAtom(atomIndexes[i]).getBondTo(mol.getAtom(atomIndexes[i + 1]));
            if (bond.getType() != 4) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every ring atom may have at most three bonds, and one with exactly three must be bonded to
     * the given atom. An empty array returns true.
     */
    public static boolean ringHasOnlyOneNeighbour(int[] ringIndexes, Molecule mol, MolAtom atom) {
        for (int i = 0; i < ringIndexes.length; i++) {
            MolAtom ringAtom = mol.getAtom(ringIndexes[i]);
            if (ringAtom.getBondCount() > 3) {
                return false;
            }
            if (ringAtom.getBondCount() == 3 && ringAtom.getBondTo(atom) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calculates the cos of the angle between 2 MolBond objects.
     * @param bond1 bond being checked.
     * @param bond2 second bond being checked.
     * @return the cos of the angle
     */
    public static double calculateCosAFromScalarMul(MolBond bond1, MolBond bond2) {
        // Stays 0 when the bonds share no atom, so unconnected bonds give a cosine of 0.
        double scalar = 0;

        // Each branch orients both vectors away from the shared atom, so the sign reflects the
        // angle at that atom. Only X and Y enter the dot product.
        if (bond1.getAtom1() == bond2.getAtom1()) {
            scalar = (bond1.getAtom2().getX() - bond1.getAtom1().getX())
                    * (bond2.getAtom2().getX() - bond2.getAtom1().getX())
                    + (bond1.getAtom2().getY() - bond1.getAtom1().getY())
                            * (bond2.getAtom2().getY() - bond2.getAtom1().getY());
        } else if (bond1.getAtom2() == bond2.getAtom1()) {
            scalar = (bond1.getAtom1().getX() - bond1.getAtom2().getX())
                    * (bond2.getAtom2().getX() - bond2.getAtom1().getX())
                    + (bond1.getAtom1().getY() - bond1.getAtom2().getY())
                            * (bond2.getAtom2().getY() - bond2.getAtom1().getY());
        } else if (bond1.getAtom1() == bond2.getAtom2()) {
            scalar = (bond1.getAtom2().getX() - bond1.getAtom1().getX())
                    * (bond2.getAtom1().getX() - bond2.getAtom2().getX())
                    + (bond1.getAtom2().getY() - bond1.getAtom1().getY())
                            * (bond2.getAtom1().getY() - bond2.getAtom2().getY());
        } else if (bond1.getAtom2() == bond2.getAtom2()) {
            scalar = (bond1.getAtom1().getX() - bond1.getAtom2().getX())
                    * (bond2.getAtom1().getX() - bond2.getAtom2().getX())
                    + (bond1.getAtom1().getY() - bond1.getAtom2().getY())
                            * (bond2.getAtom1().getY() - bond2.getAtom2().getY());
        }
        // Example: vectors (1, 0) and (0, 1) from the shared atom give scalar 0 and cosine 0; (1,
        // 0) and (-1, 0) give -1.
        return scalar / bond1.getLength() / bond2.getLength();
    }

    /**
     * <p>Check if the given molecule format matches any of 'smiles' or 'smarts' and
     * does not contain any options.</p>
     * @param format format label
     * @return <code>true</code> if format is daylight but without options
     */
    public static boolean isDaylightFormatWithoutOptions(String format) {
        // Only the suffix is tested: "smiles" and "cxsmiles" pass, while "smiles:u" fails because
        // the options follow the name. Null returns false.
        return format != null && (format.endsWith("smiles") || format.endsWith("smarts"));
    }
}
