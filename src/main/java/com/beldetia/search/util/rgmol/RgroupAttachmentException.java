package com.beldetia.search.util.rgmol;

/**
 * Thrown by {@link RgroupAttachmentChecker} when it finds attachment errors.
 */
public class RgroupAttachmentException extends Exception {

    /**
     * Fixed serial version, since the class adds no serialized fields.
     */
    private static final long serialVersionUID = 1L;

    public RgroupAttachmentException(String message) {
        super(message);
    }
}
