/*
 * Packs the collected user data, the license files and the log file into one zip archive in a
 * target directory. The constructor collects the data through UserData.collect and points both
 * output paths at the dot directory. setTargetDirectory recomputes both paths, so it must be
 * called before generateReportFile to take effect. generateReportFile writes a temporary property
 * file and appends it and the log file to the path list. It then reads each path as text into a
 * map, streams every entry into the zip and deletes the property file.
 */
package beldetia.license;

import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class UserDataWriter {
    
    /**
     * Collected once at construction; generateReportFile takes the log file and the license file
     * paths from it on each call.
     */
    private UserData userData;
    private final String zipFileName = "licenseData.zip";
    private final String propertyFileName = "licenseProperties.txt";
    private String targetDirectory;
    private String dataFileName;
    /**
     * Full path of the temporary text file, kept in step with targetDirectory by the constructor
     * and setTargetDirectory.
     */
    private String licPropertiesFile;
    
    public UserDataWriter() {
        userData = UserData.collect();
        targetDirectory = DotfileUtil.getDotDir().getAbsolutePath();
        dataFileName = targetDirectory + File.separator + zipFileName;
        licPropertiesFile = targetDirectory + File.separator + propertyFileName;
    }
    
    /**
     * Both derived paths are rebuilt here because they are joined once and not computed on read;
     * for example, '/tmp/r' gives '/tmp/r' + separator + 'licenseData.zip'.
     */
    public void setTargetDirectory(String targetDirectory) {
        this.targetDirectory = targetDirectory;
        dataFileName = targetDirectory + File.separator + zipFileName;
        licPropertiesFile = targetDirectory + File.separator + propertyFileName;
    }
    
    public String getTargetDirectory() {
        return targetDirectory;
    }
    
    public String getZipFileName() {
        return zipFileName;
    }
    
    public void generateReportFile() throws IOException {
        File logFile = userData.getLogFile();
        List<String> filesToWrite = userData.getLicenseFiles();
        // The property file is written before the log and property paths are appended, so its
        // empty-list check sees only license files and writes 'License file was not found' when
        // there are none.
        File propertyFile = createPropertyFile(filesToWrite, logFile);
        if (logFile != null) {
            // The list from getLicenseFiles is changed in place, so it has to be mutable.
            filesToWrite.add(logFile.getAbsolutePath());
        }
        filesToWrite.add(propertyFile.getAbsolutePath());
        writeFilesToZipFile(filesToWrite);
        // The result of delete is not checked; deleteOnExit, set in createPropertyFile, still
        // removes the file at JVM exit if this fails.
        propertyFile.delete();
    }
        
    /**
     * Any existing zip at dataFileName is overwritten. Contents pass through a String map, so
     * every file is stored as UTF-8 text.
     */
    private void writeFilesToZipFile(List<String> filesToWrite) throws IOException {
        FileOutputStream fos = new FileOutputStream(new File(dataFileName));
        ZipOutputStream zos = new ZipOutputStream(fos);
        Map<String, String> files = readFiles(filesToWrite);
        for (Map.Entry<String, String> e : files.entrySet()) {
            addToZip(zos, new ByteArrayInputStream(e.getValue().getBytes(Charset.forName("UTF-8"))), e.getKey());
        }
        zos.close();
    }
    
    /**
     * Copies the stream in 1024-byte chunks into one new entry and closes that entry, so the next
     * putNextEntry starts cleanly.
     */
    private void addToZip(ZipOutputStream zos, InputStream in, String name) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        byte[] buffer = new byte[1024];
        int length;
        while( (length = in.read(buffer)) > 0) {
            zos.write(buffer, 0, length);
        }
        zos.closeEntry();
    }
                
    /**
     * Every path gets an entry even when it can't be read, and the entry then holds an error
     * message. A path is tried as a URL first and as a local file only when the URL is malformed;
     * for example, '/home/u/lic.xml' has no scheme, so it falls through to FileInputStream.
     */
    private Map<String, String> readFiles(List<String> files) {
        Map<String, String> map = new HashMap<String, String>(files.size());
        for (String path : files) {
            InputStream fin = null;
            StringBuilder fileContentOrError = new StringBuilder();
            try {
                try {
                    //first we try if its an url
                    URL u = new URL(path);
                    fin = u.openConnection().getInputStream();
                } catch(MalformedURLException mfe) {
                    try {
                        fin = new FileInputStream(path);
                    } catch (FileNotFoundException nfe) {
                        fileContentOrError.append("File not found: " + nfe.getMessage());
                    }
                }
                if (fin != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(fin, Charset.forName("UTF-8")));
                    String line;
                    // Reading line by line turns every line ending into '\n', including one after
                    // the last line.
                    while ((line = br.readLine()) != null) {
                        fileContentOrError.append(line).append("\n");
                    }
                    fin.close();
                }
            } catch(SecurityException sex) {
                fileContentOrError.append("Can't read file because of permission problems: " + sex.getMessage());
            } catch (IOException e) {
                fileContentOrError.append("Can't read file: " + e.getMessage());
            }
            // Entry names replace every character other than letters, digits, '_' and '.' with
            // '-', so '/home/u/lic.xml' becomes '-home-u-lic.xml'. Two paths that map to the same
            // name keep only the later content.
            map.put(path.replaceAll("[^a-zA-Z0-9_.]", "-"), fileContentOrError.toString());
        }
        return map;
    }
    
    /**
     * Writes userData.toString() followed by notes for a missing license file or log file; the
     * caller adds this file to the zip and then deletes it.
     */
    private File createPropertyFile(List<String> filesToWrite, File logFile) throws IOException {
        File propertyFile = new File(licPropertiesFile);
        propertyFile.deleteOnExit();
        Writer writer = new FileWriter(propertyFile);
        writer.write(userData.toString());
        if (filesToWrite.size() == 0) {
            writer.write("License file was not found\n");
        } 
        if (logFile == null) {
            writer.write("Logfile was not found\n");
        }
        writer.close();
        return propertyFile;
    }

}
