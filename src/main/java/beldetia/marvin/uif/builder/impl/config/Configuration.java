/*
 * A named GUI configuration holding a display name, an optional large-icon flag and an ordered
 * list of entries that configure runs against a GUIRegistry. Parent id and include path are stored
 * and serialized but not used by the methods here. add merges another configuration into this one,
 * and clone gives a copy with its own entry list. readExternal and writeExternal stream every
 * field in a fixed order.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Configuration implements PublicCloneable<Configuration>, Externalizable {
    private static final long serialVersionUID = 0L;

    private String id;
    private String displayName;
    private String parentID;
    private String includePath;
    /**
     * Boolean rather than boolean, so that null can mean "not set": configure and add leave the
     * target's value alone when this is null.
     */
    private Boolean largeIcons;
    private ArrayList<ConfigurationEntry> entries;


    /**
     * entries is not created here; after this constructor only readExternal assigns it.
     */
    public Configuration() {
    }


    public Configuration(String id) {
        this(id, null, null);
    }

    public Configuration(String id, String parent, String displayName) {
        this(id, parent, displayName, null);
    }

    public Configuration(String id, String parent, String displayName, String includePath) {
        this.id = id;
        this.displayName = displayName;
        this.parentID = parent;
        this.includePath = includePath;
        entries = new ArrayList<ConfigurationEntry>(5);
    }


    /**
     * Merges by override: a set display name or icon flag from config replaces this one's, and
     * unset ones leave this one's as they are. The other configuration's entries are appended
     * after the existing ones. The id, parent and include path of this configuration do not
     * change.
     */
    public void add(Configuration config) {
        if (config.displayName != null) {
            displayName = config.displayName;
        }
        if (config.largeIcons != null) {
            largeIcons = config.largeIcons;
        }
        entries.addAll(config.entries);
    }


    public void addEntry(ConfigurationEntry entry) {
        entries.add(entry);
    }

    public List<ConfigurationEntry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * Configures the registry.
     * @param registry the configured registry.
     */
    public void configure(GUIRegistry registry) {
        if (displayName != null) {
            registry.setDisplayName(displayName);
        }
        if (largeIcons != null) {
            registry.setUseLargeIcons(largeIcons);
        }
        // Entries run in list order. After add, the merged-in entries therefore run after this
        // configuration's own entries and can change what those created.
        for (ConfigurationEntry entry : entries) {
            entry.apply(registry);
        }
    }


    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public String getParent() {
        return parentID;
    }

    public void setParent(String parent) {
        this.parentID = parent;
    }

    public Boolean isLargeIcons() {
        return largeIcons;
    }

    public void setLargeIcons(Boolean largeIcons) {
        this.largeIcons = largeIcons;
    }

    public String getIncludePath() {
        return includePath;
    }

    public void setIncludePath(String includePath) {
        this.includePath = includePath;
    }

    public boolean hasEntries() {
        return !entries.isEmpty();
    }


    @Override
    public Configuration clone() {
        try {
            Configuration result = (Configuration) super.clone();
            // super.clone copies fields, so the entry list is replaced; otherwise adding entries
            // to the clone would change the original. The entry objects themselves are shared.
            result.entries = new ArrayList<ConfigurationEntry>(entries);
            return result;
        } catch (CloneNotSupportedException ignored) {
        }
        // Reached only when super.clone throws CloneNotSupportedException, in which case the
        // caller gets null.
        return null;
    }


    @Override
    public int hashCode() {
        // Only id feeds the hash; equals compares every field including entries, which keeps the
        // two consistent.
        return (id != null) ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Configuration)) {
            return false;
        }

        Configuration other = (Configuration) obj;
        return  Utils.equals(id, other.id)
             && Utils.equals(displayName, other.displayName)
             && Utils.equals(parentID, other.parentID)
             && Utils.equals(includePath, other.includePath)
             && Utils.equals(largeIcons, other.largeIcons)
             && Utils.equals(entries, other.entries);
    }



    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The read order here must match writeExternal field for field.
        id = SerialUtils.readString(in);
        displayName = SerialUtils.readString(in);
        parentID = SerialUtils.readString(in);
        includePath = SerialUtils.readString(in);
        largeIcons = SerialUtils.readBoolean(in);
        entries = SerialUtils.readList(in, ConfigurationEntry.class);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, id);
        SerialUtils.writeString(out, displayName);
        SerialUtils.writeString(out, parentID);
        SerialUtils.writeString(out, includePath);
        SerialUtils.writeBoolean(out, largeIcons);
        SerialUtils.writeCollection(out, entries);
    }
}
