/*
 * Turns patent XML into HTML in two passes over the same bytes. preprocess buffers the input and
 * scans us-chemistry elements, mapping each idref to a structure loaded from its cdx-file or
 * mol-file attribute. The SAX callbacks then track chemistry elements: starting one resets the
 * current image tag and structure, nested elements supply an image tag template and a structure,
 * found by id in that map or loaded from a linked file. Ending a chemistry element writes a
 * wrapper span carrying the structure and its image; images outside chemistry are written on their
 * own. Linked files must resolve inside the base directory, and every written structure is
 * appended to the shared hits list.
 */
package beldetia.naming.document.annotate;

import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.naming.document.TrivialXMLParser;
import beldetia.naming.document.util.ImageUtils;
import beldetia.naming.util.IOUtils;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Converts patent XML to HTML. Chemistry nodes are written as their images, wrapped
 * together with the attached structure (loaded from linked cdx or mol files) when one is found.
 */
public class PatentXmlToHtmlConverter extends XmlToHtmlConverter {
    /**
     * hits is the caller's list; each structure written into the HTML is appended to it.
     */
    PatentXmlToHtmlConverter(File baseDir, DocumentAnnotatorOptions daOptions, List<Molecule> hits) {
        this.baseDir = baseDir;
        this.daOptions = daOptions;
        this.hits = hits;
    }
    
    File baseDir;
    DocumentAnnotatorOptions daOptions;
    private final List<Molecule> hits;

    /**
     * Format string whose trailing "%s" receives the extra attribute chosen in writeImage.
     */
    String currentImageTag;
    Molecule currentStructure;
    
    @Override
    public InputStream preprocess(InputStream in) throws IOException {
        // The whole input is buffered so it can be scanned here and parsed again from the returned
        // stream.
        byte[] contents = IOUtils.readAllBytes(in);
        try {
            TrivialXMLParser.process(new ByteArrayInputStream(contents), new Preprocessor());
        } catch (SAXException e) {
            throw new IOException(e);
        }
        
        return new ByteArrayInputStream(contents);
    }
    
    private class Preprocessor extends DefaultHandler {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            if (!localName.equals("us-chemistry")) return;
            
            String id = attributes.getValue("idref");
            if(id == null) return;
            
            // A cdx file takes precedence; the mol file is tried only when no cdx structure loads.
            Molecule structure = loadStructure(attributes, "cdx");
            if (structure == null)
                structure = loadStructure(attributes, "mol");
            if (structure == null) return;
            attachedStructures.put(id, structure);
        }

