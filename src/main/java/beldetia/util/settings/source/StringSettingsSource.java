package beldetia.util.settings.source;

import beldetia.util.settings.SettingsSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StringSettingsSource implements SettingsSource {

    private String src;

    public StringSettingsSource(String src) {
        this.src = src;
    }

    @Override
    public InputStream toInputStream() {
        // Encodes in ISO-8859-1, as the properties loader reads it, and writes characters beyond
        // it as Unicode escapes, so non-ASCII text reads back unchanged on every machine.
        StringBuilder text = new StringBuilder();
        for (char c : src.toCharArray()) {
            text.append(c > 0xFF ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
