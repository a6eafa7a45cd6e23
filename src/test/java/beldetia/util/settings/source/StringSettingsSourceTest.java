/*
 * Loads properties from an in-memory string and checks that non-ASCII values come back unchanged.
 */
package beldetia.util.settings.source;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.util.settings.loader.PropertiesLoader;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class StringSettingsSourceTest {

    @Test
    void nonAsciiValuesReadBackUnchanged() {
        // The micro sign, Greek alpha and less-or-equal sign all lie outside ASCII.
        Properties props = new PropertiesLoader().load(new StringSettingsSource("unit=\u00b5m\nlabel=\u03b1-helix \u2264 5\n"));
        assertEquals("\u00b5m", props.getProperty("unit"));
        assertEquals("\u03b1-helix \u2264 5", props.getProperty("label"));
    }
}
