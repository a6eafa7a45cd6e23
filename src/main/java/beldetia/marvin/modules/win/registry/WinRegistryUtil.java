/*
 * Reaches the registry through a COM helper object called with JACOB's Dispatch, after the
 * NativeLibrary superclass is built from the library name, jar name and directory. The constructor
 * creates the helper; if that fails, it silently registers the DLL at dllPath with regsvr32 and
 * tries once more. One usable flag, cleared by a setup failure or a failing close, makes most
 * operations return a default at once. Callers open a key, read or write values on it, and close
 * it before the next open, as isHKCRAccessible does in its write-then-read probe.
 */
package beldetia.marvin.modules.win.registry;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.modules.NativeLibrary;
import beldetia.util.DotfileUtil;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;
import java.io.IOException;

/**
 * Windows registry interface.
 * 
 * 
 */
public class WinRegistryUtil extends NativeLibrary implements RegistryUtil {

    /**
     * Only ever changes from true to false; once false, open, close, the get and put methods and
     * isHKCRAccessible return immediately.
     */
    private boolean usable = true;
    /**
     * Target of every registry call; left null when creation fails, in which case usable is false.
     */
    private Dispatch winObject;

    private static final File DLLDIR = DotfileUtil.getDotFile("lib/registry");
    private static final String LIBNAME = "registry_lib_%arch%.dll";
    private static final String JARNAME = "cxnregistry-native-%arch%-1.0.jar";

    public WinRegistryUtil() {
        super(LIBNAME, JARNAME, DLLDIR);

        if (!isUsable()) {
            return;
        }

        try {
            winObject = new Dispatch("CXNRegistryLib.RegistryHelper");
        } catch (Throwable e) {
            // native library is not registered, register it with regsvr32
            ProcessBuilder builder = new ProcessBuilder("regsvr32", "/s", dllPath);
            // Waits for regsvr32 to finish before retrying; a start failure, an interrupt or a
            // second creation failure each leave the utility unusable.
            try {
                Process p = builder.start();
                p.waitFor();

                // now, try it again.
                winObject = new Dispatch("CXNRegistryLib.RegistryHelper");
            } catch (IOException e2) {
                // regsvr32 could not be started
                usable = false;

            } catch (InterruptedException e3) {
                // waiting for regsvr32 was interrupted
                usable = false;
            } catch (Throwable e3) {
                // the registry helper still cannot be created
                usable = false;
            }
        }
    }

    @Override
    protected boolean isPreferredOS() {
        return BasicEnvironment.isWindows();
    }

    @Override
    protected void initializationFailed() {
        // Clearing the flag makes later operations return their defaults instead of calling the
        // helper.
        usable = false;
    }

    public boolean isUsable() {
        return usable;
    }

    public void close() {
        if (!isUsable()) {
            return;
        }
        // A failing Close is treated as a broken helper, so the whole utility becomes unusable,
        // not just this call.
        try {
            Dispatch.call(winObject, "Close");
        } catch (Throwable e) {
            usable = false;
        }
    }

    /**
     * Returns 0, not defaultValue, when unusable; otherwise defaultValue survives a thrown call, a
     * null variant or any other variant type, while a VT_I4 result of 5 comes back as 5L.
     */
    public long getLongValue(String valueName, long defaultValue) {
        if (!isUsable()) {
            return 0l;
        }
        Variant v = null;
        long retval = defaultValue;
        try {
            v = Dispatch.call(winObject, "GetLongValue", new Object[] { valueName, defaultValue });
            if (v != null && !v.isNull()) {
                // 20 is VT_I8, 3 is VT_I4
                if (v.getvt() == 20) {
                    retval = v.getLong();
                } else if (v.getvt() == 3) {
                    retval = v.getInt();
                }
            }
        } catch (Throwable e) {
            // don't care
        } finally {
            // Runs on every path, exceptions included, so the native variant is always released.
            if (v != null) {
                v.safeRelease();
                v = null;
            }
        }
        return retval;
    }

    public long getLongValue(String valueName) {
        return getLongValue(valueName, 0l);
    }

    /**
     * Same pattern as getLongValue: the empty string when unusable, and defaultValue when the call
     * throws or gives a null variant.
     */
    public String getStringValue(String valueName, String defaultValue) {
        if (!isUsable()) {
            return "";
        }
        Variant v = null;
        String retval = defaultValue;
        try {
            v = Dispatch.call(winObject, "GetStringValue", new Object[] { valueName, defaultValue });
            if (v != null && !v.isNull()) {
                retval = v.getString();
            }
        } catch (Throwable e) {
            // don't care
        } finally {
            if (v != null) {
                v.safeRelease();
                v = null;
            }
        }
        return retval;
    }

    public String getStringValue(String valueName) {
        return getStringValue(valueName, "");
    }

    public boolean open(int keyParent, String key, boolean isForWrite) {
        if (!isUsable()) {
            return false;
        }
        try {
            // Success means only that the call did not throw; whatever the helper returns is
            // ignored.
            Dispatch.call(winObject, "open", new Object[] { keyParent, key, isForWrite });
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Failures are swallowed, so a caller cannot tell whether the value was stored without reading
     * it back.
     */
    public void putLongValue(String valueName, long value) {
        if (!isUsable()) {
            return;
        }
        try {
            Dispatch.call(winObject, "PutLongValue", new Object[] { valueName, value });
        } catch (Throwable e) {
            // don't care
        }
    }

    public void putStringValue(String valueName, String value) {
        if (!isUsable()) {
            return;
        }
        try {
            Dispatch.call(winObject, "PutStringValue", new Object[] { valueName, value });
        } catch (Throwable e) {
            // don't care
        }
    }

    public boolean isHKCRAccessible() {

        if (!isUsable()) {
            return false;
        }

        // A leftover probe key is removed first so the later read can only see the value written
        // in this run.
        String key = "CLSID\\" + UNIQ_ACCES_TESTER_CLSID;

        if (isExistingKey(CLASSES_ROOT, key)) {
            // remove tester key
            deleteKey(CLASSES_ROOT, key);
        }
        boolean retval = false;
        // The result is true only when the key opens for writing and the stored 1 reads back as 1
        // after reopening read-only; the key is then deleted.
        if (open(CLASSES_ROOT, key, true)) {
            putLongValue("test", 1);
            close();
            // reopen to read the value

            open(CLASSES_ROOT, key, false);
            if (getLongValue("test") == 1) {
                retval = true;
            }
            close();
            // delete the key
            deleteKey(CLASSES_ROOT, key);
        }
        return retval;
    }

    /**
     * Like deleteKey and isExistingKey, this calls the helper without checking usable and ignores
     * any failure.
     */
    public void deleteValue(String valueName) {
        try {
            Dispatch.call(winObject, "deleteValue", new Object[] { valueName });
        } catch (Throwable e) {
            // don't care
        }
    }

    public void deleteKey(int keyParent, String key) {
        try {
            Dispatch.call(winObject, "deleteKey", new Object[] { keyParent, key });
        } catch (Throwable e) {
            // don't care
        }
    }

    public boolean isExistingKey(int keyParent, String key) {
        Variant v = null;
        boolean retval = false;
        try {
            // Gives false when the call throws or returns a null variant.
            v = Dispatch.call(winObject, "exists", new Object[] { keyParent, key });
            if (v != null && !v.isNull()) {
                retval = v.getBoolean();
            }
        } catch (Throwable e) {
            // don't care
        } finally {
            if (v != null) {
                v.safeRelease();
                v = null;
            }
        }
        return retval;
    }

}
