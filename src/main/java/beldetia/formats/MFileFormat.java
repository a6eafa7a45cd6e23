package beldetia.formats;

import beldetia.formats.recognizer.Recognizer;
import beldetia.license.LicenseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.util.text.LocaleUtil;

import com.beldetia.common.annotations.PublicAPI;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Describes an input or output chemical file format.
 */
@PublicAPI
public class MFileFormat {

	/**
	 * Marvin XML file format
	 */
    public static final MFileFormat MRV;
	/**
	 * CML file format
	 */
    public static final MFileFormat CML;
	/**
	 * CXON file format
	 */
	public static final MFileFormat CXON;
	/**
	 * MACCS MOL file format with recognition for "rgf" and "mol:V3"
	 */
    public static final MFileFormat MOL;
	/**
	 * MACCS MOL-file format, forces V2000 output
	 */
	public static final MFileFormat MOL_V2_OUT;
	/**
	 * MACCS MOL-file format, forces V3000 output
	 */
	public static final MFileFormat MOL_V3_OUT;
	/**
	 * MACCS RXN file format with recognition for "rxn:V3"
	 */
	public static final MFileFormat RXN;
	/**
	 * MACCS RXN-file format, forces V3000 output
	 */
	public static final MFileFormat RXN_V3_OUT;
    /**
	 * MACCS SDF file format with recognition for "sdf:V3"
	 */
    public static final MFileFormat SDF;
    /**
	 * MACCS RDF file format
	 */
    public static final MFileFormat RDF;
    /**
	 * ChemDraw csmdl file format for input
	 */
	public static final MFileFormat CSMDL_IN;
	/**
	 * ChemDraw csmol file format for output
	 */
	public static final MFileFormat CSMOL_OUT;
	/**
	 * ChemDraw csrxn file format for output
	 */
	public static final MFileFormat CSRXN_OUT;
	/**
	 * ChemDraw cssdf file format for output
	 */
	public static final MFileFormat CSSDF_OUT;
	/**
	 * ChemDraw csrdf file format
	 */
	public static final MFileFormat CSRDF;
    /**
	 * SMILES file format
	 */
    public static final MFileFormat SMILES;
    /**
	 * Smarts file format
	 */
    public static final MFileFormat SMARTS;
    /**
	 * CxSmiles file format
	 */
	public static final MFileFormat CXSMILES;
	/**
	 * CxSmarts file format
	 */
	public static final MFileFormat CXSMARTS;
	/**
	 * Abbreviation Group file format
	 */
    public static final MFileFormat ABBREVGROUP;
    /**
	 * InChI (IUPAC International Chemical Identifier) Standard and Non-Standard file format
	 */
    public static final MFileFormat INCHI;
    /**
	 * InChIKey file format
	 */
    public static final MFileFormat INCHIKEY;
    /**
	 * Name input and output file format.
	 */
    public static final MFileFormat NAME;
	/**
	 * Peptide input file format.
	 */
	public static final MFileFormat PEPTIDE_IN;
	/**
	 * Peptide output file format using one letter codes;
	 */
	public static final MFileFormat PEPTIDE1_OUT;
	/**
	 * Peptide output file format using three letter codes;
	 */
	public static final MFileFormat PEPTIDE3_OUT;
	/**
	 * RNA input file format.
	 */
	public static final MFileFormat RNA;
	/**
	 * DNA input file format.
	 */
	public static final MFileFormat DNA;
    /**
	 * XYZ 3D file format
	 */
    public static final MFileFormat XYZ;
    /**
	 * Gaussian's cube file format
	 */
	public static final MFileFormat GAUSSIAN_CUBE;
	/**
	 * Gaussian's gjf file format
	 */
	public static final MFileFormat GAUSSIAN_INPUT;
    /**
     * Gaussian's gjfz file format
     */
    public static final MFileFormat GAUSSIAN_INPUTZ;
	/**
	 * Gaussian's gout file format
	 */
	public static final MFileFormat GAUSSIAN_OUTPUT;
    /**
	 * TRIPOS mol file format
	 */
	public static final MFileFormat SYBYLMOL;
    /**
	 * TRIPOS mol2 file format
	 */
	public static final MFileFormat MOL2;
	/**
	 * PDB file format
	 */
	public static final MFileFormat PDB;
	/**
	 * GZIP compressed input and output file format.
	 */
	public static final MFileFormat GZIP;
	/**
	 * Base64 encoded input and output file format.
	 */
	public static final MFileFormat BASE64;
	/**
	 * Java AWT image format for some pixel based image files.
	 */
	public static final MFileFormat AWT_IMAGE;
	/**
	 * JPG input and output file format.
	 */
	public static final MFileFormat JPEG;
    /**
	 * PNG input and output file format.
	 */
	public static final MFileFormat PNG;
	/**
	 * MS windows .bmp output file format.
	 */
	public static final MFileFormat MSBMP;
    /**
	 * PDF document input and output file format.
	 */
	public static final MFileFormat PDF;
	/**
	 * SVG image input and output file format.
	 */
	public static final MFileFormat SVG;
    /**
     * EPS (Encapsulated PostScript) output file format.
     */
    public static final MFileFormat EPS;
    /**
	 * TIFF produce TIFF image file format
	 */
	public static final MFileFormat TIFF;
	/**
	 * EMF (Enhanced Metafile) produces a Windows Enhanced Metafile.
	 */
	public static final MFileFormat EMF;
    /**
     * Povray raytracer output file format.
     */
	public static final MFileFormat POVRAY;

	/**
	 * OSRA optical structure recognition (input) file format.
	 */
	public static final MFileFormat OSRA;

	/**
	 * CDX binary ChemDraws file format.
	 */
	public static final MFileFormat CDX;
	
	/**
	 * CDXML XML based ChemDraws file format.
	 */
	public static final MFileFormat CDXML;
	
	/**
	 * Document2Structure (D2S) input file format (e.g. microsoft doc, pdf).
	 */
	public static final MFileFormat D2S;	
	
	/**
	 * FASTA sequence input file format. Recognizes mixed DNA/RNA sequences
	 */
	public static final MFileFormat FASTA;
	
	/**
	 * FASTA/DNA sequence input file format.
	 */
	public static final MFileFormat FASTA_DNA;
	
	/**
	 * FASTA/RNA sequence input file format.
	 */
	public static final MFileFormat FASTA_RNA;
	
	/**
	 * FASTA/peptide sequence input file format.
	 */
	public static final MFileFormat FASTA_PEPTIDE;

	/**
	 * SKC file format
	 */
	public static final MFileFormat SKC;

	/**
	 * Accord import file format
	 */
	public static final MFileFormat ACCORD;

	/**
	 * Comma Separated Values (CSV) import/export file format.
	 */
	public static final MFileFormat CSV;

