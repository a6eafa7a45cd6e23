package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for one molecule file format: it accepts directories and the files with
 * one of the extensions of the format.
 */
public class MolFileFilter extends FileFilter {

    private final String format;
    private final String description;
    private final String[] extensions;

    /**
     * Creates a filter for the given format; a null format gives a filter that accepts only
     * directories.
     */
    public MolFileFilter(MFileFormat fmt) {
        // A null format passes an empty name, so the filter gets no extensions and accepts only
        // directories.
        this(fmt != null ? fmt.getName() : "", fmt);
    }

    /**
     * Creates a filter for the format registered under the given name. An unknown name gives a
     * filter with that name as its format and extension.
     */
    public MolFileFilter(String fmt) {
        // The lookup may give null; the private constructor then falls back to the given name.
        this(fmt, MFileFormatUtil.getFormat(fmt));
    }

    private MolFileFilter(String name, MFileFormat fmt) {
        format = fmt != null ? fmt.getName() : name;
        String[] exts = fmt != null ? fmt.getExtensions() : new String[0];
        // A format without extensions uses its name as its only extension, unless the name is
        // empty. For example, an unknown "abc" gives extension "abc" and description "abc
        // (*.abc)".
        extensions = exts.length > 0 ? exts : (name.isEmpty() ? exts : new String[] {name});
        StringBuilder sb = new StringBuilder(fmt != null ? fmt.getDescription() : name);
        for (int i = 0; i < extensions.length; i++) {
            // For example, extensions mol and sdf give "description (*.mol, *.sdf)".
            sb.append(i == 0 ? " (*." : ", *.").append(extensions[i]);
        }
        // Without extensions no bracket was opened, so none is closed.
        description = extensions.length > 0 ? sb.append(')').toString() : sb.toString();
    }

    @Override
    public boolean accept(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory()) {
            return true;
        }
        String ext = MFileFormatUtil.getFileExtensionLC(f.getName());
        // A null extension matches nothing, so such a file is rejected.
        if (ext == null) {
            return false;
        }
        for (String e : extensions) {
            // The comparison ignores case, so extensions of the format in any case match.
            if (e.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Returns the name of the format.
     */
    public String getFormat() {
        return format;
    }

    /**
     * Returns the main extension of the format (without the dot), used for new file names.
     */
    public String getExtension() {
        // Without extensions this falls back to the format name, which is empty for the
        // null-format filter.
        return extensions.length > 0 ? extensions[0] : format;
    }

    @Override
    public String toString() {
        return format + " filter";
    }
}
