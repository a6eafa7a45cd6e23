/*
 * Reads molecule structures embedded in a .docx document through Apache POI. getAllStructures
 * first walks every table, cell and paragraph run by run, taking a code from an embedded picture's
 * description or from a docPr "descr" attribute in the run's XML. It then searches each body
 * paragraph's XML for docPr and cNvPr nodes. Every code goes through
 * readMoleculeInfoFromBase64Code, which decodes it with CodeGenerator, skips ids already seen in
 * _foundStructures and appends a MoleculeMap with a page location. A failing paragraph records its
 * cause in getExceptions and the scan goes on; isObjectJCO runs the same steps for one paragraph
 * or run.
 */
package beldetia.formats.documents.jchemoffice;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.drawingml.x2006.picture.CTPicture;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class WordDocumentReader extends DocumentReaderBase<XWPFDocument> implements IDocumentReader {

    public WordDocumentReader(String filePath) throws Exception {
        super(filePath);
    }

    public WordDocumentReader(InputStream inputStream) throws Exception {
        super(inputStream);
    }
    
    @Override
    protected DocumentResource<XWPFDocument> loadDocument() throws IOException {
        return new DocumentResource<XWPFDocument>(new XWPFDocument(getInputStream()),new WordXMLUtility());
    }
    
    /**
     * Ids of structures already read in the current scan. It is cleared when a scan starts, so a
     * structure is returned once per getAllStructures or isObjectJCO call.
     */
    private List<String> _foundStructures = new ArrayList<String>();

    @Override
    public ArrayList<MoleculeMap> getAllStructures() throws Exception {
        // Exceptions and found ids are reset, so each call scans from scratch and returns the same
        // structures for an unchanged document.
        getExceptions().clear();
        _foundStructures.clear();
        ArrayList<MoleculeMap> moleculeInfos = new ArrayList<MoleculeMap>();

        for (XWPFTable table : getDocument().getObject().getTables()) {
            for (XWPFTableRow row : table.getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) {
                    for (XWPFParagraph paragraph : cell.getParagraphs()) {
                            try {
                                // The table's body position drives the page number, and the cell
                                // text is offered as a fallback id; one paragraph's failure is
                                // recorded without stopping the loops.
                                processRunsOfParagraph(moleculeInfos, getDocument().getObject().getPosOfTable(table), paragraph, cell.getText());
                            } catch (Throwable ex) {
                                getExceptions().addCause(ex);
                            }
                    }
                }
            }

        }
        for (XWPFParagraph paragraph : getDocument().getObject().getParagraphs()) {
            try {
                // Body paragraphs are searched in their XML DOM, and the matching nodes are
                // handled by local name in processStructureNodes.
                NodeList nodes = getDocument().getXMLUtility().getStructureNodes(paragraph.getCTP().getDomNode());
                processStructureNodes(moleculeInfos,nodes,paragraph);
            } catch (Throwable ex) {
                getExceptions().addCause(ex);
            }
        }

        return moleculeInfos;
    }

    private void processRunsOfParagraph(ArrayList<MoleculeMap> moleculeInfos, int originalTablePosition, XWPFParagraph paragraph,String cellText) throws Exception {

        for (XWPFRun run : paragraph.getRuns()) {
            // newMap is null when the run held no new structure, and addIdText then does nothing.
            MoleculeMap newMap = processRun(moleculeInfos, originalTablePosition, run);
            addIdText(cellText, newMap);
        }
    }

    private MoleculeMap processRun(ArrayList<MoleculeMap> moleculeInfos, int originalTablePosition, XWPFRun run) throws Exception {
        String code = null;
        String id = "";
        
        // With several pictures in one run, the loop overwrites code each time, so the last
        // picture's description is used.
        for (XWPFPicture pic : run.getEmbeddedPictures()) {
            CTPicture ctPicture = pic.getCTPicture();
            code = ctPicture.getNvPicPr().getCNvPr().getDescr();
        }
        // When no picture description is found, the run's XML is searched for a docPr node
        // instead.
        if(StringUtil.isNullOrEmpty(code))
            code = processTableCellData(run);
        
        
        id = run.getText(0);

        return readMoleculeInfoFromBase64Code(moleculeInfos, originalTablePosition, code, id);
    }

    private static void addIdText(String cellText, MoleculeMap map) {
        if(map == null)
            return;
        // Only an empty id is filled, so run text wins over cell text; for example, empty run text
        // with cell text "A1" gives the id "A1".
        if(StringUtil.isNullOrEmpty(map.getMoleculeData().getId()) && !StringUtil.isNullOrEmpty(cellText))
            map.getMoleculeData().setId(cellText);
    }

    /**
     * Returns null, adding nothing, when the code is missing, is not a BeldeTia code, has no
     * molecule format, or repeats an id already found.
     */
    private MoleculeMap readMoleculeInfoFromBase64Code(ArrayList<MoleculeMap> moleculeInfos, int originalTablePosition, String code, String id) throws Exception {
        if (StringUtil.isNullOrEmpty(code))
            return null;

        CodeGenerator codeGenerator = new CodeGenerator(code);
        if (!codeGenerator.isBeldeTiaCode()) {
            return null;
        }

        String moleculeFormat = codeGenerator.getMolFormat();
        // Duplicates are judged by the id inside the decoded code, not by the run text, so the
        // first occurrence is kept and later ones return null.
        if ( moleculeFormat == null || _foundStructures.contains(codeGenerator.getId()))
            return null;
        else
            _foundStructures.add(codeGenerator.getId());
            
            String moleculeString = codeGenerator.getMolString();
            IMoleculeData moleculeData = new MoleculeData(moleculeString,moleculeFormat);
            if (!StringUtil.isNullOrEmpty(id))
                moleculeData.setId(id);

        Location location = new Location();
        // The value WordUtility reports for the body position is reduced by one, so a count of 3
        // is stored as page 2.
        location.setPageNumber(WordUtility.getPageCountOf(getDocument().getObject(), originalTablePosition) - 1);
        MoleculeMap molInfo = new MoleculeMap(moleculeData, location, codeGenerator.getRendeingSettings(), codeGenerator.getVersion());
        moleculeInfos.add(molInfo);
        return molInfo;
    }

    private String processTableCellData(XWPFRun run) {

        // Finds a docPr node under the run and returns its "descr" attribute, matched by local
        // name; it returns null when either is missing.
        Node runNode = run.getCTR().getDomNode();
        Node docPrNode = getDocument().getXMLUtility().findChildNodeWithName(runNode,"docPr");
        if(docPrNode == null)
            return null;
        NamedNodeMap attributes = docPrNode.getAttributes();
        for (int l = 0; l < attributes.getLength(); l++) {
            Node descrAttribute = attributes.item(l);
            if (StringUtil.equals(descrAttribute.getLocalName(), "descr")) {
                return descrAttribute.getNodeValue();
            }
        }
        return null;
    }

    private void processStructureNodes(ArrayList<MoleculeMap> moleculeInfos, NodeList nodes, XWPFParagraph paragraph) throws Exception {
            for(int i = 0 ; i < nodes.getLength(); ++i){
                Node node = nodes.item(i);

                // Both checks run on every node: docPr nodes are read without an id, and cNvPr
                // nodes take their id from the surrounding wgp group.
                if(StringUtil.equals(node.getLocalName(), "docPr"))
                    processStucturesNoId(moleculeInfos, node, paragraph);

                if(StringUtil.equals(node.getLocalName(), "cNvPr"))
                    processStructuresWithId(moleculeInfos, node, paragraph);
            }
    }

    private void processStucturesNoId(ArrayList<MoleculeMap> moleculeInfos, Node node,XWPFParagraph paragraph) throws Exception{
        String code = "";
        NamedNodeMap attributes = node.getAttributes();
        for (int l = 0; l < attributes.getLength(); l++) {
            Node descrAttribute = attributes.item(l);
            if (StringUtil.equals(descrAttribute.getLocalName(), "descr")) {
                code = descrAttribute.getNodeValue();
                break;

            }
        }
        // An empty descr is skipped here, and the null id leaves the molecule's id unset.
        if(!StringUtil.isNullOrEmpty(code))
            readMoleculeInfoFromBase64Code(moleculeInfos, getDocument().getObject().getPosOfParagraph(paragraph), code,null);
    }

    private void processStructuresWithId(ArrayList<MoleculeMap> moleculeInfos, Node node, XWPFParagraph paragraph) throws Exception {
        String code = null;
        NamedNodeMap attributes = node.getAttributes();
        for (int l = 0; l < attributes.getLength(); l++) {
            Node descrAttribute = attributes.item(l);
            if (StringUtil.equals(descrAttribute.getLocalName(), "descr")) {
                code = descrAttribute.getNodeValue();
                break;
            }
        }
        // Here code can still be null, in which case readMoleculeInfoFromBase64Code returns null
        // and nothing is added.
        String id = getId(node);
        readMoleculeInfoFromBase64Code(moleculeInfos, getDocument().getObject().getPosOfParagraph(paragraph), code, id);
    }

    private String getId(Node cNvPrNode) {
        // Walks up to an ancestor named wgp, with "document" passed as the stop name, then looks
        // for a node named t under it; a missing wgp or t, or a t with no child, yields an empty
        // id.
        Node wgpNode = getDocument().getXMLUtility().findParentNodeWithName(cNvPrNode,"wgp","document");
        if(wgpNode == null)
            return StringUtil.Empty;
        Node tNode = getDocument().getXMLUtility().findChildNodeWithName(wgpNode,"t");
        if(tNode == null)
            return StringUtil.Empty;

        
        String id = "";
        Node idNode = tNode.getFirstChild();
        if(idNode != null)
            id = tNode.getFirstChild().getNodeValue();
        return id;
    }

    @Override
    public boolean isDocumentJCO() {
        try {
            // The document counts as marked when its custom properties contain IS_JCO_DOCUMENT; an
            // IOException while reading them counts as not marked.
            if (!getDocument().getObject().getProperties().getCustomProperties().contains(IS_JCO_DOCUMENT))
                return false;

        } catch (IOException e) {
            return false;
        }

        return true;
    }

    @Override
    public MoleculeMap isObjectJCO(Object range) {

        // Any object other than a paragraph or a run is rejected with a ClassCastException.
        if (!(range instanceof XWPFParagraph) && !(range instanceof XWPFRun))
            throw new ClassCastException("The given object is not a valid docx shape!");

        // Clearing the found ids lets a structure already returned by getAllStructures be found
        // again. Here exceptions are swallowed instead of recorded, and table position 0 is passed
        // for the page.
        _foundStructures.clear();
        ArrayList<MoleculeMap> moleculeInfos = new ArrayList<MoleculeMap>();
        if (range instanceof XWPFParagraph) {
            XWPFParagraph paragraph = (XWPFParagraph)range;
            try {
                processRunsOfParagraph(moleculeInfos, 0, paragraph,"");
            } catch (Exception e) { }
            try {
                NodeList nodes = getDocument().getXMLUtility().getStructureNodes(paragraph.getCTP().getDomNode());
                processStructureNodes(moleculeInfos,nodes,paragraph);
            } catch (Exception e) {
            }
        }
        if (range instanceof XWPFRun) {
            XWPFRun run = (XWPFRun) range;
           try {
                processRun(moleculeInfos, 0, run);
            } catch (Exception e) { }
        }

        // Only the first structure found is returned.
        if(moleculeInfos.size() > 0)
            return moleculeInfos.get(0);
        // MoleculeMap.Empty is returned when no structure was found.
        return MoleculeMap.Empty;
    }

}
