package beldetia.marvin.modules.win;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.modules.NativeLibrary;
import beldetia.marvin.modules.win.emf.EMFExporter;
import beldetia.marvin.modules.win.emf.NullEMFExporter;
import beldetia.marvin.modules.win.emf.WinEMFExporter;
import beldetia.marvin.modules.win.ole.NullOLEDocument;
import beldetia.marvin.modules.win.ole.NullOLELibInfo;
import beldetia.marvin.modules.win.ole.OLEDocument;
import beldetia.marvin.modules.win.ole.OLELibInfo;
import beldetia.marvin.modules.win.ole.WinOLEDocument;
import beldetia.marvin.modules.win.ole.WinOLELibInfo;
import beldetia.marvin.modules.win.registry.NullRegistryUtil;
import beldetia.marvin.modules.win.registry.RegistryUtil;
import beldetia.marvin.modules.win.registry.WinRegistryUtil;
import beldetia.util.DotfileUtil;

import java.io.File;

/**
 * Singleton that loads the Jacob native library and holds the Windows helpers. Each helper falls
 * back to a Null implementation when native code cannot be used.
 */
public class Jacob extends NativeLibrary {

    private static final String JACOB_VERSION = "1.17";
    private static final File DLLDIR = DotfileUtil.getDotFile("lib/jacob-" + JACOB_VERSION);
    private static final String LIBNAME = "jacob-" + JACOB_VERSION + "-%arch%.dll";
    private static final String JARNAME = "jacob-native-%arch%-" + JACOB_VERSION + ".jar";

    /**
     * initializationFailed() clears this flag. The create* factories and isSupported() read it, so
     * it must be settled before they run.
     */
    private static boolean native_code_usable = true;

    private static Jacob instance = null;
    private static RegistryUtil regutil = null;
    private static OLEDocument oledoc = null;
    private static OLELibInfo libinfo = null;
    private static EMFExporter emf = null;


    private Jacob() {
        super(LIBNAME, JARNAME, DLLDIR);
            // The property is set only while native code is still considered usable. Once
            // initializationFailed() has cleared the flag, the property is left untouched.
            if (native_code_usable) {
                // Jacob will use this system property to locate the dll
                System.setProperty("jacob.dll.path", dllPath);
            }
    }


    /**
     * All helpers are created together with the instance while holding the class lock. They are
     * non-null once this returns, except libinfo.
     */
    public static synchronized Jacob getInstance() {
        if (instance == null) {
            // create object from Jacob wrapper class
            instance = new Jacob();

            // create registry utility, OLE document object and OLE library info objects
            regutil = createRegistryUtil();
            oledoc = createOLEDocument();
            // libinfo stays null when the OLE document is unusable, so getOLELibInfo() can return
            // null.
            if (oledoc.isUsable()) {
            	// Marvin Server is registered, so OLE lib info reading can succeed
            	libinfo = createOLELibInfo();
            }

            // create EMF exporter object
            emf = createEMFExporter();
        }

        return instance;
    }


	@Override
	protected boolean isPreferredOS() {
		return BasicEnvironment.isWindows();
	}

	@Override
	protected void initializationFailed() {
		// The flag is static and is never set back to true, so every later factory call returns a
		// Null implementation.
		native_code_usable = false;
	}


    // =======================
    //   Factory-like methods
    // =======================

    private static RegistryUtil createRegistryUtil() {
        if (!native_code_usable) {
            return new NullRegistryUtil();
        }

        // The constructor may throw. Both a thrown exception and an unusable instance fall back to
        // NullRegistryUtil.
        WinRegistryUtil u = null;
        try {
            u = new WinRegistryUtil();
        } catch (Exception e) {
            // cannot create a working WinRegistryUtil instance,
            // so a null/dummy instance will be returned following the try-catch flow
        }
        if ((u == null) || !u.isUsable()) {
            return new NullRegistryUtil();
        } else {
            // ok, return the instance
            return u;
        }
    }

    private static OLEDocument createOLEDocument() {
        if (!native_code_usable) {
            return new NullOLEDocument();
        }

        WinOLEDocument d = new WinOLEDocument();
        if (!d.isUsable()) {
            // cannot create a working WinOLEDocument instance,
            // so a null/dummy instance will be returned
            return new NullOLEDocument();
        } else {
            // ok, return the instance
            return d;
        }
    }

    private static OLELibInfo createOLELibInfo() {
        if (!native_code_usable) {
            return new NullOLELibInfo();
        }

        WinOLELibInfo d = new WinOLELibInfo();
        if (!d.isUsable()) {
            // cannot create a working WinOLELibInfo instance,
            // so a null/dummy instance will be returned
            return new NullOLELibInfo();
        } else {
            // ok, return the instance
            return d;
        }
    }

    private static EMFExporter createEMFExporter() {
        if (!native_code_usable) {
            return new NullEMFExporter();
        }

    	WinEMFExporter d = new WinEMFExporter();
        if (!d.isUsable()) {
            // cannot create a working WinEMFExporter instance,
            // so a null/dummy instance will be returned
            return new NullEMFExporter();
        } else {
            // ok, return the instance
            return d;
        }
    }


    // ======================
    //   Attribute accessors
    // ======================

    public RegistryUtil getRegistryUtil() {
        return regutil;
    }

    public OLEDocument getOLEDocument() {
        return oledoc;
    }

    public OLELibInfo getOLELibInfo() {
        return libinfo;
    }

    public EMFExporter getEMFExporter() {
        return emf;
    }


    // ==============
    //   Convenience
    // ==============

    public boolean isSupported() {
        // Reflects the static flag, so it reports false after any initialization failure.
        return native_code_usable;
    }

}
