package beldetia.naming.document;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Loads the ChemDraw files that a patent XML links to its claims and examples: they lie beside
 * the XML file, named after the patent with the running number ("US01234567-20200101-C00005.CDX").
 */
class PatentCDXLoader {

    private final String patentId;
    private final File directory;

    PatentCDXLoader(String patentId, String resourceName) {
        this.patentId = patentId;
        File resource = resourceName == null ? null : new File(resourceName);
        // Made absolute first, so a bare file name still has a parent directory. With no resource
        // name, nothing can be loaded.
        this.directory = resource == null ? null : resource.getAbsoluteFile().getParentFile();
    }

    /** The structure with the given number, or null if there is no such file. */
    Molecule loadCDX(String num) throws IOException {
        if (directory == null || num == null) {
            return null;
        }
        // Only the digits count, so "5a" and "C5" both look for number 5.
        String number = num.replaceAll("\\D", "");
        if (number.isEmpty()) {
            return null;
        }
        // Zero-padded to five digits: "5" looks for a name ending in "-C00005.CDX".
        String suffix = String.format("-C%05d.CDX", Integer.parseInt(number));
        File[] files = directory.listFiles();
        // listFiles gives null when the directory cannot be listed.
        if (files == null) {
            return null;
        }
        for (File f : files) {
            // Names are compared in upper case, so ".cdx" files and lower-case patent ids match
            // too.
            String name = f.getName().toUpperCase(Locale.ROOT);
            if (name.endsWith(suffix) && (patentId == null || name.startsWith(patentId.toUpperCase(Locale.ROOT)))) {
                // The first match in listing order is loaded; listFiles gives no order.
                return MolImporter.importMol(java.nio.file.Files.readAllBytes(f.toPath()), "cdx", null);
            }
        }
        return null;
    }
}
