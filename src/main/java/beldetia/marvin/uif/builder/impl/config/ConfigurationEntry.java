package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;

import java.io.Serializable;

/**
 * One step of a {@link Configuration}: a change applied to a GUI registry (set the menu bar, add,
 * remove, reorder or modify items ...).
 */
public interface ConfigurationEntry extends Serializable {

    /**
     * Changes the given registry. Entries are serialized, so their fields must be serializable.
     */
    public void apply(GUIRegistry registry);
}
