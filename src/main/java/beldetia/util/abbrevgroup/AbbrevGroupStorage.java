package beldetia.util.abbrevgroup;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.formats.dictionaries.AminoAcidDictionary;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.DotfileUtil;
import beldetia.util.storage.PreloadableStorage;
import beldetia.util.storage.Storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Accessor for Marvin abbreviation group files.
 *
 */
public class AbbrevGroupStorage extends PreloadableStorage<String, AbbrevGroup>
{
	private String defaultFilePath;
	private List<String> customFiles = new ArrayList<String>();
	public static final String DEFAULT_FILE_PATH = "/beldetia/util/abbrevgroup/default.abbrevgroup";
	/**
	 * A relative name resolved by DotfileUtil, not an absolute path.
	 */
	private final String USERFILEPATH = "user.abbrevgroup";
	private File userFile = null;
	private int dimension = 2;
	private boolean userAbbreviationsAllowed = true;
	private WeakReference<HashMap<String, AbbrevGroup>> otherNamesMapping = null;
	
	// set the paths
	public AbbrevGroupStorage()
	{
		defaultFilePath = DEFAULT_FILE_PATH;
		userFile = DotfileUtil.getDotFile(USERFILEPATH); 
	}
	
	public AbbrevGroupStorage(String defaultFilePath)
	{
		this.defaultFilePath = defaultFilePath;
		userFile = DotfileUtil.getDotFile(USERFILEPATH); 
	}
	
	public synchronized void prepareLoading()
	{
		// Order of submission: default file, amino acids, custom files, then the user file, so
		// later sources may override earlier keys.
		submitTask(createTask(defaultFilePath));
		submitTask(createTaskForAminoAcid());
		for (String path : customFiles)
		{
			submitTask(createTask(path));			
		}
		// The existence check happens when loading is prepared, so a user file created later is
		// ignored until the next prepareLoading.
		if (userFile.exists() && userAbbreviationsAllowed)
		{
			submitTask(createTask(userFile.getAbsolutePath()));
		}
	}
	
	public void addCustomFile(String path)
	{
		customFiles.add(path);
	}

	/**
	 * Get the dimension of the molecules represented in this storage
	 * @return the dimension, 2 or 3
	 */
	public int getDimension()
	{
		return dimension;
	}

	/**
	 * Set the dimension of the molecules represented in this storage
	 * @param dim 2 or 3
	 * @throws IllegalArgumentException if <tt>dim</tt> is not 2 or 3
	 */
	public void setDimension(int dim)
	{
		if (dim != 2 && dim != 3)
		{
			throw new IllegalArgumentException("Dimension can be 2 or 3 only.");
		}
		this.dimension = dim;
	}

	/**
	 * Return whether the user file is considered by this storage
	 * @return true, if the user abbreviations were read from
	 */
	public boolean isUserAbbreviationsAllowed()
	{
		return userAbbreviationsAllowed;
	}
	
	/**
	 * Set whether the user abbreviations are read from
	 * @param isAllowed
	 */
	public void setUserAbbreviationsAllowed(boolean isAllowed)
	{
		userAbbreviationsAllowed = isAllowed;
	}

	/**
	 * Add the provided molecule's sgroups to the storage.
	 * @param mol a molecule that contains one or more substrate sgroups
	 */
	public void addMolecule(Molecule mol)
	{
		int n = mol.getSgroupCount();
		String name = "";
		Molecule m = mol;
		if (n != 0)
		{
			// The input is cloned so creating Sgroup molecules cannot change the caller's
			// molecule.
			m = mol.clone();
		}
		else
		{
			// With no Sgroups, the molecule is stored only if it has an "abbreviation" property.
			if ((name = MPropHandler.convertToString(mol.properties(), "abbreviation")) != null)
			{
				putRecord(name, new AbbrevGroup(name, mol, dimension));
			}
		}

		for(int i = 0; i < n; ++i)
		{
			Sgroup sg = m.getSgroup(i);

			String s = sg.getSubscript();
			// Sgroups without a subscript have no key and are skipped.
			if (s != null && !s.isEmpty())
			{
				putRecord(s, new AbbrevGroup(s, sg.createMolecule(), dimension));
			}
		}
	}
	
