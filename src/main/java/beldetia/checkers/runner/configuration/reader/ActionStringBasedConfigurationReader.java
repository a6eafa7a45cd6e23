package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.FixMode;
import beldetia.checkers.InvalidChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerFactory;
import beldetia.fixers.StructureFixer;
import beldetia.fixers.StructureFixerFactory;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.structurechecker.factory.CheckerFixerFactory;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * A {@link ConfigurationReader} extracting the checker configuration from an action string.
 * </p>
 *
 */
@PublicAPI
public class ActionStringBasedConfigurationReader implements ConfigurationReader {

    /**
     * Mapping between checker action strings and the simple class names of the corresponding checker implementations.
     */
    private static Map<String, String> actionStringCheckerNameMap = new HashMap<String, String>();

    /**
     * Mapping between fixer action strings and the full qualified names of the corresponding fixer implementations.
     */
    private static Map<String, String> actionStringFixerNameMap = new HashMap<String, String>();

    /** The character sequence separating the fixer action strings in an action string. */
    private static final String FIXER_SEPARATOR = "->";
    /** The character sequence separating the checker action strings in an action string. */
    private static final String ENTRY_SEPARATOR = "\\.\\.";
    /** The character sequence separating the parameters in an action string. */
    private static final String PARAM_SEPARATOR = ":";

    /** The action string based on which the checker list will be created. */
    private final String configString;
    /** Container for the mapping between error types and the corresponding fixers. */
    private final Map<StructureCheckerErrorType, StructureFixer> errorTypeDefaultFixerMap = new HashMap<StructureCheckerErrorType, StructureFixer>();

    /** The checker factory as used for the actual creation of the checker objects. */
    private StructureCheckerFactory checkerFactory;
    /** The combined checker-fixer factory as used for the actual creation of the checker and fixer objects. */
    private CheckerFixerFactory checkerFixerFactory;

    /**
     * Creates a checker configuration reader based on the provided action string using the default
     * {@link CheckerFixerFactory}.
     *
     * @param configString the action string based on which the checker list will be created
     */
    public ActionStringBasedConfigurationReader(String configString) {
        // Uses the shared factory instance.
        this(configString, CheckerFixerFactory.getInstance());
    }

    /**
     * Only for backwards compatibility. Creates a checker configuration reader based on the provided action string and
     * the separately provided checker/fixer factories. Initializes static mapping structures.
     *
     * @param configString   the action string
     * @param checkerFactory the checker factory which is going to be used
     * @param fixerFactory   the fixer factory which is going to be used
     */
    @Deprecated
    public ActionStringBasedConfigurationReader(String configString, StructureCheckerFactory checkerFactory, StructureFixerFactory fixerFactory) {
        this.checkerFactory = checkerFactory;
        this.configString = configString;
        // Scan through checkers
        for (StructureChecker checker : checkerFactory.getAvailableCheckers()) {
            for (String token : checker.getDescriptor().getActionStringTokens()) {
                // Empty or null tokens are skipped so they can never match an action string.
                if (token == null || token.length() <= 0) {
                    continue;
                }
                // Checkers are keyed to the simple class name because the factory creates them by
                // that name. Fixers below keep the canonical name. Both maps are static, so tokens
                // registered by any instance stay visible to every later reader.
                actionStringCheckerNameMap.put(token, getClassName(checker.getClass()));
            }
        }

        // Scan through fixers
        for (StructureFixer fixer : fixerFactory.getFixers()) {
            for (String token : fixer.getDescriptor().getActionStringTokens()) {
                if (token == null || token.length() <= 0) {
                    continue;
                }
                actionStringFixerNameMap.put(token, fixer.getClass().getCanonicalName());
            }
        }
        // Create default fixers for cases
        errorTypeDefaultFixerMap.put(StructureCheckerErrorType.ABBREVIATED_GROUP, fixerFactory.getFixer("ContractGroupFixer"));
        errorTypeDefaultFixerMap.put(StructureCheckerErrorType.ALIAS, fixerFactory.getFixer("ConvertAliasToGroupFixer"));
    }

