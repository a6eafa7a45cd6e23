package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.util.Set;

/**
 * Helper methods for reading CML documents.
 */
public class ReaderUtil {
    /**
     * Returns <code>int</code> value of the attribute <code>s</code> or <code>null</code> if it is <code>null</code>.
     *
     * @param s String to convert.
     *
     * @return the value of the attribute <code>s</code> or <code>null</code> if it is <code>null</code>
     *         or <code>s</code> may not be converted to <code>int</code>.
     */
    protected static Integer getTagPropertyAsInteger(String s) {
        if (s != null) {
            try {
                // Integer.valueOf is given the string without a leading plus, so "+2" reads as 2.
                if (s.startsWith("+")) {
                    s = s.substring(1);
                }
                return Integer.valueOf(s);
            } catch (NumberFormatException e) {
                // An unparsable string is treated like a missing attribute.
                return null;
            }
        } else {
            return null;
        }
    }


    static double readDoubleValue(String valueString, String errorMsg) throws MolFormatException {
        try {
            double value = Double.parseDouble(valueString);
            return value;
        } catch (NumberFormatException e) {
            // The bad input is appended directly to errorMsg, so the caller's message should end
            // with a separator.
            throw new MolFormatException(errorMsg + valueString);
        }
    }

    static double readDoubleValue(String valueString, double defaultValue) {
        try {
            double value = Double.parseDouble(valueString);
            return value;
        } catch (Throwable e) {
        }
        return defaultValue;
    }

    /**
     * Only a full Molecule can hold Sgroups, so any other graph gives null.
     */
    static Sgroup getSgroup(MolAtom a, MoleculeGraph mol) {
        if (mol instanceof Molecule) {
            return ((Molecule)mol).findSmallestSgroupContaining(a);
        } else {
            return null;
        }
    }

    /**
     * Atoms whose hydrogen count was read explicitly are excluded from the per-atom valence check.
     * When no such atom exists, the whole molecule is checked in one call.
     */
    public static void valenceCheck(Molecule mol, Set<MolAtom> atomsWithHcount) {
        if (atomsWithHcount.size() == 0) {
            mol.valenceCheck();
        } else {
            int n = mol.getAtomCount();
            for (int i=0; i<n; ++i) {
                MolAtom a = mol.getAtom(i);
                if (!atomsWithHcount.contains(a)) {
                    a.valenceCheck();
                }
            }
        }
    }
}
