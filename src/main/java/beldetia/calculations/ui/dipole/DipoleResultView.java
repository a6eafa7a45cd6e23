/*
 * Panel combining a DipoleMoleculeView with an HTML info pane below it. setDipoleResult pushes the
 * result into the molecule view first, then fills the pane with the total dipole and its X, Y and
 * Z components, styled white on black.
 */
package beldetia.calculations.ui.dipole;

import beldetia.calculations.dipole.DipoleResult;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.DecimalFormat;

import javax.swing.JPanel;
import javax.swing.JTextPane;

/**
 * Displays the Dipole calculation result.
 */
public class DipoleResultView extends JPanel {

    private DipoleMoleculeView moleculeViewer;
    private JTextPane infoPane;

    /**
     * Each value is shown with two decimals and thousands grouping, so 2.3456 prints as 2.35.
     */
    private final DecimalFormat format = new DecimalFormat("#,##0.00");

    public DipoleResultView() {
        super();
        this.setLayout(new BorderLayout());
        this.add(getMoleculeViewer(), BorderLayout.CENTER);
        this.add(getInfoPane(), BorderLayout.SOUTH);
    }

    private JTextPane getInfoPane() {
        if (infoPane == null) {
            infoPane = new JTextPane();
            infoPane.setContentType("text/html");
            // The pane keeps a preferred height of 150 at the bottom, and the molecule view takes
            // the remaining centre space.
            infoPane.setPreferredSize(new Dimension(500, 150));
        }
        return infoPane;
    }

    private DipoleMoleculeView getMoleculeViewer() {
        if (this.moleculeViewer == null) {
            this.moleculeViewer = new DipoleMoleculeView();
        }
        return moleculeViewer;
    }

    /**
     * Sets calculation result for view.
     *
     * @param result the result to set
     */
    public void setDipoleResult(DipoleResult result) {
        getMoleculeViewer().setDipoleResult(result);
        // The order matters: the molecule view reports its view panel's background only after
        // setDipoleResult has created that panel, so copying it earlier would pick up the default
        // colour.
        setBackground(getMoleculeViewer().getBackground());
        getInfoPane().setBackground(getBackground());
        getInfoPane().setText(generateText(result));
    }

    /**
     * Each of the four values is followed by a space and the result's unit string.
     */
    private String generateText(DipoleResult result) {
        StringBuilder sb = new StringBuilder("<html>");
        sb.append("<head><style type=\"text/css\">");
        sb.append("body").append(" {");
        sb.append("background-color:black; color:white;}");
        sb.append("p {color:white;}");
        sb.append("</style></head>");
        sb.append("<body>");
        sb.append("<b>").append("Dipole Moment information:").append("</b>");
        sb.append("<br/><b>").append("Dipole: ").append("</b>");
        sb.append(format.format(result.getDipole()));
        sb.append(" ").append(result.getUnit());
        sb.append("<br/><b>").append("Dipole X: ").append("</b>");
        sb.append(format.format(result.getDipoleX()));
        sb.append(" ").append(result.getUnit());
        sb.append("<br/><b>").append("Dipole Y: ").append("</b>");
        sb.append(format.format(result.getDipoleY()));
        sb.append(" ").append(result.getUnit());
        sb.append("<br/><b>").append("Dipole Z: ").append("</b>");
        sb.append(format.format(result.getDipoleZ()));
        sb.append(" ").append(result.getUnit());
        sb.append("</body></html>");
        return sb.toString();
    }
}
