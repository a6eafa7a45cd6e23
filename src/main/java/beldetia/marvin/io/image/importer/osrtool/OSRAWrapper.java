/*
 * Adapts the external OSRA program to OSRTool by handing availability checks and image-to-SDF
 * conversion to the OSRA class. A failed conversion returns an empty array and leaves a wrapped
 * IOException for getException.
 */
package beldetia.marvin.io.image.importer.osrtool;

import beldetia.marvin.io.util.OSRA;

import java.io.ByteArrayInputStream;
import java.io.IOException;

class OSRAWrapper implements OSRTool {

    private IOException exception = null;

    public boolean isAvailable() {
        return OSRA.isAvailable();
    }

    public byte[] getStructureRepresentation(byte[] data) {
        // Reset so an error from an earlier call is not reported again.
        exception = null;
        try {
            return OSRA.readSDFFromStream(new ByteArrayInputStream(data));
        } catch (IOException e) {
            String errorMessage = "An error occurred in the OSRA software\n"
                    + "The problem can be one of the following common problems:\n"
                    + "- OSRA can not open small images, and molecules (less than 6 atoms)\n"
                    + "- OSRA can not open all image file types perfectly, "
                    + "in some cases conversion to png file format helps\n"
                    + "- to open a pdf/ps file Adobe Acrobat Reader/Ghostscript has to be installed\n";
            // The original error stays as the cause beneath the hint text.
            exception = new IOException(errorMessage, e);
            return new byte[0];
        }
    }

    public IOException getException() {
        return exception;
    }

}
