/*
 * Aligns the drawing to one selected bond, either vertically or horizontally, by running an
 * alignment command on the sketch panel. The enumeration framework calls setValue with one of the
 * entries from getValues, and the stored choice decides in actionPerformed which command is built.
 * The action works on the selected bond and is enabled only when that selection is a MolBond;
 * popups get a per-bond instance through createLocalInstance.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.alignment.HorizontallyAlignBondCommand;
import beldetia.marvin.sketch.command.alignment.VerticallyAlignBondCommand;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.struc.MolBond;

import javax.swing.Action;

/**
 * Action to align molecules by using the selected bond.
 */
public final class AlignToBondAction extends AbstractSelectionAction
		implements PopupActionProvider, EnumeratedAction<Integer> {
	
	/**
	 * Alignment choice stored by setValue; it stays 0, and so horizontal, until setValue is
	 * called.
	 */
	private int type;
	
	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.uif.action.manager.EnumeratedAction#setValue(java.lang.Object)
	 */
	public void setValue(Integer value) {
		type = value.intValue();
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.uif.action.manager.EnumeratedAction#getValues()
	 */
	@Override
	public Integer[] getValues() {
		// 1: vertical alignment, 0: horizontal alignment
		return new Integer[] {
				1,
				0 };
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.sketch.swing.actions.AbstractEditorSelectionAction#actionPerformed(java.lang.Object)
	 */
	@Override
	protected void actionPerformed(Object selection) {
		MolBond bond = (MolBond) selection;
		DefaultRunnableSketchCommand command;
		// Only exactly 1 gives vertical alignment; 0 and any other value fall through to
		// horizontal.
		if (type == 1) {
			command = new VerticallyAlignBondCommand(bond);
		} else {
			command = new HorizontallyAlignBondCommand(bond);
		}
		// The atoms are not moved here; the alignment happens when the panel executes the command.
		getPanel().execute(command);
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.sketch.swing.actions.AbstractEditorSelectionAction#getSelection()
	 */
	@Override
	protected Object getSelection() {
		return getSelectedBond();
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.sketch.swing.actions.AbstractEditorSelectionAction#isEnabledFor(java.lang.Object)
	 */
	@Override
	protected boolean isEnabledFor(Object o) {
		return o instanceof MolBond;
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.uif.action.PopupActionProvider#createLocalInstance(beldetia.marvin.uif.action.Context)
	 */
	public Action createLocalInstance(Context context) {
		MolBond bond = context.lookup(MolBond.class);
		// Without a bond in the popup context there is nothing to align, so no local instance is
		// made.
		if (bond == null) {
			return null;
		}
		return createLocalInstance(bond);
	}
}
