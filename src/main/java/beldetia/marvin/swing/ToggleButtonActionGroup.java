package beldetia.marvin.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;

/**
 * This is mutual selection to multiple
 * ToggleButtonAction objects.
 */
public class ToggleButtonActionGroup implements Serializable {
    

	private static final long serialVersionUID = 5722808204737522586L;

	/** If used in combination with addTo(JMenu menu, int, int),
	 *  then all menu items after the first column are placed
	 *  starting from the second row.
	 */
    public final static int NO_1ST_ROW_IN_2ND_COLUMN = 1;
    
	/** If used in combination with addTo(JMenu menu, int, int),
	 *  then all menu items after the first two columns are placed
	 *  starting from the second row.
	 */
    public final static int NO_1ST_ROW_IN_3RD_COLUMN = 2;
    

	private boolean enabled = true;
    private int currentIndex = -1; 
    private Object[] values;
    private ToggleButtonAction emptyAction;
    private ToggleButtonAction[] actions;
    private PropertyChangeSupport changeListeners;
    private EventListenerList
		actionListeners = new EventListenerList();
    private String propertyName;
    private Vector<ActionRadioButtonMenuItem> emptyRadioButtons;
    private KeyStroke[][] keyStrokes;

    /**
     * Keeps the group consistent when an action is selected from outside, for example through a
     * menu item. Only transitions to selected are handled; deselection events are ignored.
     */
    private class MyPropertyChangeListener implements PropertyChangeListener, Serializable {
        public void propertyChange(PropertyChangeEvent ev) {
	        // Events can arrive while the constructor is still creating actions, before every slot
	        // of the array is filled.
	        if (actions == null) return;
            Object src = ev.getSource();
            String key = ev.getPropertyName();
            Object val = ev.getNewValue();
            if (key.equals("selected")
                  && src instanceof ToggleButtonAction
                  && val.equals(Boolean.TRUE)) {

                for (int i = 0; i < actions.length; ++i) {
                    if (actions[i] == src) {
                        int oldi = currentIndex;
                        // Reselecting the current action would otherwise re-fire a property change
                        // with equal old and new values.
                        if (oldi != i) {
                            currentIndex = i;
                            if (oldi >= 0) {
                                actions[oldi].setSelected(false);
                            } else {
                                emptyAction.setSelected(false);
                            }
                            actions[i].setSelected(true);
                            changeListeners.firePropertyChange(propertyName, 
								(oldi >= 0)? values[oldi]: null, (i >= 0)? values[i]: null);
                        }
                        return;
                    }
                }
                int oldi = currentIndex;
                // Selecting the empty action while it is already current does nothing, because it
                // is already the selected choice.
                if (emptyAction == src && oldi >= 0) {
                    currentIndex = -1;
                    actions[oldi].setSelected(false);
                    emptyAction.setSelected(true);
                    changeListeners.firePropertyChange(propertyName, 
                      values[oldi], null);
                }
            }
        }
    }
            

    /**
     * The labels array must have at least as many entries as vals, or construction throws. Nothing
     * is selected at first, so getValue() returns null until a value is set.
     */
    public ToggleButtonActionGroup(String key, Object[] vals, 
      String[] labels)
    {
	    this.propertyName = key;
        values = vals;
        actions = new ToggleButtonAction[vals.length];
        keyStrokes = new KeyStroke[vals.length][];
		createToggleButtonActions(key, labels, vals, enabled);
        changeListeners = new PropertyChangeSupport(this);
        emptyRadioButtons = new Vector<ActionRadioButtonMenuItem>();
    }


