package beldetia.checkers.logger;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implemetation of StructureCheckerLogger to set properties on each molecule
 * which were checked by the StructureChecker and potentionally fixed by
 * the different StructureFixer instances.
 *

 */
public class PropertyCheckerLogger implements StructureCheckerLogger {
    
    private static final String DEFAULT_MANUAL_FIX_ENTRY = "[manual]";
    private static final String DEFAULT_ORIGINAL_RESULT_LIST_PROPERY = "Problems Found";
    private static final String DEFAULT_APPLIED_FIXES_LIST_PROPERTY = "Fixes Applied";
    private static final String DEFAULT_FINAL_RESULT_LIST_PROPERTY = "Problems Remaining";
    private static final String DEFAULT_RESULT_SEPARATOR = ", ";
    
    /**
     * A fixer applied several times is listed once, in no fixed order. This field and
     * originalResults carry state from onFirstCheck to onLastCheck, so one instance must handle
     * one molecule at a time.
     */
    private final Set<String> appliedFixers = new HashSet<String>();

    private final String manualFixEntry;
    private final String originalResultListPropery;
    private final String finalResultListProperty;
    private final String resultSeparator;
    private final String appliedFixesListProperty;

    private String originalResults = null;

    /**
     * Constructor without arguments.
     */
    public PropertyCheckerLogger() {
        this(DEFAULT_RESULT_SEPARATOR);
    }

    /**
     * Constructor with separator argument.
     * @param separator the separator given
     */
    public PropertyCheckerLogger(String separator) {
        this(separator, DEFAULT_MANUAL_FIX_ENTRY);
    }

    /**
     * Constructor with separator and manual argument.
     * @param separator the separator given
     * @param manualEntry the manual entry
     */
    public PropertyCheckerLogger(String separator, String manualEntry) {
        this(separator, manualEntry, DEFAULT_ORIGINAL_RESULT_LIST_PROPERY, DEFAULT_APPLIED_FIXES_LIST_PROPERTY, DEFAULT_FINAL_RESULT_LIST_PROPERTY);
    }

    public PropertyCheckerLogger(String originalResultsPropertyName, String appliedFixesPropertyName, String remainingIssuesPropertyName) {
        this(DEFAULT_RESULT_SEPARATOR, DEFAULT_MANUAL_FIX_ENTRY, originalResultsPropertyName, appliedFixesPropertyName, remainingIssuesPropertyName);
    }
    
    /**
     * Constructor with separator, manual entry and the names of the
     * original results, applied fixes and remaining issues properties.
     * @param separator the separator given
     * @param manualEntry the manual entry
     * @param originalResultsPropertyName the original results property name
     * @param appliedFixesPropertyName the applied fixes property name
     * @param remainingIssuesPropertyName the remaining issues property name
     */
    public PropertyCheckerLogger(String separator, String manualEntry, String originalResultsPropertyName, String appliedFixesPropertyName, String remainingIssuesPropertyName) {
        this.resultSeparator = separator;
        this.manualFixEntry = manualEntry;
        this.originalResultListPropery = originalResultsPropertyName;
        this.appliedFixesListProperty = appliedFixesPropertyName;
        this.finalResultListProperty = remainingIssuesPropertyName;
    }
    
    @Override
    public void onFirstCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        StringBuilder builder = new StringBuilder();
        // Clears the previous molecule's fixes. onLastCheck relies on this running first for each
        // molecule.
        appliedFixers.clear();
        
        if(resultList.isEmpty()) {
            // Null makes onLastCheck skip the original-results property.
            originalResults = null;
        } else {
            for(StructureCheckerResult result : resultList) {
                // A custom name on the checker's descriptor takes precedence over the result name.
                String name = result.getSource().getDescriptor().getCustomName();
                if(name == null) {
                    name = result.getName();
                }
                builder.append(name);
                // The separator test compares identity with the last element, so it is also
                // skipped after any earlier entry that is that same object. With ", " and results
                // A, B this gives "A, B".
                if(result != resultList.get(resultList.size() - 1)) {
                    builder.append(resultSeparator);
                }
            }
            originalResults = builder.toString();
        }
    }
    
    @Override
    public void onFix(Molecule originalMolecule, Molecule fixedMolecule, StructureCheckerResult checkerResult, StructureFixer appliedFixer, boolean fixResult) {
        // A null fixer records manualFixEntry, and a fixer without a descriptor records "Unnamed
        // Fixer".
        appliedFixers.add(appliedFixer == null ? manualFixEntry : (appliedFixer.getDescriptor() == null ? "Unnamed Fixer" : appliedFixer.getDescriptor().getName()));
    }
    
    @Override
    public void onLastCheck(Molecule fixedMolecule, List<StructureCheckerResult> remainingResultList) {
        
        // Properties are written only to the fixed molecule, and only when there is something to
        // list. Otherwise an existing property of the same name keeps its value.
        if(originalResults != null) {
            fixedMolecule.setProperty(originalResultListPropery, originalResults);
        }
        
        // there are applied StructureFixer instances
        if(!(appliedFixers.isEmpty())) {
            StringBuilder builder = new StringBuilder();
            // The separator goes only between entries: {"A", "B"} with ", " gives "A, B" or "B,
            // A".
            String[] entries = appliedFixers.toArray(new String[appliedFixers.size()]);
            for(int i = 0; i < entries.length; i++) {
                builder.append(entries[i]);
                if(i + 1 < entries.length) {
                    builder.append(resultSeparator);
                }
            }
            fixedMolecule.setProperty(appliedFixesListProperty, builder.toString());
        }
        
        // Remaining issues use result names only, not the checkers' custom names used in
        // onFirstCheck.
        if(remainingResultList != null && !(remainingResultList.isEmpty())) {
            StringBuilder builder = new StringBuilder();
            for(StructureCheckerResult result : remainingResultList) {
                builder.append(result.getName());
                if(result != remainingResultList.get(remainingResultList.size() - 1)) {
                    builder.append(resultSeparator);
                }
            }
            fixedMolecule.setProperty(finalResultListProperty, builder.toString());
        }
    }
    
}
