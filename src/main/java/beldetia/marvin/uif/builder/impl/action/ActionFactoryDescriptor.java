/*
 * Names a factory class and the category its actions belong to. It builds an instance of that
 * class by reflection and serialises both strings in a fixed order.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ActionFactoryDescriptor implements Externalizable
{
    private static final long serialVersionUID = 0L;

    private String className;
    private String categoryID;

    public String getFactoryClassName()
    {
        return className;
    }

    public void setFactoryClassName(String className)
    {
        this.className = className;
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
     * Loads the class with Class.forName and calls its no-argument constructor through
     * newInstance. It throws NullPointerException when no class name has been set, and any loading
     * or construction failure is passed on to the caller.
     */
    public Object createInstance() throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        if (className != null) {
            Class<?> clazz = Class.forName(className);
            return clazz.newInstance();
        } else {
            throw new NullPointerException();
        }
    }

    @Override
    public int hashCode()
    {
        return Utils.hash(className, categoryID);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ActionFactoryDescriptor)) {
            return false;
        }
        ActionFactoryDescriptor other = (ActionFactoryDescriptor) obj;
        // A null-safe comparison: two fields match when both are null or when the strings are
        // equal.
        return (className == other.className || (className != null && className.equals(other.className)))
                && (categoryID == other.categoryID || (categoryID != null && categoryID.equals(other.categoryID)));
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // The order, class name then category, must match writeExternal.
        className = SerialUtils.readString(in);
        categoryID = SerialUtils.readString(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        SerialUtils.writeString(out, className);
        SerialUtils.writeString(out, categoryID);
    }
}
