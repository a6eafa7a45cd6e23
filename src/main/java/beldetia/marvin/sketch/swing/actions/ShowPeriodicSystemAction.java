package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * <outclass>The {@link AbstractPropertyAction} subclass that toggles visibility of an embedded
 * periodic system.</outclass>
 * @see SketchPanel#isPeriodicSystemEnabled()
 * @see SketchPanel#setPeriodicSystemVisible(boolean)
 */
 public class ShowPeriodicSystemAction extends AbstractPropertyAction	{
	private static final long serialVersionUID = 6285353437895967599L;
	
	private static final String MORE_VISIBLE = "moreVisible";
	private static final String MORE_ENABLED = "moreEnabled";
	/**
	 * Both properties affect state: visibility drives selection and enablement drives
	 * availability.
	 */
	private static final String[] PROPERTIES = { MORE_VISIBLE, MORE_ENABLED};
	
    public ShowPeriodicSystemAction(SketchPanel panel) {
        super(panel, PROPERTIES);
        init();
        // Syncs state immediately when a panel is given at construction.
        propertyChanged();
    }

    public ShowPeriodicSystemAction() {
        super(PROPERTIES);
        init();
    }
    
    private void init() {
        // Passing false makes this a checkbox-style toggle rather than a radio.
        AbstractExtendedAction.setRadio(this, false);
    }
	
	@Override
	protected void propertyChanged() {
        setEnabled(getPanel().isPeriodicSystemEnabled());
		AbstractExtendedAction.setSelected(this, getPanel().isPeriodicSystemVisible());
	}
    /**
     * Listens to events from the command button, toggle button or menu item
     * this action is associated with.
     * @see javax.swing.Action
     */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Flips visibility; the property change then updates the selected state.
		getPanel().setPeriodicSystemVisible(!(getPanel().isPeriodicSystemVisible()));
	}
}
