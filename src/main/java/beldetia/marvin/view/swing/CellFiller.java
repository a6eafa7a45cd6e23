/*
 * Holds the display options a cell filler uses: whether the single cell label, molecule name,
 * generic name, SMILES and data fields are shown, an optional SDF coloring, and the names of the
 * selected fields. Subclasses read these settings when they implement fillCellInViewApp, which
 * fills one cell from a document, given its index, cell name and row position in the panel.
 */
package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;

public abstract class CellFiller {
    private boolean showSingleCellLabel = false;
    /**
     * Stays null until setSDFColoring is called, so readers of getSDFColoring must handle null.
     */
    private SDFColoring sdfColoring = null;
    private boolean fieldsShown = false;
    private boolean molNameShown = false;
    private boolean genNameShown = false;
    private boolean smilesShown = false;
    /**
     * Starts as an empty array rather than null; setSelectedFields stores the caller's array
     * reference, so later changes to that array show through getSelectedFields.
     */
    private String[] incFields = new String[0];
    
    public boolean isSingleCellLabelShown() {
        return showSingleCellLabel;
    }
    
    public SDFColoring getSDFColoring() {
        return sdfColoring;
    }
    
    public void setSDFColoring(SDFColoring sdfc) {
        sdfColoring = sdfc;
    }
    
    public void setSingleCellLabelShown(boolean v) {
        showSingleCellLabel = v;
    }
    
    public boolean isMolNameShown() {
        return molNameShown;
    }
    
    public void setMolNameShown(boolean v) {
        molNameShown = v;
    }
    
    public boolean isGenNameShown() {
        return genNameShown;
    }
    
    public void setGenNameShown(boolean v) {
        genNameShown = v;
    }
    
    public boolean isSMILESShown() {
        return smilesShown;
    }
    
    public void setSMILESShown(boolean v) {
        smilesShown = v;
    }
    
    public boolean getFieldsShown() {
        return fieldsShown;
    }
    
    public void setFieldsShown(boolean v) {
        fieldsShown = v;
    }
    
    public String[] getSelectedFields() {
        return incFields;
    }
    
    public void setSelectedFields(String[] fields) {
        incFields = fields;
    }
    
    public abstract void fillCellInViewApp(int index, MDocument doc, String cellName, int rowPositionInPanel);
}
