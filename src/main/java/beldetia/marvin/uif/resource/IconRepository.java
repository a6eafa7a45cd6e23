package beldetia.marvin.uif.resource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository for icons.
 *
 * The default implementation of this repository uses the ClassLoader that
 * loaded the IconRepository class to get the icons (i.e. assumes the icon is
 * in the classpath). You can override the behavior by registering a custom
 * factory with this repository. The factory that will be used is determined by
 * looking up the scheme of the given resource path.
 *
 * The default factory used by this repository is thread save.
 *
 * After a successful call to getIcon(String) the returned icon will be cached
 * in this repository. The icons are only cached by this repository and no
 * cleanup is done currently. The repository returns always the same instance
 * of the icon belonging to the same resource name.
 */
public final class IconRepository {

	/**
	 * Slf4j logger.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(IconLoaderTask.class.getName());

	/** The single instance of this class. */
	private static final IconRepository INSTANCE = new IconRepository();

	/**
	 * Registered repositories.
	 */
	private Map<String, Factory> repositories;

	/**
	 * The iconFactory that is used by default.
	 */
	private Factory defaultRepository;

	/**
	 * The map of all icons that have already been loaded.
	 */
	private Map<String, Icon> iconCache;

	/**
	 * Initializes the default instance of the IconRepository.
	 */
	static {
		// This runs after INSTANCE is assigned because static initializers run in textual order;
		// moving it above the INSTANCE field would dereference null.
		setDefaultFactory(new ClassLoaderIconFactory());
	}

	/**
	 * Constructs a new IconRepository.
	 */
	private IconRepository() {
		this.repositories = new HashMap<String, Factory>();
		this.iconCache = new HashMap<String, Icon>();
	}

	/**
	 * Registers a new icon repository. If a repository was already registered
	 * with the specified scheme then that will be removed and this reposotiry
	 * be used in its place. Using <code>null</code> repository causes a
	 * NullPointerException.
	 * @param scheme the scheme for which the repository will be used
	 * @param repository the repository objects replaces the former one for
	 *        this scheme
	 * @see IconRepository
	 * @throws NullPointerException if the specified scheme is
	 *         <code>null</code>, or empty, or if the specified repositoy is
	 *         <code>null</code>
	 */
	public static void addRepository(String scheme, Factory repository) {
		if (scheme == null || scheme.length() == 0) {
			throw new NullPointerException("Scheme must not be null");
		}
		if (repository == null) {
			throw new NullPointerException("Repository must not be null");
		}
		// Unlike the other static methods this one is not synchronized, so registration should
		// finish before icons are looked up from other threads.
		INSTANCE.repositories.put(scheme, repository);
	}

	/**
	 * Sets the default iconRepository. The specified repository will be used
	 * if no other repository is registered for a given scheme.
	 * @param repository the new repository
	 */
	public static synchronized void setDefaultFactory(Factory repository) {
		INSTANCE.defaultRepository = repository;
	}

	/**
	 * Retrieves an icon for the specified resource name. Returns Icon, or
	 * null if the <code>path</code> is invalid path.
	 *
	 * @param path the path to the icon
	 * @return the icon object
	 */
	public static synchronized Icon getIcon(String path) {
		// Null and blank paths return null early and are never cached.
		if (path == null || path.trim().length() == 0) {
			return null;
		}
		// containsKey rather than a null check from get, so a failed lookup is cached as null and
		// not retried.
		if (INSTANCE.iconCache.containsKey(path)) {
			return INSTANCE.iconCache.get(path);
		}
		URI uri;
		try {
			// A path with spaces or other illegal URI characters is rejected here even if the
			// default factory could load it.
			uri = new URI(path);
		} catch (URISyntaxException ex) {
			LOG.warn("Invalid icon uri: {}", path);
			return null;
		}

		// A path with no scheme gives a null scheme, which finds no entry and falls back to the
		// default factory.
		Factory repository = INSTANCE.repositories.get(uri.getScheme());
		if (repository == null) {
			repository = INSTANCE.defaultRepository;
		}
		// The factory receives the whole path, scheme included, not just the scheme-specific part.
		Icon result = repository.getIcon(path);
		// Results are cached forever, null results included, so a factory registered later does
		// not affect paths already looked up.
		INSTANCE.iconCache.put(path, result);
		return result;
	}

	/**
	 * A factory interface for the IconRepository. Factory is the use to access
	 * different kind of icons from different places.
	 */
	public interface Factory {
		/**
		 * Retrieves an icon for the specified resource name.
		 *
		 * @param path the path to the icon
		 * @return the icon object
		 */
		Icon getIcon(String path);
	}
}
