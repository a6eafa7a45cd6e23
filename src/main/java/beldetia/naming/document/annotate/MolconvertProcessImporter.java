/*
 * Writes the document to a temporary file, runs the molconvert executable on it with a "{d2s}"
 * suffix to get mrv output in a second temporary file, and returns an importer over that file.
 * Standard output is discarded; stderr is read completely and used as the error message when the
 * exit code is nonzero. The given options only trigger a warning.
 */
package beldetia.naming.document.annotate;

import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.naming.document.D2SOptions;
import beldetia.naming.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

class MolconvertProcessImporter {
    static MoleculeImporterIface run(File molconvert, D2SOptions d2sOptions, String fullDocument,
            Charset encoding) throws IOException {
        
        File in = File.createTempFile("BeldeTia", "in"); 
        IOUtils.writeString(fullDocument, in, encoding);

        File out = File.createTempFile("BeldeTia", "out");
        
        String structureFormat = "mrv";
        System.err.println("WARNING: d2s options are ignored in this mode!");
        
        Process process = new ProcessBuilder(molconvert.getPath(), "mrv", in.getPath() + "{d2s}", "-o", out.getPath())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        
        try {
            String errors;
            // stderr is drained before waitFor so a child filling the pipe cannot block forever.
            try (InputStream errorStream = process.getErrorStream()) {
                errors = new String(IOUtils.readAllBytes(errorStream));
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IOException("molconvert failed: " + errors);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption is reported as an
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        
        return new MoleculeImporter(out, structureFormat);
    } 
}
