/*
 * Describes one clipboard transferable format by its name, implementing class name, output and
 * input priorities and three flags; there are no setters after construction. Sorting uses only the
 * output priority, while equals and hashCode compare all seven fields. Two descriptors with the
 * same priority therefore compare as 0 even when they are not equal.
 */
package beldetia.marvin.modules.datatransfer;

import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public class TransferableDescriptor implements Comparable<TransferableDescriptor> {
    private String name;
    private String representationClass;
    /**
     * Boxed, so it may be null; equals and hashCode handle a null, but compareTo does not.
     */
    private Integer priority;
    /**
     * Not used for sorting here; compareTo looks only at priority.
     */
    private Integer inputPriority;
    private boolean defaultTransferable;
    private boolean copyAsTransferable;
    /**
     * Defaults to false, which the deprecated six-argument constructor relies on because it never
     * assigns this field.
     */
    private boolean dndTransferable=false;

    /**
     * @param name name of the transferable
     * @param className class which represents the transferable format
     * @param priority priority used for ordering
     * @param inputPriority priority on input
     * @param isDefault returned as (default)MoleculeTransferable
     * @param copyAsTransferable copy molecule as this transferable format
     **/
    @Deprecated
    public TransferableDescriptor(String name, String className, Integer priority, Integer inputPriority, boolean isDefault, boolean copyAsTransferable) {
        this.name = name;
        this.representationClass = className;
        this.priority = priority;
        this.inputPriority = inputPriority;
        this.defaultTransferable = isDefault;
        this.copyAsTransferable = copyAsTransferable;
    }

    /**
     * @param name name of the transferable
     * @param className class which represents the transferable format
     * @param priority priority used for ordering
     * @param inputPriority priority on input
     * @param isDefault returned as (default)MoleculeTransferable
     * @param copyAsTransferable copy molecule as this transferable format
     * @param dndTransferable the transferable supports clipboard and drag-and-drop
     **/
    public TransferableDescriptor(String name, String className, Integer priority, Integer inputPriority, boolean isDefault, boolean copyAsTransferable, boolean dndTransferable) {
        this.name = name;
        this.representationClass = className;
        this.priority = priority;
        this.inputPriority = inputPriority;
        this.defaultTransferable = isDefault;
        this.copyAsTransferable = copyAsTransferable;
        this.dndTransferable = dndTransferable;
    }

    public String getName() {
        return name;
    }

    public String getRepresentationClass() {
        return representationClass;
    }

    public boolean isDefaultTransferable() {
        return defaultTransferable;
    }

    public boolean isCopyAsTransferable() {
        return copyAsTransferable;
    }

    public Integer getPriority() {
        return priority;
    }

    public Integer getInputPriority() {
        return inputPriority;
    }
    
    public boolean isDndTransferable() {
        return dndTransferable;
    }

    @Override
    public int compareTo(TransferableDescriptor o) {
        // Orders ascending by priority, e.g. 1 before 5, and a null on either side throws
        // NullPointerException. Sorted sets or maps that use this ordering keep only one of
        // several descriptors with equal priority.
        return priority.compareTo(o.getPriority());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each boolean adds 1231 for true or 1237 for false, the values Boolean.hashCode uses, and
        // each field is folded in with the multiplier 31.
        result = prime * result + (copyAsTransferable ? 1231 : 1237);
        result = prime * result + (defaultTransferable ? 1231 : 1237);
        result = prime * result + (dndTransferable ? 1231 : 1237);
        // Null fields add 0, so descriptors with matching null fields hash alike, as equals
        // requires.
        result = prime * result
                + (inputPriority == null ? 0 : inputPriority.hashCode());
        result = prime * result + (name == null ? 0 : name.hashCode());
        result = prime * result + (priority == null ? 0 : priority.hashCode());
        result = prime
                * result
                + (representationClass == null ? 0 : representationClass
                        .hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Because the exact classes are compared, an instance of a subclass never equals a plain
        // descriptor, even when all fields match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TransferableDescriptor other = (TransferableDescriptor) obj;
        if (copyAsTransferable != other.copyAsTransferable) {
            return false;
        }
        if (defaultTransferable != other.defaultTransferable) {
            return false;
        }
        if (dndTransferable != other.dndTransferable) {
            return false;
        }
        // Each field check is null-safe: two nulls count as equal, while a null and a value do
        // not.
        if (inputPriority == null) {
            if (other.inputPriority != null) {
                return false;
            }
        } else if (!inputPriority.equals(other.inputPriority)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (priority == null) {
            if (other.priority != null) {
                return false;
            }
        } else if (!priority.equals(other.priority)) {
            return false;
        }
        if (representationClass == null) {
            if (other.representationClass != null) {
                return false;
            }
        } else if (!representationClass.equals(other.representationClass)) {
            return false;
        }
        return true;
    }
}
