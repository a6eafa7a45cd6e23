/*
 * Delegates reading a document to a record importer and converting a molecule to an export module,
 * passing their results and exceptions straight through.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

public class FreeLoadSave {

  public MDocument readDocument(MRecordImporter imp) throws MRecordParseException, IOException {
    return imp.readDoc();
  }

  /**
   * Returns whatever the module's convert yields, typed only as Object.
   */
  public Object convert(MolExportModule cv, Molecule mol) throws MolExportException {
    return cv.convert(mol);
  }

}
