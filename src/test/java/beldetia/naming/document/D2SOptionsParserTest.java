/*
 * Checks that an ignore option whose value starts with @ is read as a file path, each line of the
 * file becoming one entry of the ignore list, compared as a set, so order does not count.
 */
package beldetia.naming.document;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The document to structure options.
 */
class D2SOptionsParserTest {

    @Test
    void ignoreListIsReadFromTheNamedFile(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("Ignore.txt"), "ethanol\nwater\n");
        D2SOptions options = D2SOptionsParser.parseOptions("ignore=@" + file);
        assertEquals(new HashSet<>(Arrays.asList("ethanol", "water")), options.ignoreList);
    }
}
