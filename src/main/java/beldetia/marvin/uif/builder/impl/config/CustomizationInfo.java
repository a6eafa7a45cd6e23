/*
 * Bundles a list of configurations with the id of the active one. It serializes both, the active
 * string first and then the configuration list.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.util.SerialUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class CustomizationInfo implements Externalizable {
    private static final long serialVersionUID = 0L;

    private List<Configuration> configurations;
    private String active;


    public CustomizationInfo() {
        this(null);
    }

    public CustomizationInfo(String active) {
        this.active = active;
        configurations = new ArrayList<Configuration>(3);
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }


    public void addConfiguration(Configuration config) {
        configurations.add(config);
    }

    /**
     * Returns a new array, so changing it does not alter the list, though the Configuration
     * objects are shared.
     */
    public Configuration[] getConfigurations() {
        return configurations.toArray(new Configuration[configurations.size()]);
    }


    @Override
    public int hashCode() {
        // Only the configuration list feeds the hash; equals also compares active.
        return configurations.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CustomizationInfo)) {
            return false;
        }

        CustomizationInfo other = (CustomizationInfo) obj;
        return  ((active == other.active) ||
                 ((active != null) && (active.equals(other.active)))) &&
                configurations.equals(other.configurations);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        active = SerialUtils.readString(in);
        // Replaces the list created by the constructor with the one read from the stream, rather
        // than appending to it.
        configurations = SerialUtils.readList(in, Configuration.class);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, active);
        SerialUtils.writeCollection(out, configurations);
    }
}
