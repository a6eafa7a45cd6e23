/*
 * Runs one document through a SAX parser chosen by content type (a plain-text parser, a simple XML
 * parser or the configured Tika parser), with this object as the content handler, and reports
 * chemical structures found in it. Character data is cut into position-tagged fragments and fed to
 * an Extractor; each hit it returns is decorated with page, section, position, context and
 * document metadata, then passed to EventHandler. Element events drive shared state: sentence
 * breaks flush buffered text, page and range counters switch text on or off, subscripts and styled
 * spans join fragments, and patent tags fill metadata and sections. Images go to structure
 * recognition, and embedded OLE objects, PNGs and raw bytes are read as molecules by an inner
 * extractor. run() wraps parse() and reports completion or failure through AsyncEventHandler; the
 * handler's counters and buffers are never reset after construction.
 */
package beldetia.naming.document;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.naming.document.osr.OSR;
import beldetia.naming.n2s.NameStandardizer;
import beldetia.naming.n2s.NameToStructure;
import beldetia.naming.n2s.Util;
import beldetia.naming.util.CArchive;
import beldetia.naming.util.IOUtils;
import beldetia.naming.util.TextUtils;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.poi.EmptyFileException;
import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.CloseShieldInputStream;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Office;
import org.apache.tika.metadata.Property;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.html.HtmlMapper;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Uses A SAX style parser to isolate chemical names, and performs name to structure translation.
 *
 * Both strict XHTML and XML and "SAX"-ed plain text (at which positions are important) is handled
 * by this
 */
public class TikaParser implements Runnable, ContentHandler {

    private static final Logger logger = LoggingUtil.getLogger(TikaParser.class);

    /**
     * Interface for handling hits
     */
    public interface EventHandler {
        /**
         * Call when a hit is found
         */
        void foundHit(Molecule hit);
    }

    /**
     * Interface for handling the end or failure of document processing
     */
    public interface AsyncEventHandler {
        /**
         * Call when we finished processing a document
         */
        void endOfDocument();

        /**
         * Notifies us that the processing has failed
         */
        void abort(Throwable t);
    }

    /**
     * Receives every hit that pushHit lets past the NameToStructure filters.
     */
    final EventHandler events;
    /**
     * Told once per run(): endOfDocument after a normal parse, abort with the cause otherwise.
     */
    final AsyncEventHandler asyncEvents;
    /**
     * Passed unchanged to the parser; getBytePos also reads its file pointer when it is a
     * PositionedInputStream.
     */
    private final InputStream document;
    /**
     * Shared with the parser. It is read for content type, resource name and page count, and the
     * patent handlers write title, patent ID, IPC, IPCR, assignees and inventors into it, which
     * storeMetadata later copies onto hits.
     */
    private final Metadata metadata;

    /**
     * Registers the embedded-document extractor, the HTML mapper, this handler and the options in
     * the ParseContext, so the parser and nested parsers can find them.
     */
    public TikaParser(InputStream document, Metadata metadata, EventHandler events, AsyncEventHandler asyncEvents, D2SOptions options) {
        this.document = document;
        this.metadata = metadata;
        this.events = events;
        this.asyncEvents = asyncEvents;
        this.options = options;
        // A single Extractor collects chunks and hits for the whole document; processAll drains it
        // at every sentence break.
        this.extractor = new Extractor(false, options);
        // With an inside tag configured, text stays ignored until startElement meets that tag, and
        // endElement switches it off again when the tag closes.
        if (options.getInsideTag() != null)
            ignoreText = true;

        // The context field is declared below, but field initialisers run before the constructor
        // body, so it already exists here.
        context.set(EmbeddedDocumentExtractor.class, new EmbeddedDocumentExtractorImpl());
        context.set(HtmlMapper.class, new D2SHtmlMapper());
        context.set(TikaParser.class, this);
        context.set(D2SOptions.class, options);
    }

    private final ParseContext context = new ParseContext();
    private final Extractor extractor;
    private final D2SOptions options;
    /**
     * Gates characters(). Page-range checks, the inside tag and endDocument set it.
     */
    private boolean ignoreText = false;
    /**
     * Incremented on each div with class "page", so the first page element gives 1.
     */
    int page = 0; // physical page (as seen by the PDF viewer).
    /**
     * True from a page div's start to the next div end outside pdf2htmlEx mode; pushHit adds the
     * "page" property only while it is set.
     */
    boolean insidePage = false;
    private Locator locator;
    /**
     * Its presence makes isText() true, which switches positions from the running counter to real
     * character offsets.
     */
    private ExtendedLocator extendedLocator; // non-null only if the document supports such stuff
    /**
     * Built once for the class and shared by every instance; embedded compressed streams reuse its
     * parser too.
     */
    private static final Tika tika = getTika();

    /**
     * Loads the Tika configuration from a classpath resource. If anything in that throws, it logs
     * a warning and falls back to a default Tika instance, so class initialisation does not fail.
     */
    static Tika getTika() {
        try {
            return new Tika(new TikaConfig(TikaParser.class.getResource("/beldetia/naming/document/d2s-tika-config.xml")));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to load custom tika config", e);
            return new Tika();
        }
    }

    /**
     * endOfDocument runs only when parse() returns normally. An Error is reported and then
     * rethrown; any other Throwable is reported through abort and swallowed.
     */
    @Override
    public void run() {
        try {
            parse();
            asyncEvents.endOfDocument();
        } catch (Error e) { // abort on Error
            asyncEvents.abort(e);
            throw e;
        } catch (Throwable t) {
            asyncEvents.abort(t);
        }
    }

    /**
     * Turns off stack-trace filling in NameToStructure for this thread during the parse, and the
     * finally block turns it back on even when the parser throws. The exact type text/plain
     * selects the text parser, application/xml or text/xml the XML parser, and anything else the
     * configured Tika parser.
     */
    void parse() throws IOException, SAXException, TikaException {
        NameToStructure.setFillingStackTracesOnCurrentThread(false);
        try {
            String type = metadata.get(Metadata.CONTENT_TYPE);
            final Parser parser;
            if ("text/plain".equals(type)) {
                parser = new D2STextParser();
            } else if ("application/xml".equals(type) || "text/xml".equals(type)) {
                parser = new TrivialXMLParser();
            } else {
                parser = tika.getParser();
            }
            parser.parse(document, this, metadata, context);
        } finally {
            NameToStructure.setFillingStackTracesOnCurrentThread(true);
        }
    }

    /**
     * Turns each pending Extractor hit into a decorated Molecule and reports it, then clears the
     * list so the next flush does not report any hit twice.
     */
    private void pushHits() {
        for (Extractor.Token t : extractor.hits) {
            Extractor.Hit hit = (Extractor.Hit) t;
            pushHit(createHit(hit));
        }
        extractor.hits.clear();
    }

    /**
     * Adds the page (only inside a page element), the section, a byte position (when enabled and
     * positive), document metadata (when enabled) and the document name, then asks
     * NameToStructure.failsFilters whether to drop the hit. The filter runs after the decoration,
     * so it sees these properties.
     */
    private void pushHit(Molecule hit) {
        if (insidePage) {
            hit.setPropertyObject("page", page);
        }
        if (section != null) {
            hit.setPropertyObject("section", section);
        }
        if (options.saveBytePosition) {
            long bytePos = getBytePos(hit);
            // getBytePos returns 0 when it has no position, so zero is treated as unknown and left
            // off.
            if (bytePos > 0) {
                hit.setPropertyObject("byte", bytePos);
            }
        }
        if (options.metadata) {
            storeMetadata(hit);
        }
        hit.setPropertyObject("document", getDocumentName());
        if (NameToStructure.failsFilters(hit, options.n2sOptions))
            // ignore this hit
            return;
        events.foundHit(hit);
    }

