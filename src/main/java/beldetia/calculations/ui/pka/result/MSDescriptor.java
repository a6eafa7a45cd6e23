/*
 * Holds, in final fields, one displayed species: its 1-based position, its molecule, color and
 * title. The result view builds these, and the species table model, renderer and chart read them
 * back.
 */
package beldetia.calculations.ui.pka.result;

import beldetia.struc.Molecule;

import java.awt.Color;

public class MSDescriptor {

    private final int index;
    private final Molecule molecule;
    private final Color color;
    private final String title;

    public MSDescriptor(int index, Molecule molecule, Color color, String title) {
        this.index = index;
        this.molecule = molecule;
        this.color = color;
        this.title = title;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public int getIndex() {
        return index;
    }

    public Color getColor() {
        return color;
    }

    public String getTitle() {
        return title;
    }
}
