package beldetia.fixers;

import com.beldetia.common.annotations.PublicAPI;

/**
 * The run-time form of the {@link FixerInfo} annotation of a fixer class: its identifier, name,
 * description, action string tokens and priority.
 */
@PublicAPI
public final class StructureFixerDescriptor {

    /**
     * The identifier is not taken from the annotation; it is null until setIdentifier is called.
     */
    private String fixerId;
    /**
     * These defaults remain when the class has no FixerInfo annotation.
     */
    private String name = "Unnamed";
    private String description = "No description";
    private String[] actionStringTokens = new String[0];
    /**
     * The default priority is 50.
     */
    private int priority = 50;

    /**
     * Reads the {@link FixerInfo} annotation of the class, if present.
     *
     * @param fixerClass the fixer class
     */
    public StructureFixerDescriptor(Class<? extends StructureFixer> fixerClass) {
        if (fixerClass == null) {
            throw new IllegalArgumentException("Fixer class must not be null");
        }
        final FixerInfo info = fixerClass.getAnnotation(FixerInfo.class);
        if (info != null) {
            name = info.name();
            description = info.description();
            // Tokens are split at commas with no trimming, so spaces stay. An empty string gives
            // one empty token, and trailing empty tokens are dropped.
            actionStringTokens = info.actionStringToken().split(",");
            priority = info.priority();
        }
    }

    public String getIdentifier() {
        return fixerId;
    }

    public void setIdentifier(String fixerId) {
        this.fixerId = fixerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the tokens naming this fixer in action strings
     */
    public String[] getActionStringTokens() {
        // The stored array itself is returned, so changes the caller makes to it show in this
        // descriptor.
        return actionStringTokens;
    }

    /**
     * @return the priority; fixers of higher priority are tried first
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
