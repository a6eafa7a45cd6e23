/*
 * Reads a whole CDX binary stream as one record. nextRecord drains the input into a byte buffer,
 * parses it into a CDXObject tree kept in root, and wraps the raw bytes and their Base64 text in
 * an MRecord. getMarvinProperties later turns document-level settings of that tree into display
 * properties, and returns an empty container while root is still null. When the file pointer is
 * not at zero, nextRecord returns null, and skipRecord simply delegates to nextRecord.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.license.Base64;
import beldetia.marvin.io.MPropertyReader;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MFontProp;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Original CDX properties could be retrieved by  the getMarvinProperties() after the parsing
 * 
 * @see beldetia.marvin.io.MPropertyReader
 *
 */
public class CDXRecordReader extends AbstractMRecordReader implements MPropertyReader {
    /**
     * Divisor applied after converting LineWidth, HashSpacing and BondSpacing to points in
     * getMarvinProperties.
     */
    private static final int DEFAULT_SCALE = 28;
    // 30 points expressed in CDX units (65536 units per point)
    private static final int CDX_DEFAULT_BOND_LENGTH = 1966080;
    private static final int CDX_ONE_PT_IN_CHEMDRAW_UNIT = 65536;
    private static final double CDX_ONE_ANGSTROM_IN_CHEMDRAW_UNIT = 0.0186;
    
    /**
     * Written only by nextRecord and read by getMarvinProperties, so properties reflect the last
     * successful parse.
     */
    private CDXObject root;
    
    public CDXRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    /**
     * {@inheritDoc}
     * <br>
     * One CDX file contains only one record. This method can be execute only once successfully.
     */
    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        long startpos = getFilePointer();

        // Only a reader still at position zero yields a record; any other position returns null
        // without reading.
        if (startpos != 0) {
            return null;
        }

        int lineno = 0;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int end = 0;

        // Copies one byte at a time until read returns -1 at end of stream; the -1 itself is never
        // written.
        while (end > -1) {
            end = getMolInputStream().read();
            if (end > -1) {
                baos.write(end);
            }
        }

        // If parsing throws, no record is returned and root keeps whatever value it had before.
        root = CDXParser.parseCDX(baos.toByteArray());
        
        byte[] rawData = baos.toByteArray();
        long endpos = getFilePointer();
        int[] map = new int[] { 0 };

        // The record's string content is the Base64 text, while setMolBytes below keeps the
        // original binary bytes.
        char[] base64Data = Base64.encode(rawData);

        MRecord mR = new MRecord(startpos, endpos, lineno, new String(base64Data), null, map,
                0, (String) root.getProperty("Name"));

        mR.setMolBytes(rawData);

        return mR;
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord();
    }

    @Override
    public MPropertyContainer getMarvinProperties() {
        MPropertyContainer props = new MPropertyContainer();
        if(root == null) {
            return props;
        }
        
        // default value in points when BondLength is absent
        float bondLength = 30;
        if(root.hasProp("BondLength")) {
            // Converts CDX units to points: 1966080 / 65536 = 30. When BondLength is absent, the
            // 30 default is still used by the BondSpacing step below.
            bondLength = root.getPropertyAsFloat("BondLength") / CDX_ONE_PT_IN_CHEMDRAW_UNIT;
            props.set("bondLength", new MDoubleProp(bondLength));
        }
        
        if(root.hasProp("LineWidth")) {
            // 65536 increment for one point 
            float lineWidth = (float) ((root.getPropertyAsFloat("LineWidth") / CDX_ONE_PT_IN_CHEMDRAW_UNIT / DEFAULT_SCALE) * 1.54);
            props.set("wireThickness", new MDoubleProp(lineWidth));
        }
        
        if(root.hasProp("BoldWidth")) {
            float boldBondWidth = root.getPropertyAsFloat("BoldWidth") / CDX_ONE_PT_IN_CHEMDRAW_UNIT;
            props.set("boldBondWidth", new MDoubleProp(boldBondWidth));
        }
        
        // BondSpacing is given in thousandths of the bond length
        if(root.hasProp("BondSpacing")) {
            // Example: bondLength 30 and BondSpacing 180 give 30 * 180 / 1000 = 5.4, then 5.4 / 28
            // ≈ 0.193. The value is kept only when it is smaller than bondLength.
            float bondSpacing = (bondLength * root.getPropertyAsFloat("BondSpacing") / 1000) / DEFAULT_SCALE;
            if(bondSpacing < bondLength){
                props.set("bondSpacing", new MDoubleProp(bondSpacing) );
            }
        }
        
        if(root.hasProp("HashSpacing")) {
            float hashSpacing = (float) ((root.getPropertyAsFloat("HashSpacing") / CDX_ONE_PT_IN_CHEMDRAW_UNIT / DEFAULT_SCALE) * 1.54);
            props.set("bondHashSpacing", new MDoubleProp(hashSpacing));
        }
        
        if(root.hasProp("MarginWidth")) {
            float marginSize = root.getPropertyAsFloat("MarginWidth") / CDX_ONE_PT_IN_CHEMDRAW_UNIT;
            props.set("marginSize", new MDoubleProp(marginSize));
        }

        // the font table is used only when it holds a single font (default size 10 pt),
        // unless a default atom font style is given
        if(root.hasProp("fonttable")) {
            CDXObject fonttable = (CDXObject) root.getProperty("fonttable"); 
            // True only when the table has exactly one child, because the first child has no Next
            // sibling.
            if(fonttable.hasChild() && fonttable.firstChild().Next() == null) {
                MFontProp font = new MFontProp(new Font(fonttable.firstChild().getPropertyAsString("name"), Font.PLAIN, 10));
                props.set( "atomFont", font);
            }
            
            if(root.hasProp("defaultAtomFontStyleId")) {
                // Looks up the font entry in the table by the id string stored on the root.
                CDXObject defaultAtomFontStyleId = (CDXObject) fonttable.getProperty(root.getPropertyAsString("defaultAtomFontStyleId"));
                // Integer division: a size of 200 gives 10 pt, and atomSize becomes 10 / 28 ≈
                // 0.357. The atomFont set here replaces one set from a single-font table.
                int fontSize = root.getPropertyAsInt("defaultAtomFontStyleSize") / 20;
                MFontProp font = new MFontProp(new Font(defaultAtomFontStyleId.getPropertyAsString("name"), Font.PLAIN, fontSize));
                props.set( "atomFont", font);
                props.set( "atomSize", new MDoubleProp(fontSize / 28d) );
            }
        }
        
        return props;
    }
}
