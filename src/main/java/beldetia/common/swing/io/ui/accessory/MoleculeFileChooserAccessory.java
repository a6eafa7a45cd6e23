package beldetia.common.swing.io.ui.accessory;

import java.beans.PropertyChangeListener;

/**
 * Defines the accessory for the molecule file choosers. The
 * component should use dimensions in which it can present itself
 * fully and clearly. To store settings is not the responsibility
 * of this component. 
 */
public interface MoleculeFileChooserAccessory extends PropertyChangeListener {

}
