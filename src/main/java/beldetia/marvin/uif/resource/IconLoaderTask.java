package beldetia.marvin.uif.resource;

import javax.swing.Icon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class that can be used to loaded a set of icons.
 */
public class IconLoaderTask implements Runnable {

	/**
	 * A logger.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(IconLoaderTask.class.getName());

	/**
	 * The locations of the icons to load.
	 */
	private final String[] names;

	/**
	 * Constructs a new IconLoaderTask for the given icon locations.
	 * @param names the locations of the icons
	 */
	public IconLoaderTask(String[] names) {
		this.names = names;
		// The constructor loads every icon at once, so creating the task already does the work;
		// calling run again only hits the cache.
		run();
	}

	/**
	 * Loads the icons of the task. Calls IconRepository.getIcon for each
	 * iconlocation registered in this task and goes on without exception if
	 * the specified icon is missing (logs the missing icon).
	 *
	 * @see IconRepository#getIcon(String)
	 */
	public void run() {
		for (String name : names) {
			Icon icon = IconRepository.getIcon(name);
			
			if (icon != null) {
				// Asking for the height forces a lazily loaded icon to load its image now.
				icon.getIconHeight();
			} else {
				// A missing icon is logged and skipped, so one bad name does not stop the rest.
				LOG.warn("Missing icon: {}", name);
			}
		}
	}
}
