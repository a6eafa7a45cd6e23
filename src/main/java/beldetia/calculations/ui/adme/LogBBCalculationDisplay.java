/*
 * Panel that shows a logBB value in a label above a zoomable, pannable molecule view; the
 * constructor lays out both, and setValue refreshes them together.
 */
package beldetia.calculations.ui.adme;

import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class LogBBCalculationDisplay extends JPanel {

    private MoleculeViewComponent component;
    private JLabel valueDisplay;

    /**
     * Two decimals with thousands grouping: 1234.567 becomes 1,234.57 and -0.456 becomes -0.46.
     */
    private DecimalFormat formatter = new DecimalFormat("#,##0.00");

    /**
     * Constructor
     */
    public LogBBCalculationDisplay() {
        super(new BorderLayout());
        // Added without a constraint, so the molecule view takes BorderLayout's centre and fills
        // the space the label leaves.
        add(getComponent());
        add(getValueDisplay(), BorderLayout.NORTH);
    }

    private JLabel getValueDisplay() {
        if (this.valueDisplay == null) {
            valueDisplay = new JLabel("logBB = ");
            valueDisplay.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
            valueDisplay.setBackground(Color.white);
            valueDisplay.setOpaque(true);
        }
        return valueDisplay;
    }

    private MoleculeViewComponent getComponent() {
        if (component == null) {
            component = new MoleculeViewComponent();
            component.setRelativeScaleFactor(0.8);
            component.setResizeOnDoubleClick(true);
            component.setZoomEnabled(true);
            component.setTranslateEnabled(true);
        }
        return component;
    }

    /**
     * Sets the calculation result to be displayed.
     *
     * @param mol molecule for the calculation
     * @param logBB calculated logBB
     */
    public void setValue(Molecule mol, double logBB) {
        getValueDisplay().setText("logBB = " + formatter.format(logBB));
        // The view gets the result of cloneMoleculeWithDocument, not mol itself.
        Molecule m = mol.cloneMoleculeWithDocument();
        getComponent().setMolecule(m);
        // The scale factor is set again after the molecule is replaced, and centerize then places
        // the molecule in the middle of the view.
        getComponent().setRelativeScaleFactor(0.8);
        getComponent().centerize();
    }
}
