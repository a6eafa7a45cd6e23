package beldetia.core.spi;

import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Converts molecule properties to strings and back. The implementation
 * (beldetia.marvin.io.MPropHandlerUtil) is loaded by name at run time.
 */
public interface MPropHandlerIface {

    /**
     * @return the property of the container with the given key as a string, null if there is none
     */
    String convertToString(MPropertyContainer container, String key);

    /**
     * @return the property value in the given format (null for the default)
     */
    String convertToString(MProp prop, String fmt);

    /**
     * @return the property value in the given format, with the format flags
     */
    String convertToString(MProp prop, String fmt, int flags);

    /**
     * @return the molecule that the string (as written by convertToString) holds
     */
    Molecule parseMolecule(String s) throws IOException;
}
