/*
 * Declares the cdx binary molecule import format; all reading behaviour is inherited from
 * AbstractBinaryImporter.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.formats.AbstractBinaryImporter;
import beldetia.formats.BinaryImporter;
import beldetia.formats.Format;
import beldetia.formats.ImportOptions;
import beldetia.struc.Molecule;

@Format(name = "cdx")
public class CdxImporter
        extends AbstractBinaryImporter
        implements ImportOptions, BinaryImporter<Molecule> {

}
