/*
 * Serializes a list of structure checkers into one action string and writes it to an output
 * stream. For each checker, writeConfiguration appends the first action string token of its
 * descriptor. addPersistentValueToElement then appends :name='value' pairs for the @Persistent
 * fields of the descriptor and then of the checker. Entries are joined with "..". When the
 * descriptor reports a fix mode other than DO_NOT_FIX and a fixer class name, "->" and that
 * fixer's first token follow. Molecule values are exported in the format held by the format field,
 * which is read during each write.
 */
package beldetia.checkers.runner.configuration.writer;

import beldetia.checkers.FixMode;
import beldetia.checkers.Persistent;
import beldetia.checkers.StructureChecker;
import beldetia.fixers.FixerInfo;
import beldetia.fixers.StructureFixer;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;
import beldetia.structurechecker.StructureCheckerLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exports the given checkers and their actual configuration in action string.
 */
public class ActionStringBasedConfigurationWriter implements ConfigurationWriter {

    /** 
     * A persistent field is followed by its value in the action string in the format
     * param_name='param_value'. This SEPARATOR precedes each such parameter.
     */
    public final static String PARAM_SEPARATOR = ":";

    /** The separator of action string elements. */
    public final static String ENTRY_SEPARATOR = "..";

    /** 
     * The separator between the key and value of an entity in the format
     * entity_name_1='entity_value_1'.
     */
    public final static String KEY_VALUE_SEPARATOR = "=";

    /** Token to separate the sub fields of groups for example: {tokenA=0,tokenB=2},{tokenC=5}. */
    public final static String GROUP_START_TOKEN = "{";

    /** Token to separate the sub fields of groups for example: {tokenA=0,tokenB=2},{tokenC=5}. */
    public final static String GROUP_END_TOKEN = "}";

    /** Token to separate the given groups for example: {tokenA=0,tokenB=2},{tokenC=5}. */
    public final static String GROUP_SEPARATOR = ",";

    private static final Logger logger = StructureCheckerLogger.getLogger();

    /**
     * The format for strings.
     */
    private String format = "cxsmarts";

    /**
     * Visits only fields declared on the instance's own class, since getDeclaredFields skips
     * inherited ones, and appends a parameter for each non-null getter result. fixMode and
     * fixerClassName are never appended. They only decide the return value: the fixer class name
     * when fixMode is set and not DO_NOT_FIX, otherwise null.
     */
    private String addPersistentValueToElement(StringBuilder element, Object instance) {
        String fixerActionString = null;
        boolean addFixer = false;
        for (Field field : instance.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(Persistent.class)) {
                Persistent persistent = field.getAnnotation(Persistent.class);
                try {
                    Object result;
                    // Builds the accessor name by upper-casing the first letter, so field
                    // "fixMode" looks up "getFixMode" and, failing that, "isFixMode".
                    final String functionSuffix = field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1);
                    Method method = null;
                    try {
                        method = field.getDeclaringClass().getMethod("get" + functionSuffix, (Class<?>[]) null);
                    } catch (NoSuchMethodException ex) {
                        // If neither accessor exists, NoSuchMethodException reaches the outer
                        // catch and is rethrown as IllegalArgumentException naming the field.
                        method = field.getDeclaringClass().getMethod("is" + functionSuffix, (Class<?>[]) null);
                    }
                    result = method.invoke(instance, (Object[]) null);
                    if (result != null) {
                        if (field.getName().equals("fixMode")) {
                            // A null fixMode never gets here because of the null check, so it
                            // leaves addFixer false.
                            addFixer = result != FixMode.DO_NOT_FIX;
                        } else if (field.getName().equals("fixerClassName")) {
                            fixerActionString = result.toString();
                        } else if (result instanceof Molecule) {
                            // Each molecule parameter is preceded by its own format='...'
                            // parameter, e.g. :format='cxsmarts':query='...'. A class with two
                            // molecule fields therefore repeats the format pair.
                            final String representation = MolExporter.exportToFormat((Molecule) result, format);
                            element.append(PARAM_SEPARATOR);
                            element.append("format=");
                            element.append("'");
                            element.append(format);
                            element.append("'");
                            element.append(PARAM_SEPARATOR);
                            // An empty alias falls back to the field name as the key.
                            element.append("".equals(persistent.alias()) ? field.getName() : persistent.alias());
                            element.append(KEY_VALUE_SEPARATOR);
                            element.append("'");
                            element.append(representation);
                            element.append("'");
                        } else {
                            element.append(PARAM_SEPARATOR);
                            element.append("".equals(persistent.alias()) ? field.getName() : persistent.alias());
                            element.append(KEY_VALUE_SEPARATOR);
                            element.append("'");
                            element.append(result.toString());
                            element.append("'");
                        }
                    }
                } catch (Exception ex) {
                    // Any reflection, getter or export failure aborts the whole write, unlike a
                    // failed fixer lookup, which is only logged.
                    throw new IllegalArgumentException("The persistent field '" + field.getName() + "' of '" + field.getDeclaringClass().getName() + "' can not be saved.", ex);
                }
            }
        }
        return addFixer ? fixerActionString : null;
    }

    /**
     * Returns the format of the String.
     *
     * @return The format of the String.
     */
    public String getFormat() {
        return format;
    }

    /**
     * Sets the format of the String.
     *
     * @param format The format of the String.
     */
    public void setFormat(String format) {
        this.format = format;
    }

    @Override
    public void writeConfiguration(List<StructureChecker> checkers, OutputStream outputStream) {
        StringBuilder actionString = new StringBuilder();

        for (StructureChecker checker : checkers) {
            String[] actionStringTokens = checker.getDescriptor().getActionStringTokens();
            if (actionStringTokens != null && actionStringTokens.length != 0) {
                // The separator goes only between entries. For checkers A and B the result is
                // "A:x='1'..B", and checkers skipped for lacking tokens add nothing.
                if (actionString.length() != 0) {
                    actionString.append(ENTRY_SEPARATOR);
                }
                actionString.append(actionStringTokens[0]);

                // The descriptor is read first because its fixMode and fixerClassName decide the
                // fixer. The checker's own fields are appended after it, and that second return
                // value is ignored.
                String fixerActionString = addPersistentValueToElement(actionString, checker.getDescriptor());
                addPersistentValueToElement(actionString, checker);
                if (fixerActionString != null && !fixerActionString.isEmpty()) {
                    try {
                        Class<StructureFixer> fixerClass =
                            (Class<StructureFixer>) Class.forName(fixerActionString);
                        FixerInfo info = fixerClass.getAnnotation(FixerInfo.class);
                        actionString.append("->");
                        // Only the first comma-separated token of the fixer's FixerInfo annotation
                        // is written.
                        actionString.append(info.actionStringToken().split(",")[0]);
                    } catch (Exception e) {
                        StructureCheckerLogger.getLogger().log(Level.WARNING, "Can not add fixer for configuration: " + fixerActionString);
                    }
                }
            } else {
                StructureCheckerLogger.getLogger().log(Level.SEVERE, "Error: Checker " + checker.getClass().getSimpleName() + " has no action string token!");
            }
        }

        try {
            // getBytes uses the platform default charset. The stream is neither flushed nor closed
            // here, so the caller keeps ownership of it.
            outputStream.write(actionString.toString().getBytes());
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Exporting standardizer configuration in action string was not successful!", ex);
        }
    }
}
