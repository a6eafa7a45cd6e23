/*
 * Finds calculator commands by reflection: each listed calculator class that loads is searched for
 * its public nested Builder implementing CalculatorBuilder, and each @Command method name,
 * lowercased, maps to that builder. A run makes a fresh builder, sets its @Parameter fields first
 * from the command's defaults and then from the parameters given to setParameter, builds the
 * calculator and invokes the command method on the first molecule. Parameters stay on the runner
 * for every later run, and the formatter of the last run decides needHeader.
 */
package beldetia.calculator;

import beldetia.struc.Molecule;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs the calculator commands of the Calculator command line. A command is a calculator method
 * marked by {@link Command}; its parameters are the {@link Parameter} fields of the calculator's
 * nested Builder class.
 */
public class CalculatorRunner {

    /**
     * The calculators that have commands; those not on the class path are skipped.
     */
    private static final String[] CALCULATOR_CLASSES = {
        "beldetia.calculations.LogPCalculator",
        "beldetia.calculations.LogDCalculator",
        "beldetia.calculations.pka.PKaCalculator",
        "beldetia.calculations.pka.MicrospeciesCalculator",
        "beldetia.calculations.dipole.DipoleCalculator",
    };

    /**
     * A command line parameter of a calculator command.
     */
    public static class CalculatorParameter {
        private final String name;
        private final String shortname;
        private final String description;
        private final int parameterCount;

        CalculatorParameter(String name, String shortname, String description, int parameterCount) {
            this.name = name;
            this.shortname = shortname;
            this.description = description;
            this.parameterCount = parameterCount;
        }

        public String getName() {
            return name;
        }

        public String getShortname() {
            return shortname;
        }

        public String getDescription() {
            return description;
        }

        /**
         * 2 for a parameter with a value, 1 for a flag.
         */
        public int getParameterCount() {
            return parameterCount;
        }
    }

    /**
     * Keys are parameter names with their leading dashes removed; insertion order is kept, and the
     * whole map is applied on every getCalculator call.
     */
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    /**
     * This stays null until a runCommand call gets past the invocation; while it is null,
     * needHeader returns true.
     */
    private CalculatorFormatter lastFormatter = null;

    /**
     * The commands by name, each with its builder class.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Class<CalculatorBuilder<Calculator<?, ?>>>> getAllCommands() {
        // The TreeMap keeps command names sorted; a name found in two calculators ends up with the
        // builder of the later class in CALCULATOR_CLASSES.
        Map<String, Class<CalculatorBuilder<Calculator<?, ?>>>> commands =
                new TreeMap<String, Class<CalculatorBuilder<Calculator<?, ?>>>>();
        for (String cl : CALCULATOR_CLASSES) {
            Class<?> calc;
            try {
                calc = Class.forName(cl);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            Class<?> builder = findBuilder(calc);
            if (builder == null) {
                continue;
            }
            for (Method m : calc.getMethods()) {
                Command c = m.getAnnotation(Command.class);
                // Bridge methods are skipped so that a covariant override does not register the
                // same command twice.
                if (c != null && !m.isBridge()) {
                    for (String name : c.name()) {
                        commands.put(name.toLowerCase(Locale.ROOT), (Class<CalculatorBuilder<Calculator<?, ?>>>) builder);
                    }
                }
            }
        }
        return commands;
    }

    /**
     * The command names by help group.
     */
    public static Map<String, List<String>> getCommandGroups() {
        Map<String, List<String>> groups = new TreeMap<String, List<String>>();
        for (Map.Entry<String, Class<CalculatorBuilder<Calculator<?, ?>>>> e : getAllCommands().entrySet()) {
            // findCommand matches names ignoring case, so the lowercased key still finds its
            // method.
            Command c = findCommand(e.getValue(), e.getKey()).getAnnotation(Command.class);
            String group = c.group().getTitle();
            if (!groups.containsKey(group)) {
                groups.put(group, new ArrayList<String>());
            }
            groups.get(group).add(e.getKey());
        }
        return groups;
    }

    /**
     * The parameters that the command takes.
     */
    public static CalculatorParameter[] getAllParameter(Class<?> builder, String name) {
        // The command's exclude value is split on whitespace into short names; because of the
        // length check, a parameter without a short name is never excluded.
        List<String> excluded = Arrays.asList(commandValue(builder, name, findCommand(builder, name).getAnnotation(Command.class).exclude())
                .split("\\s+"));
        List<CalculatorParameter> list = new ArrayList<CalculatorParameter>();
        for (Field f : getParameterFields(builder)) {
            Parameter p = f.getAnnotation(Parameter.class);
            if (excluded.contains(p.shortName()) && p.shortName().length() > 0) {
                continue;
            }
            // Boolean fields are flags with a count of 1, and every other type takes a value with
            // a count of 2.
            boolean flag = f.getType() == boolean.class || f.getType() == Boolean.class;
            list.add(new CalculatorParameter(p.name(), p.shortName(), p.description(), flag ? 1 : 2));
        }
        return list.toArray(new CalculatorParameter[0]);
    }

