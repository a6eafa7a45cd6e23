/*
 * Runs the tesseract command-line OCR engine as an external process on PNG files, on images
 * embedded in PDF pages, or on in-memory images written to a temporary file. The executable and
 * its language data are both located through installed components, and the executable path is
 * cached after the first lookup. Each run passes tesseract an output base name derived from a
 * fresh temporary file, then reads that file back line by line and deletes it. A nonzero exit is
 * turned into an IOException carrying the process's stderr. processHOCR asks for hOCR markup
 * instead of plain text.
 */
package beldetia.naming.document;

import beldetia.common.util.BasicEnvironment;
import beldetia.naming.util.ProcessManager;
import beldetia.util.InstalledComponent;
import beldetia.util.LoggingUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class TesseractProcessOCR implements OCR {
    private static final String version = "3.01";
    private static final InstalledComponent installedExec = InstalledComponent.get(
            "tesseract", version, true);
    private static final InstalledComponent installedData = InstalledComponent.get(
            "tesseract-data", version, false);
    
    private static final String LANG_OPTION = "-l";
    private static final String PSM_OPTION = "-psm";
    
    private static final String EOL = "\n";

    /**
     * Null until getExecutable first resolves it, then reused by every later run of this instance.
     */
    private File tessExecutable;

    
    @Override
    public boolean isAvailable() {
        // Reports true only when both the executable and the data directories resolve; an
        // IOException while resolving is logged and reported as unavailable.
        try {
            return installedExec.getInstalledDir() != null && installedData.getInstalledDir() != null;
        } catch (IOException e) {
            logger.log(Level.WARNING, "Tesseract could not be installed, OCR is disabled", e);
            return false;
        }
    }

    public String processHOCR(File document) throws IOException, InterruptedException {
        // The "hocr" config word is appended to the command line and also makes processImage read
        // a ".html" output file instead of ".txt".
        return processImage(document, "eng", "hocr");
    }

    @Override
    public String process(File document) throws IOException, InterruptedException {
        // The input kind is chosen by the lowercased extension, so "Scan.PNG" goes to image OCR;
        // any other extension returns null rather than throwing.
        String name = document.getName().toLowerCase();
        if (name.endsWith(".png")) {
            return processImage(document, "eng");
        } else if (name.endsWith(".pdf")) {
            return processPDF(document);
        } else {
            return null;
        }
    }

    /**
     * Only image XObjects listed directly in each page's resources are OCRed, in page order, and
     * their texts are concatenated; a page without images adds nothing, so a text-only PDF yields
     * an empty string.
     */
    private String processPDF(File documentFile) throws IOException, InterruptedException{
        StringBuilder completeText = new StringBuilder();
        // try-with-resources closes the PDF even when OCR of one of its images throws.
        try (PDDocument doc = PDDocument.load(documentFile)) {
            for (PDPage page : doc.getDocumentCatalog().getPages()) {
                PDResources resources = page.getResources();
                for(COSName name : resources.getXObjectNames()){
                    PDXObject xObject = resources.getXObject(name);
                    if (xObject instanceof PDImageXObject) {
                        BufferedImage image = ((PDImageXObject)xObject).getImage();
                        String ocredText = process(image);
                        completeText.append(ocredText);
                    } 
                }
            }
        }
        return completeText.toString();
    }

    private File getExecutable() throws IOException {
        if (tessExecutable == null) {
            File lib = installedExec.getInstalledDir();
            tessExecutable = new File(lib, getExecutableName());
            logger.log(Level.FINE, "Tesseract executable: " + tessExecutable);
            // The bundled binary may lack the execute bit after installation, so it is set once
            // before first use.
            if (!tessExecutable.canExecute()) {
                tessExecutable.setExecutable(true);
            }
        }
        return tessExecutable;
    }

    private static String getExecutableName() {
        // On Linux the JVM data model is part of the name, e.g. "64" gives "tesseract.linux-x64".
        String bits = System.getProperty("sun.arch.data.model");
        if (BasicEnvironment.isLinux()) {
            return "tesseract.linux-x" + bits;
        } else if (BasicEnvironment.isWindows()) {
            return "tesseract.win.exe";
        } else {
            return "tesseract";
        }
    }
    
    /**
     * Any resolution failure is logged and mapped to null instead of an exception.
     */
    private File getTessDir() {
        File res;
        try {
            res = installedData.getInstalledDir();
        } catch (IOException e) {
            e.printStackTrace();
            logger.log(Level.WARNING, "OCR engine data not found", e);
            return null;
        }
        if (res == null) {
            logger.log(Level.WARNING, "OCR engine data not found");
            return null;
        }
        return res;
    }

    private String processImage(File imageFile, String lang) throws IOException, InterruptedException {
        return processImage(imageFile, lang, null);
    }
    
    private String processImage(File imageFile, String lang, String config) throws IOException, InterruptedException {
        String extension = "hocr".equals(config) ? ".html" : ".txt";
        
        // The temp file only reserves a unique name: "/tmp/TessOutput123.txt" becomes the base
        // "/tmp/TessOutput123", to which tesseract writes its own result.
        File tempTessOutputFile = File.createTempFile(OUTPUT_FILE_NAME, extension);
        // tesseract appends the extension to the output base name itself
        String outputFileName = tempTessOutputFile.getPath()
                .substring(0, tempTessOutputFile.getPath().length() - extension.length());
        
        // Argument order is image, output base, "-l" language, "-psm" mode, then the optional
        // config word last; paths are added with quote handling switched off.
        CommandLine cmd = new CommandLine(getExecutable().getPath());
        cmd.addArgument(imageFile.getPath(), false);
        cmd.addArgument(outputFileName, false);
        
        cmd.addArgument(LANG_OPTION);
        cmd.addArgument(lang);
        cmd.addArgument(PSM_OPTION);
        cmd.addArgument(psm);
        
        if (config != null) {
            cmd.addArgument(config);
        }
        
        ProcessManager processManager = new ProcessManager(cmd);
        
        // Points tesseract at the installed data directory, with a trailing separator appended.
        processManager.addEnvironment("TESSDATA_PREFIX", getTessDir().getPath() + File.separatorChar);

        long time = System.currentTimeMillis();
        StringBuilder result = new StringBuilder();
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, cmd.toString());
        }
        int exitValue = processManager.waitFor(0L);

        if (logger.isLoggable(Level.FINER)) {
            // Elapsed time is only computed when the FINER message will actually be logged.
            time = System.currentTimeMillis() - time;
            logger.log(Level.FINER, "Exit value = " + exitValue + " after " + time + " ms");
        }
        if (exitValue == 0) {
            // Each line is re-terminated with "\n", so platform line endings are normalised and
            // non-empty output always ends with a newline.
            Files.readAllLines(tempTessOutputFile.toPath())
                 .forEach(line -> result.append(line).append(EOL));
            tempTessOutputFile.delete();
            return result.toString();
        }

        // The output file is removed on failure as well, before the error is raised.
        tempTessOutputFile.delete();

        String msg = processManager.getStderr();
        // A blank stderr is replaced by a generic message so the exception never carries an empty
        // text.
        if (msg.trim().length() == 0) {
            msg = "Errors occurred.";
        }
        throw new IOException(msg);
    }

    @Override
    public String process(BufferedImage image) throws IOException, InterruptedException {
        // The image is written to a temporary file because tesseract only reads from disk; that
        // file is removed after a successful run.
        File imageFile = D2SPDF2XHTML.writeTemp(image);
        String res = processImage(imageFile, "eng");
        imageFile.delete();
        return res;
    }
    
    final static Logger logger = LoggingUtil.getLogger(TesseractProcessOCR.class);
    
    /**
     * Prefix of every temporary tesseract output file.
     */
    static final String OUTPUT_FILE_NAME = "TessOutput";
    /**
     * Value passed after "-psm" on every run.
     */
    private static final String psm = "6";
}
