/*
 * Builds the save-dialog accessory: an Advanced check box above a tab component whose single tab
 * holds the saving-method options panel, visible only while the box is ticked. The options panel
 * comes from the overridable getSaveMethodPanel. Queries and setters for structure type, save
 * type, fragment count, append and special molecules are delegated to that panel, cast to
 * MoleculeSaveOptionsComposit. Only file-selection and fragment-count events are passed down. Tab
 * visibility follows the check box through two listeners: one applies the initial state on the
 * first resize, the other on each click.
 */
package beldetia.common.swing.io.ui.accessory;

import beldetia.common.swing.io.ui.accessory.component.MoleculeSaveOptionsComposit;
import beldetia.common.swing.io.ui.accessory.component.MoleculeTabComponent;
import beldetia.common.swing.io.ui.accessory.output.MoleculeFileChooserOutputAccessory;
import beldetia.common.swing.io.util.SaveStructureType;
import beldetia.common.swing.io.util.SaveType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The default accessory for save molecules. It offers the saving
 * method options, shown only when "Advanced" is checked.
 */
public class DefaultSaveMoleculeAccessory extends JPanel implements MoleculeFileChooserOutputAccessory {
    private static final String     SAVING_METHOD    = "Saving method";
    private static final long       serialVersionUID = 5103150579675813734L;
    private MoleculeTabComponent    mtc              = new MoleculeTabComponent();
    private JCheckBox               advanced         = new JCheckBox("Advanced", false);

    public DefaultSaveMoleculeAccessory() {
        setLayout(new GroupLayout(this));
        // getSaveMethodPanel is overridable and called from this constructor, so an override runs
        // before the subclass's own fields are initialised and must not rely on them.
        mtc.addTab(SAVING_METHOD, getSaveMethodPanel());
        GroupLayout gl = (GroupLayout) getLayout();
        gl.setAutoCreateContainerGaps(true);
        gl.setAutoCreateGaps(true);

        // Trailing alignment in the parallel group puts the check box against the right edge,
        // above the tab component.
        gl.setHorizontalGroup(
                gl.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(advanced)
                    .addComponent(mtc)
        );
        gl.setVerticalGroup(
                gl.createSequentialGroup()
                    .addComponent(advanced)
                    .addComponent(mtc)
        );

        mtc.addPropertyChangeListener(this);
        // Listeners get the accessory passed in explicitly because they are static nested classes
        // and hold no implicit outer reference.
        advanced.addActionListener(new AdvancedActionListener(this));
        addComponentListener(new InitSupport(this));
    }    

    /**
     * Sets the initial visibility of the options panel on the first resize,
     * then unregisters itself.
     */
    private static class InitSupport extends ComponentAdapter {
        private final DefaultSaveMoleculeAccessory dsma;

        public InitSupport(DefaultSaveMoleculeAccessory dsma) {
            this.dsma = dsma;
        }

        @Override
        public void componentResized(ComponentEvent e) {
            // Reads the check box at that moment, so a setAdvanced call made before the first
            // resize is honoured.
            dsma.mtc.setVisible(dsma.advanced.isSelected());
            // Removing itself after one run lets later resizes leave alone the visibility that
            // clicks on the check box set.
            dsma.removeComponentListener(this);
        }
    }

    /**
     * Sets advanced panel visibility
     */
    private static class AdvancedActionListener implements ActionListener {
        private final DefaultSaveMoleculeAccessory dsma;
        public AdvancedActionListener(DefaultSaveMoleculeAccessory dsma) {
            this.dsma = dsma;
        }
        
        public void actionPerformed(ActionEvent e) {
            dsma.mtc.setVisible(dsma.advanced.isSelected());
        }
        
    }

    
    
    protected JPanel getSaveMethodPanel() {
        return new MoleculeSaveOptionsComposit();
    }

    /*
     * (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Other property names are dropped, and events coming from the tab component itself are
        // not re-fired from this panel.
        if (evt.getPropertyName().equals("SelectedFileChangedProperty") || evt.getPropertyName().equals("fragCountChange")) {
            mtc.propertyChange(evt);
        }
    }

    /*
     * (non-Javadoc)
     * @see beldetia.common.swing.io.ui.accessory.output.MoleculeFileChooserOutputAccessory#getStructureType()
     */
    public SaveStructureType getStructureType() {
        // The cast requires the component under the saving-method title to be a
        // MoleculeSaveOptionsComposit; the same holds for every delegating method below.
        return ((MoleculeSaveOptionsComposit)mtc.getComponentByTitle(SAVING_METHOD)).getStructureType();
    }

    /*
     * (non-Javadoc)
     * @see beldetia.common.swing.io.ui.accessory.output.MoleculeFileChooserOutputAccessory#getSaveType()
     */
    public SaveType getSaveType() {
        return ((MoleculeSaveOptionsComposit)mtc.getComponentByTitle(SAVING_METHOD)).getSaveType();
    }

    
    public int getFragCount() {
        return ((MoleculeSaveOptionsComposit)mtc.getComponentByTitle(SAVING_METHOD)).getFragCount();
    }
    

    public boolean isAppendPossible() {
        return ((MoleculeSaveOptionsComposit)mtc.getComponentByTitle(SAVING_METHOD)).isAppendPossible();
    }

    public void setPreferredSaveType(SaveType saveType) {
        ((MoleculeSaveOptionsComposit)mtc.getComponentByTitle(SAVING_METHOD)).setPreferredSaveType(saveType);
        
    }

    public void setAdvanced(boolean advanced) {
        // JCheckBox.setSelected fires no ActionEvent, so AdvancedActionListener does not run. The
        // tab's visibility only follows this call if the first resize has not happened yet.
        this.advanced.setSelected(advanced);
    }

    
    public boolean isAdvanced() {
        return advanced.isSelected();
    }

    public void setSpecialMolecule(boolean isSpecial) {
        ((MoleculeSaveOptionsComposit)mtc.getComponentByTitle(SAVING_METHOD)).setSpecialMolecule(isSpecial);
    }
    
    
}
