package beldetia.checkers;

import beldetia.checkers.result.AtomQueryPropertyCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks query properties of an atom.<br>
 */
@CheckerInfo(name = "Atom Query Property Checker",
             localMenuName = "Atom Query Property",
             description = "Detects atoms having query properties",
             noErrorMessage = "No atom query property found",
             oneErrorMessage = "atom query property found",
             moreErrorMessage = "atom query properties found",
             actionStringToken = "atomqueryproperty",
             editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.AtomQueryPropertyCheckerEditor",
             helpText = "Checker detects atoms with any of the following selected query properties:" 
                     + "<table>"
                           + "<tr><td>&loz; Hydrogen Count</td><td>&loz; Connection Count</td><td>&loz; Ring Bond Count</td></tr>"
                           + "<tr><td>&loz; Ring Count</td><td>&loz; Implicit Hydrogen Count</td><td>&loz; Smallest Ring Size</td></tr>" 
                           + " <tr><td>&loz; Aromaticity</td><td>&loz; Substitution Count</td><td>&loz; Unsaturation</td></tr>" 
                           + " <tr><td>&loz; Explicit Connection Count</td></tr>"
                    + "</table>")
@PublicAPI
public class AtomQueryPropertyChecker extends AtomChecker {
    /**
     * Property key for {@link #hydrogenCountChecking}.
     */
    public static final String PROPERTY_KEY_HYDROGEN_COUNT = "hydrogenCount";
    /**
     * Property key for {@link #connectionCountChecking}.
     */
    public static final String PROPERTY_KEY_CONNECTION_COUNT = "connectionCount";
    /**
     * Property key for {@link #explicitConnectionCountChecking}.
     */
    public static final String PROPERTY_KEY_EXPLICIT_CONNECTION_COUNT = "explicitConnectionCount";
    /**
     * Property key for {@link #ringCountChecking}.
     */
    public static final String PROPERTY_KEY_RING_COUNT = "ringCount";
    /**
     * Property key for {@link #implicitHydrogenCountChecking}.
     */
    public static final String PROPERTY_KEY_IMPLICIT_HYDROGEN_COUNT = "implicitHydrogenCount";
    /**
     * Property key for {@link #smallestRingSizeChecking}.
     */
    public static final String PROPERTY_KEY_SMALLEST_RING_SIZE = "smallestRingSize";
    /**
     * Property key for {@link #aromaticityChecking}.
     */
    public static final String PROPERTY_KEY_AROMATCITY = "aromaticity";
    /**
     * Property key for {@link #substitutionCountChecking}.
     */
    public static final String PROPERTY_KEY_SUBSTITUTION_COUNT = "substitutionCount";
    /**
     * Property key for {@link #unsaturationChecking}.
     */
    public static final String PROPERTY_KEY_UNSATURATION = "unsaturation";
    /**
     * Property key for {@link #ringBondCountChecking}.
     */
    public static final String PROPERTY_KEY_RING_BOND_COUNT = "ringBondCount";
    /**
     * Property key for {@link #aromaticityChecking}.
     */
    public static final String PROPERTY_KEY_AROMATICITY_CHECKING = "aromaticityChecking";
    /**
     * Property key for {@link #connectionCountChecking}.
     */
    public static final String PROPERTY_KEY_CONNECTION_COUNT_CHECKING = "conncetionCountChecking";
    /**
     * Property key for {@link #explicitConnectionCountChecking}.
     */
    public static final String PROPERTY_KEY_EXPLICIT_CONNECTION_COUNT_CHECKING = "explicitConnectionCountChecking";
    /**
     * Property key for {@link #hydrogenCountChecking}.
     */
    public static final String PROPERTY_KEY_HYDROGEN_COUNT_CHECKING = "hydrogenCountChecking";
    /**
     * Property key for {@link #implicitHydrogenCountChecking}.
     */
    public static final String PROPERTY_KEY_IMPLICIT_HYDROGEN_COUNT_CHECKING = "implicitHydrogenCountChecking";
    /**
     * Property key for {@link #ringBondCountChecking}.
     */
    public static final String PROPERTY_KEY_RING_BOND_COUNT_CHECKING = "ringBondCountChecking";
    /**
     * Property key for {@link #ringCountChecking}.
     */
    public static final String PROPERTY_KEY_RING_COUNT_CHECKING = "ringCountChecking";
    /**
     * Property key for {@link #smallestRingSizeChecking}.
     */
    public static final String PROPERTY_KEY_SMALLEST_RING_SIZE_CHECKING = "smallestRingSizeChecking";
    /**
     * Property key for {@link #substitutionCountChecking}.
     */
    public static final String PROPERTY_KEY_SUBSTITUTION_COUNT_CHECKING = "substitutionCountChecing";
    /**
     * Property key for {@link #unsaturationChecking}.
     */
    public static final String PROPERTY_KEY_UNSATURATION_CHECKING = "unsaturationChecking";
    /**
     * These short keys are the query property names looked up on each atom by check() and listed
     * by propertyList(); they are separate from the public PROPERTY_KEY_* names, which only name
     * settings.
     */
    private static final String KEY_HYDROGEN_COUNT = "H";
    private static final String KEY_CONNECTION_COUNT = "X";
    private static final String KEY_EXPLICIT_CONNECTION_COUNT = "D";
    private static final String KEY_RING_COUNT = "R";
    private static final String KEY_IMPLICIT_HYDROGEN_COUNT = "h";
    private static final String KEY_SMALLEST_RING_SIZE = "r";
    private static final String KEY_AROMATCITY = "a";
    private static final String KEY_SUBSTITUTION_COUNT = "s";
    private static final String KEY_UNSATURATION = "u";
    /**
     * This is the only two-letter key, so it must stay distinct from the single-letter "r" used
     * for smallest ring size.
     */
    private static final String KEY_RING_BOND_COUNT = "rb";

