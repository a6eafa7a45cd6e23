/*
 * Checks that the RasMol-like script parser reads a two-line script from a byte stream and returns
 * one command per line, each of the class matching the line's keyword, in the order of the lines.
 */
package beldetia.marvin.view.modules.rasmolscripter;

import beldetia.marvin.view.modules.rasmolscripter.command.RotateCommand;
import beldetia.marvin.view.modules.rasmolscripter.command.ZoomCommand;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The viewer's RasMol-like cell scripts, one command a line.
 */
class RasmolScriptParserTest {

    @Test
    void scriptOfSeveralLinesGivesACommandPerLine() throws Exception {
        String script = "zoom 150\nrotate x 30\n";
        // The parser is built and called with null for its other arguments, and the first parse
        // argument is 0, so the script text alone must be enough to build these two commands.
        List<ScriptCommand> commands = new RasmolScriptParser(null)
                .parse(0, new ByteArrayInputStream(script.getBytes(StandardCharsets.US_ASCII)), null);
        assertEquals(2, commands.size());
        assertTrue(commands.get(0) instanceof ZoomCommand);
        assertTrue(commands.get(1) instanceof RotateCommand);
    }
}
