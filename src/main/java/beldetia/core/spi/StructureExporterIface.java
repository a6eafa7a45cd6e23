package beldetia.core.spi;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Exports structures in a file format. The implementation (beldetia.formats.StructureExporterUtil)
 * is loaded by name at run time.
 */
public interface StructureExporterIface {

    /**
     * Exports come as text, bytes or an object, each for one molecule or a whole document. Any of
     * them may throw IOException.
     */
    String convertToString(MDocument doc, String fmt, int flags) throws IOException;

    String exportToFormat(Molecule mol, String fmt) throws IOException;

    String exportToFormat(MDocument doc, String fmt) throws IOException;

    byte[] exportToBinFormat(Molecule mol, String fmt) throws IOException;

    byte[] exportToBinFormat(MDocument doc, String fmt) throws IOException;

    Object exportToObject(Molecule mol, String fmt) throws IOException;

    Object exportToObject(MDocument doc, String fmt) throws IOException;
}
