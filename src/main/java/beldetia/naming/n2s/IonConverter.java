/*
 * Tries the named forms first and the explicit symbol form second, each against the whole trimmed
 * text; both end in ion(), which builds one charged atom. An unknown element or a charge of zero
 * gives null, so other converters may still try the name.
 */
package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts monatomic ions: an element name with its charge ("iron(3+)", "iron(III)", "sodium
 * ion") when ions are converted, and an explicit symbol with charge ("Fe3+", "Cl-") when explicit
 * ions are converted too.
 */
class IonConverter implements NameConverter {

    /**
     * Groups 1 to 3 hold the "(3+)" form, groups 4 and 5 the Roman numeral form, and group 6 the
     * "ion"/"cation" form; "iron(3+)" gives "iron", "3", "+".
     */
    private static final Pattern NAMED = Pattern.compile("([a-zA-Z]+)\\s*\\((\\d*)([+-])\\)|([a-zA-Z]+)\\s*\\(([IVX]+)\\)|([a-zA-Z]+) (?:ion|cation)");
    private static final Pattern EXPLICIT = Pattern.compile("([A-Z][a-z]?)(\\d*)([+-])");

    @Override
    public Molecule convert(String name, boolean prefixMode) throws NameFormatException {
        N2SOptions options = NameToStructure.getOptions();
        if (!options.convertIons) {
            return null;
        }
        name = name.trim();
        Matcher m = NAMED.matcher(name);
        if (m.matches()) {
            if (m.group(1) != null) {
                return ion(ElementConverter.findElement(m.group(1)), charge(m.group(2), m.group(3)));
            }
            if (m.group(4) != null) {
                return ion(ElementConverter.findElement(m.group(4)), roman(m.group(5)));
            }
            int atno = ElementConverter.findElement(m.group(6));
            // Without a written charge, only metals are accepted, with the charge taken from
            // defaultCharge().
            return atno > 0 && PeriodicSystem.isMetal(atno) ? ion(atno, defaultCharge(atno)) : null;
        }
        if (options.convertExplicitIons) {
            m = EXPLICIT.matcher(name);
            if (m.matches() && PeriodicSystem.isAtomicSymbol(m.group(1))) {
                // Reached only when no named form matched, for example "Fe3+" gives atomic number
                // 26, charge +3.
                return ion(PeriodicSystem.getAtomicNumber(m.group(1)), charge(m.group(2), m.group(3)));
            }
        }
        return null;
    }

    private static int charge(String number, String sign) {
        // A missing number counts as 1: "Cl-" gives -1.
        int n = number.isEmpty() ? 1 : Integer.parseInt(number);
        return "-".equals(sign) ? -n : n;
    }

    private static int roman(String r) {
        int res = 0;
        for (int i = 0; i < r.length(); i++) {
            int v = value(r.charAt(i));
            // A numeral is subtracted when a larger one follows: "IV" gives -1 + 5 = 4.
            if (i + 1 < r.length() && value(r.charAt(i + 1)) > v) {
                res -= v;
            } else {
                res += v;
            }
        }
        return res;
    }

    private static int value(char c) {
        return c == 'I' ? 1 : c == 'V' ? 5 : 10;
    }

    /** The usual charge of a metal ion named without one: its group for groups 1, 2 and 13. */
    private static int defaultCharge(int atno) {
        int col = beldetia.core.ChemConst.getColumn(atno);
        // Any column other than 1, 2 and 13 gives 2.
        return col <= 2 ? col : col == 13 ? 3 : 2;
    }

    private static Molecule ion(int atno, int charge) {
        if (atno <= 0 || charge == 0) {
            return null;
        }
        Molecule res = Util.newMolecule();
        MolAtom a = Util.newMolAtom(atno);
        a.setCharge(charge);
        res.add(a);
        a.valenceCheck();
        // Marks the shared conversion state as systematic.
        NameToStructure.getState().systematic = true;
        return res;
    }
}
