/*
 * Gives editor modes a narrower handle on a MolEditor: nearly every method forwards straight to
 * the wrapped editor, so any state read or changed here belongs to the editor, and the context
 * holds nothing but that reference. A few methods bundle several editor calls in a fixed order:
 * the selection-point getter refreshes before reading, unselect follows the unselect with an event
 * and a reset of the remembered selection, and the corner update moves the corner before
 * recomputing the page layout.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Contains the part of the {@link MolEditor} that's grouped together to provide
 * functions and data for an editor mode in the {@link MolEditor}.
 */
public class EditorContext {

	/**
	 * Assigned only by the package-private constructor and never reassigned in this class, so a
	 * context serves the same editor for its whole life.
	 */
	private MolEditor editor;

	EditorContext(MolEditor e) {
		editor = e;
	}

	public MDocument getDocument() {
		return editor.getDocument();
	}

	public MSelectionDocument getSelection() {
		return editor.getSelectionDoc();
	}

	public Molecule getContainedMolecule() {
		return editor.getMol();
	}

	public double getStickDistance() {
		return editor.getStickdst();
	}

	public double getMergeDistance() {
		return editor.getMergedst();
	}

	/**
	 * Returns an {@link EditorInput} state that provides the data required to
	 * execute functions that react to input driven by devices (keyboard or
	 * mouse events).
	 */
	public EditorInput getInputState() {
		return editor.getInputState();
	}

	public DPoint3[] getSelectionHPoints() {
		// The editor's selection points are recomputed first, so the returned array reflects the
		// current selection rather than whatever was computed last.
		editor.updateSelectionHPoints();
		return editor.getSelectionHPoints();
	}

	public boolean hasSelection() {
		return editor.hasSelection();
	}
	
	public boolean isAllSelected() {
		return editor.isAllSelected();
	}

	public void doHistorize(boolean isChemicalChange) {
		editor.historize(isChemicalChange);
	}

	public void histrorizeWithNoMolPropertyChange(boolean chemistryChanged) {
		editor.historizeWithNoMolPropertyChange(chemistryChanged);
	}

	public void resetEditor() {
		editor.resetEditor();
	}

	public void setIdentityTransform() {
		editor.setIdentityTransform();
	}

	public void invokeSelectionChangedEvent() {
		editor.invokeSelectionChangedEvent();
	}

	public void invokeRgroupCreatedEvent() {
		editor.invokeRgroupCreatedEvent();
	}

	public void clearLastSelectionToPrepareHistorizing() {
		editor.clearLastSelectionToPrepareHistorizing();		
	}

	public boolean canSetAbsStereo(boolean setStereo) {
		return editor.canSetAbsStereo(setStereo);
	}

	public void invertSelection(boolean arbitrary) {
		editor.invertSelection(arbitrary);
	}

	public void clearCurrentFragment() {
		editor.clearCurrentFragment();
	}

	public boolean isEmpty() {
		return editor.isEmpty();
	}

	public SgroupPO getSgroupPO() {
		return editor.getSgroupPO();
	}
	
	public SgroupPO getSgroupPOfor(BondPO pointedObject) {
		return editor.getSgroupPOfor(pointedObject);
	}

	public void setDataSgroupObject(DataSgroup dataSgroup) {
		editor.setDataSgroupObject(dataSgroup);		
	}

	public void setPointedSgroups(List<Sgroup> sgroupList) {
		editor.setPointedSgroups(sgroupList);
	}

	public void unselect() {
		// Order matters: listeners hear about the change only after the editor has dropped its
		// selection, and the remembered last selection is cleared after that, in preparation for
		// the next historize call.
		editor.unselect();
		invokeSelectionChangedEvent();
		clearLastSelectionToPrepareHistorizing();
	}

	public void updateEditorCorner(Dimension canvasSize) {
		// Width and height are halved with integer division before being widened to double, so odd
		// sizes round down: a 401 by 301 canvas gives the point (200, 150).
		Point2D p = new Point2D.Double(canvasSize.width/2, canvasSize.height/2);
		editor.setCorner(p, false);
		// Runs after the corner is set, using the same canvas size; the false flag above is handed
		// to the editor unchanged.
		editor.updateMultipage(canvasSize);
	}

	public Molecule getMolSelection() {
		return editor.getMolSelection();
	}

	public PointedObject getPointedObject() {
		return editor.getPointedObject();
	}

	public void setPointedObject(PointedObject pointedObject) {
		editor.setPointedObject(pointedObject);
	}

	public List<Sgroup> getPointedSgroups() {
		return editor.getPointedSgroups();
	}

	public Molecule getPiece() {
		return editor.getPiece();
	}

	/**
	 * @return the wrapped {@link MolEditor}
	 */
	public MolEditor getEditor() {
		// Gives callers direct access for editor operations this context does not forward.
		return editor;
	}

}
