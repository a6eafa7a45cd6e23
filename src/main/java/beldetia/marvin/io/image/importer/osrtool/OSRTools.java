package beldetia.marvin.io.image.importer.osrtool;

/**
 * Gives the optical structure recognizers: a web service or the locally installed OSRA program.
 */
public final class OSRTools {

    private OSRTools() {
    }

    /**
     * @param serviceURL address of the recognition service; without one the tool is unavailable
     * @param fileName name of the image file sent
     * @param mimeType content type of the image
     */
    public static OSRTool getOSRTool(String serviceURL, String fileName, String mimeType) {
        // A tool is returned even without a service address; callers check isAvailable before use.
        HTTPServiceWrapper tool = new HTTPServiceWrapper();
        tool.setServiceURL(serviceURL);
        tool.setFileName(fileName);
        tool.setMimeType(mimeType);
        return tool;
    }

    /** @return the locally installed OSRA program */
    public static OSRTool getOSRTool() {
        // Each call gives a new wrapper.
        return new OSRAWrapper();
    }
}
