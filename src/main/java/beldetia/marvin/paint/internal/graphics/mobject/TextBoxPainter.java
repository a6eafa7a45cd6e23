/*
 * Paints text boxes by handing each one, with the view transform and the foreground colour, to an
 * MTextBoxPainter together with whether it is focused.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MTextBox;

import java.awt.Graphics2D;

/**
 * Paints text boxes; the box that has the document's keyboard focus gets its cursor.
 */
class TextBoxPainter implements Painter {

    @Override
    public boolean accept(MObject object) {
        return object instanceof MTextBox;
    }

    @Override
    public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings, MolPainterCommon common,
            MolPainterTransformations transformations, MObject object, boolean lonePairsArePainted) {
        MTextBox textBox = (MTextBox) object;
        // Focus is compared by identity. With no document the box is always painted as unfocused.
        boolean focused = doc != null && doc.getFocus() == textBox;
        new MTextBoxPainter(textBox, g, transformations.getTransformMatrix(), common, focused,
                paintSettings.getColors().getForeground()).paintTextbox();
    }
}
