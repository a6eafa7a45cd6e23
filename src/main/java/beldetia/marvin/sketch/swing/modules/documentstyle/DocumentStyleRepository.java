package beldetia.marvin.sketch.swing.modules.documentstyle;

import beldetia.marvin.paint.internal.converters.CCUnitToPtConverter;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the built-in and custom rendering styles.
 * Custom styles are read from the directory passed to the constructor: a file called styles.properties
 * maps style names to style file names, and each style definition is stored in a separate file.
 * Manipulation of the custom style definitions is the responsibility of this class; the retrieval of
 * all available document styles and an accessor for styles by name is free to use from any perspective.
 */
public class DocumentStyleRepository {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DocumentStyleRepository.class);

	public static final String DEFAULT_STYLE_NAME = "BeldeTia";

	private static final String DEFAULT_STYLE_PACKAGE = "/beldetia/marvin/styles/";

	private static final String STYLE_FILE_EXTENSION = ".properties";

	private static final String DEFAULT_STYLE_FILE_NAME = "default" + STYLE_FILE_EXTENSION;

	private static final String STYLE_FILE_DESCRIPTOR = "styles.properties";

	private static final String STYLE_FILE_DESCRIPTOR_COMMENTS = 
			"Descriptor of custom journal style files.\n" +
			"Format: Style name = Style file name";

	private static final String DEFAULT_STYLE_FILE_SETTINGS_DIR = "journal_styles";
	
	private static final String ERROR_MSG_CAN_NOT_LOAD_STYLES_PROPERTIES = 
			"Can not read style properties file.\n";
	private static final String ERROR_MSG_CAN_NOT_CREATE_CUSTOM_STYLES_PROPERTIES = 
			"Can not create custom styles.properties file.\n";
	private static final String ERROR_MSG_CAN_NOT_LOAD_STYLE = 
			"Can not load style file from: ";
	private static final String ERROR_MSG_CAN_NOT_SAVE_STYLE =
			"Can not save style with empty name.";
	

	private File customStyleSettingsDirectory = null;
	private List<DocumentStyle> styles = new ArrayList<DocumentStyle>();

	/**
	 * Creates a new repository using the 'journal_styles' dot file directory
	 * containing the custom style definitions.	
	 */
	public DocumentStyleRepository() {
		this(
				DotfileUtil.getDotFile(DEFAULT_STYLE_FILE_SETTINGS_DIR));
	}
	
	/**
	 * Order: the default style, then built-in styles, then custom styles, then a sort so the
	 * default comes first. The custom directory is read only if it already exists.
	 */
	public DocumentStyleRepository(File styleSettingsDirectory) {
		this.customStyleSettingsDirectory = styleSettingsDirectory;
		addDefaultStyle(styles);
		readBuiltinStyles(styles);

		if (styleSettingsDirectory.isDirectory()) {
			readCustomStyles(styles);
		}
		Collections.sort(styles, new DocumentStyleComparator());
	}

	/**
	 * Retrieves all revealed document styles.
	 * @return the unmodifiable list of all available document styles
	 */
	public List<DocumentStyle> getAvailableStyleDefinitons() {
		// A read-only view, but still live: later store or remove calls show through it.
		return Collections.unmodifiableList(this.styles);
	}
	
	/**
	 * Retrieves all available style names.
	 * @return the list of style names 
	 */
	public List<String> getAvailableStyleNames() {
		List<String> names = new ArrayList<String>();
		for (final DocumentStyle style : this.styles) {
			names.add(style.getName());
		}
		return names;
	}

	/**
	 * Retrieves the default document style, that is, the BeldeTia style.
	 * @return the default document style
	 */
	public DocumentStyle getDefaultStyle() {
		return getDocumentStyle(DEFAULT_STYLE_NAME);
	}

	/**
	 * Stores a modified or a newly defined style.
	 * @param style
	 */
	public void storeCustomStyle(DocumentStyle style){
		// Stores a copy converted back to the point converter, so the file holds the same raw
		// units as built-in styles whatever the caller's display unit. An existing custom style with
		// the same name is replaced in the list.
		if(style.getName()==null||style.getName().isEmpty()){
			throw new IllegalArgumentException(ERROR_MSG_CAN_NOT_SAVE_STYLE);
		}
		final DocumentStyle newStyle = new DocumentStyle(style);
		newStyle.setUnitConverter(CCUnitToPtConverter.getInstance());
		storeProperties(newStyle.getSettings(), 
				new File(customStyleSettingsDirectory, newStyle.getName() + STYLE_FILE_EXTENSION),
				"");
		final int existingIdx = findDocumentStyleIndex(newStyle.getName());
		if (existingIdx >= 0 && !styles.get(existingIdx).isBuiltInStyle()) {
			styles.remove(existingIdx);
		}
		styles.add(newStyle);
		Collections.sort(styles, new DocumentStyleComparator());
		
		final Properties customStyleDescriptor = loadCustomStyleDescriptor();
		customStyleDescriptor.setProperty(newStyle.getName(), newStyle.getName()+STYLE_FILE_EXTENSION);
		storeCustomStyleDescriptor(customStyleDescriptor, 
				new File(customStyleSettingsDirectory, STYLE_FILE_DESCRIPTOR));
	}

	/**
	 * Removes a custom style from the repository, that is, removes its settings file and the available style entry.
	 * @param styleName
	 */
	public void removeCustomStyle(String styleName) {
		
		// The descriptor entry is dropped too. If the name is unknown, findDocumentStyleIndex
		// returns -1 and styles.remove(-1) throws IndexOutOfBoundsException after the file has
		// already been deleted.
		final File f = new File(customStyleSettingsDirectory, styleName + STYLE_FILE_EXTENSION);
		f.delete();		
		styles.remove(findDocumentStyleIndex(styleName));

		final Properties customStyleDescriptor = loadCustomStyleDescriptor();
		customStyleDescriptor.remove(styleName);
		storeCustomStyleDescriptor(customStyleDescriptor, 
				new File(customStyleSettingsDirectory, STYLE_FILE_DESCRIPTOR));
	}
	
	/**
	 * Retrieves a document style by name from the repository.
	 * @param name the style name to look for. The search is case insensitive.
	 * @return the document style with the name, null if no such style is known
	 */
	public DocumentStyle getDocumentStyle(String name) {
		int idx = findDocumentStyleIndex(name);
		// findDocumentStyleIndex returns -1 on a miss; the upper bound check is only defensive.
		if (idx < 0 || idx >= styles.size()) {
			return null;
		} else {
			return styles.get(idx);
		}
	}
	
	private void addDefaultStyle(List<DocumentStyle> to) {
		final String stylePath = DEFAULT_STYLE_PACKAGE + DEFAULT_STYLE_FILE_NAME;
		addStyleProperty(to, getClass().getResource(stylePath), DEFAULT_STYLE_NAME, true);
	}

	private void readCustomStyles(List<DocumentStyle> to) {
		final Properties customStyleDescriptor = loadCustomStyleDescriptor();
		loadCustomStyles(to, customStyleDescriptor);
	}

	private void readBuiltinStyles(List<DocumentStyle> to) {
		final Properties builtinStylesDescriptor = loadBuiltinStyleDescriptor();
		loadStyles(to, builtinStylesDescriptor);
	}

	private void loadCustomStyles(List<DocumentStyle> to, Properties descriptor) {
		for (String styleName : descriptor.stringPropertyNames()) {

			// A descriptor entry whose file is gone is removed and the descriptor is rewritten
			// right away, so stale entries do not outlive a restart.
			final String stylePath = 
				customStyleSettingsDirectory + 
				System.getProperty("file.separator") + 
				descriptor.getProperty(styleName);
			
			final File styleFile = new File(stylePath);
			if(!styleFile.exists()){
				descriptor.remove(styleName);
				storeCustomStyleDescriptor(descriptor, 
						new File(customStyleSettingsDirectory, STYLE_FILE_DESCRIPTOR));
				continue;
			}
			
			try {
				addStyleProperty(to, styleFile.toURI().toURL(), styleName, false);
			} catch (MalformedURLException e) {
				System.err.println(ERROR_MSG_CAN_NOT_LOAD_STYLE + stylePath);
			}
		}
	}

	private void loadStyles(List<DocumentStyle> to, Properties descriptor) {
		for (String styleName : descriptor.stringPropertyNames()) {
			final String stylePath = DEFAULT_STYLE_PACKAGE + descriptor.getProperty(styleName);
			// A missing resource gives a null URL; the failure shows up only on first property
			// access, inside StyleProperties.
			addStyleProperty(to, getClass().getResource(stylePath.trim()), styleName, true);
		}
	}

	private void addStyleProperty(List<DocumentStyle> to, URL stylePath, String styleName, boolean builtIn) {
		final DocumentStyle readStyle = 
			new DocumentStyle(styleName, new StyleProperties(stylePath), CCUnitToPtConverter.getInstance());
		readStyle.setBuiltInStyle(builtIn);
		to.add(readStyle);
		
	}

	private Properties loadBuiltinStyleDescriptor() {
		final Properties props = new Properties();
		try(InputStream resourceAsStream = getClass().getResourceAsStream(DEFAULT_STYLE_PACKAGE + STYLE_FILE_DESCRIPTOR)) {
			props.load(resourceAsStream);
		} catch (IOException e) {
			System.err.println(ERROR_MSG_CAN_NOT_LOAD_STYLES_PROPERTIES + e.getMessage());
		}

		return props;
	}

	private Properties loadCustomStyleDescriptor() {
		final Properties customStyleDescriptor = new Properties();		

		final File customStyleDescriptorFile = new File(customStyleSettingsDirectory, STYLE_FILE_DESCRIPTOR);

		// Reading the descriptor creates an empty file on disk when none exists, so a plain read
		// has a side effect.
		createCustomStyleDescriptorFileIfNotExists(customStyleDescriptorFile);
		
		try(FileInputStream inStream = new FileInputStream(customStyleDescriptorFile)) {
			customStyleDescriptor.load(inStream);
		} catch (IOException e) {
			System.err.println(ERROR_MSG_CAN_NOT_LOAD_STYLES_PROPERTIES + e.getMessage());
		}
		return customStyleDescriptor;
	}

	private void createCustomStyleDescriptorFileIfNotExists(File customStyleDescriptorFile) {
		if (!customStyleDescriptorFile.exists()) {
			storeCustomStyleDescriptor(new Properties(), customStyleDescriptorFile);
		}
	}
	
	private void storeCustomStyleDescriptor(Properties customStyleDescriptor, File styleDescriptorFile) {
		storeProperties(customStyleDescriptor, styleDescriptorFile, STYLE_FILE_DESCRIPTOR_COMMENTS); 
	}
	
	/**
	 * I/O failures are only printed to stderr, never thrown, so callers cannot tell that a save
	 * did not happen. Missing parent directories are created first.
	 */
	private void storeProperties(Properties customStyleProps, File propertyFile, String comments){

		OutputStream out = null;
		if(!propertyFile.getParentFile().isDirectory()){
			propertyFile.getParentFile().mkdirs();
		}

		try {
			out = new FileOutputStream(propertyFile);
			customStyleProps.store(out, comments);
		} catch (IOException e) {
			System.err.println(ERROR_MSG_CAN_NOT_CREATE_CUSTOM_STYLES_PROPERTIES + e.getMessage());
		} finally{
			if(out != null){
				try {
					out.close();
				} catch (IOException e) {
					//nop
				}
			}
		}
	
	}	

	/**
	 * Linear, case-insensitive search that returns the first match, so with duplicate names the
	 * earlier entry in sorted order wins.
	 */
	private int findDocumentStyleIndex(String name) {
		int i = 0;
		while (i < styles.size() && !styles.get(i).getName().equalsIgnoreCase(name)) {
			i++;
		}
		return i < styles.size() ? i : -1;
	}

	/**
	 * Order: the default style first, then built-in styles, then custom ones, each group by name
	 * ignoring case. The default is matched case-sensitively here.
	 */
	private class DocumentStyleComparator implements Comparator<DocumentStyle> {

		@Override
		public int compare(DocumentStyle leftSideStyle, DocumentStyle rightSideStyle) {
			
			if(leftSideStyle.getName().equals(DEFAULT_STYLE_NAME)) {
				return -1;
			}
			
			if(rightSideStyle.getName().equals(DEFAULT_STYLE_NAME)){
				return 1;				
			}
			
			if(leftSideStyle.isBuiltInStyle() && !rightSideStyle.isBuiltInStyle()){ 
				return -1;
			} else {
				if(rightSideStyle.isBuiltInStyle() && !leftSideStyle.isBuiltInStyle()){
					return 1;
				}
			}
			
			return leftSideStyle.getName().compareToIgnoreCase(rightSideStyle.getName());
		}
	
	}
	
	/**
	 * Defers reading the URL until first access. A failed read is logged and still marked loaded,
	 * leaving the set empty, so later lookups return null instead of retrying.
	 */
	private class StyleProperties extends Properties {

		private static final long serialVersionUID = 1L;

		private URL resource;
		private boolean loaded = false;

		private StyleProperties(URL resource) {
			this.resource = resource;
		}

		private synchronized void ensureLoaded() {
			if (!this.loaded) {
				try (InputStream resourceIS = this.resource.openStream())
				{
					load(resourceIS);
				} catch (IOException e) {
					LOGGER.error("Failed to load style properties: " + resource);
				}
				finally {
					this.loaded = true;
				}
			}
		}

		@Override
		public String getProperty(String key) {
			ensureLoaded();
			return super.getProperty(key);
		}

		@Override
		public synchronized Object get(Object key) {
			ensureLoaded();
			return super.get(key);
		}

		@Override
		public synchronized Enumeration<Object> keys() {
			ensureLoaded();
			return super.keys();
		}

		@Override
		public synchronized Enumeration<Object> elements() {
			ensureLoaded();
			return super.elements();
		}

		@Override
		public synchronized boolean contains(Object value) {
			ensureLoaded();
			return super.contains(value);
		}

		@Override
		public synchronized boolean containsKey(Object key) {
			ensureLoaded();
			return super.containsKey(key);
		}

		@Override
		public synchronized Object remove(Object key) {
			ensureLoaded();
			return super.remove(key);
		}

		@Override
		public Set<Object> keySet() {
			ensureLoaded();
			return super.keySet();
		}

		@Override
		public Set<Map.Entry<Object, Object>> entrySet() {
			ensureLoaded();
			return super.entrySet();
		}

		@Override
		public Collection<Object> values() {
			ensureLoaded();
			return super.values();
		}
		
	}

}
