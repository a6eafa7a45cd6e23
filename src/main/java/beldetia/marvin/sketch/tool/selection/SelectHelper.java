/*
 * Base for shape-driven selection in the molecule editor. It keeps the selection shape, in screen
 * coordinates multiplied by 1000, and a temporary document selDoc holding what currently lies
 * inside it. Subclasses create the shape in beginSelection and refresh it in doSelection through
 * updateSelectionDoc and unselectSubSelection. endSelection copies selDoc into the editor's
 * selection document, may open the group dialog, and then resets. A null shape means no selection
 * is in progress, so both painting and hasSelection depend on it.
 */
package beldetia.marvin.sketch.tool.selection;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.modules.sgroup.GroupCreationDialog;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MElectronContainer;

import java.awt.Graphics2D;
import java.awt.Shape;

public abstract class SelectHelper<S extends Shape> implements Cloneable {

    protected final MolEditor editor;
    protected S selShape;
    /**
     * Created from the editor's document at construction and reused; reset only clears it.
     */
    protected MDocument selDoc;
    protected final GroupCreationDialog groupCreationDialog;

    /**
     * Keeps three decimal digits in integer coordinates: 1.2345 becomes 1234.5, which rounds to
     * 1235.
     */
    protected static int round(double d) {
        return (int) Math.round(1000 * d);
    }

    protected SelectHelper(MolEditor editor, GroupCreationDialog groupCreationDialog) {
        this.editor = editor;
        this.groupCreationDialog = groupCreationDialog;
        selDoc = MoleculeRelatedUtilities.createSelectionDoc(this.editor.getDocument());
    }

    public abstract void beginSelection();

    public abstract boolean doSelection();

    public final void endSelection() {
        // Recomputes selDoc from the current pointer before it is committed.
        doSelection(); //for paranoia, should be already valid...

        MDocument seldoc = editor.getSelectionDoc();
        MoleculeGraph selmol = seldoc.getMainMoleculeGraph();

        // Atoms of chemical structures are selected one by one into the main selection molecule;
        // other objects are added only when not already present.
        for (int i = 0; i < selDoc.getObjectCount(); i++) {
            MObject o = selDoc.getObject(i);
            if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
                int na = g.getAtomCount();
                for (int j = 0; j < na; j++) {
                    MoleculeRelatedUtilities.selectAtom(g.getAtom(j), selmol);
                }
            } else if (!seldoc.contains(o)) {
                seldoc.addObject(o);
            }
        }

        NoStructure.addToSelection(editor.getDocument(), editor.getSelectionDoc());

        // The dialog opens only when atoms ended up selected.
        if (groupCreationDialog != null && !selmol.isEmpty()) {
            groupCreationDialog.showDialog();
        }
        
