/*
 * Stacks the given panels top to bottom in one column, each stretched to the full width.
 */
package beldetia.marvin.sketch.swing.modules.searchdialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class StackedPanelFactory {

    public static JPanel stackVertically(JPanel... panels) {
        JPanel panel = new JPanel();
        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(new GridBagLayout());

        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;

        // One constraints object can be reused because add copies it; only gridy changes, giving
        // rows 0, 1 and 2 for three panels.
        for (int i = 0; i < panels.length; i++) {
            panel.add(panels[i], c);
            c.gridy++;
        }

        return panel;
    }

}
