package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;

public abstract class AbstractAlignAndDistributeAction extends AbstractContextAction{

    private static final long serialVersionUID = 2343638586934965562L;
    public static final int HALIGN = 36;
    public static final int VALIGN = 37;
    public static final int HDISTRIBUTE = 38;
    public static final int VDISTRIBUTE = 39;
    public static final int HALIGN_AND_DISTRIBUTE = 40;
    public static final int VALIGN_AND_DISTRIBUTE = 41;


    public void stateChanged(SketchChangeEvent e) {
        // Only events of type 0 refresh the enabled state; any other type leaves it as it was.
        if(e.getType() == 0){
            update();
        }
    }
          
    /**
     * Updates the enabled state of this action: it is enabled only if more
     * than one fragment or object is selected.
     */
    private void update(){
        // The count is selected fragments plus selected objects, less one; enabled only when that
        // is above one, so at least three for a panel with both.
        setEnabled(getEditor().getMol() != null &&
                getSelectionMolecule().getFragCount(2) + getEditor().getSelectionDoc().getObjectCount() - 1 > 1);

    }    
    

}
