package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a condensed structural formula written as a chain of groups, each a heavy atom with its
 * hydrogens ("CH3CH2OH", "CH2=CHCl"): the groups are bonded in order, with a double or triple
 * bond where written or where both neighbours still lack bonds. A text that does not give a valid
 * structure this way is no formula (null).
 */
class GroupFormulaConverter implements NameConverter {

    static final GroupFormulaConverter instance = new GroupFormulaConverter();

    /**
     * A group is an optional bond sign, an element symbol, and optional hydrogens; "H" without a
     * count means one.
     */
    private static final Pattern GROUP = Pattern.compile("([=#]?)([A-Z][a-z]?)(?:H(\\d*))?");

    @Override
    public Molecule convert(String name, boolean prefixMode) throws NameFormatException {
        String text = name.trim();
        // The whole text must be groups, and texts shorter than three characters are refused, for
        // example "CO".
        if (text.length() < 3 || !text.matches("([=#]?[A-Z][a-z]?(H\\d*)?)+")) {
            return null;
        }
        List<int[]> groups = new ArrayList<>(); // atno, hydrogens, bond order to previous
        Matcher m = GROUP.matcher(text);
        while (m.find()) {
            if (!PeriodicSystem.isAtomicSymbol(m.group(2))) {
                return null;
            }
            // "CH3" gives 3, "OH" gives 1, "C" gives 0.
            int h = m.group(3) == null ? 0 : m.group(3).isEmpty() ? 1 : Integer.parseInt(m.group(3));
            int order = "=".equals(m.group(1)) ? 2 : "#".equals(m.group(1)) ? 3 : 1;
            groups.add(new int[] {PeriodicSystem.getAtomicNumber(m.group(2)), h, order});
        }
        if (groups.size() < 2) {
            return null;
        }
        int n = groups.size();
        int[] free = new int[n];
        for (int i = 0; i < n; i++) {
            int valence = standardValence(groups.get(i)[0]);
            // Counts the written bonds to both neighbours. In "CH3CH2OH" the middle carbon has 4 -
            // 2 H - 1 - 1 = 0 free.
            int bonds = (i > 0 ? groups.get(i)[2] : 0) + (i + 1 < n ? groups.get(i + 1)[2] : 0);
            free[i] = valence - groups.get(i)[1] - bonds;
            // A negative value means too many hydrogens or bonds for the valence.
            if (free[i] < 0) {
                return null;
            }
        }
        // unsaturation: raise the bonds between neighbours that both have free valence
        for (int i = 0; i + 1 < n; i++) {
            // Greedy from left to right. "HCCH" reads as H, C, CH with 0, 2 and 2 free; the C-CH
            // bond becomes triple, giving acetylene.
            while (free[i] > 0 && free[i + 1] > 0 && groups.get(i + 1)[2] < 3) {
                groups.get(i + 1)[2]++;
                free[i]--;
                free[i + 1]--;
            }
        }
        // Free valence left anywhere means the text is no valid formula.
        for (int f : free) {
            if (f != 0) {
                return null;
            }
        }
        Molecule res = Util.newMolecule();
        MolAtom prev = null;
        for (int[] g : groups) {
            MolAtom a = Util.newMolAtom(g[0]);
            res.add(a);
            if (prev != null) {
                res.add(new MolBond(prev, a, g[2]));
            }
            a.setImplicitHcount(g[1]);
            prev = a;
        }
        res.valenceCheck();
        res.setName(text);
        return res;
    }

    /**
     * One usual valence per element. Any other element gets 0, so any bond it has makes its free
     * count negative and the text is refused.
     */
    private static int standardValence(int atno) {
        switch (atno) {
            case 1: case 9: case 17: case 35: case 53:
                return 1;
            case 8: case 16: case 34:
                return 2;
            case 5: case 7: case 15: case 33:
                return 3;
            case 6: case 14:
                return 4;
            default:
                return 0;
        }
    }
}
