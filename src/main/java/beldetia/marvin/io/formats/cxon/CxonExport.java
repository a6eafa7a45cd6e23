/*
 * Turns a molecule into one line of JSON text. The molecule is preconverted first. Its atoms and
 * bonds are then written in index order as arrays, and each molecule property is added as a string
 * under its key. Bonds refer to atoms by their position in the atoms array, so the two arrays must
 * be read together.
 */
package beldetia.marvin.io.formats.cxon;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes CXON (chemical JSON), one object a line: "title" (the name), "dim", "atoms" (symbol,
 * x, y, z, charge, isotope), "bonds" (from, to, order and the flags with the stereo), and
 * "properties" (the molecule properties as strings).
 */
public class CxonExport extends MolExportModule {

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // Every field below is read from the molecule that preconvert returns, not directly from
        // the argument.
        Molecule m = preconvert(mol);
        JSONObject o = new JSONObject();
        o.put("title", m.getName() == null ? "" : m.getName());
        o.put("dim", m.getDim());
        JSONArray atoms = new JSONArray();
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            JSONObject ja = new JSONObject();
            ja.put("symbol", a.getSymbol());
            ja.put("x", a.getX());
            ja.put("y", a.getY());
            ja.put("z", a.getZ());
            ja.put("charge", a.getCharge());
            ja.put("isotope", a.getMassno());
            atoms.put(ja);
        }
        o.put("atoms", atoms);
        JSONArray bonds = new JSONArray();
        for (int i = 0; i < m.getBondCount(); ++i) {
            MolBond b = m.getBond(i);
            JSONObject jb = new JSONObject();
            // Endpoints are atom indices in m and match the order of the atoms array: a bond
            // between atoms 0 and 2 gives from 0, to 2.
            jb.put("from", m.indexOf(b.getAtom1()));
            jb.put("to", m.indexOf(b.getAtom2()));
            jb.put("order", b.getType());
            jb.put("flags", b.getFlags());
            bonds.put(jb);
        }
        o.put("bonds", bonds);
        JSONObject props = new JSONObject();
        for (String key : m.properties().getKeys()) {
            props.put(key, MPropHandler.convertToString(m.properties(), key));
        }
        o.put("properties", props);
        // The trailing newline keeps each exported molecule on a line of its own.
        return o.toString() + "\n";
    }
}
