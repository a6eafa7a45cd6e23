package beldetia.standardizer;

/**
 * Base class of the standardizer actions, holding the identifier of the action.
 */
public abstract class AbstractStandardizerAction implements StandardizerAction {

    private final String id;

    protected AbstractStandardizerAction(String id) {
        this.id = id;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String toString() {
        // An action prints as its identifier alone.
        return id;
    }
}
