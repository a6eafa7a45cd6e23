package beldetia.jep;

import beldetia.nfunk.jep.ParseException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Compiles Chemical Terms expressions. A configuration file may define named expressions, one
 * "name=expression" a line ('#' starts a comment), which other expressions use as symbols.
 */
public class Evaluator {

    private final Map<String, String> definitions = new HashMap<String, String>();

    public Evaluator() {
    }

    /**
     * @param config the configuration file, or null for none
     */
    public Evaluator(File config) {
        if (config != null) {
            read(config);
        }
    }

    /**
     * @param configPath the path of the configuration file, or null for none
     * @param licenseEnvironment the license environment (not used by the expressions)
     */
    public Evaluator(String configPath, String licenseEnvironment) {
        this(configPath == null ? null : new File(configPath));
    }

    private void read(File config) {
        try {
            for (String line : Files.readAllLines(config.toPath(), StandardCharsets.UTF_8)) {
                String l = line.trim();
                int eq = l.indexOf('=');
                // Only lines of the form "name=expression" count: blank and '#' lines are skipped,
                // and so are lines with no name ("=x"), with nothing after '=' ("x="), or with
                // "==" ("a==b"), so comparisons are not taken as definitions.
                if (!l.isEmpty() && !l.startsWith("#") && eq > 0 && eq + 1 < l.length() && l.charAt(eq + 1) != '=') {
                    // Name and expression are trimmed, so "x = y + 1" defines "x" as "y + 1". A
                    // later line with the same name replaces the earlier one.
                    definitions.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            // Wrapped in an unchecked exception so the constructors need not declare IOException.
            throw new IllegalArgumentException("Chemical Terms configuration can not be read: " + config, e);
        }
    }

    /**
     * @param expression the expression
     * @param contextClass the context the expression is evaluated in
     * @return the compiled expression
     * @throws ParseException if the expression is not valid
     */
    public ChemJEP compile(String expression, Class<?> contextClass) throws ParseException {
        return new ChemJEP(expression, definitions);
    }
}
