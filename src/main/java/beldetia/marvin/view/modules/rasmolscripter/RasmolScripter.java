/*
 * Runs a script for one cell. The whole stream is parsed on the caller's thread, so a parse error
 * is thrown before any command runs. Each command is then queued on a new single-thread executor,
 * so the commands run one after another in script order, and the method returns without waiting
 * for them.
 */
package beldetia.marvin.view.modules.rasmolscripter;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RasmolScripter {
    
    public void processStream(RasmolScriptExecutor rasmolExecutor, int cellIndex, InputStream stream, URL baseURL) throws IOException{
        RasmolScriptParser parser = new RasmolScriptParser(null);
        List<ScriptCommand> script = parser.parse(cellIndex, stream, baseURL);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        CTransform3D scriptTransformation = rasmolExecutor.rasmolGetTransform(cellIndex);
        DPoint3 rotationCenter = rasmolExecutor.rasmolGetCenter(cellIndex);
        // The center is put through the current view transform once. Every runner shares this
        // center and this transform, so each command sees the changes made by earlier ones.
        scriptTransformation.transform(rotationCenter);

        // placing script into a queue that drives a thread
        for (ScriptCommand command : script) {
            executor.execute(new ScriptRunner(command, rasmolExecutor, scriptTransformation, rotationCenter));
        }

        // already queued commands still run after shutdown
        executor.shutdown();
    }
}
