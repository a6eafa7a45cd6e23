/*
 * Groups seven ExtStatComponentStorage instances, addressed by index through getComponent, and
 * reports MAGIC_BYTES as its format marker.
 */
package beldetia.sss.screen.statcheck.extended;

import beldetia.sss.screen.statcheck.StatStorage;

public class ExtStatStorage extends StatStorage<ExtStatStorage, ExtStatComponentStorage> {
    public static final byte[] MAGIC_BYTES = new byte[] { 'E', 'S', '.', (byte)(String.valueOf(7).charAt(0)) };

    ExtStatComponentStorage[] components;
    
    public ExtStatStorage() {
        // The component count is fixed at seven here and in clone, so getComponent accepts only
        // indexes 0 to 6.
        components = new ExtStatComponentStorage[7];
        for (int i = 0; i < components.length; i++)
            components[i] = new ExtStatComponentStorage();
    }

    @Override
    protected ExtStatStorage clone() throws CloneNotSupportedException {
        ExtStatStorage copy = super.clone();
        // Each component is cloned so the copy shares no mutable counts with this storage.
        copy.components = new ExtStatComponentStorage[7];
        for (int i = 0; i < 7; i++)
            copy.components[i] = this.components[i].clone();
        return copy;
    }

    @Override
    public ExtStatComponentStorage getComponent(int i) {
        return components[i];
    }

    @Override
    public byte[] getMagicBytes() {
        return MAGIC_BYTES;
    }
    
    
}
