/*
 * Panel that shows a calculated molecule with its dipole moment drawn as a yellow line from the
 * origin. setDipoleResult adds that line to the molecule's document, then wraps the molecule in a
 * new ball-and-stick view on a black background and places it in the panel's centre.
 */
package beldetia.calculations.ui.dipole;

import beldetia.calculations.dipole.DipoleResult;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MPolyline;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Properties;

import javax.swing.JPanel;

/**
 * Displays the molecule with the dipole vector created by {@code DipoleResult}
 */
public class DipoleMoleculeView extends JPanel {

    private ViewPanel viewPanel;

    private static final Color ARROW_COLOR = Color.yellow;

    public DipoleMoleculeView() {
        super();
        this.setPreferredSize(new Dimension(500, 500));
        this.setLayout(new BorderLayout());
    }

    /**
     * Sets the result to display.
     *
     * @param result the Dipole calculation result
     */
    public void setDipoleResult(DipoleResult result) {
        Molecule mol = result.getMolecule();
        initializeDipoleVector(mol, result.getDipoleVector(), result.getDipole());
        viewPanel = createViewPanel(mol);
        this.add(viewPanel, BorderLayout.CENTER);
    }

    /**
     * Below a magnitude of 1.0e-4 the line collapses to a point at the origin with no arrowhead,
     * so a near-zero dipole such as 0.00005 shows no direction; otherwise a vector (1.2, 0, -0.5)
     * gives an arrow from the origin to that point.
     */
    private void initializeDipoleVector(Molecule mol, double[] vector, double length) {
        MDocument doc = mol.getDocument();
        // A molecule without a document gets a new MDocument built from it, so the arrow always
        // has a document to go into.
        if (null == doc) {
            doc = new MDocument(mol);
        }
        MPolyline arrow;
        if (Math.abs(length) < 1.0e-4d) {
            arrow = new MPolyline(new MPoint(0.0d, 0.0d, 0.0d), new MPoint(0.0d, 0.0d, 0.0d));
            arrow.setArrow(false);
            arrow.setColor(ARROW_COLOR);
            arrow.setThickness(0.1d);
            doc.addObject(arrow);
        } else {
            arrow = new MPolyline(new MPoint(0.0d, 0.0d, 0.0d), new MPoint(vector[0], vector[1], vector[2]));
            arrow.setArrow(true);
            arrow.setArrowLength(1, 0.3d);
            arrow.setArrowWidth(1, 0.1d);
            arrow.setColor(ARROW_COLOR);
            arrow.setThickness(0.05d);
            doc.addObject(arrow);
        }
    }

    @Override
    public Color getBackground() {
        if (null != viewPanel) {
            return viewPanel.getBackground();
        }
        return super.getBackground();
    }

    protected ViewPanel createViewPanel(Molecule mol) {
        int dim = mol.getDim();
        Color bgcolor = Color.black;
        String bgstr = "#000000";
        ViewPanel vp = new ViewPanel(null, dim, null);
        java.util.Properties viewProps = new java.util.Properties();
        viewProps.put("rendering", DispOptConsts.BALLSTICK_RENDERING_S);
        viewProps.put("extrabonds", "arom,wedge");
        // The background is given as a colour string for the molecule and for the 2D and 3D views,
        // and as a Color below, black in each case.
        viewProps.put("molbg", bgstr);
        viewProps.put("viewmolbg2d", bgstr);
        viewProps.put("viewmolbg3d", bgstr);
        viewProps.put("rows", "1");
        viewProps.put("cols", "1");
        viewProps.put("visibleCols", "1");
        String layout = ":1:1:M:0:0:1:1:c:b:1:1";
        String param = ":M:1:1";
        viewProps.put("layout", layout);
        viewProps.put("param", param);
        vp.setProperties(viewProps);
        vp.setBorderWidth(1);
        vp.setBackground(bgcolor);
        vp.setMolbg(bgcolor);
        vp.setEditable(0);
        vp.setDetachable(false);
        vp.setM(0, new Molecule[]{mol});
        return vp;
    }
}
