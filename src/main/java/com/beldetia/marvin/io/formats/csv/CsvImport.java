package com.beldetia.marvin.io.formats.csv;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma separated values: the first line names the columns, each other line is a
 * molecule. The structure is in the column named SMILES, Structure or Molecule (else in the
 * first column), in any format that can be recognized; the other columns become molecule
 * properties. Fields may be quoted with '"' ("" is a quote within).
 */
public class CsvImport extends MolImportModule {

    private MolInputStream istream;
    private List<String> header;

    @Override
    public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
        super.initMolImport(is);
        istream = is;
        // A new stream means the header is read again.
        header = null;
    }

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String l = nextLine();
        // The first non-empty line is the header, and the record is the line after it.
        if (header == null && l != null) {
            header = split(l);
            l = nextLine();
        }
        // Input holding only a header yields no molecule.
        if (l == null) {
            return false;
        }
        List<String> fields = split(l);
        // A line must have exactly as many fields as the header; a 2-field line under 3 names
        // throws.
        if (fields.size() != header.size()) {
            throw new MolFormatException(header.size() + " fields expected in CSV line: " + l);
        }
        int sc = getStructureColumn(header);
        Molecule m = MolImporter.importMol(fields.get(sc));
        // The target is cleared before the fuse, so nothing from an earlier read remains;
        // dimension and name come from the parsed structure.
        mol.clearForImport("csv");
        mol.fuse(m);
        mol.setDim(m.getDim());
        mol.setName(m.getName());
        for (int i = 0; i < fields.size(); ++i) {
            if (i != sc) {
                mol.properties().setString(header.get(i), fields.get(i));
            }
        }
        return true;
    }

    /**
     * The next non-empty line, or null at the end of the input.
     */
    private String nextLine() throws IOException {
        String l;
        do {
            l = istream.readLine();
        } while (l != null && l.trim().length() == 0);
        return l;
    }

    static int getStructureColumn(List<String> header) {
        for (int i = 0; i < header.size(); ++i) {
            String h = header.get(i);
            // Header names are matched ignoring case, and the first match wins; without any match,
            // column 0 holds the structure.
            if (h.equalsIgnoreCase("SMILES") || h.equalsIgnoreCase("Structure") || h.equalsIgnoreCase("Molecule")) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The fields of a CSV line.
     */
    static List<String> split(String line) throws MolFormatException {
        List<String> l = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); ++i) {
            char c = line.charAt(i);
            if (quoted) {
                // Inside quotes, a doubled quote gives one quote: "a""b" becomes a"b.
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    sb.append('"');
                    ++i;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    sb.append(c);
                }
            } else if (c == '"') {
                // A quote may open anywhere within a field, and the quoted and unquoted parts are
                // joined: x"y,z"w becomes xy,zw.
                quoted = true;
            } else if (c == ',') {
                // Fields are trimmed after unquoting, so spaces inside quotes at the edges are
                // lost too.
                l.add(sb.toString().trim());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        // A line ending inside quotes is rejected instead of being read as a partial field.
        if (quoted) {
            throw new MolFormatException("Unclosed quote in CSV line: " + line);
        }
        l.add(sb.toString().trim());
        return l;
    }
}
