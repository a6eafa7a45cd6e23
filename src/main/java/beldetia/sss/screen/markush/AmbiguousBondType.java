package beldetia.sss.screen.markush;

import beldetia.enumeration.AromUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.Arrays;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a screening specific extension of the Beldetia.struc.QueryBondType class. 
 * The features can't be moved into QueryBondType class, because are not appropriate 
 * for clear bond types, and even when a certain bond type environment contains ambiguiety 
 * , the user of the "environment", in many cases may handle the left bond types of 
 * the "environement" as clear bond types (by considering the upper/lower bounds of 
 * the ambiguity). The representation of the possible bond types of certain bonds will
 * be cached for reusal in screening. 
 */
public final class AmbiguousBondType {

    private static Log log = LogFactory.getLog(AmbiguousBondType.class);

    /**
     * Slot indices into the working flag array in the constructor; the order of the fill steps
     * below follows these slots, so bondTypes is always ordered SINGLE, DOUBLE, TRIPLE, AROMATIC,
     * NONE.
     */
    private static final int SINGLE_POS = 0;
    private static final int DOUBLE_POS = 1;
    private static final int TRIPLE_POS = 2;
    private static final int AROM_POS = 3;
    private static final int NONE_POS = 4;
    /** Clear bond types that the AmbiguousBondType can represent, including AROMATIC and NONE */
    private BondType[] bondTypes;
    /** Those ring IDs that affect the bond type */
    private int[] ambigRingIDs;

    /**
     * Constructs the object based on the bond type of a {@link MolBond} and 
     * the ambiguity corresponding to bond's atom environment.
     *
     * @param bond
     */
    public AmbiguousBondType(MolBond bond) {
        this(bond, false);
    }

    /**
     * Constructs the object based on the supplied bond argument.
     * @param bond
     * @param optional Is the bond considered to can exist in 
     * reality (never as Beldetia-data extracted from a Molecule object),
     * or optional, an each to-modify node being substituted by a NONE bond,
     * meaning that the particular node doesn't contain the bond (but in combination
     * with other substitutions yes).
     */
    public AmbiguousBondType(MolBond bond, boolean optional) {

        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
       
        // One flag per slot; the length 5 must match the number of slot constants.
        boolean[] rep = new boolean[5];
        Arrays.fill(rep, false);

        // maps the bond type code to the set of possible elementary bond types
        switch (bond.getType()) {
            // Codes 0 to 7 are the only bond types accepted; any other code throws, so an
            // unhandled query bond type fails construction instead of yielding an empty type set.
            case 0:
                rep[SINGLE_POS] = true;
                rep[DOUBLE_POS] = true;
                rep[TRIPLE_POS] = true;
                break;
            case 1:
                rep[SINGLE_POS] = true;
                break;
            case 2:
                rep[DOUBLE_POS] = true;
                break;
            case 3:
                rep[TRIPLE_POS] = true;
                break;
            case 4:
                rep[AROM_POS] = true;
                break;
            case 5:
                rep[SINGLE_POS] = true;
                rep[DOUBLE_POS] = true;
                break;
            case 6:
                rep[AROM_POS] = true;
                rep[SINGLE_POS] = true;
                break;
            case 7:
                rep[AROM_POS] = true;
                rep[DOUBLE_POS] = true;
                break;
            default:
                throw new IllegalArgumentException("Unhandled bond type: " + bond.getType());
        }

        if (optional) // meaning that only the combined occurence of subnodes will result in existing bond
        { // NONE bond is possible
            // NONE is added only for optional bonds, so the one-argument constructor never
            // produces NONE.
            rep[NONE_POS] = true;
        }

        if (log.isTraceEnabled()) {
            log.trace(Arrays.toString(rep));
        }
        
        // Aromatic is added when the two end atoms share ambiguous aromatic ring markers, even if
        // the bond code itself excludes it; for example code 1 with a shared marker gives SINGLE
        // and AROMATIC.
        Set<String> markers = AromUtil.getCommonAmbigAromRingMarkers(atom1, atom2);
        if (!markers.isEmpty()) {
            int[] ids = new int[markers.size()];
            int i = 0;
            for (String marker : markers) {
                ids[i++] = AromUtil.getAmbigAromRingMarkerIndex(marker);
            }
            rep[AROM_POS] = true; // add aromatic class if ambiguous ring systems exist 
            // Left null when no common markers exist; callers must test for null rather than for
            // an empty array.
            this.ambigRingIDs = ids;
        }

        // Counting first lets bondTypes be sized exactly; for example code 5 on an optional bond
        // gives 3 entries: SINGLE, DOUBLE, NONE.
        int cnt = 0;
        for (boolean b : rep) {
            if (b) {
                cnt++;
            }
        }

        this.bondTypes = new BondType[cnt];
        int pos = 0;

        if (rep[SINGLE_POS]) {
            this.bondTypes[pos] = BondType.SINGLE;
            pos++;
        }

        if (rep[DOUBLE_POS]) {
            this.bondTypes[pos] = BondType.DOUBLE;
            pos++;
        }

        if (rep[TRIPLE_POS]) {
            this.bondTypes[pos] = BondType.TRIPLE;
            pos++;
        }

        if (rep[AROM_POS]) {
            this.bondTypes[pos] = BondType.AROMATIC;
            pos++;
        }

        if (rep[NONE_POS]) {
            this.bondTypes[pos] = BondType.NONE;
        }
    }

    public int getPossibleBondTypeCount() {
        return bondTypes.length;
    }
    
    /**
     * Returns the clear bond types that the {@code AmbiguousBondType} specification represents
     * including AROMATIC and NONE.
     * @return
     */
    public BondType[] getPossibleBondTypes() {
        // Returns the internal array, so writes by the caller change this object.
        return bondTypes;
    }

    /**
     * Returns those ring IDs that affect the bond type.
     * @return
     */
    public int[] getAmbiguousRingIDs() {
        return ambigRingIDs;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (BondType eb : bondTypes) {
            sb.append(eb.getSymbol()).append(" ");
        }
        sb.append("]");
        
        if(this.ambigRingIDs != null) {
            sb.append(" ambig ring ids: ").append(Arrays.toString(this.ambigRingIDs));
        }
        return sb.toString();
    }

}
