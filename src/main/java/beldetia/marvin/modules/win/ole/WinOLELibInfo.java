/*
 * Reads the version property of a COM library-info object once and caches it. If the property is
 * null or reading fails, the fallback "2.3" is cached instead.
 */
package beldetia.marvin.modules.win.ole;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * Helper class for Windows OLE library info reading
 */
public class WinOLELibInfo implements OLELibInfo {

    private Dispatch winObject = null;
    private String version = null;

    @Override
	public synchronized String getVersion() {
        if (version == null) {
            Variant v = null;
			try {
				if (winObject == null) {
					winObject = new Dispatch("MarvinOLE.LibInfo");
				}
				v = Dispatch.get(winObject, "version");
				if (v == null || v.isNull()) {
					version = "2.3";
				} else {
				    version = v.getString();
				}
			} catch (Throwable e) {
                // The fallback is cached as well, so a failed read is never retried.
                version = "2.3";
			} finally {
				if (v != null) {
					v.safeRelease();
					v = null;
				}
			}
        }
        return version;
    }

    @Override
	public boolean isUsable() {
    	return true;
    }

    @Override
	public void release() {
        // Only the Dispatch is freed here. The cached version remains, so getVersion keeps
        // returning it without recreating the object.
        if (winObject != null) {
            winObject.safeRelease();
            winObject = null;
        }
    }

}
