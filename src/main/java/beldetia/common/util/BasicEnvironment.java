package beldetia.common.util;

import beldetia.util.DotfileUtil;
import beldetia.util.LoggingUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * Access information about Java and the OS.
 * The class do not call any GUI functions, useable in any environment. 
 */
public class BasicEnvironment implements SystemInfo {
    
    protected static URL codeBase = null;      
	protected static boolean safariOnMac = false; 

    private final static String LINUX_OS_NAME = "Linux";
    private final static String WINDOWS_OS_NAME = "Windows";
    private final static String WINDOWS8_OS_NAME = "Microsoft Windows";
    private final static String MAC_OS_NAME = "Mac OS";
    
    private final static String OS_NAME_PROPERTY = "os.name";
    private final static String OS_ARCHITECTURE_PROPERTY = "os.arch";
    private final static String OS_VERSION_PROPERTY = "os.version";
    private final static String JAVA_VERSION_PROPERTY = "java.version";
    private final static String JAVA_VENDOR_PROPERTY = "java.vendor";
    private final static String JVM_NAME_PROPERTY = "java.vm.name";
    private final static String JVM_VERSION_PROPERTY = "java.vm.version";
    private final static String APPLET_IDENTIFIER_PROPERTY = "os.name.applet";
    private final static String WEBSTART_IDENTIFIER_PROPERTY = "deployment.javaws.version";
    private final static String WEBSTART_IDENTIFIER_PROPERTY2 = "javawebstart.version";
    
    private final static String ALL_USERS_PROFILE_ENV_VAR = "ALLUSERSPROFILE";
    
    private final static String UNKNOWN = "Unknown";
    
    private final static int javaMajorVersion;
    private final static int javaMinorVersion;
	
	private static final Logger logger;
	
	static {
		String javaVersionString = System.getProperty(JAVA_VERSION_PROPERTY);
		// Parsed once at class load; a version string that does not fit the expected pattern makes
		// class initialization fail.
		int[] version = parseJavaVersionString(javaVersionString);
		javaMajorVersion = version[0];
		javaMinorVersion = version[1];
		
		logger = LoggingUtil.getLogger(BasicEnvironment.class);
	}
    
    public static boolean isLinux(){        
        // The os.name property is read without a default, so a missing property throws a
        // NullPointerException here.
        return System.getProperty(OS_NAME_PROPERTY).startsWith(LINUX_OS_NAME);        
    }
    
    public static boolean isMacOs(){
        return System.getProperty(OS_NAME_PROPERTY).startsWith(MAC_OS_NAME);        
    }
    
    public static boolean isWindows(){   
        // Also matches os.name values starting with "Microsoft Windows", as well as those starting
        // with "Windows".
        return (System.getProperty(OS_NAME_PROPERTY).startsWith(WINDOWS_OS_NAME)) ||
                (System.getProperty(OS_NAME_PROPERTY).startsWith(WINDOWS8_OS_NAME));        
    }
    
    public static String getOperatingSystemInfo(){
        return String.format("%s (%s) %s",
                System.getProperty(OS_NAME_PROPERTY, UNKNOWN),
                System.getProperty(OS_ARCHITECTURE_PROPERTY, UNKNOWN),
                System.getProperty(OS_VERSION_PROPERTY, ""));
    }
    
    public static String getJavaInfo(){
        return String.format("%s Java %s", 
                System.getProperty(JAVA_VENDOR_PROPERTY, UNKNOWN),
                System.getProperty(JAVA_VERSION_PROPERTY, ""));
    }

    public static String getJvmInfo(){
        return String.format("%s %s", 
                System.getProperty(JVM_NAME_PROPERTY, UNKNOWN),
                System.getProperty(JVM_VERSION_PROPERTY, ""));
    }

    public static String getEncodingInfo(){
        return Charset.defaultCharset().displayName();
    }

    public static boolean isApplet(){
        final String prop = System.getProperty(APPLET_IDENTIFIER_PROPERTY);
        return (prop != null && prop.equals("true"));
    }

    public static boolean isWebstart(){
        return (System.getProperty(WEBSTART_IDENTIFIER_PROPERTY) != null) ||
                (System.getProperty(WEBSTART_IDENTIFIER_PROPERTY2) != null);
    }
    
    /**
     * The major version of the java version, e.g. 6 in case of Java 1.6
     * @return integer representing the major java version
     */
    public static int getJavaMajorVersion(){
        return javaMajorVersion;
    }
    
    public static boolean isJavaVersionAtLeast(int major, int minor){
		return javaMajorVersion > major || 
				(javaMajorVersion == major && javaMinorVersion >= minor);
	}
	
    
	static int[] parseJavaVersionString(String javaVersionString) {
		// get just the starting version digits
		javaVersionString = javaVersionString.split("[^0-9._]")[0];
		
		String[] parts = javaVersionString.split("[._]");
		
		int javaMajorVersion, javaMinorVersion;
		
		// Old scheme "1.8.0_151": parts are 1, 8, 0, 151, giving major 8 and minor 151.
		if (parts[0].equals("1")) {
			javaMajorVersion = Integer.parseInt(parts[1]);
			// The assertion only runs when assertions are enabled. A string such as "1.8" has no
			// third part and throws ArrayIndexOutOfBoundsException here.
			assert parts[2].equals("0");
			if (parts.length > 3) {
				javaMinorVersion = Integer.parseInt(parts[3]);
			} else {
				javaMinorVersion = 0; //allow missing minor
			}
		} else { // version string without the leading "1."
			// New scheme "11.0.2": major 11 and minor 0. The update number in the third part is
			// not read.
			javaMajorVersion = Integer.parseInt(parts[0]);
			if (parts.length > 1) {
				javaMinorVersion = Integer.parseInt(parts[1]);
			} else {
				javaMinorVersion = 0;
			}
		}
		
		return new int[]{javaMajorVersion, javaMinorVersion};
	}

