package beldetia.marvin.beans;

import beldetia.license.LicenseException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The viewer's pane, which the viewer program builds first, needs the "Marvin Beans" licence.
 */
class MViewPaneTest {

    @Test
    void viewerIsRefusedWithoutLicence() {
        LicenseException e = assertThrows(LicenseException.class, MViewPane::new);
        // This relies on no Marvin Beans grant surviving from another test class.
        assertEquals("Marvin Beans", e.getProduct());
    }
}