    /**
     * Date-typed properties are read as Date objects and the rest as strings. For XML documents
     * the strings have numeric HTML character references decoded. A missing value leaves the hit
     * unchanged.
     */
    private void add(Molecule hit, Property key, String as) {
        Object value;
        if (key.getPrimaryProperty().getValueType() == Property.ValueType.DATE) {
            value = metadata.getDate(key);
        } else {
            String stringValue = metadata.get(key);
            value = stringValue != null && isXML ? NameStandardizer.decodeHTMLNumeric(stringValue) : stringValue;
        }
        if (value != null) {
            hit.setPropertyObject(as, value);
        }
    }

    /**
     * String-keyed form of add, used for the patent fields that handleUSPTOText stores under plain
     * names.
     */
    private void add(Molecule hit, String key, String as) {
        String value = metadata.get(key);
        if (value != null) {
            if (isXML) {
                value = NameStandardizer.decodeHTMLNumeric(value);
            }
            hit.setPropertyObject(as, value);
        }
    }

    /**
     * If the hit has a "character" offset, the result is that offset plus the length of its
     * "text", for example 120 + 7 for "benzene" gives 127. Otherwise a PositionedInputStream's
     * file pointer is used. When the pointer sits at the stream end, it estimates page × length ÷
     * page count, so page 3 of 10 in a 50,000-byte stream gives 15,000. Without a page count or
     * when length() throws, the raw pointer is returned. For any other stream the result is 0.
     */
    private long getBytePos(Molecule hit) {
        Integer charPos = (Integer) hit.properties().getObject("character");
        if (charPos != null) {
            long res = charPos.longValue();
            String sourceText = Util.getProperty(hit, "text");
            if (sourceText != null) {
                res += sourceText.length();
            }
            return res;
        }
        if (document instanceof PositionedInputStream) {
            PositionedInputStream sin = (PositionedInputStream) document;
            long bytePos = sin.getFilePointer();
            try {
                long maxPos = sin.length();
                if (bytePos != maxPos) {
                    return bytePos;
                } else {
                    // at the end of the stream: try estimating a position from the page number
                    int numPages = getMaxPage();
                    // maxPos is a long, so page * maxPos is computed in long arithmetic before the
                    // division.
                    if (numPages <= 0) {
                        return bytePos; // give up
                    } else {
                        // make-up a position
                        return page * maxPos / numPages;
                    }
                }
            } catch (IOException e) {
                return bytePos;
            }
        }
        return 0;
    }

