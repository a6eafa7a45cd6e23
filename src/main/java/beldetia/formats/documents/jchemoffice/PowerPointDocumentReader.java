/*
 * Finds encoded molecules in a PPTX slide show opened through Apache POI. getAllStructures walks
 * every slide's top-level shapes. Groups are searched one level deep, and pictures and auto shapes
 * are checked directly: the alt-text description is parsed with CodeGenerator. Each parsed id is
 * recorded in _foundStructures so that a code seen again within the same call is skipped. Every
 * hit becomes a MoleculeMap that holds the zero-based slide index, the outer shape's top-left
 * corner, and the code's rendering settings and version. isObjectJCO runs the same reading on one
 * shape, and isDocumentJCO checks a custom document property.
 */
package beldetia.formats.documents.jchemoffice;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraph;
import org.openxmlformats.schemas.presentationml.x2006.main.CTPicture;
import org.openxmlformats.schemas.presentationml.x2006.main.CTShape;

class PowerPointDocumentReader extends
        DocumentReaderBase<XMLSlideShow> implements IDocumentReader {

    //#region Constants

    private static final String GROUP = "org.apache.poi.xslf.usermodel.XSLFGroupShape";
    /**
     * Shapes are matched by exact runtime class name, so a subclass of one of these classes
     * matches none of them.
     */
    private static final String PICTURE = "org.apache.poi.xslf.usermodel.XSLFPictureShape";
    private static final String TEXT = "org.apache.poi.xslf.usermodel.XSLFTextBox";
    private static final String AUTOSHAPE = "org.apache.poi.xslf.usermodel.XSLFAutoShape";

    //#endregion

    //#region Constructors

    public PowerPointDocumentReader(String filePath) throws Exception {
        super(filePath);
    }

    public PowerPointDocumentReader(InputStream inputStream) throws Exception {
        super(inputStream);
    }

    //#endregion

    //#region Methods

    @Override
    protected DocumentResource<XMLSlideShow> loadDocument() throws IOException {
        // The slide show is built from the stream held by the base class, so that stream must
        // still be open at this point.
        return new DocumentResource<>(new XMLSlideShow(getInputStream()), new PowerPointXMLUtility());
    }


    /**
     * @return all structure from slide
     * @throws Exception
     */
    @Override
    public ArrayList<MoleculeMap> getAllStructures() throws Exception {
        getExceptions().clear();
        // Clearing the found ids here lets repeated calls return the same results instead of
        // treating earlier hits as duplicates.
        _foundStructures.clear();
        ArrayList<MoleculeMap> moleculeInfos = new ArrayList<>();

        int slideNumber = 0;
        for (XSLFSlide slide : getDocument().getObject().getSlides()) {
            List<XSLFShape> shapes = slide.getShapes();
            for (XSLFShape shape : shapes) {
                try {
                    readGroupShapesFromDocument(shape, moleculeInfos, slideNumber);
                } catch (Throwable ex) {
                    // A failure in one top-level shape is recorded and the loop moves on, so one
                    // bad shape or group does not stop the remaining slides.
                    getExceptions().addCause(ex);
                }
            }
            slideNumber++;
        }
        return moleculeInfos;
    }

    /**
     * Finds every molecule in a group shape object
     *
     * @param groupShape
     * @param moleculeInfos
     * @param slideNumber
     */
    private void readGroupShapesFromDocument(XSLFShape groupShape, ArrayList<MoleculeMap> moleculeInfos, int slideNumber) {
        // Only direct children of a group are read, and every child goes through readPictureShape,
        // so a child that is neither a picture nor a CTShape fails the cast and abandons the rest
        // of that group.
        if (groupShape.getClass().getName().equals(GROUP)) {
            List<XSLFShape> innerShapes = null;
            try {
                innerShapes = ((XSLFGroupShape) groupShape).getShapes();
            } catch (Exception ex) {
                throw new ClassCastException("Error during group shape reading!");
            }

            for (XSLFShape innerShape : innerShapes) {
                readPictureShape(innerShape, moleculeInfos, slideNumber, groupShape);
            }
        } else if (groupShape.getClass().getName().equals(PICTURE)) {
            readPictureShape(groupShape, moleculeInfos, slideNumber, groupShape);
        } else if (groupShape.getClass().getName().equals(AUTOSHAPE)) {
            readPictureShape(groupShape, moleculeInfos, slideNumber, groupShape);
        }
    }

    private List<String> _foundStructures = new ArrayList<>();

    private void readPictureShape(XSLFShape pictureShape, ArrayList<MoleculeMap> moleculeInfos, int slideNumber, XSLFShape locationShape) {
        // Inside a group, locationShape is the group, so all of its molecules share the group's
        // anchor, truncated to whole points.
        Location location = new Location(
                ((int)locationShape.getAnchor().getMinX()),
                ((int)locationShape.getAnchor().getMinY()),
                slideNumber);

        if (pictureShape.getClass().getName().equals(PICTURE)) {
            try {
                CTPicture ctPic = (CTPicture) pictureShape.getXmlObject();
                // The code is stored in the picture's non-visual description, which is the shape's
                // alt text.
                String code = ctPic.getNvPicPr().getCNvPr().getDescr();

                if (StringUtil.isNullOrEmpty(code)) return;

                CodeGenerator codegenerator = new CodeGenerator(code);
                if (codegenerator.isBeldeTiaCode()) {
                    // The id includes the code's UUID, so only copies of the same generated code
                    // are skipped, and the first one in slide order is kept.
                    if (!_foundStructures.contains(codegenerator.getId())) {
                        _foundStructures.add(codegenerator.getId());
                        IMoleculeData moleculeData = codegenerator.toMoleculeData();
                        // For a group, the id comes from a sibling text box whose description
                        // equals this exact code; a standalone picture gets no id here.
                        String id = readTextShape(locationShape, code);
                        if (!StringUtil.isNullOrEmpty(id)) moleculeData.setId(id);

                        moleculeInfos.add(new MoleculeMap(moleculeData,
                                location, codegenerator.getRendeingSettings(), codegenerator.getVersion()));
                    }
                } else return;
            } catch (Exception ex) {
                // Any failure, including a code whose structure cannot be decoded, is rethrown as
                // a ClassCastException with a fixed message.
                throw new ClassCastException("Error during image reading!");
            }
        } else {
            try {
                CTShape shape = (CTShape) pictureShape.getXmlObject();
                String code = shape.getNvSpPr().getCNvPr().getDescr();

                if (StringUtil.isNullOrEmpty(code)) return;

                CodeGenerator codegenerator = new CodeGenerator(code);
                if (codegenerator.isBeldeTiaCode()) {
                    if (!_foundStructures.contains(codegenerator.getId())) {
                        _foundStructures.add(codegenerator.getId());
                        IMoleculeData moleculeData = codegenerator.toMoleculeData();

                        String id = "";

                        // For an auto shape, the id is the first text run of the shape's own first
                        // paragraph, when one exists.
                        if (shape.getTxBody().getPList().size() > 0) {
                            CTTextParagraph textParagraph = shape.getTxBody().getPArray(0);
                            if (textParagraph.getRList().size() > 0) {
                                id = textParagraph.getRArray(0).getT();
                            }
                        }

                        if (!StringUtil.isNullOrEmpty(id)) moleculeData.setId(id);

                        moleculeInfos.add(new MoleculeMap(moleculeData, location, codegenerator.getRendeingSettings(),
                                codegenerator.getVersion()));
                    }
                } else return;
            } catch (Exception ex) {
                throw new ClassCastException("Error during image reading!");
            }
        }

    }

    private static String readTextShape(XSLFShape groupShape, String code) {
        // find the text box that belongs to the given code
        String id = "";
        if (groupShape.getClass().getName().equals(GROUP)) {
            List<XSLFShape> innerShapes = null;
            try {
                innerShapes = ((XSLFGroupShape) groupShape).getShapes();
            } catch (Exception ex) {
                throw new ClassCastException("Error during group shape reading!");
            }

            for (XSLFShape innerShape : innerShapes) {
                if (innerShape.getClass().getName().equals(TEXT)) {
                    String descr = ((CTShape) innerShape.getXmlObject()).getNvSpPr().getCNvPr().getDescr();
                    // The comparison is against the whole code string, so a text box is linked
                    // only to a picture that carries the identical description.
                    if (StringUtil.equals(descr, code)) {
                        id = ((XSLFTextShape) innerShape).getText();
                        return id;
                    }
                }
            }

        }

        return id;
    }

    @Override
    public boolean isDocumentJCO() {
        try {
            // Only the presence of the property is checked; its value is ignored, and a failure to
            // read the properties counts as not signed.
            if (!getDocument().getObject().getProperties().getCustomProperties().contains(IS_JCO_DOCUMENT)) return false;
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    @Override
    public MoleculeMap isObjectJCO(Object range) {
        if (!(range instanceof XSLFShape)) throw new ClassCastException("The given object is not a valid PPTX shape!");

        XSLFShape shape = (XSLFShape) range;

        // isObjectJCO shares the found-id list with getAllStructures and clears it here, which
        // also clears any result from an earlier full scan.
        _foundStructures.clear();
        ArrayList<MoleculeMap> moleculeInfos = new ArrayList<>();

        // A single auto shape matches neither branch, so it yields MoleculeMap.Empty even when its
        // description holds a code.
        if (shape.getClass().getName().equals(GROUP)) {
            readGroupShapesFromDocument(shape, moleculeInfos, 0);
        }

        if (shape.getClass().getName().equals(PICTURE)) {
            readPictureShape(shape, moleculeInfos, 0, shape);
        }

        // When a group holds several codes, only the first one found is returned.
        return moleculeInfos.size() > 0 ? moleculeInfos.get(0) : MoleculeMap.Empty;
    }
    //#endregion
}
