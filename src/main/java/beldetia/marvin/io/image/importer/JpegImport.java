package beldetia.marvin.io.image.importer;

import beldetia.common.util.ByteVector;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class to parse Jpeg image for molecule structure. The serialized molecule is
 * stored in the comment field (COM section).
 */
public class JpegImport extends ImageImportModule {

    /**
     *
     * @see beldetia.marvin.io.image.importer.ImageImportModule#readSourceFromImage(java.io.InputStream)
     */
    @Override
    protected byte[] readSourceFromImage(InputStream stream) throws IOException {
        byte[] data = getStreamData(stream);
        boolean molSourceRead = false;
        boolean COMMarkerfound = false;
        boolean xmlStarted = false;
        boolean xmlFinished = false;
        boolean COMSegmentEnd = false;
        byte[] xmlterminator = "</cml>".getBytes("ascii");
        ByteVector vec = new ByteVector();
        // The scan stops when the CML is complete or when the COM segment ends.
        for (int i = 1; i < data.length && !molSourceRead && !COMSegmentEnd; i++) {
            // marker detection
            if (data[i - 1] == (byte) 0xFF && data[i] == (byte) 0xFE) {
                COMMarkerfound = true;
            }
            if (COMMarkerfound && !xmlStarted && data[i] == "<".getBytes()[0]) {
                xmlStarted = true;
            }
            // After the COM marker, any 0xFF byte is taken as the start of the next segment.
            if (COMMarkerfound && data[i] == (byte) 0xFF) {
                COMSegmentEnd = true;
            }

            if (!COMSegmentEnd && xmlStarted && !xmlFinished) {

                // This looks six bytes ahead for "</cml>". The current byte is still added, and
                // then the terminator is appended.
                if (i + 6 < data.length && data[i + 1] == xmlterminator[0] && data[i + 2] == xmlterminator[1] && data[i + 3] == xmlterminator[2] && data[i + 4] == xmlterminator[3] && data[i + 5] == xmlterminator[4] && data[i + 6] == xmlterminator[5]) {
                    xmlFinished = true;
                }
            }

            // once the XML start is found inside the COM section, we add the chars to result.
            if (!COMSegmentEnd && xmlStarted) {
                // Collection starts at the first '<', so the segment length bytes before it are
                // left out.
                vec.add(data[i]);
            }

            // we add finisher after the chars.
            if (!COMSegmentEnd && xmlFinished) {
                vec.addAll(xmlterminator);
                molSourceRead = true;
            }
        }
        if (vec.size() > 0) {
            return vec.toArray();
        }
        // Null when no '<' appears inside a COM segment.
        return null;
    }
}
