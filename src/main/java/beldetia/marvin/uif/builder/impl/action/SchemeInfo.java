/*
 * Describes a shortcut scheme through its ID, parent ID, display name and deleted flag. Once
 * built, the fields change only through readExternal, which reads them in the order writeExternal
 * writes them.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SchemeInfo implements Externalizable
{
    private static final long serialVersionUID = 0L;

    private String id;
    private String parentID;
    private String displayName;
    private boolean deleted;

    /**
     * Externalizable needs a public no-argument constructor; readExternal then fills the fields.
     */
    public SchemeInfo()
    {}

    public SchemeInfo(String id, String parentID, String displayName)
    {
        this(id, parentID, displayName, false);
    }

    public SchemeInfo(String id, String parentID, String displayName, boolean deleted)
    {
        this.id = id;
        this.parentID = parentID;
        this.displayName = displayName;
        this.deleted = deleted;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getId()
    {
        return id;
    }

    public String getParentID()
    {
        return parentID;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public int hashCode()
    {
        // Uses only the ID, which stays consistent with equals, because equal schemes share an ID.
        return id != null ? id.hashCode() : 0;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof SchemeInfo)) {
            return false;
        }
        SchemeInfo other = (SchemeInfo) obj;
        // All four fields must match, the deleted flag included.
        return Utils.equals(deleted, other.deleted)
                && Utils.equals(id         , other.id         )
                && Utils.equals(parentID   , other.parentID   )
                && Utils.equals(displayName, other.displayName);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // The deleted flag comes first, then the three strings, in the same order writeExternal
        // uses.
        deleted = in.readBoolean();
        id = SerialUtils.readString(in);
        parentID = SerialUtils.readString(in);
        displayName = SerialUtils.readString(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeBoolean(deleted);
        SerialUtils.writeString(out, id);
        SerialUtils.writeString(out, parentID);
        SerialUtils.writeString(out, displayName);
    }
}
