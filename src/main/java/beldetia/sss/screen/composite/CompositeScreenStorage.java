package beldetia.sss.screen.composite;

import beldetia.sss.screen.handler.ScreenStorage;

/**
 * 
 * A general implementation of the {@link ScreenStorage} interface. See {@link CompositeScreenHandler}.
 *
 */
public class CompositeScreenStorage implements ScreenStorage{

    /**
     * Holds the caller's array by reference; toRawData returns this same array, so changes made
     * through either side are shared.
     */
    byte[] byteRepr;
    
    public CompositeScreenStorage(byte[] descriptor){
        this.byteRepr = descriptor;
    }
        
    @Override
    public int getRawDataSize() {
        // Throws NullPointerException if the storage was built with a null array.
        return byteRepr.length;
    }

    @Override
    public byte[] toRawData() {
        return byteRepr;
    }
    
}
