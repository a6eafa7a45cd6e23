/*
 * Opens the shared property editor dialog on one atom by wrapping it in an AtomPropertyContainer.
 * The dialog uses an atom-specific table and presentation chooser. It adds empty rows for the
 * reserved homology property names that apply to the atom and that it does not yet hold. The title
 * shows the atom's map number and symbol.
 */
package beldetia.marvin.sketch.swing.modules.propertyeditor.atom.uif;

import beldetia.enumeration.homology.HomologyPropertyTypes;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.propertyeditor.atom.AtomPropertyContainer;
import beldetia.marvin.sketch.swing.modules.propertyeditor.atom.AtomPropertyEditorTable;
import beldetia.marvin.sketch.swing.modules.propertyeditor.atom.AtomPropertyPresentationChooser;
import beldetia.marvin.sketch.swing.modules.propertyeditor.uif.AbstractPropertyEditorDialog;
import beldetia.struc.MolAtom;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Property editor dialog which edits the properties of an atom. Supports
 * editing of homology properties.
 */
public class AtomPropertyEditorDialog extends AbstractPropertyEditorDialog {
	
	public AtomPropertyEditorDialog(SketchPanel panel, MolAtom atom) {
		super(panel, new AtomPropertyContainer(atom));
	}
	
	@Override
	protected JTable createTable(){
		// The table is built from the base class's table model.
		return new AtomPropertyEditorTable(createTableModel(), new AtomPropertyPresentationChooser());
	}
	
	@Override
	protected void setUpReservedProperties(JTable table){
		// The cast below applies only when the accessor is an AtomPropertyContainer; otherwise no
		// rows are added.
		if (getTargetAccessor() instanceof AtomPropertyContainer){
			String[] reserved = HomologyPropertyTypes.getApplicableReservedPropertyNames(((AtomPropertyContainer)getTargetAccessor()).getDelegate());
			for (int i=0; i<reserved.length; i++){
				// Names the atom already holds are skipped, so no key gets a second row; each new
				// row starts with a null value.
				if (!getTargetAccessor().containsPropertyKey(reserved[i])){
					((DefaultTableModel)table.getModel()).addRow(new Object[]{reserved[i],null});
				}
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected String getTitle() {
		// A map number of 0 adds nothing to the title, so map 3 on carbon gives "Edit properties
		// of atom #3 (C)", while map 0 gives "Edit properties of atom (C)".
		String mapInfo = ((AtomPropertyContainer)getTargetAccessor()).getDelegate().getAtomMap()==0 ? "" : " #"+((AtomPropertyContainer)getTargetAccessor()).getDelegate().getAtomMap();
		return "Edit properties of atom"+mapInfo+" ("+((AtomPropertyContainer)getTargetAccessor()).getDelegate().getSymbol()+")";
	}
		
}
