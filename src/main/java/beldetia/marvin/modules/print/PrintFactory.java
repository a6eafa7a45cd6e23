/*
 * Builds the PrintProvider for a print mode: a SimpleCellPanel for the selected cell, a
 * SinglePageTable for the whole panel, or a multi-page table chosen by the panel's view handler.
 * Multi-page providers read a serialized molecule file and its molecule count, so they need the
 * three-argument constructor, while the other modes use only the panel. Every failure, including
 * an unknown mode, is reported as InstantiationException, which both print classes show on the
 * panel.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.view.swing.PrintMode;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.GridBagView;
import beldetia.marvin.view.swing.modules.SpreadsheetView;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.io.File;

class PrintFactory {

    /**
     * Can be replaced through setMultiPagePagePanelFactory; the default instance reads this
     * factory's fields when it creates a table.
     */
    private MultiPagePagePanelFactory multiPagePagePanelFactory = new MultiPagePagePanelFactory();
    private ViewPanel viewPanel;
    private File moleculeFile = null;
    /**
     * -1 marks a count that was never set, and multi-page mode rejects it.
     */
    private int numberOfMoleculesInFile = -1;

    public PrintFactory(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
    }

    public PrintFactory(ViewPanel viewPanel, File moleculeFile, int numberOfMoleculesInFile) {
        this.viewPanel = viewPanel;
        this.moleculeFile = moleculeFile;
        this.numberOfMoleculesInFile = numberOfMoleculesInFile;
    }

    void setMultiPagePagePanelFactory(MultiPagePagePanelFactory multiPagePagePanelFactory) {
        this.multiPagePagePanelFactory = multiPagePagePanelFactory;
    }

    /**
     * Modes are tested with equals on each constant, so a null mode falls through to the
     * exception, whose message then reads "PrintMode 'null' is not found."
     */
    PrintProvider createPrintProvider(PrintMode type) throws InstantiationException {
        if (PrintMode.SINGLE_CELL.equals(type)) {
            return createSimpleCellPanel();
        } else if (PrintMode.SINGLE_PAGE.equals(type)) {
            return new SinglePageTable(viewPanel);
        } else if (PrintMode.MULTI_PAGE.equals(type)) {
            return createMultiPagePanel();
        } else {
            throw new InstantiationException(String.format("PrintMode '%s' is not found.", type));
        }
    }

    private PrintProvider createMultiPagePanel() throws InstantiationException{
        checkParametersForMultiPagePanels();
        ViewHandler viewHandler = viewPanel.getViewHandler();
        // GridBagView is tested before SpreadsheetView, so a handler that is an instance of both
        // gets a grid table.
        if (viewHandler instanceof GridBagView) {
            return multiPagePagePanelFactory.createGridBagMPageTable();
        } else if (viewHandler instanceof SpreadsheetView) {
            return multiPagePagePanelFactory.createSpreadsheetMPageTable();
        } else {
            throw new InstantiationException(String.format("Unhandled type '%s'. There is no branch for this type yet!", viewHandler.getClass()));
        }
    }

    private void checkParametersForMultiPagePanels() throws InstantiationException {
        if (moleculeFile == null) {
            throw new InstantiationException("'moleculeFile' field must not null");
        }
        // Only -1 is rejected here; other negative counts pass this check.
        if (numberOfMoleculesInFile == -1) {
            throw new InstantiationException("'numberOfMoleculesInFile' field must be bigger than -1");
        }
    }

    /**
     * The selection is settled first; then the selected cell's canvas is fetched and the
     * background colour is matched to its molecule.
     */
    private PrintProvider createSimpleCellPanel() throws InstantiationException {
        focusViewToSelectedCell();
        ViewCanvas canvas = checkSelectionAndGetCanvas();
        Color moleculeBackgroundColor = getColor(canvas);
        return new SimpleCellPanel(canvas, moleculeBackgroundColor);
    }

    private ViewCanvas checkSelectionAndGetCanvas() throws InstantiationException{
        int selectedCellIndex = viewPanel.getSelectedCellIndex();
        ViewCanvas canvas = viewPanel.getCanvas(selectedCellIndex);
        boolean noCellSelected = canvas == null;
        if (noCellSelected) {
            throw new InstantiationException("No cell selected for printing");
        }
        return canvas;
    }

    private Color getColor(ViewCanvas canvas) {
        MDocument document = canvas.getDocument();
        MoleculeGraph mainMoleculeGraph = document.getMainMoleculeGraph();
        int dimension = mainMoleculeGraph.getDim();
        // The colour is looked up on the panel by the dimension value of the document's main
        // molecule graph.
        return viewPanel.getMolbg(dimension);
    }

    private void focusViewToSelectedCell() {
        int selectedCellIndex = viewPanel.getSelectedCellIndex();
        // Nothing changes when a selected cell has a visible index; otherwise the selection is
        // cleared and the same index is set again, and that index may be -1.
        if (selectedCellIndex >= 0 && viewPanel.getVisibleCellIndex(selectedCellIndex) >= 0) {
            return;
        }
        viewPanel.unSelectSelectedCell();
        viewPanel.setSelectedCellIndex(selectedCellIndex);
    }

    /**
     * Because this is an inner class, the tables it creates get the enclosing factory's panel,
     * file and count as they are when each table is created.
     */
    class MultiPagePagePanelFactory {
        MultiPageTable createSpreadsheetMPageTable() {
            return new SpreadsheetMPageTable(viewPanel, moleculeFile, numberOfMoleculesInFile);
        }

        MultiPageTable createGridBagMPageTable() {
            return new GridBagMPageTable(viewPanel, moleculeFile, numberOfMoleculesInFile);
        }
    }
}
