/*
 * Installs and loads a bundled native library for the platform a subclass accepts through
 * isPreferredOS. A static block picks "x86" or "x64", and the constructor puts it in place of
 * %arch% in the library and jar names. It then calls install, which gets the native jar and
 * extracts the library into libraryDir, and then init, which loads the extracted file. Any
 * IOException on this path, or a platform the subclass rejects, ends in initializationFailed.
 */
package beldetia.marvin.modules;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.modules.win.UnsupportedPlatformException;
import beldetia.marvin.util.InstallFromJar;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public abstract class NativeLibrary {

    protected boolean isInitFailed = false;
    
    /**
     * Either "x86" or "x64", fixed once per class load; only an exact "32" data model gives "x86".
     */
    private static final String arch;
    
    static {
        // This reads an environment variable, not a system property; the value "unknown" is
        // treated as unset.
        String dataModel = System.getenv("sun.arch.data.model");
        if (dataModel!=null && dataModel.equalsIgnoreCase("unknown")) {
            dataModel = null;
        }
        if (dataModel==null) {
            // Fallback when nothing usable was read: an os.arch such as "amd64" contains "64", so
            // arch becomes "x64"; a missing os.arch ends as "32", so arch becomes "x86".
            String osArch = System.getProperty("os.arch");
            if(osArch!=null && osArch.contains("64")){
                dataModel = "64";
            }
        }
        if (dataModel==null) {
            dataModel = "32";
        }
        if(dataModel.equals("32")){
            arch = "x86";
        } else {
            arch = "x64";
        }
    }
    
    private File libraryDir;
    private String libName;
    private String jarFile;
    /**
     * Set by install to the canonical path of the extracted file and read by init; null until
     * install succeeds.
     */
    protected String dllPath;
    protected abstract boolean isPreferredOS();
    
    public NativeLibrary(String name, String jarname, File libdir) {
        // On this path the names and libraryDir are never assigned, so they stay null.
        if(!isPreferredOS()){
            initializationFailed();
            return;
        }
        this.libName = name.contains("%arch%") ? name.replace("%arch%", arch) : name;
        this.libraryDir = libdir;
        this.jarFile = jarname.contains("%arch%") ? jarname.replace("%arch%", arch) : jarname;
        try {
            // The order matters: init loads dllPath, which only install assigns.
            install();
            init();
        } catch (IOException e) {
            initializationFailed();
        }
    }

    protected abstract void initializationFailed();
    
     /**
     * Calls System.load over the library pointed by {@code dllPath}. Loads 
     * the library immediately.
     */
    protected void init() throws IOException {
        if(isPreferredOS()){
            try {
                System.load(dllPath);
            }
            catch (UnsatisfiedLinkError e) {
                throw new IOException("File " + dllPath + " cannot be loaded, file did not found.");
            }
            catch (SecurityException e) {
                throw new IOException("File " + dllPath + " cannot be loaded due to security problems.");
            }
            catch (NullPointerException e) {
                throw new IOException("Dll file name cannot be calculated for " + libName + ".");
            }
        }else{
            throw new UnsupportedPlatformException(libName + " are not supported in this platform.");
        }
    }

    /**
     * Copies the bundled DLL file into the <b>libraryDir</b> if it does not 
     * already exist. Checks if the file can be read.
     * @throws IOException
     */
    protected void install() throws IOException {
        if(!this.libraryDir.exists()){
            if(!this.libraryDir.mkdirs()){
                throw new IOException("Cannot create "+this.libraryDir.getAbsolutePath());
            }
        }
        File dllfile = new File(this.libraryDir, this.libName);
        URL codebase = BasicEnvironment.getCodeBase();
        File localjar = null;
        String natjarname;

        natjarname = getNativeJarName(null, null);

        // With a code base URL, the native jar is downloaded into libraryDir; otherwise it is
        // looked up in the local code base directory, then in its "lib" subdirectory.
        if (codebase != null) {
            URL remotejar = new URL(codebase, natjarname);
            localjar = new File(libraryDir, natjarname);
            BasicEnvironment.downloadURL(remotejar, localjar);
        } else {
            String codebasedir = FindCodeBase.getCodeBaseDir();
            if (BasicEnvironment.isWebstart()
                    && !FindCodeBase.isURL(codebasedir)) {
                natjarname = getNativeJarName("RM", null);
            }
            localjar = new File(codebasedir, natjarname);
            if (!localjar.exists()) {
                localjar = new File(codebasedir + "/lib", natjarname);
            }
        }

        // An existing library file is reused as it is and not extracted again.
        if (!dllfile.exists()) {
            InstallFromJar.extractFromJar(localjar, this.libName, this.libraryDir);
        }
        if (!dllfile.canRead()) {
            throw new IOException("Cannot find " + dllfile.getAbsolutePath());
        }
        dllPath = dllfile.getCanonicalPath();
    }
    
    /**
     * In Web Start mode this stores the prefixed or suffixed name back into jarFile, so later
     * calls start from the changed name.
     */
    private String getNativeJarName(String cachePrefix, String cachePostfix) {
        if (BasicEnvironment.isWebstart()) {
            if (cachePrefix != null) {
                jarFile = cachePrefix + jarFile;
            }
            if (cachePostfix != null) {
                jarFile += cachePostfix;
            }
        }
        return jarFile;
    }
}
