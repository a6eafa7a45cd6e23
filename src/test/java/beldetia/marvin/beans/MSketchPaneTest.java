package beldetia.marvin.beans;

import beldetia.license.LicenseException;
import beldetia.marvin.common.UserSettings;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class MSketchPaneTest {

    /** Without a "Marvin Beans" licence the editor component (and so the editor's start) is refused. */
    @Test
    void theEditorIsRefusedWithoutALicence() {
        // The cast selects the UserSettings constructor for the null argument.
        assertThrows(LicenseException.class, () -> new MSketchPane((UserSettings) null));
    }
}