	/**
	 * VMN file format
	 */
	public static final MFileFormat VMN;

    /**
     * File format flag
     */
	public static final long F_EXPORT = 1;
	/**
     * File format flag
     */
	public static final long F_IMPORT = 2;
	/**
     * File format flag
     */
	public static final long F_RECOGNIZER = 4;

	/**
     * File format flag
     */
	public static final long F_BINARY = 8;
	/**
     * File format flag
     */	
	public static final long F_OBJECT = 16;
	/**
     * File format flag
     */
	public static final long F_MOLECULE = 32;
	/**
     * File format flag
     */
	public static final long F_REACTION = 64;
	/**
     * File format flag
     */
	public static final long F_ARCHIVE = 128;
	/**
     * File format flag
     */	
	public static final long F_GRAPHICS = 256;
	/**
     * File format flag
     */
	public static final long F_IMAGE = 512;
	/**
     * File format flag
     */
	public static final long F_COORDS = 1024;
	/**
     * File format flag
     */
	
	public static final long F_MULTIPLE_RECORDS_LEGAL = 2048;
	/**
     * File format flag
     */
	public static final long F_MULTIPLE_RECORDS_POSSIBLE = 4096;
	/**
     * File format flag
     */
	public static final long F_MIXED = 8192;
	/**
     * File format flag
     */
	public static final long F_XML = 16384;
	/**
     * File format flag
     */
	public static final long F_USER_DEFINED = 32768;
	/**
     * File format flag
     */
	public static final long F_SINGLE_LINE = 65536;
	
	/**
	 * These are the flags for text formats without coordinates: importable, exportable,
	 * molecule-bearing, and allowed to hold several records.
	 */
	private static final long DEFAULT_0D_FLAGS
		= F_EXPORT | F_IMPORT | F_MOLECULE
			| F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE;
	private static final long DEFAULT_MOL_FLAGS
		= DEFAULT_0D_FLAGS | F_COORDS;
	/**
	 * A reaction format drops F_MOLECULE and adds F_REACTION, keeping the coordinate and
	 * multi-record bits; in numbers that is 7207, minus 32, plus 64, giving 7239.
	 */
	private static final long DEFAULT_RXN_FLAGS
		= (DEFAULT_MOL_FLAGS & ~F_MOLECULE) | F_REACTION;
	/**
	 * Image formats are export-only binaries that accept both molecules and reactions.
	 */
	private static final long DEFAULT_IMAGE_FLAGS
		= F_EXPORT | F_BINARY | F_MOLECULE | F_REACTION | F_GRAPHICS | F_IMAGE | F_COORDS;
	
	final String[] formats;
	private final String description;
	private String[] extensions;
	private String mimeType;
	private Constructor<?> recordReaderConstructor = null;
	private final String recordReaderName;
	private String recordReaderClassName;
	private Class<?> importModule = null;
	private final String importModuleName;
	private Class<?> exportModule = null;
	private final String exportModuleName;
	private Constructor<?> stringParametrizedExportModuleConstructor = null;
	
	/**
	 * This is cleared after the first lookup that fails, so later calls skip the reflection
	 * attempt and go straight to the no-argument constructor.
	 */
	private boolean hasStringExportModuleConstructor = true;
	
	private Constructor<?> recognizerConstructor = null;
	private String recognizerName;	
	private String recognizerClassName = null;
	private MFileFormat queryFormat;
	private MFileFormat nonQueryFormat;
	private static final Map<String,Integer> subformatPriorities = new HashMap<String,Integer>();

	/**
	 * This is not final and is package-visible, so code in the same package can change the flags
	 * after construction.
	 */
	long flags;

    /**
     * Constructs a format whose description is read from the resource bundle.
     *
     * @param rc resource bundle holding the format description
     * @param format name of the file format
     * @param mime mime type of the format
     * @param exts file extension for the format
     * @param rrname java class name of record reader
     * @param impname java class name of read module
     * @param expname java class name of write module
     * @param recogn java class name of recognition module
     * @param f format flags
     */
    private MFileFormat(final ResourceBundle rc, final String format, final String mime,
        final String exts, final String rrname, final String impname, final String expname,
        final String recogn, final long f) {
            // The bundle key is built from the first name only, with ':' replaced by '_'; for "mol
            // rgf mol:V3" the key is "mol.name". A missing key throws MissingResourceException
            // while the class is loading.
            this(rc.getString(formatKey(format) + ".name"), format, mime, exts, rrname, impname, expname, recogn, f);
    }

	/**
	 * Constructs a file format.
	 * You can set whether the format supports reading multi-record files,
	 * and whether it accepts molecule, reaction or graphics objects
	 * as input or output.
	 *
	 * @param desc File format description
	 * @param format File format names, separated with a space
	 * @param mime File MIME type
	 * @param exts File extensions, separated with a space
	 * @param rrname Record reader class name
	 * @param impname Import module class name
	 * @param expname Export module class name
	 * @param recogn Recognizer class name and subformats, separated with a space
	 * @param f Flags
	 */
    public MFileFormat(final String desc, final String format, final String mime,
        final String exts, final String rrname, final String impname, final String expname,
        final String recogn, final long f) {
		this.description = desc;
		// set formats
		if (format == null) {
			throw new IllegalArgumentException("File format should be given.");
		}
		StringTokenizer st = new StringTokenizer(format);
		formats = new String[st.countTokens()];
		// Names are split on whitespace; an all-blank name string leaves formats empty, and
		// getName then throws ArrayIndexOutOfBoundsException.
		for (int i = 0; st.hasMoreTokens(); ++i) {
			formats[i] = st.nextToken();
		}
		// add extensions
		if (exts == null) {
			// A null extension list is stored as a single empty extension, the same as an empty
			// list.
			extensions = new String[1];
			extensions[0] = "";
		} else {
			st = new StringTokenizer(exts, " ");
			int ntok = st.countTokens();
			if (ntok == 0) {
				// all extensions are welcome :-)
				extensions = new String[1];
				extensions[0] = "";
			} else {
				extensions = new String[ntok];
				for (int i = 0; i < extensions.length; ++i) {
					extensions[i] = st.nextToken();
				}
			}
		}
		// add record reader
		recordReaderName = rrname;
		importModuleName = impname;
		exportModuleName = expname;
		// create recognizer
		if (recogn != null) {
			st = new StringTokenizer(recogn, " ");
			// The first token is the recognizer class name, and the remaining tokens are
			// priorities, either "sub=N" or a plain "N".
			recognizerName = st.nextToken();
			while (st.hasMoreTokens()) {
				String tok = st.nextToken();
				String subfmt = formats[0];
				int p, eq;
				// A token without '=' assigns its priority to the primary name, formats[0]; e.g.
				// "CMLRecognizer 10" maps "mrv" to 10 for MRV.
				if ((eq = tok.lastIndexOf('=')) >= 0) {
					subfmt = tok.substring(0, eq);
					// Only names listed in this format's own name string are accepted as
					// subformats; flags and mask are both zero, so only the name is compared.
					if (!matches(subfmt, 0L, 0L)) {
						throw new IllegalArgumentException("Unknown subformat \"" + subfmt + "\"");
					}
					// A non-numeric priority throws NumberFormatException from the constructor,
					// and during static initialization that stops the class from loading.
					p = Integer.parseInt(tok.substring(eq + 1));
				} else {
					p = Integer.parseInt(tok);
				}
				// The priority map is static and shared by every format, so a later format reusing
				// a subformat name overwrites the earlier entry; for example, MOL_V3_OUT has no
				// recognizer and so stores nothing for "mol:V3", leaving MOL's value of 14 in
				// place.
				subformatPriorities.put(subfmt, p);
			}
		} else {
			recognizerName = null;
			// The whole name string is the key here, not the first token; a value already present,
			// for example one set by an earlier recognizer, is kept as it is.
			if (!subformatPriorities.containsKey(format)) {
				// default priority
				subformatPriorities.put(format, 10);
			}
		}

		// set flags
		this.flags = f;
		if (recogn != null) {
			// Any recognizer string sets F_RECOGNIZER automatically, so callers do not need to
			// pass it in the flags.
			this.flags |= F_RECOGNIZER;
		}
	}

