package beldetia.sss.screen.handler;

import beldetia.sss.screen.composite.CompositeScreenHandler;

/**
 * 
 * A static convenience factory class to create the various handlers for supported descriptor generation methods. 
 *
 */
public class ScreenHandlerCreator {

	/**
	 * Returns a {@link ScreenHandler} instance of the SSS composite descriptor. 
	 * 
	 * @return A {@link ScreenHandler} instance for the composite descriptor. 
	 */
	public static ScreenHandler constructScreenHandler(){
		// Every call returns a new composite handler, so callers do not share handler state
		// through this factory.
		return new CompositeScreenHandler();
	}
	
}
