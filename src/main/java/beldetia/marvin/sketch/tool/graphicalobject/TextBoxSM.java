/*
 * Sketch tool that creates text boxes and moves the text cursor inside them. A press inside the
 * focused box, or inside another box that then takes focus, places the cursor and starts a
 * selection drag tracked by selectingText. Any other press falls back to rectangle dragging. On
 * release, a click without movement creates an auto-sized box at the pointer, while a real drag
 * updates the focused box's current width and height from its corners. New boxes take their font,
 * colour and alignment from the current text style and get focus once they are added.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.bounds.BoundCalculator;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.modules.textstyle.TextStyle;
import beldetia.marvin.sketch.swing.modules.textstyle.TextStyleRepository;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextBoxTransformation;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TextBoxSM extends RectangleSM {

    /**
     * Transient, so readObject assigns it again from getMObject.
     */
    private transient MTextBox textBox;
    /**
     * True from a press that placed the cursor until the matching release. It is passed to
     * setCursorPos, so drags extend the selection instead of only moving the cursor.
     */
    private boolean selectingText;

    public TextBoxSM(MolEditor editor, ToolOwner owner, PaintSettings paintSettings, MolPainterTransformations transformations) {
        super(editor, owner, new MTextBox(), paintSettings, transformations);
        textBox = (MTextBox)getMObject();
        textBox.setTOption(1);
    }

    @Override
    protected MRectangle newRectangle() {
        MTextBox textBox = (MTextBox) super.newRectangle();
        TextStyleRepository repository = TextStyleRepository.getInstance();
        TextStyle textStyle = repository.getCurrentStyle();
        // The current style is read each time a box is created, so a style change affects only
        // boxes made after it.
        textBox.getTextDocument().setDefaultFont(textStyle.getFont());
        textBox.setColor(textStyle.getFontColor());
        textBox.setCurrentForeground(textStyle.getFontColor());
        textBox.setHorizontalAlignment(textStyle.getHorizontalAlignment());
        textBox.setVerticalAlignment(textStyle.getVerticalAlignment());
        return textBox;
    }

    public MTextBox getTextBox() {
        return textBox;
    }

    @Override
    public int buttonDown(boolean dblClick, int modifiers, MouseEvent ev) {
        // If the pointed text box holds exactly "+", the press is ignored: 0 is returned, with no
        // focus change and no drag.
        if (pointedMObject instanceof MTextBox && ((MTextBox)pointedMObject).getText().equals("+")) {
            return 0;
        }
        MTextBox textBox = editor.getFocusedMTextBox();
        if (textBox != null) {
            // The already focused box is tried first; only a press that maps to a text position
            // inside it starts a selection.
            if (setCursorIndex(textBox, false)) {
                selectingText = true;
                return 1;
            }
        }
        /* Try to focus the clicked textbox */
        DPoint3 scrptrpos = editor.getScreenPointerPos();
        MObject mo = findObjectAt(scrptrpos.x, scrptrpos.y, new double[1]);
        // Another box is tried only if it differs from the focused one, since the focused box has
        // already been tested above.
        if (textBox != mo && mo instanceof MTextBox) {
            textBox = (MTextBox) mo;
            editor.setFocus(textBox);
            if (setCursorIndex(textBox, false)) {
                selectingText = true;
                return 1;
            }
        }
        return super.buttonDown(dblClick, modifiers, ev);
    }

    /**
     * The box's graphics are built at the current view transform and text scale so the pointer can
     * be mapped to a character index. A negative index means no position: nothing changes and
     * false is returned. allowExternal is true only while dragging, so a pointer outside the box
     * can still give a position.
     */
    private boolean setCursorIndex(MTextBox textBox, boolean allowExternal) {
        DPoint3 ptr = editor.getPointerPos();
        double scale = BoundCalculator.getTextBoxScale(textBox, transformations.getTransformMatrix(), editor.getPainter().getCommon());
        MTextBoxTransformation tbt = new MTextBoxTransformation(textBox, transformations.getTransformMatrix(), scale);
        int i = textBox.determinePosition(tbt.getTransformedGraphics(), ptr, allowExternal);
        if (i >= 0) {
            // On the first press selectingText is still false, so the cursor is only placed;
            // during a drag it is true and the selection grows.
            textBox.setCursorPos(i, selectingText);
            CTransform3D transform = textBox.convertTransform(transformations.getTransformMatrix(), true);
            // The text is wrapped again after the cursor moves, so the box's actual points match
            // the scaled layout.
            textBox.wrapTextAndSetActualPoints(transform, scale);
            return true;
        }

        return false;
    }

    @Override
    public int buttonUp(int modifiers, boolean doHist, MouseEvent ev) {
        MTextBox textBox = editor.getFocusedMTextBox();
        if (selectingText) {
            if (textBox != null) {
                // The release point sets the final cursor position before the selection ends.
                setCursorIndex(textBox, false);
            }
            selectingText = false;
            return 1;
        } else {
            int ret = super.buttonUp(modifiers, doHist, ev);
            if (ret == 0) {
                MPoint corner = editor.getMPointerPos();
                // When the release point equals the click point, there was no drag. The pending
                // rectangle is then dropped and an auto-sized box is placed at that spot instead,
                // and 2 is returned.
                if (startPoint != null && corner.equals(clickPoint)) {
                    startPoint = null;
                    clickPoint = null;
                    textBox = createAutoSizeTextBox(corner);
                    addObject(textBox);
                    return 2;
                }
            } else {
                // update the current size of the focused textbox from its corners
                textBox = editor.getFocusedMTextBox();
                CTransform3D transform = editor.getPainter().getTransformations().getTransformMatrix();
                DPoint3 p0 = textBox.getPoint(0).getLocation(transform);
                DPoint3 p2 = textBox.getPoint(2).getLocation(transform);
                // The size comes from opposite corners 0 and 2 under the painter transform. For
                // example, (10,5) and (40,25) give width 30 and height 20.
                textBox.setCurrentWidth(Math.abs(p2.x - p0.x));
                textBox.setCurrentHeight(Math.abs(p2.y - p0.y));
            }
            return ret;
        }
    }

    private MTextBox createAutoSizeTextBox(MPoint corner) {
        // Both corners sit on the click point, so the new box starts with zero size and grows
        // through auto-size and wrapping.
        setCorners(corner, corner);
        MTextBox textBox = (MTextBox) newRectangle();
        textBox.setAutoSize(true);
        double scale = BoundCalculator.getTextBoxScale(textBox, transformations.getTransformMatrix(), editor.getPainter().getCommon());
        CTransform3D transform = textBox.convertTransform(transformations.getTransformMatrix(), true);
        textBox.wrapTextAndSetActualPoints(transform, scale);
        return textBox;
    }

    /**
     * Overridden to do nothing when the pointer is moved.
     */
    @Override
    public boolean pointerMove(int modifiers, MouseEvent ev) {
        return true;
    }

    @Override
    public boolean pointerDrag(int modifiers, MouseEvent ev) {
        MTextBox t = editor.getFocusedMTextBox();
        // During a selection, the drag extends it even outside the box. If no position is found,
        // the drag falls back to resizing as a rectangle.
        if (t != null && selectingText && setCursorIndex(t, true)) {
            return true;
        }
        return super.pointerDrag(modifiers, ev);
    }

    @Override
    protected void addObject(MObject o) {
        super.addObject(o);
        // Every added object gets focus, so a new text box is ready to receive typed text.
        editor.setFocus(o);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Only the version byte is written; readObject reads back just that byte.
        final int version = 0;
        // header of the version info including future versions
        oos.writeByte(version);
        // this lets you specify version specific data writing
        // you should never change the structure of already used versions
    }

    private void readObject(ObjectInputStream ois) throws IOException {
        final int version = 0;
        int vv = ois.readByte();
        if (vv > version) {
            throw new IOException("Cannot deserialize sketcher object with future version ("
                    + vv + ")");
        }

        textBox = (MTextBox)getMObject();
    }

    @Override
    public boolean isClipboardEnabled() {
        return false;
    }
}
