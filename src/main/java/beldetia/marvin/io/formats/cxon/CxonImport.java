/*
 * Reads a molecule by passing the stream stored by initMolImport, which must run first, to a
 * NOAMImporter forced to CXON, then copying the main molecule graph, its properties and its name
 * into the caller's molecule.
 */
package beldetia.marvin.io.formats.cxon;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.noam.connector.NOAMImporter;
import com.beldetia.noam.importers.exceptions.FormatMismatchException;

import java.io.IOException;

public class CxonImport extends MolImportModule {

    private MolInputStream istream;

    @Override
    public void setOptions(String opts) {
    }

    @Override
    public void initMolImport(MolInputStream mis) {
        istream = mis;
    }

    @Override
    public boolean readMol(Molecule mol) throws IOException {
        NOAMImporter importer = new NOAMImporter();
        try {
            MDocument importedDocument = importer.importDocument(istream, importer.defaultBuilder().forcedToCXON().build());
            Molecule mainMol = (Molecule) importedDocument.getMainMoleculeGraph();
            mol.fuse(mainMol);
            for (String key : mainMol.properties().getKeys()) {
                // Each property is stored as the string form of its value, so the original value
                // type is not kept.
                mol.properties().setString(key, mainMol.properties().get(key).getPropValue().toString());
            }
            mol.setName(mainMol.getName());
            return true;
        } catch (FormatMismatchException ex) {
            // A format mismatch is reported as false rather than an error; any other failure
            // becomes an IOException.
            return false;
        } catch (Exception e) {
            throw new IOException("Could not import the file in CXON format", e);
        }

    }

    @Override
    public Molecule createMol() {
        return new RgMolecule();
    }

}