    private void createToggleButtonActions(String key, String[] labels,
      Object[] vals, boolean enabled) {
        for (int i = 0; i < actions.length; ++i) {
            actions[i] = new ToggleButtonAction(key + "-" + vals[i],
              labels[i]);
		    // currentIndex is still -1 here, so every action starts deselected.
		    actions[i].setSelected(i == currentIndex);
            actions[i].setEnabled(enabled);
            actions[i].addPropertyChangeListener(new MyPropertyChangeListener());
			final int index = i;
            actions[i].addActionListener(new ActionListener() {
				    public void actionPerformed(ActionEvent ev) {
					    String cmd = ev.getActionCommand();
	                    // Clicking the already selected item still fires an action event but no
	                    // property change.
	                    if (index != getSelectedIndex()) {	
		                    setSelectedIndex(index);
						}
						fireActionEvent(cmd, this, ev.getModifiers());
                    }
                });
        }
        emptyAction = new ToggleButtonAction("empty", "");
        // With the initial index -1, this is always true, so the empty action starts selected.
        emptyAction.setSelected(currentIndex < 0 || currentIndex >= actions.length);
        emptyAction.addPropertyChangeListener(new MyPropertyChangeListener());
    }


    private void fireActionEvent(String cmd, Object src, int mod) {
        // Guaranteed to return a non-null array
        Object[] listeners = actionListeners.getListenerList();
        ActionEvent ev2 = null;
        // Process the listeners last to first, notifying
        // those registered as action listeners
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                if (ev2 == null) {
                    ev2 = new ActionEvent(src, ActionEvent.ACTION_PERFORMED, cmd, mod);
                }
                ((ActionListener) listeners[i + 1]).actionPerformed(ev2);
            }
        }
    }


	/**
	 * Returns the current value of this group or
	 * null if an unknown value is selected.
	 */
	public Object getValue() {
		return (currentIndex >= 0)? values[currentIndex]: null;
    }


	/**
	 * Selects the item in this group having value <code>v</code>.
	 */
	public void setValue(Object v) {
	    // A null entry in values is a real choice when present. Otherwise null maps to the empty
	    // selection.
	    if (v == null) {
			for (int i = 0; i < values.length; ++i) {
				if (values[i] == null) {
			        setSelectedIndex(i);
					return;
				}
			}
			// If null not found it is treated as
			// a special unknown value
			setSelectedIndex(-1);
			return;
		}
		for (int i = 0; i < values.length; ++i) {
			Object vi = values[i];
			if (vi != null && values[i].equals(v)) {
				setSelectedIndex(i);
				return;
			}
		}
		// A non-null value that is not in the group is rejected rather than mapped to the empty
		// selection.
		throw new IllegalArgumentException("Invalid value \"" + v.toString() + "\"");
    }


    /**
	 * Returns the currently selected item's index or
	 * -1 if an unknown value is selected.
	 */
    public int getSelectedIndex() {
	    return currentIndex;
	}
	

	/**
	 *  Selects the item in this group with index
	 *  <code>i</code>.
	 */
	public void setSelectedIndex(int i) {
		// The index is not range checked. Any negative value selects the empty action, and an
		// index past the end throws after currentIndex has already been changed.
		int oldi = currentIndex;
		if (oldi != i) {
			currentIndex = i;
			// The previous selection is cleared before the new one is set. When the
			// property-change listener sees the new selection, currentIndex already equals the new
			// index, so it does nothing more.
			if (oldi >= 0) {
				actions[oldi].setSelected(false);
			} else {
				emptyAction.setSelected(false);
			}
			if (i >= 0) {
				actions[i].setSelected(true);
			} else {
				emptyAction.setSelected(true);
			}
			changeListeners.firePropertyChange(propertyName, 
				(oldi >= 0)? values[oldi]: null, (i >= 0)? values[i]: null);
		}
	}


	/**
	 * Tests whether the <code>Enabled</code>
	 * state of this group is <code>true</code>.
	 *
	 * @return <code>true</code> by default and
	 * <code>false</code> if a previous call to
	 * <code>setEnabled(false)</code> was in effect.
	 *
	 * @see #setEnabled(boolean)
	 */
	public boolean isEnabled() {
		return enabled;
    }


	/**
	 * Sets accelerator key for the ToggleButtonAction of
	 * index i.
	 */
	public void setAccelerator(int i, KeyStroke accel) {
		actions[i].putValue(Action.ACCELERATOR_KEY, accel);
		// This replaces any keystrokes registered earlier for this index.
		keyStrokes[i] = new KeyStroke[] {accel};
    }


	/**
	 * Sets accelerator keys for the ToggleButtonAction of
	 * index i.
	 * This method does nothing but registering the accelerator
	 * therefore initInputMap(JComponent c, int condition)
	 * must be called subsequently.
	 */
	public void setAccelerators(int i, KeyStroke[] accel) {
		// Only the first keystroke is shown as the accelerator, and the array must not be empty.
		// All of them are bound by initInputMap.
		actions[i].putValue(Action.ACCELERATOR_KEY, accel[0]);
		keyStrokes[i] = accel;
	}


	/**
	 * Binds the registered accelerator keys of each action
	 * in the input and action maps of component <code>c</code>.
	 * This method must be called following the setAccelerator(s)
	 * calls.
	 */
	public void initInputMap(JComponent c, int condition) {
		InputMap imap = c.getInputMap(condition);
		for (int i = 0; i < actions.length; ++i) {
			Action action = actions[i];
			// The item's value serves as the action map key, so values must be non-null and
			// distinct for the bindings to stay separate.
			Object cmd = values[i];
			KeyStroke[] strokes = keyStrokes[i];
			if (action != null && strokes != null) {
				for (int j = 0; j < strokes.length; ++j) {
					imap.put(strokes[j], cmd);
				}
			    c.getActionMap().put(cmd, action);
			}
		}
	}


	/**
	 * Tests whether index <code>i</code>
	 * is enabled.
	 */
	public boolean isEnabled(int i) {
		return actions[i].isEnabled();
	}


	/**
	 * Sets index <code>i</code> to enabled or
	 * disabled.
	 */
	public void setEnabled(int i, boolean e) {
		actions[i].setEnabled(e);
	}


	/**
	 * Sets all items of this group to enabled or
	 * disabled.
	 */
	public void setEnabled(boolean e) {
		// The flag is also passed to actions when they are created. Calling it later reaches only
		// the existing actions.
		enabled = e;
		for (int i = 0; i < actions.length; ++i) {
			actions[i].setEnabled(e);
		}
	}



    /**
	 * Adds ActionRadioButtonMenuItems to the JMenu <code>menu</code>
	 * in a single column.
	 */
    public ActionRadioButtonMenuItem[] addTo(JMenu menu) {
		return addTo(menu, 0, 0, null);
    }


	/**
	 * Adds ActionRadioButtonMenuItems to the JMenu <code>menu</code>.
	 * The first column of JMenuItems will be no longer than <code>maxrows</code>.
	 * If <code>maxrows</code> is smaller or equal to 0, then all the items will be put
	 * in single column.
	 * @param flags Combination of NO_1ST_...IN_....COLUMN constants or 0.
	 */
    public ActionRadioButtonMenuItem[] addTo(JMenu menu, int maxrows, int flags) {
		return addTo(menu, maxrows, flags, null);
    }


	/**
	 * Adds <code>ActionRadioButtonMenuItem</code>s to the
	 * <code>JMenu</code> <code>menu</code> having target <code>t</code>.
	 * @param menu              Parent menu of the <code>ActionRadioButtonMenuItem</code>s.
	 * @param maxrows           Maximum number of rows in a single menu.
	 * @param flags Combination of NO_1ST_...IN_....COLUMN flags or 0.
	 * @param t                 Target string or object of the <code>ActionRadioButtonMenuItem</code>s.
	 */
	public ActionRadioButtonMenuItem[] addTo(JMenu menu, int maxrows, int flags,
		Object t)
	{
		ButtonGroup g = new ButtonGroup();
		ActionRadioButtonMenuItem[] mis = add(actions, g, menu, maxrows, flags, t);
		// This hidden item carries the empty action in the same ButtonGroup, so that all visible
		// items can appear deselected.
		ActionRadioButtonMenuItem empty = new ActionRadioButtonMenuItem(emptyAction, t);
		g.add(empty);
		emptyRadioButtons.addElement(empty);
		// flag 4: detach the menu items from their actions when the menu
		// is closed or removed
		if ((flags & 4) != 0) {
			// The empty item goes first, followed by the visible items, so the cleanup detaches
			// every item created here.
			ActionRadioButtonMenuItem[] mis2 = new ActionRadioButtonMenuItem[actions.length + 1];
			System.arraycopy(mis, 0, mis2, 1, actions.length);
			mis2[0] = empty;
			new ToggleButtonActionGroupCleanUp(menu, mis2);
		}
		return mis;
	}

    /**
	 * Adds the menu items of the actions to the menu.
	 * If <code>maxrows</code> is positive, the items are
	 * arranged in columns of at most <code>maxrows</code> items.
	 * Items are placed in a single
	 * column if a 0 or negative value
	 * is passed.
     */
    protected static ActionRadioButtonMenuItem[] add( ToggleButtonAction[] actions,
      ButtonGroup group, JMenu menu, int maxrows, int flags, Object t)
    {
        ActionRadioButtonMenuItem[] mis =
            new ActionRadioButtonMenuItem[actions.length];
        for (int i = 0; i < actions.length; ++i) {
            menu.add(mis[i] = new ActionRadioButtonMenuItem(actions[i], t));
            actions[i].setMenuItem(mis[i], flags);
            group.add(mis[i]);
        }


		// Example: 10 items with maxrows 4 give cols = 3 and rows = 4. The rows value evens out
		// the columns, so 10 items with maxrows 6 give 2 columns of 5.
		if (maxrows > 0) {
			int cols = (mis.length + maxrows - 1) / maxrows;
			int rows = (mis.length + cols - 1) / cols;
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			menu.getPopupMenu().setLayout(gbl);

			for (int i = 0; i < mis.length; ++i) {
				if ((flags & NO_1ST_ROW_IN_2ND_COLUMN) != 0) {
					if (i < rows) {
						gbc.gridx = 0;
						gbc.gridy = i;
					} else {
						// The later columns skip row 0, so they hold rows - 1 items each. With
						// rows = 1, this divides by zero.
						gbc.gridx = 1 + (i - rows)/(rows - 1);
						gbc.gridy = 1 + (i - rows)%(rows - 1);
					}
				} else if ((flags & NO_1ST_ROW_IN_3RD_COLUMN) != 0) {
					if (i < 2*rows) {
						gbc.gridx = i/rows;
						gbc.gridy = i%rows;
					} else {
						// The first two columns are full. The later columns start at row 1.
						gbc.gridx = 2 + (i - 2*rows)/(rows - 1);
						gbc.gridy = 1 + (i - 2*rows)%(rows - 1);
					}
				} else {
					gbc.gridx = i / rows;
					gbc.gridy = i%rows;
				}
				gbl.setConstraints(mis[i], gbc);
			}
		}

        // The menu is disabled only if it was empty to begin with, meaning no actions and no
        // existing items.
        if (menu.getItemCount() < 1) {
            menu.setEnabled(false);
        }
        return mis;
    }
        

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changeListeners.addPropertyChangeListener(l);
    }


    public void removePropertyChangeListener(
      PropertyChangeListener l)
    {
        changeListeners.removePropertyChangeListener(l);
    }


	public void addActionListener(ActionListener l) {
        actionListeners.add(ActionListener.class, l);
	}


	public void removeActionListener(ActionListener l) {
		actionListeners.remove(ActionListener.class, l);
	}


	public void cleanup() {
		Vector<ActionRadioButtonMenuItem> v = emptyRadioButtons;
		// The empty items are removed as listeners of the empty action, and the list is then
		// cleared.
		for (int i = 0; i < emptyRadioButtons.size(); ++i) {
			PropertyChangeListener l = v.elementAt(i);
			emptyAction.removePropertyChangeListener(l);
		}
		v.removeAllElements();
	}
}