	/**
	 * Get a list of abbreviations managed by this storage, containing both the priorName and the otherName values
	 * @return the list of abbreviations, with the sorted priorNames first
	 */
	public List<String> getAbbreviationNames()
	{
		List<String> names = new ArrayList<String>(getKeys());
		Collections.sort(names, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2)
			{
				return o1.compareToIgnoreCase(o2);
			}
		});
		// Alternate names are appended unsorted after the sorted keys and may duplicate them.
		names.addAll(getOtherNamesMapping().keySet());
		return Collections.unmodifiableList(names);
	}

	/**
	 * Get the alternate abbrev names, which can be used to get molecule data, with their groups
	 * @return the map from alternate name to group
	 * @see AbbrevGroupStorage#getAbbrevGroup(String)
	 */
	private HashMap<String, AbbrevGroup> getOtherNamesMapping()
	{
		// The weakly held map is rebuilt after garbage collection; a local reference keeps it
		// alive while it is used.
		HashMap<String, AbbrevGroup> map = otherNamesMapping == null ? null : otherNamesMapping.get();
		while (map == null) {
			// The cached map does not pick up records added after it was built.
			otherNamesMapping = buildOtherNamesMapping();
			map = otherNamesMapping.get();
		}
		return map;
	}

	private WeakReference<HashMap<String, AbbrevGroup>> buildOtherNamesMapping()
	{
		HashMap<String, AbbrevGroup> groups = new HashMap<String, AbbrevGroup>();
		for (AbbrevGroup g : getRecords())
		{
			if (g.getOtherName() != null)
			{
				groups.put(g.getOtherName(), g);
			}
		}
		return new WeakReference<HashMap<String,AbbrevGroup>>(groups);
	}

	/**
	 * Get the abbreviation group (molecule) for of the abbreviation.
	 * Note: accessing by the alternate name is slower than accessing using the priorName (real key)
	 * @param name the abbreviation or its alternate name
	 * @return a copy of the molecule
	 */
	public Molecule getAbbrevGroup(String name)
	{
		AbbrevGroup group = getRecord(name);
		if (group == null)
		{
			group = getOtherNamesMapping().get(name);
		}
		if (group == null)
		{
			return null;
		}

		Molecule mol = group.getMolecule();
		if (mol != null && mol.getDim() != dimension)
		{
			// Groups made from molecules are not cleaned in AbbrevGroup, so the dimension is
			// checked again here.
			Cleaner.clean(mol, dimension, null);
		}
		return mol;
	}

	@Override
	protected int measureWork()
	{
		// Counting lines is only useful for progress reporting, so the work is skipped without
		// listeners.
		if (!hasListeners())
		{
			return 0;
		}
		int structureCount = 0;
		BufferedReader r = null;
		InputStream stream = null;
		try
		{
			stream = getStreamFor(defaultFilePath);
			if (stream != null)
			{
				r = new BufferedReader(new InputStreamReader(stream));
				// Each line is one record, so line count estimates structure count; amino acids
				// are not counted.
				structureCount += calculateLineCount(r);
			}
			for (String customFile : customFiles)
			{
				if (customFile != null && !customFile.isEmpty())
				{
					stream = getStreamFor(customFile);
					if (stream != null)
					{
						r = new BufferedReader(new InputStreamReader(stream));
						structureCount += calculateLineCount(r);						
					}
				}
			}
			if (userAbbreviationsAllowed && userFile.exists())
			{
				r = new BufferedReader(new InputStreamReader(userFile.toURI().toURL().openStream()));
				structureCount += calculateLineCount(r);
			}
		}
		catch (IOException e)
		{
			// if there is an error while loading the file,
			// it will be noticed when the preloading will load the very same file...
		}
		return structureCount;
	}

	@Override
	protected ExecutorService getDefaultExecutor()
	{
		// One thread loads the tasks in the order they were submitted.
		return Executors.newSingleThreadExecutor();
	}

	/**
	 * Get the stream to the file specified by <tt>path</tt>
	 * @param path the path to the file
	 * @return the stream
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	private InputStream getStreamFor(String path) throws IOException, MalformedURLException
	{
		InputStream stream = BasicEnvironment.getResourceAsStream(getClass(), path);
		if (stream == null)
		{
			// try if the path is actually a file
			stream = new File(path).toURI().toURL().openStream();
		}
		return stream;
	}
	
	private List<String> load(String path) throws IOException
	{
		BufferedReader reader = null;
		try
		{
			InputStream stream = getStreamFor(path);
			if (stream == null)
			{
				return null;
			}
			reader = new BufferedReader(new InputStreamReader(stream));
			List<String> lines = new ArrayList<String>();
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				lines.add(line);
			}
			// Closing here and again in finally is harmless because BufferedReader.close can be
			// repeated.
			reader.close();
			return lines;
		}
		finally
		{
			if (reader != null)
			{
				reader.close();
			}
		}
	}
	
	private PreloadTask createTask(final String path)
	{
		return new PreloadTask()
		{
			@Override
			protected List<Entry> runImpl()
			{
				List<Entry> entries = new ArrayList<Entry>();
				try
				{
					// load returns null only when no stream is found, which would throw a
					// NullPointerException here.
					for (String s : load(path))
					{
						AbbrevGroup group = new AbbrevGroup(s, dimension);
						Entry e = new Entry(group.getPriorName(), group);
						entries.add(e);
					}
					return entries;
				}
				catch (IOException e)
				{
					// An unreadable file contributes no entries instead of stopping the other
					// tasks.
					return null;
				}
			}
		};
	}

	private PreloadTask createTaskForAminoAcid()
	{
		return new PreloadTask()
		{
			@Override
			protected List<Entry> runImpl()
			{
				List<Entry> entries = new ArrayList<Entry>();
				AminoAcidDictionary aad = Dictionaries.getAminoAcidDictionary(true);
				for (String key : aad.getAminoAcidMolecules(false).keySet())
				{
					SuperatomSgroup ss = aad.get(key);
					AbbrevGroup group = new AbbrevGroup(ss.getParentMolecule().getName(), ss.createMolecule(), dimension);
					Entry e = new Entry(group.getPriorName(), group);
					entries.add(e);
				}
				return entries;
			}
		};
	}

	private int calculateLineCount(Reader r)
	{
		try
		{
			LineNumberReader lnr = new LineNumberReader(r);
			// Skipping to the end makes the reader count every line terminator; an error returns
			// -1, which lowers the total.
			lnr.skip(Long.MAX_VALUE);
			return lnr.getLineNumber();
		}
		catch (IOException e)
		{
			return -1;
		}
	}

	/**
	 * Set the user file of this storage (only used for testing)
	 * @param f the file to use as user file
	 */
	/*package*/ void setUserFileForTesting(File f)
	{
		userFile = f;
	}
}
