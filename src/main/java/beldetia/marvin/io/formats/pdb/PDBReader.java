package beldetia.marvin.io.formats.pdb;

import beldetia.marvin.modules.BondsFromCoords;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the first model of a PDB entry into a molecule: the ATOM and HETATM records give the
 * atoms with their coordinates, and the bonds are made from the atom distances.
 */
public class PDBReader {

    private BufferedReader in;
    private boolean fixBondTypes = false;
    private int hydrogenize = 0;

    public void setInput(InputStream is) {
        in = new BufferedReader(new InputStreamReader(is, StandardCharsets.ISO_8859_1));
    }

    /**
     * Whether bond orders (and ion charges) are guessed from the geometry; otherwise the bonds
     * are of type "any".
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
     * Reads the atoms up to the end of the first model.
     *
     * @return the molecule, or null if there was no atom record
     */
    public Molecule read() throws IOException {
        Molecule mol = new Molecule();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.startsWith("ENDMDL") || line.startsWith("END")) {
                break;
            }
            if ((line.startsWith("ATOM  ") || line.startsWith("HETATM")) && line.length() >= 54) {
                double x = Double.parseDouble(line.substring(30, 38).trim());
                double y = Double.parseDouble(line.substring(38, 46).trim());
                double z = Double.parseDouble(line.substring(46, 54).trim());
                mol.add(new MolAtom(elementOf(line), x, y, z));
            }
        }
        if (mol.getAtomCount() == 0) {
            return null;
        }
        mol.setDim(3);
        BondsFromCoords.calc(mol, BondsFromCoords.DEFAULT_BOND_CUTOFF, fixBondTypes ? 1 : 0, null);
        if (hydrogenize != 0) {
            mol.addExplicitHydrogens(hydrogenize);
        }
        return mol;
    }

    /**
     * The element symbol of columns 77-78, or, if it is missing, the first letters of the atom
     * name (columns 13-14, e.g. " CA " is carbon, "FE  " iron).
     */
    private static int elementOf(String line) {
        String e = line.length() >= 78 ? line.substring(76, 78).trim() : "";
        if (e.isEmpty()) {
            String name = line.substring(12, 16);
            e = name.charAt(0) == ' ' || Character.isDigit(name.charAt(0))
                    ? name.substring(1, 2) : name.substring(0, 2).trim();
        }
        int atno = MolAtom.numOf(e.length() > 1 ? e.charAt(0) + e.substring(1).toLowerCase() : e);
        return atno > 0 ? atno : MolAtom.numOf(e.substring(0, 1));
    }
}
