/*
 * Base for combinable, serialisable stat components of self type C: subclasses supply sumWith,
 * unionWith, acceptSSS and raw-data conversion, while getSumWith and getUnionWith apply the first
 * two to a clone instead of this object.
 */
package beldetia.sss.screen.statcheck;

public abstract class StatComponentStorage<C extends StatComponentStorage<C>> implements Cloneable {

    /**
     * The unchecked cast relies on C being the runtime class of this object.
     */
    @Override
    protected C clone() throws CloneNotSupportedException {
        return (C)super.clone();
    }

    public abstract void sumWith(C other);

    public abstract void unionWith(C other);

    /**
     * Missing clone support surfaces as IllegalArgumentException carrying the original exception.
     */
    public C getSumWith(C other) {
        try {
            final C result = clone();
            result.sumWith(other);
            return result;
        } catch(CloneNotSupportedException ex) {
            throw new IllegalArgumentException("Clone not supported", ex);
        }
    }

    public C getUnionWith(C other) {
        try {
            final C result = clone();
            result.unionWith(other);
            return result;
        } catch(CloneNotSupportedException ex) {
            throw new IllegalArgumentException("Clone not supported", ex);
        }
    }

    public abstract int getRawDataSize();

    public abstract int toRawData(byte[] data, int offset) throws IllegalArgumentException;

    public abstract int fromRawData(byte[] data, int offset) throws IllegalArgumentException;

    public abstract boolean acceptSSS(final C other);
}
