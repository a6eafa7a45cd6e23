/*
 * Finds MarvinAddon implementations in jar files from up to three directories: an addon folder
 * beside the jar holding this class, an addon folder in the user's dot directory, and a folder
 * named by an environment variable. The constructor resolves these directories and builds one
 * URLClassLoader over all their jars, with this class's loader as parent. It then loads the addons
 * through MarvinServiceLoader. Each later registerJarUrl call wraps the current loader in a new
 * child loader and reloads the whole addon list, so getAddons returns the list from the latest
 * loader.
 */
package beldetia.marvin.spi.addon;

import beldetia.marvin.util.CxnJarUtil;
import beldetia.spi.MarvinServiceLoader;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAddonRegistry implements AddonRegistry {
	private static final Logger LOG = LoggerFactory.getLogger(DefaultAddonRegistry.class);
	
	private static final String ADDON_DIRECTORY_NAME = "addon";
	private static final String BELDETIA_ADDON_DIRECTORY_ENVIRONMENT_NAME = "chemaxonon_addon_dir";
	
	private final File installedAddonDirectory;
    private final File downloadedAddonDirectory;
    private final File environmentAddonDirectory;
    
	/**
	 * Replaced by a child loader on each registerJarUrl; earlier loaders stay as parents, so
	 * classes from every registered jar remain visible.
	 */
	private URLClassLoader addonClassLoader= null;
    
	/**
	 * Rebuilt in full, not appended to, whenever the loader changes.
	 */
	private List<MarvinAddon> loadedAddons;
	private final boolean experimentalEnabled;
	
    public DefaultAddonRegistry(boolean experimentalEnabled) {
    	this.installedAddonDirectory = getInstalledAddonDirectory();
    	this.downloadedAddonDirectory = getDownloadedAddonDirectory();
    	this.environmentAddonDirectory = getEnvironmentAddonDirectory();
    	this.experimentalEnabled = experimentalEnabled;
    	// The class loader must exist before loadService runs, because the addons are found
    	// through it. Jars registered later load loadedAddons again through the new loader.
    	this.addonClassLoader = createAddonClassLoader();
    	
    	loadedAddons = MarvinServiceLoader.loadService(MarvinAddon.class, experimentalEnabled, addonClassLoader);
    }
	
	private URLClassLoader createAddonClassLoader() {
    	final List<URL> jarUrls = new ArrayList<>();
    	
    	jarUrls.addAll(getJarUrls(installedAddonDirectory));
    	jarUrls.addAll(getJarUrls(downloadedAddonDirectory));
    	jarUrls.addAll(getJarUrls(environmentAddonDirectory));
    	
    	final URL[] urls = jarUrls.toArray(new URL[]{});
		
		// Jars are listed as installed, then downloaded, then environment; with the default
		// parent-first delegation, classes the parent loader can find take precedence over copies
		// in addon jars.
		return URLClassLoader.newInstance(urls, getClass().getClassLoader());
	}
	
	/**
	 * Returns one URL for each entry whose name ends in .jar, without looking into subdirectories;
	 * a null directory gives an empty list, and a jar whose URL cannot be formed is logged and
	 * skipped.
	 */
	private List<URL> getJarUrls(final File directory) {
		final List<URL> urls = new ArrayList<>();
		
		if (directory != null) {
    		final String[] files = directory.list();
    		
    		for (final String fileName : files) {
    			if (fileName.endsWith(".jar")) {
    				final File jar = new File(directory.getAbsolutePath() + "/" + fileName);
    				try {
						urls.add(jar.toURI().toURL());
					} catch (MalformedURLException mfue) {
						LOG.error("MalformedURLException", mfue);
					}
    			}
    		}
    	}
		
		return urls;
	}
	
	private File getEnvironmentAddonDirectory() {
		
		try {
			final String addonDirPath = System.getenv().get(BELDETIA_ADDON_DIRECTORY_ENVIRONMENT_NAME);
			
			// An unset or empty variable means there is no environment directory.
			if (addonDirPath == null || addonDirPath.equals("")) {
				return null;
			}
			
			final File environmentAddonDirectory = new File(addonDirPath);
			
			if (!isValidAddonDirectory(environmentAddonDirectory)) {
				return null;
			}
			
			return environmentAddonDirectory;
			
		} catch (SecurityException sex) {
			// Reading the environment can be denied by a security manager; this is logged and
			// treated as no directory.
			LOG.error("SecurityException", sex);
		}
		
		return null;
	}
	
	private File getDownloadedAddonDirectory() {
		final File downloadedAddonDirectory = new File(DotfileUtil.getDotDir() 
				+ "/" + ADDON_DIRECTORY_NAME + "/");
		
		if (isValidAddonDirectory(downloadedAddonDirectory)) {
			return downloadedAddonDirectory;
		}

		return null;
	}
	
    private boolean isValidAddonDirectory(final File addonDirectory) {
    	
    	if (null != addonDirectory &&
              addonDirectory.exists() &&
              addonDirectory.isDirectory()) {
    		return true;
    	}

		return false;
	}
    
    /**
	 * Looks for the "addon" directory in the directory of the jar file that contains this class.
	 * @return the "addon" directory, or null if it was not found
	 */
	private File getInstalledAddonDirectory() {
		final String jarPath = CxnJarUtil.getJarPath(getClass().getName());
		
		if (jarPath != null) {
			// Keeps the path up to and including the last slash, so a jar path ending in
			// /lib/x.jar gives a directory ending in /lib/addon/.
			final String addonPath = jarPath.substring(0, jarPath.lastIndexOf("/") + 1) 
			+ ADDON_DIRECTORY_NAME + "/";
			
			final File installedAddonDirectory = new File(addonPath);
			
			if (isValidAddonDirectory(installedAddonDirectory)) {	
				return installedAddonDirectory;
			}
		
		}
		
		return null;
	}
    
    @Override
	public void registerJarUrl(URL... jarUrls) {
		// An empty call leaves both the loader and the addon list unchanged.
		if (jarUrls.length == 0) {
			return;
		}
		
		if (addonClassLoader != null) {
			addonClassLoader = URLClassLoader.newInstance(jarUrls, addonClassLoader);
		} else {
			// Without an existing loader, the new loader delegates to the system class loader.
			addonClassLoader = URLClassLoader.newInstance(jarUrls);
		}
		loadedAddons = MarvinServiceLoader.loadService(MarvinAddon.class, experimentalEnabled, addonClassLoader);
		
	}
    
    @Override
    public List<MarvinAddon> getAddons() {
    	return loadedAddons;
    }
    
}
