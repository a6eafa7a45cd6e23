package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@CheckerInfo(name = "Ring Strain Error Checker",
             localMenuName = "Ring Strain Error",
             description = "Detects strained small rings containing trans or cumulated double bonds, or triple bonds",
             noErrorMessage = "No invalid small ring bond found",
             oneErrorMessage = "invalid small ring bond found",
             moreErrorMessage = "invalid small ring bonds found",
             severity = CheckerSeverity.ERROR,
             actionStringToken = "ringstrainerror,smallringerror",
             editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.RingStrainErrorCheckerEditor",
             helpText = "Checker searches for:" +
                        "<table>" +
                        "<tr><td>&loz; trans double bonds in bridged rings</td>" +
                        "<tr><td>&loz; cumulated double bonds in rings</td></tr>" +
                        "<tr><td>&loz; triple bonds in rings</td></tr>" +
                        "</table>")
@PublicAPI
public class RingStrainErrorChecker extends AbstractStructureChecker {
    /**
     * These are the property-change event names fired by the setters. They differ from the keys
     * read by the Map constructor.
     */
    public static final String PROPERTY_KEY_DETECT_TRANS_DOUBLE_BONDS = "detectTransDoubleBonds";
    public static final String PROPERTY_KEY_DETECT_CUMULATED_DOUBLE_BONDS = "detectCumulatedDoubleBonds";
    public static final String PROPERTY_KEY_DETECT_TRIPLE_BONDS = "detectTripleBonds";

    @Persistent
    private boolean transDoubleBond;

    @Persistent
    private boolean cumulatedDoubleBond;

    @Persistent
    private boolean tripleBond;

    /**
     * Creates a new instance of RingStrainErrorChecker.
     */
    public RingStrainErrorChecker() {
        super(StructureCheckerErrorType.SMALL_RING);
        // The no-argument constructor enables all three detections.
        cumulatedDoubleBond = true;
        transDoubleBond = true;
        tripleBond = true;
    }

