package beldetia.checkers;

import beldetia.checkers.result.ConvertConstants;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.SGroupUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * Base class of the structure checkers. {@link #check(Molecule)} runs {@link #check1(Molecule)} on
 * the molecule given by {@link #expandMolecule(Molecule, Map, Map)}, and maps the result back to
 * the original molecule with {@link #convertResult(Molecule, Molecule, StructureCheckerResult, Map, Map)}.
 * Names and messages come from the {@link CheckerInfo} annotation through the descriptor.
 */
@PublicAPI
public abstract class AbstractStructureChecker implements StructureChecker {

    /** The error type of the results of this checker. */
    protected StructureCheckerErrorType errorType;

    /** Fires the changes of the checker's properties. */
    protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    private StructureCheckerDescriptor descriptor;

    /**
     * @param errorType the error type of the results of this checker
     */
    public AbstractStructureChecker(StructureCheckerErrorType errorType) {
        this.errorType = errorType;
        // Read from the runtime class, so each subclass gets its own CheckerInfo.
        this.descriptor = new StructureCheckerDescriptor(getClass());
    }

    @Override
    public StructureCheckerResult check(Molecule molecule) {
        // Filled by expandMolecule with copy-to-original pairs.
        Map<MolAtom, MolAtom> atomMap = new HashMap<>();
        Map<MolBond, MolBond> bondMap = new HashMap<>();
        Molecule expanded = expandMolecule(molecule, atomMap, bondMap);
        StructureCheckerResult result = check1(expanded);
        // A null result means no error, and there is nothing to convert.
        if (result != null) {
            convertResult(molecule, expanded, result, atomMap, bondMap);
        }
        return result;
    }

    /**
     * Checks the (expanded) molecule.
     *
     * @param molecule the molecule to check
     * @return the result, or {@code null} if no error is found
     */
    protected abstract StructureCheckerResult check1(Molecule molecule);

    /**
     * Returns the molecule to check: by default a copy with every S-group expanded, or the molecule
     * itself if it has no contracted group. The maps are filled with copy-to-original pairs.
     */
    protected Molecule expandMolecule(Molecule molecule, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        return SGroupUtil.formatGroupsForChemicalStructureChecking(molecule, atomMap, bondMap);
    }

    /**
     * Points the result at the original molecule and its atoms and bonds, when a copy was checked.
     */
    protected void convertResult(Molecule originalMolecule, Molecule expandedMolecule, StructureCheckerResult result,
            Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        // Compared by identity: if expandMolecule returned the molecule itself, the result already
        // points at it and the maps are unused.
        if (originalMolecule != expandedMolecule) {
            Map<String, Map<? extends Object, ? extends Object>> convertData = new HashMap<>();
            convertData.put(ConvertConstants.ATOM_ATOM_MAP, atomMap);
            convertData.put(ConvertConstants.BOND_BOND_MAP, bondMap);
            result.convert(originalMolecule, convertData);
        }
    }

    @Override
    public StructureCheckerDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public StructureCheckerErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String getName() {
        String customName = descriptor.getCustomName();
        // An empty custom name counts as unset.
        return customName != null && !customName.isEmpty() ? customName : descriptor.getName();
    }

    /**
     * @param name the new default name
     */
    public void setName(String name) {
        descriptor.setName(name);
    }

    public String getLocalMenuName() {
        return descriptor.getLocalMenuName();
    }

    public String getHelpText() {
        return descriptor.getHelpText();
    }

    public String getDescription() {
        return descriptor.getDescription();
    }

    public Icon getIcon() {
        return descriptor.getIcon();
    }

    /**
     * Returns the message for the given number of errors, e.g. "No valence error found",
     * "1 valence error found" or "3 valence errors found".
     *
     * @param errorCount the number of errors
     * @return the message
     */
    public String getErrorDescription(int errorCount) {
        if (errorCount == 0) {
            return descriptor.getNoErrorMessage();
        }
        // Example: 3 gives "3 " followed by the more-errors message; 1 gives "1 " followed by the
        // one-error message.
        return errorCount + " " + (errorCount == 1 ? descriptor.getOneErrorMessage() : descriptor.getMoreErrorMessage());
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public AbstractStructureChecker clone() throws CloneNotSupportedException {
        AbstractStructureChecker clone = (AbstractStructureChecker) super.clone();
        // The descriptor is cloned so that setName on the clone leaves the original unchanged.
        clone.descriptor = descriptor.clone();
        // The clone gets a new support object with itself as source, so it shares no listeners
        // with the original.
        clone.propertyChangeSupport = new PropertyChangeSupport(clone);
        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Classes are compared exactly, so a subclass is never equal to its superclass.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AbstractStructureChecker other = (AbstractStructureChecker) obj;
        return errorType == other.errorType && descriptor.equals(other.descriptor);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; a null error type counts as 0.
        return 31 * (errorType == null ? 0 : errorType.hashCode()) + descriptor.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName() + "]";
    }
}