	/**
	 * @return the name of the file format
	 */
	public String getName() {
		return formats[0];
	}

	/**
	 * @return the names of the file format
	 */
	public String[] getNames() {
		String[] arr = new String[formats.length];
		System.arraycopy(formats, 0, arr, 0, arr.length);
		return arr;
	}

	/**
	 * @return the description of the file format
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the extensions of the file format
	 */
	public String[] getExtensions() {
		String[] exts = extensions;
		String[] copy = new String[exts.length];
		System.arraycopy(exts, 0, copy, 0, copy.length);
		return copy;
	}

	/**
	 * @return the mime type of the file format
     * @deprecated
	 */
    @Deprecated
    public String getMIMEType() {
		return mimeType;
	}

	/**
	 * @return the flags of the file format
	 */
	public long getFlags() {
		return flags;
	}

	public MFileFormat getAssociatedQueryFormat() {
		return queryFormat;
	}

	public MFileFormat getAssociatedNonQueryFormat() {
		return nonQueryFormat;
	}

	/**
     * By default the non-query subformats have higher priorities (i.e. they
     * have lower numbers) than the query subformats.
	 * @param subfmt subformat. If subfmt is null, the main format is queried
	 * @return the priority of the given subformat
     * @deprecated Use <code>getSubFormatPriority</code> instead
	 */
    @Deprecated
    public int getPriority(String subfmt) {
		// A null subformat means the primary name is used.
		if (subfmt == null) {
			subfmt = getName();
		}
		Integer p = subformatPriorities.get(subfmt);
		if (p == null) {
			throw new IllegalArgumentException("Priority of subformat \""
				+ subfmt + "\" not defined in " + toString());
		}
		return p.intValue();
	}
    
	/**
     * By default the non-query subformats have higher priorities (i.e. they
     * have lower numbers) than the query subformats.
	 * @param subFormatName subformat
	 * @return the priority of the given subformat
	 */
    public static int getSubFormatPriority(final String subFormatName) {
		Integer p = subformatPriorities.get(subFormatName);
		if (p == null) {
			throw new IllegalArgumentException("Priority of subformat \""
				+ subFormatName + "\" is not defined");
		}
		return p.intValue();
	}

	/**
	 * @param fmt format name. If null, only the flag set is tested
	 * @param f format flags
	 * @param mask mask to be applied for flag comparison
	 * @return true if this format matches the given parameters
	 */
    public boolean matches(final String fmt, final long f, final long mask) {
		// Only the bits selected by mask are compared, so a zero mask matches every format,
		// whatever its flags.
		if ((flags & mask) != (f & mask)) {
			return false;
		}
        if (fmt == null) {
			return true;
		}
		assert fmt != null;
        for (String format : formats) {
            // Name comparison ignores case and checks every alias, not just the primary name.
            if (fmt.equalsIgnoreCase(format)) {
				return true;
			}
		}
		return false;
	}

	/**
     * A format flag is set if all bits of the requested flag are set.
	 * @param flag flag to test
	 * @return true if requested flag set
	 */
    public boolean isFlagSet(final long flag) {
		// With a multi-bit argument this is true only if every bit is set; a zero argument always
		// returns true.
		return (this.flags & flag) == flag;
	}

	/**
	 * Creates a record reader for this format.
	 *
	 * @param mis MolInputStream object
	 * @param opts Options for the ImportModule class. Use depends on the implementing ImportModule's internal structure.
	 * @return the record reader
	 * @throws MolFormatException 
	 */
	public MRecordReader createRecordReader(final MolInputStream mis, final String opts) throws MolFormatException {
		if (recordReaderName == null) {
			return null;
		}
		// The class and constructor are looked up only on the first call and cached afterwards;
		// there is no synchronization, so concurrent first calls may each do the lookup.
		if (recordReaderConstructor == null) {
			Class<?> clazz;
			try {
				clazz = Class.forName(recordReaderName);
				recordReaderClassName = clazz.getName();
			} catch (ClassNotFoundException ex) {
				throw new MolFormatException("Cannot create record reader for " + description
					+ ": class " + recordReaderName + " not found", ex);
			}
			try {
				// The reader class must have a public (InputStream, String) constructor; the
				// MolInputStream is passed as the stream.
				recordReaderConstructor = clazz.getConstructor(InputStream.class, String.class);
			} catch (NoSuchMethodException ex) {
				throw new MolFormatException("Cannot create record reader for " + description
					+ ": class " + recordReaderClassName + " has no valid constructor", ex);
			}
		}

		try {
			return (MRecordReader) recordReaderConstructor.newInstance(
                mis, opts);
		} catch (InstantiationException ex) {
			throw new MolFormatException("Cannot create record reader for " + description
				+ ": class " + recordReaderClassName + " cannot be instantiated", ex);
		} catch (IllegalAccessException ex) {
			throw new MolFormatException("Cannot create record reader for " + description
				+ ": access to the constructor of class " + recordReaderClassName + " is illegal", ex);
		} catch (InvocationTargetException ex) {
			Throwable t = ex.getTargetException();
			// Charset and license failures from the reader constructor are rethrown unwrapped, so
			// callers see their original type; every other cause is wrapped in MolFormatException.
			if (t instanceof IllegalCharsetNameException) {
				throw (IllegalCharsetNameException) t;
			} else if (t instanceof UnsupportedCharsetException) {
				throw (UnsupportedCharsetException) t;
			} else if (t instanceof LicenseException) {
				throw (LicenseException) t;
			} else {
				throw new MolFormatException("Cannot create record reader for " + description, ex.getTargetException());
			}
		}
	}

