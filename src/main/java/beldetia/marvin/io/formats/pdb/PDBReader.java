package beldetia.marvin.io.formats.pdb;

import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the first model of a PDB entry into a molecule through {@link PDBImport}: the ATOM and
 * HETATM records give the atoms with their coordinates, the bonds come from the residues, the
 * CONECT records and the atom distances.
 */
public class PDBReader {

    private MolInputStream in;
    private boolean fixBondTypes = false;
    private int hydrogenize = 0;

    public void setInput(InputStream is) throws IOException {
        in = is instanceof MolInputStream ? (MolInputStream) is : new MolInputStream(is, "pdb");
    }

    /**
     * Whether the bond types are also fixed by aromatization.
     */
    public void setFixBondTypes(boolean b) {
        fixBondTypes = b;
    }

    /**
     * Hydrogenizing flags (see MoleculeGraph.addExplicitHydrogens); 0 adds no hydrogens.
     */
    public void setHydrogenize(int flags) {
        hydrogenize = flags;
    }

    /**
     * Reads the atoms up to the end of the entry.
     *
     * @return the molecule, or null at the end of the input
     */
    public Molecule read() throws IOException {
        PDBImport imp = new PDBImport();
        imp.initMolImport(in);
        Molecule mol = imp.createMol();
        if (!imp.readMol(mol)) {
            return null;
        }
        if (fixBondTypes) {
            mol.aromatize();
        }
        if (hydrogenize != 0) {
            mol.addExplicitHydrogens(hydrogenize);
        }
        return mol;
    }
}
