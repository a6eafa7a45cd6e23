package beldetia.naming;

import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

/**
 * Implementers must override at least one convert method. The defaults delegate convert(name,
 * prefixMode) to convert(name), which throws UnsupportedOperationException.
 */
@PublicAPI
public interface NameConverter {

    /**
     * @deprecated Calling without prefix mode might cause possible trouble. "convert" function will be removed. Use convert(name, false) instead
     */
    @Deprecated
    @SubjectToRemoval(date = RemovalDate.JAN_01_2022)
    default Molecule convert(String name) throws NameFormatException {
        throw new UnsupportedOperationException();
    }

    /**
     * @deprecated Use convert(name, boolean) instead of this.
     * For custom converters caring about prefixMode, this function will be removed
     */
    @Deprecated
    @SubjectToRemoval(date = RemovalDate.JAN_01_2022)
    default boolean setPrefixMode(boolean prefixMode) {
        throw new UnsupportedOperationException();
    }

    /**
     * Convert a name to molecule
     * @param name a string contains the name to convert
     * @param prefixMode whether prefix mode is enabled
     * @return converted Molecule object, or null if not convertable
     * @throws NameFormatException
     */
    default Molecule convert(String name, boolean prefixMode) throws NameFormatException {
        // prefixMode is dropped here; converters that care about it must override this method.
        return convert(name);
    }

    /**
     * @return converter of this class can handle prefixMode
     */
    default boolean isPrefixModeSupported() {
        return true;
    }

}