    /**
     * Creates a checker configuration reader based on the provided action string and the separately provided factory
     * providing the checker/fixer objects. Initializes static mapping structures.
     *
     * @param configString        the action string based on which the checker list will be created
     * @param checkerFixerFactory the checker and fixer factory which is going to be used
     */
    public ActionStringBasedConfigurationReader(String configString, CheckerFixerFactory checkerFixerFactory) {
        this.checkerFixerFactory = checkerFixerFactory;
        this.configString = configString;
        // Scan through checkers
        for (StructureChecker checker : checkerFixerFactory.getAvailableCheckers()) {
            for (String token : checker.getDescriptor().getActionStringTokens()) {
                if (token == null || token.length() <= 0) {
                    continue;
                }
                actionStringCheckerNameMap.put(token, getClassName(checker.getClass()));
            }
        }

        // Scan through fixers
        for (StructureFixer fixer : checkerFixerFactory.getAvailableFixers()) {
            for (String token : fixer.getDescriptor().getActionStringTokens()) {
                if (token == null || token.length() <= 0) {
                    continue;
                }
                actionStringFixerNameMap.put(token, fixer.getClass().getCanonicalName());
            }
        }
        // Create default fixers for cases
        errorTypeDefaultFixerMap.put(StructureCheckerErrorType.ABBREVIATED_GROUP, checkerFixerFactory.createFixer("ContractGroupFixer"));
        // The runner prefers these default fixers over the registry for abbreviated groups and
        // aliases.
        errorTypeDefaultFixerMap.put(StructureCheckerErrorType.ALIAS, checkerFixerFactory.createFixer("ConvertAliasToGroupFixer"));
    }

    /**
     * Removes the package name from the class' FQN.
     *
     * @param target the target class
     * @return the provided class's name without the package name
     */
    private String getClassName(Class<?> target) {
        // Only the package part is removed, so a nested class keeps "Outer$Inner". A class in the
        // default package has no dot, gives firstChar 0, and is kept whole.
        String FQClassName = target.getName();
        int firstChar = FQClassName.lastIndexOf('.') + 1;
        if (firstChar > 0) {
            FQClassName = FQClassName.substring(firstChar);
        }
        return FQClassName;
    }

    /**
     * Returns the list of checkers based on the provided action string.
     *
     * The example of an action string:
     * hetaromatoms:ruleset=\"updated\"..doublebondstereo
     *
     * @return checker list
     */
    @Override
    public List<StructureChecker> getCheckerList() {
        List<StructureChecker> checkerList = new ArrayList<StructureChecker>();

        // A null or empty action string yields an empty list, not an error.
        if (configString == null || configString.length() == 0) {
            return checkerList;
        }

        // Extract the individual checker representations
        String[] actionString = configString.split(ENTRY_SEPARATOR);
        // Entries are split on ".." (regex-escaped). For example,
        // "hetaromatoms:ruleset=\"updated\"..doublebondstereo" gives two entries.
        for (String action : actionString) {
            String checkerActionString;
            String fixerName = null;
            // Only the first "->" splits an entry; everything after it is taken as the fixer name.
            int indexOfArrow = action.indexOf(FIXER_SEPARATOR);
            if (indexOfArrow == -1) {
                checkerActionString = action;
            } else {
                checkerActionString = action.substring(0, indexOfArrow);
                fixerName = action.substring(indexOfArrow + FIXER_SEPARATOR.length());
            }
            int firstColon = checkerActionString.indexOf(PARAM_SEPARATOR);
            StructureChecker checker = null;
            // Substructure entries need a colon after the name; without parameters they go through
            // the generic path. A longer name starting with "substructure" returns null there and
            // the entry is dropped.
            if (firstColon > 0 && checkerActionString.startsWith("substructure")) {
                // Special handling of substructure checkers
                checker = getSubstructureChecker(checkerFactory, checkerFixerFactory, checkerActionString);
            } else {
                String checkerName = checkerActionString;
                Map<String, String> params = new HashMap<String, String>();
                // A leading colon gives an empty checker name, which getChecker turns into an
                // InvalidChecker.
                if (firstColon >= 0) {
                    // This is where the parameters begin
                    checkerName = checkerActionString.substring(0, firstColon);
                    // Parameters are split on ':', so values in the generic path cannot contain
                    // colons.
                    String[] paramString = checkerActionString.substring(firstColon + 1).split(PARAM_SEPARATOR);
                    for (String string : paramString) {
                        // Every parameter must contain '='. Without it the entry becomes an
                        // InvalidChecker, so the runner reports it. For a duplicated key the later
                        // value wins.
                        int indexOfEqual = string.indexOf("=");
                        if (indexOfEqual < 0) {
                            checker = new InvalidChecker("Invalid checker parameter found: " + checkerActionString);
                            break;
                        }
                        String key = string.substring(0, indexOfEqual);
                        String value = extractValue(string.substring(indexOfEqual + 1));
                        params.put(key, value);
                    }
                }
                // Initialize the checker
                if (checker == null) {
                    checker = getChecker(checkerFactory, checkerFixerFactory, checkerName, params);
                }
            }
            // Add the checker to the list
            if (checker != null) {
                try {
                    addFixerToChecker(checker, fixerName);
                } catch (IllegalArgumentException ex) {
                    // An unknown fixer turns the entry into an InvalidChecker, so the runner
                    // reports it instead of parsing failing.
                    checker = new InvalidChecker(ex.getMessage());
                }
                checkerList.add(checker);
            }
        }
        return checkerList;
    }

