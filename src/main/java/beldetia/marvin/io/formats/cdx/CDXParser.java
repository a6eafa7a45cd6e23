/*
 * Reads a CDX binary stream and builds a tree of CDXObject nodes whose properties hold the decoded
 * values, mostly as strings and sometimes as ints, arrays or nested objects. parseCDX wraps the
 * input in a new parser. processCDX checks the 28-byte header, then reads two-byte codes: codes
 * below 32768 are document properties stored on the root, code 0 ends a level, and larger codes
 * start objects handed to a processX method chosen by the code. Every processX method runs the
 * same loop of ID, properties and nested objects, recursing into the reader for each known child
 * type and into skipObject for the rest. All readers share one stream, so each must consume
 * exactly the bytes of its own object. Parsing stops after the first page object, and payloads are
 * unpacked by readProperty, readCDXString, readObjIdArr, readObjIdArrWithC and arr2double.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolFormatException;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import static beldetia.util.ConversionUtil.joinToInt;

/**
 * Parses CDX binary input into a tree of CDXObjects.
 *
 */
public class CDXParser implements CDXConstants {

    /**
     * Source of every byte read. All processX methods share it and advance it in sequence, so a
     * reader that takes too few or too many bytes leaves every later code read out of step with
     * the data.
     */
    private final InputStream stream;
    /**
     * Top of the result tree. Document settings, the font table and the color table are stored
     * here. readCDXString later fetches the font table through this field, so the table has to be
     * stored before any styled string is read.
     */
    private final CDXObject root;

    /**
     * Private, so instances are made only by parseCDX. Each instance owns one stream and one root
     * and serves a single parse. 0x8000 equals 32768, the lowest value the loops treat as an
     * object code rather than a property code.
     */
    private CDXParser(InputStream input) {
        this.stream = input;
        root = new CDXObject(0x8000);
    }

    /**
     * Prints the whole tree under obj to standard output, one toString line per object, starting
     * at depth 0 with no prefix.
     */
    public static void dump(CDXObject obj) {
        dump(obj, 0);
    }

    /**
     * Pre-order walk. The object's line gets one ">>>>" per level n, then its first child is
     * printed at n + 1 and its next sibling at the same n, so siblings share a prefix. Example: a
     * root with child A, whose Next is B, prints root, then >>>>A, then >>>>B. Empty successor
     * objects that end each sibling chain are printed too.
     */
    private static void dump(CDXObject obj, int n) {
        for (int i = 0; i < n; i++) {
            System.out.print(">>>>");
        }
        System.out.println(obj.toString());
        if (obj.hasChild()) {
            dump(obj.firstChild(), n + 1);
        }
        if (obj.Next() != null) {
            dump(obj.Next(), n);
        }
    }

    /**
     * Parses a CDX input and fills a CDXObject containing the parsed input
     * @param is is the input stream to be parsed
     * @return a CDXObject containing the parsed input
     * @throws MolFormatException
     */
    public static CDXObject parseCDX(InputStream is) throws MolFormatException {
        // Parses from the stream's current position. The stream is not closed here, so the caller
        // keeps ownership of it.
        return (new CDXParser(is)).processCDX();
    }

    /**
     * Parses a CDX input and fills a CDXObject containing the parsed input
     * @param input byte array containing the CDX input to be parsed
     * @return a CDXObject containing the parsed input
     * @throws MolFormatException
     */
    public static CDXObject parseCDX(byte[] input)
            throws MolFormatException {
        // Same as the stream form, run over a ByteArrayInputStream that covers the whole array.
        return (new CDXParser(new ByteArrayInputStream(input))).processCDX();
    }

    /**
     * Drives the top level. After the header check it loops over two-byte codes until code 0 or
     * the first page object, filling the root with document settings and attaching objects below
     * it. A FileNotFoundException is only logged, and the root built so far is still returned. Any
     * other IOException, including the EOFException from readProperty, is rethrown as
     * MolFormatException.
     */
    private CDXObject processCDX() throws MolFormatException {
        try {

            // A rejected header ends the parse before any code is read, so non-CDX input produces
            // an exception instead of a root.
            if (!checkHeader()) {
                throw new MolFormatException("Not CDX file! Header error.");
            }

            int code = -1; //code read either is object or property id
            int propLength = 0;
            // Set before the loop, so every root returned after a passing header check carries
            // FromCDX=True, even when the stream holds no settings at all.
            root.setProperty("FromCDX", "True");
            // curr is the slot the next top-level object will fill. Each object gets its successor
            // created and linked before it is parsed, so once any object has been read, the root's
            // sibling chain ends in a CDXObject made by new CDXObject() that no reader fills.
            CDXObject curr = new CDXObject();
            // Four bytes, so the same buffer serves two-byte codes, two-byte lengths and the
            // four-byte extended length.
            byte[] buf = new byte[4];

            while (code != 0) {
                // The number of bytes actually read, not the constant 2, is passed to joinToInt as
                // the count.
                int read = stream.read(buf, 0, 2);
                code = joinToInt(buf, read);

                // Codes 1 to 32767 are document settings. Each has a length prefix and a payload,
                // and both have to be consumed even when the switch below ignores the code.
                if (code < 32768) {
                    //this means here that the content is a property
                    if (code == 0) {
                        break;
                    }
                    // Two-byte payload length. The value 65535 is an escape, handled on the next
                    // line, and is never a real length.
                    read = stream.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                        read = stream.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    // readProperty returns exactly propLength bytes or throws, so after this call
                    // the stream sits on the next code, whichever case runs below.
                    byte[] prop = readProperty(propLength);

                    switch (code) {
                        // Codes 1 to 4, 8 and 9 hold plain byte strings. Each non-zero byte is
                        // cast to one char with no charset applied, so NUL padding is dropped.
                        // Example: bytes 'A', 0, 'B' give "AB".
                        case 1: {
                            StringBuffer s = new StringBuffer();
                            for (int i = 0; i < propLength; i++) {
                                if (prop[i] != 0) {
                                    s.append((char) (prop[i]));
                                }
                            }
                            root.setProperty("CreationUserName", s.toString());
                            break;
                        }
                        // Codes 2, 3, 4, 8 and 9 repeat the byte copy of code 1 and differ only in
                        // the root property they set.
                        case 2: {
                            StringBuffer s = new StringBuffer();
                            for (int i = 0; i < propLength; i++) {
                                if (prop[i] != 0) {
                                    s.append((char) (prop[i]));
                                }
                            }
                            root.setProperty("CreationDate", s.toString());
                            break;
                        }
                        case 3: {
                            StringBuffer s = new StringBuffer();
                            for (int i = 0; i < propLength; i++) {
                                if (prop[i] != 0) {
                                    s.append((char) (prop[i]));
                                }
                            }
                            root.setProperty("CreationProgram", s.toString());
                            break;
                        }
                        case 4: {
                            StringBuffer s = new StringBuffer();
                            for (int i = 0; i < propLength; i++) {
                                if (prop[i] != 0) {
                                    s.append((char) (prop[i]));
                                }
                            }
                            root.setProperty("ModificationUserName", s.toString());
                            break;
                        }
                        case 8: {
                            StringBuffer s = new StringBuffer();
                            for (int i = 0; i < propLength; i++) {
                                if (prop[i] != 0) {
                                    s.append((char) (prop[i]));
                                }
                            }

                            root.setProperty("Name", s.toString());
                            break;
                        }
                        case 9: {
                            StringBuffer s = new StringBuffer();
                            for (int i = 0; i < propLength; i++) {
                                if (prop[i] != 0) {
                                    s.append((char) (prop[i]));
                                }
                            }
                            root.setProperty("Comment", s.toString());
                            break;
                        }

                        // Font table. The first two bytes go to env and the next two to cnt, and
                        // the fonts start at offset 4. The loop is driven by the payload length,
                        // not by cnt: readFont is called until the offset it returns reaches
                        // prop.length.
                        case 256: {

                            int env = joinToInt(prop, 2);
                            int cnt = joinToInt(prop, 2, 4);

                            // The table is stored on the root under "fonttable" and is also the
                            // parent of every font object. readCDXString reaches fonts only
                            // through this property.
                            CDXObject fontTable = new CDXObject(256);
                            fontTable.setProperty("env", Integer.toString(env));
                            fontTable.setParent(root);
                            root.setProperty("fonttable", fontTable);

                            // we process until fonts are finished
                            CDXObject font = new CDXObject(257);
                            // The first font object is created before the loop. Each pass fills
                            // it, registers it in the table under its ID, and links a new type-257
                            // successor, so the font chain ends in a type-257 object that readFont
                            // never fills.
                            fontTable.setFirstChild(font);
                            font.setParent(fontTable);
                            int in = 4;
                            while (in < prop.length) {
                                in = readFont(font, in, prop);
                                CDXObject next = new CDXObject(257);
                                // Registered after readFont, so the key is the ID that readFont
                                // has just set. readCDXString looks fonts up again by that ID.
                                fontTable.setProperty(font.ID(), font);
                                font.setNext(next);
                                next.setPrev(font);
                                next.setParent(fontTable);
                                // Advancing to the new successor lets the next readFont call fill
                                // a fresh object, while the previous one stays in the table and in
                                // the chain.
                                font = next;
                            }
                            break;
                        }
                        case 768: {

                            int colorNum = joinToInt(prop, 2); //the color entries begin from index 2
                            Color[] colors = new Color[colorNum + 2]; //black and white are always the first two entries
                            colors[0] = Color.BLACK;
                            colors[1] = Color.WHITE;
                            // Each channel's two bytes are copied here, so joinToInt can be called
                            // with a count of 2 on a clean two-byte array.
                            byte[] col = new byte[2];
                            int redInt, greenInt, blueInt;
                            // Each color entry is six bytes, three two-byte channels starting at
                            // offset 2 + 6*i, and it lands at colors[i + 2]. Example: colorNum 3
                            // gives a five-slot array. Entry i = 1 reads red from bytes 8-9, green
                            // from 10-11 and blue from 12-13.
                            for (int i = 0; i < colorNum; i++) {

                                col[0] = prop[2 + i * 6];
                                col[1] = prop[3 + i * 6];
                                redInt = joinToInt(col, 2);

                                col[0] = prop[4 + i * 6];
                                col[1] = prop[5 + i * 6];
                                greenInt = joinToInt(col, 2);

                                col[0] = prop[6 + i * 6];
                                col[1] = prop[7 + i * 6];
                                blueInt = joinToInt(col, 2);


                                // Scales each 16-bit channel to the 0..1 float range that Color's
                                // float constructor takes. 65535 gives 1.0, 0 gives 0.0, and 32768
                                // gives about 0.5.
                                float red = redInt / 65535f;
                                float green = greenInt / 65535f;
                                float blue = blueInt / 65535f;

                                colors[i + 2] = new Color(red, green, blue);
                            }
                            // The Color[] array itself is stored, not a string, so code reading
                            // "colors" has to cast it back to Color[].
                            root.setProperty("colors", colors);
                            break;
                        }
                        // Codes 1082 to 1084, 1548, 1549 and 1551 share one flag rule: an empty
                        // payload counts as true, and only a non-empty payload whose value is 0
                        // gives false. Example: length 0 gives "true"; length 1 holding 0 gives
                        // "false"; length 1 holding 1 gives "true".
                        case 1082: {
                            int saq = joinToInt(prop, propLength);

                            if (saq == 0 && propLength != 0) {
                                root.setProperty("ShowAtomQuery", "false");
                            } else {
                                root.setProperty("ShowAtomQuery", "true");
                            }
                            break;
                        }
                        case 1083: {
                            int sas = joinToInt(prop, propLength);

                            if (sas == 0 && propLength != 0) {
                                root.setProperty("ShowAtomStereo", "false");
                            } else {
                                root.setProperty("ShowAtomStereo", "true");
                            }
                            break;
                        }
                        case 1084: {
                            int san = joinToInt(prop, propLength);

                            if (san == 0 && propLength != 0) {
                                root.setProperty("ShowAtomNumber", "false");
                            } else {
                                root.setProperty("ShowAtomNumber", "true");
                            }
                            break;
                        }

                        case 1548: {
                            int sbq = joinToInt(prop, propLength);

                            if (sbq == 0 && propLength != 0) {
                                root.setProperty("ShowBondQuery", "false");
                            } else {
                                root.setProperty("ShowBondQuery", "true");
                            }
                            break;
                        }
                        case 1549: {
                            int sbs = joinToInt(prop, propLength);

                            if (sbs == 0 && propLength != 0) {
                                root.setProperty("ShowBondStereo", "false");
                            } else {
                                root.setProperty("ShowBondStereo", "true");
                            }
                            break;
                        }

                        case 1551: {
                            int sbr = joinToInt(prop, propLength);

                            if (sbr == 0 && propLength != 0) {
                                root.setProperty("ShowBondRxn", "false");
                            } else {
                                root.setProperty("ShowBondRxn", "true");
                            }
                            break;
                        }

                        // Four four-byte values read in the order top, left, bottom, right and
                        // written as "left top right bottom". Every rectangle property in this
                        // class uses the same read order and output order.
                        case 2050: {
                            int top = joinToInt(prop, 0, 4);
                            int left = joinToInt(prop, 4, 8);
                            int bottom = joinToInt(prop, 8, 12);
                            int right = joinToInt(prop, 12, 16);
                            root.setProperty("PrintMargins", left + " " + top + " " + right + " " + bottom);
                            break;
                        }
                        // Most numeric settings pass the whole payload length as joinToInt's count
                        // and store the result as a decimal string.
                        case 2052: {
                            int bs = joinToInt(prop, propLength);
                            root.setProperty("BondSpacing", Integer.toString(bs));
                            break;
                        }
                        // BondLength always passes a count of 4, whatever the payload length,
                        // unlike the settings around it.
                        case 2053: {
                            int bl = joinToInt(prop, 4);
                            root.setProperty("BondLength", Integer.toString(bl));
                            break;
                        }
                        case 2054: {
                            int bw = joinToInt(prop, propLength);
                            root.setProperty("BoldWidth", Integer.toString(bw));
                            break;
                        }
                        case 2055: {
                            int lw = joinToInt(prop, propLength);
                            root.setProperty("LineWidth", Integer.toString(lw));
                            break;
                        }
                        case 2056: {
                            int mw = joinToInt(prop, propLength);
                            root.setProperty("MarginWidth", Integer.toString(mw));
                            break;
                        }
                        case 2057: {
                            int hs = joinToInt(prop, propLength);
                            root.setProperty("HashSpacing", Integer.toString(hs));
                            break;
                        }
                        case 2058: {
                            // Four two-byte fields at offsets 0, 2, 4 and 6. id and size are
                            // passed to setProperty as int values, not as strings like the other
                            // root settings.
                            int id = joinToInt(prop, 0, 2);
                            int face = joinToInt(prop, 2, 4);
                            int size = joinToInt(prop, 4, 6);
                            int just = joinToInt(prop, 6, 8);
                            //here face and justification are ignored
                            root.setProperty("defaultAtomFontStyleId", id);
                            root.setProperty("defaultAtomFontStyleSize", size);
                            break;
                        }
                        case 2062: {
                            int magn = joinToInt(prop, propLength);
                            root.setProperty("Magnification", Integer.toString(magn));
                            break;
                        }
                        // Unknown document codes are dropped. Their bytes were already consumed by
                        // readProperty, so the next code is still read from the right place.
                        default: { // skip
                            break;
                        }
                    }
                } else {
                    //only one page will be handled
                    curr.setType(code);
                    // Every top-level object is first parented to the root. A non-page object is
                    // reparented below to a new page object.
                    curr.setParent(root);
                    // The successor is linked before parsing, so after this object the loop has a
                    // fresh curr ready for the next top-level code.
                    CDXObject obj = new CDXObject();
                    obj.setPrev(curr);
                    curr.setNext(obj);
                    // The root's first child is set only while it has none, so later top-level
                    // objects are reached from the first one through Next links.
                    if (!root.hasChild()) {
                        root.setFirstChild(curr);
                    }

                    // A page is parsed in place and then ends the top-level loop, so no bytes
                    // after the page's closing 0 are ever read.
                    if (code == 32769) {
                        processPage(curr);
                        curr = obj;
                        break;
                        //in case there are more pages, they will be ignored
                    } else {
                        // Any other top-level object is placed under a new CDXObject of type
                        // 32769. processPage then reads the object's ID, properties and children
                        // from the stream using the page rules, and the ID it reads goes to that
                        // new page object.
                        CDXObject fakePage = new CDXObject();
                        fakePage.setType(32769);
                        fakePage.setParent(root);
                        fakePage.setFirstChild(curr);
                        curr.setParent(fakePage);
                        processPage(fakePage);
                        curr = obj;
                        // Unlike the page branch, the loop goes on to the next top-level code
                        // after such an object.
                        continue;
                    }
                }

            }

        } catch (FileNotFoundException ex) {
            // Logged under CDXImport's logger. Parsing stops there, and the root built so far is
            // returned as if the parse had finished.
            Logger.getLogger(CDXImport.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            // Other read failures, such as the EOFException or the negative-length IOException
            // from readProperty, reach callers of parseCDX as MolFormatException.
            throw new MolFormatException(ex);
        }
        // When the header passes, the root is returned even if only some objects were read, for
        // example after the first page.
        return root;
    }

    /**
     * Reads one font entry starting at index and returns the offset just past it. The entry holds
     * a two-byte ID, a two-byte charset code, a length taken with joinToInt over [i, i+1), after
     * which the cursor moves two bytes, and then that many name bytes. Example: index 4 with a
     * five-byte name reads the ID from bytes 4-5, the charset from 6-7, the length at 8 and the
     * name from 10-14, and returns 15.
     */
    private int readFont(CDXObject font, int index, byte[] buf) {

        int i = index;
        int id = joinToInt(buf, i, i + 2);
        // The ID is set first, so the caller can register the font under it once this method
        // returns.
        font.ID(id);
        i = i + 2;
        int charsetCode = joinToInt(buf, i, i + 2);
        i = i + 2;
        String charsetName = null;
        // Linear search in the charsetCodes and charsetNames tables from CDXConstants, where the
        // first matching code wins. An unknown code leaves charsetName null, and readCDXString
        // then decodes that font's text with the platform default.
        for (int j = 0; j < charsetCodes.length; j++) {
            if (charsetCodes[j] == charsetCode) {
                charsetName = charsetNames[j];
                break;
            }
        }
        // Stored even when it is null, so a later lookup of "charset" on this font returns null
        // instead of an old value.
        font.setProperty("charset", charsetName);
        int fontNameLength = joinToInt(buf, i, i + 1);
        i = i + 2;
        StringBuffer sb = new StringBuffer();
        // Each name byte is cast straight to a char with no charset, unlike the styled text read
        // by readCDXString.
        for (int j = i; j < i + fontNameLength; j++) {
            sb.append((char) buf[j]);
        }
        font.setProperty("name", sb.toString());
        // Returning the offset lets the caller's loop walk entries one after another without
        // knowing their sizes in advance.
        return i + fontNameLength;
    }

    /**
     * Accepts the input when the first eight of 28 header bytes, cast to chars, equal "VjCD0100"
     * and bytes 8 to 11 are 4, 3, 2 and 1. Bytes 12 to 27 are visited but do not change the
     * result. The 28 bytes are consumed even when the header is rejected.
     */
    private boolean checkHeader() throws IOException {
        byte[] buf = new byte[28];
        // One read call for the whole header. The object codes start right after these 28 bytes.
        stream.read(buf, 0, 28);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 8; i++) {
            char c = (char) buf[i];
            s.append(c);
        }
        String header = s.toString();
        if (!header.equals("VjCD0100")) {
            return false;
        }
        // Checked only after the text matches, so both conditions must hold for the header to
        // pass.
        if (buf[8] != 4 || buf[9] != 3 || buf[10] != 2 || buf[11] != 1) {
            return false;
        }
        for (int i = 12; i < 28; i++) {
            if (buf[i] != 0) {
                //reserved part
            }
        }
        return true;
    }

