package beldetia.sss.screen;

/**
 * Factory for constructing {@link MarkushScreenHandler} instances from class name and parameters for the latter.
 */
public interface MarkushScreenHandlerFactory {

    /**
     * Constructs a MarkushScreenHandler from a class name and a parameter string.
     * @param className the class name of a screen handler implementation in the classpath.
     * @param parameter  parameter for the screen handler.
     * @return a screen handler instance.
     * @throws IllegalArgumentException unable to construct the request instance
     */
    MarkushScreenHandler constructScreenHandler(String className, String parameter)  throws IllegalArgumentException;

}
