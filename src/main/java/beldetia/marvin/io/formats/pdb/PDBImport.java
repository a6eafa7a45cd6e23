package beldetia.marvin.io.formats.pdb;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads PDB entries: ATOM and HETATM records (the first model, the first alternate location),
 * CONECT bonds, the name from COMPND (or HEADER). Atoms of standard residues (ATOM) keep their
 * residue type and sequence number; their bonds come from the distances within a residue and
 * the peptide (or phosphodiester) links, with the double bonds of the amino acids set by atom
 * name. HETATM atoms are bonded by CONECT records (bond order by repetition), or by the
 * distances within their group if they have none.
 */
public class PDBImport extends MolImportModule {

    /** The double bonds of the amino acid residues by PDB atom names. */
    private static final Map<String, String[]> DOUBLE_BONDS = new HashMap<String, String[]>();

    static {
        String[] t = {
            "ARG CZ NH2", "ASN CG OD1", "ASP CG OD1", "GLN CD OE1", "GLU CD OE1",
            "HIS CG CD2 ND1 CE1", "PHE CG CD1 CE1 CZ CE2 CD2", "TYR CG CD1 CE1 CZ CE2 CD2",
            "TRP CG CD1 CD2 CE2 CE3 CZ3 CZ2 CH2"};
        for (String s : t) {
            String[] w = s.split(" ");
            String[] pairs = new String[w.length - 1];
            System.arraycopy(w, 1, pairs, 0, pairs.length);
            DOUBLE_BONDS.put(w[0], pairs);
        }
    }

    /** The atom property that keeps the PDB atom name of the atoms of standard residues. */
    public static final String ATOM_NAME = "pdbAtomName";

    private MolInputStream istream;