    /**
     * The help text of the command.
     */
    public static String getHelpText(Class<?> builder, String name) {
        Method m = findCommand(builder, name);
        Command c = m.getAnnotation(Command.class);
        String ls = System.lineSeparator();
        StringBuilder s = new StringBuilder();
        s.append(ls).append("Calculation: ").append(name).append(ls).append(ls);
        String description = commandValue(builder, name, c.description());
        // When the command gives no description, the builder class's own @Parameter description is
        // used.
        if (description.length() == 0) {
            Parameter p = builder.getAnnotation(Parameter.class);
            description = (p != null) ? p.description() : "";
        }
        s.append(description).append(ls).append(ls);
        s.append("Usage:").append(ls);
        s.append("  cxcalc [general options] [input files/strings] ").append(name)
                .append(" [").append(name).append(" options] [input files/strings]").append(ls).append(ls);
        s.append(name).append(" options:").append(ls);
        s.append("  -h, --help").append(ls).append("      this help message").append(ls);
        for (CalculatorParameter p : getAllParameter(builder, name)) {
            s.append("  ");
            if (p.getShortname().length() > 0) {
                s.append("-").append(p.getShortname()).append(", ");
            }
            s.append("--").append(p.getName()).append(p.getParameterCount() > 1 ? " <value>" : "").append(ls);
            if (p.getDescription().length() > 0) {
                // Each line of a multi-line description gets the same indentation.
                s.append("      ").append(p.getDescription().replace("\n", ls + "      ")).append(ls);
            }
        }
        String defaults = commandValue(builder, name, c.defaults());
        if (defaults.length() > 0) {
            s.append(ls).append("Defaults: ").append(defaults).append(ls);
        }
        String example = commandValue(builder, name, c.example());
        if (example.length() > 0) {
            s.append(ls).append("Example:").append(ls).append("  cxcalc ").append(name).append(" ").append(example).append(ls);
        }
        return s.toString();
    }

    /**
     * Sets a parameter given on the command line (as --name or -shortname).
     */
    public void setParameter(String name, String value) {
        // Leading dashes are stripped, so "--pH" is stored as "pH" and "-p" as "p"; findField
        // later matches long names ignoring case and short names exactly.
        parameters.put(name.replaceFirst("^-+", ""), value);
    }

    /**
     * The table header of the command with the parameters set.
     */
    public String getHeader(String command, Class<?> builder) throws Exception {
        // A calculator is built with the current parameters and no logger only to ask its
        // formatter for the header.
        return getCalculator(command, builder, null).getFormatter().getHeader(command);
    }

    /**
     * Runs the command on the (first) molecule: the formatted result text, or the formatted result
     * (molecules and their format) if the command writes molecules.
     */
    public Object runCommand(String command, Class<?> builder, CalculatorLogger logger, Molecule[] mols)
            throws Exception {
        Calculator<?, ?> calc = getCalculator(command, builder, logger);
        Method m = findCommand(builder, command);
        Object raw;
        try {
            // The cast to Object passes the molecule as the single argument, not as varargs; only
            // the first molecule is used.
            raw = m.invoke(calc, (Object) mols[0]);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // The calculator's own exception is rethrown so callers see it directly; a cause that
            // is an Error stays wrapped.
            throw (cause instanceof Exception) ? (Exception) cause : e;
        }
        lastFormatter = calc.getFormatter();
        CalculatorFormatter.FormattedResult result = lastFormatter.convert(raw);
        // Table output is returned as text, and molecule output as the FormattedResult with its
        // format.
        return result.isMolecular() ? result : result.getText();
    }

    /**
     * False if the last command run writes no table header.
     */
    public boolean needHeader() {
        return lastFormatter == null || lastFormatter.needHeader();
    }

