/*
 * Holds an action category's ID and optional display name, and writes both strings, in that order,
 * through Externalizable.
 */
package beldetia.marvin.uif.action;

import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A named group of actions, as shown in the customization dialogs.
 */
public class Category implements Externalizable {

    private static final long serialVersionUID = 0L;

    private String id;
    private String displayName;

    /**
     * Public no-argument constructor for Externalizable.
     */
    public Category() {
    }

    public Category(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getID() {
        return id;
    }

    /**
     * @return the display name, or the ID when no name is set
     */
    public String getDisplayName() {
        return displayName != null ? displayName : id;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public int hashCode() {
        // Hashing only the ID stays consistent with equals, since equal categories always share an
        // ID; two categories with one ID but different names are unequal yet hash alike.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Category)) {
            return false;
        }
        Category other = (Category) obj;
        // The stored name is compared, not getDisplayName, so a category named like its ID differs
        // from one with no name.
        return Utils.equals(id, other.id) && Utils.equals(displayName, other.displayName);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Fields must be read in the order writeExternal writes them, ID first, or the two values
        // swap.
        id = SerialUtils.readString(in);
        displayName = SerialUtils.readString(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, id);
        SerialUtils.writeString(out, displayName);
    }
}
