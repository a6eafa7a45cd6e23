/*
 * Renders each Action in a JList as a single text line with an icon and tooltip, reusing one
 * DefaultListCellRenderer for every cell. Null entries render with no text, icon or tooltip.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.action.GUIDefaults;
import beldetia.marvin.uif.util.swing.NullIcon;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Implementation of ListCellRenderer that displays actions
 * with their name, icon and description.
 */
public class ActionRenderer implements ListCellRenderer {

	/**
	 * One shared renderer is reconfigured on every call, so any property set for one cell stays in
	 * place until the next call overwrites it.
	 */
	private DefaultListCellRenderer delegate = new DefaultListCellRenderer();

	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {

		Action action = (Action)value;
		String txt;
		if (action != null) {
			txt = (String)action.getValue(Action.NAME);
			// A name that is null or shorter than four characters is replaced by the short
			// description, if there is one. For example, a name of "Cut" with a description of
			// "Cut selection" shows "Cut selection".
			if ((txt == null || txt.length() < 4)
					&& action.getValue(Action.SHORT_DESCRIPTION) != null) {
				txt = (String)action.getValue(Action.SHORT_DESCRIPTION);
			}
			Icon icon = (Icon)action.getValue(Action.SMALL_ICON);
			if (icon == null) {
				// Actions without a small icon get an empty NullIcon, sized to the default menu
				// icon size in both dimensions.
				icon = new NullIcon(GUIDefaults.getDefaultMenuIconSize(), GUIDefaults
						.getDefaultMenuIconSize());
			}
			delegate.setIcon(icon);
			delegate.setToolTipText((String)action.getValue(Action.SHORT_DESCRIPTION));
		} else {
			txt = null;
			delegate.setIcon(null);
			// The tooltip must be cleared here, because the shared delegate would otherwise keep
			// the tooltip of the previously rendered cell.
			delegate.setToolTipText(null);
		}
		return delegate.getListCellRendererComponent(list, txt, index, isSelected,
				cellHasFocus);
	}

}
