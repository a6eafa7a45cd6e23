/*
 * Converts molecules to and from text through the beldetia format classes. importCxSmiles reads
 * CXSMILES with a per-thread importer and returns the simplified molecule; export converts with a
 * per-thread, per-format export module and drops a lone trailing newline. display produces
 * CXSMILES and, when direct export throws, retries on a clone whose atom and bond property values
 * are all turned into strings.
 */
package beldetia.naming.n2s.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Formats {
    /**
     * ThreadLocal gives each thread its own importer, so concurrent calls never share one
     * CxsmilesImport.
     */
    private static final ThreadLocal<CxsmilesImport> cxsmilesImporter = ThreadLocal.withInitial(CxsmilesImport::new);

    public static Molecule importCxSmiles(String cxsmiles) throws MolFormatException {
        CxsmilesImport imp = cxsmilesImporter.get();
        Molecule res = imp.createMol();
        try {
            imp.readMol(cxsmiles, res);
        } catch (IOException e) {
            // Read failures reach callers as MolFormatException.
            throw new MolFormatException(e);
        }
        res = res.getSimplifiedMolecule();
        return res;
    }

    public static String export(Molecule m, String format) throws MolExportException {
        MolExportModule mod = getExportModule(format);
        Object converted = mod.convert(m);
        String res = (String)converted; // should be always String, because format is requested
        int len = res.length();
        // Strips only when the first newline is the last character: "CCO\n" (length 4, newline at
        // 3) becomes "CCO", while "A\nB\n" keeps its newlines.
        if (len > 0 && res.indexOf('\n') == len - 1)
            res = res.substring(0, len - 1);
        return res;
    }

    private static MolExportModule getExportModule(String format) throws MolExportException {
        // Modules are cached per thread and per format; the first use of a format in a thread
        // creates and opens the module once, and later calls reuse it.
        Map<String, MolExportModule> localExportModules = exportModules.get();
        MolExportModule res = localExportModules.get(format);
        if (res == null) {
            res = MFileFormatUtil.createExportModule(format);
            res.open(format);
            localExportModules.put(format, res);
        }
        return res;
    }

    private static final ThreadLocal<Map<String, MolExportModule>> exportModules = ThreadLocal.withInitial(HashMap::new);

    /**
     * @return A CXSMILES string. If not directly exportable by MolExporter, it is converted by temporarily modifying property types.
     */
    public static String display(Molecule m) {
        try {
            return MolExporter.exportToFormat(m, "cxsmiles:r1");
        } catch (Exception e) {
            // do not modify the original object
            Molecule cloned = m.clone();
            formatPropertiesForDisplay(cloned);
            try {
                return MolExporter.exportToFormat(cloned, "cxsmiles:r1");
            } catch (IOException e1) {
                // Only an IOException on the retry becomes this marker string; other exceptions
                // from the retry propagate.
                return "<failed> ("+e1.getMessage()+")";
            }
        }
    }

    /**
     * Simplify (create strings out of) Object properties that cannot otherwise be exported to CXSMILES.
     *
     * @param cloned
     *      The Molecule to modify for export.
     */
    private static void formatPropertiesForDisplay(Molecule cloned) {
        for (MolAtom a : cloned.getAtomArray())
            formatPropertiesForDisplay(a);
        for (MolBond b : cloned.getBondArray())
            formatPropertiesForDisplay(b);
    }

    private static void formatPropertiesForDisplay(MolAtom a) {
        for (Map.Entry<String, Object> prop : a.propertySet())
            formatPropertyForDisplay(prop);
    }

    private static void formatPropertiesForDisplay(MolBond b) {
        for (Map.Entry<String, Object> prop : b.propertySet())
            formatPropertyForDisplay(prop);
    }

    private static void formatPropertyForDisplay(Map.Entry<String, Object> prop) {
        String key = prop.getKey();
        switch (key) {
            // Values of the two stereo keys must be Integer; stereo_bond 64 gives "b=E",
            // stereo_bond_candidate 3 gives "b?=3".
            case "stereo_bond_candidate" -> prop.setValue(displayStereo("b?=", (Integer) prop.getValue()));
            case "stereo_bond" -> prop.setValue(displayStereo("b=", (Integer) prop.getValue()));
            // Every other property becomes key=value text, e.g. key "x" with value 5 gives "x=5";
            // the value must be non-null.
            default -> prop.setValue(key + "=" + prop.getValue().toString());
        }
    }

    private static Object displayStereo(String prefix, int stereo) {
        return prefix + displayStereo(stereo);
    }

    private static String displayStereo(int stereo) {
        return switch (stereo) {
            // 64 and 128 print as E and Z; any other code prints as its decimal number.
            case 64 -> "E";
            case 128 -> "Z";
            default -> Integer.toString(stereo);
        };
    }
}
