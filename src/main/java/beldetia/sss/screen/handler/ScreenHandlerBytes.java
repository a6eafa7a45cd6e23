package beldetia.sss.screen.handler;

import beldetia.sss.screen.options.ScreenOptions;
import beldetia.struc.Molecule;

/**
 * This class provides the interface of descriptor generator, screen and descriptor operations 
 * using raw bytes as the carrier of descriptor data.
 * 
 * The signature of the methods are uniform across different methods of descriptor generation
 * supported by the RM library, for the cases of but raw byte data or {@link ScreenStorage} objects. 
 * 
 */
public interface ScreenHandlerBytes {
    
    /**
     * Creates a screen descriptor for a target (molecule).
     * 
     * @param targetMol A target molecule.
     * @return The raw data of the screen descriptor. 
     * @throws UnsupportedMoleculeException Thrown when the supplied input molecule is not supported by the underlying methods.
     */
    public byte[] generateTargetDescriptor(Molecule targetMol) throws UnsupportedMoleculeException;
    
    /**
     * Creates a screen descriptor for a query (molecule)
     * 
     * @param queryMol A query molecule.
     * @param screenOptions Screen options (see {@link GenericScreenOptions}).
     * @return The raw data of the screen descriptor. 
     * @throws UnsupportedMoleculeException Thrown when the supplied input molecule is not supported by the underlying methods.
     */
    public byte[] generateQueryDescriptor(Molecule queryMol, ScreenOptions screenOptions) throws UnsupportedMoleculeException;
    
    /**
     * Decides whether the screen descriptor of a target is not smaller than the
     * screen descriptor of a query. 
     * According to the terminology applied in the {@link ScreenOptions} subclasses, 
     * if the target descriptor is not smaller than the query descriptor then the 
     * <b>target will be accepted</b>, which corresponds to the generation of a "match hit". 
     * If the target descriptor is smaller than the query descriptor then the <b>target will be 
     * discarded</b> from the search, corresponding to generation of a "filtered out" result.   
     *
     * This methods compares the supplied descriptors by value, therefore it is suitable 
     * for comparing a query and a target descriptor only (not for comparing two queries, or two targets). 
     * 
     * This method has its counterpart operating directly on the {@link ScreenStorage} objects: {@link ScreenHandlerObjects#accept(ScreenStorage, ScreenStorage, ScreenOptions)}.
     * 
     * @param queryDescr Query descriptor raw data.
     * @param targetDescr Target descriptor raw data.
     * @param screenOptions Screen options (see {@link GenericScreenOptions}).
     * @return If the target descriptor is not smaller than the
     * screen descriptor of a query. See explanation above.
     */
    public boolean accept(byte[] queryDescr, byte[] targetDescr, ScreenOptions screenOptions) throws IllegalArgumentException;
    
    /**
     * Similar to {@link #accept(byte[], byte[], ScreenOptions)}, except that the supplied descriptors can contain
     * multiple descriptor data and the byte positions of the requested descriptors have to match to the positions in the 
     * supplied raw descriptor byte arrays.
     * 
     * @param queryDescr Query descriptor raw data.
     * @param targetDescr Target descriptor raw data. 
     * @param posInQueryDescr Position of data adequate to the supplied query descriptor raw data.
     * @param posInTargetDescr Position of data adequate to the supplied target descriptor raw data.
     * @param screenOptions Screen options (see {@link GenericScreenOptions}).  
     * @return The corresponding methods of calling {@link #accept(byte[], byte[], ScreenOptions)}
     * @throws IllegalArgumentException
     */
    public boolean accept(byte[] queryDescr, byte[] targetDescr, int posInQueryDescr, int posInTargetDescr, ScreenOptions screenOptions) throws IllegalArgumentException;
    
    /**
     * Intersects two descriptors. The intended usage of this method is the 
     * build of a combined descriptor from two different type of descriptors.  
     * 
     * First byte array argument has to match to the single descriptor or to 
     * the first suite of descriptors to be intersected. 
     * 
     * This method operates immediately on the raw descriptor byte arrays. It
     * therefore pre-supposes that the supplied byte data represent single 
     * descriptors, or the first suite of descriptors to be intersected. 
     * See {@link ScreenHandlerObjects#intersect(ScreenStorage, ScreenStorage)}. 
     * 
     * @param descr1 Descriptor 1
     * @param descr2 Descriptor 2
     */
    public void intersect(byte[] descr1, byte[] descr2) throws UnsupportedOperationException, IllegalArgumentException;
    
}
