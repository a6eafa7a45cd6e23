package beldetia.formats.documents.jchemoffice;

import beldetia.formats.MolFormatException;
import beldetia.util.ArgumentException;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;

/**
 * Writes molecules and tables into a pptx slide show, adds slides as sections, and drops leftover
 * empty slides on close.
 */
class PowerPointDocumentWriter extends MoleculeWriterBase<XMLSlideShow> {
    //#region Constructors

    public PowerPointDocumentWriter(String filePath) throws Exception {
        super(filePath);
    }

    protected PowerPointDocumentWriter(InputStream inputStream, OutputStream outputStream) throws IOException {
        super(inputStream, outputStream);
    }

    protected PowerPointDocumentWriter(OutputStream outputStream) throws IOException {
        super(outputStream);
    }

    //#endregion

    //#region Methods

    @Override
    protected WriterDocumentResource<XMLSlideShow> loadDocument() throws IOException {
        // A new document starts with no slides, so none need flagging.
        if (IsDocumentNew()) return new WriterDocumentResource<>(new XMLSlideShow(),
                new PowerPointXMLUtility());

        XMLSlideShow pptx = new XMLSlideShow(getInputStream());
        for (XSLFSlide slide : pptx.getSlides()) {
            // Flag empty slides to find out that these were not new slides when closing the stream with empty slides
            if (slide.getShapes().size() == 0) PowerPointUtility.FlagEmptySlide(slide);
        }
        return new WriterDocumentResource<>(pptx,
                new PowerPointXMLUtility());
    }

    /*
     * Removes the empty slides left over from writing, then closes the document.
     */
    @Override
    public void close() throws IOException {
        // Leftover empty slides are removed before the base close runs.
        removeEmptySlidesForClose();
        super.close();
    }

    /*
    * Removes the empty slides that are not filled during IMoleculeData processing
    * and removes the empty flag from every slide.
     */
    private void removeEmptySlidesForClose() throws IOException {
        if (!getDocument().isNull()) {
            int index = 0;

            // This iterates over a copy because removeSlide changes the live list, and index
            // tracks the position in the live list. E.g. with [A empty and unflagged, B], A is
            // removed at 0, index goes to -1 and then 0, and B is now at 0.
            List<XSLFSlide> slides = new ArrayList<>(getDocument().getObject().getSlides());
            for (XSLFSlide slide : slides) {
                // An empty slide is kept only when flagged, that is, when it was present on load
                // or added by insertNewSectionTo.
                if (slide.getShapes().size() == 0 && !"EMPTYSLIDE".equals(PowerPointUtility.GetEmptySlideId(slide))) {
                    getDocument().getObject().removeSlide(index);
                    // decrease the index after a delete
                    index--;
                }

                // The flag is cleared on every slide, so no kept slide still carries it.
                PowerPointUtility.RemoveEmptySlideFlag(slide);

                index++;
            }
        }
    }

    @Override
    protected void addNewSectionTo(Location location) throws IOException {
        super.addNewSectionTo(location);

        // A named location gets no new slide.
        if (location.hasName()) return;

        // This slide is unflagged, so close removes it if nothing is placed on it.
        getDocument().getObject().createSlide();
    }
    /**
     * Return with:
     * PowerPointTable if the table data has more than one cell and has the original table.
     * PowerPointSingleCell if the table ("the cell") has only one cell and it can be found with it's ID which is the cell value
     *
     * @param tableModel table to be created
     * */
    @Override
    protected ITableAdapter createTableAdapter(ITableModel tableModel) throws IOException {
        // if has only one cell (means only store properties data) and stored ID for that cell then create PowerPointSingleCell object
        if ( isSingleCellTable(tableModel) && hasIdTagDefinedForTheSingleCell(tableModel))
            return new PowerPointSingleCell(getDocument().getObject(), tableModel);

        return new PowerPointTable(getDocument().getObject(), tableModel);
    }

    @Override
    protected Location getLastLocation() throws IOException {
        // The page number equals the slide count, e.g. 3 slides give page 3, at position (0,0).
        int lastPage = getDocument().getObject().getSlides().size();
        return new Location(0,0,lastPage);
    }

    @Override
    protected void signDocumentAsJCODocument() throws IOException {
        POIXMLProperties.CustomProperties customproperties = getDocument().getObject().getProperties().getCustomProperties();
        // The property is added only when absent, so writing again does not add it twice.
        if(!customproperties.contains(IS_JCO_DOCUMENT))
            customproperties.addProperty(IS_JCO_DOCUMENT,true);
    }

