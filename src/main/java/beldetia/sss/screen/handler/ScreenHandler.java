package beldetia.sss.screen.handler;

/**
 * A ScreenHandler is an entity that contains subcomponents for descriptor generator,
 * screener and descriptor operations. Such subcomponents represent different methods 
 * for descriptor generation/handling. See {@link #getObjectsHandler()}, {@link #getBytesHandler()} and 
 * {@link ScreenHandlerCreator}.  
 * 
 *
 */
public interface ScreenHandler {
    
    /**
     * Returns a {@link ScreenHandlerObjects} instance.
     * 
     * @return A {@link ScreenHandlerObjects} instance.
     */
    public ScreenHandlerObjects getObjectsHandler();
    
    /**
     * Returns a ScreenHandlerBytes instance.
     * 
     * @return A {@link ScreenHandlerBytes} instance.
     */
    public ScreenHandlerBytes getBytesHandler();
    
}
