package beldetia.marvin.io.formats.d2s;

import beldetia.formats.MolImporter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Document to structure: the document is read on a thread of its own, whose failure the reader
 * reports. Here the name converter's dictionaries are missing, so every document fails that way.
 */
class D2SFormatTest {

    @Test
    void documentFailureReachesTheReader(@TempDir Path dir) throws IOException {
        // writeString returns the path, so the importer is given the file's path as text.
        String text = Files.writeString(dir.resolve("names.txt"), "2-methylpropan-1-ol was heated with acetic acid.\n").toString();
        try (MolImporter mi = new MolImporter(text, "d2s")) {
            // The failure on the reading thread reaches read() as an IOException with a fixed
            // message and the LinkageError as its cause.
            IOException e = assertThrows(IOException.class, mi::read);
            assertEquals("Document processing failed", e.getMessage());
            assertTrue(e.getCause() instanceof LinkageError);
        }
        // An unknown option is reported when reading, not by the constructor.
        try (MolImporter mi = new MolImporter(text, "d2s:bogus")) {
            assertEquals("Unknown option: bogus", assertThrows(IOException.class, mi::read).getMessage());
        }
    }
}
