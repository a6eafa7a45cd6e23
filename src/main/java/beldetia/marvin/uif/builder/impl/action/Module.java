/*
 * Pairs an action set with named configurations, kept in insertion order, and a default
 * configuration ID. The action set is serialised through writeObject, followed by the default ID
 * and then each configuration. clone shares the action set but swaps in a result of Utils.clone
 * for the configuration map.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.builder.impl.config.Configuration;
import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LinkedHashMap;

public class Module implements PublicCloneable<Module>, Externalizable
{
    private static final long serialVersionUID = 0L;

    private ActionSet actionSet;
    /**
     * The linked map keeps insertion order for getConfigurationIDs; re-adding an existing ID
     * replaces its value but keeps its original position.
     */
    private LinkedHashMap<String, Configuration> configurations;
    private String defaultID;

    public Module()
    {
        // Starts with no action set and no configurations.
        this(null, null);
    }

    public Module(ActionSet actionSet, Configuration configuration)
    {
        this.actionSet = actionSet;
        this.configurations = new LinkedHashMap<String, Configuration>(3);
        if (configuration != null) {
            addConfiguration(configuration);
        }
    }

    public ActionSet getActionSet()
    {
        return actionSet;
    }

    public void setActionSet(ActionSet actionSet)
    {
        this.actionSet = actionSet;
    }

    public void addConfiguration(Configuration configuration)
    {
        // Keyed by the configuration's own ID, so the argument must not be null.
        configurations.put(configuration.getID(), configuration);
    }

    public String[] getConfigurationIDs()
    {
        return configurations.keySet().toArray(new String[configurations.keySet().size()]);
    }

    public Configuration getConfiguration(String id)
    {
        return configurations.get(id);
    }

    public String getDefaultConfigurationID()
    {
        return defaultID;
    }

    public void setDefaultConfigurationID(String id)
    {
        defaultID = id;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Uses readObject rather than a field-by-field read, to match writeObject in
        // writeExternal.
        actionSet = (ActionSet) in.readObject();
        defaultID = SerialUtils.readString(in);
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            Configuration config = new Configuration();
            config.readExternal(in);
            addConfiguration(config);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeObject(actionSet);
        SerialUtils.writeString(out, defaultID);
        out.writeInt(configurations.size());
        for (Configuration config : configurations.values()) {
            config.writeExternal(out);
        }
    }

    @Override
    public int hashCode()
    {
        // Leaves out defaultID, which still agrees with equals, because equal modules hash alike.
        return Utils.hash(actionSet, configurations);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Module)) {
            return false;
        }
        Module other = (Module) obj;
        return Utils.equals(actionSet, other.actionSet)
            && Utils.equals(configurations, other.configurations)
            && Utils.equals(defaultID, other.defaultID);
    }

    public Module clone()
    {
        final Module module;
        try {
            // super.clone copies the fields, so the original and the clone share actionSet; on
            // CloneNotSupportedException the method returns null.
            module = (Module) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
        // The configuration map is replaced by the result of Utils.clone.
        module.configurations = Utils.clone(configurations);
        return module;
    }
}
