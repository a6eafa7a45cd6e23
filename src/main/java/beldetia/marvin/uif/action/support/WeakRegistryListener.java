/*
 * Forwards registry events to a target listener fetched through getTarget, and drops an event when
 * getTarget returns null.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;

public class WeakRegistryListener 
	extends AbstractWeakListener
	implements RegistryListener {
	
	public WeakRegistryListener(RegistryListener target, Object source) {
		// The listener interface passed here is the one both forwarding methods cast their target
		// to.
		super(target, source, RegistryListener.class);
	}


	public void actionRegistered(RegistryEvent e) {
		RegistryListener target = (RegistryListener) getTarget();
		if (target != null) {
			target.actionRegistered(e);
		}
	}


	public void actionRemoved(RegistryEvent e) {
		RegistryListener target = (RegistryListener) getTarget();
		if (target != null) {
			target.actionRemoved(e);
		}
	}

}
