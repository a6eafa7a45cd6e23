/*
 * Resizes the current selection by dragging one of the four corner handles of its bounding
 * rectangle. Pointer moves set the resize cursor, or hand control back to the parent tool once the
 * pointer leaves every handle. A press records the corner positions and the bond length at that
 * moment, and it picks the diagonally opposite corner as the fixed point. Each drag turns the
 * pointer movement along one axis into a scale factor and scales the selection about that fixed
 * corner. A release adds a history entry only if the dragged corner has moved.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.graphics.MTextBox;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

/**
 * Mode of structure resizing.
 * Resizes the structure that is selected in the sketch. Structure cannot be resized to
 * width or height 0 and a 1-atom structure cannot be resized.
 *
 */
public class StructureScaleSM extends AbstractSelectSM {
    /**
     * Indices into the array returned by getScreenSelectionHPoints: 0 is left-bottom, 1 left-top,
     * 2 right-top and 3 right-bottom.
     */
    private static final int rightTopCorner = 2;
    private static final int leftBottomCorner = 0;
    private static final int leftTopCorner = 1;
    private static final int rightBottomCorner = 3;
    /**
     * Below this bond length, further shrinking is refused (see calculateScaleByPointerMove).
     */
    private static final double minimum_bond_length = 0.3;
    private static final char PERCENT_CHAR = '%';
    private MSelectionDocument selDoc = null;
    private EditorTool parentTool = null;
    private Cursor cursor;
    private DPoint3[] selectionHStartPs;
    private int actualCornerInd;
    private int scaleOrigoInd;
    /**
     * Bond length of the main selected graph at button press; paintScaleFactor divides by it to
     * show the percentage.
     */
    private double startScale;
    /**
     * Bond length after the most recent successful drag step.
     */
    private double scaleFact;
    private double startDx;
    private double startDy;
    private transient Cursor prevCursor;

    public StructureScaleSM(EditorTool parentTool, MolEditor editor,
                            MSelectionDocument selDocument) {
        super(editor, parentTool.getOwner());
        selDoc = selDocument;
        this.parentTool = parentTool;
    }

    public boolean containedObjectEquals(EditorTool o) {
        return (o != null && o.getClass() == getClass());
    }

    public int buttonDown(boolean dblClick, int mod, MouseEvent ev) {
        selectionHStartPs = editor.getScreenSelectionHPoints();
        startDx =
                selectionHStartPs[rightBottomCorner].x - selectionHStartPs[leftBottomCorner].x;
        startDy =
                selectionHStartPs[leftBottomCorner].y - selectionHStartPs[leftTopCorner].y;
        startScale = selDoc.getMainMoleculeGraph().bondlength();

        // Maps each corner to its diagonal opposite: 0→2, 1→3, and 2 or 3 go through −4 to give 0
        // or 1. Any other index, such as 5 giving 7, falls back to 1.
        scaleOrigoInd = actualCornerInd + 2;

        if (actualCornerInd == 2 || actualCornerInd == 3) {
            scaleOrigoInd = scaleOrigoInd - 4;
        }

        scaleOrigoInd =
                ((scaleOrigoInd >= 0) && (scaleOrigoInd < 4)) ? scaleOrigoInd
                                                              : 1;

        return 0;
    }

    public int buttonUp(int mod, boolean doHist, MouseEvent ev) {
        // The pressed corner's start position is compared with its current one, so a click with no
        // drag leaves the history alone.
        if (selectionHStartPs[actualCornerInd].distance2D(editor.getScreenSelectionHPoints()[actualCornerInd]) >
                0 && doHist) {
            editor.historize(false);
        }

        return 0;
    }

