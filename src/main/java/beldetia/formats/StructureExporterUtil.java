/*
 * Forwards each structure export call unchanged to the static methods of MolExporter, so string,
 * binary and object exports share one code path.
 */
package beldetia.formats;

import beldetia.core.spi.StructureExporterIface;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * The export methods of {@link MolExporter} for the structure classes, which load this class by
 * name.
 */
public class StructureExporterUtil implements StructureExporterIface {

    /**
     * Gives the same text as exportToFormat(MDocument, String) for the same document and format.
     */
    public String convertToString(MDocument doc, String fmt, int flags) throws IOException {
        return MolExporter.exportToFormat(doc, fmt);
    }

    public String exportToFormat(Molecule mol, String fmt) throws IOException {
        return MolExporter.exportToFormat(mol, fmt);
    }

    public String exportToFormat(MDocument doc, String fmt) throws IOException {
        return MolExporter.exportToFormat(doc, fmt);
    }

    public byte[] exportToBinFormat(Molecule mol, String fmt) throws IOException {
        return MolExporter.exportToBinFormat(mol, fmt);
    }

    public byte[] exportToBinFormat(MDocument doc, String fmt) throws IOException {
        return MolExporter.exportToBinFormat(doc, fmt);
    }

    /**
     * Wraps the one molecule in a one-element array and builds the export module for fmt with
     * createModule before the object export.
     */
    public Object exportToObject(Molecule mol, String fmt) throws IOException {
        return MolExporter.exportToObject(new Molecule[] {mol}, fmt, MolExporter.createModule(fmt));
    }

    /**
     * Only the primary molecule reaches the object export, so other content of the document does
     * not appear in the result.
     */
    public Object exportToObject(MDocument doc, String fmt) throws IOException {
        return exportToObject(doc.getPrimaryMolecule(), fmt);
    }
}
