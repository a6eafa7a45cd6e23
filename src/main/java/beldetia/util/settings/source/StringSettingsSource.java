package beldetia.util.settings.source;

import beldetia.util.settings.SettingsSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class StringSettingsSource implements SettingsSource {

    private String src;

    public StringSettingsSource(String src) {
        this.src = src;
    }

    @Override
    public InputStream toInputStream() {
        // Encodes with the platform default charset, so non-ASCII text may differ between
        // machines.
        return new ByteArrayInputStream(src.getBytes());
    }
}
