package beldetia.marvin.uif.resource;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The default fallback factory used by the default {@link IconRepository}.
 *
 * @see IconRepository
 */
public class ClassLoaderIconFactory implements IconRepository.Factory {

    /**
     * {@inheritDoc}
     */
    public Icon getIcon(String name) {
        // The leading slash makes the name resolve from the classpath root instead of relative to
        // this class's package.
        URL url = ClassLoaderIconFactory.class.getResource("/" + name);
        // A missing resource gives null, not an exception, so callers must check the result.
        return (url != null) ? new ImageIcon(url) : null;
    }
}
