package beldetia.marvin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Installs files bundled in jar files, such as native libraries.
 */
public final class InstallFromJar {

    private InstallFromJar() {
    }

    /**
     * Copies an entry of a jar file into a directory, under the last part of its name.
     *
     * @param jar the jar file
     * @param name the name of the entry (a file name matches the entry in any folder of the jar)
     * @param dir the directory to write into
     * @throws IOException if the jar cannot be read, holds no such entry, or the file cannot be
     *             written
     */
    public static void extractFromJar(File jar, String name, File dir) throws IOException {
        try (JarFile jf = new JarFile(jar)) {
            // The exact entry path is tried first.
            JarEntry entry = jf.getJarEntry(name);
            if (entry == null) {
                for (java.util.Enumeration<JarEntry> en = jf.entries(); en.hasMoreElements() && entry == null;) {
                    JarEntry e = en.nextElement();
                    // Otherwise the first file entry whose name ends in "/" plus the name;
                    // directories are skipped, and the jar's entry order decides between several
                    // matches.
                    if (!e.isDirectory() && (e.getName().endsWith("/" + name))) {
                        entry = e;
                    }
                }
            }
            if (entry == null) {
                throw new IOException("Cannot find " + name + " in " + jar);
            }
            // Only the last path part is kept, so the file lands directly in dir.
            String fname = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
            try (InputStream in = jf.getInputStream(entry);
                    OutputStream out = new FileOutputStream(new File(dir, fname))) {
                byte[] buf = new byte[8192];
                // read returns -1 at the end and never 0 for a non-empty buffer, so this stops
                // only at the end.
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
            }
        }
    }
}
