package beldetia.marvin.io.image.importer.osrtool;

import java.io.IOException;

/**
 * An optical structure recognizer: reads the structure drawn on an image.
 */
public interface OSRTool {

    /** @return whether the tool can be used here */
    boolean isAvailable();

    /**
     * @param data the image file's content
     * @return the recognized structure in a molecule file format, empty if none was found
     */
    byte[] getStructureRepresentation(byte[] data);

    /** @return the error of the last recognition, or null */
    IOException getException();
}