    /**
     * Special handling of the substructure checkers, as they have very flexible arguments.
     *
     * @param checkerFactory      the checker factory responsible for the creation of the checker
     * @param checkerFixerFactory the fixer factory responsible for the creation of the fixer
     * @param actionString        the action string representing the substructure checker
     */
    private StructureChecker getSubstructureChecker(StructureCheckerFactory checkerFactory, CheckerFixerFactory checkerFixerFactory, String actionString) {
        StructureChecker checker = null;
        int colonIndex = actionString.indexOf(":");
        String checkerName = actionString.substring(0, colonIndex);
        String paramName = "reactionsmarts";
        Map<String, String> params = new HashMap<String, String>();
        boolean addTransformFixer = false;
        if ("substructure".equals(checkerName)) {
            // First, everything after the colon is tried as a bare SMARTS, as in
            // "substructure:CCO".
            String smarts = actionString.substring(colonIndex + 1);
            String name = null;
            boolean isValidSmarts = false;
            if (smarts.length() > 0) {
                isValidSmarts = isValidSmarts(smarts) == null;
                addTransformFixer = isReactionSmarts(smarts);
            }
            // Otherwise the remainder is read as name=...:reactionsmarts=..., with name required
            // to come first.
            if (!isValidSmarts) {
                // Since it is impossible to unambiguously divide the parameters, it assumes that name parameter is always defined earlier
                int indexOfEqual = actionString.indexOf('=');
                if (indexOfEqual < 0) {
                    return new InvalidChecker("Substructure checker error. Could not read structure string: " + smarts);
                }
                paramName = actionString.substring(colonIndex + 1, indexOfEqual).toLowerCase();
                if ("name".equalsIgnoreCase(paramName)) {
                    // Find the next colon
                    colonIndex = actionString.indexOf(PARAM_SEPARATOR, colonIndex + 1);
                    // The name value is taken only when a colon follows its '='. The SMARTS itself
                    // may contain colons because it runs to the end of the string.
                    if (colonIndex > 0 && colonIndex > indexOfEqual) {
                        // Make sure that the reaction smarts can contain colon (:), since that is the parameter separator
                        name = extractValue(actionString.substring(indexOfEqual + 1, colonIndex));
                    }
                    indexOfEqual = actionString.indexOf('=', indexOfEqual + 1);
                    if (indexOfEqual < 0) {
                        return new InvalidChecker("Substructure checker error. Could not read structure string: " + smarts);
                    }
                    paramName = actionString.substring(colonIndex + 1, indexOfEqual).toLowerCase();
                }
                if ("reactionsmarts".equalsIgnoreCase(paramName) && indexOfEqual > 0) {
                    paramName = paramName.toLowerCase();
                    smarts = extractValue(actionString.substring(indexOfEqual + 1));
                    String error = isValidSmarts(smarts);
                    if (error != null) {
                        return new InvalidChecker("Substructure checker error. Could not read structure string: " + smarts);
                    }
                    addTransformFixer = isReactionSmarts(smarts);
                }
            }
            // Create the checker based on parameters
            params.put(paramName, smarts);
            checker = getChecker(checkerFactory, checkerFixerFactory, checkerName, params);
            if (checker != null && name != null && !name.isEmpty()) {
                checker.getDescriptor().setCustomName(name);
            }
            // A reaction SMARTS automatically gets the "transform" fixer.
            if (checker != null && addTransformFixer) {
                try {
                    addFixerToChecker(checker, "transform");
                } catch (IllegalArgumentException ex) {
                    checker = new InvalidChecker(ex.getMessage());
                }
            }
        }
        return checker;
    }

