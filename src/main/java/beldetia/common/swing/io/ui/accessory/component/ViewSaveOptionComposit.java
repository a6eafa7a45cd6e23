package beldetia.common.swing.io.ui.accessory.component;

/**
 * Composit of Save Options for View Accessory.
 */
public class ViewSaveOptionComposit extends MoleculeSaveOptionsComposit {

    private static final long serialVersionUID = -502885941160790760L;

    
    /**
     * To use with View Accessory. 
     */
    @Override
    protected MoleculeSaveStructureOptions getStructureOptions() {
        // Swaps in the structure options that hide the single-structure choice.
        return new ViewStructureOptions();
    }

    
}
