package beldetia.core.io;

import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Molecule exporter interface
 */
public interface MolExporterIFace {

    /**
     * Init molecule exporter with the given file name and options.
     */
    public void setFileAndOptions(String fileName, String options) throws IOException;

    public void write(Molecule mol) throws IOException;

    public void close() throws IOException;

    /**
     * Returns the molecule as text in the format that the export settings name.
     */
    public String exportToFormat(Molecule mol, String exportSettings) throws IOException;

    /**
     * Binary counterpart of exportToFormat, for formats that are not text.
     */
    public byte[] exportToBinFormat(Molecule mol, String exportSettings) throws IOException;

    public boolean isInitialized();

}
