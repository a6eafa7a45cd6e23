/*
 * Draws one species cell as a panel with the molecule in the center and a narrow strip on the left
 * in the species color. The same panel is reconfigured and returned for every cell, so each call
 * must set all of its state again.
 */
package beldetia.calculations.ui.pka.result;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class MSDescriptorRenderer extends JPanel implements TableCellRenderer {

    private final MoleculeViewComponent moleculeDisplay;
    private final JLabel colorDisplay;

    public MSDescriptorRenderer() {
        super();
        moleculeDisplay = new MoleculeViewComponent();
        colorDisplay = new JLabel();
        setLayout(new BorderLayout());
        add(moleculeDisplay, BorderLayout.CENTER);
        add(colorDisplay, BorderLayout.WEST);
        // The label is 5 pixels wide and not opaque. The panel's own background, set to the
        // species color for each cell, shows through it as a colored bar.
        colorDisplay.setPreferredSize(new Dimension(5, 80));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int colIndex) {
        if (isSelected) {
            moleculeDisplay.setBackground(table.getSelectionBackground());
        } else {
            moleculeDisplay.setBackground(table.getBackground());
        }

        MSDescriptor msValue = (MSDescriptor) value;
        // Cleaning and display use the value from cloneMoleculeWithDocument, not the descriptor's
        // molecule itself.
        Molecule target = msValue.getMolecule().cloneMoleculeWithDocument();
        colorDisplay.setOpaque(false);
        setBackground(msValue.getColor());

        Cleaner.clean(target, 2, null);
        moleculeDisplay.setMolecule(target);

        return this;
    }
}
