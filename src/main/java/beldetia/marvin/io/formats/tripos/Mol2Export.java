package beldetia.marvin.io.formats.tripos;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Writes Tripos Mol2 records with SYBYL atom types from the elements and bonds. Partial charges
 * come from the charge plugin ({@link ChargePluginIFace}) where it can run, otherwise the
 * record says NO_CHARGES.
 */
public class Mol2Export extends MolExportModule {

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        // Charges are computed before the header because the header line says NO_CHARGES or
        // USER_CHARGES depending on whether they exist.
        double[] charges = getCharges(m);
        StringBuilder sb = new StringBuilder();
        String name = m.getName();
        sb.append(Mol2Import.MOLECULE).append('\n');
        // The name line is never written empty; a null or empty name becomes five asterisks.
        sb.append(name == null || name.length() == 0 ? "*****" : name).append('\n');
        // Atom, bond, substructure, feature and set counts; every atom goes into the one
        // substructure UNL1.
        sb.append(String.format(Locale.US, "%5d %5d %5d %5d %5d%n", m.getAtomCount(), m.getBondCount(), 1, 0, 0));
        sb.append("SMALL\n").append(charges == null ? "NO_CHARGES" : "USER_CHARGES").append("\n\n");
        sb.append(Mol2Import.ATOM).append('\n');
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            // Atom ids are 1-based and the atom name is the symbol plus that id, e.g. C1, O2; the
            // charge is 0.0 without charges.
            sb.append(String.format(Locale.US, "%7d %-8s %10.4f %10.4f %10.4f %-6s %4d %-8s %9.4f%n", i + 1,
                    a.getSymbol() + (i + 1), a.getX(), a.getY(), a.getZ(), getType(a), 1, "UNL1",
                    charges == null ? 0.0 : charges[i]));
        }
        sb.append(Mol2Import.BOND).append('\n');
        for (int i = 0; i < m.getBondCount(); ++i) {
            MolBond b = m.getBond(i);
            int t = b.getType();
            // Atom ids come from the molecule's atom order plus one; any bond type other than 2, 3
            // or aromatic is written as 1.
            sb.append(String.format(Locale.US, "%6d %5d %5d %s%n", i + 1, m.indexOf(b.getAtom1()) + 1,
                    m.indexOf(b.getAtom2()) + 1, t == MolBond.AROMATIC ? "ar" : t == 2 || t == 3 ? String.valueOf(t) : "1"));
        }
        return sb.toString();
    }

    /**
     * The partial charges of the atoms, or null if the charge plugin cannot give them.
     */
    private static double[] getCharges(Molecule m) {
        try {
            // The plugin is loaded by class name, and any failure, including the class being
            // absent or unlinkable, yields null.
            ChargePluginIFace plugin = (ChargePluginIFace) MarvinModule.load("beldetia.marvin.calculations.ChargePluginImpl");
            plugin.setMolecule(m);
            plugin.run();
            // One charge per atom index, in the same order as the ATOM lines.
            double[] q = new double[m.getAtomCount()];
            for (int i = 0; i < q.length; ++i) {
                q[i] = plugin.getTotalCharge(i);
            }
            return q;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * The SYBYL atom type.
     */
    static String getType(MolAtom a) {
        String sym = a.getSymbol();
        int atno = a.getAtno();
        // Only C, N, O, P and S get a suffixed type; every other element is written as its plain
        // symbol.
        if (atno != 6 && atno != 7 && atno != 8 && atno != 15 && atno != 16) {
            return sym;
        }
        int dbl = 0;
        int triple = 0;
        boolean arom = false;
        for (int i = 0; i < a.getBondCount(); ++i) {
            int t = a.getBond(i).getType();
            dbl += t == 2 ? 1 : 0;
            triple += t == 3 ? 1 : 0;
            arom |= t == MolBond.AROMATIC;
        }
        switch (atno) {
        case 6:
            // A triple bond or two double bonds (as in an allene carbon) give C.1.
            return arom ? "C.ar" : triple > 0 || dbl > 1 ? "C.1" : dbl > 0 ? "C.2" : "C.3";
        case 7:
            // A positive nitrogen with only single bonds is N.4, which Mol2Import reads back as a
            // +1 charge.
            if (a.getCharge() > 0 && dbl == 0 && triple == 0 && !arom) {
                return "N.4";
            }
            return arom ? "N.ar" : triple > 0 ? "N.1" : dbl > 0 ? "N.2" : isAmide(a) ? "N.am" : "N.3";
        case 8:
            return dbl > 0 ? "O.2" : "O.3";
        case 16:
            int dblO = 0;
            for (int i = 0; i < a.getBondCount(); ++i) {
                MolBond b = a.getBond(i);
                // Counts only double bonds to oxygen: one gives S.O, two or more give S.O2.
                dblO += b.getType() == 2 && b.getOtherAtom(a).getAtno() == 8 ? 1 : 0;
            }
            return dblO == 1 ? "S.O" : dblO > 1 ? "S.O2" : dbl > 0 ? "S.2" : "S.3";
        default:
            // Only phosphorus reaches here, so every P atom is P.3.
            return "P.3";
        }
    }

    /**
     * True when any neighbour is a carbon with a double bond to oxygen; the inner loop does not
     * run for non-carbon neighbours.
     */
    private static boolean isAmide(MolAtom n) {
        for (int i = 0; i < n.getBondCount(); ++i) {
            MolAtom c = n.getBond(i).getOtherAtom(n);
            for (int j = 0; c.getAtno() == 6 && j < c.getBondCount(); ++j) {
                MolBond b = c.getBond(j);
                if (b.getType() == 2 && b.getOtherAtom(c).getAtno() == 8) {
                    return true;
                }
            }
        }
        return false;
    }
}
