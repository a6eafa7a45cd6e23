/*
 * Event sources implementing this give MAction.actionPerformed the target it records as its
 * current target.
 */
package beldetia.marvin.swing;

public interface MActionComponent {

	public Object getCurrentTarget();

	public void removeFromAction();
}