    public boolean pointerMove(int mod, MouseEvent ev) {
        if (ev == null) {
            return false;
        }

        Component component = ev.getComponent();
        if ((actualCornerInd = editor.findSelectionHPointsAt(editor.getScreenPointerPos())) !=
                -1) {
            if (actualCornerInd == 1) {
                cursor = Cursor.getPredefinedCursor(java.awt.Cursor.NW_RESIZE_CURSOR);
            } else if (actualCornerInd == 2) {
                cursor = Cursor.getPredefinedCursor(java.awt.Cursor.NE_RESIZE_CURSOR);
            } else if (actualCornerInd == 3) {
                cursor = Cursor.getPredefinedCursor(java.awt.Cursor.SE_RESIZE_CURSOR);
            } else if (actualCornerInd == 0) {
                cursor = Cursor.getPredefinedCursor(java.awt.Cursor.SW_RESIZE_CURSOR);
            }

            // Only the first cursor seen before any resize cursor is kept, so leaving the handles
            // restores the component's earlier cursor, not a resize one.
            if (prevCursor == null) {
                prevCursor = component.getCursor();
            }

            component.setCursor(cursor);
        } else {
            // Outside every handle this mode steps aside and the parent tool is set again, without
            // overlay or persistence.
            getOwner().setTool(parentTool, false, false);
            component.setCursor(prevCursor);
        }

        return true;
    }

    public boolean pointerDrag(int modifiers, MouseEvent ev) {
        if (ev != null) {
            ev.getComponent().setCursor(cursor);
        }

        double scale = getScaleFactor(editor.getScreenSelectionHPoints());
        // No scaling happens for an empty selection or a lone single-atom object. It also stops
        // when the factor is near zero, which is how calculateScaleByPointerMove refuses to shrink
        // further.
        if (selDoc != null && !selDoc.isEmpty() &&
                (!MoleculeDrawingUtil.isAtom(selDoc.getMainMoleculeGraph()) ||
                        selDoc.getObjectCount() != 1) &&
                !(Math.abs(scale) < 1e-8)) {
            DPoint3[] cornerPs = editor.getScreenSelectionHPoints();
            // The factor is applied about the opposite corner, and the handles are refreshed
            // afterwards. Each drag step therefore scales relative to the rectangle left by the
            // previous step.
            scaleDocument(scale, cornerPs[scaleOrigoInd],
                    selectionHStartPs[scaleOrigoInd]);
            editor.updateSelectionHPoints();
            scaleFact = selDoc.getMainMoleculeGraph().bondlength();
            return true;
        } else {
            return false;
        }
    }

    private double getScaleFactor(DPoint3[] cornerPs) {
        DPoint3 mouseP = editor.getScreenPointerPos().clone();
        editor.getPainter().getTransformations().transform(mouseP);

        DPoint3 prevP = cornerPs[actualCornerInd];
        DPoint3 mouseMovement = calculateMouseMovement(mouseP, prevP);
        DPoint3 rectangelSize = calcualteRecatngleSize(cornerPs);
        double bondl = calculateMedianBondLength(rectangelSize);

        // The width drives the scale when horizontal movement dominates, or when the height hasn't
        // changed since the press, as long as the width has changed by more than 0.01. Otherwise
        // the height drives it.
        if (((mouseMovement.x > mouseMovement.y) ||
                Math.abs(startDy - rectangelSize.y) < 0.01) &&
                Math.abs(startDx - rectangelSize.x) > 0.01) {
            return calculateScaleByPointerMove(rectangelSize.x, mouseMovement.x, bondl);
        } else {
            return calculateScaleByPointerMove(rectangelSize.y, mouseMovement.y, bondl);
        }
    }

    private double calculateMedianBondLength(DPoint3 rectangelSize) {
        int bondCount = selDoc.getMainMoleculeGraph().getBondCount();
        double bondl = selDoc.getMainMoleculeGraph().bondlength();

        if (bondCount == 0) {
            // Without bonds, a tenth of the larger rectangle side stands in for bond length. For
            // example, a 200×80 rectangle gives 20.
            bondl = (Math.max(rectangelSize.x, rectangelSize.y) / 10);
        }
        return bondl;
    }

    private DPoint3 calcualteRecatngleSize(DPoint3[] cornerPs) {
        double dx = cornerPs[rightTopCorner].x - cornerPs[leftTopCorner].x;
        double dy = cornerPs[leftBottomCorner].y - cornerPs[leftTopCorner].y;
        DPoint3 rectangelSize = new DPoint3(dx, dy, 0);
        return rectangelSize;
    }

