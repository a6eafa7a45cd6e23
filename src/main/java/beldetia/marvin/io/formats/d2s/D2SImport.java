package beldetia.marvin.io.formats.d2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Import module of the "d2s" format: builds the structure of a record of the
 * {@link D2SRecordReader}, with its name and properties.
 */
public class D2SImport extends MolImportModule {

    private String record;

    @Override
    public void initMolImport(MRecord record, String fname) throws MolFormatException, IOException {
        // Holds the MRV text of one record, which readMol yields once.
        this.record = record.getString();
    }

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        if (record == null) {
            return false;
        }
        Molecule found = MolImporter.importMol(record, "mrv");
        // Cleared so the next readMol returns false until initMolImport gives a new record. If
        // importMol throws, the text stays.
        record = null;
        mol.clearForImport("d2s");
        found.clonecopy(mol);
        mol.setName(found.getName());
        for (String key : found.properties().getKeys()) {
            mol.properties().set(key, found.properties().get(key));
        }
        return true;
    }
}
