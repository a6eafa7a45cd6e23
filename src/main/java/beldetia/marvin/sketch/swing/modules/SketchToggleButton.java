/*
 * A toggle button that also carries a molecule and a free-text description. Neither field changes
 * how the button looks, and the label-only constructor leaves the molecule null.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.struc.Molecule;

import javax.swing.Icon;
import javax.swing.JToggleButton;

public class SketchToggleButton extends JToggleButton {

    Molecule mol = null;
    String desc = null;

    public SketchToggleButton(String label) {
        super(label);
    }

    public SketchToggleButton(String label, Molecule m) {
        super(label);
        setMol(m);
    }

    public SketchToggleButton(Icon ic, Molecule m) {
        super(ic);
        setMol(m);
    }

    public Molecule getMol() {
        return mol;
    }

    public void setMol(Molecule m) {
        mol = m;
    }

    public void setDescription(String d) {
        desc = d;
    }

    public String getDescription() {
        return desc;
    }
}
