/*
 * Reads CML and MRV XML documents one structure record at a time. The constructor wraps the input
 * and calls initHeader, which finds the root element; when an MHead or propertyList comes before
 * the structures, searchHeader keeps it as an MHeader, and lines are pushed back so that
 * nextRecord starts at the first structure tag. nextRecord reads one molecule, reaction or
 * MDocument element and parses its property lists into a container unless skipping; endRecord then
 * advances the shared record counter. getHeaderAsString and getFooterAsString rebuild the wrapper
 * text around records, and detectRecordPositions scans the rest of the input for start and end
 * offsets.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MHeaderReader;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.io.formats.XmlImport;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MStringProp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class CMLRecordReader extends XmlImport implements MRecordReader, MHeaderReader {

    /**
     * Matches an optionally indented line carrying an mrvAlias, mrvPseudo or mrvExtraLabel
     * attribute; readLine rewrites character references only on such lines.
     */
    private final static String REGEX = "^[ \\t]*mrv(Alias|Pseudo|ExtraLabel)=.*";
    private final static Pattern PATTERN = Pattern.compile(REGEX);
    /**
     * The options part of opts after the format is split off; it stays null when the caller
     * already passes a MolInputStream.
     */
    private String importOptions;
    /**
     * Line counts recorded each time an XML declaration header is grabbed; endRecord copies and
     * clears them for each record.
     */
    private final IntVector lineNumberMap;
    /**
     * True until a header is found or the first record call has passed the root tag; nextRecord
     * captures the root tag text only while it is set.
     */
    private boolean beforeParsing;
    /**
     * Name of the outermost non-structure element, e.g. cml; when it is set, end of input is an
     * error and its end tag ends the record stream.
     */
    private String rootElement;
    /**
     * Full opening-tag text of the root, reused by getHeaderAsString and to move the first
     * record's start past that tag.
     */
    private String rootElementString;
    private boolean inputIsMrv;
    /**
     * Set when the last top-level element met was a propertyList, cleared by an MDocument.
     */
    private boolean propertyRecord;
    /**
     * Records finished so far: endRecord increments it, seek sets it, and getPosition reports it
     * plus one.
     */
    private int recordCount;
    private MHeader header;
    /**
     * Text left on the line after the first tag in initHeader; it is matched once against the next
     * grabbed text and then cleared.
     */
    private String trashstr = null;
    /**
     * Title attribute of the last molecule or reaction read, passed into each MRecord.
     */
    private String moleculeName;

    public CMLRecordReader(InputStream istr, String opts)
            throws IOException, MRecordParseException {
        MolInputStream mis;
        if (istr instanceof MolInputStream) {
            mis = (MolInputStream) istr;
            importOptions = null;
        } else {
            // string arg.: input format
            String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(opts);
            mis = new MolInputStream(istr, fmtopts[0]);
            importOptions = fmtopts[1];
        }
        recordCount = 0;
        lineNumberMap = new IntVector();
        initImport(mis);
        beforeParsing = true;
        rootElement = null;
        rootElementString = null;
        inputIsMrv = false;
        propertyRecord = false;
        // initHeader reads through the stream set up by initImport, so it has to run last.
        initHeader();
    }

    private void initHeader() throws MolFormatException, IOException,
            MRecordParseException {

        String tagname0, tagname = null, firsttag = null;
        boolean unformated = false;
        MRecord rec = null;

        // Finds the first tag without grabbing text; no tag means the input holds no XML element
        // at all.
        tagname0 = readTillNextTag(null, null);
        if (tagname0 == null) {
            throw new MolFormatException(
                    "Invalid CML file, starting XML tag not found");
        }
        String line = getCurrentLine();
        int column = getCurrentTagColumn();
        String s = line.substring(column).trim();

        // The tag name is cut from the raw line: "<cml xmlns=...>" gives "cml", "<molecule/>"
        // gives "molecule", and "<cml>" just loses its angle brackets without being lowercased.
        if (s.charAt(0) == '<') { // if there is anything else
            StringTokenizer stk = new StringTokenizer(s, ">");
            // More than one '>' means further elements follow on the same line, so only the first
            // tag is kept and the line is marked unformatted.
            if (stk.countTokens() > 1) { // more element in the line
                unformated = true;
                firsttag = stk.nextToken() + ">";
            } else {
                firsttag = s;
            }
            int x = firsttag.indexOf(' ');
            if (x > -1) {
                tagname = firsttag.substring(1, x).toLowerCase();
            } else if (firsttag.endsWith("/>")) {
                tagname = firsttag.substring(1, firsttag.lastIndexOf('/')).
                        toLowerCase();
            } else {
                tagname = firsttag.substring(1, firsttag.length() - 1);
            }
            // A first tag that is not a structure is taken as the root wrapper.
            if ((rootElement == null) && (!isChemicalStructureTag(tagname))) {
                rootElement = tagname;
                rootElementString = firsttag;
            }
        }
        if (isMDocumentTag(tagname)) {
            inputIsMrv = true;
        }

        // Putting the line back from the tag's column lets the next read see this tag again;
        // otherwise the following tag is inspected, the text after it is kept in trashstr, and the
        // whole line is pushed back.
        if (unformated || isChemicalStructureTag(tagname)) {
            putBackLine(column);
        } else {
            StringBuilder sb = new StringBuilder();
            StringBuilder restLine = new StringBuilder();

            String nt = readTillNextTag(sb, restLine);
            trashstr = restLine.toString();
            putBackLine();

            // An MHead or propertyList right after the root marks MRV input with a document
            // header.
            if (nt.equalsIgnoreCase("MHead") || nt.equalsIgnoreCase(
                    "propertyList")) {
                inputIsMrv = true;
                rec = searchHeader();
            } else if (isMDocumentTag(nt)) {
                inputIsMrv = true;
            }
        }

        // Only a real header ends the before-parsing phase; otherwise nextRecord captures the root
        // tag itself.
        if (rec instanceof MHeader) {
            header = (MHeader) rec;
            beforeParsing = false;
        }
    }

    /**
     * The monitor is ignored.
     */
    public void setProgressMonitor(MProgressMonitor pmon) {
    }

    /**
     * Returns null at the root's end tag, or at end of input when there is no root.
     */
    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    /**
     * Moves past the next record, returning only its positions, with no text and no properties.
     */
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    /**
     * MDocument counts as a structure tag here as well, so an MRV document element is handled as a
     * record.
     */
    private static boolean isChemicalStructureTag(String tagname) {
        return (tagname != null) && (tagname.equalsIgnoreCase("molecule") ||
                tagname.equalsIgnoreCase("reaction") || tagname.equalsIgnoreCase("MDocument"));
    }

    private static boolean isMDocumentTag(String tagname) {
        return (tagname != null) && tagname.equalsIgnoreCase("MDocument");
    }

    /**
     * Reads tags after the root up to the first structure tag and returns an MHeader built from an
     * MHead or propertyList element, or from the structure tag's own text when no such header
     * comes first; returns null at the root's end tag.
     */
    private MRecord searchHeader()
            throws MRecordParseException, IOException {

        int i;
        StringBuilder grabsb = new StringBuilder();
        // An XML declaration is copied with a line end added if needed, and its line count is
        // remembered for the record's line map.
        String xmlhdr = getGrabbedHeader();
        if ((xmlhdr != null) && (xmlhdr.length() != 0)) {
            grabsb.append(xmlhdr);
            if (xmlhdr.charAt(xmlhdr.length() - 1) != '\n') {
                grabsb.append(inputStream.getLastEOL());
            }
            lineNumberMap.add(inputStream.getLineCount());
        }
        // at this point we are located AFTER THE HEADER //
        String s = null;
        ByteArrayOutputStream boutstr = new ByteArrayOutputStream();
        MHeader h = null;
        boolean firstIsRootTag = true;
        int endlineno;
        int startlineno = 0;
        // The loop ends once a structure tag is read after the root is known, or after the first
        // tag turned out to be a structure; before either happens, a structure tag does not stop
        // it.
        while (!((!firstIsRootTag || rootElement != null) ? isChemicalStructureTag(s) : false)) {

            long startpos = getCurrentTagFilePos();
            startlineno = getLineCount();
            grabsb = new StringBuilder();
            s = readNextTag(grabsb);

            if (trashstr != null && trashstr.length() > 0 && grabsb.toString().startsWith(trashstr)) {
                grabsb.delete(0, trashstr.length() - 1);
                trashstr = null;
            }

            // End of input is an error only inside a root element; otherwise the search just ends.
            if (s == null) {
                if (rootElement != null) {
                    throw new MRecordParseException(
                            getPosition(), "unexpected end of file");
                }
                break;
            }

            if (isMDocumentTag(s)) {
                inputIsMrv = true;
            }

            // Only the root's own end tag is allowed here, and it means there are no records.
            if (isTagClosing()) {
                if (s != null
                        && (rootElement != null) && s.equals(rootElement)) {
                    return null;
                }
                else {
                    throw new MRecordParseException(
                            getPosition(), "unexpected </" + s + ">");
                }
            }

            // The first tag read becomes the root unless it is already a structure; then its text
            // becomes a header with equal start and end positions, and the loop condition ends the
            // search.
            if (firstIsRootTag && rootElement == null) {
                if (!isChemicalStructureTag(s)) {
                    rootElement = s;
                    rootElementString = grabsb.toString();
                } else {
                    firstIsRootTag = false;
                    boutstr.write(grabsb.toString().getBytes());
                    boutstr.close();
                    h = new MHeader(startpos, startpos,
                            startlineno, startlineno, boutstr);
                }
                continue;
            }
            // The whole header element is grabbed with skipTag and its byte range is stored.
            if (s.equalsIgnoreCase("MHead") || s.equalsIgnoreCase(
                    "propertyList")) {
                inputIsMrv = true;
                skipTag(s, grabsb);
                long endpos = getCurrentTagFilePos();
                boutstr.write(grabsb.toString().getBytes());
                h = new MHeader(startpos, endpos, startlineno, getLineCount(), boutstr);
                break;
            }
        }
        if (isChemicalStructureTag(s)) {
            endlineno = getLineCount();
            for (i = 0; i < endlineno - startlineno; i++) {
                putBackLine();
            }
        }
        return h;
    }

    /**
     * Shared body of nextRecord and skipRecord: reads one top-level element, deals with the root
     * wrapper on the first call, and returns an MRecord with byte range, start line, text,
     * properties and line map.
     */
    private MRecord nextRecord(boolean skip)
            throws MRecordParseException, IOException {

        StringBuilder grabsb = new StringBuilder();
        String xmlhdr = getGrabbedHeader();
        // xmlhdrlen counts the declaration plus any added line end, so the record text can later
        // start after it.
        int xmlhdrlen = 0;
        if ((xmlhdr != null) && (xmlhdr.length() != 0)) {
            grabsb.append(xmlhdr);
            xmlhdrlen = xmlhdr.length();
            if (xmlhdr.charAt(xmlhdrlen - 1) != '\n') {
                grabsb.append(inputStream.getLastEOL());
                xmlhdrlen++;
            }
            lineNumberMap.add(inputStream.getLineCount());
        }

        long startpos = getCurrentTagFilePos();
        int startlineno = getLineCount();
        StringBuilder tsb = new StringBuilder();
        String s = readNextTag(tsb);
        if (trashstr != null && trashstr.length()>0 && tsb.toString().startsWith(trashstr)) {
            tsb.delete(0, trashstr.length() - 1);
            trashstr = null;
        }

        grabsb.append(tsb);

        if (s == null) {
            if (rootElement != null) {
                Throwable ex = new EOFException("unexpected end of file");
                throw new MRecordParseException(getPosition(), ex);
            }
            return null;
        }

        // A line starting with <MDocument/> is not treated as an unexpected end tag even when the
        // tag reads as closing.
        if (isTagClosing() && !getCurrentLine().startsWith("<MDocument/>")) {

            if (s != null && rootElement != null && s.equals(rootElement)) {
                return null;
            }

            throw new MRecordParseException(getPosition(), "unexpected </" + s + ">");
        }

        // Only the first record has to get past the root wrapper tag.
        if (recordCount == 0) {
            boolean cml_or_mrv_record = isChemicalStructureTag(s);
            if (cml_or_mrv_record) {
                // oops... the current tag is the beginning of CML molecule //
                startpos = getCurrentTagFilePos();
            } else {
                if (beforeParsing) {
                    // get root element String //
                    rootElement = s;
                    rootElementString = grabsb.toString().substring(xmlhdrlen);
                }
                // The root tag text is dropped from the record text, leaving only the declaration,
                // and the next tag is read as the real record start.
                grabsb.setLength(xmlhdrlen);
                startpos = getCurrentTagFilePos();
                // E.g. a root text "<cml>" of length 5 moves the start 6 bytes past the tag
                // position.
                if (s.equals(rootElement)) {
                    // the opening of the root element is not included
                    startpos += rootElementString.length() + 1;
                }
                startlineno = getLineCount();
                s = readNextTag(skip ? (StringBuilder) null : grabsb);
                beforeParsing = false;
            }
        }
        if (s == null) {
            return null;
        }
        // Reaching the root's end tag, when it is not self-closing, means no records are left.
        if ((rootElement != null) && s.equals(rootElement) && isTagClosing()
                && (!isTagSingle())) {
            return null;
        }
        // Skipping keeps the record-type flags current but collects no text.
        if (skip) {
            if (s.equalsIgnoreCase("MDocument")) {
                inputIsMrv = true;
                propertyRecord = false;
            } else if (s.equalsIgnoreCase("propertyList")) {
                propertyRecord = true;
            }
            skipTag(s, null);
            long endpos = getCurrentTagFilePos();
            return new MRecord(startpos, endpos, startlineno,
                    null, null, null);
        } else {
            MPropertyContainer props = new MPropertyContainer();
            if (s.equalsIgnoreCase("molecule") || s.equalsIgnoreCase(
                    "reaction")) {
                readMoleculeOrReaction(s, props, grabsb);
            } else if (s.equalsIgnoreCase("MDocument")) {
                inputIsMrv = true;
                propertyRecord = false;
                // A self-closing MDocument has no children to read.
                if (!getCurrentLine().startsWith("<MDocument/>")) {
                    readMDocument(props, grabsb);
                }
            } else if (s.equalsIgnoreCase("propertyList")) {
                propertyRecord = true;
            } else {
                skipTag(s, grabsb);
            }
            long endpos = getCurrentTagFilePos();
            // endRecord runs after the element is consumed, because it counts the record and
            // clears the line map.
            int[] map = endRecord();

            // skip empty lines from get.record string
            if ((grabsb.length() != 0)
                    && (grabsb.charAt(grabsb.length() - 1) != '\n')) {
                grabsb.append(inputStream.getLastEOL());
            }

            // x starts after the XML declaration and skips '\n' characters, so the returned text
            // drops both; e.g. with xmlhdrlen 40 and grabbed text going on as "\n<molecule", x
            // becomes 41.
            int x;
            for (x = xmlhdrlen; x < grabsb.length() &&
                    grabsb.charAt(x) == '\n'; x++) {
            }
            String recString;
            // If only newlines remain, everything after the declaration is kept.
            if (x < grabsb.length()) {
                recString = grabsb.substring(x);
            } else {
                recString = grabsb.substring(xmlhdrlen);
            }

            return new MRecord(startpos, endpos, startlineno, recString, props,
                    map, 0, moleculeName);
        }
    }

    /**
     * Reports mrv once any MDocument, MHead or propertyList marker has been seen, so the answer
     * can change while reading goes on.
     */
    public String getRecognizedFormat() {
        return inputIsMrv ? "mrv" : "cml";
    }

    /**
     * Rebuilds the document prefix: declaration, root opening tag, then header string and header
     * stream, each ended with the stream's last line end; without a root, a plain <cml> opening is
     * written to match getFooterAsString.
     */
    public String getHeaderAsString() {
        StringBuffer sb = new StringBuffer();
        String hdr = getGrabbedHeader();
        if (hdr != null) {
            sb.append(closeLine(hdr, inputStream.getLastEOL()));
        }
        if (rootElementString != null) {
            sb.append(closeLine(rootElementString, inputStream.getLastEOL()));
            if (header != null) {
                String mrvH = header.getString();
                if (mrvH != null) {
                    sb.append(closeLine(mrvH, inputStream.getLastEOL()));
                }
                if (header.getHeaderStream() != null) {
                    sb.append(closeLine(header.getHeaderStream().toString(), inputStream.getLastEOL()));
                }
            }
        } else {
            sb.append("<cml>" + inputStream.getLastEOL());
        }
        return sb.toString();
    }

    /**
     * Adds eol unless s already ends with it; null and empty strings come back unchanged.
     */
    private static String closeLine(String s, String eol) {
        return (s != null && s.length() > 0 && !s.endsWith(eol)) ? (s + eol)
                : s;
    }

    /**
     * Closes whichever opening tag getHeaderAsString wrote.
     */
    public String getFooterAsString() {
        return rootElement != null
                ? "</" + rootElement + ">" + inputStream.getLastEOL()
                : "</cml>" + inputStream.getLastEOL();
    }

    public String getOptions() {
        return importOptions;
    }

    /**
     * Reads the children of an MDocument up to its end tag, going into each MChemicalStruct and
     * grabbing every other element whole; self-closing tags are passed over and any other end tag
     * is invalid.
     */
    private void readMDocument(MPropertyContainer props, StringBuilder grabsb)
            throws MRecordParseException, IOException {
        String s;
        while ((s = readNextTag(grabsb)) != null) {
            if (s.equalsIgnoreCase("MDocument") && isTagClosing()
                    && !isTagSingle()) {
                return;
            }
            if (isTagClosing()) {
                if (isTagSingle()) {
                    continue;
                } else {
                    throw new MRecordParseException(getPosition(), "invalid XML");
                }
            }
            if (s.equalsIgnoreCase("MChemicalStruct")) {
                readMChemicalStruct(props, grabsb);
            } else {
                skipTag(s, grabsb);
            }
        }
    }

    /**
     * Same pattern one level down: molecule and reaction elements are parsed, and every other
     * element is grabbed whole.
     */
    private void readMChemicalStruct(MPropertyContainer props, StringBuilder grabsb)
            throws MRecordParseException, IOException {
        String s;
        while ((s = readNextTag(grabsb)) != null) {
            if (s.equalsIgnoreCase("MChemicalStruct") && isTagClosing()
                    && !isTagSingle()) {
                return;
            }
            if (isTagClosing()) {
                if (isTagSingle()) {
                    continue;
                } else {
                    throw new MRecordParseException(getPosition(), "invalid XML");
                }
            }
            if (s.equalsIgnoreCase("molecule") || s.equalsIgnoreCase("reaction")) {
                readMoleculeOrReaction(s, props, grabsb);
            } else {
                skipTag(s, grabsb);
            }
        }
    }

    /**
     * Consumes a molecule or reaction up to its matching end tag, grabbing its text, taking its
     * title as moleculeName, and parsing each non-empty propertyList into props instead of the
     * text.
     */
    private void readMoleculeOrReaction(String element,
            MPropertyContainer props, StringBuilder grabsb)
            throws MRecordParseException, IOException {

        String s;

        // Read before any further tag, so the attribute comes from the element's opening tag.
        moleculeName = getTagProperty("title");

        int prevgrablen = grabsb.length();

        while ((s = readNextTag(grabsb)) != null) {
            if (s.equalsIgnoreCase(element) && isTagClosing()
                    && !isTagSingle()) {
                return;
            }
            if (isTagClosing()) {
                if (!isTagSingle()) {
                    throw new MRecordParseException(getPosition(), "invalid XML");
                }
            } else if (s.equalsIgnoreCase("propertyList") && !isTagSingle()) {
                // Trimming back to the length before this tag removes the propertyList from the
                // record text, while its values go into props.
                grabsb.setLength(prevgrablen);
                readPropertyList(props);
            } else {
                skipTag(s, grabsb);
            }
            // Updated after every tag, so the next trim point is the end of the previous tag.
            prevgrablen = grabsb.length();
        }
    }

    /**
     * Reads property elements up to the propertyList end tag without grabbing text; other opened
     * elements are skipped whole and stray end tags are ignored.
     */
    protected void readPropertyList(MPropertyContainer props)
            throws MRecordParseException, IOException {
        String s;
        while ((s = readNextTag(null)) != null) {
            if (s.equalsIgnoreCase("property")) {
                if (!isTagClosing()) {
                    readProperty(s, props);
                }
                continue;
            }
            if (s.equalsIgnoreCase("propertyList") && isTagClosing()
                    && !isTagSingle()) {
                return;
            }
            if (!isTagClosing()) {
                skipTag(s, (StringBuilder) null);
            } // clean up <propertyList> and
        }    // <propertyList/>
    }

    /**
     * Key comes from dictRef, with a marvin: prefix cut, or else from title; the value comes from
     * a scalar or array at the outer level, and nested property elements are counted so that only
     * the matching end tag returns.
     */
    private void readProperty(String s, MPropertyContainer props)
            throws MRecordParseException, IOException {
        String key = getTagProperty("dictRef");
        if (key == null) {
            key = getTagProperty("title");
        } else {
            // Cuts seven characters, the length of "marvin:", e.g. "marvin:foo" becomes "foo".
            if (key.contains("marvin:")) {
                key = key.substring(7);
            }
        }
        // plevel is the property nesting depth and slevel the scalar/array depth; values are taken
        // only when slevel becomes 1.
        int plevel = 1;
        int slevel = 0;
        while ((s = readNextTag(null)) != null) {
            if (s.equalsIgnoreCase("property")) {
                if (isTagClosing()) {
                    if (--plevel == 0) {
                        return;
                    }
                } else {
                    plevel++;
                }
            } else if (s.equalsIgnoreCase("scalar")) {
                if (isTagClosing()) {
                    slevel--;
                    continue;
                }
                if (++slevel == 1) {
                    String v = readData(null);
                    String xsdtype = getTagProperty("dataType");
                    // Without a key the value is read and dropped.
                    if (key != null) {
                        try {
                            props.set(key, MPropHandler.stringToScalar(xsdtype, v));
                        } catch (Exception e) {
                            props.set(key, new MStringProp(v));
                            Logger.getLogger(CMLRecordReader.class.getName()).log(
                                    Level.WARNING, e.getMessage(), e);
                        }
                    }
                }
            } else if (s.equalsIgnoreCase("array")) {
                if (isTagClosing()) {
                    slevel--;
                } else if (++slevel == 1) {
                    String xsdtype = getTagProperty("dataType");
                    String delim = getTagProperty("delimiter");
                    // The delimiter's first character joins the data pieces, or a space when no
                    // delimiter is given.
                    char delimc = (delim == null || delim.length() == 0)
                            ? ' ' : delim.charAt(0);
                    Integer sizeo = getTagPropertyAsInteger("size");
                    // A missing size attribute gives -1.
                    int size = (sizeo != null) ? sizeo.intValue() : -1;
                    StringBuffer sb = new StringBuffer();
                    String v;
                    // Data pieces are read until an empty one, e.g. "1" and "2" with no delimiter
                    // become "1 2".
                    while ((v = readData(null)).length() != 0) {
                        if (sb.length() != 0) {
                            sb.append(delimc);
                        }
                        sb.append(v);
                    }
                    if (key != null) {
                        // When the delimiter attribute is absent, -1 is passed in place of a
                        // character.
                        props.set(key,
                                MPropHandler.stringToArray(xsdtype, sb.toString(), size,
                                delim != null ? delim.charAt(0) : -1));
                    }
                }
            }
        }
    }

    /**
     * If closing fails, the stream field is set to null, after which readLine returns null.
     */
    public void close() {
        PositionedInputStream is = inputStream;
        if (inputStream != null) {
            try {
                is.close();
            } catch (java.io.IOException ex) {
                inputStream = null;
            }
        }
    }

    public MRecordReader getEncapsulatedReader() {
        return null;
    }

    public MolInputStream getMolInputStream() {
        return (MolInputStream) inputStream;
    }

    public boolean isSeekable() {
        return inputStream.isSeekable();
    }

    public long getFilePointer() {
        return getCurrentTagFilePos();
    }

    public int getLineCount() {
        return inputStream.getLineCount();
    }

    /**
     * Moves the stream to byte p with line count lcount and sets the records-read count to k,
     * keeping getPosition in step with the new place.
     */
    public void seek(long p, int lcount, int k) throws IOException {
        inputStream.seek(p, lcount);
        recordCount = k;
    }

    public boolean isPropertyRecord() {
        return propertyRecord;
    }

    public int getRecordCount() {
        return recordCount;
    }

    /**
     * Record numbers are one-based: the record being read is recordCount + 1.
     */
    private MRecordReader.Position getPosition() {
        return new MRecordReader.Position(recordCount + 1, inputStream.getLineCount());
    }

    /**
     * On lines matching PATTERN, the character references &#32;, &#46; and &#48; are replaced by
     * backslash-u escape text for the same code points; the doubled backslashes in the replacement
     * give one literal backslash.
     */
    @Override
    protected String readLine() throws IOException {
        if (inputStream != null) {
            String s = super.readLine();
            if (s != null && PATTERN.matcher(s).matches()) {
                s = s.replaceAll("&#32;", "\\\\u0020");
                s = s.replaceAll("&#46;", "\\\\u002e");
                s = s.replaceAll("&#48;", "\\\\u0030");
            }
            return s;
        } else {
            return null;
        }
    }

    /**
     * Builds the line map for the record just finished: entry 0 is 0 and the rest are the stored
     * line counts, e.g. one stored count of 3 gives {0, 3}; it then clears the list and counts the
     * record.
     */
    protected int[] endRecord() {
        int n = lineNumberMap.size();
        int[] map = new int[n + 1];
        map[0] = 0;
        for (int i = 0; i < n; i++) {
            map[i + 1] = lineNumberMap.get(i);
        }
        lineNumberMap.clear();
        recordCount++;
        return map;
    }

    /**
     * Scans on from the current place for elements named like the first structure element and
     * returns their start and end byte offsets as consecutive pairs, adding each start line to
     * linenums when given; an I/O error ends the scan and the positions found so far are returned.
     */
    public LongVector detectRecordPositions(IntVector linenums) throws MolFormatException {
        int startlineno, endlineno;
        LongVector positions = new LongVector();
        try {
            String t, entityName;
            // If the root is itself a structure tag, its name is the entity to look for; otherwise
            // tags are read up to the first structure tag, after seeking past the header when the
            // stream allows it.
            if (isChemicalStructureTag(rootElement)) {
                entityName = rootElement;
            } else {
                if ((header != null) && (isSeekable())) {
                    seek(header.getEndPosition(), header.getEndLineCount(), 0);
                }
                t = null;
                // Runs until a structure tag comes or end of input gives null.
                do {
                    t = readNextTag((StringBuilder) null);
                } while (t != null && !isChemicalStructureTag(t));
                entityName = t;
            }

            String s = entityName;
            long endpos = -1;
            // Each sibling element is skipped whole; a parse error inside one is printed and the
            // scan goes on.
            while (s != null && !isTagClosing()) {
                long startpos = getCurrentTagFilePos();
                startlineno = getLineCount();
                try {
                    skipTag(s, (StringBuilder) null);
                } catch (MolFormatException mfex) {
                    mfex.printStackTrace();
                }
                endlineno = getLineCount();
                endpos = getCurrentTagFilePos() - 1;
                boolean store = false;
                // An element is stored only if it has the entity name and its start differs from
                // the last stored start, which sits at size-2 because entries come in pairs.
                if (s.equals(entityName) && (
                        positions.size() == 0
                        || positions.get(positions.size() - 2) != startpos)) {
                    store = true;
                }
                s = readNextTag((StringBuilder) null);
                if (store) {
                    long nextlineno = getLineCount();
                    // endpos is one byte before the position reached after the element, and is
                    // moved up by one when the next tag begins on the line where the element
                    // ended.
                    if (endlineno == nextlineno) {
                        endpos++;
                    }
                    positions.add(startpos);
                    positions.add(endpos);
                    if (linenums != null) {
                        linenums.add(startlineno);
                    }
                }
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        return positions;
    }

    public String getXmlDeclarationHeader() {
        return getGrabbedHeader();
    }

    public String getRootElement() {
        return rootElement;
    }

    /**
     * An empty property container is reported as null.
     */
    public MPropertyContainer getMarvinProperties() {
        if (header != null) {
            MPropertyContainer mpc = header.getPropertyContainer();
            if (mpc != null && mpc.size() > 0) {
                return mpc;
            }
        }
        return null;
    }
}
