package beldetia.marvin.io.formats.tripos;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads Tripos Mol2 records: the MOLECULE (name, counts), ATOM (name, coordinates, SYBYL atom
 * type, partial charge) and BOND (atoms, type 1, 2, 3, ar, am, du, un, nc) sections. The
 * element is the part of the atom type before the dot; N.4 is a cation.
 */
public class Mol2Import extends MolImportModule {

    /**
     * These headers are shared with Mol2Export and Mol2RecordReader; input lines are matched
     * against them ignoring case.
     */
    static final String MOLECULE = "@<TRIPOS>MOLECULE";
    static final String ATOM = "@<TRIPOS>ATOM";
    static final String BOND = "@<TRIPOS>BOND";

    private MolInputStream istream;

    @Override
    public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
        super.initMolImport(is);
        istream = is;
    }

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String l;
        // Lines before the first MOLECULE header are skipped; reaching end of input here means
        // there are no more records.
        do {
            l = istream.readLine();
            if (l == null) {
                return false;
            }
        } while (!l.trim().equalsIgnoreCase(MOLECULE));
        mol.clearForImport("mol2");
        // The two lines after the header are taken as name and counts; the counts line is not
        // parsed, and the atoms and bonds come from the sections.
        String name = istream.readLine();
        String counts = istream.readLine();
        if (name == null || counts == null) {
            throw new MolFormatException("Mol2 molecule name and counts expected");
        }
        mol.setName(name.trim());
        String section = null;
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        boolean is3d = false;
        try {
            while ((l = istream.readLine()) != null) {
                String t = l.trim();
                if (t.equalsIgnoreCase(MOLECULE)) {
                    // The next record's header is put back so the next readMol call starts from
                    // it.
                    istream.putBackLine();
                    break;
                } else if (t.startsWith("@<TRIPOS>")) {
                    // Upper-casing lets the header match ATOM and BOND in any case; lines under
                    // other sections are ignored.
                    section = t.toUpperCase();
                } else if (t.length() == 0 || t.startsWith("#")) {
                    continue;
                } else if (ATOM.equals(section)) {
                    String[] w = t.split("\\s+");
                    // Columns are id, name, x, y, z and type; later columns, including the charge,
                    // are not read.
                    String type = w[5];
                    int dot = type.indexOf('.');
                    String sym = dot < 0 ? type : type.substring(0, dot);
                    int atno = MolAtom.numOf(sym);
                    // A type with no known element becomes a lone pair for LP and an ANY atom
                    // otherwise.
                    if (atno == 0) {
                        atno = type.equals("LP") ? MolAtom.LP : MolAtom.ANY;
                    }
                    MolAtom a = new MolAtom(atno, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                    if (type.equals("N.4")) {
                        a.setCharge(1);
                    }
                    // The record is 3D if any atom has a nonzero z; when all z are zero it is 2D.
                    is3d |= a.getZ() != 0;
                    atoms.add(a);
                    mol.add(a);
                } else if (BOND.equals(section)) {
                    String[] w = t.split("\\s+");
                    // Bond atom ids are 1-based positions in the order the ATOM lines were read.
                    MolAtom a1 = atoms.get(Integer.parseInt(w[1]) - 1);
                    MolAtom a2 = atoms.get(Integer.parseInt(w[2]) - 1);
                    String bt = w[3];
                    // Every type but ar, 2 and 3 (1, am, du, un, nc) becomes a single bond.
                    int type = bt.equals("ar") ? MolBond.AROMATIC : bt.equals("2") ? 2 : bt.equals("3") ? 3 : 1;
                    mol.add(new MolBond(a1, a2, type));
                }
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new MolFormatException("Bad Mol2 line: " + l, e);
        }
        if (atoms.isEmpty()) {
            throw new MolFormatException("No atoms in Mol2 record " + name.trim());
        }
        mol.setDim(is3d ? 3 : 2);
        mol.valenceCheck();
        return true;
    }
}
