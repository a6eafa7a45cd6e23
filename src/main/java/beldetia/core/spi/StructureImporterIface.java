package beldetia.core.spi;

import beldetia.struc.MDocument;

import java.io.IOException;

/**
 * Imports structures. The implementation (beldetia.formats.StructureImporterUtil) is loaded by
 * name at run time.
 */
public interface StructureImporterIface {

    /**
     * @return the document that the MRV string holds
     */
    MDocument parseMRV(String s) throws IOException;
}
