package beldetia.marvin.io.image.importer;

import beldetia.common.util.ByteVector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Class to parse PNG image for molecule structure. The serialized molecule is
 * stored in the comment field (zTXt section), with "molSource" key.
 */
public class PngImport extends ImageImportModule {

    /**
     *
     * @see beldetia.marvin.io.image.importer.ImageImportModule#readSourceFromImage(java.io.InputStream)
     */
    @Override
    protected byte[] readSourceFromImage(InputStream stream) throws IOException {

        byte[] data = getStreamData(stream);
        ByteVector vec = new ByteVector();
        // we search for the section introduced by 'zTXt' (122,84,88,116)
        int i = 0;
        for (; i < data.length - 4 && (data[i] != ((byte) 122) || data[i + 1] != ((byte) 84) || data[i + 2] != ((byte) 88) || data[i + 3] != ((byte) 116)); i++);
        if ((i < data.length - 4) && (i > 3)) {
            //  the section length is 4 bytes before the zTXt section, is a big endian integer.
            int length = ((data[i - 4] & 0xff) << 24 | (data[i - 3] & 0xff) << 16 | (data[i - 2] & 0xff) << 8 | (data[i - 1] & 0xff));
            if (length >= 0 && length < data.length - i - 4) {
                vec.addElements(data, i + 4, length);
                byte[] source = vec.toArray();
                if (new String(source).startsWith("molSource")) {
                    // remove the keyword
                    for (int k = 0; k < "molSource".length(); k++) {
                        vec.remove(0);
                    }
                    // null separator
                    vec.remove(0);
                    // flag for compression method (not used)
                    vec.remove(0);
                    // inflate the compressed mol source.
                    source = vec.toArray();
                    vec.clear();
                    InflaterInputStream s = new InflaterInputStream(new ByteArrayInputStream(source), new Inflater(false));
                    byte[] buf = new byte[100];
                    int num = 0;
                    while ((num = s.read(buf)) != -1) {
                        vec.addElements(buf, 0, num);
                    }
                    return vec.toArray();
                }
            }
        }
        return null;
    }
}