    /**
     * Tries Office.PAGE_COUNT first, then the XMP page-count key. Both missing or a non-numeric
     * value give 0, which getBytePos treats as unknown.
     */
    private int getMaxPage() {
        String value = metadata.get(Office.PAGE_COUNT);
        if (value == null) {
            value = metadata.get("xmpTPg:NPages");
        }
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Keeps the parser's locator for positions and logging. Only an ExtendedLocator supplies exact
     * character offsets.
     */
    @Override
    public void setDocumentLocator(Locator locator) {
        logger.finest("Document has Locator: " + locator.getClass());
        this.locator = locator;
        if (locator instanceof ExtendedLocator) {
            this.extendedLocator = (ExtendedLocator) locator;
        }
    }

    /**
     * Set in startDocument. It turns on numeric-entity decoding for metadata values and hit
     * contexts.
     */
    private boolean isXML = false;

    @Override
    public void startDocument() {
        String contentType = metadata.get("Content-Type");
        logger.fine("Starting processing document as " + contentType);
        // Only the exact content type application/xml turns decoding on.
        isXML = "application/xml".equals(contentType);
    }

    /**
     * Copies the title, authors, creation date and collected patent fields from metadata onto a
     * molecule under display names. Assignees and inventors arrive as newline-separated lists
     * built during parsing.
     */
    private void storeMetadata(Molecule m) {
        add(m, TikaCoreProperties.TITLE, "title");
        add(m, Office.AUTHOR, "author");
        add(m, Office.LAST_AUTHOR, "last author");
        add(m, Office.CREATION_DATE, "creation date");
        add(m, "patent ID", "patent ID");
        add(m, "IPC", "IPC");
        add(m, "IPCR", "IPCR");
        add(m, "assignees", "assignees"); // post-processed: all are appended
        add(m, "inventors", "inventors"); // post-processed: all are appended
    }

    /**
     * Flushes any text and hits still buffered, then blocks further text. With metadataMol it
     * emits an empty molecule that carries only the document metadata. The size check runs before
     * pushHit adds "document", so the marker is emitted only if at least one metadata field was
     * found.
     */
    @Override
    public void endDocument() {
        processAll();
        ignoreText = true; // ensure we don't process any text anymore
        if (options.metadataMol) {
            Molecule marker = new Molecule();
            marker.setComment("Metadata for the containing document");
            storeMetadata(marker);
            if (marker.properties().size()>0) {
                pushHit(marker);
            }
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
    }

    @Override
    public void endPrefixMapping(String prefix) {
    }

    /**
     * Stack of open element qNames: startElement pushes and endElement pops. tagPath matches
     * against its innermost entries.
     */
    private final List<String> currentTagPath = new ArrayList<>();
    /**
     * Set by a pdf2htmlEx span whose class starts with "_ ". When the span ends, it grants one
     * join so the text after it continues the previous fragment.
     */
    private boolean inSpanEmptySoFar = false;
    /**
     * Number of upcoming pushText calls that join the previous fragment whatever their position.
     * Each pushText call decrements it, so it can go negative, and only values above zero matter.
     */
    private int zeroWidthSeparators = 0;
    /**
     * Nesting depth inside a span of class d2sCS when documentAnnotator is on. characters() drops
     * all text while it is above zero.
     */
    private int ignoreDoubleAnnotationSpanLevel = 0;
    /**
     * processImg skips images carrying an attribute of this name.
     */
    public static final String KNOWN_STRUCTURE = "known";

    /**
     * The element is pushed onto the path first, so tagPath sees it. A sentence break flushes
     * buffered text before the page and section change, so the flushed hits keep the earlier page
     * and section.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        currentTagPath.add(qName);
        if (breaks(qName, atts)) {
            processAll();
        }
        // Without real character offsets, each start tag (and each end tag in endElement) counts
        // as one position.
        if (!isText()) {
            charPosition++;
        }
        // The page range is 1-based and inclusive. With startPage 2 and endPage 3, pages 2 and 3
        // are processed and pages 1 and 4 are ignored.
        if (isPageElement(qName, atts)) {
            page++;
            insidePage = true;
            if ((page >= options.startPage) && (page <= options.endPage)) {
                ignoreText = false;
                logger.fine("Processing page " + page);
            } else {
                ignoreText = true;
            }
        }
        if ("d2s:ocr".equals(qName)) {
            inOCR = true;
        }
        // Matched without regard to case. equalsIgnoreCase(null) is false, so this does nothing
        // when no inside tag is configured.
        if ((ignoreText) && (qName.equalsIgnoreCase(options.getInsideTag()))) {
            ignoreText = false;
        }
        // Opening and closing sub or sup each grant one join. In "H", <sub>"2"</sub>, "O", the
        // fragments join into "H₂O" because "H" was held back as previousText.
        if ("sub".equals(qName)) {
            inSub = true;
            zeroWidthSeparators = 1;
        }
        if ("sup".equals(qName)) {
            inSup = true;
            zeroWidthSeparators = 1;
        }
        // In pdf2htmlEx output, a class starting with "_ " marks a spacer span, and classes
        // starting with "ff" or "fc" grant two joins, so styled runs stay in one fragment.
        if ("span".equals(qName) && options.pdf2htmlEx) {
            String klass = atts.getValue("class");
            if (klass != null) {
                if (klass.startsWith("_ ")) {
                    inSpanEmptySoFar = true;
                } else if (klass.startsWith("ff") || klass.startsWith("fc")) {
                    zeroWidthSeparators = 2;
                }
            }
        }
        // A d2sCS span starts the ignored region. Nested spans inside it raise the depth, so only
        // the matching end tag closes the region again.
        if (options.documentAnnotator && "span".equals(qName)) {
            if (ignoreDoubleAnnotationSpanLevel > 0) {
                ignoreDoubleAnnotationSpanLevel++;
            } else if ("d2sCS".equals(atts.getValue("class"))) {
                ignoreDoubleAnnotationSpanLevel = 1;
            }
        }
        // processImg flushes the pending text before any recognition runs.
        if ("img".equals(qName)) {
            processImg(atts);
        }
        // A div carrying data-page-no marks a pdf2htmlEX page, and its preprocessed recognition
        // results are emitted here.
        if ("div".equals(qName)) {
            String pageName = atts.getValue("data-page-no");
            if (pageName != null) {
                // the page number attribute is hexadecimal
                int page = Integer.parseInt(pageName, 16);
                processPagePDF2HTML(atts, page);
            }
        }
        // recognition of tags relevant when processing patents XMLs:
        if ("us-patent-grant".equals(qName) || "us-patent-application".equals(qName) || "patent-application-publication".equals(qName) || "patent-document".equals(qName)) {
            // Once set, the US patent mode stays on for the rest of the document, and
            // handleUSPTOText runs for every text event.
            isUSPatent = true;
        }
        if ("cn-patent-document".equals(qName)) {
            isCNPatent = true;
        }
        // A chemistry element's num attribute names a linked structure file. A loaded structure
        // gets an empty name and its input format as "type".
        if (isUSPatent) {
            if (tagPath("chemistry")) {
                String num = atts.getValue("num");
                Molecule m = loadPatentCDX(num);
                if (m != null) {
                    m.setName("");
                    m.properties().setObject("type", m.getInputFormat());
                    pushHit(m);
                }
            }
            if (tagPath("abstract") || tagPath("subdoc-abstract"))
            {
                section = "abstract";
            }
            if (tagPath("citation")) {
                section = "citation";
            }
            if (tagPath("description") || tagPath("subdoc-description"))
            {
                section = "description";
            }
            // The num attribute is preferred over id, and both are reduced to their trailing
            // number, so "CLM-00012" gives the section "claim 12". With neither attribute the
            // section is just "claims".
            if (tagPath("claim")) {
                String claimNumberString = atts.getValue("num"); // num= attribute
                String claimIDString = atts.getValue("id"); // id= attribute, used when num= is missing
                if (claimNumberString != null) {
                    section = "claim " + prettifyClaimNumber(claimNumberString);
                } else if (claimIDString != null) {
                    section = "claim " + prettifyClaimNumber(claimIDString);
                } else {
                    section = "claims";
                }
            }
        }
    }

    /**
     * Returns without recognition when OSR is disabled, the image is marked known, it has no src,
     * the src starts with "embedded:", or the file cannot be resolved or does not exist. An
     * IOException is logged, and an InterruptedException becomes a StopD2SException that stops
     * processing.
     */
    private void processImg(Attributes atts) {
        processAll();
        if (!OSR.isOSREnabled(options)) {
            return;
        }

        if (atts.getValue("known") != null) {
            return;
        }
        String src = atts.getValue("src");
        if (src == null) {
            return;
        }
        if (src.startsWith("embedded:")) {
            return; // this will be read by the embedded document parser, do not run OSR on it!
        }
        try {
            File directory = getDocumentDirectory();
            File image = HTMLUtil.readImageFromImgSrc(src, directory);
            if (image == null) {
                return;
            }
            if (!image.exists()) {
                logger.warning("Skipping non-existing image: " + image);
                return;
            }
            List<Molecule> mols = OSR.process(image, options);
            // The image's class attribute is passed on only in pdf2htmlEx mode, where it ends up
            // in IMG_CLASS.
            String imgClass = options.pdf2htmlEx? atts.getValue("class") : null;
            processMolsFromOSR(mols, imgClass);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed processing img element", e);
        } catch (InterruptedException e) {
            throw new D2SImporter.StopD2SException(e);
        }
    }

    /**
     * Picks the preprocessed recognition results whose PAGE.NUMBER equals the decimal page number.
     * An acyclic structure is dropped when it is less than 10% of the image width or 5% of its
     * height; for example, WIDTH 80 over IMAGE.WIDTH 1000 is 0.08, so it goes. Ring structures are
     * always kept.
     */
    private void processPagePDF2HTML(Attributes atts, int page) {
        // we handle results one page a time
        if (options.preprocessedOSRResults == null) {
            return;
        }
        List<Molecule> molsOnThisPage = new ArrayList<>(options.preprocessedOSRResults.size());
        for (Molecule m : options.preprocessedOSRResults) {
            if (!Integer.toString(page).equals(String.valueOf(m.getPropertyObject("PAGE.NUMBER")))) continue;
            // All four size properties must hold integer text. A missing one reaches parseInt as
            // "null" and throws NumberFormatException.
            double wRatio = (double) getIntProperty(m, "WIDTH") / getIntProperty(m, "IMAGE.WIDTH");
            double hRatio = (double) getIntProperty(m, "HEIGHT") / getIntProperty(m, "IMAGE.HEIGHT");
            // skip small acyclic structures
            if (!isCyclic(m) && (hRatio < 0.05 || wRatio < 0.1)) continue;
            molsOnThisPage.add(m);
        }
        processMolsFromOSR(molsOnThisPage);
    }

    private static int getIntProperty(Molecule m, String property) {
        return Integer.parseInt(String.valueOf(m.getPropertyObject(property)));
    }

    /**
     * A non-empty ring set from getCSSR counts as cyclic.
     */
    private boolean isCyclic(Molecule m) {
        return m.getCSSR().length>0;
    }

    /**
     * Comes from the resourceName metadata and may be null.
     */
    String getDocumentName() {
        return metadata.get("resourceName");
    }

    /**
     * options.directory takes precedence. Otherwise it is the parent of the resource name, which
     * is null both when there is no name and when the name has no directory part.
     */
    private File getDocumentDirectory() {
        if (options.directory != null) {
            return options.directory;
        }
        String document = getDocumentName();
        if (document == null) {
            return null;
        }
        File docFile = new File(document);
        return docFile.getParentFile();
    }

    /**
     * pdf2htmlEx divs never break a sentence. Otherwise the element name breaks one, or a span
     * breaks one when its class attribute names a breaking element.
     */
    private boolean breaks(String qName, Attributes atts) {
        if (options.pdf2htmlEx && "div".equals(qName)) {
            // divs do not break sentences in pdf2htmlEX output
            return false;
        }
        if (breaks(qName)) {
            return true;
        }
        if (qName.equals("span")) {
            String klass = atts.getValue("class");
            if (klass != null) {
                if (breaks(klass)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * HTMLUtil decides for HTML names, receiving whether paragraph breaks are enabled, and "sdf"
     * always breaks.
     */
    private boolean breaks(String qName) {
        return HTMLUtil.breaksSentences(qName, !options.noParaBreak)
                || "sdf".equals(qName);
    }

    /**
     * Walks back over the trailing digits, remembering the leftmost non-zero one, so leading zeros
     * are dropped: "0010" gives "10". A string with no trailing digits, or only zeros, gives "".
     */
    private String prettifyClaimNumber(String claimNumberString) {
        int start = claimNumberString.length();
        int best = start;
        while (start > 0 && claimNumberString.charAt(start-1) >= '0' && claimNumberString.charAt(start-1) <= '9') {
            start--;
            if (claimNumberString.charAt(start) != '0') {
                best = start;
            }
        }
        return claimNumberString.substring(best);
    }

    /**
     * Created on the first chemistry element with the patent ID and resource name present at that
     * moment; later metadata changes do not reach it. A failed load is logged and yields null.
     */
    private PatentCDXLoader patentCDXLoader = null;
    private Molecule loadPatentCDX(String num) {
        if (patentCDXLoader == null) {
            patentCDXLoader = new PatentCDXLoader(metadata.get("patent ID"), metadata.get("resourceName"));
        }
        try {
            return patentCDXLoader.loadCDX(num);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failure to load CDX file linked from patent", e);
            return null;
        }
    }

    /**
     * The order matters. The held-back fragment goes in first so the extractor sees it, the
     * extractor finishes, and hits are built while contextText still holds their surroundings.
     * Only then is the context buffer emptied.
     */
    private void processAll() {
        pushPreviousText();
        extractor.processAll();
        pushHits();
        clearContext();
    }

    /**
     * Only div elements whose class attribute is exactly "page" count.
     */
    private boolean isPageElement(String qName, Attributes atts) {
        return "div".equals(qName) && "page".equals(atts.getValue("class"));
    }

    /**
     * True between d2s:ocr start and end tags; with ocrOnly set, characters() accepts text only
     * while it is set.
     */
    private boolean inOCR = false;
    private boolean inSub = false;
    private boolean inSup = false;
    private boolean isUSPatent = false;
    private boolean isCNPatent = false;
    /**
     * Label added to hits. The patent handlers set it, and the end of a patent section element
     * clears it after a flush.
     */
    private String section = null;

    /**
     * Pops the innermost path entry without checking that its name matches. The end of an OCR
     * block flushes. A div end pushes only the pending fragment in pdf2htmlEx mode; otherwise it
     * flushes everything and leaves the page. The inside tag's end stops text again. A patent
     * section's end flushes before clearing section, so its hits keep the label.
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
        if (!isText()) {
            charPosition++;
        }
        if (!currentTagPath.isEmpty()) {
            currentTagPath.remove(currentTagPath.size() - 1);
        }
        if ("d2s:ocr".equals(qName)) {
            inOCR = false;
            processAll();
        }
        if (inSub && "sub".equals(qName)) {
            inSub = false;
            zeroWidthSeparators = 1;
        }
        if (inSup && "sup".equals(qName)) {
            inSup = false;
            zeroWidthSeparators = 1;
        }
        if ("span".equals(qName)) {
            if (inSpanEmptySoFar) {
                zeroWidthSeparators = 1;
            }
            inSpanEmptySoFar = false;
            if (ignoreDoubleAnnotationSpanLevel > 0) {
                ignoreDoubleAnnotationSpanLevel--;
            }
        }
        if ("div".equals(qName)) {
            // page element: clear context
            if (options.pdf2htmlEx) {
                pushPreviousText();
            } else {
                processAll();
                insidePage = false;
            }
        }
        if (qName.equalsIgnoreCase(options.getInsideTag())) {
            ignoreText = true;
        }
        if (isUSPatent && (
                qName.equals("claim") || qName.equals("description") || qName.equals("abstract") ||
                qName.equals("invention-title") || qName.equals("title-of-invention") ||
                qName.equals("citation"))) {
            processAll();
            section = null;
        }
    }

    /**
     * True when the given names equal the innermost open elements in order. With the path ending
     * publication-reference, document-id, country, ("document-id", "country") matches but
     * ("country", "document-id") does not.
     */
    private boolean tagPath(String... path) {
            if (path.length > currentTagPath.size()) {
                return false;
            }
            int start = currentTagPath.size() - path.length;
            for (int i = path.length; --i >= 0; ) {
                if (!path[i].equals(currentTagPath.get(start + i))) {
                    return false;
                }
            }
            return true;
        }

    /**
     * 1-based running position, used when the locator gives no character offset. Tags add one each
     * and text adds its length.
     */
    private int charPosition = 1;

    /**
     * Property keys set on recognised structures: the image's class, and in documentAnnotator mode
     * the first and last structure of one image.
     */
    public static final String IMG_CLASS = "IMG_CLASS";
    public static final String IMG_FIRST = "IMG_FIRST";
    public static final String IMG_LAST = "IMG_LAST";

    /**
     * Drops text that is ignored, empty, inside an annotation span, disabled, or outside OCR when
     * ocrOnly is set. It then converts subscript or superscript characters, lets the patent
     * handlers record metadata, pushes the text, and reports any hits found so far.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        if (ignoreText || length == 0 || ignoreDoubleAnnotationSpanLevel > 0) {
            return;
        }
        if (!options.enableText) {
            return;
        }
        if (options.ocrOnly && !inOCR) {
            return;
        }
        String text = new String(ch, start, length);
        // The String forms convert a copy, so the rest of the caller's buffer is left alone.
        if (inSub) {
            text = TextUtils.convertToSubscript(text);
        } else if (inSup) {
            text = TextUtils.convertToSuperscript(text);
        }
        if (isUSPatent) {
            // The return value only stops further field checks inside the handler; the text is
            // still pushed below.
            handleUSPTOText(length, text);
        }
        if (isCNPatent) {
            handleCNPatentText(length, text);

        }
        pushText(text);
        pushHits();
    }

    /**
     * Matches the innermost tags against known patent fields and stores them in metadata. A return
     * of true skips the remaining checks for this text, either when a field arrives before the one
     * it extends or after a table-number flush.
     */
    private boolean handleUSPTOText(int length, String text) {
        if (tagPath("invention-title") || tagPath("title-of-invention")) {
            section = "title";
            metadata.set(TikaCoreProperties.TITLE, text);
        }
        // The patent ID starts with the country and gains "-"-separated number, kind and date
        // parts as they arrive; country "US", number "1234567" and kind "B2" give "US-1234567-B2".
        if (tagPath("publication-reference", "document-id", "country")) {
            metadata.set("patent ID", text);
        }
        if (tagPath("publication-reference", "document-id", "doc-number")) {
            metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
        }
        if (tagPath("publication-reference", "document-id", "kind")) {
            metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
        }
        if (tagPath("publication-reference", "document-id", "date")) {
            metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
        }
        // The older bibliographic layout puts "US-" before the document number, then appends the
        // kind code and document date.
        if (tagPath("subdoc-bibliographic-information", "document-id", "doc-number")) {
            metadata.set("patent ID", "US-" + text);
        }
        if (tagPath("subdoc-bibliographic-information", "document-id", "kind-code")) {
            metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
        }
        if (tagPath("subdoc-bibliographic-information", "document-id", "document-date")) {
            metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
        }
        // Primary and secondary IPC values end up one per line in a single string.
        if (tagPath("classification-ipc", "classification-ipc-primary", "ipc")) {
            // multiple values are appended
            String ipc = metadata.get("IPC");
            if (ipc == null) {
                ipc = "";
            } else {
                ipc += "\n";
            }
            ipc += text;
            metadata.set("IPC", ipc);
        }
        if (tagPath("classification-ipc", "classification-ipc-secondary", "ipc")) {
            // multiple values allowed
            String ipc = metadata.get("IPC");
            if (ipc == null) {
                ipc = "";
            } else {
                ipc += "\n";
            }
            ipc += text;
            metadata.set("IPC", ipc);
        }
        // The text form adds its own line. A section starts a new line that class, subclass, main
        // group (after a space) and subgroup (after a slash) extend: "C", "07", "D", "213", "56"
        // gives "C07D 213/56".
        if (tagPath("classification-ipcr", "text")) {
            // text version
            String ipcr = metadata.get("IPCR");
            if (ipcr == null) {
                ipcr = "";
            } else {
                ipcr += "\n";
            }
            ipcr += text;
            metadata.set("IPCR", ipcr);
        }
        if (tagPath("classification-ipcr", "section")) {
            String ipcr = metadata.get("IPCR");
            if (ipcr == null) {
                ipcr = "";
            } else {
                ipcr += "\n";
            }
            ipcr += text;
            metadata.set("IPCR", ipcr);
        }
        // Class and later parts need a line to extend, so they are skipped until a section has
        // arrived.
        if (tagPath("classification-ipcr", "class")) {
            String ipcr = metadata.get("IPCR");
            if (ipcr == null) {
                return true; // we need the section before
            }
            ipcr += text;
            metadata.set("IPCR", ipcr);
        }
        if (tagPath("classification-ipcr", "subclass")) {
            String ipcr = metadata.get("IPCR");
            if (ipcr == null) {
                return true; // we need the section before
            }
            ipcr += text;
            metadata.set("IPCR", ipcr);
        }
        if (tagPath("classification-ipcr", "main-group")) {
            String ipcr = metadata.get("IPCR");
            if (ipcr == null) {
                return true; // we need the section before
            }
            ipcr += " " + text;
            metadata.set("IPCR", ipcr);
        }
        if (tagPath("classification-ipcr", "subgroup")) {
            String ipcr = metadata.get("IPCR");
            if (ipcr == null) {
                return true; // we need the section before
            }
            ipcr += "/" + text;
            metadata.set("IPCR", ipcr);
        }
        // An organisation or last name starts a new assignee line. A first name follows after a
        // comma, and city and country are wrapped in parentheses, giving lines of the form "NAME,
        // FIRST (CITY, CC)".
        if (tagPath("assignees", "assignee", "addressbook", "orgname")) {
            answignee(length, text);
        }
        if (tagPath("assignees", "assignee", "orgname")) {
            answignee(length, text);
        }
        if (tagPath("assignees", "assignee", "addressbook", "last-name")) {
            answignee(length, text);
        }
        if (tagPath("assignees", "assignee", "addressbook", "first-name")) {
            String assignees = metadata.get("assignees");
            if (assignees == null) {
                return true; // we need the last-name before
            }
            assignees += ", " + text;
            metadata.set("assignees", assignees);
        }
        if (tagPath("assignees", "assignee", "addressbook", "address", "city")) {
            String assignees = metadata.get("assignees");
            if (assignees == null) {
                return true; // we need the name before
            }
            assignees += " (" + text;
            metadata.set("assignees", assignees);
        }
        if (tagPath("assignees", "assignee", "addressbook", "address", "country")) {
            String assignees = metadata.get("assignees");
            if (assignees == null) {
                return true; // we need the city before
            }
            assignees += ", " + text + ")";
            metadata.set("assignees", assignees);
        }
        // Applicant organisations are added to the same assignees list with the same city and
        // country layout.
        if (tagPath("us-applicant", "addressbook", "orgname")) {
            answignee(length, text);
        }
        if (tagPath("us-applicant", "addressbook", "address", "city")) {
            String assignees = metadata.get("assignees");
            if (assignees == null) {
                return true; // we need the name before
            }
            assignees += " (" + text;
            metadata.set("assignees", assignees);
        }
        if (tagPath("us-applicant", "addressbook", "address", "country")) {
            String assignees = metadata.get("assignees");
            if (assignees == null) {
                return true; // we need the city before
            }
            assignees += ", " + text + ")";
            metadata.set("assignees", assignees);
        }
        // The given name starts a new inventor line, middle and family names follow after spaces,
        // and US residence city, state and country code follow after commas.
        if (tagPath("inventors", "first-named-inventor", "name", "given-name")) {
            inventors(length, text);
        }
        if (tagPath("inventors", "first-named-inventor", "name", "middle-name")) {
            String inventors = metadata.get("inventors");
            if (inventors == null) {
                inventors = "";
            } else {
                inventors += " ";
            }
            inventors += text;
            metadata.set("inventors", inventors);
        }
        if (tagPath("inventors", "first-named-inventor", "name", "family-name")) {
            String inventors = metadata.get("inventors");
            if (inventors == null) {
                inventors = "";
            } else {
                inventors += " ";
            }
            inventors += text;
            metadata.set("inventors", inventors);
        }
        if (tagPath("inventors", "first-named-inventor", "residence", "residence-us", "city")) {
            String inventors = metadata.get("inventors");
            if (inventors == null) {
                inventors = "";
            } else {
                inventors += ", ";
            }
            inventors += text;
            metadata.set("inventors", inventors);
        }
        if (tagPath("inventors", "first-named-inventor", "residence", "residence-us", "state")) {
            String inventors = metadata.get("inventors");
            if (inventors == null) {
                inventors = "";
            } else {
                inventors += ", ";
            }
            inventors += text;
            metadata.set("inventors", inventors);
        }
        if (tagPath("inventors", "first-named-inventor", "residence", "residence-us", "country-code")) {
            String inventors = metadata.get("inventors");
            if (inventors == null) {
                inventors = "";
            } else {
                inventors += ", ";
            }
            inventors += text;
            metadata.set("inventors", inventors);
        }
        // For applicants, the last name starts an inventor line, the first name follows after a
        // comma, and the address goes in parentheses.
        if (tagPath("applicants", "applicant", "addressbook", "last-name")) {
            inventorsX(text);
        }
        if (tagPath("applicants", "applicant", "addressbook", "first-name")) {
            String inventors = metadata.get("inventors");
            if (inventors == null) {
                return true; // we need the last-name before
            }
            inventors += ", ";
            inventors += text;
            metadata.set("inventors", inventors);
        }
        if (tagPath("applicants", "applicant", "addressbook", "address", "city")) {
            String inventors = metadata.get("inventors");
            if (inventors == null) {
                return true; // we need the name before
            }
            inventors += " (" + text;
            metadata.set("inventors", inventors);
        }
        if (tagPath("applicants", "applicant", "addressbook", "address", "country")) {
            String inventors = metadata.get("inventors");
            if (inventors == null) {
                return true; // we need the city before
            }
            inventors += ", " + text + ")";
            metadata.set("inventors", inventors);
        }
        // short numbers in table entries end the current chunk
        if (tagPath("entry") && length <= 4 && TextUtils.isNumber(text)) {
            processAll();
            return true;
        }
        return false;
    }

    /**
     * Appends text as a new line of the inventors metadata, creating the value on first use.
     */
    private void inventors(int length, String text) {
        String inventors = metadata.get("inventors");
        if (inventors == null) {
            inventors = "";
        } else {
            inventors += "\n";
        }
        inventors += text;
        metadata.set("inventors", inventors);
    }

    /**
     * Same newline append for applicant last names.
     */
    private void inventorsX(String text) {
        String inventors = metadata.get("inventors");
        if (inventors == null) {
            inventors = "";
        } else {
            inventors += "\n";
        }
        inventors += text;
        metadata.set("inventors", inventors);
    }

    /**
     * Appends text as a new line of the assignees metadata, creating the value on first use.
     */
    private void answignee(int length, String text) {
        String assignees = metadata.get("assignees");
        if (assignees == null) {
            assignees = "";
        } else {
            assignees += "\n";
        }
        assignees += text;
        metadata.set("assignees", assignees);
    }

    /**
     * For Chinese patent XML, sets the title or description section, builds the patent ID from the
     * cn-publication-reference parts in the US scheme, and appends main classifications to IPC one
     * per line.
     */
    private void handleCNPatentText(int length, String text) {
        if (tagPath("invention-title")) {
            section = "title";
            metadata.set(TikaCoreProperties.TITLE, text);
        } else if (tagPath("disclosure")) {
            section = "description";
        }
        if (tagPath("cn-publication-reference", "document-id", "country")) {
            metadata.set("patent ID", text);
        }
        if (tagPath("cn-publication-reference", "document-id", "doc-number")) {
            metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
        }
        if (tagPath("cn-publication-reference", "document-id", "kind")) {
            metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
        }
        if (tagPath("cn-publication-reference", "document-id", "date")) {
            metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
        }
        if (tagPath("classification-ipc", "main-classification")) {
            // multiple values are appended
            String ipc = metadata.get("IPC");
            if (ipc == null) {
                ipc = "";
            } else {
                ipc += "\n";
            }
            ipc += text;
            metadata.set("IPC", ipc);
        }
    }

    /**
     * Entry point without an image class, used for preprocessed page results.
     */
    void processMolsFromOSR(List<Molecule> mols) {
        processMolsFromOSR(mols, null);
    }

    /**
     * Drops structures that OSR.looksBad rejects, marks the rest as type "OSR", positions them,
     * and reports them in order. In documentAnnotator mode, with three structures from one image
     * the first gets IMG_FIRST and the third IMG_LAST, and only the third counts as final for
     * setLocation.
     */
    private void processMolsFromOSR(List<Molecule> mols, String imgClass) {
        if (mols == null) {
            return;
        }
        mols = filterOut(mols);
        for (int i=0;i<mols.size();i++) {
            Molecule m = mols.get(i);

            m.properties().setString("type", "OSR");
            boolean intermediateImage = options.documentAnnotator && i+1 != mols.size();
            setLocation(m, intermediateImage, options.pdf2htmlEx);
            if (imgClass != null) {
                m.properties().setString(IMG_CLASS, imgClass);
            }
            if (options.documentAnnotator && i == 0) {
                m.properties().setString(IMG_FIRST, "true");
            }
            if (options.documentAnnotator && i+1 == mols.size()) {
                m.properties().setString(IMG_LAST, "true");
            }
            pushHit(m);
        }
    }

    /**
     * With an ExtendedLocator2, pdf2htmlEx mode stores the locator's end offset plus one as
     * "character". Otherwise it stores the start offset, plus an "end" only for the final
     * structure. Without that locator it uses getCharacterLocation, if it has one.
     */
    private void setLocation(Molecule m, boolean intermediateImage, boolean pdf2htmlEx) {
        if (locator instanceof ExtendedLocator.ExtendedLocator2) {
            ExtendedLocator.ExtendedLocator2 loc = (ExtendedLocator.ExtendedLocator2)locator;
            if (pdf2htmlEx) {
                // add 1 for java substring compatibility
                m.properties().setObject("character", loc.getCharacterOffsetEnd()+1);
            } else {
                m.properties().setObject("character", loc.getCharacterOffsetStart());
                if (!intermediateImage) {
                    m.properties().setObject("end", loc.getCharacterOffsetEnd()+1);
                }
            }
            return;
        }
        Integer location = getCharacterLocation();
        if (location != null) {
            m.properties().setObject("character", location);
        }
    }

    private boolean filterOut(Molecule m) {
        return OSR.looksBad(m, options);
    }

    /**
     * Builds a new list, so the caller's list is left as it was.
     */
    private List<Molecule> filterOut(List<Molecule> m) {
        return m.stream().filter(mol -> !filterOut(mol)).collect(Collectors.toList());
    }

    /**
     * pdfboxCharPos forces plain-text positioning. Otherwise the Content-Type must start with
     * text/plain.
     */
    private boolean isPlainText() {
        if (options.pdfboxCharPos) return true;
        return metadata.get("Content-Type").startsWith("text/plain");
    }

    /**
     * Character positions are exact when an extended locator exists or the text is plain. Only
     * then do hits get "character" and "end", and tags stop advancing charPosition.
     */
    private boolean isText() {
        return extendedLocator != null || isPlainText();
    }

    /**
     * Plain text takes its start from the running counter and advances it. Otherwise the locator's
     * end offset minus the text length gives the start, for example end 250 and "ethanol" give
     * 243. Without a locator offset it falls back to the counter.
     */
    private void pushText(String text) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Got text: '" + text + "' at location " + display(locator));
        }
        if (isPlainText()) {
            // charPosition=1 initially
            pushText(text, charPosition);
            charPosition += text.length();
        } else {
            if (locator != null) {
                Integer location = getCharacterLocation();
                if (location != null) {
                    pushText(text, location - text.length());
                    return;
                }
            }
            pushText(text, charPosition);
            charPosition += text.length();
        }
    }

    private Integer getCharacterLocation() {
        if (extendedLocator != null) {
            return extendedLocator.getCharacterOffsetEnd();
        }
        if (locator != null && locator.getLineNumber() == 0 && locator.getColumnNumber() > 0) {
            // line 0 with a positive column: the column holds the character position
            return locator.getColumnNumber();
        }
        return null;
    }

    /**
     * Sends the held-back trailing fragment on with its stored range and forgets it.
     */
    private void pushPreviousText() {
        if (previousText == null) {
            return;
        }
        pushReadyText(previousText, previousStartPos, previousEndPos);
        previousText = null;
    }

    /**
     * Joins the new text to the held-back fragment when it starts where that fragment ends, or
     * when a join was granted; otherwise the old fragment is flushed first. The trailing word is
     * then held back, since a name may continue in the next call. Previous "2-meth" at 10 plus "yl
     * propane" at 16 gives "2-methyl propane" at 10; "propane" is held back at 19–26 and "2-methyl
     * " is pushed as 10–19.
     */
    private void pushText(String text, int pos) {
        int endPos = pos+text.length();
        if (previousText != null) {
            if (pos == previousStartPos + previousText.length() || zeroWidthSeparators>0) {
                // concatenate with previous text, it is contiguous with this one
                text = previousText + text;
                pos = previousStartPos;
            } else {
                // the positions do not match: previous chunk is complete
                pushPreviousText();
            }
            previousText = null;
        }
        // The decrement happens on every call, so each granted join covers only the next call.
        zeroWidthSeparators--;

        int end = text.length();
        while (end > 0 && !Extractor.isWhitespace(text.charAt(end-1))) {
            end--;
        }
        if (end < text.length()) { // does not end in whitespace
            previousText = text.substring(end);
            text = text.substring(0, end);
            if (end == 0) { // add to previous text
                previousStartPos = pos+text.length(); // = pos
                previousEndPos = endPos;
                return;
            }
            previousStartPos = endPos-previousText.length();
            previousEndPos = endPos;
            // pos and endPos cut
            endPos -= previousText.length();
        }

        pushReadyText(text, pos, endPos);
    }

    /**
     * Pads contextText with spaces until its end reaches startPos, so buffer index plus
     * contextTextStart stays equal to the character position. It then appends the text and trims
     * the front to text length + 2 × contextRadius + 1000 characters before giving the chunk to
     * the extractor. With radius 50 and a 20-character chunk, 1120 characters are kept.
     */
    private void pushReadyText(String text, int startPos, int endPos) {
        while (contextTextStart + contextText.length() < startPos) {
            contextText.append(' ');
        }
        contextText.append(text);
        // keep enough text for calculating the context of hits
        int keepAtLeast = text.length() + options.contextRadius*2 + 1000;
        int toCut = contextText.length() - keepAtLeast;
        if (toCut > 0) {
            contextText.delete(0, toCut);
            contextTextStart += toCut;
        }
        extractor.putChunk(text, startPos, endPos);
    }

    /**
     * Advances the start past the discarded text, so positions still line up after the buffer is
     * emptied.
     */
    private void clearContext() {
        contextTextStart += contextText.length();
        contextText.setLength(0);
    }

    private final StringBuilder contextText = new StringBuilder();
    private int contextTextStart; // is the character position (as visible at getCharacterLocation()) for taking charAt()=0

    /**
     * Trailing text without whitespace, waiting in case the next call continues it, together with
     * its start and end positions.
     */
    private String previousText = null;
    private int previousStartPos = -1;
    private int previousEndPos = -1;

    /**
     * Formats the locator's position for FINEST logging.
     */
    private String display(Locator locator) {
        if (locator == null) {
            return "<NULL>";
        }
        if (extendedLocator != null) {
            return "<char=" + extendedLocator.getCharacterOffsetEnd() + ", line=" + locator.getLineNumber() + ", col=" + locator.getColumnNumber() + ">";
        } else {
            return "<line=" + locator.getLineNumber() + ", col=" + locator.getColumnNumber() + ">";
        }
    }

    /**
     * hit.text is the chunk and hit.name the name found in it, so the start moves by the name's
     * index. For the chunk "benzene ring" at 100–112, the name "benzene" keeps start 100, and
     * since 12 > 7 the end becomes 112 − 12 + 7 + 0 = 107. Positions are stored only when they are
     * positive and isText() holds.
     */
    private Molecule createHit(Extractor.Hit hit) {
        Molecule res = hit.molecule;
        res.setProperty("text", hit.name);
        Extractor.Position pos = hit.position;
        if (pos != null) {
            // the found name may start later than the chunk it was found in
            int startPos = pos.start;
            int index = hit.text.indexOf(hit.name);
            if (index > 0) startPos += index;
            if (startPos > 0 && isText()) {
                res.setPropertyObject("character", startPos);
            }

            // shorten the end position to the found name
            if (pos.end > 0 && isText()) {
                int endPos = pos.end;
                if (index < 0) index = 0;
                if (endPos - startPos > hit.name.length()) {
                    endPos = endPos - hit.text.length() + hit.name.length() + index;
                }
                res.setPropertyObject("end", endPos);
            }

            // The context is centred on the whole chunk, not only on the name.
            String context = cleanupContext(startPos, hit.text.length(), res);
            res.setProperty("context", context);
            if (options.contextIndex) {
                res.setPropertyObject("context index", startPos - 1 - contextTextStart);
            }
        }
        return res;
    }

    /**
     * Maps the position into the buffer and returns "" if it falls outside it. It splits the
     * buffer into before, hit and after, collapses each whitespace run to one space, and trims
     * both sides to about contextRadius characters at word boundaries. With radius 10, "the
     * reaction of the" is cut from the first space at or after index 8, giving " of the". Chunks
     * of 20 or more characters also look for an identifier in the trimmed leading context.
     */
    private String cleanupContext(int position, int length, Molecule hit) {
        int hitStart = position - contextTextStart;
        int hitEnd = hitStart+length;
        if (hitStart < 0 || hitStart > contextText.length()) {
            logger.fine("Warning: invalid hit start when calculating context");
            return "";
        }
        if (hitEnd > contextText.length()) {
            hitEnd = contextText.length();
        }
        String preContext = contextText.substring(0, hitStart);
        String hitText = contextText.substring(hitStart, hitEnd);
        String postContext = contextText.substring(hitEnd);
        // use single spaces in place of whitespace runs
        preContext = whitespace.matcher(preContext).replaceAll(" ");
        hitText = whitespace.matcher(hitText).replaceAll(" ");
        postContext = whitespace.matcher(postContext).replaceAll(" ");
        // cut up context to words
        int start = preContext.length() - options.contextRadius - 1;
        if (start > 0) {
            int firstWhitespace = preContext.indexOf(' ', start);
            if (firstWhitespace != -1) {
                start = firstWhitespace;
            }
            preContext = preContext.substring(start);
        }
        int end = options.contextRadius + 1;
        if (end > postContext.length()) {
            end = postContext.length();
        } else {
            int lastWhitespace = postContext.lastIndexOf(' ', end);
            if (lastWhitespace != -1) {
                end = lastWhitespace;
            }
            postContext = postContext.substring(0, end);
        }
        String context = preContext + hitText + postContext;
        if (isXML) {
            context = NameStandardizer.decodeHTMLNumeric(context);
        }
        context = context.trim();

        if (length >= 20) {
            String identifier = IdentifierFinder.getFromContext(preContext);
            if (identifier != null)
                hit.setPropertyObject("identifier", identifier);
        }
        return context;
    }

    private static final Pattern whitespace = Pattern.compile("\\s+");

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    @Override
    public void processingInstruction(String target, String data) {
    }

    @Override
    public void skippedEntity(String name) {
    }

    /**
     * Storage class IDs compared in parseDirectory to choose the reader for an embedded OLE
     * object.
     */
    private static final ClassID symyxID = new ClassID("{0004AFF7-0000-0000-C000-000000000046}");
    private static final ClassID mrvID = new ClassID("{E9C44309-37DA-4892-8D55-349568E1208A}");
    private static final ClassID chemdrawID = new ClassID("{41BA6D21-A02E-11CE-8FD9-0020AFD1F20C}");
    private static final boolean dumpAll = false;

    /**
     * Registered in the ParseContext, so the Tika parser hands every embedded resource to this
     * object; each structure it reads is reported through the outer pushHit.
     */
    private class EmbeddedDocumentExtractorImpl implements EmbeddedDocumentExtractor {

        /**
         * TikaInputStreams are read as containers or raw bytes. A StopD2SException is rethrown,
         * while other runtime and IO failures are only logged, so a broken embedded object does
         * not stop the outer document. Compressed streams are parsed again with the shared parser
         * and the given handler, and a TikaException there becomes an IOException. Other streams
         * are ignored.
         */
        @Override
        public void parseEmbedded(InputStream stream, ContentHandler handler, Metadata metadata, boolean outputHtml)
                throws SAXException, IOException {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Parsing embedded document: " + metadata);
            }
            // The shield keeps the readers below from closing the stream the parser still owns.
            InputStream streamWrapper = new CloseShieldInputStream(stream);
            if (stream instanceof TikaInputStream) {
                try {
                    parseTikaInputStream(streamWrapper, ((TikaInputStream) stream).getOpenContainer(), metadata);
                } catch (D2SImporter.StopD2SException e) {
                    throw e;
                } catch (RuntimeException | IOException e) {
                    logFailure(e);
                }
            } else if (stream instanceof CompressorInputStream) {
                try {
                    tika.getParser().parse(streamWrapper, handler, metadata, context);
                } catch (TikaException e) {
                    throw new IOException(e);
                }
            } else { // do not care about other documents
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Unknown document: " + metadata.get("resourceName"));
                }
            }
        }

        /**
         * Uses the outer document's resource name, because this method has no metadata parameter
         * of its own.
         */
        private void logFailure(Exception e) {
            String errorMessage = "Error while parsing embedded document";
            String documentName = metadata.get("resourceName");
            if (documentName != null) {
                errorMessage += " (inside " + documentName + ")";
            }
            logger.log(Level.WARNING, errorMessage, e);
        }

        /**
         * A DirectoryNode or POIFS container is scanned as OLE storage, and so is a stream with
         * the OLE2 header when there is no container. Anything else is read fully into memory and
         * tried as a PNG image, then as Symyx data, then as raw structure data.
         */
        private void parseTikaInputStream(InputStream stream, Object container, Metadata metadata) throws IOException {
            if (container instanceof DirectoryNode) {
                parseDirectory((DirectoryNode) container);
            } else if (container instanceof POIFSFileSystem) {
                parseDirectory(((POIFSFileSystem) container).getRoot());
            } else if (container == null && hasPOIFSHeader(stream)) {
                parseDirectory(new POIFSFileSystem(stream).getRoot());
            } else { // container not DirectoryNode
                String contentType = metadata.get("Content-Type");
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Non DirectoryNode container: " + container
                            + "\tContent-type: " + contentType);
                }
                byte[] data = IOUtils.readAllBytes(stream);
                if ("image/png".equals(contentType) || isPNG(data)) {
                    parseImage(data);
                } else if (isSymyx(data)) {
                    parseSymyx(data);
                } else {
                    parseRaw(data, metadata.get("resourceName"));
                }
            }
        }

        /**
         * Checks the standard 8-byte PNG signature; data of 8 bytes or fewer never matches.
         */
        private boolean isPNG(byte[] data) {
            return data.length > 8 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G'
                    && data[4] == '\r' && data[5] == '\n' && data[6] == 0x1A && data[7] == '\n';
        }

        /**
         * Compares four fixed bytes at offsets 4 to 7; shorter data never matches.
         */
        private boolean isSymyx(byte[] data) {
            return data.length > 7 && data[4] == 1 && data[5] == 3 && data[6] == 0 && data[7] == 4;
        }

        /**
         * OSR.process takes a file, so the bytes go to a temporary PNG first, which is deleted
         * afterwards unless keepImages is set. The results are tagged with the image class "OSR".
         */
        private void parseImage(byte[] data) throws IOException {
            if (!OSR.isOSREnabled(options)) return;
            File imageFile = File.createTempFile("BeldeTia-image", ".png");
            IOUtils.writeBytes(data, imageFile);
            List<Molecule> mols;
            try {
                mols = OSR.process(imageFile, options);
            } catch (InterruptedException e) {
                throw new D2SImporter.StopD2SException(e);
            }
            if (!options.keepImages) {
                imageFile.delete();
            }
            processMolsFromOSR(mols, "OSR");
        }

        /**
         * First tries the bytes as a structure file. If that fails, it decodes them as UTF-16 and
         * looks for a <cml>…</cml> block; the +6 keeps the six-character closing tag. The block is
         * then re-encoded as UTF-8 and tried again.
         */
        private void parseRaw(byte[] data, String resourceName) throws IOException {
            if (!options.enableOle) return;

            if (parseMolFromRawData(data)) {
                return;
            }
            String strData = new String(data, StandardCharsets.UTF_16);
            int beginIndex = strData.indexOf("<cml>");
            int endIndex = strData.indexOf("</cml>");
            if (beginIndex >= 0 && endIndex > beginIndex) {
                String mrvStr = strData.substring(beginIndex, endIndex+6);
                parseMolFromRawData(mrvStr.getBytes(StandardCharsets.UTF_8));
            }
        }

        /**
         * Returns true whenever the importer reads without a format error, even when no molecule
         * comes back; only a MolFormatException gives false. A molecule that is read is reported
         * with its detected format as "type".
         */
        private boolean parseMolFromRawData(byte[] data) throws IOException {
            try (MolImporter imp = new MolImporter(new ByteArrayInputStream(data))) {
                Molecule m = imp.read();
                if (m != null) {
                    m.setProperty("type", imp.getFormat());
                    pushHit(m);
                }
                return true;
            } catch (MolFormatException e) {
                logger.fine("Not a recognized format");
                return false;
            }
        }

        /**
         * Chooses the reader by the storage's class ID when enableOle is on; other classes are
         * only logged.
         */
        private void parseDirectory(DirectoryNode dir) throws IOException {
            if (!options.enableOle) return;

            if (dir.getStorageClsid().equals(symyxID)) {
                parseSymyx(dir);
            } else if (dir.getStorageClsid().equals(mrvID)) {
                parseMrv(dir);
            } else if (dir.getStorageClsid().equals(chemdrawID)) {
                parseChemdraw(dir);
            } else { // do not care about other documents
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Unknown document class: " + dir.getStorageClsid());
                }
            }
        }

