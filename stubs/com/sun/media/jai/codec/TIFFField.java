// Stand-in for the JAI image codec (com.sun.media.jai.codec), which no registry serves: a TIFF
// field (tag, type, count, values) as the TIFF exporter builds them.
package com.sun.media.jai.codec;

/**
 * A TIFF directory entry: tag number, TIFF type number, value count and the values (long[][] for
 * RATIONAL, char[] for SHORT, and so on, as in the TIFF specification's type table).
 */
public class TIFFField {

    private final int tag;
    private final int type;
    private final int count;
    private final Object data;

    public TIFFField(int tag, int type, int count, Object data) {
        this.tag = tag;
        this.type = type;
        this.count = count;
        this.data = data;
    }

    public int getTag() {
        return tag;
    }

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public Object getData() {
        return data;
    }
}