    @Override
    public Location getAppendLocation() throws IOException {
        return getLastLocation();
    }

    @Override
    protected void insertNewSectionTo(Location location) throws IOException {
        if(location.hasName()) return;

        // Insert: no need to create slide if overlapping slide cannot be found
        if (getDocument().getObject().getSlides().size() > location.getPageNumber()) {
            // The new slide is appended, moved to the requested page, and flagged so close keeps
            // it even if it stays empty.
            XSLFSlide slide = getDocument().getObject().createSlide();
            PowerPointUtility.FlagEmptySlide(slide);
            PowerPointUtility.setSlideOrder(getDocument().getObject(), slide, location.getPageNumber());
        }
    }

    /*
    * Builds each compartment and distributes every molecule at it's position.
     */
    @Override
    protected void addCardLayout(IMoleculeData[] molecules,
                                 ISettings settings,
                                 int structurePerPage,
                                 int size,
                                 Location newLocation) throws MolFormatException, IOException, ArgumentException
    {
        settings.getCardLayoutSettings().getLayout().ValidatePageCountAgainstLaout(structurePerPage);
        PowerPointSlideCompartments compartments = new PowerPointSlideCompartments(getDocument().getObject(),settings.getCardLayoutSettings());

        int initialLocationPage = newLocation.getPageNumber();
        // E.g. 10 molecules at 4 per page give 2 full frames (indices 0-3 and 4-7) on consecutive
        // pages from the starting page, then a remainder of 2 (indices 8 and 9).
        int frames = size / structurePerPage;
        int remainder = size % structurePerPage;
        int shift = structurePerPage - 1;

        int loop = 0;
        for ( ; loop < frames; loop++) {
            int start = loop * structurePerPage;
            int end = start + shift;

            for (int index = start; index <= end; index++) {
                newLocation.setPageNumber(loop + initialLocationPage);
                newLocation = addCarlayoutTables(molecules, settings, newLocation, compartments, index, start);
            }
            // Each frame ends by adding a slide for the next one. The slide added after the last
            // frame stays empty and unflagged, so close removes it.
            resetNewLocation(newLocation);
        }

        if (remainder > 0) {
            // The remainder does not set a page number; it uses the one newLocation holds after
            // the previous reset.
            for (int index = loop * structurePerPage; index < loop * structurePerPage + remainder; index++) {
                newLocation = addCarlayoutTables(molecules, settings, newLocation, compartments, index, loop * structurePerPage);
            }
            resetNewLocation(newLocation);
        }

    }

    private void resetNewLocation(Location newLocation) throws IOException {
        newLocation.setX(0);
        newLocation.setY(0);

        addNewSectionTo(newLocation);
    }

    /*
    * Add the new table to the setup position on the new slide
    */
    private Location addCarlayoutTables(IMoleculeData[] molecules,
                                        ISettings settings,
                                        Location newLocation,
                                        PowerPointSlideCompartments compartments,
                                        int index,
                                        int framIndexStart) throws MolFormatException, ArgumentException, IOException {
        // index - framIndexStart is the slot within the frame, from 0 to structurePerPage - 1.
        newLocation.setX(compartments.getCompartments(index - framIndexStart).getStructurePart().x);
        newLocation.setY(compartments.getCompartments(index - framIndexStart).getStructurePart().y);

        ITableModel tableModel = createTableModel(new IMoleculeData[] {molecules[index]}, new ReportSettings(newLocation, settings), false);
        // addTable returns the location that the properties table is positioned from.
        newLocation = addTable(tableModel, new Dimension(compartments.getCompartments(index - framIndexStart).getStructurePart().width,
                compartments.getCompartments(index - framIndexStart).getStructurePart().height));

        newLocation.setX(compartments.getCompartments(index - framIndexStart).getTablePart().x);
        // check if properties table placed at the bottom and the structure is shrinked
        newLocation.setY((settings.getCardLayoutSettings().getTablePosition() == PropertyTablePosition.Bottom) && (settings.getCardLayoutSettings().getShrinkTableWithStructure()) ? newLocation.getY() + compartments.getMargin() : compartments.getCompartments(index - framIndexStart).getTablePart().y);

        tableModel = createTableModelForProperties(settings, molecules[index].getMolecule().properties(),
                newLocation, settings.getCardLayoutSettings().getHeaderVisible());
        newLocation = addTable(tableModel, new Dimension(compartments.getCompartments(index - framIndexStart).getTablePart().width, compartments.getCompartments(index - framIndexStart).getTablePart().height));
        return newLocation;
    }

    //#endregion
}
