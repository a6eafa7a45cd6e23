/*
 * Refuses listed names by lookup in a set built once from the files. get() reuses the single
 * cached instance while the same path string is asked for; convert() standardizes the name the
 * same way as the file lines and either throws or returns null.
 */
package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.util.IOUtils;
import beldetia.naming.util.TextUtils;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

/**
 * Refuses the names listed in the exclude files (one a line, paths separated by ';'): such a name
 * ends the conversion as filtered, before any other converter could accept it.
 */
class ExcludeListConverter implements NameConverter {

    private static ExcludeListConverter cache; // for the last path only

    private final String path;
    private final Set<String> excluded = new HashSet<>();

    /**
     * A different path replaces the cache and rereads all its files; only one list is kept at a
     * time.
     */
    static ExcludeListConverter get(String excludeListPath) {
        if (cache != null && excludeListPath.equals(cache.path)) {
            return cache;
        }
        return cache = new ExcludeListConverter(excludeListPath);
    }

    private ExcludeListConverter(String path) {
        this.path = path;
        try {
            for (String p : TextUtils.split(path, ';')) {
                // Lines are read in the platform's default charset; blank lines are skipped, and
                // each entry is stored standardized so it matches how convert() looks names up.
                IOUtils.forEachLine(new File(p), Charset.defaultCharset(), line -> {
                    if (!line.trim().isEmpty()) {
                        excluded.add(NameStandardizer.get(line.trim()));
                    }
                });
            }
        } catch (IOException e) {
            // A file that cannot be read makes get() fail with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Molecule convert(String name, boolean prefixMode) throws NameFormatException {
        if (excluded.contains(NameStandardizer.get(name))) {
            throw new NameFormatException.FilteredCase("Name \"" + name + "\" is on the exclude list");
        }
        // Null lets the next converter try the name.
        return null;
    }

    @Override
    public boolean isPrefixModeSupported() {
        return true;
    }
}