    @Override
    public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
        super.initMolImport(is);
        istream = is;
    }

    static boolean isEnd(String l) {
        return l.equals("END") || l.startsWith("END ");
    }

    /** An atom record: atom, name, residue name, chain, residue number and insertion code. */
    private static final class Rec {
        MolAtom atom;
        String name;
        String resName;
        String residue;
        boolean hetero;
        int serial;
    }

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String l;
        do {
            l = istream.readLine();
            if (l == null) {
                return false;
            }
        } while (l.trim().length() == 0);
        mol.clearForImport("pdb");
        Map<Integer, Rec> bySerial = new HashMap<Integer, Rec>();
        List<Rec> recs = new ArrayList<Rec>();
        Map<Long, Integer> conect = new HashMap<Long, Integer>();
        String header = null;
        StringBuilder compnd = null;
        boolean skipModel = false;
        try {
            for (; l != null && !isEnd(l); l = istream.readLine()) {
                String type = l.length() < 6 ? l.trim() : l.substring(0, 6).trim();
                if (type.equals("ENDMDL")) {
                    skipModel = true;
                } else if (type.equals("HEADER") && l.length() > 10) {
                    header = l.substring(10, Math.min(l.length(), 50)).trim();
                } else if (type.equals("COMPND") && l.length() > 10) {
                    String s = l.substring(10).trim();
                    if (s.startsWith("MOL_ID")) {
                        continue;
                    }
                    s = s.startsWith("MOLECULE:") ? s.substring(9).trim() : s;
                    s = s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
                    compnd = compnd == null ? new StringBuilder(s) : compnd.append(' ').append(s);
                } else if ((type.equals("ATOM") || type.equals("HETATM")) && !skipModel) {
                    Rec r = readAtom(l, type.equals("HETATM"));
                    if (r != null) {
                        r.serial = Integer.parseInt(l.substring(6, 11).trim());
                        mol.add(r.atom);
                        recs.add(r);
                        bySerial.put(r.serial, r);
                    }
                } else if (type.equals("CONECT")) {
                    int a = Integer.parseInt(l.substring(6, 11).trim());
                    for (int i = 11; i + 5 <= l.length(); i += 5) {
                        String s = l.substring(i, i + 5).trim();
                        if (s.length() != 0) {
                            int b = Integer.parseInt(s);
                            long key = Math.min(a, b) * 1000000L + Math.max(a, b);
                            Integer n = conect.get(key);
                            conect.put(key, n == null ? 1 : n + 1);
                        }
                    }
                }
            }
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            throw new MolFormatException("Bad PDB record: " + l, e);
        }
        if (recs.isEmpty()) {
            throw new MolFormatException("No ATOM or HETATM record in PDB entry");
        }
        addConectBonds(mol, bySerial, conect);
        addResidueBonds(mol, recs, conect.isEmpty() ? new HashSet<Integer>() : conectSerials(conect));
        mol.setName(compnd != null ? compnd.toString() : header != null ? header : "");
        mol.setDim(3);
        mol.valenceCheck();
        return true;
    }

    private static Rec readAtom(String l, boolean hetero) throws MolFormatException {
        char altLoc = l.charAt(16);
        if (altLoc != ' ' && altLoc != 'A' && altLoc != '1') {
            return null;
        }
        Rec r = new Rec();
        r.name = l.substring(12, 16).trim();
        r.resName = l.substring(17, 20).trim();
        r.residue = l.substring(21, 27);
        r.hetero = hetero;
        String sym = l.length() >= 78 ? l.substring(76, 78).trim() : "";
        if (sym.length() == 0) {
            // the element begins the atom name (in columns 13-14)
            sym = l.substring(12, 14).trim().replaceAll("[0-9]", "");
        }
        int atno = MolAtom.numOf(sym.length() > 1 ? sym.charAt(0) + sym.substring(1).toLowerCase() : sym);
        if (atno == 0) {
            throw new MolFormatException("Unknown element \"" + sym + "\" in " + l);
        }
        r.atom = new MolAtom(atno, Double.parseDouble(l.substring(30, 38).trim()),
                Double.parseDouble(l.substring(38, 46).trim()), Double.parseDouble(l.substring(46, 54).trim()));
        if (l.length() >= 80 && l.substring(78, 80).trim().length() == 2) {
            String q = l.substring(78, 80);
            int c = q.charAt(0) - '0';
            r.atom.setCharge(q.charAt(1) == '-' ? -c : c);
        }
        int restype = MolAtom.residueTypeOf(r.resName);
        if (!hetero && restype > 0) {
            r.atom.setResidueType(restype);
            r.atom.setResidueSeq(Integer.parseInt(l.substring(22, 26).trim()));
            r.atom.putProperty(ATOM_NAME, r.name);
        }
        return r;
    }

    private static void addConectBonds(Molecule mol, Map<Integer, Rec> bySerial, Map<Long, Integer> conect) {
        for (Map.Entry<Long, Integer> e : conect.entrySet()) {
            Rec a = bySerial.get((int) (e.getKey() / 1000000L));
            Rec b = bySerial.get((int) (e.getKey() % 1000000L));
            if (a != null && b != null && a != b && a.atom.getBondTo(b.atom) == null) {
                // a bond is given in the records of both atoms
                int order = Math.max(1, Math.min(3, (e.getValue() + 1) / 2));
                mol.add(new MolBond(a.atom, b.atom, order));
            }
        }
    }

    private static Set<Integer> conectSerials(Map<Long, Integer> conect) {
        Set<Integer> s = new HashSet<Integer>();
        for (long key : conect.keySet()) {
            s.add((int) (key / 1000000L));
            s.add((int) (key % 1000000L));
        }
        return s;
    }

    /**
     * Bonds by distance within a residue (or a hetero group without CONECT records), and the
     * links between residues.
     */
    private static void addResidueBonds(Molecule mol, List<Rec> recs, Set<Integer> conected) {
        for (int i = 0; i < recs.size(); ++i) {
            Rec a = recs.get(i);
            if (a.hetero && conected.contains(a.serial)) {
                continue;
            }
            for (int j = i + 1; j < recs.size(); ++j) {
                Rec b = recs.get(j);
                if (b.hetero != a.hetero || (b.hetero && conected.contains(b.serial)) || a.atom.getBondTo(b.atom) != null) {
                    continue;
                }
                boolean same = a.residue.equals(b.residue);
                boolean link = !a.hetero && ((a.name.equals("C") && b.name.equals("N")) || (a.name.equals("N") && b.name.equals("C"))
                        || (a.name.equals("O3'") && b.name.equals("P")) || (a.name.equals("P") && b.name.equals("O3'"))
                        || (a.name.equals("SG") && b.name.equals("SG")));
                if ((same || link) && isBondLength(a.atom, b.atom)) {
                    int type = same && !a.hetero && isDouble(a.resName, a.name, b.name) ? 2 : 1;
                    mol.add(new MolBond(a.atom, b.atom, type));
                }
            }
        }
    }

    private static boolean isBondLength(MolAtom a, MolAtom b) {
        double d = a.getLocation().distance(b.getLocation());
        double max = a.getAtno() == 1 || b.getAtno() == 1 ? 1.25 : (a.getAtno() == 16 || b.getAtno() == 16 ? 2.2 : 1.9);
        return d > 0.4 && d < max;
    }

    private static boolean isDouble(String resName, String n1, String n2) {
        if ((n1.equals("C") && n2.equals("O")) || (n1.equals("O") && n2.equals("C"))) {
            return true;
        }
        String[] pairs = DOUBLE_BONDS.get(resName);
        if (pairs != null) {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if ((pairs[i].equals(n1) && pairs[i + 1].equals(n2)) || (pairs[i].equals(n2) && pairs[i + 1].equals(n1))) {
                    return true;
                }
            }
        }
        return false;
    }
}
