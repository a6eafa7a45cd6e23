/*
 * Reads the CXSMILES extension that follows a parsed SMILES. The text between the first pair of
 * bars is scanned field by field, and labels, coordinates and radicals are applied to atoms by
 * their index in the parsed molecule. Each field ends at its own closing delimiter, and one comma
 * after it is skipped. Unknown fields are skipped up to the next comma outside round or curly
 * brackets. Whatever follows the closing bar goes to the parent reader, and a parsed reaction gets
 * no fields applied.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Reads extended SMILES and SMARTS: the SMILES, then an extension between bars, then the name.
 * Of the extension the atom labels ($...$, "_R1" for R-group 1), the atom coordinates
 * ((x,y,z;...)) and the radicals (^1:0,2 for atoms 0 and 2) are read; other fields are passed.
 */
public class CxsmilesImport extends SmilesImport {

    /** The radicals by their CXSMILES number (^1 to ^7). */
    static final AtomProperty.Radical[] RADICALS = {AtomProperty.Radical.NO_RADICAL,
        AtomProperty.Radical.MONOVALENT, AtomProperty.Radical.DIVALENT, AtomProperty.Radical.DIVALENT_SINGLET,
        AtomProperty.Radical.DIVALENT_TRIPLET, AtomProperty.Radical.TRIVALENT,
        AtomProperty.Radical.TRIVALENT_DOUBLET, AtomProperty.Radical.TRIVALENT_QUARTET};

    @Override
    protected void readExtension(String rest, Molecule mol, Molecule parsed) throws MolFormatException {
        // Text that does not start with a bar has no extension, so it is handed on unchanged, for
        // example a bare name.
        if (!rest.startsWith("|")) {
            super.readExtension(rest, mol, parsed);
            return;
        }
        // The first bar after the opening one closes the extension; this is why the exporter
        // escapes '|' inside labels.
        int end = rest.indexOf('|', 1);
        if (end < 0) {
            throw new MolFormatException("Unclosed extension \"" + rest + "\"");
        }
        String ext = rest.substring(1, end);
        if (!(parsed instanceof RxnMolecule)) {
            readFields(ext, parsed);
        }
        // The trimmed text after the closing bar, such as a name following " |...| ", is what the
        // parent reader sees.
        super.readExtension(rest.substring(end + 1).trim(), mol, parsed);
    }

    private static void readFields(String ext, Molecule m) throws MolFormatException {
        int i = 0;
        while (i < ext.length()) {
            char c = ext.charAt(i);
            if (c == '$') {
                int e = ext.indexOf('$', i + 1);
                if (e < 0) {
                    throw new MolFormatException("Unclosed atom labels in \"" + ext + "\"");
                }
                // A "$_AV:" field is passed over up to its closing '$' without setting any labels.
                if (!ext.startsWith("$_AV:", i)) {
                    setLabels(ext.substring(i + 1, e), m);
                }
                i = e + 1;
            } else if (c == '(') {
                int e = ext.indexOf(')', i);
                if (e < 0) {
                    throw new MolFormatException("Unclosed coordinates in \"" + ext + "\"");
                }
                setCoordinates(ext.substring(i + 1, e), m);
                i = e + 1;
            } else if (c == '^') {
                i = setRadicals(ext, i, m);
            } else {
                // a field not read: up to the next comma outside brackets
                int depth = 0;
                // A comma ends the skipped field only at depth 0, so in "X(a,b),^1:0" the comma
                // inside the brackets is passed and the scan stops before "^1:0".
                while (i < ext.length() && !(ext.charAt(i) == ',' && depth == 0)) {
                    char x = ext.charAt(i);
                    depth += x == '(' || x == '{' ? 1 : x == ')' || x == '}' ? -1 : 0;
                    ++i;
                }
            }
            // One separating comma is consumed after each field, so the next turn starts at a
            // field's first character.
            if (i < ext.length() && ext.charAt(i) == ',') {
                ++i;
            }
        }
    }

