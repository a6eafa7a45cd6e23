package beldetia.marvin.swing;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * File filtering for selecting image files
 */
public class ImageFileFilter extends FileFilter {

	public static final int T_BITMAP = 1;
	public static final int T_VECTOR = 2;

	/**image filter for both bitmap and vector graphics. */
	public static final int T_ALL = T_BITMAP | T_VECTOR;

	/** String names of exportable types of images. */
	private static final String[] FORMATS;
	private static final String[] FORMAT_DESC;

	private static final String[][] FORMAT_EXTS;

	static {
		// image formats selected by the format option bit masks
		MFileFormat[] formats = MFileFormatUtil.findFormats(null, 512L, 528L);
		// The three arrays are filled in parallel from the same index, so FORMATS[i],
		// FORMAT_DESC[i] and FORMAT_EXTS[i] always describe one format; keep them in step if one
		// changes.
		int n = formats.length;
		FORMATS = new String[n];
		FORMAT_DESC = new String[n];
		FORMAT_EXTS = new String[n][];
		for(int i = 0; i < n; i++) {
			FORMATS[i] = formats[i].getName();
			FORMAT_DESC[i] = formats[i].getDescription();
			FORMAT_EXTS[i] = formats[i].getExtensions();
		}
	}

	/** file extensions */
	private String[] exts;

	/** description for the filter */
	private String desc;

	/** format name */
	private String format;

	/**
	 * Constructs an instance for accepting files with any extensions
	 * representing the format
	 * @param format the format name
	 */
	public ImageFileFilter(String format) {
		// Looks the name up in the static tables; an unknown name leaves exts and desc null, so
		// accept only admits directories and getDescription returns null.
		this.format = format;
		exts = null;
		desc = null;
		int i;
		for(i = 0; i < FORMATS.length; i++) {
			if (format.equals(FORMATS[i])) {
				desc = FORMAT_DESC[i];
				exts = FORMAT_EXTS[i];
				break;
			}
		}
		// Builds a label like "desc (*.a *.b)", with the extensions separated by single spaces and
		// no trailing space.
		if (exts != null && desc != null) {
			StringBuilder sbuf = new StringBuilder(desc);
			sbuf.append(" (");
			for(i = 0; i < exts.length; i++) {
				sbuf.append("*.");
				sbuf.append(exts[i]);
				if (i < exts.length - 1) sbuf.append(' ');
			}
			sbuf.append(')');
			desc = sbuf.toString();
		}
	}

	public boolean accept(File f) {
		if (f != null) {
			if (f.isDirectory()) {
				return true;
			}
			// The name is lower-cased before matching, so the stored extensions are compared
			// case-insensitively only if they are themselves lower case.
			String s = StringUtil.toLowerCase(f.getName());
			if (exts != null) {
				for(int i = 0; i < exts.length; i++) {
					String ext = exts[i];
					// This is a plain suffix test with no dot, so a file whose name merely ends in
					// the extension letters also matches; a "*" extension accepts every file.
					if (s.endsWith(ext) || ext.equals("*")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public String getDescription() {
		return desc;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * The first extension counts as the default one; an unknown format gives an empty string here,
	 * not null.
	 */
	public String getExtension() {
		if (exts != null) {
			return exts[0];
		}
		return "";
	}

	/**
	 * Generates an array of ImageFileFilter objects, one for each exportable
	 * format.
	 * @param types one or more of constants T_BITMAP and T_VECTOR
	 */
	@Deprecated
	public static ImageFileFilter[] createAll(int types, Set<String> disabledFormats) {
		// The types argument is ignored; all formats from the static tables are considered.
		return createAll(disabledFormats);
	}

	/**
	 * Generates an array of ImageFileFilter objects, one for each exportable
	 * format.
	 */
	public static ImageFileFilter[] createAll(Set<String> disabledFormats) {
		// Filters come out in the order of the static format table, skipping disabled names;
		// disabledFormats must not be null.
		ArrayList<ImageFileFilter> list = new ArrayList<ImageFileFilter>();
		for(int i = 0; i < FORMATS.length; i++) {
			final String fmt = FORMATS[i];
			if (!disabledFormats.contains(fmt)) {
				list.add(new ImageFileFilter(fmt));
			}
		}
		ImageFileFilter[] ff = new ImageFileFilter[list.size()];
		list.toArray(ff);
		return ff;
	}

	/**
	 * Returns a file extension associated to the given format.
	 * @param fmt the format name
	 * @param types one or combination of T_BITMAP and T_VECTOR
	 */
	@Deprecated
	public static String extensionFromFormat(String fmt, int types, Set<String> disabledFormats) {
		return extensionFromFormat(fmt, disabledFormats);
	}

	/**
	 * Returns a file extension associated to the given format.
	 * @param fmt the format name
	 */
	public static String extensionFromFormat(String fmt, Set<String> disabledFormats) {
		for(int i = 0; i < FORMATS.length; i++) {
			if (FORMATS[i].equals(fmt) && !disabledFormats.contains(FORMATS[i])) {
				// Returns the first extension of the first matching enabled format, or null when
				// the name is unknown or disabled.
				return FORMAT_EXTS[i][0];
			}
		}
		return null;
	}

	/**
	 * Returns the name of the format corresponding to the given file name.
	 * This function simply compares the extension of the file to the
	 * supported extensions.
	 * @param extension the extension without the "." char
	 * @param types one or combination of T_BITMAP and T_VECTOR
	 */
	@Deprecated
	public static String formatFromExtension(String extension, int types, Set<String> disabledFormats) {
		return formatFromExtension(extension, disabledFormats);
	}

	/**
	 * Returns the name of the format corresponding to the given file name.
	 * This function simply compares the extension of the file to the supported extensions.
	 * @param extension the extension without the "." char
	 */
	public static String formatFromExtension(String extension, Set<String> disabledFormats) {
		// A null extension gives null; otherwise the first enabled format listing the lower-cased
		// extension wins, so table order settles extensions shared by several formats.
		if (extension == null) return null;
		final String ext = StringUtil.toLowerCase(extension);
		for(int i = 0; i < FORMATS.length; i++) {
			for(int j = 0; j < FORMAT_EXTS[i].length; j++) {
				if (FORMAT_EXTS[i][j].equals(ext) && !disabledFormats.contains(FORMATS[i])) {
					return FORMATS[i];
				}
			}
		}
		return null;
	}
}
