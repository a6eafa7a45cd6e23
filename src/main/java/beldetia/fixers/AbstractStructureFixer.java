package beldetia.fixers;

import com.beldetia.common.annotations.PublicAPI;

/**
 * <p>Title: AbstractStructureFixer</p>
 * <p>Description: Base class of structure fixers, holding a StructureFixerDescriptor created from the
 * fixer's class.</p>
 */
@PublicAPI
public abstract class AbstractStructureFixer implements StructureFixer {

    private StructureFixerDescriptor descriptor;

    public AbstractStructureFixer() {
        // The descriptor is built from the runtime class, so a subclass gets the metadata of its
        // own class, not this base class.
        descriptor = new StructureFixerDescriptor(getClass());
    }

    /**
     * Returns the name of the modifier.
     *
     * @return  The name of the modifier.
     */
    @Override
    public String getName() {
        // Name and description live only in the descriptor, so these deprecated accessors and
        // getDescriptor() always agree.
        return getDescriptor().getName();
    }

    /**
     * Sets name of the modifier.
     *
     * @param name The name of the modifier.
     */
    @Override
    public void setName(final String name) {
        getDescriptor().setName(name);
    }

    /**
     * Returns the description of the modifier.
     *
     * @return  The description of the modifier.
     */
    @Override
    public String getDescription() {
        return getDescriptor().getDescription();
    }

    /**
     * Sets the description of the modifier.
     * @param description The description of the modifier.
     */
    @Override
    public void setDescription(final String description) {
        getDescriptor().setDescription(description);
    }

    /**
     * @inheritDoc
     */
    @Override
    public StructureFixerDescriptor getDescriptor() {
        return descriptor;
    }
}