    /**
     * Checking if the hydrogen count should be checked, or not
     */
    @Persistent(alias = PROPERTY_KEY_HYDROGEN_COUNT)
    private boolean hydrogenCountChecking;
    /**
     * Checking if the connection count should be checked, or not
     */
    @Persistent(alias = PROPERTY_KEY_CONNECTION_COUNT)
    private boolean connectionCountChecking;
    /**
     * Checking if the explicit connection count should be checked, or not
     */
    @Persistent(alias = PROPERTY_KEY_EXPLICIT_CONNECTION_COUNT)
    private boolean explicitConnectionCountChecking;
    /**
     * Checking if the ring count should be checked, or not
     */
    @Persistent(alias = PROPERTY_KEY_RING_COUNT)
    private boolean ringCountChecking;
    /**
     * Checking if the implicit hydrogen count should be checked, or not
     */
    @Persistent(alias = PROPERTY_KEY_IMPLICIT_HYDROGEN_COUNT)
    private boolean implicitHydrogenCountChecking;
    /**
     * Checking if the smallest ring size should be checked, or not
     */
    @Persistent(alias = PROPERTY_KEY_SMALLEST_RING_SIZE)
    private boolean smallestRingSizeChecking;
    /**
     * Checking if the aromaticity should be checked, or not
     */
    @Persistent(alias = PROPERTY_KEY_AROMATCITY)
    private boolean aromaticityChecking;
    /**
     * Checking if the substitution count should be checked, or not
     */
    @Persistent(alias = PROPERTY_KEY_SUBSTITUTION_COUNT)
    private boolean substitutionCountChecking;
    /**
     * Checking if the unsaturation should be checked, or not
     */
    @Persistent(alias = PROPERTY_KEY_UNSATURATION)
    private boolean unsaturationChecking;
    /**
     * Checking if the ring bond count should be checked, or not
     */
    @Persistent(alias = PROPERTY_KEY_RING_BOND_COUNT)
    private boolean ringBondCountChecking;

    /**
     * Creates an AtomQueryPropertyChecker, and sets every query property checking options true
     */
    public AtomQueryPropertyChecker() {
        // The no-argument constructor turns every option on, so a default checker flags an atom
        // with any of the ten query properties.
        super(StructureCheckerErrorType.ATOM_QUERY_PROPERTY);
        setOptions(true);
    }

