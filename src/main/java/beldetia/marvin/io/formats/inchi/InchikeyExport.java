package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import io.github.dan2097.jnainchi.InchiKeyOutput;
import io.github.dan2097.jnainchi.InchiKeyStatus;
import io.github.dan2097.jnainchi.JnaInchi;

/**
 * Writes the InChIKey of molecules (hashed from their InChI, see {@link InchiExport}).
 */
public class InchikeyExport extends InchiExport {

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        String inchi = toInchi(preconvert(mol)).getInchi();
        InchiKeyOutput key = JnaInchi.inchiToInchiKey(inchi);
        if (key.getStatus() != InchiKeyStatus.OK) {
            throw new MolExportException("Cannot generate InChIKey from " + inchi);
        }
        return key.getInchiKey() + "\n";
    }
}
