package beldetia.util.settings;

import java.io.InputStream;

/**
 * Implement this interface for various sources of persisted Settings objects.
 *
 * E.g. File's, StringBuffer's, InputStreams.
 */
public interface SettingsSource
{
    /**
     * May return null; the loader then treats the source as empty.
     */
    public InputStream toInputStream();
}
