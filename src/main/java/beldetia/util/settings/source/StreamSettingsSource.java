/*
 * Exposes a given InputStream as a settings source; every call returns that same stream object, so
 * repeated reads share its position.
 */
package beldetia.util.settings.source;

import beldetia.util.settings.SettingsSource;

import java.io.InputStream;

public class StreamSettingsSource implements SettingsSource {

    private InputStream stream;

    public StreamSettingsSource(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public InputStream toInputStream() {
        return stream;
    }
}
