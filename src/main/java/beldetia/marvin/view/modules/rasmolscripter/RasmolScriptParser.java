/*
 * Turns a RasMol-style script into a list of ScriptCommand objects. A StreamTokenizer splits the
 * text into lines and words, and the first word of each line is matched against
 * RasmolScriptCommands. The matching command object then reads its own arguments from the same
 * tokenizer, is stamped with the cell index and is added to the list. The script and source
 * keywords start a child parser on the same tokenizer. Children reach the root's set of script
 * names and the quit flags through the parent chain, so a repeated name fails and a quit at any
 * depth stops every level.
 */
package beldetia.marvin.view.modules.rasmolscripter;

import beldetia.marvin.view.modules.rasmolscripter.command.CenterCommand;
import beldetia.marvin.view.modules.rasmolscripter.command.DelayCommand;
import beldetia.marvin.view.modules.rasmolscripter.command.EchoCommand;
import beldetia.marvin.view.modules.rasmolscripter.command.ExitCommand;
import beldetia.marvin.view.modules.rasmolscripter.command.LoadCommand;
import beldetia.marvin.view.modules.rasmolscripter.command.RefreshCommand;
import beldetia.marvin.view.modules.rasmolscripter.command.RenderingCommand;
import beldetia.marvin.view.modules.rasmolscripter.command.ResetCommand;
import beldetia.marvin.view.modules.rasmolscripter.command.RotateCommand;
import beldetia.marvin.view.modules.rasmolscripter.command.ZapCommand;
import beldetia.marvin.view.modules.rasmolscripter.command.ZoomCommand;
import beldetia.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RasmolScriptParser {

    /**
     * Set by quit in this parser or in any descendant; it stops the parse loop here and in every
     * ancestor.
     */
    private boolean isQuiting = false;
    /**
     * Null for the root parser; a child passes name registration and quitting up to its parent.
     */
    private RasmolScriptParser parent = null;
    /**
     * Filled only in the root, because children register through the parent chain, so it holds
     * every embedded script name of the whole parse.
     */
    private Set<String> parsedScriptNames = new HashSet<String>();

    /**
     * Constructor creates a parser for RasmoLikeScript
     * 
     * @param parent
     *            the parent parser instance in case of recursively parsing an
     *            embedded script.
     */
    public RasmolScriptParser(RasmolScriptParser parent) {
        this.parent = parent;
    }

    public List<ScriptCommand> parse(int cellIndex, InputStream stream, URL baseURL) throws IOException {

        StreamTokenizer tokenizer = new StreamTokenizer(new InputStreamReader(stream));
        // Line ends come back as tokens so that the loop can step over blank lines, and the
        // comment character drops the text after '#' up to the line end.
        tokenizer.eolIsSignificant(true);
        tokenizer.commentChar('#');
        return parse(cellIndex, baseURL, tokenizer);
    }

    private List<ScriptCommand> parse(int cellIndex, URL baseURL, StreamTokenizer tokenizer) throws IOException {

        List<ScriptCommand> commands = new ArrayList<ScriptCommand>();

        // The loop stops on quit, at end of input, or right after an ExitCommand becomes the last
        // entry. A child's list is appended here, so an exit that ends a child also ends this
        // loop.
        while (!isQuiting && (commands.isEmpty() || !(commands.get(commands.size() - 1) instanceof ExitCommand))
                && tokenizer.nextToken() != StreamTokenizer.TT_EOF) {

            // Empty lines yield only TT_EOL tokens, which are skipped.
            if (tokenizer.ttype == StreamTokenizer.TT_EOL) {
                continue;
            }
            ScriptCommand command = null;
            // Keywords match case-insensitively after lowering. A number token has no sval and
            // becomes the empty string, and that string, like any unknown word, makes valueOf
            // throw IllegalArgumentException.
            String tokenizerStringValue = (tokenizer.sval != null ? StringUtil.toLowerCase(tokenizer.sval) : "");
            switch (RasmolScriptCommands.valueOf(tokenizerStringValue)) {
            case zoom:
                command = parseZoomCommand(tokenizer);
                break;
            case rotate:
                command = parseRotateCommand(tokenizer);
                break;
            case script:
            case source:
                // The child's commands go straight into the list, so command stays null and
                // nothing more is added for this keyword.
                parseEmbeddedScript(cellIndex, baseURL, commands, tokenizer);
                break;
            case quit:
                // Produces no command; the flag ends this loop and every enclosing loop at the
                // next check.
                setQuiting();
                break;
            case delay:
                command = parseDelayCommand(tokenizer);
                break;
            case exit:
                command = parseExitCommand(tokenizer);
                break;
            case echo:
                command = parseEchoCommand(tokenizer);
                break;
            case load:
                command = parseLoadCommand(tokenizer, baseURL);
                break;
            case zap:
                command = parseZapCommand(tokenizer);
                break;
            case refresh:
                command = parseRefreshCommand(tokenizer);
                break;
            case reset:
                command = parseResetCommand(tokenizer);
                break;
            case center:
            case centre:
                command = parseCenterCommand(tokenizer);
                break;
            case cpk:
            case ballstick:
            case spacefill:
            case sticks:
            case wireframe:
                command = parseRenderingCommand(tokenizer);
                break;
            default:
                break;
            }

            if (command != null) {
                // Each command built in this loop gets the cell index passed to parse; commands of
                // embedded scripts get theirs from the child's own loop.
                command.setTargetCellIndex(cellIndex);
                commands.add(command);
            }
        }

        return commands;
    }

    private void parseEmbeddedScript(int cellIndex, URL baseURL, List<ScriptCommand> commands,
            StreamTokenizer tokenizer) throws IOException {

        // Only the name token is read here before the child takes over the tokenizer.
        tokenizer.nextToken(); // read the name of the embedded script

        if (isRegistered(tokenizer.sval)) {
            // A name seen anywhere in this parse tree is rejected, for example script a nested
            // inside script a, or the same name used twice.
            throw new IOException("Recursive nesting of scripts (\"" + tokenizer.sval + "\")");
        }

        registerScript(tokenizer.sval);

        // The child continues from the current tokenizer position and returns when the input ends,
        // or when it exits or quits.
        RasmolScriptParser child = new RasmolScriptParser(this);
        commands.addAll(child.parse(cellIndex, baseURL, tokenizer));
    }

    private void registerScript(String scriptName) {
        if (parent != null) {
            parent.registerScript(scriptName);
        } else {
            parsedScriptNames.add(scriptName);
        }
    }

    private boolean isRegistered(String scriptName) {
        if (parent != null) {
            return parent.isRegistered(scriptName);
        } else {
            return parsedScriptNames.contains(scriptName);
        }
    }

    private void setQuiting() {
        if (parent != null) {
            parent.setQuiting();
        }
        isQuiting = true;
    }

    private ScriptCommand parseAttributes(ScriptCommand command, StreamTokenizer tokenizer) throws IOException {
        // Each command consumes its own argument tokens, and how far it reads depends on the
        // command class.
        command.parseAttributes(tokenizer);
        return command;
    }

    private ScriptCommand parseZoomCommand(StreamTokenizer tokenizer) throws IOException {
        return parseAttributes(new ZoomCommand(), tokenizer);
    }

    private ScriptCommand parseZapCommand(StreamTokenizer tokenizer) throws IOException {
        return parseAttributes(new ZapCommand(), tokenizer);
    }

    private ScriptCommand parseRotateCommand(StreamTokenizer tokenizer) throws IOException {
        return parseAttributes(new RotateCommand(), tokenizer);
    }

    private ScriptCommand parseResetCommand(StreamTokenizer tokenizer) throws IOException {
        return parseAttributes(new ResetCommand(), tokenizer);
    }

    private ScriptCommand parseRefreshCommand(StreamTokenizer tokenizer) throws IOException {
        return parseAttributes(new RefreshCommand(), tokenizer);
    }

    private ScriptCommand parseLoadCommand(StreamTokenizer tokenizer, URL baseURL) throws IOException {
        // Load is the only command built with the base URL.
        return parseAttributes(new LoadCommand(baseURL), tokenizer);
    }

    private ScriptCommand parseExitCommand(StreamTokenizer tokenizer) throws IOException {
        return parseAttributes(new ExitCommand(), tokenizer);
    }

    private ScriptCommand parseEchoCommand(StreamTokenizer tokenizer) throws IOException {
        return parseAttributes(new EchoCommand(), tokenizer);
    }

    private ScriptCommand parseDelayCommand(StreamTokenizer tokenizer) throws IOException {
        return parseAttributes(new DelayCommand(), tokenizer);
    }

    private ScriptCommand parseCenterCommand(StreamTokenizer tokenizer) throws IOException {
        return parseAttributes(new CenterCommand(), tokenizer);
    }

    private ScriptCommand parseRenderingCommand(StreamTokenizer tokenizer) throws IOException {
        return parseAttributes(new RenderingCommand(), tokenizer);
    }
}
