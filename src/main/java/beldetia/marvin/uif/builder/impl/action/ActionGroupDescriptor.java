/*
 * Extends an action descriptor with an ordered list of referenced action IDs and a default ID.
 * Serialisation appends the default ID and the entries after the base fields. A reader must
 * therefore know the type before it reads, and ActionSet writes a flag for that purpose.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class ActionGroupDescriptor extends ActionDescriptor
{
    private static final long serialVersionUID = 0L;

    /**
     * Keeps insertion order and allows duplicate IDs.
     */
    private List<String> refIDs;
    private String defaultID;

    public ActionGroupDescriptor()
    {
        init();
    }

    private void init()
    {
        refIDs = new ArrayList<String>(5);
    }

    /**
     * The first entry added becomes the default unless a default was already set. For example,
     * addEntry("a") then addEntry("b") leaves "a" as the default.
     */
    public void addEntry(String actionID)
    {
        refIDs.add(actionID);
        if (defaultID == null) {
            defaultID = actionID;
        }
    }

    public String[] getEntries()
    {
        return refIDs.toArray(new String[refIDs.size()]);
    }

    public String getDefaultID()
    {
        return defaultID;
    }

    public void setDefaultID(String defaultID)
    {
        this.defaultID = defaultID;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);

        // Read after the base fields, in the same order writeExternal writes them; the entries are
        // appended to the list made in the constructor.
        defaultID = SerialUtils.readString(in);

        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            refIDs.add(SerialUtils.readString(in));
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);

        SerialUtils.writeString(out, defaultID);

        out.writeInt(refIDs.size());
        for (String id : refIDs) {
            SerialUtils.writeString(out, id);
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ActionGroupDescriptor)) {
            return false;
        }
        ActionGroupDescriptor other = (ActionGroupDescriptor) obj;
        // hashCode is inherited and uses only the ID, which stays consistent with this stricter
        // equals.
        return super.equals(obj)
                && Utils.equals(refIDs, other.refIDs)
                && Utils.equals(defaultID, other.defaultID);
    }
}
