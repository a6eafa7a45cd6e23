/*
 * Registers a text importer under the cdxml format name through the Format annotation, and adds no
 * members of its own.
 */
package beldetia.marvin.io.formats.cdxml;

import beldetia.formats.AbstractTextImporter;
import beldetia.formats.Format;
import beldetia.formats.ImportOptions;
import beldetia.formats.TextImporter;
import beldetia.struc.Molecule;

@Format(name = "cdxml")
public class CdxmlImporter extends AbstractTextImporter implements ImportOptions, TextImporter<Molecule>{

}
