/*
 * Parses a configuration stream into checker and fixer descriptors and override properties, and
 * returns its bundle path.
 */
package beldetia.structurechecker.factory;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

interface Reader {

    String read(InputStream stream, List<CheckerFixerFactory.CheckerClassDescriptor> checkers,
            List<CheckerFixerFactory.FixerClassDescriptor> fixers, Properties properties);
}
