/*
 * Combines two stat storages for PropertyAggregator: "and" yields their sum and "or" their union,
 * via the first argument's getSumWith and getUnionWith.
 */
package beldetia.sss.screen.statcheck;

import beldetia.markush.PropertyAggregator;

public class StatAggregator<T extends StatStorage<T,C>, C extends StatComponentStorage<C>> implements PropertyAggregator<T> {
    
    @Override
    public T and(final T t1, final T t2) {
        return t1.getSumWith(t2);
    }

    @Override
    public T or(final T t1, final T t2) {
        return t1.getUnionWith(t2);
    }
}