    /**
     * Creates a new instance of RingStrainErrorChecker with given parameters
     * @param params <b>transDoubleBond</b>, <b>cumulatedDoubleBond</b>, <b>tripleBond</b>
    */
    public RingStrainErrorChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.SMALL_RING);
        // A key missing from params parses as false, so only detections given the value "true" (in
        // any case) are enabled.
        transDoubleBond = Boolean.parseBoolean(params.get("transDoubleBond"));
        cumulatedDoubleBond = Boolean.parseBoolean(params.get("cumulatedDoubleBond"));
        tripleBond = Boolean.parseBoolean(params.get("tripleBond"));
    }

    /**
     * Checks the molecule for trans or cumulated double bonds, or triple bonds in small rings.
     * @param molecule the molecule object to check.
     * @return result of all the errors found.
     */
    @Override
    protected StructureCheckerResult check1(final Molecule molecule) {
        final List<MolBond> bonds = new ArrayList<MolBond>();
        // Consecutive entries of each ring, wrapping from last to first, are taken as bonded
        // neighbours.
        final int[][] sssr = molecule.getSSSR();
        for (final int[] ringAtomIndices : sssr) {
            // Only rings of at most 7 atoms are examined; larger rings never produce an error
            // here.
            if (ringAtomIndices.length < 8) {
                for (int j = 0; j < ringAtomIndices.length; j++) {
                    final MolAtom atomA = molecule.getAtom(ringAtomIndices[j]);
                    // Wraps to index 0 so that the closing bond from the last atom back to the
                    // first is checked too.
                    final MolAtom atomB = molecule.getAtom(ringAtomIndices[(j == ringAtomIndices.length - 1) ? 0 : j + 1]);
                    final MolBond bond = atomA.getBondTo(atomB);

                    // prevAtom and oppositeAtom are the ring atoms on either side of the bond. For
                    // ring [0,1,2,3,4] at j=4, the bond is 4-0, prevAtom is 3 and oppositeAtom is
                    // 1.
                    final MolAtom prevAtom = (j == 0) ? molecule.getAtom(ringAtomIndices[ringAtomIndices.length - 1])
                                                      : molecule.getAtom(ringAtomIndices[j - 1]);
                    final MolAtom oppositeAtom = molecule.getAtom(ringAtomIndices[(j + 2) % ringAtomIndices.length]); // ring atom following atomB

                    // The contains tests stop a bond shared by two rings, or matching several
                    // rules, from being reported twice.
                    if (transDoubleBond && (bond.getType() == 2) &&
                            (bond.calcStereo2(prevAtom, oppositeAtom) == 64) &&
                            !bonds.contains(bond)) {
                        bonds.add(bond);
                    }
                    if (cumulatedDoubleBond && (bond.getType() == 2) && !bonds.contains(bond)
                            && hasDoubleBondNeighbour(bond)) {
                        bonds.add(bond);
                    }
                    if (tripleBond && (bond.getType() == 3) && !bonds.contains(bond)) {
                        bonds.add(bond);
                    }
                }
            }
        }
        if (bonds.isEmpty()) {
            return null;
        } else {
            // Only bonds are reported; the atom list is empty.
            return new DefaultStructureCheckerResult(this, new ArrayList(), bonds, errorType,
                    molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(),
                    getIcon(), bonds.size());
        }
    }

    /**
     * Returns true when either end atom carries a double bond other than this one. That neighbour
     * bond need not lie in a ring.
     */
    private static boolean hasDoubleBondNeighbour(final MolBond bond) {
        MolAtom atom = bond.getAtom1();
        for (int i = 0; i < atom.getBondCount(); i++) {
            if ((atom.getBond(i) != bond) && (atom.getBond(i).getType() == 2)) {
                return true;
            }
        }
        atom = bond.getAtom2();
        for (int i = 0; i < atom.getBondCount(); i++) {
            if ((atom.getBond(i) != bond) && (atom.getBond(i).getType() == 2)) {
                return true;
            }
        }
        return false;
    }


    //PROPERTY MANAGEMENT
    //----------------------------------------------------------------------------------------------


    /**
     * Checks if trans double bonds are detected.
     * @return true if trans double bonds are detected.
     */
    public boolean isDetectTransDoubleBonds() {
        return transDoubleBond;
    }

    /**
     * Checks if cumulated double bonds are detected.
     * @return true if cumulated double bonds are detected.
     */
    public boolean isDetectCumulatedDoubleBonds() {
        return cumulatedDoubleBond;
    }

    /**
     * Checks if triple bonds are detected.
     * @return true if triple bonds are detected.
     */
    public boolean isDetectTripleBonds() {
        return tripleBond;
    }

    /**
     * Returns transDoubleBond property.
     * @return true if trans double bonds are detected.
     */
    public boolean isTransDoubleBond() {
        // Reads the same field as isDetectTransDoubleBonds.
        return transDoubleBond;
    }



    /**
     * Returns cumulatedDoubleBond property.
     * @return true if cumulated double bonds are detected.
     */
    public boolean isCumulatedDoubleBond() {
        return cumulatedDoubleBond;
    }

    /**
     * Returns tripleBond property.
     * @return true if triple bonds are detected.
     */
    public boolean isTripleBond() {
        return tripleBond;
    }

    /**
     * Enables or disables detection of trans double bonds.
     * @param detectTransDoubleBonds enable detection of trans double bonds.
     */
    public void setDetectTransDoubleBonds(final boolean detectTransDoubleBonds) {
        // The field is updated before the event fires, so listeners read the new value.
        boolean oldValue = transDoubleBond;
        transDoubleBond = detectTransDoubleBonds;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_DETECT_TRANS_DOUBLE_BONDS, oldValue, detectTransDoubleBonds);
    }

    /**
     * Enables or disables detection of cumulated double bonds.
     * @param detectCumulatedDoubleBonds enable detection of cumulated double bonds.
     */
    public void setDetectCumulatedDoubleBonds(final boolean detectCumulatedDoubleBonds) {
        boolean oldValue = cumulatedDoubleBond;
        cumulatedDoubleBond = detectCumulatedDoubleBonds;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_DETECT_CUMULATED_DOUBLE_BONDS, oldValue, detectCumulatedDoubleBonds);
    }

    /**
     * Enables or disables detection of triple bonds.
     * @param detectTripleBonds enable detection of triple bonds.
     */
    public void setDetectTripleBonds(final boolean detectTripleBonds) {
        boolean oldValue = tripleBond;
        tripleBond = detectTripleBonds;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_DETECT_TRIPLE_BONDS, oldValue, detectTripleBonds);
    }
}
