// Stand-in for the JAI image codec (com.sun.media.jai.codec), which no registry serves: the
// encoding parameters the TIFF exporter sets.
package com.sun.media.jai.codec;

/**
 * Parameters of TIFF encoding: the extra fields written into the image directory.
 */
public class TIFFEncodeParam {

    private TIFFField[] extraFields;

    public TIFFField[] getExtraFields() {
        return extraFields;
    }

    public void setExtraFields(TIFFField[] extraFields) {
        this.extraFields = extraFields;
    }
}
