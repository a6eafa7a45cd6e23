/*
 * Stands in when Windows registry access is unavailable. Writes and deletes do nothing, while
 * open, isUsable, isHKCRAccessible and isExistingKey report false. The two-argument reads hand
 * back the caller's default, and the one-argument reads give 0 or the empty string. No state is
 * kept, so close needs no matching open.
 */
package beldetia.marvin.modules.win.registry;

/**
 * No-op {@link RegistryUtil} implementation.
 * 
 * 
 */
public class NullRegistryUtil implements RegistryUtil {

	public void close() {
		// do nothing
	}

	public long getLongValue(String valueName, long defaultValue) {
		return defaultValue;
	}

	public long getLongValue(String valueName) {
		return 0l;
	}

	public String getStringValue(String valueName, String defaultValue) {
		return defaultValue;
	}

	public String getStringValue(String valueName) {
		return "";
	}

	public boolean open(int keyParent, String key, boolean isForWrite) {
		return false;
	}

	public void putLongValue(String valueName, long value) {
		// do nothing
	}

	public void putStringValue(String valueName, String value) {
		// do nothing
	}

	public boolean isUsable() {
		return false;
	}

	public boolean isHKCRAccessible() {
		return false;
	}

	public void deleteValue(String valueName) {
		// do nothing
	}

	public void deleteKey(int keyParent, String key) {
		// do nothing
	}

	public boolean isExistingKey(int keyParent, String key) {
		return false;
	}

}
