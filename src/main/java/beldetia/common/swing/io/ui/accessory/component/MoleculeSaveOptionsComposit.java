/*
 * Stacks the structure options and the save-type options in one panel, separated by a line, and
 * routes events between them and the outside. File-selection events go to both children,
 * fragment-count events only to the structure options. Any other event raised by either child is
 * re-fired from this panel. Queries and setters are forwarded to whichever child owns the value;
 * the advanced flag is not handled here and both of its methods throw.
 */
package beldetia.common.swing.io.ui.accessory.component;

import beldetia.common.swing.io.ui.accessory.output.MoleculeFileChooserOutputAccessory;
import beldetia.common.swing.io.util.SaveStructureType;
import beldetia.common.swing.io.util.SaveType;

import java.beans.PropertyChangeEvent;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * <p>Implementing a molecule save accessory component, combining the
 * structure options and the save type options.</p>
 */
public class MoleculeSaveOptionsComposit extends JPanel implements MoleculeFileChooserOutputAccessory{
    private static final long serialVersionUID = 484675329832364771L;
    /**
     * Initialised through the overridable getStructureOptions during field initialisation, before
     * any subclass constructor body runs, so an override must not depend on subclass fields.
     */
    private MoleculeSaveStructureOptions structure = getStructureOptions();
    private MoleculeSaveTypeOptions saveType = new MoleculeSaveTypeOptions();
    
    public MoleculeSaveOptionsComposit() {
        setLayout(new GroupLayout(this));
        GroupLayout layout = (GroupLayout) getLayout();
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        JSeparator separator = new JSeparator();
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                    .addComponent(structure)
                    .addComponent(separator)
                    .addComponent(saveType)
                );
        layout.setHorizontalGroup(
                layout.createParallelGroup()
                    .addComponent(structure)
                    .addComponent(separator)
                    .addComponent(saveType)                
        );
        
        // Listening to both children is what lets their own events reach the last branch of
        // propertyChange and be re-fired to this panel's listeners.
        structure.addPropertyChangeListener(this);
        saveType.addPropertyChangeListener(this);
    }
    
    /**
     * Override this method if you need an extended class. 
     */
    protected MoleculeSaveStructureOptions getStructureOptions() {
        return new MoleculeSaveStructureOptions();
    }
    
    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // The name checks come first, so an event with one of these two names is passed down even
        // when a child raised it, and is not re-fired.
        if (evt.getPropertyName().equals("SelectedFileChangedProperty")) {
            structure.propertyChange(evt);
            saveType.propertyChange(evt);
        } else if (evt.getPropertyName().equals("fragCountChange")) {
            structure.propertyChange(evt);
        } else if (evt.getSource() == structure || evt.getSource() == saveType) {
            firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        }
    }
    
    /* (non-Javadoc)
     * @see beldetia.common.swing.io.ui.accessory.output.MoleculeFileChooserOutputAccessory#getStructureType()
     */
    public SaveStructureType getStructureType() {
        return structure.getStructureType();
    }
    
    /* (non-Javadoc)
     * @see beldetia.common.swing.io.ui.accessory.output.MoleculeFileChooserOutputAccessory#getSaveType()
     */
    public SaveType getSaveType() {
        return saveType.getSaveType();
    }
    
    public int getFragCount() {
        return structure.getFragCount();
    }

    public boolean isAppendPossible() {
        return saveType.isAppendPossible();
    }

    public void setPreferredSaveType(SaveType prefered) {
        // The setter here is named setPreferredType on the save-type child, not
        // setPreferredSaveType.
        saveType.setPreferredType(prefered);
        
    }

    public boolean isAdvanced() {
        // Callers must not use either advanced method on this class; in
        // DefaultSaveMoleculeAccessory that state lives in its Advanced check box.
        throw new UnsupportedOperationException("This method was removed from this component's responsibilities");
    }

    public void setAdvanced(boolean advanced) {
        throw new UnsupportedOperationException("This method was removed from this component's responsibilities");        
    }
    
    public void setSpecialMolecule(boolean isSpecial) {
        structure.setSpecialMolecule(isSpecial);
    }
}
