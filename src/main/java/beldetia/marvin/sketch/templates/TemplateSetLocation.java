/*
 * Represents a named source of templates, which is a path or URL, or a dictionary when the path is
 * empty, and builds its TemplateSet lazily through the nested loader. The loader resolves a path
 * in order: as an absolute URL, then as a classpath or codebase resource, then as a dot file that
 * it creates if it is missing. For file URLs the loader walks directories recursively, keeping
 * subdirectories and files with a known molecule extension. Static helpers read templates from a
 * URL or a string, choosing the csmol or mrv parser by suffix. compareTo orders locations by
 * index, puts unindexed ones last and breaks ties by name.
 */
package beldetia.marvin.sketch.templates;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateSetLocation implements Comparable<TemplateSetLocation> {
	private static final Logger LOG = LoggerFactory.getLogger(TemplateSetLocation.class);

	/**
	 * -1 means no index was assigned, and compareTo sorts such locations after every indexed one.
	 */
	private int index = -1;
	private String name;
	private String location;
    /**
     * Never null, because setDictionary rejects null. An empty location with a non-empty
     * dictionary makes the loader treat the set as dictionary-based.
     */
    private String dictionary = "";
    private int behaviour = 0;
	/**
	 * Built on the first getTemplateSet call. isValidTemplateSet resets it to null.
	 */
	private TemplateSet templateSet = null;
	private boolean editable = false;
	/**
	 * These are the extensions that isKnownFormat accepts: the library's molfile formats plus "t",
	 * which importTemplates parses as csmol.
	 */
	private static ArrayList<String> knownMoleculeExtensions = new ArrayList<String>(Arrays.asList(MFileFormatUtil
			.getMolfileFormats()));

	static {
		knownMoleculeExtensions.add("t");
	}

    public TemplateSetLocation(String name, String location, String dictionary) {
		this(name, location, dictionary, false);
	}

    public TemplateSetLocation(String name, String location, String dictionary, boolean editable) {
        this(name, location, dictionary, editable, 0);
    }

    public TemplateSetLocation(String name, String location, String dictionary, boolean editable, int behaviour) {
        setDictionary(dictionary);
		this.name = name;
		this.location = location;
		this.editable = editable;
		this.behaviour = behaviour;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}


	/**
	 * Creates a list of the templates found in the given file.
	 *
	 * @param path
	 *            template file encoded as url
	 * @return list of templates
	 */
	public static ArrayList<Template> importTemplates(String path, int maxCount, int behaviour) 
        throws TemplateIOException {
		// Templates added before an IOException stay in this list, so the caller may get a partial
		// or empty result.
		ArrayList<Template> mols = new ArrayList<Template>();
		try {
			URL url = TemplateSetLoader.getURL(path);
			if (url == null) {
				return mols;
			}
			
			// The suffix picks the parser: ".csmol" or ".t" uses csmol, ".mrv" or a name ending in
			// "mytemplates" (the dot file save writes) uses mrv, and anything else is left to
			// MolImporter's own format detection.
			if (path.endsWith(".csmol") || path.endsWith(".t")) {
			    readMoleculeStream("csmol", maxCount, mols, url, behaviour);
			} else if (path.endsWith(".mrv") || path.endsWith("mytemplates")) {
	            readMoleculeStream("mrv", maxCount, mols, url, behaviour);
			} else {
                readMoleculeStream(maxCount, mols, url, behaviour);
            }
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mols;
	}

    private static void readMoleculeStream(String format, int maxCount, ArrayList<Template> mols,
        URL url, int behaviour) throws IOException {
        MRecordImporter importer;
        Molecule mol;
        int i = 0;
        InputStream is = url.openStream();
        try {
            // If the stream is not readable as the given format, it is closed and nothing is
            // added.
            importer = new MRecordImporter(new MolInputStream(is, format), null);
            mol = null;
        } catch (MolFormatException ex) {
            is.close();
            return;
        }
        try {
            // Reading stops at end of input, when readMol returns null, or once maxCount templates
            // have been added.
            while (i < maxCount) {
                try {
                    mol = importer.readMol(null);
                } catch (MRecordParseException e) {
                    e.printStackTrace();
                }
                if (mol == null) {
                    break;
                }
                mols.add(Template.createTemplate(mol, behaviour));
                i++;
            }
        } finally {
            is.close();
        }
    }

    private static void readMoleculeStream(int maxCount, ArrayList<Template> mols, URL url,
            int behaviour) throws IOException {
        MolImporter importer = new MolImporter(url.openStream());
        Molecule mol;
        // read() runs before the count check, so at the limit one more molecule is read and
        // dropped; with maxCount 2, the third molecule is read and then the loop ends.
        for (int i = 0; (mol = importer.read()) != null && i < maxCount; i++) {
            mols.add(Template.createTemplate(mol, behaviour));
        }
        importer.close();
    }

    public static ArrayList<Template> convertToTemplates(String molString, int behaviour) 
        throws TemplateIOException {
        ArrayList<Template> mols = new ArrayList<Template>();
        // An empty string gives an empty list without any parsing.
        if ("".equals(molString))
            return mols;

        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(molString.getBytes());
            MolInputStream mis = new MolInputStream(inputStream, null, null, null);
            String options = "Xsg,S";
            MRecordImporter importer = new MRecordImporter(mis, options);
            MDocument mDocument;
            while ((mDocument = importer.readDoc()) != null) {
				// Only the main molecule graph of each document becomes a template.
				Molecule m = (Molecule) mDocument.getMainMoleculeGraph();
                mols.add(Template.createTemplate(m, behaviour));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MRecordParseException re) {
            re.printStackTrace();
        }
        return mols;
    }

	/**
	 * Rebuilds the URL as protocol plus the path normalised by File, dropping the host. For
	 * example, "file:/tmp/sets/" gives "file:/tmp/sets" on a Unix-style system. A malformed URL
	 * gives "".
	 */
	public static String getValidPath(String path) {
		try {
			URL url = new URL(path);
			File f = new File(url.getFile());
			return url.getProtocol() + ":" + f.getPath();
		} catch (MalformedURLException e) {
			return "";
		}
	}

	public TemplateSet getTemplateSet() {
		// The first call loads the set and may throw TemplateIOException. editable is copied only
		// here, so a later setEditable does not reach an already built set.
		if (templateSet == null) {
			createTemplateSet();
			templateSet.setEditable(editable);
		}
		return templateSet;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isValidTemplateSet() {
		// Building the loader resolves the path, which can create an empty dot file when nothing
		// else matches. templateSet is then cleared, discarding any set built earlier, so the next
		// getTemplateSet loads from scratch.
		initTemplateSet();
        TemplateSetLoader loader = new TemplateSetLoader(location, dictionary, behaviour);
        boolean b = loader.isValidURLorDictionary();
        templateSet = null;

        return b;
	}

	private void createTemplateSet() {
        TemplateSetLoader loader = new TemplateSetLoader(location, dictionary, behaviour);
        // Before throwing, templateSet is filled with an empty factory-built set, so a later
        // getTemplateSet returns that set instead of retrying.
        if (!loader.isValidURLorDictionary()) {
            initTemplateSet();
			throw new TemplateIOException("Error reading template set location: " + location);
		}
		loader.load();
		templateSet = loader.getSet();
        // Overrides the name that load derived from the file or URL with this location's name; the
        // location load recorded is kept.
        templateSet.setName(name);
	}

	private void initTemplateSet() {
		if (templateSet == null) {
            templateSet = TemplateSetFactory.createTemplateSet(location, dictionary, behaviour);
            templateSet.setName(name);
			templateSet.setLocation(location);
		}
	}

	public void setTemplates(ArrayList<Template> templates) {
		// Ignored unless the location is editable. The templates replace those of a set built by
		// the factory, without reading the location.
		if (!editable) {
			return;
		}
		initTemplateSet();
		templateSet.setTemplates(templates);
	}


	public void save() throws IOException {
        // Does nothing unless editable. Otherwise all templates are written as MRV to the
        // "marvin.mytemplates" dot file, whatever this location points to, and the set is loaded
        // first if needed.
        if (!editable) {
            return;
        }

        OutputStream os = DotfileUtil.create("marvin.mytemplates");
        
        TemplateSet set = getTemplateSet();
        MolExporter molExporter = new MolExporter(os, "mrv");
        for (Template t : set.getTemplates()) {
            molExporter.write(t.getMolecule());
        }
        molExporter.close();                
        os.close();
	}

	/**
	 * Resolves a location to a URL in its constructor and fills the TemplateSet in load.
	 */
	private static class TemplateSetLoader {
		private URL url;
		private TemplateSet set;
        private boolean isDictionary = false;

        TemplateSetLoader(String path, String dictionary, int behaviour) {                                     
            // Dictionary mode has no URL. Otherwise URL resolution may still leave url null, which
            // makes the location invalid unless it is in dictionary mode.
            if (path.equals("") && !dictionary.equals("")) {
                isDictionary = true;
                url = null;
            } else {
                url = getURL(path);
                isDictionary = false;
            }
            
            set = TemplateSetFactory.createTemplateSet(path, dictionary, behaviour);
        }

		public TemplateSet getSet() {
			return set;
		}

		/**
		 * A well-formed absolute URL is accepted unchecked. Other paths try a resource (for HTTP,
		 * only 200–399 responses count), then fall back to a dot file. For example, "sets/ring.t"
		 * is first looked up as "/sets/ring.t" on the classpath.
		 */
		private static URL getURL(String path) {
            URL url;
			try {
				url = new URL(path);
			} catch (MalformedURLException e) {
				url = getResourceURL(path);
				if (url != null) {
					try {
						URLConnection conn = url.openConnection();
						if (conn instanceof HttpURLConnection) {
							int responseCode = ((HttpURLConnection)conn).getResponseCode();
							if (responseCode >= 400 || responseCode <= 199) {
								url = null;
							}
						}						
					} catch (IOException e1) {
						url = null;
					}
				}
                if (url == null) {
                    url = getDotFileURL(path);
                }
			}
			return url;
		}

		private static URL getResourceURL(String path) {
			URL url = null;
			// The leading slash makes the classpath lookup absolute instead of relative to this
			// class's package. The codebase lookup strips it so the path resolves under the
			// codebase; "a/b.mrv" becomes resource "/a/b.mrv" or codebase URL "a/b.mrv".
			url = TemplateSetLoader.class.getResource(path.startsWith("/") ? path : "/".concat(path));
			if (url == null) {
				URL codebase = BasicEnvironment.getCodeBase();
				if (codebase != null) {
					try {
						url = new URL(codebase, path.startsWith("/") ? path.substring(1) : path);
					} catch (MalformedURLException e) {
					}
				}
			}
			return url;
		}

		/**
		 * An existing dot file gives its URL. A missing one is created empty together with its
		 * parent directories, and a failure there throws TemplateIOException.
		 */
		private static URL getDotFileURL(String path) {
            File file = DotfileUtil.getDotFile(path);
            if (file.exists()) {
                try {
                    return file.toURI().toURL();
                } catch (MalformedURLException e) {
                    LOG.warn("URL creation from file name failed", e);
                    return null;
                }
            } else {
                try {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    return file.toURI().toURL();
                } catch (MalformedURLException e) {
                    String msg = String.format("Cannot make URL from: %s \n%s", file, e.getMessage());
                    throw new TemplateIOException(e, msg);
                } catch (IOException e) {
                    String msg = String.format("Cannot create file: %s \n%s", file, e.getMessage());
                    throw new TemplateIOException(e, msg);
                }
            }
		}

        public boolean isValidURLorDictionary() {
            return url != null || isDictionary;
        }

		public boolean isValidURL() {
			return url != null;
		}

		/**
		 * In dictionary mode there is nothing to load. File URLs are walked now, while other URLs
		 * only record name and location, and templates are read later from that location.
		 */
		public void load() {
			if (!isValidURL())
				return;
			if (url.getProtocol().equals("file")) {
				File f;
				try {
					// toURI fails on unescaped characters; "file:/my dir/x.t" has a space, so it
					// falls back to File("/my dir/x.t").
					f = new File(url.toURI());
				} catch (URISyntaxException | IllegalArgumentException e) {
					f = new File(url.getFile());
				}
				processFile(f, set);
			} else {
				set.setName(url.getFile());
				set.setLocation(url.toString());
			}
		}

		private boolean processFile(File file, TemplateSet templateSet) {
			// A directory becomes a container of subsets. Each child gets a new set built from the
			// outer set's identifier, dictionary and behaviour. It is kept if it is a listable
			// directory or a file with a known extension.
			if (file.isDirectory()) {
				templateSet.setName(file.getName());
				templateSet.setLocation(url.getProtocol() + ":" + file.getPath());
				templateSet.setContainsTemplates(false);
				ArrayList<TemplateSet> templateSets = new ArrayList<TemplateSet>();
				templateSet.setTemplateSets(templateSets);
				File[] files = file.listFiles();
				// listFiles returns null for an unreadable directory. The caller then drops it; at
				// top level, load ignores the result and the set stays an empty container.
				if (files == null) {
					LOG.error("Problem with dir '{}'; readable = '{}'", file, file.canRead());
					return false;
				}
				for (File f : files) {
					TemplateSet newSet = TemplateSetFactory.createTemplateSet(set.getIdentifier(),
                        set.getDictionary(), set.getBehaviour());
					if (processFile(f, newSet)) {
						templateSets.add(newSet);
					}
				}
				return true;
			} else {
				templateSet.setName(file.getName());
				templateSet.setLocation(url.getProtocol() + ":" + file.getPath());
				return isKnownFormat(file);
			}
		}
	}

	/**
	 * Takes the text after the last dot of the whole path, case-sensitively. "rings.mrv" gives
	 * "mrv", and a path with no dot is rejected.
	 */
	private static boolean isKnownFormat(File f) {
		int extIndex = f.getPath().lastIndexOf(".");
		return (extIndex != -1) && knownMoleculeExtensions.contains(f.getPath().substring(extIndex + 1));
	}

	@Override
	public int compareTo(TemplateSetLocation o) {
		int i;
		if (index == o.index) {
			i = getName().compareTo(o.getName());
		} else {
			// For example, index -1 against 3 gives 1, so the unindexed location sorts later, and
			// 2 against 5 gives -3. Equal indices, including both -1, are compared by name.
			i = (index == -1) ? 1 : ((o.index == -1) ? -1 : (index - o.index));
		}
		return i;
	}

    public String getDictionary() {
        return dictionary;
    }

    public void setDictionary(String dictionary) {
        if (null == dictionary) {
            throw new IllegalArgumentException("Null dictionary not allowed");
        }
        
        this.dictionary = dictionary;
    }
}
