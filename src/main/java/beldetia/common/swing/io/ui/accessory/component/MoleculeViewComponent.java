/*
 * Stacks a structure preview above a molecule chooser and keeps the chooser in step with the
 * preview's settings. The preview's "chkPreview" and "maxMolecules" changes become setter calls on
 * the chooser, and any other event delivered here goes to both the preview and the chooser. Each
 * selection query of the input accessory interface is answered by the chooser.
 */
package beldetia.common.swing.io.ui.accessory.component;

import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;
import beldetia.marvin.common.swing.MoleculeViewAccessory;

import java.beans.PropertyChangeEvent;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

/**
 * JPanel with structure previews.
 * MoleculeViewAccessory is used for the views.
 * It listens to the PropertyChangeEvents "chkPreview" and "maxMolecules" of the view accessory.
 */
public class MoleculeViewComponent extends JPanel implements MoleculeFileChooserInputAccessory{

    private static final long serialVersionUID = 1241000892470431796L;
    private MoleculeViewAccessory viewAccessory = new MoleculeViewAccessory();
    private MoleculeChooserComponent moleculeChooser;
    
    public MoleculeViewComponent(boolean checkLimit, boolean withoutMoleculeChooser) {
        moleculeChooser = new MoleculeChooserComponent(checkLimit);
        // A hidden chooser stays in the layout and still receives events and answers queries;
        // GroupLayout honours visibility by default, so it takes no space.
        if(withoutMoleculeChooser)
            moleculeChooser.setVisible(false);
        setLayout(new GroupLayout(this));
        GroupLayout layout =(GroupLayout) getLayout();
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(viewAccessory)
                .addComponent(moleculeChooser));
        
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(moleculeChooser)
                .addComponent(viewAccessory));
        
        // Only these two property names are subscribed, so the else branch of propertyChange runs
        // only for events passed in directly by other callers.
        viewAccessory.addPropertyChangeListener("maxMolecules", this);
        viewAccessory.addPropertyChangeListener("chkPreview", this);
    }
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if(evt.getPropertyName().equals("chkPreview")){
            // The new value must be a Boolean here and an Integer in the next branch, or the cast
            // throws.
            moleculeChooser.setPreviewIsOn((Boolean)evt.getNewValue());
        } else if(evt.getPropertyName().equals("maxMolecules")){
            moleculeChooser.setMaxMolecules((Integer)evt.getNewValue());
        } else {
            viewAccessory.propertyChange(evt);
            moleculeChooser.propertyChange(evt);
        }
    }
    
    @Override
    public int[] getSelectedStructureIndicies(){
        return moleculeChooser.getSelectedStructureIndicies();
    }
    
    @Override
    public void setAllMoleculeSelected(){
        moleculeChooser.setAllMoleculeSelected();
        
    }
    
    @Override
    public boolean isSelected() {
        return moleculeChooser.isSelected();
    }
    
    @Override
    public int getNumberOfMolecules(){
        return moleculeChooser.getNumberOfMolecules();
    }
    

}
