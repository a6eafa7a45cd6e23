package beldetia.marvin.io.util;

import beldetia.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support class for running external osra process from java.
 * <p>
 * The OSRA executable is looked up on the path, or in the directory given
 * by the OSRA environment variable.
 */
public class OSRA {

    private static final Logger LOG =
            LoggerFactory.getLogger(OSRA.class);

    /**
     * OSRA executable to look for
     */
    private static String OSRA_EXECUTABLE;

    /**
     * Parameters to pass in for every OSRA invocation
     */
    private static final String OSRA_PARAMETERS = "-ep -f sdf";

    /**
     * File separator character on this platform
     */
    private static final String FILE_SEPARATOR =
            System.getProperty("file.separator");

    // initializer that adjusts OSRA_EXECUTABLE depending on the platform
    static {
        String os = System.getProperty("os.name");
        if (os.startsWith("Windows")) {
            OSRA_EXECUTABLE = "osra.bat";
        } else {
            OSRA_EXECUTABLE = "osra";
        }
    }

    /**
     * Flag indicating whether OSRA is available and ost been checked yet
     */
    private static boolean available = false;
    private static boolean checked = false;


    /**
     * True if OSRA is available and accessible from this JVM.
     * @return boolean
     */
    public static synchronized boolean isAvailable() {
        // The result is cached after the first check, so installing OSRA later needs a restart.
        if (checked) {
            return available;
        }
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(OSRA_EXECUTABLE + " --version");
        } catch (IOException e) {
            LOG.error("OSRA.isAvailable", e);
        }

        try {
            if (p != null) {
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                // Looks for "osra" in the version output, and the process must also exit with 0.
                while (!available && ((line = reader.readLine()) != null)) {
                    if (StringUtil.toLowerCase(line).contains("osra")) {
                        available = true;
                    }
                }
                available &= 0 == p.waitFor();
            }
        } catch (IOException e) {
            available = false;
        } catch (InterruptedException e) {
            available = false;
        }

        // If OSRA is not found, check the directory given in the OSRA
        // environment variable.
        if (!available) {
            // Fallback when OSRA is not on the path: a file named like the executable must exist
            // in the directory given by OSRA.
            String osraEnvVar = System.getenv("OSRA");
            if (osraEnvVar != null) {
                File f = new File(
                        osraEnvVar + (osraEnvVar.endsWith("/") ||
                                      osraEnvVar.endsWith(FILE_SEPARATOR) ?
                                      "" : "/") + OSRA_EXECUTABLE);
                available = f.exists();
            }
        }

        checked = true;