    public static String getSystemSettingsPath() {
        if (isLinux()) {
            return "/etc/beldetia";
        } else if (isMacOs()) {
            return "/Library/BeldeTia";
        } else {
            // Windows
            return System.getenv(ALL_USERS_PROFILE_ENV_VAR) + "\\BeldeTia";
        }
    }

    /**
     * Loads the requested resource either directly from the device or
     * from the code base with the usage of the specified class
     * @param cl the class used to look up the resource
     * @param filename name of the requested resource file
     * @param ignoreCache if true, the cache of an InputStream will always be
     * reloaded, otherwise will be used if it is possible
     * @return a new InputStream for the given resource
     */
    public static InputStream getResourceAsStream(Class<?> cl, String filename, 
                                                  boolean ignoreCache) {
        InputStream resource = cl.getResourceAsStream(filename);
        // The code base is only tried when the class loader finds nothing; failures are logged and
        // null is returned.
        if ((resource == null) && (codeBase != null)) {
            try {
                // A leading slash is removed so the name resolves relative to the code base rather
                // than to its host root.
                URL url = new URL(codeBase, filename.charAt(0) != '/' ?
                                              filename : filename.substring(1));
                
                URLConnection conn = url.openConnection();
                // Passing true for ignoreCache turns URL caching off on this connection.
                conn.setUseCaches(!ignoreCache);
                resource = conn.getInputStream();

            } catch (MalformedURLException e) {
                logger.log(Level.WARNING, String.format("Could not load resource %s in %s", filename, codeBase), e);
            } catch (IOException e) {
                logger.log(Level.WARNING, String.format("Could not load resource %s in %s", filename, codeBase), e);
            }
        }

        return resource;
    }

    /**
     * Loads the requested resource either directly from the device or
     * from the code base with the usage of the specified class
     * @param cl the class used to look up the resource
     * @param filename name of the requested resource file
     * @return a new InputStream for the given resource
     */
    public static InputStream getResourceAsStream(Class<?> cl, String filename) {
        return getResourceAsStream(cl, filename, false);
    }
    
    /**
     * @return True if the program is run with command line
     */
    public static boolean checkCommandLine() {
        return System.console() != null;
    }
    
    /**
     * @return True if the program is running on Safari
     */
    public static boolean isSafariOnMac() {
        return (isMacOs() && isApplet() && safariOnMac);
    }
    
    /**
     * @return The codeBase of the program
     */
    public static URL getCodeBase() {
        return codeBase;
    }
    
    /**
     * Sets the codeBase URL for the program
     * @param url The codeBase URL
     */
    public static synchronized void setCodeBase(URL url) {
        codeBase = url;        
        try {
            // url must not be null; toString on a null url throws a NullPointerException after
            // codeBase has already been assigned.
            System.setProperty("beldetia.marvin.util.codeBase", url.toString());
        } catch (SecurityException ignore) {
            // the property cannot be set in a restricted environment
        }
    }
    
    
    public static URL getLocalURL(Class<?> cl, String filename) {
        URL url = null;
        try {
            url = BasicEnvironment.getResource(cl, filename);
        } catch (SecurityException sex) {            
            sex.printStackTrace();
        }        
        return url;
    }
    
    /**
     * Gets resources under a Webstart environment, where jar resources are
     * addressed through the code source location of the class.
     * 
     * @param cl The class next to the requested resources
     * @param filename The full or relative file name
     * @return an URL for the requested resource
     */
    public static URL getResource(Class<?> cl, String filename) {
        URL result = cl.getResource(filename);
        
        // Under Web Start the URL is rebuilt from the class's code source location, which points
        // at the jar location, with the resource's absolute path inside that jar.
        if (isWebstart() && result != null && "jar".equals(result.getProtocol())) {
            String fullname;
            if (filename.startsWith("/")) {
                fullname = filename;
            } else {
                StringBuilder b = new StringBuilder();
                // A relative name is resolved against the class's package, in the same way
                // Class.getResource resolves it.
                b.append('/').append(cl.getPackage().getName().replace('.', '/')).append('/').append(filename);
                fullname = b.toString();
            }
            URL classSourceLocationURL = cl.getProtectionDomain().getCodeSource().getLocation();
            String urlString = "jar:" + classSourceLocationURL.toExternalForm() + "!" + fullname;
            try {
                result = new URL(urlString);
            } catch (MalformedURLException muex) {
                muex.printStackTrace();
                result = null;
            }
        }        
        
        return result;
    }
    
    /**
     * method for creating file locally with the url's InputStream
     * @param url The URL to be copied
     * @param localfile The local copy of the requested URL
     */
    public static void downloadURL (URL url, File localfile) throws IOException {
        int buff_size = 1000;
        BufferedInputStream is = new BufferedInputStream(url.openStream());
        File parentDir = localfile.getParentFile();
        // The return value of mkdirs is ignored; if it fails, the FileOutputStream below throws.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(localfile));
        
        byte [] buff = new byte[buff_size];
        int size;
        // Streams are closed only on success; an exception during copying leaves both open.
        while ((size = is.read(buff, 0, buff_size)) != -1) {
            os.write(buff, 0, size);
        }
        os.flush();
        is.close();
        os.close();
    }
	
	@Override
	public File getSystemSettingsDir() {
		return new File(getSystemSettingsPath());
	}
	
	@Override
	public File getUserSettingsDir() {
		return DotfileUtil.getDotDir();
	}
}