    @SuppressWarnings("unchecked")
    private Calculator<?, ?> getCalculator(String command, Class<?> builderClass, CalculatorLogger logger)
            throws Exception {
        CalculatorBuilder<?> builder = (CalculatorBuilder<?>) builderClass.getDeclaredConstructor().newInstance();
        Map<String, String> values = new LinkedHashMap<String, String>();
        Command c = findCommand(builderClass, command).getAnnotation(Command.class);
        // Defaults look like "pH=7.4 x=true"; tokens with no '=' or starting with '=' are ignored.
        for (String d : commandValue(builderClass, command, c.defaults()).split("\\s+")) {
            int k = d.indexOf('=');
            if (k > 0) {
                values.put(d.substring(0, k), d.substring(k + 1));
            }
        }
        // Given parameters come after the defaults and are set later, so they win for the same
        // field even under a different key: default "pH=7" with "-p 5", where p is the short name
        // of pH, leaves the field at 5.
        values.putAll(parameters);
        for (Map.Entry<String, String> e : values.entrySet()) {
            Field f = findField(builderClass, e.getKey());
            // Names that match no parameter field are ignored.
            if (f != null) {
                // Needed because parameter fields may be private.
                f.setAccessible(true);
                f.set(builder, convert(f.getType(), e.getValue()));
            }
        }
        if (logger != null) {
            // The builder keeps its own logger unless one is passed.
            builder.setLogger(logger);
        }
        return (Calculator<?, ?>) builder.build();
    }

    private static Object convert(Class<?> type, String value) {
        if (type == boolean.class || type == Boolean.class) {
            // Boolean.valueOf gives true only for "true" in any case; every other value gives
            // false.
            return Boolean.valueOf(value);
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value.trim());
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(value.trim());
        } else if (type == double[].class) {
            // Array values may be separated by colons, commas or semicolons: "1,2;3" gives {1, 2,
            // 3}.
            String[] parts = value.split("[:,;]");
            double[] d = new double[parts.length];
            for (int i = 0; i < d.length; i++) {
                d[i] = Double.parseDouble(parts[i].trim());
            }
            return d;
        } else if (type.isEnum()) {
            // An enum constant matches by its Java name or by its @Parameter name, both ignoring
            // case.
            for (Field f : type.getFields()) {
                if (f.isEnumConstant()) {
                    Parameter p = f.getAnnotation(Parameter.class);
                    if (f.getName().equalsIgnoreCase(value) || (p != null && p.name().equalsIgnoreCase(value))) {
                        try {
                            return f.get(null);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            throw new IllegalArgumentException("Invalid value: " + value);
        }
        // Other field types get the raw string.
        return value;
    }

    private static Field findField(Class<?> builder, String name) {
        for (Field f : getParameterFields(builder)) {
            Parameter p = f.getAnnotation(Parameter.class);
            // The first match in field order wins, and subclass fields come first.
            if (p.name().equalsIgnoreCase(name) || p.shortName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    private static List<Field> getParameterFields(Class<?> builder) {
        List<Field> fields = new ArrayList<Field>();
        // The superclass chain is walked so inherited parameter fields count too; annotations with
        // an empty name are left out.
        for (Class<?> c = builder; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Parameter p = f.getAnnotation(Parameter.class);
                if (p != null && p.name().length() > 0) {
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static Class<?> findBuilder(Class<?> calc) {
        for (Class<?> c : calc.getClasses()) {
            // getClasses lists only public member classes, so the Builder must be public and named
            // exactly Builder.
            if (CalculatorBuilder.class.isAssignableFrom(c) && c.getSimpleName().equals("Builder")) {
                return c;
            }
        }
        return null;
    }

    private static Method findCommand(Class<?> builder, String name) {
        // Commands are looked up on the class the Builder is nested in, through its public
        // methods; when none matches, an IllegalArgumentException is thrown.
        for (Method m : builder.getDeclaringClass().getMethods()) {
            Command c = m.getAnnotation(Command.class);
            if (c != null && !m.isBridge()) {
                for (String n : c.name()) {
                    if (n.equalsIgnoreCase(name)) {
                        return m;
                    }
                }
            }
        }
        throw new IllegalArgumentException("No such command: " + name);
    }

    /**
     * The value of a per-name annotation element that belongs to the command name (the only value
     * if there is one), "" if none.
     */
    private static String commandValue(Class<?> builder, String name, String[] values) {
        if (values.length == 0) {
            return "";
        }
        String[] names = findCommand(builder, name).getAnnotation(Command.class).name();
        // Per-name values line up with Command.name(): for names {"a","b"} and values {"x","y"},
        // "B" gives "y"; when there are fewer values than names, or no name matches, values[0] is
        // used.
        for (int i = 0; i < names.length && i < values.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return values[i];
            }
        }
        return values[0];
    }
}
