/*
 * Dynamic popup submenu that sets the ligand order of R-group atoms on a bond. For each R-group
 * end of the selected bond it lists one radio item per order from 1 to that atom's bond count. The
 * item matching the current order is shown selected. Choosing an item runs a LigandOrderCommand
 * through the panel.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.LigandOrderCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.util.swing.NullAction;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class LigandOrderAction extends AbstractDynamicAction implements PopupActionProvider {

	/**
	 * A shared placeholder with a single disabled entry, returned when the bond has no R-group
	 * end.
	 */
	private static final Action[] EMPTY_ARRAY = {new NullAction("(none applicable)", false)};

	@Override
	protected Action[] createActions(final Object selection) {
		final MolBond bond = (MolBond) selection;
		if (bond == null || !hasRGroup(bond)) {
			return EMPTY_ARRAY;
		}
		// The end with the smaller R-group number is listed first; on a tie atom2 wins. For
		// example, ends R2 and R1 put the R1 atom first.
		final MolAtom firstAtom = bond.getAtom1().getRgroup() < bond.getAtom2().getRgroup() ? bond.getAtom1() : bond.getAtom2(); 
		final List<Action> result = new ArrayList<>();
		addActions(firstAtom, bond, result);
		addActions(bond.getOtherAtom(firstAtom), bond, result);
		return result.toArray(new Action[result.size()]);
	}

	@Override
	protected Action[] updateActions(final Action[] actions, final Object selection) {
		// Items are rebuilt from scratch so labels and radio states follow the current bond.
		return createActions(selection);
	}

	@Override
	protected Object getSelection() {
		return getSelectedBond();
	}

	@Override
	public Action createLocalInstance(final Context context) {
		// With a selected R-group bond the shared instance is returned; otherwise a copy is made
		// for a bond found in the context, or null.
		if (!getSelectionDocument().isEmpty() && getSelectedBond() != null && hasRGroup(getSelectedBond())) {
			return this;
		}
		final MolBond aBond = lookupBond(context);
		return aBond != null && hasRGroup(aBond) ? createLocalInstance(aBond) : null;
	}

	private void addActions(final MolAtom atom, final MolBond bond, final List<Action> result) {
		if (!isRGroup(atom)) {
			return;
		}
		addSeparator(result);
		// An atom with three bonds yields orders 1, 2 and 3.
		for (int i = 1; i <= atom.getBondCount(); ++i) {
			result.add(new Delegate(getPanel(), atom, bond, i));
		}
	}

	/**
	 * The null entry acts as a separator and is added only between groups, never first.
	 */
	private static void addSeparator(final List<Action> result) {
		if (!result.isEmpty()) {
			result.add(null);
		}
	}

	private boolean hasRGroup(final MolBond bond) {
		return isRGroup(bond.getAtom1()) || isRGroup(bond.getAtom2()); 
	}

	private static class Delegate extends AbstractAction {

		private final SketchPanel panel;
		private final MolBond bond;
		private final MolAtom atom;
		private final int order;

		public Delegate(final SketchPanel panel, final MolAtom atom, final MolBond bond, final int order) {
			super();
			this.atom = atom;
			this.bond = bond;
			this.order = order;
			this.panel = panel;
			putValue(NAME, getLabel(atom, order));
			AbstractExtendedAction.setRadio(this, true);
			// The radio state is read from the atom's ligand order toward the bond's other atom.
			AbstractExtendedAction.setSelected(this, atom.getLigandOrder(bond.getOtherAtom(atom)) == order);
		}

		private static String getLabel(final MolAtom atom, final int order) {
			// R-group 0 gives the label "R - 1"; R-group 3 with order 2 gives "R3 - 2".
			final String rNum = atom.getRgroup() == 0 ? "" : Integer.toString(atom.getRgroup()); 
			return "R" + rNum + " - " + order;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final DefaultRunnableSketchCommand cmd = new LigandOrderCommand(atom, bond, order);
			panel.execute(cmd);
		}
	}
}
