package beldetia.marvin.sketch.swing.modules.textstyle;

import beldetia.util.settings.source.StreamSettingsSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Text styles read from a user's style list in the settings folder, as the settings builder loads them. */
class StylePropertiesLoaderTest {

    /** A list whose only entry is a style name other than "BeldeTia" loads the file it names. */
    @Test
    void listWithoutTheDefaultKeyLoadsTheNamedFile(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("textstyles"));
        Files.write(dir.resolve("textstyles/mine.properties"), "fontSize=24\n".getBytes());
        StylePropertiesLoader loader = new StylePropertiesLoader(null, "textstyles");
        loader.setCWD(dir.toFile());
        Properties style = loader.load(new StreamSettingsSource(new ByteArrayInputStream("Mine=mine.properties\n".getBytes())));
        assertEquals("24", style.getProperty(TextStyle.FONT_SIZE));
    }
}
