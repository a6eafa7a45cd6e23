package beldetia.marvin.io.image.importer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the molecule of an SVG image: the SVG exporter stores the molecule source in the image's
 * comment, after a "MolSource:" line.
 */
public class SvgImport extends ImageImportModule {

    private static final String SOURCE_MARK = "MolSource:";
    private static final String COMMENT_END = "-->";

    @Override
    protected byte[] readSourceFromImage(InputStream stream) throws IOException {
        String svg = new String(getStreamData(stream), StandardCharsets.UTF_8);
        // The source is the trimmed text between the first "MolSource:" and the next "-->"; if
        // either mark is absent, the result is null.
        int start = svg.indexOf(SOURCE_MARK);
        if (start < 0) {
            return null;
        }
        start += SOURCE_MARK.length();
        int end = svg.indexOf(COMMENT_END, start);
        if (end < 0) {
            return null;
        }
        return svg.substring(start, end).trim().getBytes(StandardCharsets.UTF_8);
    }
}
