/*
 * Writes checker and fixer descriptors and a bundle location to a stream, mirroring what Reader
 * parses.
 */
package beldetia.structurechecker.factory;

import java.io.OutputStream;
import java.util.List;

interface Writer {

    void write(List<CheckerFixerFactory.CheckerClassDescriptor> checkers,
            List<CheckerFixerFactory.FixerClassDescriptor> fixers, String bundleLocation, OutputStream outputstream);
}
