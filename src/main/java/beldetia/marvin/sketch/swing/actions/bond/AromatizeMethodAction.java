/*
 * Offers the default aromatization method as radio menu entries, one instance per value from
 * getValues, each holding its own value set through setValue. Choosing an entry writes its value
 * into the panel's setting. Whenever the "aromatizeMethod" property changes, propertyChanged marks
 * an entry selected only if the stored setting equals that entry's value.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Action to change the default method used for the aromatize function.
 */
public final class AromatizeMethodAction extends AbstractPropertyAction
		implements EnumeratedAction<Integer> {

	private static final String AROMATIZE_METHOD = "aromatizeMethod";

	private int value;

	public AromatizeMethodAction() {
		super(AROMATIZE_METHOD);
		// Makes the action a radio item, which matches the selection state set in propertyChanged.
		AbstractExtendedAction.setRadio(this, true);
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.uif.action.manager.EnumeratedAction#setValue(java.lang.Object)
	 */
	public void setValue(Integer value) {
		this.value = value.intValue();
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.uif.action.manager.EnumeratedAction#getValues()
	 */
	@Override
    public Integer[] getValues() {
		return new Integer[] {
				1,
				2,
				3 };
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.sketch.swing.actions.AbstractPropertyAction#propertyChanged()
	 */
	@Override
	protected void propertyChanged() {
	    // Example: if the stored method is 2, only the entry holding 2 is selected and the entries
	    // holding 1 and 3 are cleared.
	    AbstractExtendedAction.setSelected(
	            this, getPanel().getUserSettings().getAromatizeMethod() == value);
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.uif.support.UIFAction#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent ignored) {
		getPanel().setAromatizeMethod(value);
	}
}