        return available;
    }

    /**
     * Write out bytes from STREAM to temporary file F, then call OSRA to extract chemical structure.
     * @param stream binary stream
     * @return byte[] sdf molecule data
     * @throws IOException
     */
    public static byte[] readSDFFromStream(InputStream stream) throws IOException {
        if (!isAvailable()) {
            return new byte[0];
        }

        // A temp file is needed because OSRA reads a file path; it is deleted only at JVM exit,
        // not after each call.
        File f = File.createTempFile("beldetia", ".tmp");
        f.deleteOnExit();
        BufferedOutputStream tempFileStream =
                new BufferedOutputStream(new FileOutputStream(f));
        BufferedInputStream wrappedStream = new BufferedInputStream(stream);
        // Marks the caller's stream so it can be reset after copying; on the wrapped stream this
        // only works if its buffer still covers the mark.
        if (stream.markSupported()) {
            stream.mark(Integer.MAX_VALUE);
        }
        byte[] buffer = new byte[256];
        int bytesRead = 0;
        while ((bytesRead = wrappedStream.read(buffer)) != -1) {
            tempFileStream.write(buffer, 0, bytesRead);
        }
        tempFileStream.flush();
        tempFileStream.close();
        if (stream.markSupported()) {
            stream.reset();
        }
        try {
            // An interrupt is turned into empty output instead of being propagated.
            return readSDFFromFile(f);
        } catch (InterruptedException e) {
            return new byte[0];
        }
    }

    /**
     * Call osra with -f sdf to read a byte[] from the given file.
     * @param file File to read from
     * @return a byte[] to print out
     * @throws IOException
     * @throws InterruptedException 
     */
    public static byte[] readSDFFromFile(File file) throws IOException, InterruptedException {
        if (file == null || !file.exists() || !isAvailable()) {
            return new byte[0];
        }

        BufferedReader processOutputStreamReader = null;
        try {
            // the OSRA environment variable gives the executable's directory
            String OSRAEnvVar = System.getenv("OSRA");

            Process process = null;
            // A missing or empty OSRA variable runs the executable from the path; the file path
            // is passed as a single argument, so spaces in it are kept.
            if ((OSRAEnvVar == null) || (OSRAEnvVar.isEmpty())) {
                // no OSRA path is given, get the executable on the path
                process =
                        Runtime.getRuntime().exec(getOsraWithParamsAsArray(OSRA_EXECUTABLE, file));
            }
            else {
                // folder is given, check if it exists or not
                File path = new File(OSRAEnvVar);
                // If the directory in the OSRA variable does not exist, no process is started and
                // the result is empty.
                if (path.exists()) {
                    // it exists; the executable is joined to the directory given in the OSRA variable.
                    String executable = path.getAbsolutePath() + FILE_SEPARATOR + OSRA_EXECUTABLE;
                    process =
                            Runtime.getRuntime().exec(getOsraWithParamsAsArray(executable, file), getEnvironment(), path);
                }
            }
            if (process == null) {
                return new byte[0];
            }

            // The error stream is drained in parallel so a full stderr pipe cannot block OSRA
            // while stdout is read.
            startErrorReaderThread(process.getErrorStream());

            StringBuilder sdf = new StringBuilder();
            processOutputStreamReader =
                    new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = processOutputStreamReader.readLine()) != null) {
                sdf.append(line);
                sdf.append("\n");
            }
            int retval = process.waitFor();
            // Any nonzero exit code discards the collected output, even if it contains partial
            // SDF.
            if (retval == 0) {
                return sdf.toString().getBytes();
            } else {
                return new byte[0];
            }
        } finally {
            if (processOutputStreamReader != null) {
                processOutputStreamReader.close();
            }
        }
    }

    /**
     * Get the environment variables for the process
     * @return String of the environment variables
     */
    private static String[] getEnvironment() {
        // Copies the current environment as KEY=VALUE strings so the child process inherits it
        // unchanged.
        Map<String, String> env = System.getenv();
        String[] ret = new String[env.size()];

        int i = 0;
        for (String key : env.keySet()) {
            ret[i++] = key + "=" + env.get(key);
        }

        return ret;
    }

    /**
     * Create a list of command line parameters as array.
     * @param executable the OSRA executable, with its directory if one is given
     * @param inputFile file to process
     * @return array of parameter strings
     */
    private static String[] getOsraWithParamsAsArray(String executable, File inputFile) {
        ArrayList<String> args = new ArrayList<String>();
        //type safe declaration for return type
        String[] retTypeHolder = new String[0];

        args.add(executable);

        // Splits "-ep -f sdf" into separate arguments; each must be its own array element.
        Collections.addAll(args, OSRA_PARAMETERS.split("\\s"));
        args.add(inputFile.getAbsolutePath());

        return args.toArray(retTypeHolder);
    }

    private static void startErrorReaderThread(final InputStream errorStream) {
        // echo the process's error stream to System.err in the background
        Thread errorReaderThread = new Thread(new Runnable() {
                public void run() {
                    BufferedReader errorStreamReader = null;
                    try {
                        errorStreamReader = new BufferedReader(new InputStreamReader(errorStream));
                        String line;
                        while ((line = errorStreamReader.readLine()) != null) {
                            System.err.println(line);
                        }
                    } catch (IOException e) {
                        LOG.error("OSRA.run", e);
                    } finally {
                        if (errorStreamReader != null) {
                            try {
                                errorStreamReader.close();
                            } catch (IOException e) {
                                LOG.error("OSRA.run", e);
                            }
                        }
                    }
                }
            });
        errorReaderThread.start();
    }

}
