/*
 * Converts between molfile text and the MDLCT layout, where each line is stored as a length byte
 * followed by its characters. Copying to any flavor except stringFlavor encodes the molecule
 * string into MDLCT. Pasting reads the parent's clipboard stream and decodes it back with
 * MolfileUtil. registerNativeNames picks the native name for the platform and maps it both ways to
 * extraFlavor, which subclasses set.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.io.formats.mdl.MolfileUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements MDLCT format
 */
public class MDLTransferable extends StructureTransferable {
    private static final Logger LOG = LoggerFactory.getLogger(MDLTransferable.class);

    /**
     * Writes each line of the molfile prefixed with a byte holding its length.
     * @see #convertMDLCTtoMolfile
     *
     * @param str String
     * @return byte[]
     */
    private byte[] convertMolfileToMDLCT(String str) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Each CR or LF ends a line: its length is written, then its characters, each char reduced
        // to one byte by write. A CRLF or LFCR pair counts as one break, but LF LF gives an empty
        // record of length 0. Example: "ab\r\ncd" becomes 2,'a','b',2,'c','d'. write keeps only
        // the low 8 bits, so a line longer than 255 characters gets a wrapped length.
        int prev = 0;
        for (int i = 0; i < str.length(); i++) {
            int c = str.charAt(i);
            if (c == '\n' || c == '\r') {
                os.write(i-prev);
                for (int j = prev; j < i; j++) {
                    os.write(str.charAt(j));
                }
                //+1 might cause StringIndexOutOfBoundsException
                if (i < str.length()-1) {
                    int cc = str.charAt(i + 1);
                    if (cc == '\n' || cc == '\r') {
                        if (cc != c) {
                            i++;
                        }
                    }
                }
                prev = i + 1;
            }
        }
        // Text after the last line break gets its own record; text that ends with a break adds
        // none.
        if (prev < str.length()) {
             os.write(str.length() - prev);
             for (int j = prev; j < str.length(); j++) {
                 os.write(str.charAt(j));
             }
        }
        return os.toByteArray();
    }

    /**
     * @see #convertMolfileToMDLCT
     *
     * @param is InputStream
     * @throws IOException read error
     * @return byte[]
     */
    private static byte[] convertMDLCTtoMolfile(InputStream is) throws IOException {
        // The whole stream is buffered in reads of up to 16 KB before MolfileUtil decodes it; the
        // stream is not closed here.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] data = new byte[16*1024];
        int lengthRead;
        while ((lengthRead = is.read(data, 0, data.length)) != -1) {
            os.write(data, 0, lengthRead);
        }
        return MolfileUtil.MDLCT2MDL(os.toByteArray());
    }

    public void registerNativeNames(String defaultnative) {
        String mdlnativename = defaultnative;
        // Windows uses MDLCT and macOS uses swsC; other systems keep the name passed in by the
        // subclass.
        if (BasicEnvironment.isWindows()) {
            mdlnativename = "MDLCT";
        }
        if (BasicEnvironment.isMacOs()) {
            mdlnativename = "swsC";
        }
        final SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(extraFlavor, mdlnativename);
        map.addFlavorForUnencodedNative(mdlnativename, extraFlavor);
    }

    /**
     * Produce data for transfer
     *
     * @param flv DataFlavor
     * @return Object
     */
    protected Object getDataToClipboard(DataFlavor flv) {
        // Every flavor except the string flavor, including extraFlavor, gets the MDLCT bytes; the
        // string flavor is left to the parent.
        if (!flv.equals(DataFlavor.stringFlavor)) {
            String ret = getMoleculeString();
            return new ByteArrayInputStream(convertMolfileToMDLCT(ret));
        }
        return super.getDataToClipboard(flv);
    }

    /**
     * Creates an InputStream from clipboard data, converted from MDLCT to molfile
     *
     * @return InputStream
     */
    protected InputStream getInputStreamFromClipboard() {
        InputStream is = super.getInputStreamFromClipboard();
        if (is == null) {
            return null;
        }
        try {
            // Only a non-null stream reaches the converter, since super may return null.
            byte[] b = convertMDLCTtoMolfile(is);
            // A null result from the decoder also becomes null, as does an IOException, which is
            // logged.
            return b == null ? null : new ByteArrayInputStream(b);
        } catch (IOException e) {
            LOG.error("IOException", e);
            return null;
        }
    }
}