        private Molecule loadStructure(Attributes attributes, String format) {
            // For format "cdx" this reads the "cdx-file" attribute.
            String file = attributes.getValue(format+"-file");
            if (file == null) return null;
            return PatentXmlToHtmlConverter.this.loadStructure(file);
        }
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // State is reset on the chemistry element itself, so structures and images from an earlier
        // chemistry block never leak into this one.
        if (isChemical(localName))
        {
            insideChemical = true;
            currentImageTag = null;
            currentStructure = null;
        }
        // Image and structure are looked for on every element, including the chemistry element
        // itself, before the superclass sees it.
        findAttachedImage(uri,localName,qName,attributes);
        findAttachedStructure(uri,localName,qName,attributes);
        super.startElement(uri, localName, qName, attributes);
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        
        // The wrapper is written after the superclass has handled the end tag; images nested in
        // chemistry wait until here instead of being written at their own end.
        if (isChemical(localName)) {
            writeChemical();
            insideChemical = false;
            currentImageTag = null;
            currentStructure = null;
        }
        if (isImage(localName) && !insideChemical)
            writeImage();
    }

    /**
     * Per-instance counter, so the first attached structure gets "att1", the next "att2".
     */
    int uid = 0;
    /**
     * Filled only by preprocess, keyed by the us-chemistry idref.
     */
    private final Map<String, Molecule> attachedStructures = new HashMap<>();
    
    private void writeChemical() throws SAXException {
        // Without a structure the image is still written, just without the wrapper spans.
        if (currentStructure == null) {
        	writeImage(); // do not lose images
        	return;
        }
        String attUID = "att"+(++uid);

        write("<span class='d2s-attached-container'><span class='d2sCS attached' uid='" + attUID
                + "'");
        // write the attached structure
        if (this.currentStructure != null) {
            write(HTMLAnnotate.getStructureAttribute(this.currentStructure, daOptions.structureFormat));
            // The UID on the molecule matches the uid attribute in the HTML, linking the hit to
            // its span.
            this.currentStructure.properties().setObject("UID", attUID);
            this.currentStructure.properties().setObject("type", this.currentStructure.getInputFormat());
            // register the molecule as a hit
            hits.add(currentStructure);
        }
        write(">");
        writeImage();
        write("</span></span>");
    }

    private void writeImage() throws SAXException {
        if (currentImageTag == null) return;
        // Marks images whose structure is known, e.g. "<img src='f.png'%s />" becomes "<img
        // src='f.png' known='t' />".
        String extraAttribute = (currentStructure == null) ? "" : " known='t'"; 
        String tag = String.format(currentImageTag, extraAttribute);
        write(tag);
    }
    
    private void findAttachedStructure(String uri, String localName, String qName, Attributes attributes) {
        // The first structure found inside a chemistry block wins; later elements cannot replace
        // it.
        if (currentStructure != null) return;
        
        String id = attributes.getValue("id");
        // An element without an id finds nothing, because preprocess never stores a null key.
        currentStructure = attachedStructures.get(id);
        if (currentStructure != null) return;
        
        if (!isStructure(localName, attributes)) return;
        
        String structureFileName = getValue(attributes, "file");
        if (structureFileName == null) return;
        currentStructure = loadStructure(structureFileName);
    }

    private Molecule loadStructure(String structureFileName) {
        File structureFile = resolveInBaseDir(structureFileName);
        // Missing or out-of-tree files yield null; read errors are logged and also yield null, and
        // the importer is closed in both cases.
        if (structureFile == null || !structureFile.exists()) return null;
        try {
            MoleculeImporter importer = new MoleculeImporter(structureFile);
            try {
                return importer.read();
            } finally {
                importer.close();
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, String.format("Failure to convert linked %s to structure", structureFile.getAbsolutePath()), e);
            return null;
        }
    }

    private boolean findAttachedImage(String uri, String localName, String qName, Attributes attributes) {
        if (!isImage(localName)) return false;
        String img = getValue(attributes, "file");
        if (img == null) return false;
        
        File imgFile = resolveInBaseDir(img);
        if (imgFile == null) return false;
        File pngFile = DocumentAnnotator.replaceExtension(imgFile, "png");
        // An existing png is reused without reconversion; otherwise the source is converted, and a
        // conversion failure leaves no image tag.
        if (!pngFile.exists()) {
            if (!imgFile.exists()) return false;
            try {
                ImageUtils.convertImage(imgFile, pngFile, "png");
            } catch (IOException e) {
                logger.log(Level.WARNING, 
                        "Failure while converting attached image " + imgFile + " to png", e);
                return false;
            }
        }
        currentImageTag = String.format("<img src='%s'", pngFile.getName());
        String width = getValue(attributes, "wi");
        @SuppressWarnings("unused")
        String height = getValue(attributes, "he");
        if (width != null) { 
            if (!width.isEmpty()) {
                char last = width.charAt(width.length()-1);
                // A bare number gets millimetres, e.g. "30" becomes "30mm" while "30mm" is kept.
                if (last >= '0' && last <= '9') width += "mm";
            }
            currentImageTag += String.format(" style='width:%s'",width);
        }
        // placeholder for an extra attribute filled in by writeImage
        currentImageTag += "%s />";
        return true;
    }

    private File resolveInBaseDir(String fileName) {
        File file = new File(baseDir, fileName);
        try {
            // Both paths are canonicalised so "../" segments and links cannot escape;
            // Path.startsWith compares whole components, so "/docs2" is not inside "/docs". A null
            // base means the current directory.
            File base = (baseDir == null ? new File("") : baseDir).getCanonicalFile();
            if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
                logger.log(Level.WARNING, "Linked file outside of the document directory: " + fileName);
                return null;
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failure to resolve linked file " + fileName, e);
            return null;
        }
        return file;
    }

    private String getValue(Attributes attributes, String attribute) {
        // Only the all-lowercase and all-uppercase spellings are tried, e.g. "file" then "FILE";
        // "File" is not found.
        String res = attributes.getValue(attribute.toLowerCase(Locale.ROOT));
        if (res == null)
            res = attributes.getValue(attribute.toUpperCase(Locale.ROOT));
        return res;
    }

    /**
     * True between the start and end of a chemistry element, which suppresses standalone image
     * writing.
     */
    boolean insideChemical = false;
    
    private boolean isChemical(String localName) {
        // Names are compared case-sensitively, covering both patent XML dialects.
        if ("CHEM-US".equals(localName)) return true;
        if ("chemistry".equals(localName)) return true;
        return false;
    }
    
    private static boolean isStructure(String localName, Attributes attributes) {
        if ("CHEMCDX".equals(localName)) return true;
        // Generic attachments count as structures only for the cdx and mol types.
        if ("attachment".equals(localName) && "cdx".equals(attributes.getValue("attachment-type"))) return true;
        if ("attachment".equals(localName) && "mol".equals(attributes.getValue("attachment-type"))) return true;
        return false;
    }
    
    private boolean isImage(String localName) {
        if ("EMI".equals(localName)) return true;
        if ("img".equals(localName)) return true;
        return false;
    }
    
    private static final Logger logger = LoggingUtil.getLogger(PatentXmlToHtmlConverter.class);
}
