/*
 * Writes molecule structure tables into a .docx document with Apache POI, starting either from an
 * empty document or from one read from a stream. The base class drives the writing, and this class
 * supplies document loading, landscape pages, page-break paragraphs that start new pages, table
 * adapters and the custom property marking the document. When more than one structure per page is
 * asked for, load switches the body section to landscape before the base load runs. Card layout
 * throws UnsupportedOperationException.
 */
package beldetia.formats.documents.jchemoffice;

import beldetia.formats.MolFormatException;
import beldetia.util.ArgumentException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.w3c.dom.Node;

class WordDocumentWriter extends MoleculeWriterBase<XWPFDocument> {

    public WordDocumentWriter(String filePath) throws IOException {
        super(filePath);
    }

    protected WordDocumentWriter(InputStream inputStream, OutputStream outputStream) throws IOException {
        super(inputStream, outputStream);
    }

    protected WordDocumentWriter(OutputStream outputStream) throws IOException {
        super(outputStream);
    }

    @Override
    protected WriterDocumentResource<XWPFDocument> loadDocument() throws IOException {
        // A new document starts as an empty XWPFDocument; otherwise the input stream is parsed.
        if (IsDocumentNew()) {
            return new WriterDocumentResource<XWPFDocument>(new XWPFDocument(), new WordXMLUtility());
        }
        return new WriterDocumentResource<XWPFDocument>(new XWPFDocument(getInputStream()), new WordXMLUtility());
    }

    @Override
    protected void addMultipleStructureTables(IMoleculeData[] molecules, ISettings settings, int structurePerPage, int size, Location newLocation) throws MolFormatException, ArgumentException, IOException {
        // Only an existing document gets a page break first, so the appended tables start on a
        // fresh page.
        if (!IsDocumentNew() ) {
            insertNewSectionTo(newLocation);
        }
        super.addMultipleStructureTables(molecules, settings, structurePerPage, size, newLocation);
    }



    @Override
    protected Location addSingleStrucutreTable(IMoleculeData[] molecules,ISettings settings ,boolean keepOnAddingProperties, Location newLocation , int loop) throws MolFormatException, IOException, ArgumentException {
        XWPFParagraph start = null;
        // On page 0 a paragraph at position 0 gets a temporary page break, which is removed at the
        // end after the tables and section break are in place; on other pages start stays null.
        if(newLocation.getPageNumber() == 0){
            start = WordUtility.setParagraph(getDocument().getObject(), 0);
            start = WordUtility.createPageBreakInParagraph(getDocument().getObject(), start);
        }
        // When set, a properties table is added first, and the location it returns is where the
        // structure table goes.
        if(keepOnAddingProperties) {
            ITableModel tableModel = createTableModelForProperties(settings, molecules[loop].getMolecule().properties(), newLocation, true);
            newLocation = addTable(tableModel);
        }
        ITableModel tableModel = createTableModel(new IMoleculeData[]{molecules[loop]}, new ReportSettings(newLocation, settings), false);
        newLocation = addTable(tableModel);

        addNewSectionTo(newLocation);
        WordUtility.removePagebreakFromParagraph(start);
        return newLocation;
    }

    @Override
    protected ITableAdapter createTableAdapter(ITableModel tableModel) throws IOException {
        try {
            // Only a single-cell model with an id tag uses WordSingleCell; every other model uses
            // WordTable, and any exception is rethrown as an IOException.
            if (isSingleCellTable(tableModel)) {
                if (hasIdTagDefinedForTheSingleCell(tableModel)) {
                    return new WordSingleCell(getDocument(), tableModel);
                }
            }
            return new WordTable(getDocument(), tableModel);
        } catch (Exception ex) {
            throw new IOException(ex);
        }

    }

    /**
     * Page sizes are in twentieths of a point: 15840 is 11 inches wide and 12240 is 8.5 inches
     * high, a landscape letter page.
     */
    private static final BigInteger _width = new BigInteger("15840");
    private static final BigInteger _height = new BigInteger("12240");