    private DPoint3 calculateMouseMovement(DPoint3 mouseP, DPoint3 prevP) {
        // For right corners x is negated, and for bottom corners y is negated. A positive value
        // then means the rectangle grows in that axis. For example, when the right-bottom corner
        // is at x=100 and the pointer is at 110, the result is −(100−110)=+10.
        double mouseMoveX = prevP.x - mouseP.x;
        double mouseMoveY = prevP.y - mouseP.y;

        if (actualCornerInd == rightBottomCorner ||
                actualCornerInd == leftBottomCorner) {
            mouseMoveY = -mouseMoveY;
        }

        if (actualCornerInd == rightTopCorner ||
                actualCornerInd == rightBottomCorner) {
            mouseMoveX = -mouseMoveX;
        }
        return new DPoint3(mouseMoveX, mouseMoveY, 0);
    }

    private double calculateScaleByPointerMove(double cornerCord,
                                               double pointerCord,
                                               double bondl) {
        // Returns 0 to block shrinking once bond length is under the minimum. Otherwise the side
        // grows by the movement. For example, width 50 with movement +10 gives 60/50=1.2, and with
        // −10 gives 0.8.
        if (bondl < minimum_bond_length && pointerCord < 0) {
            return 0;
        }

        return (cornerCord + pointerCord) / cornerCord;
    }

    /**
     * The fixed corner's current position is moved to the origin, then scaled, then moved to where
     * that corner was at press time. Both points are first converted back through the painter's
     * inverse transformation.
     */
    private void scaleDocument(double scale, DPoint3 actualSOrigo,
                               DPoint3 originalSOrigo) {
        moveToOrigo(actualSOrigo);
        applyScale(scale);
        moveToPositin(originalSOrigo);
    }

    private void moveToPositin(DPoint3 originalSOrigo) {
        DPoint3 atomicOrigo = new DPoint3(originalSOrigo);
        editor.getPainter().getTransformations().invTransform(atomicOrigo);

        CTransform3D t = new CTransform3D();
        t.setTranslation(atomicOrigo);
        selDoc.transform(t);
    }

    private void applyScale(double scale) {
        CTransform3D ts = new CTransform3D();
        ts.setScale(scale);
        selDoc.transform(ts);
    }

    private void setTextBoxesResizeable() {
        selDoc.getAllObjects()
              .stream()
              .filter(mObj -> mObj instanceof MTextBox)
              .forEach(mObj -> ((MTextBox) mObj).setAutoSize(false));
    }

    private void moveToOrigo(DPoint3 actualSOrigo) {
        DPoint3 atomicOrigo = new DPoint3(actualSOrigo);
        editor.getPainter().getTransformations().invTransform(atomicOrigo);

        CTransform3D t = new CTransform3D();
        t.setTranslation(new DPoint3(-atomicOrigo.x, -atomicOrigo.y,
                atomicOrigo.z));
        selDoc.transform(t);
    }

    public void paintScaleFactor(Graphics2D g, DPoint3 p) {
        if (selDoc != null && !selDoc.isEmpty() &&
                selDoc.getMainMoleculeGraph().getBondCount() > 0) {
            // For example, a start length of 1.54 and a current length of 1.848 give 120, and
            // rounding to tenths draws "120.0%".
            double scalePercent = scaleFact * 100 / startScale;
            double trimPercent = Math.round((scalePercent * 10));
            StringBuilder sbuf = new StringBuilder();
            sbuf.append(String.valueOf(trimPercent / 10));
            sbuf.append(PERCENT_CHAR);
            g.drawString(sbuf.toString(), (float) p.x, (float) p.y);
        }
    }

    public boolean isSelector() {
        return true;
    }

    /**
     * Resizing never starts a rubber-band selection, so this is a no-op and isSelecting always
     * returns false.
     */
    protected void beginSelection() {
    }

    protected boolean isSelecting() {
        return false;
    }
}