    private static void setLabels(String s, Molecule m) {
        // The limit of -1 keeps trailing empty entries so that positions stay aligned with atoms;
        // an empty entry leaves its atom unchanged, and entries beyond the atom count are ignored.
        String[] labels = s.split(";", -1);
        for (int k = 0; k < labels.length && k < m.getAtomCount(); ++k) {
            String l = unescape(labels[k]);
            if (l.length() == 0) {
                continue;
            }
            MolAtom a = m.getAtom(k);
            // "_R" followed by digits makes the atom an R-group atom, so "_R12" sets group 12; any
            // other label becomes the atom's alias.
            if (l.matches("_R[0-9]+")) {
                a.setAtno(MolAtom.RGROUP);
                a.setRgroup(Integer.parseInt(l.substring(2)));
            } else {
                a.setAliasstr(l);
            }
        }
    }

    /**
     * Reads the radical field at i ("^n:" and the atom indexes); returns the index after it.
     */
    private static int setRadicals(String ext, int i, Molecule m) throws MolFormatException {
        // Digits are accepted, and a comma only when a digit follows it, so in "^1:0,2,$..." the
        // scan stops at the comma before '$', which the caller then consumes.
        int colon = ext.indexOf(':', i);
        int e = colon + 1;
        while (e < ext.length() && (Character.isDigit(ext.charAt(e))
                || ext.charAt(e) == ',' && e + 1 < ext.length() && Character.isDigit(ext.charAt(e + 1)))) {
            ++e;
        }
        try {
            // A missing colon, a non-numeric value or a radical number above 7 raises an
            // exception, and each is reported as a MolFormatException.
            AtomProperty.Radical r = RADICALS[Integer.parseInt(ext.substring(i + 1, colon))];
            for (String k : ext.substring(colon + 1, e).split(",")) {
                MolAtom a = m.getAtom(Integer.parseInt(k));
                // The hydrogen count and valence are saved first so that the effect of clearing
                // the valence can be checked and undone.
                int h = a.getImplicitHcount();
                int v = a.getValenceProp();
                a.setRadicalValue(r);
                // the valence set to keep the hydrogen count of a bracket atom is not needed
                // where the radical gives that count
                a.setValenceProp(-1);
                a.valenceCheck();
                // If clearing the valence changed the implicit hydrogen count, the old valence is
                // restored so that the count read from the SMILES is kept.
                if (a.getImplicitHcount() != h) {
                    a.setValenceProp(v);
                    a.valenceCheck();
                }
            }
        } catch (NumberFormatException | IndexOutOfBoundsException ex) {
            throw new MolFormatException("Invalid radicals in \"" + ext + "\"", ex);
        }
        return e;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // Only "&#" with a later ';' is tried as a reference, so "&#59;" gives ';'. A
            // non-numeric body such as "&#x;" keeps the '&' as text, and the characters after it
            // are copied one by one.
            if (c == '&' && s.startsWith("&#", i) && s.indexOf(';', i) > i) {
                int e = s.indexOf(';', i);
                try {
                    sb.append((char) Integer.parseInt(s.substring(i + 2, e)));
                    i = e;
                    continue;
                } catch (NumberFormatException ex) {
                    // not a character reference
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static void setCoordinates(String s, Molecule m) throws MolFormatException {
        String[] pts = s.split(";", -1);
        boolean is3d = false;
        // the parities read from the SMILES, kept when 2D coordinates (without wedges) come
        int[] parity = new int[m.getAtomCount()];
        for (int k = 0; k < parity.length; ++k) {
            parity[k] = m.getParity(k);
        }
        try {
            for (int k = 0; k < pts.length && k < m.getAtomCount(); ++k) {
                String[] xyz = pts[k].split(",", -1);
                // A missing or empty component reads as 0, so "1.5,," gives (1.5, 0, 0).
                double x = xyz.length > 0 && xyz[0].length() > 0 ? Double.parseDouble(xyz[0]) : 0;
                double y = xyz.length > 1 && xyz[1].length() > 0 ? Double.parseDouble(xyz[1]) : 0;
                double z = xyz.length > 2 && xyz[2].length() > 0 ? Double.parseDouble(xyz[2]) : 0;
                // The molecule becomes 3D as soon as any atom has a non-zero z; if every z is zero
                // it is 2D.
                is3d |= z != 0;
                m.getAtom(k).setXYZ(x, y, z);
            }
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Invalid coordinates \"" + s + "\"", ex);
        }
        m.setDim(is3d ? 3 : 2);
        if (!is3d) {
            // Only 2D molecules get the saved parities back; in 3D they are left as the coordinate
            // and dimension setters leave them.
            m.setParity(parity);
        }
    }
}