	/**
	 * Creates an import module for the format by calling
	 * the default constructor of the import module class.
	 *
	 * @return null if importModuleName is null
	 * @throws MolFormatException 
	 */
	public MolImportModule createImportModule() throws MolFormatException {
		if (importModuleName == null) {
			return null;
		}
		if (importModule == null) {
			try {
				importModule = Class.forName(importModuleName);
			} catch (ClassNotFoundException ex) {
				throw new MolFormatException("Cannot import " + description
					+ ": class " + importModuleName + " not found", ex);
			}
		}
		try {
			// Class.newInstance passes checked exceptions from the constructor straight through
			// without wrapping them.
			return (MolImportModule) importModule.newInstance();
		} catch (InstantiationException ex) {
			throw new MolFormatException("Cannot import " + description
				+ ": class " + importModule.getName() + " cannot be instantiated", ex);
		} catch (IllegalAccessException ex) {
			throw new MolFormatException("Cannot import " + description
                + ": access to the constructor of class " + importModule.getName() + " is illegal", ex);
		}
	}

	/**
	 * Gets a new MolExportModule instance without encoding parameter (calls {@link #createExportModule(String)} with a null parameter).
	 * 
	 * @return An export module instance for this file format.
	 * @throws MolExportException 
	 */
	public MolExportModule createExportModule() throws MolExportException {
		return createExportModule(null);
	}
	
	/**
	 * Gets a new MolExportModule instance, using the export module's String
	 * constructor if the encoding is given and such a constructor exists.
	 * 
	 * @param enc Encoding to be used to export text files.
	 * @return An export module instance for this file format.
	 * @throws MolExportException 
	 */
	public MolExportModule createExportModule(String enc) throws MolExportException {
		if (exportModuleName == null) {
			return null;
		}
		if (exportModule == null) {
			try {
				exportModule = Class.forName(exportModuleName);
			} catch (ClassNotFoundException ex) {
				throw new MolExportException("Cannot export " + description
					+ ": class " + exportModuleName + " not found", ex);
			}
		}
		
		// The encoding is honoured only when the module class has a public String constructor;
		// otherwise the no-argument constructor is used and the encoding is ignored.
		if (enc != null && hasStringExportModuleConstructor) {
			try {
				if (stringParametrizedExportModuleConstructor == null) {
					stringParametrizedExportModuleConstructor = exportModule.getConstructor(String.class);
				}
				return (MolExportModule) stringParametrizedExportModuleConstructor.newInstance(enc);
			} catch (NoSuchMethodException e) {
				// A missing String constructor is not an error here; control falls through to the
				// no-argument constructor below.
				hasStringExportModuleConstructor = false;
			} catch (InstantiationException e) {
				throw new MolExportException("Cannot export " + description
					+ ": class " + exportModule.getName() + " cannot be instantiated", e);
			} catch (IllegalAccessException e) {
				throw new MolExportException("Cannot export " + description
                    + ": access to the constructor of class " + exportModule.getName() + " is illegal", e);
			} catch (InvocationTargetException e) {
				throw new MolExportException("Cannot export " + description
                    + ": the constructor of class " + exportModule.getName() + " throws an exception", e);
			}
		}
		try {
			return (MolExportModule) exportModule.newInstance();
		} catch (InstantiationException ex) {
			throw new MolExportException("Cannot export " + description
				+ ": class " + exportModule.getName() + " cannot be instantiated", ex);
		} catch (IllegalAccessException ex) {
			throw new MolExportException("Cannot export " + description
                + ": access to the constructor of class " + exportModule.getName() + " is illegal", ex);
		}
	}

	/**
	 * Creates a recognizer for the format by calling
	 * the default constructor of the recognizer class.
	 *
     * @return a new recognizer
	 * @throws MolFormatException 
	 */
	public Recognizer createRecognizer() throws MolFormatException {
		if (recognizerName == null) {
			return null;
		}
		if (recognizerConstructor == null) {
			Class<?> cl;
			try {
				cl = Class.forName(recognizerName);
				recognizerClassName = cl.getName();
			} catch (ClassNotFoundException ex) {
				throw new MolFormatException("Cannot create recognizer for " + description
					+ ": class " + recognizerName + " not found", ex);
			}
			try {
				// The recognizer must have a public no-argument constructor.
				recognizerConstructor = cl.getConstructor();
			} catch (NoSuchMethodException ex) {
				throw new MolFormatException("Cannot create recognizer for " + description
					+ ": class " + recognizerClassName + " has no valid constructor", ex);
			}
		}
		try {
			return (Recognizer) recognizerConstructor.newInstance();
		} catch (InstantiationException ex) {
			throw new MolFormatException("Cannot create recognizer for " + description
				+ ": class " + recognizerClassName + " cannot be instantiated", ex);
		} catch (IllegalAccessException ex) {
			throw new MolFormatException("Cannot create recognizer for " + description
                + ": access to the constructor of class " + recognizerClassName + " is illegal", ex);
		} catch (InvocationTargetException ex) {
			throw new MolFormatException("Cannot create recognizer for " + description, ex.getTargetException());
		}
	}

	/**
	 * Creates a new recognizer for the format, same as {@link #createRecognizer()}.
     * @deprecated
	 * @param fmt ignored
	 * @return a new recognizer
	 */
	@Deprecated
    public Recognizer createRecognizer(final String fmt) throws MolFormatException {
		return createRecognizer();
    }

    /**
     * Format the name of this file format for printing.
     */
    @Override
    public String toString() {
        final String s = super.toString();
        final int i = s.lastIndexOf('.');
        // The fully qualified class name is cut down to the simple name; for example,
        // "MFileFormat@1a2b" followed by "[mol,rgf,mol:V3]".
        StringBuilder sb = new StringBuilder(i >= 0 ? s.substring(i + 1) : s);
		sb.append('[');
		for (int j = 0; j < formats.length; ++j) {
			if (j != 0) {
				sb.append(',');
			}
			sb.append(formats[j]);
		}
		sb.append(']');
		return sb.toString();
    }

    private static String formatKey(final String format) {
        int i = format.indexOf(' ');
        if (i > 0) {
            // The condition i > 0 means a name that begins with a space is not cut, and the whole
            // string is used instead.
            return format.substring(0, i).replaceAll(":", "_");
        }
        return format.replaceAll(":", "_");
    }

