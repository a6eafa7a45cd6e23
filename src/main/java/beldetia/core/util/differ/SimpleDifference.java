package beldetia.core.util.differ;

/**
 * A difference between two objects (atoms, bonds, S-groups, molecules, documents) with the text
 * that tells what differs.
 */
public class SimpleDifference implements DifferenceObject {
    /**
     * All fields are final, so a difference cannot change after construction.
     */
    private final Object first;
    private final Object second;
    private final String description;

    /**
     * @param first the object of the first structure
     * @param second the object of the second structure
     * @param description the text of the difference
     */
    public SimpleDifference(Object first, Object second, String description) {
        this.first = first;
        this.second = second;
        this.description = description;
    }

    @Override
    public Object getFirst() {
        return first;
    }

    @Override
    public Object getSecond() {
        return second;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Only the description is printed; the two differing objects are not part of the text.
     */
    @Override
    public String toString() {
        return description;
    }
}
