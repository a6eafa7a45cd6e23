/*
 * Describes one action: its global and sub IDs, optional class name, category, one property set
 * per context, and optional enumerated children. addChild rewrites each child's ID from the
 * parent's ID, so a child carries a qualified global ID and keeps its own short ID as subID.
 * readExternal and writeExternal walk the fields in the same order and recurse into children, so
 * the two must change together. Equality compares every field, while the hash uses only the ID.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.DefaultActionProperties;
import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionDescriptor implements Externalizable
{
    private static final long serialVersionUID = 0L;

    private String categoryID;
    /* Class name, may be null */
    private String className;
    /* Global ID */
    private String id;
    /* Sub-ID of an enumerated child */
    private String subID;
    /**
     * Stays null until the first addChild, and readExternal leaves it null when the stream holds
     * no children, so every reader must allow for null.
     */
    private List<ActionDescriptor> childs;
    /**
     * One property set per context key; adding a second set for the same context replaces the
     * first.
     */
    private Map<String, DefaultActionProperties> propertyMap;

    public ActionDescriptor()
    {
        propertyMap = new HashMap<String, DefaultActionProperties>(3);
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public String getID()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getSubID()
    {
        return subID;
    }

    public void setSubID(String subID)
    {
        this.subID = subID;
    }

    /**
     * True only once at least one child has been added or read.
     */
    public boolean isEnumerated()
    {
        return childs != null && childs.size() > 0;
    }

    public String getCategoryID()
    {
        return categoryID;
    }

    public void setCategoryID(String categoryID)
    {
        this.categoryID = categoryID;
    }

    /**
     * The child's ID must be set before the call, and this descriptor's ID must be non-null, or
     * getID().contains throws NullPointerException. For example, parent "show{0}Panel" with child
     * "Tree" gives "showTreePanel", while parent "view" with child "Tree" gives "view.Tree".
     */
    public void addChild(ActionDescriptor child)
    {
        if (childs == null) {
            childs = new ArrayList<ActionDescriptor>();
        }
        // This must run before setId overwrites the child's ID, because it saves the short,
        // unqualified ID as subID.
        child.setSubID(child.getID());
        if (getID().contains("{0}")) {
            child.setId(MessageFormat.format(getID(), child.getID()));
        } else {
            child.setId(getID() + "." + child.getID());
        }
        childs.add(child);
    }

    public ActionDescriptor[] getChilds()
    {
        // Each call builds a new array, and the array is empty rather than null when there are no
        // children.
        return childs != null
                ? childs.toArray(new ActionDescriptor[childs.size()])
                : new ActionDescriptor[0];
    }

    public ActionProperties getProperties(String context)
    {
        // Returns null when no properties were added for that context.
        return propertyMap.get(context);
    }

    public Map<String, DefaultActionProperties> getProperties()
    {
        // Returns a read-only view, so later addProperties calls show through it.
        return Collections.unmodifiableMap(propertyMap);
    }

    public void addProperties(String context, DefaultActionProperties properties)
    {
        propertyMap.put(context, properties);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        id = SerialUtils.readString(in);
        subID = SerialUtils.readString(in);
        categoryID = SerialUtils.readString(in);
        className = SerialUtils.readString(in);
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = SerialUtils.readString(in);
            DefaultActionProperties properties = new DefaultActionProperties();
            properties.readExternal(in);
            propertyMap.put(key, properties);
        }
        // The child count travels as a single byte through read()/write(), so it holds 0 to 255,
        // and a value of 0 or less leaves childs null.
        int childCount = in.read();
        if (childCount > 0) {
            childs = new ArrayList<ActionDescriptor>();
            for (int i = 0; i < childCount; i++) {
                ActionDescriptor child = new ActionDescriptor();
                // Children were written with their IDs already qualified, so they are read
                // directly into the list and not passed through addChild again.
                child.readExternal(in);
                childs.add(child);
            }
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        SerialUtils.writeString(out, id);
        SerialUtils.writeString(out, subID);
        SerialUtils.writeString(out, categoryID);
        SerialUtils.writeString(out, className);
        out.writeInt(propertyMap.size());
        // The map's iteration order does not matter, because the reader puts each set back under
        // its own key.
        for (String key : propertyMap.keySet()) {
            SerialUtils.writeString(out, key);
            propertyMap.get(key).writeExternal(out);
        }
        // Written as one byte to match the single-byte read() in readExternal.
        out.write(getChilds().length);
        for (ActionDescriptor child : getChilds()) {
            child.writeExternal(out);
        }
    }

    @Override
    public int hashCode()
    {
        // Uses only the ID, which keeps it consistent with equals, since descriptors that are
        // equal share an ID.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ActionDescriptor)) {
            return false;
        }
        ActionDescriptor other = (ActionDescriptor) obj;
        return Utils.equals(id, other.id)
                && Utils.equals(subID, other.subID)
                && Utils.equals(categoryID, other.categoryID)
                && Utils.equals(className, other.className)
                && Utils.equals(propertyMap, other.propertyMap)
                && Utils.equals(childs, other.childs);
    }
}
