package beldetia.sss.screen.handler;

/**
 * A ScreenStorage is an object that contains raw screen descriptor data
 * as a byte array. Its methods are extended by the features of 
 * {@link ScreenHandlerObjects}, which is the interface of descriptor generator, 
 * screen and descriptor operations using this type of objects.
 * 
 * 
 *
 */
public interface ScreenStorage {

	/**
	 * Returns the size of underlying descriptor data.
	 * 
	 * @return Size of underlying byte array in bytes.
	 */
	public int getRawDataSize();
	
	/**
	 * Returns the underlying descriptor data in a byte array.
	 * @return underlying byte array.
	 */
	public byte[] toRawData();
	
}