    /**
     * Reads one page body after its code: a four-byte ID, then codes until 0. Codes 32768 and
     * above start child objects dispatched by type, and unknown types go to skipObject so their
     * bytes are still consumed. Smaller non-zero codes are properties, of which height, width and
     * two rectangles are kept. Called from processCDX and processTable. Every processX method
     * below uses this loop shape and differs only in the cases it handles.
     */
    private void processPage(CDXObject page) throws IOException {
        byte[] buf = new byte[4];
        // The ID is the four bytes right after the object code. joinToInt gets a count of 4 here,
        // not the read result.
        int read = stream.read(buf, 0, 4);
        int pageId = joinToInt(buf, 4);
        page.setID(pageId);
        int code = -1;
        int propLength = 0;
        // curr always refers to the unfilled object that the next child will occupy. The page's
        // chain of children therefore ends in one such object.
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            // A child object is typed, parented and given a new successor before its reader runs,
            // so the nested reader consumes the child's bytes up to its own closing 0 and returns
            // control here.
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(page);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                // Only the first child becomes firstChild. Later children are reached through Next
                // from it.
                if (!page.hasChild()) {
                    page.setFirstChild(curr);
                }

                // Known types recurse into their readers. Page, table and group readers can reach
                // one another, so nesting depth follows the input.
                switch (code) {
                    case 32771: {
                        processFragment(curr);
                        curr = obj;
                        break;
                    }
                    case 32782: {
                        processStep(curr);
                        curr = obj;
                        break;
                    }
                    case 32790: {
                        processTable(curr);
                        curr = obj;
                        break;
                    }
                    case 32774: {
                        processText(curr);
                        curr = obj;
                        break;
                    }
                    case 32770: {
                        processGroup(curr);
                        curr = obj;
                        break;
                    }
                    case 32775: {
                        processGraphic(curr);
                        curr = obj;
                        break;
                    }
                    case 32791: {
                        processBracketedGroup(curr);
                        curr = obj;
                        break;
                    }
                    case 32778: {
                        processAltGroup(curr);
                        curr = obj;
                        break;
                    }
                    case 32809: {
                        processRLogic(curr);
                        curr = obj;
                        break;
                    }
                    case 32797: {
                        processTLCPlate(curr);
                        curr = obj;
                        break;
                    }
                    case 32800: {
                        processChemicalProperty(curr);
                        curr = obj;
                        break;
                    }
                    case 32781: {
                        processScheme(curr);
                        curr = obj;
                        break;
                    }
                    // Unknown objects are still walked by skipObject, which records their types
                    // and IDs but no properties, keeping the stream aligned for the next code.
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                // Property: a length prefix then a payload, read in full even for codes this
                // switch does not keep.
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);

                switch (code) {
                    case 2067: {
                        int height = joinToInt(prop, propLength);
                        // Height and width are passed as int values, while most other properties
                        // in this class are stored as strings.
                        page.setProperty("Height", height);
                        break;
                    }
                    case 2066: {
                        int width = joinToInt(prop, propLength);
                        page.setProperty("Width", width);
                        break;
                    }
                    case 516: {
                        int top = joinToInt(prop, 0, 4);
                        int left = joinToInt(prop, 4, 8);
                        int bottom = joinToInt(prop, 8, 12);
                        int right = joinToInt(prop, 12, 16);

                        page.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                    }
                    case 518: {
                        int top = joinToInt(prop, 0, 4);
                        int left = joinToInt(prop, 4, 8);
                        int bottom = joinToInt(prop, 8, 12);
                        int right = joinToInt(prop, 12, 16);

                        // BoundsInParent uses the same top, left, bottom, right layout as
                        // BoundingBox.
                        page.setProperty("BoundsInParent", left + " " + top + " " + right + " " + bottom);
                        break;
                    }
                    default: {
                        break;
                    }
                }

            }
        }
    }

    /**
     * Reads a table object using the page loop. Child pages, groups, object tags and texts are
     * parsed, and only the bounding box is kept among its properties. Called from processPage. A
     * child page recurses into processPage, so pages can sit inside tables.
     */
    private void processTable(CDXObject table) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        table.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(table);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!table.hasChild()) {
                    table.setFirstChild(curr);
                }

                switch (code) {
                    // A nested page gets its own ID and properties from processPage and becomes a
                    // child of this table rather than of the root.
                    case 32769: {
                        processPage(curr);
                        curr = obj;
                        break;
                    }
                    case 32770: {
                        processGroup(curr);
                        curr = obj;
                        break;
                    }
                    case 32785: {
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    }
                    case 32774: {
                        processText(curr);
                        curr = obj;
                        break;
                    }
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                // Read in full so the next code lines up, even though only code 516 is kept.
                byte[] prop = readProperty(propLength);

                switch (code) {
                    case 516: {
                        int top = joinToInt(prop, 0, 4);
                        int left = joinToInt(prop, 4, 8);
                        int bottom = joinToInt(prop, 8, 12);
                        int right = joinToInt(prop, 12, 16);

                        table.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads a step object whose properties are kept under ReactionStep names. Every child object
     * is skipped. Codes 3072 to 3080 each store their payload as a space-separated ID list built
     * by readObjIdArr. Called from processPage, processGroup and processScheme.
     */
    private void processStep(CDXObject step) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        step.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(step);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!step.hasChild()) {
                    step.setFirstChild(curr);
                }

                // The switch has only a default, so every child object is consumed by skipObject.
                switch (code) {
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);
                String ids = null;

                switch (code) {

                    // Each ID-list code overwrites its property if it appears twice, so the last
                    // occurrence wins.
                    case 3072: {

                        ids = readObjIdArr(prop);
                        step.setProperty("ReactionStepAtomMap", ids);

                        break;
                    }
                    case 3073: {
                        ids = readObjIdArr(prop);
                        step.setProperty("ReactionStepReactants", ids);
                        break;
                    }
                    case 3074: {
                        ids = readObjIdArr(prop);
                        step.setProperty("ReactionStepProducts", ids);
                        break;
                    }
                    case 3075: {
                        ids = readObjIdArr(prop);
                        step.setProperty("ReactionStepPlusses", ids);
                        break;
                    }
                    case 3076: {
                        ids = readObjIdArr(prop);
                        step.setProperty("ReactionStepArrows", ids);
                        break;
                    }
                    case 3077: {
                        ids = readObjIdArr(prop);
                        step.setProperty("ReactionStepObjectsAboveArrow", ids);
                        break;
                    }
                    case 3078: {
                        ids = readObjIdArr(prop);
                        step.setProperty("ReactionStepObjectsBelowArrow", ids);
                        break;
                    }
                    case 3079: {
                        ids = readObjIdArr(prop);
                        step.setProperty("ReactionStepAtomMapManual", ids);
                        break;
                    }
                    case 3080: {
                        ids = readObjIdArr(prop);
                        step.setProperty("ReactionStepAtomMapAuto", ids);
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Turns the payload into space-separated decimal IDs, four bytes each, with a trailing space.
     * prop.length / 4 entries are read, so spare bytes at the end are ignored. Example: a 10-byte
     * payload yields two IDs from bytes 0-3 and 4-7; an empty payload yields "".
     */
    private String readObjIdArr(byte[] prop) {
        StringBuffer ids = new StringBuffer();
        // Integer division sets the entry count, so a payload shorter than four bytes produces no
        // IDs.
        for (int i = 0; i < prop.length / 4; i++) {
            int id = joinToInt(prop, i * 4, i * 4 + 4);
            ids.append(id);
            ids.append(" ");
        }
        return ids.toString();
    }

    /**
     * Like readObjIdArr, but the number of IDs comes from a two-byte count at the start, and the
     * four-byte IDs follow from offset 2. Example: count 3 reads IDs from bytes 2-5, 6-9 and
     * 10-13. The payload must hold at least 2 + 4 * count bytes for these reads to stay inside the
     * array.
     */
    private String readObjIdArrWithC(byte[] prop) {
        StringBuffer ids = new StringBuffer();
        // The count decides the loop length on its own; prop.length is not checked against it.
        int idCount = joinToInt(prop, 2);
        for (int i = 0; i < idCount; i++) {
            int id = joinToInt(prop, i * 4 + 2, i * 4 + 6);
            ids.append(id);
            ids.append(" ");
        }
        return ids.toString();
    }

    /**
     * Reads a scheme object. Child steps go to processStep and other children to skipObject. Its
     * properties are read and dropped, since the property switch has no cases. Called from
     * processPage.
     */
    private void processScheme(CDXObject scheme) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        scheme.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(scheme);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!scheme.hasChild()) {
                    scheme.setFirstChild(curr);
                }

                switch (code) {
                    case 32782: {
                        processStep(curr);
                        curr = obj;
                        break;
                    }
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);

                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                // Read even though nothing is kept; skipping this read would leave the payload
                // bytes to be taken as the next code.
                byte[] prop = readProperty(propLength);

                switch (code) {
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads the object handled by processAltGroup. Fragments, texts, groups and object tags are
     * parsed as children, and BoundingBox, GroupFrame, TextFrame and Valence are kept. Called from
     * processPage and processGroup.
     */
    private void processAltGroup(CDXObject altg) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        altg.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(altg);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!altg.hasChild()) {
                    altg.setFirstChild(curr);
                }

                // Groups reached from here can call processAltGroup again, so the two readers nest
                // as deeply as the input does.
                switch (code) {
                    case 32771: {
                        processFragment(curr);
                        curr = obj;
                        break;
                    }
                    case 32774: {
                        processText(curr);
                        curr = obj;
                        break;
                    }
                    case 32770: {
                        processGroup(curr);
                        curr = obj;
                        break;
                    }
                    case 32785: {
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    }
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);

                switch (code) {
                    case 516: {
                        int top = joinToInt(prop, 0, 4);
                        int left = joinToInt(prop, 4, 8);
                        int bottom = joinToInt(prop, 8, 12);
                        int right = joinToInt(prop, 12, 16);

                        altg.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                    }
                    // GroupFrame and TextFrame reuse the rectangle layout of BoundingBox,
                    // including the left top right bottom output order.
                    case 2817: {
                        int top = joinToInt(prop, 0, 4);
                        int left = joinToInt(prop, 4, 8);
                        int bottom = joinToInt(prop, 8, 12);
                        int right = joinToInt(prop, 12, 16);

                        altg.setProperty("GroupFrame", left + " " + top + " " + right + " " + bottom);
                        break;
                    }
                    case 2816: {
                        int top = joinToInt(prop, 0, 4);
                        int left = joinToInt(prop, 4, 8);
                        int bottom = joinToInt(prop, 8, 12);
                        int right = joinToInt(prop, 12, 16);

                        altg.setProperty("TextFrame", left + " " + top + " " + right + " " + bottom);
                        break;
                    }
                    // Code 2818 is stored here as Valence, a decimal string of the whole payload;
                    // processGroup reads the same code as the Integral flag.
                    case 2818:
                        altg.setProperty("Valence", Integer.toString(joinToInt(prop, propLength)));
                        break;
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads a group. Fragments, steps, texts, nested groups, graphics, alternative groups and
     * object tags are parsed as children, and only the bounding box and the Integral flag are
     * kept. Called from processPage, processTable, processAltGroup and itself.
     */
    private void processGroup(CDXObject group) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        group.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(group);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!group.hasChild()) {
                    group.setFirstChild(curr);
                }

                // Code 32770 recurses into processGroup, so groups may nest to any depth the input
                // has.
                switch (code) {
                    case 32771: {
                        processFragment(curr);
                        curr = obj;
                        break;
                    }
                    case 32782: {
                        processStep(curr);
                        curr = obj;
                        break;
                    }
                    case 32774: {
                        processText(curr);
                        curr = obj;
                        break;
                    }
                    case 32770: {
                        processGroup(curr);
                        curr = obj;
                        break;
                    }
                    case 32775: {
                        processGraphic(curr);
                        curr = obj;
                        break;
                    }
                    case 32778: {
                        processAltGroup(curr);
                        curr = obj;
                        break;
                    }
                    case 32785: {
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    }
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);

                switch (code) {
                    case 516: {
                        int top = joinToInt(prop, 0, 4);
                        int left = joinToInt(prop, 4, 8);
                        int bottom = joinToInt(prop, 8, 12);
                        int right = joinToInt(prop, 12, 16);

                        group.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                    }
                    // Uses the same empty-means-true flag rule as the document settings, and
                    // stores the capitalised strings "True" and "False".
                    case 2818:
                        int in = joinToInt(prop, propLength);
                        if (in == 0 && propLength != 0) {
                            group.setProperty("Integral", "False");
                        } else {
                            group.setProperty("Integral", "True");
                        }
                        break;
                    default: {
                        break;
                    }
                }
            }
        }

    }

    /**
     * Reads a text object. Object-tag children are parsed, and its properties give position,
     * bounding box, justification, rotation, and the text and warning strings, the last two
     * decoded by readCDXString. Called from many readers, including processPage, processGroup,
     * processFragment, processNode and processObjectTag.
     */
    private void processText(CDXObject text) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int textId = joinToInt(buf, 4);
        text.setID(textId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(text);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!text.hasChild()) {
                    text.setFirstChild(curr);
                }

                switch (code) {
                    case 32785: {
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    }
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);

                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);

                switch (code) {
                    // The first four bytes become x and the next four y, and the pair is stored as
                    // "y x".
                    case 512: {
                        int x = joinToInt(prop, 0, 4);
                        int y = joinToInt(prop, 4, 8);
                        text.setProperty("p", y + " " + x);
                        break;
                    }
                    // Three four-byte values stored in reverse of their read order, as "z y x".
                    case 513: {
                        int x = joinToInt(prop, 0, 4);
                        int y = joinToInt(prop, 4, 8);
                        int z = joinToInt(prop, 8, 12);
                        text.setProperty("xyz", z + " " + y + " " + x);
                        break;
                    }
                    case 516: {
                        int top = joinToInt(prop, 0, 4);
                        int left = joinToInt(prop, 4, 8);
                        int bottom = joinToInt(prop, 8, 12);
                        int right = joinToInt(prop, 12, 16);

                        text.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                    }
                    // Justification values 0 to 6 and 255 are mapped to names; any other value
                    // sets no Justification property.
                    case 1793: {
                        int just = joinToInt(prop, propLength);
                        switch (just) {
                            case 255: {
                                text.setProperty("Justification", "Right");
                                break;
                            }
                            case 0: {
                                text.setProperty("Justification", "Left");
                                break;
                            }
                            case 1: {
                                text.setProperty("Justification", "Center");
                                break;
                            }
                            case 2: {
                                text.setProperty("Justification", "Full");
                                break;
                            }
                            case 3: {
                                text.setProperty("Justification", "Above");
                                break;
                            }
                            case 4: {
                                text.setProperty("Justification", "Below");
                                break;
                            }
                            case 5: {
                                text.setProperty("Justification", "Auto");
                                break;
                            }
                            case 6: {
                                text.setProperty("Justification", "Best");
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    // Caption justification maps -1 and 0 to 6 to names; any other value sets
                    // nothing.
                    case 2060: {
                        int cjust = joinToInt(prop, propLength);
                        switch (cjust) {
                            case -1: {
                                text.setProperty("CaptionJustification", "Right");
                                break;
                            }
                            case 0: {
                                text.setProperty("CaptionJustification", "Left");
                                break;
                            }
                            case 1: {
                                text.setProperty("CaptionJustification", "Center");
                                break;
                            }
                            case 2: {
                                text.setProperty("CaptionJustification", "Full");
                                break;
                            }
                            case 3: {
                                text.setProperty("CaptionJustification", "Above");
                                break;
                            }
                            case 4: {
                                text.setProperty("CaptionJustification", "Below");
                                break;
                            }
                            case 5: {
                                text.setProperty("CaptionJustification", "Auto");
                                break;
                            }
                            case 6: {
                                text.setProperty("CaptionJustification", "Best");
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    // The angle is stored as the raw integer, with no scaling.
                    case 517: {
                        int angle = joinToInt(prop, propLength);
                        text.setProperty("RotationAngle", Integer.toString(angle));
                        break;
                    }
                    // Text and warning strings carry style runs. readCDXString also attaches the
                    // runs as type-258 children of this text object.
                    case 1792: {
                        readCDXString(text, prop, "Text");
                        break;
                    }
                    case 16: {
                        readCDXString(text, prop, "Warning");
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Decodes a styled string payload and stores it on obj under type, plus type_styleRunCount.
     * The payload is a two-byte run count, ten bytes per run, then the text bytes. Each run's
     * slice is decoded with its font's charset, and the parts are joined in run order. The root's
     * font table must already be stored, because every run looks up its font there.
     */
    private void readCDXString(CDXObject obj, byte[] buf, String type) {
        // FIRST: we get the style runs (if any) which are formatted as in cdx
        int styleRunCount = joinToInt(buf, 2);
        // Start offsets are kept apart from the style objects, so the second pass can slice the
        // text without reading the run properties back.
        CDXObject[] styles = new CDXObject[styleRunCount];
        int[] startChars = new int[styleRunCount];
        // Stored as a string, even when the count is 0.
        obj.setProperty(type + "_styleRunCount", Integer.toString(styleRunCount));
        for (int i = 0; i < styleRunCount; i++) {
            // Run i covers bytes 10*i+2 to 10*i+11: start char, font ID, face, size and color, two
            // bytes each. Example: run 1 reads its start from bytes 12-13 and its color from bytes
            // 20-21.
            int charStart = joinToInt(buf, 10 * i + 2, 10 * i + 4);
            int fontId = joinToInt(buf, 10 * i + 4, 10 * i + 6);
            int fontType = joinToInt(buf, 10 * i + 6, 10 * i + 8);
            int fontSize = joinToInt(buf, 10 * i + 8, 10 * i + 10);
            int fontColor = joinToInt(buf, 10 * i + 10, 10 * i + 12);
            startChars[i] = charStart;

            // Runs become type-258 children of obj, linked in order, with run 0 set as obj's first
            // child.
            styles[i] = new CDXObject(258);
            styles[i].setParent(obj);

            if (i != 0) {
                styles[i].setPrev(styles[i - 1]);
                styles[i - 1].setNext(styles[i]);
            } else {
                obj.setFirstChild(styles[i]);
            }

            styles[i].setProperty("charstart", Integer.toString(charStart));
            styles[i].setProperty("font", Integer.toString(fontId));
            styles[i].setProperty("face", Integer.toString(fontType));
            styles[i].setProperty("size", Integer.toString(fontSize));
            styles[i].setProperty("color", Integer.toString(fontColor));
            // Fonts are found by the decimal string of their ID. An ID with no entry leaves the
            // run without a charset.
            CDXObject fontTable = (CDXObject) root.getProperty("fonttable");
            CDXObject font = (CDXObject) fontTable.getProperty(Integer.toString(fontId));
            if (font != null) {
                String enc = (String) font.getProperty("charset");
                styles[i].setProperty("charset", enc);
            }
        }

        // SECOND: we get plain text
        //substring byte[] using the information from previous part (styles)
        StringBuffer sb = new StringBuffer();
        // With runs, the text starts after 2 + 10*count bytes. Each run's slice runs from its own
        // start to the next run's start, and the last one runs to the end of the text. Example:
        // two runs starting at 0 and 5 over 12 text bytes give slices of 5 and 7 bytes.
        if (styleRunCount > 0) {
            byte[] text = new byte[buf.length - (styleRunCount * 10 + 2)]; //10 bytes format of every style run and 2 bytes which contains the number of runs
            int j = 0;
            for (int i = styleRunCount * 10 + 2; i < buf.length; i++) {
                text[j] = buf[i];
                j++;
            }

            byte[] part = null;
            // Runs are assumed to be in ascending start order, since each length is the next start
            // minus this start.
            for (int i = 0; i < styleRunCount; i++) {
                int partLength = 0;
                if (i < styleRunCount - 1) {
                    partLength = startChars[i + 1] - startChars[i];
                } else {
                    partLength = text.length - startChars[i];
                }
                // A fresh array per run, sized to that run's slice.
                part = new byte[partLength];
                String enc = (String) styles[i].getProperty("charset");
                j = 0;
                for (int k = startChars[i]; k < startChars[i] + partLength; k++) {
                    part[j] = text[k];
                    j++;
                }
                try {
                    String str;
                    // No charset means platform default decoding. An unknown charset name raises
                    // UnsupportedEncodingException, and the catch below also falls back to the
                    // default.
                    if (enc == null) {
                        str = new String(part);
                    } else {
                        str = new String(part, enc);
                    }
                    sb.append(str);
                } catch (UnsupportedEncodingException e) {
                    String str = new String(part);
                    sb.append(str);
                }
            }
        } else { //without styles, the whole string is in the buffer and charset is not defined
            // Without runs the loop starts at offset 2, after the zero count, and keeps only
            // positive bytes, so zero padding and every byte above 127 are dropped.
            for (int i = styleRunCount * 10 + 2; i < buf.length; i++) {
                if (buf[i] > 0) {
                    sb.append((char) buf[i]);
                }
            }
        }
        // Stored as one joined string; the run boundaries survive only in the style-run children.
        obj.setProperty(type, sb.toString());
    }

    /**
     * Reads a bracketed group. Bracket attachments and nested bracketed groups are parsed as
     * children, and its properties give usage, repeat pattern, flip type, bracketed object IDs,
     * repeat count, component order and label. Called from processPage and itself.
     */
    private void processBracketedGroup(CDXObject bgr) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int textId = joinToInt(buf, 4);
        bgr.setID(textId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(bgr);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!bgr.hasChild()) {
                    bgr.setFirstChild(curr);
                }

                // Nested bracketed groups recurse here, and attachments lead on to
                // processBracketAttachment and then processCrossingBond.
                switch (code) {

                    case 32792: {
                        processBracketAttachment(curr);
                        curr = obj;
                        break;
                    }
                    case 32791: {
                        processBracketedGroup(curr);
                        curr = obj;
                        break;
                    }
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);

                switch (code) {

                    // Usage values 3 to 18 are mapped to names; any other value, including 0 to 2,
                    // sets no BracketUsage.
                    case 2596: {
                        int bru = joinToInt(prop, propLength);
                        switch (bru) {
                            case 3: {
                                bgr.setProperty("BracketUsage", "SRU");
                                break;
                            }
                            case 4: {
                                bgr.setProperty("BracketUsage", "Monomer");
                                break;
                            }
                            case 5: {
                                bgr.setProperty("BracketUsage", "Mer");
                                break;
                            }
                            case 6: {
                                bgr.setProperty("BracketUsage", "Copolymer");
                                break;
                            }
                            case 7: {
                                bgr.setProperty("BracketUsage", "CopolymerAlternating");
                                break;
                            }
                            case 8: {
                                bgr.setProperty("BracketUsage", "CopolymerRandom");
                                break;
                            }
                            case 9: {
                                bgr.setProperty("BracketUsage", "CopolymerBlock");
                                break;
                            }
                            case 10: {
                                bgr.setProperty("BracketUsage", "Crosslink");
                                break;
                            }
                            case 11: {
                                bgr.setProperty("BracketUsage", "Graft");
                                break;
                            }
                            case 12: {
                                bgr.setProperty("BracketUsage", "Modification");
                                break;
                            }
                            case 13: {
                                bgr.setProperty("BracketUsage", "Component");
                                break;
                            }
                            case 14: {
                                bgr.setProperty("BracketUsage", "MixtureUnordered");
                                break;
                            }
                            case 15: {
                                bgr.setProperty("BracketUsage", "MixtureOrdered");
                                break;
                            }
                            case 16: {
                                bgr.setProperty("BracketUsage", "MultipleGroup");
                                break;
                            }
                            case 17: {
                                bgr.setProperty("BracketUsage", "Generic");
                                break;
                            }
                            case 18: {
                                bgr.setProperty("BracketUsage", "Anypolymer");
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case 2597: {
                        // Any value other than 1 or 2 is stored as HeadToTail, so the property is
                        // always set once this code appears.
                        int ht = joinToInt(prop, propLength);
                        switch (ht) {
                            case 1: {
                                bgr.setProperty("PolymerRepeatPattern", "HeadToHead");
                                break;
                            }
                            case 2: {
                                bgr.setProperty("PolymerRepeatPattern", "EitherUnknown");
                                break;
                            }
                            default: {
                                bgr.setProperty("PolymerRepeatPattern", "HeadToTail");
                                break;
                            }
                        }
                        break;
                    }
                    case 2598: {
                        // Values other than 1 and 2 are stored as Unspecified.
                        int flip = joinToInt(prop, propLength);
                        switch (flip) {
                            case 1: {
                                bgr.setProperty("PolymerFlipType", "NoFlip");
                                break;
                            }
                            case 2: {
                                bgr.setProperty("PolymerFlipType", "Flip");
                                break;
                            }
                            default: {
                                bgr.setProperty("PolymerFlipType", "Unspecified");
                                break;
                            }
                        }
                        break;
                    }
                    case 2599: {
                        // The IDs are four-byte values turned into a space-separated list by
                        // readObjIdArr.
                        String ids = readObjIdArr(prop);
                        bgr.setProperty("BracketedObjectIDs", ids);
                        break;
                    }
                    case 2600: {
                        // An eight-byte double decoded by arr2double from offset 0 and stored
                        // through Double.toString. The payload needs at least eight bytes.
                        double repeatCount = arr2double(prop, 0);
                        bgr.setProperty("RepeatCount", Double.toString(repeatCount));
                        break;
                    }
                    case 2601: {
                        int co = joinToInt(prop, propLength);
                        bgr.setProperty("ComponentOrder", Integer.toString(co));
                        break;
                    }
                    case 2602: {
                        // Label bytes are copied as chars over the whole payload, with zero bytes
                        // dropped.
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < prop.length; i++) {
                            if (prop[i] != 0) {
                                sb.append((char) (prop[i]));
                            }
                        }
                        bgr.setProperty("SRULabel", sb.toString());
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads a bracket attachment. Crossing-bond children are parsed and others skipped, and only
     * the graphic ID property is kept. Called from processBracketedGroup.
     */
    private void processBracketAttachment(CDXObject bra) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        bra.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(bra);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!bra.hasChild()) {
                    bra.setFirstChild(curr);
                }

                switch (code) {
                    case 32793: {
                        processCrossingBond(curr);
                        curr = obj;
                        break;
                    }
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);

                switch (code) {
                    case 2603: {
                        int gid = joinToInt(prop, propLength);
                        bra.setProperty("GraphicID", Integer.toString(gid));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }

    }

    /**
     * Reads a crossing bond. All children are skipped, and the bond ID and inner atom ID are kept
     * as decimal strings. Called from processBracketAttachment.
     */
    private void processCrossingBond(CDXObject cb) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        cb.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(cb);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!cb.hasChild()) {
                    cb.setFirstChild(curr);
                }

                switch (code) {
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);

                switch (code) {
                    case 2604: {
                        int bondID = joinToInt(prop, propLength);
                        cb.setProperty("BondID", Integer.toString(bondID));
                        break;
                    }
                    case 2605: {
                        int innerAtomID = joinToInt(prop, propLength);
                        cb.setProperty("InnerAtomID", Integer.toString(innerAtomID));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }

    }

    /**
     * Reads a graphic object. Object tags are its only parsed children. Its properties are mostly
     * enumerations turned into names, bitmasks turned into word lists, 3D coordinates, colors and
     * a represents record. Called from processPage, processGroup and processFragment.
     */
    private void processGraphic(CDXObject gr) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        gr.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(gr);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!gr.hasChild()) {
                    gr.setFirstChild(curr);
                }

                switch (code) {
                    case 32785: {
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    }
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);

                switch (code) {
                    case 516: {
                        int top = joinToInt(prop, 0, 4);
                        int left = joinToInt(prop, 4, 8);
                        int bottom = joinToInt(prop, 8, 12);
                        int right = joinToInt(prop, 12, 16);

                        gr.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                    }
                    case 2560: {
                        int grapType = joinToInt(prop, propLength);
                        // Values 1 to 7 name the graphic type; 0 and any other value give
                        // Undefined.
                        switch (grapType) {
                            case 1: {
                                gr.setProperty("GraphicType", "Line");
                                break;
                            }
                            case 2: {
                                gr.setProperty("GraphicType", "Arc");
                                break;
                            }
                            case 3: {
                                gr.setProperty("GraphicType", "Rectangle");
                                break;
                            }
                            case 4: {
                                gr.setProperty("GraphicType", "Oval");
                                break;
                            }
                            case 5: {
                                gr.setProperty("GraphicType", "Orbital");
                                break;
                            }
                            case 6: {
                                gr.setProperty("GraphicType", "Bracket");
                                break;
                            }
                            case 7: {
                                gr.setProperty("GraphicType", "Symbol");
                                break;
                            }
                            case 0:
                            default: {
                                gr.setProperty("GraphicType", "Undefined");
                                break;
                            }
                        }
                        break;
                    }
                    case 2561: {
                        int lineType = joinToInt(prop, propLength);
                        // Values 0, 1, 2 and 4 are named; 3 and any other value fall back to
                        // Solid.
                        switch (lineType) {
                            case 0: {
                                gr.setProperty("LineType", "Solid");
                                break;
                            }
                            case 1: {
                                gr.setProperty("LineType", "Dashed");
                                break;
                            }
                            case 2: {
                                gr.setProperty("LineType", "Bold");
                                break;
                            }
                            case 4: {
                                gr.setProperty("LineType", "Wavy");
                                break;
                            }
                            default: {
                                gr.setProperty("LineType", "Solid");
                                break;
                            }
                        }
                        break;
                    }
                    case 2562: {
                        int arrowType = joinToInt(prop, propLength);
                        // Arrow types are single-bit values. Any value not listed, including a
                        // combination of bits, is stored as NoHead.
                        switch (arrowType) {
                            case 0: {
                                gr.setProperty("ArrowType", "NoHead");
                                break;
                            }
                            case 1: {
                                gr.setProperty("ArrowType", "HalfHead");
                                break;
                            }
                            case 2: {
                                gr.setProperty("ArrowType", "FullHead");
                                break;
                            }
                            case 4: {
                                gr.setProperty("ArrowType", "Resonance");
                                break;
                            }
                            case 8: {
                                gr.setProperty("ArrowType", "Equilibrium");
                                break;
                            }
                            case 16: {
                                gr.setProperty("ArrowType", "Hollow");
                                break;
                            }
                            case 32: {
                                gr.setProperty("ArrowType", "RetroSynthetic");
                                break;
                            }
                            default: {
                                gr.setProperty("ArrowType", "NoHead");
                                break;
                            }
                        }
                        break;
                    }
                    // 0 gives Plain. Otherwise each set bit adds its word with a trailing space,
                    // in bit order. Example: 0x0009 gives "RoundEdge Filled ". A non-zero value
                    // with none of the six bits set yields an empty string.
                    case 2563: {
                        int rectType = joinToInt(prop, propLength);
                        if (rectType == 0) {
                            gr.setProperty("RectangleType", "Plain");
                        } else {
                            StringBuffer rb = new StringBuffer();
                            if ((rectType & 0x0001) != 0) {
                                rb.append("RoundEdge ");
                            }
                            if ((rectType & 0x0002) != 0) {
                                rb.append("Shadow ");
                            }
                            if ((rectType & 0x0004) != 0) {
                                rb.append("Shaded ");
                            }
                            if ((rectType & 0x0008) != 0) {
                                rb.append("Filled ");
                            }
                            if ((rectType & 0x0010) != 0) {
                                rb.append("Dashed ");
                            }
                            if ((rectType & 0x0020) != 0) {
                                rb.append("Bold ");
                            }
                            gr.setProperty("RectangleType", rb.toString());
                        }
                        break;
                    }

                    // There is no zero case here, so 0 stores an empty string. Example: 0x0011
                    // gives "Circle Bold ".
                    case 2564: {
                        int ovalType = joinToInt(prop, propLength);
                        StringBuffer ot = new StringBuffer();
                        if ((ovalType & 0x0001) != 0) {
                            ot.append("Circle ");
                        }
                        if ((ovalType & 0x0002) != 0) {
                            ot.append("Shaded ");
                        }
                        if ((ovalType & 0x0004) != 0) {
                            ot.append("Filled ");
                        }
                        if ((ovalType & 0x0008) != 0) {
                            ot.append("Dashed ");
                        }
                        if ((ovalType & 0x0010) != 0) {
                            ot.append("Bold ");
                        }
                        if ((ovalType & 0x0020) != 0) {
                            ot.append("Shadowed ");
                        }
                        gr.setProperty("OvalType", ot.toString());
                        break;
                    }
                    case 2565: {
                        int orbitalType = joinToInt(prop, propLength);
                        // Values 0 to 8, 256 to 259 and 512 to 520 are named; any other value sets
                        // no OrbitalType.
                        switch (orbitalType) {
                            case 0: {
                                gr.setProperty("OrbitalType", "s");
                                break;
                            }
                            case 1: {
                                gr.setProperty("OrbitalType", "oval");
                                break;
                            }
                            case 2: {
                                gr.setProperty("OrbitalType", "lobe");
                                break;
                            }
                            case 3: {
                                gr.setProperty("OrbitalType", "p");
                                break;
                            }
                            case 4: {
                                gr.setProperty("OrbitalType", "hybridPlus");
                                break;
                            }
                            case 5: {
                                gr.setProperty("OrbitalType", "hybridMinus");
                                break;
                            }
                            case 6: {
                                gr.setProperty("OrbitalType", "dz2Plus");
                                break;
                            }
                            case 7: {
                                gr.setProperty("OrbitalType", "dz2Minus");
                                break;
                            }
                            case 8: {
                                gr.setProperty("OrbitalType", "dxy");
                                break;
                            }
                            case 256: {
                                gr.setProperty("OrbitalType", "sShaded");
                                break;
                            }
                            case 257: {
                                gr.setProperty("OrbitalType", "ovalShaded");
                                break;
                            }
                            case 258: {
                                gr.setProperty("OrbitalType", "lobeShaded");
                                break;
                            }
                            case 259: {
                                gr.setProperty("OrbitalType", "pShaded");
                                break;
                            }
                            case 512: {
                                gr.setProperty("OrbitalType", "sFilled");
                                break;
                            }
                            case 513: {
                                gr.setProperty("OrbitalType", "ovalFilled");
                                break;
                            }
                            case 514: {
                                gr.setProperty("OrbitalType", "lobeFilled");
                                break;
                            }
                            case 515: {
                                gr.setProperty("OrbitalType", "pFilled");
                                break;
                            }
                            case 516: {
                                gr.setProperty("OrbitalType", "hybridPlusFilled");
                                break;
                            }
                            case 517: {
                                gr.setProperty("OrbitalType", "hybridMinusFilled");
                                break;
                            }
                            case 518: {
                                gr.setProperty("OrbitalType", "dz2PlusFilled");
                                break;
                            }
                            case 519: {
                                gr.setProperty("OrbitalType", "dz2MinusFilled");
                                break;
                            }
                            case 520: {
                                gr.setProperty("OrbitalType", "dxyFilled");
                                break;
                            }
                            default:
                        }
                        break;
                    }
                    case 2566: {
                        int bracketType = joinToInt(prop, propLength);
                        // Values 0 to 5 are named, and any other value stores RoundPair, the same
                        // as 0.
                        switch (bracketType) {
                            case 0: {
                                gr.setProperty("BracketType", "RoundPair");
                                break;
                            }
                            case 1: {
                                gr.setProperty("BracketType", "SquarePair");
                                break;
                            }
                            case 2: {
                                gr.setProperty("BracketType", "CurlyPair");
                                break;
                            }
                            case 3: {
                                gr.setProperty("BracketType", "Square");
                                break;
                            }
                            case 4: {
                                gr.setProperty("BracketType", "Curly");
                                break;
                            }
                            case 5: {
                                gr.setProperty("BracketType", "Round");
                                break;
                            }
                            default: {
                                gr.setProperty("BracketType", "RoundPair");
                                break;
                            }
                        }
                        break;
                    }
                    case 2567: {
                        int symbType = joinToInt(prop, propLength);
                        // Values 0 to 12 are named, and any other value stores LonePair, the same
                        // as 0.
                        switch (symbType) {
                            case 0: {
                                gr.setProperty("SymbolType", "LonePair");
                                break;
                            }
                            case 1: {
                                gr.setProperty("SymbolType", "Electron");
                                break;
                            }
                            case 2: {
                                gr.setProperty("SymbolType", "RadicalCaltion");
                                break;
                            }
                            case 3: {
                                gr.setProperty("SymbolType", "RadicalAnion");
                                break;
                            }
                            case 4: {
                                gr.setProperty("SymbolType", "CirclePlus");
                                break;
                            }
                            case 5: {
                                gr.setProperty("SymbolType", "CircleMinus");
                                break;
                            }
                            case 6: {
                                gr.setProperty("SymbolType", "Dagger");
                                break;
                            }
                            case 7: {
                                gr.setProperty("SymbolType", "DoubleDagger");
                                break;
                            }
                            case 8: {
                                gr.setProperty("SymbolType", "Plus");
                                break;
                            }
                            case 9: {
                                gr.setProperty("SymbolType", "Minus");
                                break;
                            }
                            case 10: {
                                gr.setProperty("SymbolType", "Racemic");
                                break;
                            }
                            case 11: {
                                gr.setProperty("SymbolType", "Absolute");
                                break;
                            }
                            case 12: {
                                gr.setProperty("SymbolType", "Relative");
                                break;
                            }
                            default: {
                                gr.setProperty("SymbolType", "LonePair");
                                break;
                            }
                        }
                        break;
                    }
                    // Values above 32767 are shifted down by 65536, then divided by 10 with
                    // integer division toward zero. Example: 65526 becomes -10 and stores "-1"; 35
                    // stores "3".
                    case 2593: {
                        int angSize = joinToInt(prop, propLength);
                        if (angSize > 32767) {
                            angSize = angSize - 65536;
                        }
                        gr.setProperty("AngularSize", Integer.toString(angSize / 10));
                        break;
                    }
                    // Same BracketUsage table as processBracketedGroup, applied to the graphic.
                    case 2596: {
                        int bru = joinToInt(prop, propLength);
                        switch (bru) {
                            case 3: {
                                gr.setProperty("BracketUsage", "SRU");
                                break;
                            }
                            case 4: {
                                gr.setProperty("BracketUsage", "Monomer");
                                break;
                            }
                            case 5: {
                                gr.setProperty("BracketUsage", "Mer");
                                break;
                            }
                            case 6: {
                                gr.setProperty("BracketUsage", "Copolymer");
                                break;
                            }
                            case 7: {
                                gr.setProperty("BracketUsage", "CopolymerAlternating");
                                break;
                            }
                            case 8: {
                                gr.setProperty("BracketUsage", "CopolymerRandom");
                                break;
                            }
                            case 9: {
                                gr.setProperty("BracketUsage", "CopolymerBlock");
                                break;
                            }
                            case 10: {
                                gr.setProperty("BracketUsage", "Crosslink");
                                break;
                            }
                            case 11: {
                                gr.setProperty("BracketUsage", "Graft");
                                break;
                            }
                            case 12: {
                                gr.setProperty("BracketUsage", "Modification");
                                break;
                            }
                            case 13: {
                                gr.setProperty("BracketUsage", "Component");
                                break;
                            }
                            case 14: {
                                gr.setProperty("BracketUsage", "MixtureUnordered");
                                break;
                            }
                            case 15: {
                                gr.setProperty("BracketUsage", "MixtureOrdered");
                                break;
                            }
                            case 16: {
                                gr.setProperty("BracketUsage", "MultipleGroup");
                                break;
                            }
                            case 17: {
                                gr.setProperty("BracketUsage", "Generic");
                                break;
                            }
                            case 18: {
                                gr.setProperty("BracketUsage", "Anypolymer");
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case 2599: {
                        String ids = readObjIdArr(prop);
                        gr.setProperty("BracketedObjectIDs", ids);
                        break;
                    }
                    // SupersededBy is the whole payload stored as a decimal string.
                    case 18: {
                        int supersededby = joinToInt(prop, propLength);
                        gr.setProperty("SupersededBy", Integer.toString(supersededby));
                        break;
                    }
                    // A four-byte object ID and a two-byte attribute are wrapped in a type-14
                    // CDXObject stored under "represent". The wrapper names gr as its parent but
                    // is not linked into gr's child chain.
                    case 14: {
                        int object = joinToInt(prop, 0, 4);
                        int attribute = joinToInt(prop, 4, 6);
                        CDXObject representspropery = new CDXObject(14);

                        representspropery.setProperty("object", Integer.toString(object));

                        representspropery.setProperty("attribute", Integer.toString(attribute));
                        representspropery.setParent(gr);
                        gr.setProperty("represent", representspropery);
                        break;
                    }

                    // MajorAxisEnd3D and MinorAxisEnd3D keep the read order "X Y Z".
                    case 526: {
                        int X = joinToInt(prop, 0, 4);
                        int Y = joinToInt(prop, 4, 8);
                        int Z = joinToInt(prop, 8, 12);
                        gr.setProperty("MajorAxisEnd3D", X + " " + Y + " " + Z);
                        break;
                    }
                    case 527: {
                        int X = joinToInt(prop, 0, 4);
                        int Y = joinToInt(prop, 4, 8);
                        int Z = joinToInt(prop, 8, 12);
                        gr.setProperty("MinorAxisEnd3D", X + " " + Y + " " + Z);
                        break;
                    }

                    // color and bgcolor store the raw value as a decimal string; the Color[] table
                    // on the root is not consulted here.
                    case 769: {
                        int color = joinToInt(prop, propLength);
                        gr.setProperty("color", Integer.toString(color));
                        break;
                    }
                    case 770: {
                        int bgcolor = joinToInt(prop, propLength);
                        gr.setProperty("bgcolor", Integer.toString(bgcolor));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads an object tag. Text children are parsed, and its type, name and value are kept. Name
     * and value copy every byte as a char, zero bytes included, unlike the document-level strings.
     * Called from most container readers, and processText can call back here.
     */
    private void processObjectTag(CDXObject ot) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        ot.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(ot);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!ot.hasChild()) {
                    ot.setFirstChild(curr);
                }

                switch (code) {
                    case 32774: {
                        processText(curr);
                        curr = obj;
                        break;
                    }
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);

                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);

                switch (code) {
                    case 3328: {
                        int type = joinToInt(prop, propLength);
                        ot.setProperty("TagType", Integer.toString(type));
                        break;
                    }
                    // Iterates over prop.length, so the whole payload, padding included, ends up
                    // in Name.
                    case 8: {
                        StringBuffer sbx = new StringBuffer();
                        for (int i = 0; i < prop.length; i++) {
                            sbx.append((char) (prop[i]));
                        }
                        ot.setProperty("Name", sbx.toString());
                        break;
                    }
                    case 3333: {
                        StringBuffer valueBuffer = new StringBuffer();
                        for (int i = 0; i < prop.length; i++) {
                            valueBuffer.append((char) (prop[i]));
                        }
                        ot.setProperty("Value", valueBuffer.toString());
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Consumes one object whose type has no reader. Its ID is kept, every property is read and
     * dropped, and each nested object is typed, linked and skipped recursively, so the tree still
     * shows the structure and IDs below it.
     */
    private void skipObject(CDXObject xobj) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        xobj.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            // Nested objects get the same successor linking as in the typed readers, so their
            // chains also end in an unfilled object.
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(xobj);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!xobj.hasChild()) {
                    xobj.setFirstChild(curr);
                }
                // Recursion pairs each nested closing 0 with its own object; without it, the first
                // nested 0 would end this object early.
                skipObject(curr);
                curr = obj;
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                // The payload is dropped; the read only advances the stream.
                byte[] prop = readProperty(propLength);
            }
        }

    }

    /**
     * Reads exactly length payload bytes, looping because a single read may return fewer. It
     * throws IOException for a negative length and EOFException if the input ends first. Example:
     * length 20000 with full reads takes 8192, 8192 and 3616 bytes; length 0 returns an empty
     * array without reading.
     */
    private byte[] readProperty(int length) throws IOException {
        // A negative length can only come from the four-byte extended length, so it is rejected
        // before any allocation.
        if (length < 0) {
            throw new IOException("Invalid CDX property length: " + length);
        }
        // The working buffer is capped at 8192 bytes, so a large declared length does not allocate
        // that much up front; the output grows only as bytes actually arrive.
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = stream.read(chunk, 0, Math.min(remaining, chunk.length));
            // -1 means the stream ended before the declared length was reached.
            if (n < 0) {
                throw new EOFException("Unexpected end of CDX input");
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        // The returned array's length always equals the requested length.
        return out.toByteArray();
    }

    /**
     * Builds a double from the eight bytes at start, with the first byte least significant: byte k
     * is shifted left by 8*k, and the bits are then reinterpreted by Double.longBitsToDouble.
     * Example: bytes 00 00 00 00 00 00 F0 3F give 0x3FF0000000000000, which is 1.0. The array must
     * hold start + 8 bytes.
     */
    private double arr2double(byte[] arr, int start) {
        int i = 0;
        int len = 8;
        int cnt = 0;
        byte[] tmp = new byte[len];
        // Copying into tmp lets the assembly loop below index from 0 whatever start is.
        for (i = start; i < (start + len); i++) {
            tmp[cnt] = arr[i];
            cnt++;
        }
        long accum = 0;
        i = 0;
        for (int shiftBy = 0; shiftBy < 64; shiftBy += 8) {
            // Masking with 0xff stops sign extension, so a byte such as 0xF0 adds 240 to its
            // position instead of setting every higher bit.
            accum |= (long) (tmp[i] & 0xff) << shiftBy;
            i++;
        }
        // The long is reinterpreted bit for bit as a double, not converted numerically.
        return Double.longBitsToDouble(accum);
    }

    /**
     * Reads a bond. Object-tag children are parsed, and its properties cover order, two display
     * styles, the codes stored as B and E, z-order, visibility, warnings, topology, reaction
     * participation, BS, circular order and color. Called from processFragment.
     */
    private void processBond(CDXObject bond) throws IOException {

        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int bondId = joinToInt(buf, 4);
        bond.setID(bondId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            // Zeroes the buffer before each code read, so no bytes from an earlier ID or length
            // read remain in it.
            Arrays.fill(buf, (byte) 0);
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(bond);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!bond.hasChild()) {
                    bond.setFirstChild(curr);
                }

                switch (code) {
                    case 32785: {
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    }
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);
                switch (code) {
                    // Orders 1 and 2 are stored as their number, and the other listed single-bit
                    // values are mapped to text. 3, 129 and 130 store two orders separated by a
                    // space, and any unlisted value stores "any". Example: 4 stores "3", 128
                    // stores "1.5", and 130 stores "2 1.5".
                    case 1536: {
                        int intTmp = joinToInt(prop, propLength);

                        switch (intTmp) {

                            case 1:
                            case 2: {
                                bond.setProperty("Order", Integer.toString(intTmp));
                                break;
                            }
                            case 3: {
                                bond.setProperty("Order", "1 2");
                                break;
                            }
                            case 4: {
                                bond.setProperty("Order", "3");
                                break;
                            }
                            case 8: {
                                bond.setProperty("Order", "4");
                                break;
                            }

                            case 16: {
                                bond.setProperty("Order", "5");
                                break;
                            }
                            case 32: {
                                bond.setProperty("Order", "6");
                                break;
                            }
                            case 64: {
                                bond.setProperty("Order", "0.5");
                                break;
                            }
                            case 128: {
                                bond.setProperty("Order", "1.5");
                                break;
                            }
                            case 129: {
                                bond.setProperty("Order", "1 1.5");
                                break;
                            }
                            case 130: {
                                bond.setProperty("Order", "2 1.5");
                                break;
                            }
                            case 256: {
                                bond.setProperty("Order", "2.5");
                                break;
                            }
                            case 512: {
                                bond.setProperty("Order", "3.5");
                                break;
                            }
                            case 1024: {
                                bond.setProperty("Order", "4.5");
                                break;
                            }
                            case 2048: {
                                bond.setProperty("Order", "5.5");
                                break;
                            }
                            case 4096: {
                                bond.setProperty("Order", "dative");
                                break;
                            }
                            case 8192: {
                                bond.setProperty("Order", "ionic");
                                break;
                            }
                            case 16384: {
                                bond.setProperty("Order", "hydrogen");
                                break;
                            }
                            case 32768: {
                                bond.setProperty("Order", "threecenter");
                                break;
                            }
                            default: {
                                bond.setProperty("Order", "any");
                                break;
                            }
                        }
                        break;
                    }
                    // Display values 0 to 14 are named, and any other value stores Solid, the same
                    // as 0.
                    case 1537: {
                        int intTmp = joinToInt(prop, propLength);

                        switch (intTmp) {
                            case 0:
                                bond.setProperty("Display", "Solid");
                                break;
                            case 1:
                                bond.setProperty("Display", "Dash");
                                break;
                            case 2:
                                bond.setProperty("Display", "Hash");
                                break;
                            case 3:
                                bond.setProperty("Display", "WedgedHashBegin");
                                break;
                            case 4:
                                bond.setProperty("Display", "WedgedHashEnd");
                                break;
                            case 5:
                                bond.setProperty("Display", "Bold");
                                break;
                            case 6:
                                bond.setProperty("Display", "WedgeBegin");
                                break;
                            case 7:
                                bond.setProperty("Display", "WedgeEnd");
                                break;
                            case 8:
                                bond.setProperty("Display", "Wavy");
                                break;
                            case 9:
                                bond.setProperty("Display", "HollowWedgeBegin");
                                break;
                            case 10:
                                bond.setProperty("Display", "HollowWedgeEnd");
                                break;
                            case 11:
                                bond.setProperty("Display", "WawyWedgeBegin");
                                break;
                            case 12:
                                bond.setProperty("Display", "WavyWedgeEnd");
                                break;
                            case 13:
                                bond.setProperty("Display", "Dot");
                                break;
                            case 14:
                                bond.setProperty("Display", "DashDot");
                                break;
                            default:
                                bond.setProperty("Display", "Solid");
                                break;
                        }
                        break;
                    }
                    // Display2 uses the same table as Display, under its own key.
                    case 1538: {
                        int intTmp = joinToInt(prop, propLength);

                        switch (intTmp) {
                            case 0:
                                bond.setProperty("Display2", "Solid");
                                break;
                            case 1:
                                bond.setProperty("Display2", "Dash");
                                break;
                            case 2:
                                bond.setProperty("Display2", "Hash");
                                break;
                            case 3:
                                bond.setProperty("Display2", "WedgedHashBegin");
                                break;
                            case 4:
                                bond.setProperty("Display2", "WedgedHashEnd");
                                break;
                            case 5:
                                bond.setProperty("Display2", "Bold");
                                break;
                            case 6:
                                bond.setProperty("Display2", "WedgeBegin");
                                break;
                            case 7:
                                bond.setProperty("Display2", "WedgeEnd");
                                break;
                            case 8:
                                bond.setProperty("Display2", "Wavy");
                                break;
                            case 9:
                                bond.setProperty("Display2", "HollowWedgeBegin");
                                break;
                            case 10:
                                bond.setProperty("Display2", "HollowWedgeEnd");
                                break;
                            case 11:
                                bond.setProperty("Display2", "WawyWedgeBegin");
                                break;
                            case 12:
                                bond.setProperty("Display2", "WavyWedgeEnd");
                                break;
                            case 13:
                                bond.setProperty("Display2", "Dot");
                                break;
                            case 14:
                                bond.setProperty("Display2", "DashDot");
                                break;
                            default:
                                bond.setProperty("Display2", "Solid");
                                break;
                        }
                        break;
                    }
                    // Codes 1540 and 1541 are stored as plain decimal strings under B and E.
                    case 1540: {
                        int intTmp = joinToInt(prop, propLength);
                        bond.setProperty("B", Integer.toString(intTmp));
                        break;
                    }
                    // The z-order is kept as a decimal string under Z, as in processNode and
                    // processRLogic.
                    case 10: {
                        int zorder = joinToInt(prop, propLength);
                        bond.setProperty("Z", Integer.toString(zorder));
                        break;
                    }

                    case 1541: {
                        int intTmp = joinToInt(prop, propLength);

                        bond.setProperty("E", Integer.toString(intTmp));
                        break;
                    }
                    // Same empty-means-true rule as the document flags, stored as "True" or
                    // "False".
                    case 17: {
                        int vis = joinToInt(prop, propLength);
                        if (vis == 0 && propLength != 0) {
                            bond.setProperty("Visible", "False");
                        } else {
                            bond.setProperty("Visible", "True");
                        }
                        break;
                    }
                    // The code's presence alone sets the flag; the payload is read but not
                    // inspected.
                    case 15: {
                        bond.setProperty("IgnoreWarnings", "True");
                        break;
                    }
                    // Warnings go through readCDXString, which also attaches their style runs as
                    // children of the bond.
                    case 16: {
                        readCDXString(bond, prop, "Warning");
                        break;
                    }
                    // Values 1 to 3 are named; 0 and any other value store Unspecified.
                    case 1542: {

                        int top = joinToInt(prop, propLength);
                        switch (top) {
                            case 1: {
                                bond.setProperty("Topology", "Ring");
                                break;
                            }
                            case 2: {
                                bond.setProperty("Topology", "Chain");
                                break;
                            }
                            case 3: {
                                bond.setProperty("Topology", "RingOrChain");
                                break;
                            }
                            case 0:
                            default: {
                                bond.setProperty("Topology", "Unspecified");
                                break;
                            }
                        }
                        break;
                    }
                    // Values 1 to 7 are named; 0 and any other value store Unspecified.
                    case 1543: {
                        int rxnState = joinToInt(prop, propLength);
                        switch (rxnState) {
                            case 1: {
                                bond.setProperty("RxnParticipation", "ReactionCenter");
                                break;
                            }
                            case 2: {
                                bond.setProperty("RxnParticipation", "MakeOrBreak");
                                break;
                            }
                            case 3: {
                                bond.setProperty("RxnParticipation", "ChangeType");
                                break;
                            }
                            case 4: {
                                bond.setProperty("RxnParticipation", "MakeAndChange");
                                break;
                            }
                            case 5: {
                                bond.setProperty("RxnParticipation", "NotReactionCenter");
                                break;
                            }
                            case 6: {
                                bond.setProperty("RxnParticipation", "NoChange");
                                break;
                            }
                            case 7: {
                                bond.setProperty("RxnParticipation", "Unmapped");
                                break;
                            }
                            case 0:
                            default: {
                                bond.setProperty("RxnParticipation", "Unspecified");
                                break;
                            }
                        }
                        break;
                    }
                    case 1546: {
                        // Only the first byte is read, as a signed value. Values other than 1 to 3
                        // store U.
                        int bs = prop[0];
                        switch (bs) {
                            case 1: {
                                bond.setProperty("BS", "N");
                                break;
                            }
                            case 2: {
                                bond.setProperty("BS", "E");
                                break;
                            }
                            case 3: {
                                bond.setProperty("BS", "Z");
                                break;
                            }
                            case 0:
                            default: {
                                bond.setProperty("BS", "U");
                                break;
                            }
                        }
                        break;
                    }
                    // Circular order is a list of four-byte IDs turned into text by readObjIdArr.
                    case 1547: {
                        String ids = readObjIdArr(prop);
                        bond.setProperty("BondCircularOrder", ids);
                        break;
                    }
                    case 769: {
                        int color = joinToInt(prop, propLength);
                        bond.setProperty("color", Integer.toString(color));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads a fragment. Nodes, texts, bonds, graphics and object tags are parsed as children, and
     * bounding box, connection order and sequence type are kept. If no bounding box was read, one
     * is computed afterwards from the node positions, so the fragment always ends up with a
     * BoundingBox. Called from processPage, processGroup, processAltGroup and processNode.
     */
    private void processFragment(CDXObject fr) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int fragmentId = joinToInt(buf, 4);
        fr.setID(fragmentId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();
        while (code != 0) {

            // Zeroed before each code, as in processBond, so no earlier bytes remain in the
            // buffer.
            Arrays.fill(buf, (byte) 0);
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(fr);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!fr.hasChild()) {
                    fr.setFirstChild(curr);
                }

                // Nodes can hold fragments of their own, since processNode dispatches 32771 back
                // here.
                switch (code) {
                    case 32772: {
                        processNode(curr);
                        curr = obj;
                        break;
                    }
                    case 32774: {
                        processText(curr);
                        curr = obj;
                        break;
                    }
                    case 32773: {
                        processBond(curr);
                        curr = obj;
                        break;
                    }
                    case 32775: {
                        processGraphic(curr);
                        curr = obj;
                        break;
                    }
                    case 32785: {
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    }
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }

            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);

                switch (code) {
                    case 516: {
                        int top = joinToInt(prop, 0, 4);
                        int left = joinToInt(prop, 4, 8);
                        int bottom = joinToInt(prop, 8, 12);
                        int right = joinToInt(prop, 12, 16);
                        fr.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                    }
                    // Connection order is kept as a space-separated list of four-byte IDs.
                    case 1285: {
                        String ids = readObjIdArr(prop);
                        fr.setProperty("ConnectionOrder", ids);
                        break;
                    }
                    case 1286: {
                        // Only the first byte is read, and only the value 5 is named; other values
                        // set nothing.
                        int seqenceType = prop[0];
                        switch (seqenceType) {
                            case 5: {
                                fr.setProperty("SequenceType", "Biopolymer");
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
        // Runs after the closing 0, when every child node has been read. Each positioned node
        // widens the box with a margin of 2. Example: nodes at (10,20) and (30,5) give "8.0 3.0
        // 32.0 22.0". With no positioned nodes the box is "0.0 0.0 0.0 0.0".
        if (fr.hasProp("BoundingBox") == false) {
            //if no bounding box present try to create one by taking all the coordinates of the nodes
            CDXObject c = fr.firstChild();
            //look for nodes in the fragment and create the bounding box from that
            //size of box is adjusted not to touch the objects on the very borders
            double bb_left = 0, bb_top = 0, bb_right = 0, bb_bottom = 0;
            boolean first = true;
            while (c != null) {
                // processNode stores p as "x y", so the split yields x first and y second.
                String p = (String) c.getProperty("p");
                // Only children of type 32772, the code processFragment hands to processNode, take
                // part; texts and other children are passed over.
                if (c.Type() == 32772) {
                    if (p != null) {
                        String[] tarr = p.split(" ");
                        double x = Double.parseDouble(tarr[0]);
                        double y = Double.parseDouble(tarr[1]);
                        // Comparisons are made against the already padded bounds, and first forces
                        // all four bounds to be set from the first positioned node.
                        if (first || (x < bb_left)) {
                            bb_left = x - 2;
                        }
                        if (first || (x > bb_right)) {
                            bb_right = x + 2;
                        }
                        if (first || (y < bb_top)) {
                            bb_top = y - 2;
                        }
                        if (first || (y > bb_bottom)) {
                            bb_bottom = y + 2;
                        }
                        first = false;
                    }
                }
                c = c.Next();
            }
            // Written from doubles, so the text reads like "8.0 3.0 32.0 22.0", unlike the integer
            // boxes read from the stream.
            fr.setProperty("BoundingBox", bb_left + " " + bb_top + " " + bb_right + " " + bb_bottom);
        }
    }

    /**
     * Reads a node. Text, fragment and object-tag children are parsed. Its many properties cover
     * position, element, charge, hydrogens, query values, stereo and display, mostly as named
     * enumerations or decimal strings. Called from processFragment.
     */
    private void processNode(CDXObject node) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int nodeId = joinToInt(buf, 4);
        node.setID(nodeId);
        int propLength = 0;
        int code = -1;
        CDXObject curr = new CDXObject();

        while (code != 0) {

            // Zeroed before each code, as in processBond and processFragment.
            Arrays.fill(buf, (byte) 0);
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(node);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);

                if (!node.hasChild()) {
                    node.setFirstChild(curr);
                }
                // A fragment child recurses into processFragment, which can hold further nodes, so
                // the two readers nest.
                switch (code) {
                    case 32774: {
                        processText(curr);
                        curr = obj;
                        break;
                    }
                    case 32771: {
                        processFragment(curr);
                        curr = obj;
                        break;
                    }
                    case 32785: {
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    }
                    case 0: {
                        return;
                    }
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }
                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);

                switch (code) {
                    // The z-order is stored as a decimal string under Z.
                    case 10: {
                        int zorder = joinToInt(prop, propLength);
                        node.setProperty("Z", Integer.toString(zorder));
                        break;
                    }
                    case 15: {
                        node.setProperty("IgnoreWarnings", "True");
                        break;
                    }
                    case 17: {
                        int vis = joinToInt(prop, propLength);
                        if (vis == 0 && propLength != 0) {
                            node.setProperty("Visible", "False");
                        } else {
                            node.setProperty("Visible", "True");
                        }
                        break;
                    }
                    // The first four bytes become y and the next four x, stored as "x y", the form
                    // that the fragment bounding-box fallback splits.
                    case 512: {
                        int y = joinToInt(prop, 0, 4);
                        int x = joinToInt(prop, 4, 8);
                        node.setProperty("p", x + " " + y);
                        break;
                    }
                    // Three four-byte values kept in read order as "x y z".
                    case 513: {
                        int x = joinToInt(prop, 0, 4);
                        int y = joinToInt(prop, 4, 8);
                        int z = joinToInt(prop, 8, 12);
                        node.setProperty("xyz", x + " " + y + " " + z);
                        break;
                    }
                    case 769: {
                        int color = joinToInt(prop, propLength);
                        node.setProperty("color", Integer.toString(color));
                        break;
                    }
                    case 1024: {
                        int nodeType = joinToInt(prop, propLength);
                        // Values 1 to 13 are named; 0 and any other value store Unspecified.
                        switch (nodeType) {
                            case 1: {
                                node.setProperty("NodeType", "Element");
                                break;
                            }
                            case 2: {
                                node.setProperty("NodeType", "ElementList");
                                break;
                            }
                            case 3: {
                                node.setProperty("NodeType", "ElementListNickname");
                                break;
                            }
                            case 4: {
                                node.setProperty("NodeType", "Nickname");
                                break;
                            }
                            case 5: {
                                node.setProperty("NodeType", "Fragment");
                                break;
                            }
                            case 6: {
                                node.setProperty("NodeType", "Formula");
                                break;
                            }
                            case 7: {
                                node.setProperty("NodeType", "GenericNickname");
                                break;
                            }
                            case 8: {
                                node.setProperty("NodeType", "AnonymousAlternativeGroup");
                                break;
                            }
                            case 9: {
                                node.setProperty("NodeType", "NamedAlternativeGroup");
                                break;
                            }
                            case 10: {
                                node.setProperty("NodeType", "MultiAttachment");
                                break;
                            }
                            case 11: {
                                node.setProperty("NodeType", "VariableAttachment");
                                break;
                            }
                            case 12: {
                                node.setProperty("NodeType", "ExternalConnectionPoint");
                                break;
                            }
                            case 13: {
                                node.setProperty("NodeType", "LinkNode");
                                break;
                            }
                            case 0:
                            default: {
                                node.setProperty("NodeType", "Unspecified");
                                break;
                            }
                        }
                        break;
                    }
                    case 1025: {
                        int ld = joinToInt(prop, propLength);
                        switch (ld) {
                            case 0: { // Defaults to Auto
                                node.setProperty("LabelDisplay", "Auto");
                                break;
                            }
                            case 1: {
                                node.setProperty("LabelDisplay", "Left");
                                break;
                            }
                            case 2: {
                                node.setProperty("LabelDisplay", "Center");
                                break;
                            }
                            case 3: {
                                node.setProperty("LabelDisplay", "Right");
                                break;
                            }
                            case 4: {
                                node.setProperty("LabelDisplay", "Above");
                                break;
                            }
                            case 5: {
                                node.setProperty("LabelDisplay", "Below");
                                break;
                            }
                            default: {
                                node.setProperty("LabelDisplay", "Auto");
                                break;
                            }
                        }
                        break;
                    }
                    // The element number is stored as a decimal string of the whole payload.
                    case 1026: {
                        int intTmp = joinToInt(prop, propLength);
                        node.setProperty("Element", Integer.toString(intTmp));
                        break;
                    }
                    case 1027: {
                        StringBuffer sb = new StringBuffer();
                        // A negative first byte marks an excluded list. It is negated, the second
                        // byte is cleared, and the text starts with "NOT ". Example: a first byte
                        // of -2 becomes 2 before the count is read. prop is changed in place,
                        // which is harmless because it is not used after this case.
                        if (prop[0] < 0) {
                            prop[1] = 0;
                            int t1 = -prop[0];
                            prop[0] = (byte) t1;
                            sb.append("NOT ");
                        }
                        // The count is read after the edit above, so for a negated list it comes
                        // from the rewritten bytes. The element numbers follow as two-byte values
                        // from offset 2.
                        int elementNum = joinToInt(prop, 2);
                        int elements[] = new int[elementNum];
                        for (int i = 0; i < elements.length; i++) {
                            elements[i] = joinToInt(prop, 2 * i + 2, 2 * i + 4);
                            sb.append(elements[i] + " ");
                        }
                        node.setProperty("ElementList", sb.toString());
                        break;
                    }
                    case 1056: {
                        int isotope = joinToInt(prop, propLength);
                        node.setProperty("Isotope", Integer.toString(isotope));
                        break;
                    }
                    case 1057: {
                        // Charge is the first byte as a signed value, so a byte of 0xFF stores
                        // "-1".
                        node.setProperty("Charge", Integer.toString(prop[0]));
                        break;
                    }
                    case 1067: {
                        int intTmp = joinToInt(prop, propLength);
                        node.setProperty("NumHydrogens", Integer.toString(intTmp));
                        break;
                    }
                    // HDot, HDash and ImplicitHydrogens are set by the code's presence alone.
                    case 1070: {
                        node.setProperty("HDot", "True");
                        break;
                    }
                    case 1071: {
                        node.setProperty("HDash", "True");
                        break;
                    }
                    case 1058: {
                        int rad = joinToInt(prop, propLength);
                        // Values 1 to 3 are named; 0 and any other value store None.
                        switch (rad) {
                            case 1: {
                                node.setProperty("Radical", "Singlet");
                                break;
                            }
                            case 2: {
                                node.setProperty("Radical", "Doublet");
                                break;
                            }
                            case 3: {
                                node.setProperty("Radical", "Triplet");
                                break;
                            }
                            case 0:
                            default: {
                                node.setProperty("Radical", "None");
                                break;
                            }
                        }
                        break;
                    }

                    case 1075: {
                        // The generic nickname is a styled string. readCDXString also attaches its
                        // style runs as children of the node.
                        readCDXString(node, prop, "GenericNickname");
                        break;
                    }
                    case 1059: {
                        // FreeSites, SubstituentsUpTo and SubstituentsExactly come from the first
                        // byte only, as a signed value.
                        node.setProperty("FreeSites", Integer.toString(prop[0]));
                        break;
                    }
                    case 1060: {
                        node.setProperty("ImplicitHydrogens", "True");
                        break;
                    }
                    case 1061: {
                        int rbc = joinToInt(prop, propLength);
                        // Values 0 to 4 are named; any other value stores Unspecified.
                        switch (rbc) {
                            case 0: {
                                node.setProperty("RingBondCount", "NoRingBonds");
                                break;
                            }
                            case 1: {
                                node.setProperty("RingBondCount", "AsDrawn");
                                break;
                            }
                            case 2: {
                                node.setProperty("RingBondCount", "SimpleRing");
                                break;
                            }
                            case 3: {
                                node.setProperty("RingBondCount", "Fusion");
                                break;
                            }
                            case 4: {
                                node.setProperty("RingBondCount", "SpiroOrHigher");
                                break;
                            }
                            default: {
                                node.setProperty("RingBondCount", "Unspecified");
                                break;
                            }
                        }
                        break;
                    }
                    case 1062: {
                        // Values 1 and 2 are named; 0 and any other value store Unspecified.
                        int uns = joinToInt(prop, propLength);
                        switch (uns) {
                            case 1: {
                                node.setProperty("UnsaturatedBonds", "MustBeAbsent");
                                break;
                            }
                            case 2: {
                                node.setProperty("UnsaturatedBonds", "MustBePresent");
                                break;
                            }
                            case 0:
                            default: {
                                node.setProperty("UnsaturatedBonds", "Unspecified");
                                break;
                            }
                        }
                        break;
                    }
                    case 1064: {
                        int rxnStereo = joinToInt(prop, propLength);
                        // Values 1 and 2 are named; 0 and any other value store Unspecified.
                        switch (rxnStereo) {
                            case 1: {
                                node.setProperty("RxnStereo", "Inversion");
                                break;
                            }
                            case 2: {
                                node.setProperty("RxnStereo", "Retension");
                                break;
                            }
                            case 0:
                            default: {
                                node.setProperty("RxnStereo", "Unspecified");
                                break;
                            }
                        }
                        break;
                    }

                    case 1072: {
                        int geom = joinToInt(prop, propLength);
                        // Values 0 to 16 are mapped, some to a word and some to a digit string;
                        // for example 10 stores "5" and 1 stores "1". Any other value stores
                        // Unknown, as 0 does.
                        switch (geom) {
                            case 0: {
                                node.setProperty("Geometry", "Unknown");
                                break;
                            }
                            case 1: {
                                node.setProperty("Geometry", "1");
                                break;
                            }
                            case 2: {
                                node.setProperty("Geometry", "Linear");
                                break;
                            }
                            case 3: {
                                node.setProperty("Geometry", "Bent");
                                break;
                            }
                            case 4: {
                                node.setProperty("Geometry", "TrigonalPlanar");
                                break;
                            }
                            case 5: {
                                node.setProperty("Geometry", "TrigonalPyramidal");
                                break;
                            }
                            case 6: {
                                node.setProperty("Geometry", "SquarePlanar");
                                break;
                            }
                            case 7: {
                                node.setProperty("Geometry", "Tetrahedral");
                                break;
                            }
                            case 8: {
                                node.setProperty("Geometry", "TrigonalBipyramidal");
                                break;
                            }
                            case 9: {
                                node.setProperty("Geometry", "SquarePyramidal");
                                break;
                            }
                            case 10: {
                                node.setProperty("Geometry", "5");
                                break;
                            }
                            case 11: {
                                node.setProperty("Geometry", "Octahedral");
                                break;
                            }
                            case 12: {
                                node.setProperty("Geometry", "6");
                                break;
                            }
                            case 13: {
                                node.setProperty("Geometry", "7");
                                break;
                            }
                            case 14: {
                                node.setProperty("Geometry", "8");
                                break;
                            }
                            case 15: {
                                node.setProperty("Geometry", "9");
                                break;
                            }
                            case 16: {
                                node.setProperty("Geometry", "10");
                                break;
                            }
                            default: {
                                node.setProperty("Geometry", "Unknown");
                                break;
                            }
                        }
                        break;
                    }

                    case 1073: {
                        // Bond ordering is a list of four-byte IDs, with no leading count.
                        String ids = readObjIdArr(prop);
                        node.setProperty("BondOrdering", ids);
                        break;
                    }
                    case 1074: {
                        // Attachments carry their own two-byte count, so readObjIdArrWithC is used
                        // instead of readObjIdArr.
                        String att = readObjIdArrWithC(prop);
                        node.setProperty("Attachments", att);
                        break;
                    }
                    case 1076: {
                        int agid = joinToInt(prop, propLength);
                        node.setProperty("AltGroupID", Integer.toString(agid));
                        break;
                    }
                    case 1077: {
                        // Read from the first byte only, as a signed value.
                        node.setProperty("SubstituentsUpTo", Integer.toString(prop[0]));
                        break;
                    }
                    case 1078: {
                        node.setProperty("SubstituentsExactly", Integer.toString(prop[0]));
                        break;
                    }
                    case 1080: {
                        int trl = joinToInt(prop, propLength);
                        switch (trl) {
                            case 0: {
                                node.setProperty("Translation", "Equal");
                                break;
                            }
                            case 1: {
                                node.setProperty("Translation", "Broad");
                                break;
                            }
                            case 2: {
                                node.setProperty("Translation", "Narrow");
                                break;
                            }
                            case 3: {
                                node.setProperty("Translation", "Any");
                                break;
                            }
                            default: {
                                node.setProperty("Translation", "Equal");
                                break;
                            }
                        }
                        break;
                    }

                    case 1085: {
                        int lcl = joinToInt(prop, propLength);
                        node.setProperty("LinkCountLow", Integer.toString(lcl));
                        break;
                    }
                    case 1086: {
                        int lch = joinToInt(prop, propLength);
                        node.setProperty("LinkCountHigh", Integer.toString(lch));
                        break;
                    }
                    case 1088: {
                        // Only the first byte is read. 5 and any unlisted value store Unspecified.
                        int ect = prop[0];
                        String externalConnectionType = "";
                        switch (ect) {
                            case 1: {
                                externalConnectionType = "Diamond";
                                break;
                            }
                            case 2: {
                                externalConnectionType = "Star";
                                break;
                            }
                            case 3: {
                                externalConnectionType = "PolymerBead";
                                break;
                            }
                            case 4: {
                                externalConnectionType = "Wavy";
                                break;
                            }
                            case 6: {
                                externalConnectionType = "Peptide";
                                break;
                            }
                            case 7: {
                                externalConnectionType = "DNA";
                                break;
                            }
                            case 8: {
                                externalConnectionType = "RNA";
                                break;
                            }
                            case 9: {
                                externalConnectionType = "Terminus";
                                break;
                            }
                            default: {
                                externalConnectionType = "Unspecified";
                                break;
                            }
                        }
                        node.setProperty("ExternalConnectionType", externalConnectionType);
                        break;
                    }
                    case 1079: {
                        // Values 1 to 6 are named with single letters; 0 and any other value store
                        // U.
                        int cip = joinToInt(prop, propLength);
                        switch (cip) {
                            case 1: {
                                node.setProperty("AS", "N");
                                break;
                            }
                            case 2: {
                                node.setProperty("AS", "R");
                                break;
                            }
                            case 3: {
                                node.setProperty("AS", "S");
                                break;
                            }
                            case 4: {
                                node.setProperty("AS", "r");
                                break;
                            }
                            case 5: {
                                node.setProperty("AS", "s");
                                break;
                            }
                            case 6: {
                                node.setProperty("AS", "u");
                                break;
                            }
                            case 0:
                            default: {
                                node.setProperty("AS", "U");
                                break;
                            }
                        }
                        break;
                    }
                    // Same empty-means-true rule as the document flags, with lowercase strings.
                    case 1093: {
                        int saes = joinToInt(prop, propLength);

                        if (saes == 0 && propLength != 0) {
                            node.setProperty("ShowAtomEnhancedStereo", "false");
                        } else {
                            node.setProperty("ShowAtomEnhancedStereo", "true");
                        }
                        break;
                    }

                    case 1094: {
                        int est = joinToInt(prop, propLength);
                        // Values 1 to 4 are named; 0 and any other value store Unspecified.
                        switch (est) {
                            case 0: {
                                node.setProperty("EnhancedStereoType", "Unspecified");
                                break;
                            }
                            case 1: {
                                node.setProperty("EnhancedStereoType", "None");
                                break;
                            }
                            case 2: {
                                node.setProperty("EnhancedStereoType", "Absolute");
                                break;
                            }
                            case 3: {
                                node.setProperty("EnhancedStereoType", "Or");
                                break;
                            }
                            case 4: {
                                node.setProperty("EnhancedStereoType", "And");
                                break;
                            }
                            default: {
                                node.setProperty("EnhancedStereoType", "Unspecified");
                                break;
                            }
                        }
                        break;
                    }
                    case 1095: {
                        int esgn = joinToInt(prop, propLength);
                        node.setProperty("EnhancedStereoGroupNum", Integer.toString(esgn));
                        break;
                    }
                    // Codes 16641 to 16645 are stored as decimal strings under CXN_Query_ keys.
                    case 16641: {
                        int H = joinToInt(prop, propLength);
                        node.setProperty("CXN_Query_NumberOfHydrogens", Integer.toString(H));
                        break;
                    }
                    case 16642: {
                        int V = joinToInt(prop, propLength);
                        node.setProperty("CXN_Query_Valence", Integer.toString(V));
                        break;
                    }
                    case 16643: {
                        int X = joinToInt(prop, propLength);
                        node.setProperty("CXN_Query_NumberOfConnections", Integer.toString(X));
                        break;
                    }
                    case 16644: {
                        int R = joinToInt(prop, propLength);
                        node.setProperty("CXN_Query_NumberOfRings", Integer.toString(R));
                        break;
                    }

                    case 16645: {
                        int r = joinToInt(prop, propLength);
                        node.setProperty("CXN_Query_SmallestRingSize", Integer.toString(r));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads a chemical-property object. Children are skipped, and the kept properties are the
     * name, active flag, type and basis-object ID lists, positioning and display ID. Called from
     * processPage.
     */
    private void processChemicalProperty(CDXObject chemProp) throws IOException {
        // 0x8026 is 32806. It replaces the type 32800 that processPage set from the stream code
        // before calling here.
        chemProp.setType(0x8026);
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        chemProp.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(chemProp);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!chemProp.hasChild()) {
                    chemProp.setFirstChild(curr);
                }

                switch (code) {
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);

                switch (code) {
                    case 8: {
                        // If either of the first two bytes is 0, the payload is passed to
                        // readCDXString unchanged. Example: bytes 'p','K','a' become 0, 0, 'p',
                        // 'K', 'a', which readCDXString reads as zero runs followed by the text.
                        if (prop[0] != 0 && prop[1] != 0) {
                            //no style run count present, prepend a zero count
                            byte[] newprop = new byte[propLength + 2];
                            newprop[0] = 0;
                            newprop[1] = 0;
                            for (int i = 0; i < prop.length; i++) {
                                newprop[i + 2] = prop[i];
                            }
                            prop = newprop;
                        }
                        readCDXString(chemProp, prop, "Name");
                        break;
                    }
                    case 2994: {
                        // Set by the code's presence alone; the payload is not inspected.
                        chemProp.setProperty("ChemicalPropertyActive", "True");
                        break;
                    }
                    case 2992: {
                        // The type and the basis objects are both kept as lists of four-byte
                        // values from readObjIdArr.
                        String cpType = readObjIdArr(prop);
                        chemProp.setProperty("ChemicalPropertyType", cpType);
                        break;
                    }
                    case 2946: {
                        String boIDs = readObjIdArr(prop);
                        chemProp.setProperty("BasisObjects", boIDs);
                        break;
                    }
                    case 3334: {
                        // Only the first byte is read. 0 and any unlisted value store auto.
                        int pos = prop[0];
                        String posS;
                        switch (pos) {
                            case 1: {
                                posS = "angle";
                                break;
                            }
                            case 2: {
                                posS = "offset";
                                break;
                            }
                            case 3: {
                                posS = "absolute";
                                break;
                            }
                            case 0:
                            default: {
                                posS = "auto";
                                break;
                            }
                        }
                        chemProp.setProperty("PositioningType", posS);
                        break;
                    }
                    case 3335: {
                        int pangle = joinToInt(prop, propLength);
                        chemProp.setProperty("PositioningAngle", Integer.toString(pangle));
                        break;
                    }
                    case 3336: {
                        // The same y-then-x read as node positions, stored as "x y".
                        int y = joinToInt(prop, 0, 4);
                        int x = joinToInt(prop, 4, 8);
                        chemProp.setProperty("PositioningOffset", x + " " + y);
                        break;
                    }
                    case 2993: {
                        int cpID = joinToInt(prop, propLength);
                        // Passed as an int value, not a string.
                        chemProp.setProperty("ChemicalPropertyDisplayID", cpID);
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads the object handled by processRLogic. Item children with code 32810 go to
     * processRLogicItem, and justification, bounding box, color, z-order and position are kept.
     * Called from processPage.
     */
    private void processRLogic(CDXObject rLogic) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        rLogic.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(rLogic);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!rLogic.hasChild()) {
                    rLogic.setFirstChild(curr);
                }

                // Items can nest, since processRLogicItem dispatches 32810 to itself.
                switch (code) {
                    case 32810: {
                        processRLogicItem(curr);
                        curr = obj;
                        break;
                    }
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);

                switch (code) {
                    // Values -1 and 0 to 6 are named; any other value sets nothing.
                    case 1793: {
                        int just = joinToInt(prop, propLength);
                        switch (just) {
                            case -1: {
                                rLogic.setProperty("Justification", "Right");
                                break;
                            }
                            case 0: {
                                rLogic.setProperty("Justification", "Left");
                                break;
                            }
                            case 1: {
                                rLogic.setProperty("Justification", "Center");
                                break;
                            }
                            case 2: {
                                rLogic.setProperty("Justification", "Full");
                                break;
                            }
                            case 3: {
                                rLogic.setProperty("Justification", "Above");
                                break;
                            }
                            case 4: {
                                rLogic.setProperty("Justification", "Below");
                                break;
                            }
                            case 5: {
                                rLogic.setProperty("Justification", "Auto");
                                break;
                            }
                            case 6: {
                                rLogic.setProperty("Justification", "Best");
                                break;
                            }
                            default: {
                            }
                        }
                        break;
                    }
                    case 516: {
                        int top = joinToInt(prop, 0, 4);
                        int left = joinToInt(prop, 4, 8);
                        int bottom = joinToInt(prop, 8, 12);
                        int right = joinToInt(prop, 12, 16);

                        rLogic.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                    }
                    case 769: {
                        int color1 = joinToInt(prop, propLength);
                        rLogic.setProperty("color", Integer.toString(color1));
                        break;
                    }
                    case 10: {
                        int zorder = joinToInt(prop, propLength);
                        rLogic.setProperty("Z", Integer.toString(zorder));
                        break;
                    }
                    // Same y-then-x read as node positions, stored as "x y".
                    case 512: {
                        int y = joinToInt(prop, 0, 4);
                        int x = joinToInt(prop, 4, 8);
                        rLogic.setProperty("p", x + " " + y);
                        break;
                    }
                    default: {
                        break;
                    }
                }

            }
        }
    }

    /**
     * Reads one R-logic item. Nested items recurse here. The group, occurrence and if-then strings
     * are copied byte for byte, and 5122 is a presence flag. Called from processRLogic and itself.
     */
    private void processRLogicItem(CDXObject rLogicItem) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        rLogicItem.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(rLogicItem);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!rLogicItem.hasChild()) {
                    rLogicItem.setFirstChild(curr);
                }

                // Nested items are attached as children of this item, not of the enclosing
                // processRLogic object.
                switch (code) {
                    case 32810: {
                        processRLogicItem(curr);
                        curr = obj;
                        break;
                    }
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);

                switch (code) {
                    case 5120: {
                        StringBuilder sb = new StringBuilder();
                        // Every payload byte, zeros included, is appended as a char.
                        for (int i = 0; i < propLength; i++) {
                            sb.append(new Character((char) prop[i]));
                        }
                        rLogicItem.setProperty("RLogicGroup", sb.toString());
                        break;
                    }
                    case 5122: {
                        // Set by the code's presence alone.
                        rLogicItem.setProperty("RLogicRestH", "true");
                        break;
                    }
                    case 5123: {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < propLength; i++) {
                            sb.append(new Character((char) prop[i]));
                        }
                        rLogicItem.setProperty("RLogicIfThenGroup", sb.toString());
                        break;
                    }
                    case 5121: {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < propLength; i++) {
                            sb.append(new Character((char) prop[i]));
                        }
                        rLogicItem.setProperty("RLogicOccurrence", sb.toString());
                        break;
                    }
                    default: {
                        break;
                    }
                }

            }
        }
    }

    /**
     * Reads a plate. Lane children go to processTLCLane and object tags are parsed. Its properties
     * give size, origin and solvent fractions as doubles, three display flags, four corner points
     * and colors. Called from processPage.
     */
    private void processTLCPlate(CDXObject plate) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        plate.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(plate);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!plate.hasChild()) {
                    plate.setFirstChild(curr);
                }

                // Lanes lead on to processTLCSpot, so a plate is read three levels deep: plate,
                // lane, spot.
                switch (code) {
                    case 32798: {
                        processTLCLane(curr);
                        curr = obj;
                        break;
                    }
                    case 32785: {
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    }
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);

                // propname and propNameSet are declared inside the loop, so every property starts
                // with no corner name chosen.
                String propname = "";
                boolean propNameSet = false;
                switch (code) {
                    case 516: {
                        int top = joinToInt(prop, 0, 4);
                        int left = joinToInt(prop, 4, 8);
                        int bottom = joinToInt(prop, 8, 12);
                        int right = joinToInt(prop, 12, 16);

                        plate.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                    }

                    case 2066: {
                        int width = joinToInt(prop, propLength);
                        plate.setProperty("Width", width);
                        break;
                    }
                    case 2067: {
                        int height = joinToInt(prop, propLength);
                        plate.setProperty("Height", height);
                        break;
                    }
                    case 2720: {
                        // The origin and solvent fractions are decoded by arr2double from the
                        // first eight bytes.
                        double origin = arr2double(prop, 0);
                        plate.setProperty("OriginFraction", Double.toString(origin));
                        break;
                    }
                    case 2721: {
                        double solvent = arr2double(prop, 0);
                        plate.setProperty("SolventFraction", Double.toString(solvent));
                        break;
                    }
                    case 2722: {
                        // ShowOrigin, ShowSolventFront and ShowBorders follow the empty-means-true
                        // rule, stored as "True" or "False".
                        int sor = joinToInt(prop, propLength);
                        if (sor == 0 && propLength != 0) {
                            plate.setProperty("ShowOrigin", "False");
                        } else {
                            plate.setProperty("ShowOrigin", "True");
                        }
                        break;
                    }
                    case 2723: {
                        int ssf = joinToInt(prop, propLength);
                        int f = 0;
                        if (ssf == 0 && propLength != 0) {
                            plate.setProperty("ShowSolventFront", "False");
                        } else {
                            plate.setProperty("ShowSolventFront", "True");
                        }
                        break;
                    }
                    case 2724: {
                        int sbb = joinToInt(prop, propLength);
                        if (sbb == 0 && propLength != 0) {
                            plate.setProperty("ShowBorders", "False");
                        } else {
                            plate.setProperty("ShowBorders", "True");
                        }
                        break;
                    }
                    // the four corner points fall through to a shared reader
                    case 521: {
                        // Entry at 521 names TopLeft. Each later case names the point only if none
                        // is set yet, so control always reaches the shared reader at 524 with the
                        // name of the case it entered. Example: code 523 sets BottomLeft and falls
                        // into 524.
                        propname = "TopLeft";
                        propNameSet = true;
                    }
                    case 522: {
                        if (!propNameSet) {
                            propname = "TopRight";
                            propNameSet = true;
                        }
                    }
                    case 523: {
                        if (!propNameSet) {
                            propname = "BottomLeft";
                            propNameSet = true;
                        }

                    }

                    case 524: {
                        if (!propNameSet) {
                            propname = "BottomRight";
                            propNameSet = true;
                        }

                        // Corners are read y first, then x, and stored as "x y".
                        int y = joinToInt(prop, 0, 4);
                        int x = joinToInt(prop, 4, 8);
                        plate.setProperty(propname, x + " " + y);
                        propNameSet = false;
                        break;
                    }
                    case 769: {
                        int color1 = joinToInt(prop, propLength);
                        plate.setProperty("color", Integer.toString(color1));
                        break;
                    }
                    case 770: {
                        int bgcolor = joinToInt(prop, propLength);
                        plate.setProperty("bgcolor", Integer.toString(bgcolor));
                        break;
                    }
                    default: {
                        break;
                    }
                }

            }
        }
    }

    /**
     * Reads a lane. Spot children go to processTLCSpot, object tags are parsed, and only
     * visibility is kept among its properties. Called from processTLCPlate.
     */
    private void processTLCLane(CDXObject lane) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        lane.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(lane);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!lane.hasChild()) {
                    lane.setFirstChild(curr);
                }

                // Each spot becomes a child of this lane.
                switch (code) {
                    case 32799: {
                        processTLCSpot(curr);
                        curr = obj;
                        break;
                    }
                    case 32785: {
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    }
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);

                String propname = "";
                boolean propNameSet = false;
                switch (code) {
                    // Visible follows the empty-means-true rule.
                    case 17: {
                        int vis = joinToInt(prop, propLength);
                        if (vis == 0 && propLength != 0) {
                            lane.setProperty("Visible", "False");
                        } else {
                            lane.setProperty("Visible", "True");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

            }
        }
    }

    /**
     * Reads a spot. Object tags are its only parsed children. It keeps visibility, size, colors,
     * tail, Rf as a double, the ShowRf flag and curve type. Called from processTLCLane.
     */
    private void processTLCSpot(CDXObject spot) throws IOException {
        byte[] buf = new byte[4];
        int read = stream.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        spot.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            read = stream.read(buf, 0, 2);
            code = joinToInt(buf, read);

            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(spot);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!spot.hasChild()) {
                    spot.setFirstChild(curr);
                }

                // Only object tags are parsed; any other child goes to skipObject.
                switch (code) {
                    case 32785: {
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    }
                    default: {
                        skipObject(curr);
                        curr = obj;
                        break;
                    }

                }
            } else if (code == 0) {
                break;
            } else {
                read = stream.read(buf, 0, 2);
                propLength = joinToInt(buf, read);
                if (propLength == 65535) { //special case when the length is 0xFFFF, next 4 bytes contain the real length
                    read = stream.read(buf, 0, 4);
                    propLength = joinToInt(buf, read);
                }
                byte[] prop = readProperty(propLength);

                String propname = "";
                boolean propNameSet = false;
                switch (code) {
                    case 17: {
                        int vis = joinToInt(prop, propLength);
                        if (vis == 0 && propLength != 0) {
                            spot.setProperty("Visible", "False");
                        } else {
                            spot.setProperty("Visible", "True");
                        }
                        break;
                    }
                    case 2066: {
                        // Width and height are stored as strings here, whereas processPage and
                        // processTLCPlate pass them as int values.
                        int width = joinToInt(prop, propLength);
                        spot.setProperty("Width", Integer.toString(width));
                        break;
                    }
                    case 2067: {
                        int height = joinToInt(prop, propLength);
                        spot.setProperty("Height", Integer.toString(height));
                        break;
                    }
                    case 769: {
                        int color1 = joinToInt(prop, propLength);
                        spot.setProperty("color", Integer.toString(color1));
                        break;
                    }
                    case 770: {
                        int bgcolor = joinToInt(prop, propLength);
                        spot.setProperty("bgcolor", Integer.toString(bgcolor));
                        break;
                    }
                    case 2737: {
                        int tail = joinToInt(prop, propLength);
                        spot.setProperty("Tail", Integer.toString(tail));
                        break;
                    }
                    case 2736: {
                        // Rf is decoded by arr2double from the first eight bytes, so the payload
                        // needs at least eight.
                        double rf = arr2double(prop, 0);
                        spot.setProperty("Rf", Double.toString(rf));
                        break;
                    }
                    case 2738: {
                        // Same empty-means-true flag rule as the other show flags.
                        int srf = joinToInt(prop, propLength);
                        if (srf == 0 && propLength != 0) {
                            spot.setProperty("ShowRf", "False");
                        } else {
                            spot.setProperty("ShowRf", "True");
                        }
                        break;
                    }
                    case 2568: {
                        // The curve type is kept as a raw decimal string, not mapped to a name.
                        int ct = joinToInt(prop, propLength);
                        spot.setProperty("CurveType", Integer.toString(ct));
                        break;
                    }
                    default: {
                        break;
                    }
                }

            }
        }
    }
}
