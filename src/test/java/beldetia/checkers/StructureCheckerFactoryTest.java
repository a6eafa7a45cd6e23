/*
 * Checks that a factory given a valid built-in checker list and a truncated user list still builds
 * the built-in checker, and that the failed parse of the user list is reported as exactly one log
 * record. Records are captured by a handler attached to the factory class's logger while the
 * factory is built, and the handler is removed afterwards.
 */
package beldetia.checkers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class StructureCheckerFactoryTest {

    @Test
    void aMalformedUserConfigurationIsLoggedAndTheBuiltInCheckersStay() {
        List<LogRecord> records = new ArrayList<>();
        // Collects every published record in the list; flush and close have nothing to do because
        // the records only stay in memory.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(StructureCheckerFactory.class.getName());
        // Attached before construction so the record written while the user stream is parsed is
        // caught.
        logger.addHandler(handler);
        try {
            // The first stream registers the id valence; the second stops inside an element, so
            // parsing it fails.
            StructureCheckerFactory factory = new StructureCheckerFactory(
                    new ByteArrayInputStream("<checkers><checker id=\"valence\" class=\"beldetia.checkers.ValenceErrorChecker\"/></checkers>".getBytes()),
                    new ByteArrayInputStream("<checkers><checker id=\"mine\"".getBytes()));
            assertTrue(factory.getChecker("valence", Collections.emptyMap()) instanceof ValenceErrorChecker);
            // Construction returned normally, so the broken user list was logged once and not
            // thrown, and the built-in checker survived it.
            assertEquals(1, records.size());
        } finally {
            // Removed in finally because the logger is looked up by name and shared across the
            // JVM; a leftover handler would keep collecting records from other tests.
            logger.removeHandler(handler);
        }
    }
}