    /**
     * Takes the ten flags in the same order as the fields are declared; because every argument is
     * a boolean, swapping two of them still compiles but checks the wrong properties.
     */
    private AtomQueryPropertyChecker(boolean hydrogenCount, boolean connectionCount, boolean explicitConnectionCount, boolean ringCount, boolean implicitHydrogenCount,
                                     boolean smallestRingSize, boolean aromaticity, boolean substitutionCount, boolean unsaturation, boolean ringBondCount) {
        super(StructureCheckerErrorType.ATOM_QUERY_PROPERTY);
        this.hydrogenCountChecking = hydrogenCount;
        this.connectionCountChecking = connectionCount;
        this.explicitConnectionCountChecking = explicitConnectionCount;
        this.ringCountChecking = ringCount;
        this.implicitHydrogenCountChecking = implicitHydrogenCount;
        this.smallestRingSizeChecking = smallestRingSize;
        this.aromaticityChecking = aromaticity;
        this.substitutionCountChecking = substitutionCount;
        this.unsaturationChecking = unsaturation;
        this.ringBondCountChecking = ringBondCount;
    }

    /**
     * Creates an AtomQueryPropertyChecker, and sets the query properties, that would be checked.
     * The keys of the Map, and the corresponding parameters: <br>
     * {@link #PROPERTY_KEY_HYDROGEN_COUNT}, a {@code boolean} value true, if we want to check hydrogen count, or false if we do not want to check. <br>
     * {@link #PROPERTY_KEY_CONNECTION_COUNT}, a {@code boolean} value true, if we want to check connection count, or false if we do not want to check. <br>
     * {@link #PROPERTY_KEY_EXPLICIT_CONNECTION_COUNT}, a {@code boolean} value true, if we want to check explicit connection count, or false if we do not want to check. <br>
     * {@link #PROPERTY_KEY_RING_COUNT}, a {@code boolean} value true, if we want to check ring count, or false if we do not want to check. <br>
     * {@link #PROPERTY_KEY_IMPLICIT_HYDROGEN_COUNT}, a {@code boolean} value true, if we want to check implicit hydrogen count, or false if we do not want to check. <br>
     * {@link #PROPERTY_KEY_SMALLEST_RING_SIZE}, a {@code boolean} value true, if we want to check smallest ring size, or false if we do not want to check. <br>
     * {@link #PROPERTY_KEY_AROMATCITY}, a {@code boolean} value true, if we want to check aromaticity, or false if we do not want to check. <br>
     * {@link #PROPERTY_KEY_SUBSTITUTION_COUNT}, a {@code boolean} value true, if we want to check substitution count, or false if we do not want to check. <br>
     * {@link #PROPERTY_KEY_UNSATURATION}, a {@code boolean} value true, if we want to check unsaturation, or false if we do not want to check. <br>
     * {@link #PROPERTY_KEY_RING_BOND_COUNT}, a {@code boolean} value true, if we want to check ring bond count, or false if we do not want to check. <br>
     * @param params Map of properties
     * @see #PROPERTY_KEY_HYDROGEN_COUNT
     * @see #PROPERTY_KEY_CONNECTION_COUNT
     * @see #PROPERTY_KEY_EXPLICIT_CONNECTION_COUNT
     * @see #PROPERTY_KEY_RING_COUNT
     * @see #PROPERTY_KEY_IMPLICIT_HYDROGEN_COUNT
     * @see #PROPERTY_KEY_SMALLEST_RING_SIZE
     * @see #PROPERTY_KEY_AROMATCITY
     * @see #PROPERTY_KEY_SUBSTITUTION_COUNT
     * @see #PROPERTY_KEY_UNSATURATION
     * @see #PROPERTY_KEY_RING_BOND_COUNT
     */
    public AtomQueryPropertyChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.ATOM_QUERY_PROPERTY);
        // Every option is cleared first, so an option whose key is missing from params stays off.
        setOptions(false);
        // Boolean.parseBoolean returns true only for "true", ignoring case; a null, missing or
        // misspelled value gives false.
        this.hydrogenCountChecking = Boolean.parseBoolean(params.get(PROPERTY_KEY_HYDROGEN_COUNT));
        this.connectionCountChecking = Boolean.parseBoolean(params.get(PROPERTY_KEY_CONNECTION_COUNT));
        this.explicitConnectionCountChecking = Boolean.parseBoolean(params.get(PROPERTY_KEY_EXPLICIT_CONNECTION_COUNT));
        this.ringCountChecking = Boolean.parseBoolean(params.get(PROPERTY_KEY_RING_COUNT));
        this.implicitHydrogenCountChecking = Boolean.parseBoolean(params.get(PROPERTY_KEY_IMPLICIT_HYDROGEN_COUNT));
        this.smallestRingSizeChecking = Boolean.parseBoolean(params.get(PROPERTY_KEY_SMALLEST_RING_SIZE));
        this.aromaticityChecking = Boolean.parseBoolean(params.get(PROPERTY_KEY_AROMATCITY));
        this.substitutionCountChecking = Boolean.parseBoolean(params.get(PROPERTY_KEY_SUBSTITUTION_COUNT));
        this.unsaturationChecking = Boolean.parseBoolean(params.get(PROPERTY_KEY_UNSATURATION));
        this.ringBondCountChecking = Boolean.parseBoolean(params.get(PROPERTY_KEY_RING_BOND_COUNT));
    }

    /**
     * An atom is reported when at least one enabled option matches a query property present on it;
     * with all options off, no atom is ever reported.
     */
    @Override
    protected boolean check(Molecule molecule, MolAtom component) {
        // Atoms without query properties return false at once, so getQProp is reached only for
        // atoms that have some.
        if (component.hasQProps()) {
            return (this.hydrogenCountChecking && component.getQProp(KEY_HYDROGEN_COUNT) != null)
                   || (this.connectionCountChecking && component.getQProp(KEY_CONNECTION_COUNT) != null)
                   || (this.explicitConnectionCountChecking && component.getQProp(KEY_EXPLICIT_CONNECTION_COUNT) != null)
                   || (this.ringCountChecking && component.getQProp(KEY_RING_COUNT) != null)
                   || (this.implicitHydrogenCountChecking && component.getQProp(KEY_IMPLICIT_HYDROGEN_COUNT) != null)
                   || (this.smallestRingSizeChecking && component.getQProp(KEY_SMALLEST_RING_SIZE) != null)
                   || (this.aromaticityChecking && component.getQProp(KEY_AROMATCITY) != null)
                   || (this.substitutionCountChecking && component.getQProp(KEY_SUBSTITUTION_COUNT) != null)
                   || (this.unsaturationChecking && component.getQProp(KEY_UNSATURATION) != null)
                   || (this.ringBondCountChecking && component.getQProp(KEY_RING_BOND_COUNT) != null);
        } else {
            return false;
        }
    }

    /**
     * An empty atom list yields null rather than an empty result.
     */
    @Override
    protected StructureCheckerResult createResult(Molecule molecule, List<MolAtom> atoms) {
        if (atoms.isEmpty()) {
            return null;
        } else {
            // propertyList() hands the result the short keys of the options enabled at this
            // moment.
            return new AtomQueryPropertyCheckerResult(this, atoms, molecule, getErrorDescription(atoms.size()), this.propertyList(),
                                               getName(), getLocalMenuName(), getHelpText(), getIcon());
        }
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals must be true before the cast, so the cast relies on it rejecting objects of
        // another class.
        if (super.equals(obj)) {
            AtomQueryPropertyChecker other = (AtomQueryPropertyChecker) obj;
            return this.hydrogenCountChecking == other.hydrogenCountChecking
                    && this.connectionCountChecking == other.connectionCountChecking
                    && this.explicitConnectionCountChecking == other.explicitConnectionCountChecking
                    && this.ringCountChecking == other.ringCountChecking
                    && this.implicitHydrogenCountChecking == other.implicitHydrogenCountChecking
                    && this.smallestRingSizeChecking == other.smallestRingSizeChecking
                    && this.aromaticityChecking == other.aromaticityChecking
                    && this.substitutionCountChecking == other.substitutionCountChecking
                    && this.unsaturationChecking == other.unsaturationChecking
                    && this.ringBondCountChecking == other.ringBondCountChecking;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds all ten flags in through propertyList(), whose content depends on exactly the
        // fields compared in equals, so equal checkers get equal hashes.
        return super.hashCode() + 31 * this.propertyList().hashCode();
    }

    /**
     * Gets if the aromaticity check is turned on.
     * @return {@code true} if aromaticity query property would be checked, {@code false} otherwise
     */
    public boolean isAromaticityChecking() {
        return aromaticityChecking;
    }

    /**
     * Gets if the connection count check is turned on.
     * @return {@code true} if connection count query property would be checked, {@code false} otherwise
     */
    public boolean isConnectionCountChecking() {
        return connectionCountChecking;
    }

    /**
     * Gets if the explicit connection count check is turned on.
     * @return {@code true} if explicit connection count query property would be checked, {@code false} otherwise
     */
    public boolean isExplicitConnectionCountChecking() {
        return explicitConnectionCountChecking;
    }

    /**
     * Gets if the hydrogen count check is turned on.
     * @return {@code true} if hydrogen count query property would be checked, {@code false} otherwise
     */
    public boolean isHydrogenCountChecking() {
        return hydrogenCountChecking;
    }

    /**
     * Gets if the implicit hydrogen count check is turned on.
     * @return {@code true} if implicit hydrogen count query property would be checked, {@code false} otherwise
     */
    public boolean isImplicitHydrogenCountChecking() {
        return implicitHydrogenCountChecking;
    }

    /**
     * Gets if the ring bond count check is turned on.
     * @return {@code true} if ring bond count query property would be checked, {@code false} otherwise
     */
    public boolean isRingBondCountChecking() {
        return ringBondCountChecking;
    }

    /**
     * Gets if the ring count check is turned on.
     * @return {@code true} if ring count query property would be checked, {@code false} otherwise
     */
    public boolean isRingCountChecking() {
        return ringCountChecking;
    }

    /**
     * Gets if the smallest ring size check is turned on.
     * @return {@code true} if smallest ring size query property would be checked, {@code false} otherwise
     */
    public boolean isSmallestRingSizeChecking() {
        return smallestRingSizeChecking;
    }

    /**
     * Gets if the substitution count check is turned on.
     * @return {@code true} if substitution count query property would be checked, {@code false} otherwise
     */
    public boolean isSubstitutionCountChecking() {
        return substitutionCountChecking;
    }

    /**
     * Gets if the unsaturation check is turned on.
     * @return {@code true} if unsaturation query property would be checked, {@code false} otherwise
     */
    public boolean isUnsaturationChecking() {
        return unsaturationChecking;
    }

    /**
     * Builds the short keys of the enabled options in a fixed field order. For example, with only
     * hydrogen count and aromaticity on, the list is [H, a]. toString and hashCode depend on this
     * order.
     */
    private List<String> propertyList() {
        final List<String> result = new ArrayList<>();
        if (this.hydrogenCountChecking) {
            result.add(KEY_HYDROGEN_COUNT);
        }
        if (this.connectionCountChecking) {
            result.add(KEY_CONNECTION_COUNT);
        }
        if (this.explicitConnectionCountChecking) {
            result.add(KEY_EXPLICIT_CONNECTION_COUNT);
        }
        if (this.ringCountChecking) {
            result.add(KEY_RING_COUNT);
        }
        if (this.implicitHydrogenCountChecking) {
            result.add(KEY_IMPLICIT_HYDROGEN_COUNT);
        }
        if (this.smallestRingSizeChecking) {
            result.add(KEY_SMALLEST_RING_SIZE);
        }
        if (this.aromaticityChecking) {
            result.add(KEY_AROMATCITY);
        }
        if (this.substitutionCountChecking) {
            result.add(KEY_SUBSTITUTION_COUNT);
        }
        if (this.unsaturationChecking) {
            result.add(KEY_UNSATURATION);
        }
        if (this.ringBondCountChecking) {
            result.add(KEY_RING_BOND_COUNT);
        }
        return result;
    }

    /**
     * Changes the aromaticity checking.
     * @param value {@code true} if we want to check aromaticitychecking, {@code false} otherwise
     */
    public void setAromaticityChecking(boolean value) {
        // Each setter fires its event under the *_CHECKING key, not under the alias used for
        // persistence.
        final boolean oldValue = this.aromaticityChecking;
        this.aromaticityChecking = value;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_AROMATICITY_CHECKING, oldValue, value);
    }

    /**
     * Changes the connection count checking.
     * @param value {@code true} if we want to check connection count checking, {@code false} otherwise
     */
    public void setConnectionCountChecking(boolean value) {
        final boolean oldValue = this.connectionCountChecking;
        this.connectionCountChecking = value;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_CONNECTION_COUNT_CHECKING, oldValue, value);
    }

    /**
     * Changes the explicit connection count checking.
     * @param value {@code true} if we want to check explicit connection count checking, {@code false} otherwise
     */
    public void setExplicitConnectionCountChecking(boolean value) {
        final boolean oldValue = this.explicitConnectionCountChecking;
        this.explicitConnectionCountChecking = value;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_EXPLICIT_CONNECTION_COUNT_CHECKING, oldValue, value);
    }

    /**
     * Changes the hydrogen count checking.
     * @param value {@code true} if we want to check hydrogen count checking, {@code false} otherwise
     */
    public void setHydrogenCountChecking(boolean value) {
        final boolean oldValue = this.hydrogenCountChecking;
        this.hydrogenCountChecking = value;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_HYDROGEN_COUNT_CHECKING, oldValue, value);
    }

    /**
     * Changes the implicit hydrogen count checking.
     * @param value {@code true} if we want to check implicit hydrogen count checking, {@code false} otherwise
     */
    public void setImplicitHydrogenCountChecking(boolean value) {
        final boolean oldValue = this.implicitHydrogenCountChecking;
        this.implicitHydrogenCountChecking = value;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_IMPLICIT_HYDROGEN_COUNT_CHECKING, oldValue, value);
    }

    /**
     * Assigns fields directly without firing property change events; it is used only while
     * constructing.
     */
    private void setOptions(boolean value) {
        this.hydrogenCountChecking = value;
        this.connectionCountChecking = value;
        this.explicitConnectionCountChecking = value;
        this.ringCountChecking = value;
        this.implicitHydrogenCountChecking = value;
        this.smallestRingSizeChecking = value;
        this.aromaticityChecking = value;
        this.substitutionCountChecking = value;
        this.unsaturationChecking = value;
        this.ringBondCountChecking = value;
    }

    /**
     * Changes the ring bond count checking.
     * @param value {@code true} if we want to check ring bond count checking, {@code false} otherwise
     */
    public void setRingBondCountChecking(boolean value) {
        final boolean oldValue = this.ringBondCountChecking;
        this.ringBondCountChecking = value;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_RING_BOND_COUNT_CHECKING, oldValue, value);
    }

    /**
     * Changes the ring count checking.
     * @param value {@code true} if we want to check ring count checking, {@code false} otherwise
     */
    public void setRingCountChecking(boolean value) {
        final boolean oldValue = this.ringCountChecking;
        this.ringCountChecking = value;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_RING_COUNT_CHECKING, oldValue, value);
    }

    /**
     * Changes the smallest ring size checking.
     * @param value {@code true} if we want to check smallest ring size checking, {@code false} otherwise
     */
    public void setSmallestRingSizeChecking(boolean value) {
        final boolean oldValue = this.smallestRingSizeChecking;
        this.smallestRingSizeChecking = value;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SMALLEST_RING_SIZE_CHECKING, oldValue, value);
    }

    /**
     * Changes the substitution count checking.
     * @param value {@code true} if we want to check substitution count checking, {@code false} otherwise
     */
    public void setSubstitutionCountChecking(boolean value) {
        final boolean oldValue = this.substitutionCountChecking;
        this.substitutionCountChecking = value;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SUBSTITUTION_COUNT_CHECKING, oldValue, value);
    }

    /**
     * Changes the unsaturation checking.
     * @param value {@code true} if we want to check unsaturation checking, {@code false} otherwise
     */
    public void setUnsaturationChecking(boolean value) {
        final boolean oldValue = this.unsaturationChecking;
        this.unsaturationChecking = value;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_UNSATURATION_CHECKING, oldValue, value);
    }

    @Override
    public String toString() {
        // For example, with only ring count on, this gives the checker name followed by " [[R]]".
        return this.getName() + " [" + propertyList().toString() + "]";
    }
}