        /**
         * Reads the "Contents" stream, or the OLE native stream when that is absent, and hands the
         * bytes to the byte-level reader.
         */
        private void parseSymyx(DirectoryNode dir) throws IOException {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Found embedded document: Symyx (" + dir.getName() + ")");
            }
            DocumentEntry entry;
            if (dir.hasEntry("Contents")) {
                entry = (DocumentEntry) dir.getEntry("Contents");
            } else {
                entry = (DocumentEntry) dir.getEntry("\001Ole10Native");
            }
            byte[] data = read(entry);

            parseSymyx(data);
        }

        /**
         * When the first two bytes are zero, a 4-byte header is skipped. The next two bytes are a
         * little-endian length, and the molecule starts four bytes after them: data starting
         * 0,0,x,x,0x2C,0x01 gives length 1×256 + 44 = 300, copied from offset 8. The data must
         * hold that many bytes, or arraycopy throws.
         */
        private void parseSymyx(byte[] data) throws IOException {
            if (!options.enableOle) return;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Read " + data.length + " bytes for Symyx");
            }
            // skip a 4-byte header if the data starts with 2 zeroes:
            int start;
            if (data[0] == 0 && data[1] == 0) {
                start = 4;
            } else {
                start = 0;
            }
            int len0 = data[start] & 255;
            int len1 = data[start + 1] & 255;
            int len = len1 * 0x100 + len0;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Length= " + len);
            }
            byte[] mol = new byte[len];
            System.arraycopy(data, start + 4, mol, 0, len);
            Molecule m = MolImporter.importMol(mol);
            if (m != null) {
                m.setProperty("type", "symyx");
                pushHit(m);
            } else if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Could not import structure: " + new String(mol));
            }
        }

        /**
         * Reads a string from the Contents stream as MRV. If it yields no atoms, one byte array is
         * skipped and the next string is read as a MOL file.
         */
        private void parseMrv(DirectoryNode dir) throws IOException {

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Found embedded document: MRV (" + dir.getName() + ")");
            }
            DocumentEntry entry = (DocumentEntry) dir.getEntry("Contents");
            byte[] data = read(entry);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Read " + data.length + " bytes");
            }
            CArchive ar = new CArchive(data);
            String mrv = ar.readString();
            Molecule m = MolImporter.importMol(mrv, "mrv");
            if (m.getAtomCount() == 0) {
                // sometimes the structure is the second Mol element in the bytestream
                ar.skipByteArray();
                String mol = ar.readString();
                m = MolImporter.importMol(mol, "mol");
            }
            m.setProperty("type", "mrv");
            pushHit(m);
        }

        /**
         * Reads the CONTENTS stream as CDX. A missing stream is logged and nothing is reported.
         */
        private void parseChemdraw(DirectoryNode dir) throws IOException {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Found embedded document: ChemDraw (" + dir.getName() + ")");
            }
            DocumentEntry entry;
            try {
                entry = (DocumentEntry) dir.getEntry("CONTENTS");
            } catch (FileNotFoundException e) {
                logger.warning("ChemDraw embedded structure has no contents");
                return;
            }
            byte[] data = read(entry);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Read " + data.length + " bytes");
            }
            Molecule m = MolImporter.importMol(data, "cdx", null);
            m.setProperty("type", "cdx");
            pushHit(m);

        }

        /**
         * Reads the whole entry into memory and closes the stream.
         */
        private byte[] read(DocumentEntry entry) throws IOException {
            try (DocumentInputStream in = new DocumentInputStream(entry)) {
                return IOUtils.readAllBytes(in);
            }
        }

        private void debugDump(byte[] data, String name) throws IOException {
            if (name == null) {
                name = "null";
            }
            name = name.replace('/', '_');
            File f = new File("/tmp/" + name);
            OutputStream w = new FileOutputStream(f);
            w.write(data);
            w.close();
        }

        /**
         * Accepts every embedded document, so parseEmbedded alone decides what is read.
         */
        @Override
        public boolean shouldParseEmbedded(Metadata metadata) {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Embedded document: " + metadata);
            return true;
        }
    }

    /**
     * True only for the OLE2 magic number; an empty stream gives false instead of an exception.
     */
    private static boolean hasPOIFSHeader(InputStream inputStream) throws IOException {
        try {
            return FileMagic.valueOf(inputStream) == FileMagic.OLE2;
        } catch (EmptyFileException e) {
            return false;
        }
    }

}
