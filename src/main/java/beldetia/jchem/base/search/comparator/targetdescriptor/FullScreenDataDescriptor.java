package beldetia.jchem.base.search.comparator.targetdescriptor;

/**
 * A wrapping data descriptor-class for storing fingerprint, tautomer fragment hash
 * and ScreenHandler descriptor objects of a descriptor.
 * 
 *
 */
public interface FullScreenDataDescriptor extends FingerprintWithRingInfoDescriptor, ScreenHandlerDescriptor,
                                                  TautomerFragmentHashDescriptor {
    
    
}
