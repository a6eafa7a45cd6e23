package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;

/**
 * <outclass>The {@link AbstractPropertyAction} subclass that prints
 * displayed or selected chemical structures.
 * <p>The action is enabled only if
 * {@link SketchPanel#isPrintEnabled()} returns true.</outclass>
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 * @see SketchPanel#doPrint()
 */
public class PrintAction extends AbstractPropertyAction
{
	private static final long serialVersionUID = 6842545072229027108L;
	
	 /**
     * Creates a new PrintAction.
     */
    public PrintAction() { super("printEnabled"); }
    /**
     * Updates the enabled state from the panel's print setting.
     */
	@Override
	protected void propertyChanged() {
        // Called when printEnabled changes; mirrors the panel's print setting.
        setEnabled(getPanel().isPrintEnabled());
	}
    /**
     * Listens to events from the command button, toggle button or menu item
     * this action is associated with.
     * @see javax.swing.Action
     */
	@Override
	public void actionPerformed(ActionEvent e) {
        // Does nothing when no panel is bound yet.
        if (getPanel() != null)
            getPanel().doPrint();
	}
}
