/*
 * Copies bundled journal style files from the classpath into a journal_styles dot-directory when
 * the class is initialized. installStyles reads resource names, one per line, from
 * styleFileList.properties, then copies each named resource into the directory unless a file of
 * that name already exists there. Lookup and I/O failures are reported on standard error rather
 * than thrown.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.common.util.BasicEnvironment;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Install journal styles
 */
public class InstallStyles {

    static {
        // Runs once per class initialization. It relies on styleDir having no initializer, because
        // an initializer on that later declaration would run after this block and overwrite the
        // directory set here.
        installStyles();
    }

    /**
     * Null when creating the directory threw a SecurityException, so callers of getStyleDir must
     * handle null.
     */
    private static File styleDir;

    public static File getStyleDir() {
        return styleDir;
    }

    private static File createStyleDir() {
        File dir = DotfileUtil.getDotFile("journal_styles");
        // Only a SecurityException from mkdirs leads to a null result.
        if (!dir.exists()) {
            try {
                dir.mkdirs();
            } catch (SecurityException sex) {
                System.err.println("Cannot create " +
                    dir.getAbsolutePath());
                return null;
            }
        }
        return dir;
    }

    private static void installStyles() {
        styleDir = createStyleDir();
        if (styleDir == null) {
            return;
        }
        // load list of styles
        ArrayList<String> sfsList = new ArrayList<String>();
        // Each line of this list is one file name relative to /beldetia/marvin/styles/. When the
        // list is missing, sfsList stays empty and nothing is copied; a read error keeps only the
        // lines read before it.
        InputStream isb = BasicEnvironment.getResourceAsStream(
                InstallStyles.class,
                "/beldetia/marvin/styles/styleFileList.properties");
        if (isb != null) {
            // open stream
            BufferedReader in = new BufferedReader(
                new InputStreamReader(isb));
            // read sf list
            try {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    sfsList.add(inputLine);
                }
                // close stream
                in.close();
                isb.close();
            } catch (IOException ioex) {
                System.err.println("Cannot read " +
                    "beldetia/marvin/styles/styleFileList.properties");
            }
        } else {
            System.err.println(
                "Cannot find beldetia/marvin/styles/styleFileList.properties.");
        }
        // copy sf-s into folder
        int d = -1;
        for (int i=0; i<sfsList.size(); i++) {
            InputStream is = BasicEnvironment.getResourceAsStream(
                InstallStyles.class,
                "/beldetia/marvin/styles/"+sfsList.get(i));
            if (is != null) {
                // if they are not already there
                File f = new File(styleDir.getAbsolutePath() +
                    File.separator + sfsList.get(i));
                // Existing files are left untouched, so an edited copy survives and newer bundled
                // versions of an installed file are never copied over it.
                if (!f.exists()) {
                    try {
                        OutputStream os = new FileOutputStream(f);
                        // Copies the resource into the new file one byte at a time.
                        while ((d = is.read()) != -1) {
                            os.write(d);
                        }
                        // close stream
                        is.close();
                        os.close();
                    } catch (IOException ioex) {
                        System.err.println("Cannot copy " + sfsList.get(i) +
                            " to " + f.getAbsolutePath());
                    }
                }
            } else {
                System.err.println("Cannot find " +
                    "\"beldetia/marvin/styles/" + sfsList.get(i) + "\"");
            }
        }
    }

}