        editor.rationalizeSelection();
        // Clears selDoc and the shape, so isSelecting is false afterwards.
        reset();
    }

    public final boolean hasSelection() {
        return selShape != null;
    }

    public final boolean isSelecting() {
        return selShape != null;
    }

    public final void paintTemporaries(Graphics2D g) {
        if (selShape != null) {
            MolPainter painter = editor.getPainter();
            g.setColor(painter.getColors().getAtomHighlightColor());
            drawSelectionOutline(g, painter);
        }
    }

    public final void prepareMolPaint() {
        // Clears selection flags document-wide before re-flagging the contents of both selection
        // documents.
        editor.getDocument().selectAllObjects(false);
        MDocument seldoc = editor.getSelectionDoc();
        MoleculeGraph selmol = seldoc.getMainMoleculeGraph();
        MoleculeGraph tmpg = selDoc.getMainMoleculeGraph();

        if (!seldoc.isEmpty() || !selDoc.isEmpty()) {
            SelectionMolecule s = new SelectionMolecule();
            selmol.clonelesscopy(s);
            if (editor.isMouseInside() || editor.isDragged()) {
                s.fuse(tmpg);
            }
            seldoc.selectAllObjects(true);
            selDoc.selectAllObjects(true);
        }
    }

    public final void reset() {
        selDoc.clear();
        selShape = null;
    }

    protected abstract void drawSelectionOutline(Graphics2D g, MolPainter painter);

    protected final boolean unselectSubSelection() {
        {
            // Rebuilds the bonds of the temporary graph after atoms were added.
            selDoc.getMainMoleculeGraph().regenBonds();
        }

        {
            MDocument doc = editor.getDocument();
            // Reports dirty only when a containing object was set; it is cleared in both the
            // document and the selection document.
            if (doc.getObjectContainingSelection() != null) {
                doc.setObjectContainingSelection(null);
                editor.getSelectionDoc().setObjectContainingSelection(null);
                return true;
            }
        }

        return false;
    }

    protected final void updateSelectionDoc() {
        //full update: atoms, other objs, no-structures

        MoleculeGraph graph = selDoc.getMainMoleculeGraph();
        MDocument doc = editor.getDocument();

        // Every object is deselected first; atoms are taken from the graph union, or from the root
        // graph when R-group definitions are hidden.
        for (MObject o : doc.getAllObjects()) { //previously selected objects, including molobjs, will be de-selected
            o.setSelected(false);

            if (o instanceof MChemicalStruct) {
                MChemicalStruct mm = (MChemicalStruct) o;
                MoleculeGraph m = mm.getMoleculeGraph();
                MoleculeGraph u;
                if ( editor.getPainter().getCommon().isRgDefinitionVisible() || !(m instanceof RgMoleculeGraphIface)) {
                    u = m.getGraphUnion();
                } else {
                    u = ((RgMoleculeGraphIface) m).getRootG();
                }

                boolean isAbs = false;
                for (int j = 0; j < u.getAtomCount(); j++) {
                    MolAtom atom = u.getAtom(j);
                    if (isAtomInShape(atom, selShape)) {
                        if (atom.getParent() != null) {
                            // The temporary graph becomes absolute stereo when the parent of any
                            // atom captured from this structure is.
                            isAbs = isAbs || atom.getParent().isAbsStereo();
                        }
                        graph.add(atom);
                    }
                }
                graph.setAbsStereo(isAbs);
            } else {
                // Other objects join selDoc only when every one of their points lies inside the
                // shape.
                if (isObjectInShape(o, selShape)) {
                    selDoc.addObject(o);
                    o.addNotify(selDoc);
                }
            }
        }

        // NoStructures are re-evaluated every time, stored when their location is inside the shape
        // and removed otherwise.
        for (NoStructure s : NoStructure.getAllFromDocument(doc)) {
            if (isPointInShape(selShape, s.getLocation())) {
                s.setSelected(true);
                NoStructure.storeInDocument(s, selDoc);
            } else {
                s.setSelected(false);
                NoStructure.removeFromDocument(s, selDoc);
            }
        }
    }

    private final boolean isAtomInShape(MolAtom atom, Shape shape) {
        DPoint3 atomLoc = atom.getLocation();
        return isPointInShape(shape, atomLoc);
    }

    private final boolean isObjectInShape(MObject o, Shape shape) {
        // the object must be completely inside the shape
        int n = o.getPointCount();
        CTransform3D trot = editor.getPainter().getTransformations().getViewTransform();
        for (int i = 0; i < n; i++) {
            MPoint p = o.getPoint(i);
            DPoint3 pp = p.getLocation();
            // Electron containers are tested by the location of their atom instead of each point's
            // own location.
            if (o instanceof MElectronContainer) {
                pp = ((MElectronContainer) o).getAtom().getLocation();
            }
            // Moves the point into view coordinates and rounds it like the shape's coordinates, so
            // both are compared in the same units.
            trot.transform(pp);
            int x = SelectHelper.round(pp.x);
            int y = SelectHelper.round(pp.y);
            if (!shape.contains(x, y)) {
                return false;
            }
        }
        return true;
    }

    private final boolean isPointInShape(Shape shape, DPoint3 atomLoc) {
        // Converts the location with the view transform and then scales it by 1000, matching the
        // stored shape.
        editor.getPainter().getTransformations().viewTransform(atomLoc);
        int ax = round(atomLoc.x);
        int ay = round(atomLoc.y);
        return shape.contains(ax, ay);
    }
}
