package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * A record reader that also reads properties of the whole input (document settings).
 */
public interface MPropertyReader {

    /**
     * Properties of the whole input, or null if there are none.
     */
    MPropertyContainer getMarvinProperties();
}
