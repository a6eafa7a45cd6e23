/*
 * Wraps a single preview tab in a panel that serves as an open-dialog accessory, and relays
 * property changes in both directions. Events raised by the tab component are re-fired from this
 * panel so that its own listeners see them. Every other event, such as a file chooser's selection
 * change, is passed down into the tab component. The selection queries go to the component found
 * under the preview tab title, which must implement MoleculeFileChooserInputAccessory for the
 * casts to succeed.
 */
package beldetia.common.swing.io.ui.accessory;

import beldetia.common.swing.io.ui.accessory.component.MoleculeTabComponent;
import beldetia.common.swing.io.ui.accessory.component.MoleculeViewComponent;
import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;

import java.beans.PropertyChangeEvent;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

/**
 * This class is the default accessory for opening a file
 * chooser with molecule files. It shows a preview tab for the
 * selected file.
 */
public class DefaultOpenMoleculeFileChooserAccessory extends JPanel implements MoleculeFileChooserInputAccessory {
    private static final String    PREVIEW           = "Preview";
    private static final long      serialVersionUID  = 4284720492120062455L;
    private MoleculeTabComponent   mtc               = new MoleculeTabComponent();

    public DefaultOpenMoleculeFileChooserAccessory(boolean withoutMolSelector) {
        // The withoutMolSelector argument is passed through unchanged to the preview component,
        // which is the only tab.
        mtc.addTab(PREVIEW, new MoleculeViewComponent(true, withoutMolSelector));                

        setLayout(new GroupLayout(this));
        GroupLayout layout = (GroupLayout) getLayout();
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(
        		layout.createSequentialGroup()
        			.addComponent(mtc)
        );
        layout.setVerticalGroup(
        		layout.createSequentialGroup()
				.addComponent(mtc)
        );

        // Registering this panel with the tab component is how the tab's own events reach
        // propertyChange and get re-fired.
        mtc.addPropertyChangeListener(this);
    }    

    /*
     * (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // The source check keeps the two directions apart, so an event from the tab goes up to
        // this panel's listeners and is not handed back to the tab.
        if (evt.getSource() == mtc) {
            firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        }
        else {
            mtc.propertyChange(evt);
        }
    }    

    /*
     * (non-Javadoc)
     * @see beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory#getSelectedStructureIndicies()
     */
    public int[] getSelectedStructureIndicies() {
        // Nothing is cached here: each call looks the tab up again by title and returns whatever
        // the preview component reports, including null for no selection.
        return ((MoleculeFileChooserInputAccessory)mtc.getComponentByTitle(PREVIEW)).getSelectedStructureIndicies();
    }

    public void setAllMoleculeSelected() {
        ((MoleculeFileChooserInputAccessory) mtc.getComponentByTitle(PREVIEW)).setAllMoleculeSelected();
    }

    public boolean isSelected() {
        return ((MoleculeFileChooserInputAccessory) mtc.getComponentByTitle(PREVIEW)).isSelected();
    }

    public int getNumberOfMolecules() {
        return ((MoleculeFileChooserInputAccessory) mtc.getComponentByTitle(PREVIEW)).getNumberOfMolecules();
    }

}
