package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * Menu item that behave like a {@link javax.swing.JCheckBoxMenuItem} even if
 * it is contained by a popup menu (where {@link javax.swing.KeyStroke}s
 * can normally be attached to normal menu items only)
 */
public class ToggleButtonAction extends MAction
{
	/**
	 * Keeps its own selection state, since a plain menu item in a popup menu carries none.
	 */
	private static final long serialVersionUID = 3577603063753471241L;
	private boolean selected;

	//--------------------------------------------------------------------------
	public ToggleButtonAction(String actionCommand, String labelKey,
					   KeyStroke accelerator)
	{
		super(actionCommand, labelKey, accelerator);
	}

	public ToggleButtonAction(String actionCommand, String labelKey)
	{
		super(actionCommand, labelKey, (KeyStroke)null);
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		// Only real changes reach putValue, so a value listener fires once per change.
		if(this.selected != selected)
		{
			this.selected = selected;
			putValue("selected", selected ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	//-------------------------------------------------------------------------
	// overrides MAction
	public Component addTo(Container menu, int setup, Object toolTipText)
	{
		ActionCheckBoxMenuItem mi = new ActionCheckBoxMenuItem(this, toolTipText);
        setMenuItem(mi, setup);
		menu.add(mi);

		// flag 4: register clean-up for the inserted menu item
		if((setup & 4) != 0)
			new ActionMenuItemCleanUp(menu, mi);
		return mi;
	}

	/**
	 * Unlike addTo, setMenuItem is not applied here and no tooltip is set.
	 */
	public void insertTo(Container menu, int index, int setup)
	{
		ActionCheckBoxMenuItem mi = new ActionCheckBoxMenuItem(this);

		if(menu instanceof JMenu)
			((JMenu)menu).insert(mi, index);
		else if(menu instanceof JPopupMenu)
			((JPopupMenu)menu).insert(mi, index);
		else
			throw new ClassCastException("ActionCheckBoxMenuItem cannot be inserted into " + menu);

		if((setup & 4) != 0)
			new ActionMenuItemCleanUp(menu, mi);

	}

	protected void setActionState(ActionEvent event)
	{
		Object source = event.getSource();
		if(source instanceof AbstractButton)
		{
			AbstractButton b = (AbstractButton)source;
			// A plain menu item has no selection state of its own, so activating it toggles
			// the kept state; check box and radio items pass on their own state.
			if(b instanceof JMenuItem
			   && !(b instanceof JCheckBoxMenuItem || b instanceof JRadioButtonMenuItem)
			   )
				setSelected(!selected);
			else
				setSelected(b.isSelected());
		}
	}

	//--------------------------------------------------------------------------
}