    @Override
    public void load(String filePath, int structurePerPage) throws MolFormatException, IOException {

        // The orientation is set before the base load writes any tables.
        setOrientation(structurePerPage);

        super.load(filePath, structurePerPage);
    }

    @Override
    public void load(InputStream stream, int structurePerPage) throws MolFormatException, IOException {
        setOrientation(structurePerPage);
        super.load(stream, structurePerPage);
    }

    private void setOrientation(int structurePerPage) throws IOException {
        // One structure per page keeps the document's orientation; otherwise the section and page
        // size are created when missing.
        if (structurePerPage > 1) {
            CTBody body = getDocument().getObject().getDocument().getBody();
            CTSectPr section = body.getSectPr();
            if (section == null)
                section = body.addNewSectPr();
            CTPageSz pageSize = section.getPgSz();
            if (pageSize == null)
                pageSize = section.addNewPgSz();

            pageSize.setOrient(STPageOrientation.LANDSCAPE);
            pageSize.setH(_height);
            pageSize.setW(_width);
        }
    }

    /**
     *
     * @return A location on the last page of the document.
     * @throws IOException
     */
    @Override
    protected Location getLastLocation() throws IOException {
       // The page count is used as the page number, passed as the third Location argument.
       int lastPage = WordUtility.getPageCountOf(getDocument().getObject());
       return new Location(0,0,lastPage);
    }

    @Override
    protected void signDocumentAsJCODocument() throws IOException {
        POIXMLProperties.CustomProperties customproperties = getDocument().getObject().getProperties().getCustomProperties();
        // The marker property is added only when absent, so repeated writes leave a single entry.
        if (!customproperties.contains(IS_JCO_DOCUMENT)) {
            customproperties.addProperty(IS_JCO_DOCUMENT, true);
        }
    }

    @Override
    public Location getAppendLocation() throws IOException {
      return getLastLocation();
    }

    @Override
    protected void insertNewSectionTo(Location location) throws IOException{
        // Named locations get no page break.
        if(location.hasName())
            return;
        
        // On page 0, a body that starts with a table gets an empty paragraph in front of it to
        // hold the break.
        if(location.getPageNumber() == 0)
            ensureFreeParagraphOnFirstpageWorkaround();

        XWPFParagraph targetParagraph = WordUtility.getLastParagraphByCountOfPages(getDocument().getObject(),location.getPageNumber());
        if(targetParagraph != null)
            WordUtility.createPageBreakInParagraph(getDocument().getObject(),targetParagraph);
    }

    private void ensureFreeParagraphOnFirstpageWorkaround() throws IOException {
        try {
            Node node = getDocument().getObject().getDocument().getDomNode();

            // Checks the DOM step by step: the root must be w:document and its first child w:body,
            // and nothing is done when the body is empty or already starts with a paragraph. Any
            // exception is printed to standard output and otherwise ignored.
            if(!"w:document".equals(node.getNodeName()))
                return;

            node = node.getFirstChild();
            if(!"w:body".equals(node.getNodeName()))
                return;

            Node childnode = node.getFirstChild();
            if(childnode == null || "w:p".equals(childnode.getNodeName()))
                return;

            if("w:tbl".equals(childnode.getNodeName())){
                // A cursor at the first table's XML makes insertNewParagraph place the new
                // paragraph before that table.
                XmlCursor cur = getDocument().getObject().getTables().get(0).getCTTbl().newCursor();
                getDocument().getObject().insertNewParagraph(cur );

            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    @Override
    protected void addCardLayout(IMoleculeData[] molecules, ISettings settings, int structurePerPage, int size, Location newLocation) throws MolFormatException, IOException {
        throw new UnsupportedOperationException("Card layoout not supported in Word yet.");
    }
}
