/*
 * Exposes the static property conversions of MPropHandler through the MPropHandlerIface instance
 * interface, forwarding each call unchanged, and parses molecule text through MolImporter.
 */
package beldetia.marvin.io;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.formats.MolImporter;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * The property conversions of {@link MPropHandler} for the structure classes, which load this
 * class by name.
 */
public class MPropHandlerUtil implements MPropHandlerIface {

    /**
     * Gives null when the container has no property under the key.
     */
    public String convertToString(MPropertyContainer container, String key) {
        return MPropHandler.convertToString(container, key);
    }

    /**
     * A null format writes molecules and documents as MRV; an export failure comes back as
     * IllegalArgumentException.
     */
    public String convertToString(MProp prop, String fmt) {
        return MPropHandler.convertToString(prop, fmt);
    }

    public String convertToString(MProp prop, String fmt, int flags) {
        return MPropHandler.convertToString(prop, fmt, flags);
    }

    public Molecule parseMolecule(String s) throws IOException {
        return MolImporter.importMol(s);
    }
}
