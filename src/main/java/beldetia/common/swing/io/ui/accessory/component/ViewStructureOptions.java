package beldetia.common.swing.io.ui.accessory.component;

/**
 * The ViewStructureOptions Panel provides an interface for options about saving structures.
 * This version is for the view context.
 */
public class ViewStructureOptions extends MoleculeSaveStructureOptions {

    private static final long serialVersionUID = -4208628870512787105L;

    /**
     * No Save as one Structure in View Context. 
     */
    @Override
    protected void setupButtons() {
        super.setupButtons();
        // Hiding the button alone would leave it selected, so the multiple-structure button is
        // selected explicitly.
        saveAsOneStructure.setVisible(false);
        saveAsMultipleStructure.setSelected(true);
    }

}
