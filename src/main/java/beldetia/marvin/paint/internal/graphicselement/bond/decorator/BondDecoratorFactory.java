package beldetia.marvin.paint.internal.graphicselement.bond.decorator;

import beldetia.struc.MolBond;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide a list of applicable bond decorators to a bond.
 * Every decorator is instantiated only once and shared between bonds.
 */
public class BondDecoratorFactory {
    private static final List<BondDecorator> bondDecorators;
	
	static {
	    // The lock adds nothing beyond class initialization, which the JVM already runs once under
	    // its own lock.
	    synchronized (BondDecoratorFactory.class) {
    		bondDecorators = new ArrayList<>();
    		bondDecorators.add(new LinkNodeDecorator());
    		bondDecorators.add(new ReactingCenterDecoration());
    		bondDecorators.add(new StereoCenterDecoration());
            bondDecorators.add(new BondOrderDecorator());
	    }
	}
	
	/**
	 * Returns a new list on each call, so callers may modify it. Decorators keep registration
	 * order: link node, reacting center, stereo center, then bond order.
	 */
	public static synchronized List<BondDecorator> getDecoratorsFor(MolBond bond) {
        List<BondDecorator> ret = new ArrayList<>();
        for (BondDecorator d : bondDecorators) {
            if (d.isApplicableTo(bond)) {
                ret.add(d);
            }
        }
        return ret;
    }
}
