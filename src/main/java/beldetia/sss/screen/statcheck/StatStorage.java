/*
 * Base for screen descriptors made of a fixed sequence of seven component statistics, one per atom
 * class: acyclic or cyclic, with or without homology atoms, plus totals. Subclasses supply only
 * the components, through getComponent, and a magic byte prefix; everything else is built on those
 * two. Sum and union clone this storage and then merge the other storage's component at the same
 * index into the copy. Serialization writes the magic bytes followed by each component in index
 * order, and fromRawData reads them back in that same order.
 */
package beldetia.sss.screen.statcheck;

import beldetia.sss.screen.MarkushScreenStorage;

public abstract class StatStorage<T extends StatStorage<T, C>, C extends StatComponentStorage<C>>
        implements MarkushScreenStorage, Cloneable {

    /**
     * Indices 0 to 6 of getComponent correspond to the named getters below, in their order, and
     * every loop here walks all of them.
     */
    public static final int COMPONENT_COUNT = 7;

    /**
     * Must be kept consistent with the
     * implementation of {@link #getComponent(int) }
     */
    @Override
    protected T clone() throws CloneNotSupportedException {
        // Object.clone copies only field references, so a subclass that holds components must
        // replace them with copies. Otherwise the merges in getSumWith and getUnionWith would
        // change this storage too.
        return (T) super.clone();
    }

    public abstract C getComponent(int index);

    public C getAcycNonHG() {
        return getComponent(0);
    }

    public C getAcyc() {
        return getComponent(1);
    }

    public C getCycNonHG() {
        return getComponent(2);
    }

    public C getCycContext() {
        return getComponent(3);
    }

    public C getCyc() {
        return getComponent(4);
    }

    public C getTotalNonHG() {
        return getComponent(5);
    }

    public C getTotal() {
        return getComponent(6);
    }

    /**
     * Components are paired by index, so both storages must use the same component type and
     * layout.
     */
    public T getSumWith(T other) {
        try {
          T result = clone();
            for (int i=0; i<COMPONENT_COUNT; i++) {
                result.getComponent(i).sumWith(other.getComponent(i));
            }

            return result;
        } catch (CloneNotSupportedException ex) {
            // The checked clone exception is rethrown unchecked, so callers need not declare it.
            throw new IllegalArgumentException("Clone not supported", ex);
        }
    }

    public T getUnionWith(T other) {
        try {
          T result = clone();
            for (int i=0; i<COMPONENT_COUNT; i++) {
                result.getComponent(i).unionWith(other.getComponent(i));
            }

            return result;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalArgumentException("Clone not supported", ex);
        }
    }

    public abstract byte[] getMagicBytes();

    @Override
    public int getRawDataSize() {
        // The size is the magic prefix length plus each component's own size; toRawData uses this
        // total to allocate its array exactly.
        int totalSize = getMagicBytes().length;

        for (int i=0; i<COMPONENT_COUNT; i++) {
            totalSize += getComponent(i).getRawDataSize();
        }

        return totalSize;
    }

    @Override
    public byte[] toRawData() {
        int totalSize = getRawDataSize();
        byte[] result = new byte[totalSize];
        byte[] magicBytes = getMagicBytes();

        System.arraycopy(magicBytes, 0, result, 0, magicBytes.length);

        int pos = magicBytes.length;
        for (int i=0; i<COMPONENT_COUNT; i++) {
            // Each component writes at pos and returns the number of bytes it wrote, which
            // advances the cursor for the next component.
            pos += getComponent(i).toRawData(result, pos);
        }

        return result;
    }
    
    public void fromRawData(byte[] data) throws IllegalArgumentException {

        final byte[] magicBytes = getMagicBytes();

        // Data shorter than the prefix is rejected before the byte comparison, so the loop below
        // cannot index past the end of data.
        if (magicBytes.length > data.length) {
            throw new IllegalArgumentException("Magic bytes does not match!");
        }

        for (int i=0; i < magicBytes.length; i++) {
            if (magicBytes[i] != data[i]) {
                throw new IllegalArgumentException("Magic bytes does not match!");
            }
        }

        int pos = magicBytes.length;
        // The data is read into the existing components in place, overwriting this instance; bytes
        // after the last component are not checked.
        for (int i=0; i<COMPONENT_COUNT; i++) {
            pos += getComponent(i).fromRawData(data, pos);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Acyclic non-homology atoms:\n");
        sb.append(getAcycNonHG());
        sb.append("\n");
        sb.append("All acyclic atoms:\n");
        sb.append(getAcyc());
        sb.append("\n");
        sb.append("Cyclic non-homology atoms:\n");
        sb.append(getCycNonHG());
        sb.append("\n");
        sb.append("Cyclic atoms without cyclic homologies:\n");
        sb.append(getCycContext());        
        sb.append("\n");
        sb.append("All cyclic atoms:\n");
        sb.append(getCyc());
        sb.append("\n");
        sb.append("All non-homology atoms:\n");
        sb.append(getTotalNonHG());
        sb.append("\n");
        sb.append("All atoms:\n");
        sb.append(getTotal());

        return sb.toString();
    }
}