	static {
		final ResourceBundle rc = LocaleUtil.
            getResourceBundle(MFileFormat.class.getName(), null);

		// texts
		MRV = new MFileFormat(rc, "mrv", null, "mrv",
			"beldetia.marvin.io.formats.cml.CMLRecordReader",
			"beldetia.marvin.io.formats.cml.MrvImport",
			"beldetia.marvin.io.formats.cml.MrvExport",
			"beldetia.formats.recognizer.CMLRecognizer 10",
			DEFAULT_MOL_FLAGS | F_REACTION | F_XML);
		CML = new MFileFormat(rc, "cml", "chemical/x-cml", "cml",
			"beldetia.marvin.io.formats.cml.CMLRecordReader",
			"beldetia.marvin.io.formats.cml.CMLImport",
			"beldetia.marvin.io.formats.cml.CMLExport",
			"beldetia.formats.recognizer.CMLRecognizer 10",
			DEFAULT_MOL_FLAGS | F_REACTION | F_XML);
		CXON = new MFileFormat(rc, "cxon", "application/json", "cxon",
			"beldetia.marvin.io.formats.cxon.CxonRecordReader",
			"beldetia.marvin.io.formats.cxon.CxonImport",
			"beldetia.marvin.io.formats.cxon.CxonExport",
			"beldetia.formats.recognizer.CxonRecognizer 40",
			F_IMPORT | F_EXPORT | F_RECOGNIZER | F_MOLECULE | F_REACTION | F_COORDS
			|	F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);
		// Recognition priorities are given per subformat, and a lower number ranks higher. MOL
		// clears F_MULTIPLE_RECORDS_LEGAL, which makes it a single-record format.
		MOL = new MFileFormat(rc, "mol rgf mol:V3", "chemical/x-mdl-molfile", "mol",
                              "beldetia.marvin.io.formats.mdl.MolRecordReader",
                              "beldetia.marvin.io.formats.mdl.MolImport",
                              "beldetia.marvin.io.formats.mdl.MolExport",
                              "beldetia.formats.recognizer.MDLRecognizer mol=10 rgf=10 mol:V3=14",
                              DEFAULT_MOL_FLAGS & ~F_MULTIPLE_RECORDS_LEGAL);
		// These output-only variants have no recognizer, so they are never chosen by content
		// recognition; they also clear F_IMPORT.
		MOL_V2_OUT = new MFileFormat(rc, "mol:V2", "chemical/x-mdl-molfile", "mol",
                              "beldetia.marvin.io.formats.mdl.MolRecordReader",
                              "beldetia.marvin.io.formats.mdl.MolImport",
                              "beldetia.marvin.io.formats.mdl.MolExport",
                              null,
                              DEFAULT_MOL_FLAGS & ~(F_MULTIPLE_RECORDS_LEGAL | F_IMPORT));
		MOL_V3_OUT = new MFileFormat(rc, "mol:V3", "chemical/x-mdl-molfile", "mol",
                              "beldetia.marvin.io.formats.mdl.MolRecordReader",
                              "beldetia.marvin.io.formats.mdl.MolImport",
                              "beldetia.marvin.io.formats.mdl.MolExport",
                              null,
                              DEFAULT_MOL_FLAGS & ~(F_MULTIPLE_RECORDS_LEGAL | F_IMPORT));
		RXN = new MFileFormat(rc, "rxn rxn:V3", "chemical/x-mdl-rxnfile", "rxn",
                              "beldetia.marvin.io.formats.mdl.MolRecordReader",
                              "beldetia.marvin.io.formats.mdl.MolImport",
                              "beldetia.marvin.io.formats.mdl.MolExport",
                              "beldetia.formats.recognizer.MDLRecognizer rxn=10 rxn:V3=14",
                              DEFAULT_RXN_FLAGS & ~F_MULTIPLE_RECORDS_LEGAL);
		RXN_V3_OUT = new MFileFormat(rc, "rxn:V3", "chemical/x-mdl-rxnfile", "rxn",
                              "beldetia.marvin.io.formats.mdl.MolRecordReader",
                              "beldetia.marvin.io.formats.mdl.MolImport",
                              "beldetia.marvin.io.formats.mdl.MolExport",
                              null,
                              DEFAULT_RXN_FLAGS & ~(F_MULTIPLE_RECORDS_LEGAL | F_IMPORT));
		SDF = new MFileFormat(rc, "sdf sdf:V3", "chemical/x-mdl-sdfile",
                              "sdf sd", "beldetia.marvin.io.formats.mdl.MolRecordReader",
                              "beldetia.marvin.io.formats.mdl.MolImport",
                              "beldetia.marvin.io.formats.mdl.MolExport",
                              "beldetia.formats.recognizer.MDLRecognizer sdf=11 sdf:V3=15",
                              DEFAULT_MOL_FLAGS | F_MIXED);
		RDF = new MFileFormat(rc, "rdf", "chemical/x-mdl-rdfile",
                              "rdf rd", "beldetia.marvin.io.formats.mdl.RDfileRecordReader",
                              "beldetia.marvin.io.formats.mdl.MolImport",
                              "beldetia.marvin.io.formats.mdl.MolExport",
                              "beldetia.formats.recognizer.RDfileRecognizer 10",
                              DEFAULT_MOL_FLAGS | F_REACTION | F_MIXED);
		// This is the input side for the ChemDraw MDL variants and is not exportable; the
		// extension "t" is shared with CSSDF_OUT.
		CSMDL_IN = new MFileFormat(rc, "csmdl csmol csrxn cssdf",
                                   null, "csmol csrxn cssdf t",
                                   "beldetia.marvin.io.formats.mdl.MolRecordReader",
                                   "beldetia.marvin.io.formats.mdl.MolImport",
                                   "beldetia.marvin.io.formats.mdl.MolExport",
                                   "beldetia.formats.recognizer.MDLRecognizer csmol=12 csrxn=12 cssdf=13 csmdl=14",
                                   DEFAULT_MOL_FLAGS & ~F_EXPORT);
		CSMOL_OUT = new MFileFormat(rc, "csmol csrgf",
                                    null, "csmol",
                                    "beldetia.marvin.io.formats.mdl.MolRecordReader",
                                    "beldetia.marvin.io.formats.mdl.MolImport",
                                    "beldetia.marvin.io.formats.mdl.MolExport",
                                    null,
                                    DEFAULT_MOL_FLAGS & ~(F_MULTIPLE_RECORDS_LEGAL | F_IMPORT));
		CSRXN_OUT = new MFileFormat(rc, "csrxn",
                                    null, "csrxn",
                                    "beldetia.marvin.io.formats.mdl.MolRecordReader",
                                    "beldetia.marvin.io.formats.mdl.MolImport",
                                    "beldetia.marvin.io.formats.mdl.MolExport",
                                    null,
                                    DEFAULT_RXN_FLAGS & ~(F_MULTIPLE_RECORDS_LEGAL | F_IMPORT));
		CSSDF_OUT = new MFileFormat(rc, "cssdf",
                                    null, "cssdf t",
                                    "beldetia.marvin.io.formats.mdl.MolRecordReader",
                                    "beldetia.marvin.io.formats.mdl.MolImport",
                                    "beldetia.marvin.io.formats.mdl.MolExport",
                                    null,
                                    (DEFAULT_MOL_FLAGS | F_MIXED) & ~F_IMPORT);
		CSRDF = new MFileFormat(rc, "csrdf",
                                null, "csrdf",
                                "beldetia.marvin.io.formats.mdl.RDfileRecordReader",
                                "beldetia.marvin.io.formats.mdl.MolImport",
                                "beldetia.marvin.io.formats.mdl.MolExport",
                                "beldetia.formats.recognizer.RDfileRecognizer 11",
                                DEFAULT_MOL_FLAGS | F_REACTION | F_MIXED);
		// SMILES has priority 0, the highest of all, and SMARTS (1), CXSMILES (2) and CXSMARTS (3)
		// follow it, so the non-query forms rank ahead of the query forms.
		SMILES = new MFileFormat(rc, "smiles", "chemical/x-daylight-smiles",
                                 "smiles smi", "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
                                 "beldetia.marvin.io.formats.smiles.SmilesImport",
                                 "beldetia.marvin.io.formats.smiles.SmilesExport",
                                 "beldetia.formats.recognizer.SMILESRecognizer 0",
                                 DEFAULT_0D_FLAGS | F_REACTION | F_SINGLE_LINE);
		SMARTS = new MFileFormat(rc, "smarts", null, "smarts sma",
                                 "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
                                 "beldetia.marvin.io.formats.smiles.SmilesImport",
                                 "beldetia.marvin.io.formats.smiles.SmilesExport",
                                 "beldetia.formats.recognizer.SMILESRecognizer 1",
                                 DEFAULT_0D_FLAGS | F_REACTION | F_SINGLE_LINE);
		// The query link is one-way per field: SMILES knows SMARTS as its query format, and SMARTS
		// knows SMILES as its non-query format. Every other format returns null from both getters.
		SMILES.queryFormat = SMARTS;
		SMARTS.nonQueryFormat = SMILES;
		CXSMILES = new MFileFormat(rc, "cxsmiles", null, "cxsmiles cxsmi",
                                   "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
                                   "beldetia.marvin.io.formats.smiles.CxsmilesImport",
                                   "beldetia.marvin.io.formats.smiles.CxsmilesExport",
                                   "beldetia.formats.recognizer.SMILESRecognizer 2",
                                   DEFAULT_0D_FLAGS | F_REACTION | F_SINGLE_LINE);
		CXSMARTS = new MFileFormat(rc, "cxsmarts", null, "cxsmarts cxsma",
                                   "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
                                   "beldetia.marvin.io.formats.smiles.CxsmilesImport",
                                   "beldetia.marvin.io.formats.smiles.CxsmilesExport",
                                   "beldetia.formats.recognizer.SMILESRecognizer 3",
                                   DEFAULT_0D_FLAGS | F_REACTION | F_SINGLE_LINE);
		CXSMILES.queryFormat = CXSMARTS;
		CXSMARTS.nonQueryFormat = CXSMILES;
		CSV = new MFileFormat(rc, "csv", "chemical/x-text-csv", "csv",
                              "com.beldetia.marvin.io.formats.csv.CsvRecordReader",
                              "com.beldetia.marvin.io.formats.csv.CsvImport",
                              "com.beldetia.marvin.io.formats.csv.CsvExport",
                              "com.beldetia.marvin.io.formats.csv.CsvRecognizer 50",
                              DEFAULT_0D_FLAGS);
		ABBREVGROUP = new MFileFormat(rc, "abbrevgroup", null, "abbrevgroup",
                                      "beldetia.marvin.io.formats.SingleLineRecordReader",
                                      "beldetia.marvin.io.formats.abbrevgroup.AbbrevGroupImport",
                                      "beldetia.marvin.io.formats.abbrevgroup.AbbrevGroupExport",
                                      "beldetia.formats.recognizer.AbbrevGroupRecognizer 10",
                                      DEFAULT_0D_FLAGS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_SINGLE_LINE);
		INCHI = new MFileFormat(rc, "inchi", "chemical/x-inchi",
                                "inchi rinchi", "beldetia.marvin.io.formats.inchi.InchiRecordReader",
                                "beldetia.marvin.io.formats.inchi.InchiImport",
                                "beldetia.marvin.io.formats.inchi.InchiExport",
                                "beldetia.formats.recognizer.InchiRecognizer 10",
                                DEFAULT_0D_FLAGS | F_REACTION | F_SINGLE_LINE);
		INCHIKEY = new MFileFormat(rc, "inchikey rinchikey", null,
                                   "inchikey", null, null,
                                   "beldetia.marvin.io.formats.inchi.InchikeyExport",
                                   null, (DEFAULT_MOL_FLAGS | F_REACTION) & ~F_IMPORT);
		NAME = new MFileFormat(rc, "name", null, "name",
                               "beldetia.marvin.io.formats.SingleLineRecordReader",
                               "beldetia.marvin.io.formats.name.NameImport",
                               "beldetia.marvin.io.formats.name.NameExport",
                               "beldetia.marvin.io.formats.name.NameRecognizer 30",
                               DEFAULT_0D_FLAGS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_SINGLE_LINE);
		// "peptide:1" and "peptide:3" share priority 40 and rank ahead of the plain "peptide" at
		// 41.
		PEPTIDE_IN = new MFileFormat(rc, "peptide peptide:1 peptide:3", null, "seq",
                                     "beldetia.marvin.io.formats.SingleLineRecordReader",
                                     "beldetia.marvin.io.formats.peptide.PeptideImport",
                                     "beldetia.marvin.io.formats.peptide.PeptideExport",
                                     "beldetia.formats.recognizer.PeptideRecognizer peptide:1=40 peptide:3=40 peptide=41",
                                     (DEFAULT_0D_FLAGS | F_SINGLE_LINE) & ~F_EXPORT);
		PEPTIDE1_OUT = new MFileFormat(rc, "peptide:1", null, "seq",
                                       "beldetia.marvin.io.formats.SingleLineRecordReader",
                                       "beldetia.marvin.io.formats.peptide.PeptideImport",
                                       "beldetia.marvin.io.formats.peptide.PeptideExport",
                                       null,
                                       (DEFAULT_0D_FLAGS | F_SINGLE_LINE) & ~F_IMPORT);
		PEPTIDE3_OUT = new MFileFormat(rc, "peptide:3", null, "seq",
                                       "beldetia.marvin.io.formats.SingleLineRecordReader",
                                       "beldetia.marvin.io.formats.peptide.PeptideImport",
                                       "beldetia.marvin.io.formats.peptide.PeptideExport",
                                       null,
                                       (DEFAULT_0D_FLAGS | F_SINGLE_LINE) & ~F_IMPORT);
		// RNA and DNA have the same recognizer class and priority but no export module, and
		// F_EXPORT is cleared to match.
		RNA = new MFileFormat(rc, "rna", null, "rna",
                              "beldetia.marvin.io.formats.SingleLineRecordReader",
                              "beldetia.marvin.io.formats.NucleicAcidImport",
                              null,
                              "beldetia.formats.recognizer.NucleicAcidRecognizer 10",
                              (DEFAULT_0D_FLAGS | F_SINGLE_LINE) & ~F_EXPORT);
		DNA = new MFileFormat(rc, "dna", null, "dna",
                              "beldetia.marvin.io.formats.SingleLineRecordReader",
                              "beldetia.marvin.io.formats.NucleicAcidImport",
                              null,
                              "beldetia.formats.recognizer.NucleicAcidRecognizer 10",
                              (DEFAULT_0D_FLAGS | F_SINGLE_LINE) & ~F_EXPORT);
		XYZ = new MFileFormat(rc, "xyz", "chemical/x-xyz", "xyz",
                              "beldetia.marvin.io.formats.xyz.XYZRecordReader",
                              "beldetia.marvin.io.formats.xyz.XYZImport",
                              "beldetia.marvin.io.formats.xyz.XYZExport",
                              "beldetia.formats.recognizer.XYZRecognizer 10",
                              DEFAULT_MOL_FLAGS | F_MULTIPLE_RECORDS_LEGAL);
		GAUSSIAN_CUBE = new MFileFormat(rc, "cube", "chemical/x-gaussian-cube",
                                        "cube cub", "beldetia.marvin.io.formats.gaussian.CubeRecordReader",
                                        "beldetia.marvin.io.formats.gaussian.CubeImport",
                                        "beldetia.marvin.io.formats.gaussian.CubeExport",
                                        "beldetia.formats.recognizer.CubeRecognizer 10",
                                        DEFAULT_MOL_FLAGS & ~F_MULTIPLE_RECORDS_LEGAL);
		GAUSSIAN_INPUT = new MFileFormat(rc, "gjf", "chemical/x-gaussian-input",
                                         "gjf com", null, null, "beldetia.marvin.io.formats.gaussian.GjfExport",
                                         null, DEFAULT_MOL_FLAGS & ~F_IMPORT);
		GAUSSIAN_INPUTZ = new MFileFormat(rc, "gjfz", "chemical/x-gaussian-input",
                                         "gjfz", null, null, "beldetia.marvin.io.formats.gaussian.GjfZExport",
                                         null, DEFAULT_MOL_FLAGS & ~F_IMPORT);
		GAUSSIAN_OUTPUT = new MFileFormat(rc, "gout", "chemical/x-gaussian-output",
                                          "log out gout", "beldetia.marvin.io.formats.gaussian.GoutRecordReader",
                                          "beldetia.marvin.io.formats.gaussian.GoutImport", null,
                                          "beldetia.formats.recognizer.GoutRecognizer 20",
                                          DEFAULT_MOL_FLAGS & ~F_EXPORT);
		SYBYLMOL = new MFileFormat(rc, "sybyl", null, "mol sybyl syb",
                                   "beldetia.marvin.io.formats.tripos.SybylRecordReader",
                                   "beldetia.marvin.io.formats.tripos.SybylImport",
                                   "beldetia.marvin.io.formats.tripos.SybylExport",
                                   "beldetia.formats.recognizer.SybylRecognizer 10",
                                   DEFAULT_MOL_FLAGS);
		MOL2 = new MFileFormat(rc, "mol2", "chemical/x-mol2", "mol2",
                               "beldetia.marvin.io.formats.tripos.Mol2RecordReader",
                               "beldetia.marvin.io.formats.tripos.Mol2Import",
                               "beldetia.marvin.io.formats.tripos.Mol2Export",
                               "beldetia.formats.recognizer.Mol2Recognizer 10",
                               DEFAULT_MOL_FLAGS);
		PDB = new MFileFormat(rc, "pdb", "chemical/x-pdb", "pdb",
                              "beldetia.marvin.io.formats.pdb.PDBRecordReader",
                              "beldetia.marvin.io.formats.pdb.PDBImport",
                              "beldetia.marvin.io.formats.pdb.PDBExport",
                              "beldetia.formats.recognizer.PDBRecognizer 10",
                              DEFAULT_MOL_FLAGS);

		// binaries
		GZIP = new MFileFormat(rc, "gzip", "application/x-gzip", "gz",
                               "beldetia.marvin.io.formats.GzipRecordReader",
                               "beldetia.marvin.io.formats.GzipImport",
                               "beldetia.marvin.io.formats.GzipExport",
                               null, F_BINARY | F_IMPORT | F_EXPORT | F_ARCHIVE);
		BASE64 = new MFileFormat(rc, "base64", null, "b64 base64",
                                 "beldetia.marvin.io.formats.base64.Base64RecordReader",
                                 "beldetia.marvin.io.formats.base64.Base64Import",
                                 "beldetia.marvin.io.formats.base64.Base64Export",
                                 "beldetia.formats.recognizer.Base64Recognizer 50",
                                 F_ARCHIVE | F_IMPORT | F_EXPORT);

		// images
		AWT_IMAGE = new MFileFormat(rc, "image", null,
                                    null, null, null,
                                    "beldetia.marvin.io.image.exporter.ImageExport",
                                    null, (DEFAULT_IMAGE_FLAGS & ~F_BINARY) | F_OBJECT);
		JPEG = new MFileFormat(rc, "jpeg", "image/jpeg", "jpg jpeg",
                               "beldetia.marvin.io.image.recordreader.ImageRecordReader",
                               "beldetia.marvin.io.image.importer.JpegImport",
                               "beldetia.marvin.io.image.exporter.JpegExport",
                               null, DEFAULT_IMAGE_FLAGS);
		PNG = new MFileFormat(rc, "png", "image/png", "png",
                              "beldetia.marvin.io.image.recordreader.ImageRecordReader",
                              "beldetia.marvin.io.image.importer.PngImport",
                              "beldetia.marvin.io.image.exporter.PngExport",
                              null, DEFAULT_IMAGE_FLAGS);
		MSBMP = new MFileFormat(rc, "msbmp", "image/x-ms-bmp", "bmp",
                                null, null,
                                "beldetia.marvin.io.image.exporter.MsbmpExport",
                                null, DEFAULT_IMAGE_FLAGS);
		// SVG reuses the CML recognizer at priority 10, the same value as CML, and clears F_BINARY
		// because SVG is text.
		SVG = new MFileFormat(rc, "svg", "image/svg+xml", "svg svgz",
                              "beldetia.marvin.io.image.recordreader.ImageRecordReader",
                              "beldetia.marvin.io.image.importer.SvgImport",
                              "beldetia.marvin.io.formats.vectgraphics.SvgExport",
                              "beldetia.formats.recognizer.CMLRecognizer 10",
                              (DEFAULT_IMAGE_FLAGS & ~F_BINARY) | F_XML);
		EPS = new MFileFormat(rc, "eps", "image/x-eps", "eps ps",
                              null, null,
                              "beldetia.marvin.io.formats.vectgraphics.EpsExport",
                              null, DEFAULT_IMAGE_FLAGS);
		TIFF = new MFileFormat(rc, "tiff", "image/tiff", "tif tiff", 
                               null, null,
                               "beldetia.marvin.io.image.exporter.TiffExport", 
                               null, DEFAULT_IMAGE_FLAGS);
		
		//PDF specific format flags are different
		PDF = new MFileFormat(rc, "pdf", "application/pdf", "pdf",
                              "beldetia.marvin.io.formats.d2s.D2SRecordReader",
                              "beldetia.marvin.io.formats.d2s.D2SImport",
                              "beldetia.marvin.io.formats.vectgraphics.PdfExport",
                              null, DEFAULT_0D_FLAGS | F_BINARY | F_REACTION);
		EMF = new MFileFormat(rc, "emf", "image/emf", "emf",
                              null, null,
                              "beldetia.marvin.io.formats.vectgraphics.EmfExport",
                              null, DEFAULT_IMAGE_FLAGS);

		// other
		POVRAY = new MFileFormat(rc, "pov", null, "pov",
                                 null, null,
                                 "beldetia.marvin.io.formats.PovExport",
                                 null, DEFAULT_IMAGE_FLAGS & ~F_IMAGE);
		// OSRA removes F_RECOGNIZER from its flags and passes no recognizer, so it is never picked
		// by content recognition.
		OSRA = new MFileFormat(rc, "osraimage", null,
                               "pdf ps gif bmp",
                               "beldetia.marvin.io.image.recordreader.ImageRecordReader",
                               "beldetia.marvin.io.image.importer.ImageImportModule",
                               null, null, DEFAULT_IMAGE_FLAGS & ~(F_EXPORT | F_RECOGNIZER));

		// cdx, cdxml
		CDX = new MFileFormat(rc, "cdx", "chemical/chemdraw", "cdx",
                              "beldetia.marvin.io.formats.cdx.CDXRecordReader",
                              "beldetia.marvin.io.formats.cdx.CDXImport",
                              "beldetia.marvin.io.formats.cdx.CDXExport",
                              "beldetia.formats.recognizer.CDXRecognizer 10",
                              F_BINARY | F_IMPORT | F_EXPORT | F_RECOGNIZER | F_MOLECULE | F_REACTION | F_COORDS);
		CDXML = new MFileFormat(rc, "cdxml", "chemical/x-cdxml", "cdxml",
                                "beldetia.marvin.io.formats.cdxml.CDXMLRecordReader",
                                "beldetia.marvin.io.formats.cdxml.CDXMLImport",
                                null,
                                "beldetia.formats.recognizer.CDXMLRecognizer 10",
                                F_IMPORT | F_MOLECULE | F_REACTION | F_COORDS | F_XML);

		// d2s
		D2S = new MFileFormat(rc, "d2s", null,
                              "doc docx odt ppt pptx xls xlsx htm html xhtml xml xml.bz2 xml.xz",
                              "beldetia.marvin.io.formats.d2s.D2SRecordReader",
                              "beldetia.marvin.io.formats.d2s.D2SImport",
                              null,
                              null,
                              DEFAULT_0D_FLAGS & ~F_EXPORT);

		// fasta
		FASTA = new MFileFormat(rc, "fasta", "chemical/seq-aa-fasta", "fas fasta fna ffn faa frn fa fsa seq",
								"beldetia.marvin.io.formats.fasta.FastaRecordReader",
								"beldetia.marvin.io.formats.fasta.FastaImport",
								null, "beldetia.formats.recognizer.FastaRecognizer 10",
								DEFAULT_MOL_FLAGS & ~F_EXPORT);
		FASTA_DNA = new MFileFormat(rc, "fasta:dna", "chemical/seq-na-fasta", "fas fasta fna ffn fa fsa seq",
									"beldetia.marvin.io.formats.fasta.FastaRecordReader",
									"beldetia.marvin.io.formats.fasta.FastaImport",
									null, null, DEFAULT_MOL_FLAGS & ~F_EXPORT);
		FASTA_RNA = new MFileFormat(rc, "fasta:rna", "chemical/seq-na-fasta", "fas fasta fna ffn frn fa fsa seq",
									"beldetia.marvin.io.formats.fasta.FastaRecordReader",
									"beldetia.marvin.io.formats.fasta.FastaImport",
									null, null, DEFAULT_MOL_FLAGS & ~F_EXPORT);
		FASTA_PEPTIDE = new MFileFormat(rc, "fasta:peptide", "chemical/seq-aa-fasta", "fas fasta faa fa fsa seq",
										"beldetia.marvin.io.formats.fasta.FastaRecordReader",
										"beldetia.marvin.io.formats.fasta.FastaImport",
										null, null, DEFAULT_MOL_FLAGS & ~F_EXPORT);

		//SKC
        SKC = new MFileFormat("SKC File Format", "skc", "chemical/x-mdl-isis",
                              "skc", "beldetia.marvin.io.formats.skc.SkcRecordReader",
                              "beldetia.marvin.io.formats.skc.SkcImportModule",
                              "beldetia.marvin.io.formats.skc.SkcExport",
                              "beldetia.formats.recognizer.SKCRecognizer 10",
                              F_BINARY | F_IMPORT | F_EXPORT | F_MOLECULE | F_REACTION | F_COORDS);
		//VMN
		VMN = new MFileFormat("VMN File Format", "vmn", "chemical/x-darc",
                              "vmn", "com.beldetia.marvin.io.formats.vmn.VmnRecordReader",
                              "com.beldetia.marvin.io.formats.vmn.VmnImport",
                              "com.beldetia.marvin.io.formats.vmn.VmnExport",
                              "beldetia.formats.recognizer.VmnRecognizer 10",
                              F_BINARY | F_IMPORT | F_EXPORT | F_MOLECULE | F_REACTION | F_COORDS);
		//ACC
        ACCORD = new MFileFormat("Accord file format", "accord", null,
                                 "acc", "beldetia.marvin.io.formats.SingleLineRecordReader",
                                 "beldetia.marvin.io.formats.accord.AccordImportModule",
                                 null,
                                 null,
                                 F_BINARY | F_IMPORT | F_MOLECULE | F_COORDS);
	}

}
