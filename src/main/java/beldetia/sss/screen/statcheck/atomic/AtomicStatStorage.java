/*
 * Concrete storage that holds seven AtomicStatComponentStorage instances in an array indexed the
 * way StatStorage's getters expect, with a deep clone and its own magic prefix.
 */
package beldetia.sss.screen.statcheck.atomic;

import beldetia.sss.screen.statcheck.StatStorage;

public class AtomicStatStorage extends StatStorage<AtomicStatStorage, AtomicStatComponentStorage> {

    /**
     * Traced through: COMPONENT_COUNT 7 gives the bytes 'A', 'S', '.', '7'. Only the first digit
     * is used, so a count of 10 or more would yield '1'.
     */
    public static final byte[] MAGIC_BYTES = {'A', 'S', '.',
                                              (byte)String.valueOf(COMPONENT_COUNT).charAt(0)};

    AtomicStatComponentStorage[] components;

    public AtomicStatStorage() {
        components = new AtomicStatComponentStorage[COMPONENT_COUNT];
        for (int i=0; i<components.length; i++) {
            components[i] = new AtomicStatComponentStorage();
        }
    }

    @Override
    protected AtomicStatStorage clone() throws CloneNotSupportedException {
        // Replaces the array shared by super.clone with fresh component clones, so merges on the
        // copy leave this storage unchanged.
        AtomicStatStorage copy = super.clone();
        copy.components = new AtomicStatComponentStorage[COMPONENT_COUNT];

        for (int i=0; i<COMPONENT_COUNT; i++) {
            copy.components[i] = components[i].clone();
        }

        return copy;
    }
    
    @Override
    public AtomicStatComponentStorage getComponent(int index) {
        return components[index];
    }

    @Override
    public byte[] getMagicBytes() {
        return MAGIC_BYTES;
    }
}
