/*
 * Opens the shared property editor dialog on one bond through a BondPropertyContainer. It uses the
 * default table and presentation chooser, adds no reserved rows, and puts the bond's index in its
 * title.
 */
package beldetia.marvin.sketch.swing.modules.propertyeditor.bond.uif;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.propertyeditor.DefaultPresentationChooser;
import beldetia.marvin.sketch.swing.modules.propertyeditor.PropertyEditorTable;
import beldetia.marvin.sketch.swing.modules.propertyeditor.bond.BondPropertyContainer;
import beldetia.marvin.sketch.swing.modules.propertyeditor.uif.AbstractPropertyEditorDialog;
import beldetia.struc.MolBond;

import javax.swing.JTable;

/**
 * Dialog for editing bond properties.
 */
public class BondPropertyEditorDialog extends AbstractPropertyEditorDialog{

	public BondPropertyEditorDialog(SketchPanel panel, MolBond bond) {
		super(panel, new BondPropertyContainer(bond));
	}

	/** {@inheritDoc} */
	@Override
	protected JTable createTable() {
		// Every row reports an empty context id, so no row gets a property-specific presentation.
		return new PropertyEditorTable(createTableModel(),new DefaultPresentationChooser()){
			@Override
			protected String getPropertyContextId(int row) {
				return "";
			}			
		};
	}

	/** {@inheritDoc} */
	@Override
	protected void setUpReservedProperties(JTable table) {
		//nothing to do.
	}

	/** {@inheritDoc} */
	@Override
	protected String getTitle() {
		// The bond needs a parent here; the title shows its position in that parent, for example
		// "Edit properties of bond #2".
		MolBond bond = ((BondPropertyContainer)getTargetAccessor()).getDelegate();
		return "Edit properties of bond #"+bond.getParent().indexOf(bond);
	}
	
}
