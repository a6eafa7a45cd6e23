/*
 * Registers the "gout" text import format for Molecule objects. The class body is empty, so the
 * parent classes supply all behaviour.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.formats.AbstractTextImporter;
import beldetia.formats.Format;
import beldetia.formats.ImportOptions;
import beldetia.formats.TextImporter;
import beldetia.struc.Molecule;

@Format(name = "gout")
public class GoutImporter extends AbstractTextImporter implements ImportOptions, TextImporter<Molecule> {

}
