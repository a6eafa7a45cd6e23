/*
 * Copies an HTML document to an output stream in its detected charset and, after each img element
 * with a src, appends HTML built from tesseract hOCR of the referenced image. TrivialXMLParser
 * drives the inner Handler: character data is written straight through, and img start elements
 * trigger the image step. The first imagesToSkip images are copied without OCR. After each image a
 * progress fraction is estimated from the bytes still available in the input. convert closes the
 * output writer when parsing ends.
 */
package beldetia.naming.document.annotate;

import beldetia.naming.document.HTMLUtil;
import beldetia.naming.document.TesseractProcessOCR;
import beldetia.naming.document.TrivialXMLParser;
import beldetia.util.LoggingUtil;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class HtmlOCR {
    HtmlOCR(InputStream htmlStream, OutputStream out, File directory, boolean pdf2htmlEx,
            int imagesToSkip) throws IOException {
        super();
        this.htmlStream = htmlStream;
        // The output writer uses the same charset the input was detected with, so copied text
        // keeps its encoding.
        this.detectedCharset = DocumentAnnotator.getHtmlEncoding(htmlStream);
        this.out = new OutputStreamWriter(out, detectedCharset);
        this.directory = directory;
        try {
            // available() serves as the total size for the progress estimate.
            this.totalBytes = htmlStream.available(); 
        } catch (IOException e) {
            logger.log(Level.FINEST, "IO Exception while estimating progress", e);
            totalBytes = 10 << 20; // Assume max 10 MByte
        }
        this.pdf2htmlEx = pdf2htmlEx;
        this.imagesToSkip = imagesToSkip; // Will be decremented when processing the image
    }
    
    /**
     * SAX failures, including IO errors wrapped by the handler, surface as IOException; the writer
     * is closed only after a successful parse.
     */
    public void convert() throws IOException {
        try {
            TrivialXMLParser.process(htmlStream, new Handler(), "img", detectedCharset.name());
        } catch (SAXException e) {
            throw new IOException(e);
        }
        out.close();
    }
    
    /**
     * Empty hook for subclasses; receives the fraction of input consumed after each processed
     * image.
     */
    protected void progress(double progress) {
    }
    
    private final InputStream htmlStream;
    private final Writer out;
    private final Charset detectedCharset;

    private final File directory;

    /**
     * While false, processImage re-emits every img tag ahead of its OCR output.
     */
    private boolean textOnly;
    /**
     * Passed to HOCR2HTML.convert for every OCRed image.
     */
    private boolean showText;
    
    /** Keep track of total size of html file, so we can estimate progress */
    private int totalBytes;

    private final boolean pdf2htmlEx;
    
    /**
     * Number of images on which OCR is not run.
     */
    private int imagesToSkip;
    
    
    private class Handler extends DefaultHandler{
        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            try {
                // IOExceptions are wrapped in SAXException because the DefaultHandler callbacks
                // cannot throw them directly.
                out.write(ch, start, length);
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }
        
        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes atts) throws SAXException {
            // img elements without a src attribute are left to the parser and produce no OCR
            // output.
            if (!"img".equalsIgnoreCase(localName)) return;
            String src = atts.getValue("src");
            if(src == null) return;
            
            try {
                processImage(src, atts);
            } catch (IOException e) {
                throw new SAXException(e);
            }
        
            try {
                // Fraction read so far, e.g. totalBytes 1000 with 250 still available gives 0.75.
                double progress = totalBytes - htmlStream.available();
                progress /= totalBytes;
                progress(progress);
            } catch (IOException e) {
                logger.log(Level.FINEST, "IO Exception while estimating progress", e);
            }
        }
        
        private void processImage(String src, Attributes atts) throws IOException {
            if (!textOnly) {
                out.append("<img");
                // Attributes are rewritten with single quotes around escaped values, so quotes
                // inside a value cannot end it.
                for (int i=0; i<atts.getLength(); ++i) {
                    out.append(" ").
                    append(atts.getLocalName(i)).
                    append("='").
                    append(escapeAttr(atts.getValue(i))).
                    append("'");
                }
                out.append("/>");
            }

            // Post-decrement skips exactly the first imagesToSkip images, e.g. 2 skips two; the
            // counter keeps falling below zero afterwards.
            if (imagesToSkip-- > 0) {
                return;
            }
            File image = HTMLUtil.readImageFromImgSrc(src, directory);
            
            String hocr;
            // An OCR failure is logged and the image stays in the output without recognised text;
            // only a failure to locate the image aborts the parse.
            try {
                hocr = imageToHOCR(image);
            } catch (IOException e) {
                logger.log(Level.WARNING, "OCR failed", e);
                return;
            }
            // The pdf2htmlEX class attribute is forwarded so the generated HTML can be tied to the
            // image's styling.
            String pdf2HtmlImgClass = pdf2htmlEx ? atts.getValue("class") : null;
            CharArrayWriter ocredHTMLWriter = new CharArrayWriter();
            new HOCR2HTML(hocr, ocredHTMLWriter, pdf2HtmlImgClass).convert(showText);
            ocredHTMLWriter.close();
            
            char[] ocredHTML = ocredHTMLWriter.toCharArray();
            out.write(ocredHTML);
        }
        
        private String imageToHOCR(File imageFile) throws IOException {
            try {
                return tesseract.processHOCR(imageFile);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }
    
    /**
     * Null becomes an empty string; the five markup characters are replaced, e.g. "a'b" gives
     * "a&#39;b".
     */
    private static String escapeAttr(String value) {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&#39;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * One engine shared by every instance, so the executable lookup is cached across documents.
     */
    private static final TesseractProcessOCR tesseract = new TesseractProcessOCR();
    
    private static final Logger logger = LoggingUtil.getLogger(HtmlOCR.class);
}
