package beldetia.sss.screen.handler;

import beldetia.sss.screen.options.ScreenOptions;
import beldetia.struc.Molecule;

/**
 * This class provides the interface of descriptor generator, screen and descriptor operations 
 * using {@link ScreenStorage} objects as the carrier of descriptor data.
 * 
 * The signature of the methods are uniform across different methods of descriptor generation
 * supported by the RM library, for the cases of {@link ScreenStorage} objects or raw byte data. 
 */
public interface ScreenHandlerObjects {
	
	/**
	 * 
	 * Creates a screen descriptor for a target (molecule).Wraps the created descriptor in a {@link ScreenStorage} object 
	 * 
	 * @param targetMol A target molecule.
	 * @return A {@link ScreenStorage} which contains a screen descriptor. 
	 * @throws UnsupportedMoleculeException Thrown when the supplied input molecule is not supported by the underlying methods.
	 */
	public ScreenStorage generateTargetDescriptorStorage(Molecule targetMol) throws UnsupportedMoleculeException;
	
	/**
	 * Creates a screen descriptor for a query (molecule). Wraps the created descriptor in a {@link ScreenStorage} object.
	 * 
	 * @param queryMol A query molecule.
	 * @param screenOptions Screen options (see {@link GenericScreenOptions}).
	 * @return A {@link ScreenStorage} which contains a screen descriptor. 
	 * @throws UnsupportedMoleculeException Thrown when the supplied input molecule is not supported by the underlying methods.
	 */
	public ScreenStorage generateQueryDescriptorStorage(Molecule queryMol, ScreenOptions screenOptions) throws UnsupportedMoleculeException;
	
	/**
	 * Decides whether the screen descriptor of a target is not smaller than the
	 * screen descriptor of a query. 
	 * According to the terminology applied in the {@link ScreenOptions} subclasses, 
	 * if the target descriptor is not smaller than the query descriptor then the 
	 * <b>target will be accepted</b>, which corresponds to the generation of a "match hit". 
	 * If the target descriptor is smaller than the query descriptor then the <b>target will be 
	 * discarded</b> from the search, corresponding to generation of a "filtered out" result.   
	 * 
	 * The query descriptor has to conform with the {@code screenOptions} parameter.
	 * The target descriptor has to be a target descriptor, comparing two queries
	 * or two targets via calling {@code accept()} is not supported.
	 * 
	 * This method has its counterpart operating directly on the byte data: {@link ScreenHandlerBytes#accept(byte[], byte[], ScreenOptions)}.
	 * 
	 * @param queryDescr Query descriptor.
	 * @param targetDescr Target descriptor.
	 * @param screenOptions Screen options (see {@link GenericScreenOptions}).
	 * @return If the target descriptor is not smaller than the
	 * screen descriptor of a query. See explanation above.
	 */
	public boolean accept(ScreenStorage queryDescr, ScreenStorage targetDescr, ScreenOptions screenOptions) throws IllegalArgumentException;
	
	/**
	 * Intersects two descriptors. The intended usage of this method is the 
	 * build of a combined descriptor from two different type of descriptors.  
	 * 
	 * First descriptor has to match to the single descriptor or to 
	 * the first suite of descriptors to be intersected. 
	 * 
	 * The arguments of this method has to be either descriptor objects, or 
	 * the (first suite of) descriptors to be intersected. See {@link ScreenHandlerBytes#intersect(byte[], byte[])} 
	 * for the corresponding counterpart method acting directly on the byte data.
	 * 
	 * @param descr1 Descriptor 1
	 * @param descr2 Descriptor 2
	 */
	public void intersect(ScreenStorage descr1, ScreenStorage descr2) throws UnsupportedOperationException, IllegalArgumentException;
	
	/**
	 * Wraps raw descriptor data into a {@link ScreenStorage} object.
	 * 
	 * @param data The raw descriptor data.
	 * @return A screen descriptor as a {@link ScreenStorage} object.
	 * @throws IllegalArgumentException
	 */
	public ScreenStorage fromRawData(byte[] data) throws IllegalArgumentException;
	
}
