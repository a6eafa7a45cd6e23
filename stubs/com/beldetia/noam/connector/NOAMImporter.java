// Stand-in for the object notation importer library (com.beldetia.noam), which no registry
// serves: reads the CXON objects that beldetia.marvin.io.formats.cxon.CxonExport writes
// ("title", "atoms", "bonds", "properties") into a document.
package com.beldetia.noam.connector;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.noam.importers.exceptions.FormatMismatchException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class NOAMImporter {

    /** Import settings; only CXON input is read here. */
    public static class Options {
        private Options() {
        }
    }

    public static class Builder {
        public Builder forcedToCXON() {
            return this;
        }

        public Options build() {
            return new Options();
        }
    }

    public Builder defaultBuilder() {
        return new Builder();
    }

    /**
     * Reads the next JSON object of the stream; FormatMismatchException when the rest of the
     * stream holds none.
     */
    public MDocument importDocument(InputStream is, Options options) throws IOException, FormatMismatchException {
        String s = new String(is.readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!s.startsWith("{")) {
            throw new FormatMismatchException("Not a CXON object");
        }
        JSONObject o;
        try {
            o = new JSONObject(s);
        } catch (JSONException e) {
            throw new IOException("Invalid CXON: " + e.getMessage(), e);
        }
        Molecule mol = new Molecule();
        JSONArray atoms = o.optJSONArray("atoms");
        for (int i = 0; atoms != null && i < atoms.length(); ++i) {
            JSONObject a = atoms.getJSONObject(i);
            MolAtom ma = new MolAtom(MolAtom.numOf(a.getString("symbol")), a.optDouble("x", 0), a.optDouble("y", 0),
                    a.optDouble("z", 0));
            ma.setCharge(a.optInt("charge", 0));
            ma.setMassno(a.optInt("isotope", 0));
            mol.add(ma);
        }
        JSONArray bonds = o.optJSONArray("bonds");
        for (int i = 0; bonds != null && i < bonds.length(); ++i) {
            JSONObject b = bonds.getJSONObject(i);
            MolBond mb = new MolBond(mol.getAtom(b.getInt("from")), mol.getAtom(b.getInt("to")), b.optInt("order", 1));
            mb.setFlags(b.optInt("flags", b.optInt("order", 1)));
            mol.add(mb);
        }
        mol.setDim(o.optInt("dim", 2));
        mol.setName(o.optString("title", ""));
        JSONObject props = o.optJSONObject("properties");
        if (props != null) {
            for (String key : props.keySet()) {
                mol.properties().setString(key, props.get(key).toString());
            }
        }
        mol.valenceCheck();
        return new MDocument(mol);
    }
}
