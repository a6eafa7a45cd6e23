/*
 * Adds the CXSMILES extension after the SMILES written by the parent exporter. The atoms are taken
 * in written order, and from them it builds a labels field, a coordinates field and one radicals
 * field per radical kind, joined by commas and enclosed in " |...|". A field is left out when it
 * has nothing to write, and the whole extension is left out when every field is empty.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Writes extended SMILES and SMARTS: the SMILES, then between bars the atom labels (aliases,
 * "_R1" for R-group atoms), for molecules with coordinates the atom coordinates, and the radicals.
 */
public class CxsmilesExport extends SmilesExport {

    @Override
    protected void appendExtension(StringBuilder sb, Molecule m) throws MolExportException {
        List<MolAtom> atoms = getWrittenAtoms();
        if (atoms == null || atoms.isEmpty()) {
            return;
        }
        StringBuilder ext = new StringBuilder();
        StringBuilder labels = new StringBuilder();
        boolean anyLabel = false;
        for (int i = 0; i < atoms.size(); ++i) {
            MolAtom a = atoms.get(i);
            if (i > 0) {
                labels.append(';');
            }
            // Every atom gets a slot, separated by ';', even when it has no label, because import
            // matches labels to atoms by position; for example, two plain atoms followed by
            // R-group 1 give "$;;_R1$".
            String l = a.getAtno() == MolAtom.RGROUP ? "_R" + a.getRgroup() : a.getAliasstr();
            if (l != null && l.length() != 0) {
                labels.append(escape(l));
                anyLabel = true;
            }
        }
        if (anyLabel) {
            ext.append('$').append(labels).append('$');
        }
        if (m.getDim() > 0) {
            if (ext.length() > 0) {
                ext.append(',');
            }
            ext.append('(');
            for (int i = 0; i < atoms.size(); ++i) {
                MolAtom a = atoms.get(i);
                if (i > 0) {
                    ext.append(';');
                }
                // A comma always follows y, but z is written only in 3D, so a 2D atom reads
                // "x,y,".
                ext.append(num(a.getX())).append(',').append(num(a.getY())).append(',');
                if (m.getDim() == 3) {
                    ext.append(num(a.getZ()));
                }
            }
            ext.append(')');
        }
        // Index 0 of RADICALS is "no radical" and is skipped; r is the CXSMILES number, so atoms 0
        // and 2 with RADICALS[1] give "^1:0,2".
        for (int r = 1; r < CxsmilesImport.RADICALS.length; ++r) {
            StringBuilder idx = new StringBuilder();
            for (int i = 0; i < atoms.size(); ++i) {
                if (atoms.get(i).getRadicalValue() == CxsmilesImport.RADICALS[r]) {
                    idx.append(idx.length() == 0 ? "" : ",").append(i);
                }
            }
            if (idx.length() > 0) {
                ext.append(ext.length() > 0 ? "," : "").append('^').append(r).append(':').append(idx);
            }
        }
        if (ext.length() > 0) {
            sb.append(" |").append(ext).append('|');
        }
    }

    private static String num(double x) {
        String s = String.format(java.util.Locale.ROOT, "%.4f", x);
        // Rounds to four decimals, then strips trailing zeros and a bare point: 1.5 gives "1.5000"
        // and then "1.5", 2.0 gives "2", and a tiny negative value gives "-0", which is then
        // written as "0".
        s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s.equals("-0") ? "0" : s;
    }

    private static String escape(String l) {
        StringBuilder sb = new StringBuilder();
        for (char c : l.toCharArray()) {
            // These characters delimit the extension and its fields, so they become decimal
            // character references, for example ';' becomes "&#59;"; CxsmilesImport's unescape
            // reads them back.
            if (c == ';' || c == '$' || c == '|' || c == '&') {
                sb.append("&#").append((int) c).append(';');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
