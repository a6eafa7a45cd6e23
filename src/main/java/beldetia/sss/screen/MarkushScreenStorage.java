package beldetia.sss.screen;

/**
 * Markush screen related modules has to design and implement their own screen descriptor class.
 * A screen descriptor serves the information that is necessary for the implemented screen module to make
 * its decision.
 */
public interface MarkushScreenStorage {

    /**
     * Serializes the implementation-specific descriptor-related information.
     */
    public byte[] toRawData();

    /**
     * Returns the current byte amount used for its attributes for storage
     */
    public int getRawDataSize();
}
