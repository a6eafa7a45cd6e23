/*
 * A configuration entry that, when applied, installs one stored item group as the registry's menu
 * bar. It serializes that group as a single object.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.SerialUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MenuBarEntry implements ConfigurationEntry, Externalizable {

    private static final long serialVersionUID = 0L;
    private ItemGroup menuBar;


    public MenuBarEntry() {
    }

    public MenuBarEntry(ItemGroup menuBar) {
        this.menuBar = menuBar;
    }

    public ItemGroup getMenuBar() {
        return menuBar;
    }

    public void setMenuBar(ItemGroup menuBar) {
        this.menuBar = menuBar;
    }

    @Override
    public void apply(GUIRegistry registry) {
        // The stored group is passed as it is, so an entry with no menu bar passes null to the
        // registry.
        registry.setMenuBar(menuBar);
    }


    @Override
    public int hashCode() {
        return (menuBar != null) ? menuBar.hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MenuBarEntry)) {
            return false;
        }

        MenuBarEntry other = (MenuBarEntry) obj;
        return  (menuBar == other.menuBar) ||
                ((menuBar != null) && menuBar.equals(other.menuBar));
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The cast expects the stream to hold an ItemGroup as written by writeExternal; any other
        // object fails with ClassCastException.
        menuBar = (ItemGroup) SerialUtils.readObject(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeObject(out, menuBar);
    }
}
