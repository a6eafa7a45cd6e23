/*
 * Turns molecules into CSV rows one call at a time. open clears the column list, so the first
 * convert call fixes the columns from that molecule's property keys and emits the header line.
 * Each call then appends one row: the SMILES, then the property values.
 */
package com.beldetia.marvin.io.formats.csv;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.smiles.SmilesExport;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes comma separated values: a header line (SMILES, then the property names of the first
 * molecule), then a line a molecule with its SMILES and property values (quoted where needed).
 */
public class CsvExport extends MolExportModule {

    private List<String> columns;

    @Override
    public Object open(String fmtopts) throws MolExportException {
        // Cleared so that the next convert call writes a header again and picks its columns
        // afresh.
        columns = null;
        return super.open(fmtopts);
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        StringBuilder sb = new StringBuilder();
        if (columns == null) {
            // Columns come from the first molecule only: extra properties of later molecules are
            // not written, and missing ones give empty fields.
            columns = new ArrayList<String>(Arrays.asList(mol.properties().getKeys()));
            sb.append("SMILES");
            for (String c : columns) {
                sb.append(',').append(quote(c));
            }
            sb.append('\n');
        }
        SmilesExport se = new SmilesExport();
        se.open("smiles");
        sb.append(quote(((String) se.convert(mol)).trim()));
        for (String c : columns) {
            String v = MPropHandler.convertToString(mol.properties(), c);
            sb.append(',').append(quote(v == null ? "" : v.replace('\n', ' ')));
        }
        return sb.append('\n').toString();
    }

    private static String quote(String s) {
        if (s.indexOf(',') < 0 && s.indexOf('"') < 0) {
            return s;
        }
        // Example: a"b becomes "a""b" and x,y becomes "x,y".
        return '"' + s.replace("\"", "\"\"") + '"';
    }
}