    /**
     * Validates the provided smarts.
     *
     * @param smarts the smarts string which is going to be validated
     * @return the error message in case of invalid smarts syntax or {@code null} otherwise
     */
    private String isValidSmarts(String smarts) {
        String error = null;
        try {
            MolImporter.importMol(smarts, "smarts");
        } catch (MolFormatException e) {
            error = e.getMessage();
        }
        return error;
    }

    /**
     * Checks if the provided string is a valid reaction smarts.
     *
     * @param smarts the smarts string which is going to be validated
     * @return <code>true</code> if the provided smarts corresponds to a reaction,
     * <code>false</code> otherwise
     */
    private boolean isReactionSmarts(String smarts) {
        boolean isReaction = false;
        try {
            Molecule mol = MolImporter.importMol(smarts, "smarts");
            if (mol.isReaction()) {
                isReaction = true;
            }
        } catch (MolFormatException e) {
            // Not a reaction
        }
        return isReaction;
    }

    /**
     * Creates a checker based on the provided parameters.
     *
     * @param checkerFactory      the checker factory responsible for the creation of the checker
     * @param checkerFixerFactory the fixer factory responsible for the creation of the fixer
     * @param checkerString       the action string of the checker
     * @param params              the parameters of the checker
     * @return the checker instance
     */
    private StructureChecker getChecker(StructureCheckerFactory checkerFactory,
            CheckerFixerFactory checkerFixerFactory, String checkerString, Map<String, String> params) {
        StructureChecker result = null;
        // Lowercasing makes checker identifiers case-insensitive against the token map.
        String actionString = checkerString.toLowerCase();
        // The name is removed from params before creation, so it is never passed to the checker as
        // a parameter.
        String customName = extractName(params);
        if (actionStringCheckerNameMap.containsKey(actionString)) {
            // The deprecated constructor sets checkerFactory and the other sets
            // checkerFixerFactory, so exactly one of them is non-null.
            if (checkerFactory != null) {
                result = checkerFactory.getChecker(actionStringCheckerNameMap.get(actionString), params);
            } else {
                result = checkerFixerFactory.createChecker(actionStringCheckerNameMap.get(actionString), params);
            }
            if (customName != null && !customName.isEmpty() && result != null) {
                result.getDescriptor().setCustomName(customName);
            }
        } else {
            result = new InvalidChecker("Invalid checker identifier found: " + checkerString);
        }

        return result;
    }

    /**
     * Extracts the name parameter of the checker from its action string.
     *
     * @return the value of name attribute or {@code null}
     */
    private String extractName(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        for (String key : params.keySet()) {
            if ("name".equalsIgnoreCase(key)) {
                String name = params.get(key);
                // Removing during iteration is fine here only because the method returns
                // immediately afterwards.
                params.remove(key);
                return extractValue(name);
            }
        }
        return null;
    }

    /**
     * Gets the plain value of the parameter.
     *
     * @param value the value of a checker parameter
     * @return the plain value stripped from quotation marks
     */
    private String extractValue(String value) {
        // One quote is stripped at each end independently, so mismatched quotes are stripped too.
        // For example, 'abc" becomes abc.
        if (value.startsWith("\"") || value.startsWith("'")) {
            value = value.substring(1);
        }
        if (value.endsWith("\"") || value.endsWith("'")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Adds the fixer specified in the fixer string to the provided checker if the fixer string is not {@code null}.
     *
     * @param checker     the checker to which the fixer will be assigned
     * @param fixerString the action string of the fixer
     * @throws IllegalArgumentException if the fixer string cannot be parsed
     */
    private void addFixerToChecker(StructureChecker checker, String fixerString) throws IllegalArgumentException {
        if (fixerString != null && !fixerString.isEmpty()) {
            // The fix mode is set before the name is validated. On failure the caller replaces the
            // checker anyway.
            checker.getDescriptor().setFixMode(FixMode.FIX);
            if (actionStringFixerNameMap.get(fixerString.toLowerCase()) == null) {
                throw new IllegalArgumentException("Invalid fixer identifier found: " + fixerString);
            }
            checker.getDescriptor().setFixerClassName(actionStringFixerNameMap.get(fixerString.toLowerCase()));
        }
    }

    @Override
    public Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap() {
        // Returns the live map, so changes made by callers affect this reader.
        return errorTypeDefaultFixerMap;
    }
}
