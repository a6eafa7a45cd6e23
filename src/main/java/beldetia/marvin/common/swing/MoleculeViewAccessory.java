package beldetia.marvin.common.swing;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

/** A <i>JFileChooser</i> accessory facility which uses a <i>MoleculeViewer</i> component to render the selected file as a molecule image. */
public class MoleculeViewAccessory extends JPanel implements PropertyChangeListener {

    private static final long serialVersionUID = -5123713451624419144L;

    private MoleculeViewer molViewer;
    /**
     * Starts empty so the first selection always loads; forceMoleculeReload resets it.
     */
    private String lastFileName = "";

    public MoleculeViewAccessory(JFileChooser chooser) {
        // Listens for the chooser's selection-change and dialog-closing events.
        this();
        chooser.addPropertyChangeListener(this);
    }

    public MoleculeViewAccessory() {
        molViewer = new MoleculeViewer();
        molViewer.setChkPreview(true);
        // These viewer events are forwarded, so listeners on the accessory receive them.
        molViewer.addPropertyChangeListener("molPosition", this);
        molViewer.addPropertyChangeListener("chkPreview", this);
        molViewer.addPropertyChangeListener("maxMolecules", this);

        initialize();
    }

    private void initialize() {
        this.setLayout(new BorderLayout());
        this.add(molViewer, BorderLayout.CENTER);
    }

    public void propertyChange(PropertyChangeEvent evt) {

        String propertyName = evt.getPropertyName();
        if ("SelectedFileChangedProperty".equals(propertyName)) {
            File selection = (File) evt.getNewValue();
            if (selection != null) {
                String moleculeFilePath = selection.getAbsolutePath();
                // Repeated events for the same path, ignoring case, do not reload the viewer.
                if (!moleculeFilePath.equalsIgnoreCase(lastFileName)) {
                    lastFileName = moleculeFilePath;
                    // Index 0 always shows the first molecule of the file.
                    molViewer.setMoleculeFilePath(moleculeFilePath, 0);
                }
            }
        } else if ("JFileChooserDialogIsClosingProperty".equals(propertyName)) {
            // lastFileName is kept, so picking the same file again later does not reload it.
            molViewer.clear();
        } else if (propertyName.equals("molPosition")) {
            // Both values are parsed as integers from their text; a non-numeric value throws
            // NumberFormatException.
            firePropertyChange("molPosition", Integer.parseInt(evt.getOldValue().toString()), Integer.parseInt(evt.getNewValue().toString()));
        } else if ("maxMolecules".equals(propertyName) || "chkPreview".equals(propertyName)) {
            firePropertyChange(propertyName, evt.getOldValue(), evt.getNewValue());
        }
    }

    /**
     * Forces molecule reload at property change. 
     * 
     * <p>Without calling this method, if a molecule file is selected in the dialog (but not opened) 
     * and the dialog is closed and a new object is created with the same molecule file, setMolecule
     * and thus repaint call won't be done as the selected file is equal to the previous one.
     */
    public void forceMoleculeReload() {
        lastFileName = "";
    }

}
