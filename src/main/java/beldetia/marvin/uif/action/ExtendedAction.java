package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action that may carry a selected state ("Selected" or "SwingSelectedKey") and a radio flag
 * ("Radio"); see {@link beldetia.marvin.uif.action.support.AbstractExtendedAction}.
 */
public interface ExtendedAction extends Action {
}
