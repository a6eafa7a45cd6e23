package beldetia.enumeration.supergraph;

/**
 * Thrown when a Markush structure cannot be brought to its supergraph form or back.
 */
public class SupergraphException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message is kept; there is no cause.
     */
    public SupergraphException(String message) {
        super(message);
    }
}
