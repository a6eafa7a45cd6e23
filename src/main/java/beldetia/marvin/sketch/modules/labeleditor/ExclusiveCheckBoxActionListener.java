package beldetia.marvin.sketch.modules.labeleditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

/**
 * Keeps at most one of its checkboxes selected and shows the combo box only while one is selected.
 */
public class ExclusiveCheckBoxActionListener implements ActionListener {

    private final List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();
    private final JComboBox toEnable;
    /**
     * Constructor
     * @param toEnable components that is visible only if any of given checkboxes are selected
     * @param checkBoxes checkboxes that are mutually exclusive. 
     * The last selected will be unselected if any other is selected. 
     */
    public ExclusiveCheckBoxActionListener(JComboBox toEnable, JCheckBox... checkBoxes) {
        for (JCheckBox c : checkBoxes) {
            this.checkBoxes.add(c);
        }
        this.toEnable = toEnable;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Events from components outside the group are ignored, which makes the cast below valid.
        if (checkBoxes.contains(e.getSource())) {
            JCheckBox source = (JCheckBox)e.getSource();
            if (source.isSelected()) {
                // Selecting one box clears every other box in the group.
                for (JCheckBox c : checkBoxes) {
                    if (c != source) {
                        c.setSelected(false);
                    }
                }
                toEnable.setVisible(true);
            }
            else {
        	// Deselecting the current box leaves none selected, so the combo box is hidden.
        	toEnable.setVisible(false);
            }
        }
    }
}
