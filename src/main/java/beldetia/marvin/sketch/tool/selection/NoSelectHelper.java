/*
 * A selection helper that never creates a shape, so nothing is selected, drawn or reported dirty.
 */
package beldetia.marvin.sketch.tool.selection;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;

public class NoSelectHelper extends SelectHelper<Line2D> {

    public NoSelectHelper(MolEditor editor) {
        super(editor, null);
    }

    public void beginSelection() {
    }

    /**
     * Always false, so callers never repaint on this helper's account.
     */
    public boolean doSelection() {
        return false;
    }

    @Override
    protected void drawSelectionOutline(Graphics2D g, MolPainter painter) {
    }
}
