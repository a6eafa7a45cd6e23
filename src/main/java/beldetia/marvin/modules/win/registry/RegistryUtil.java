package beldetia.marvin.modules.win.registry;

/**
 * Provides basic functionality for accessing the Windows registry.
 * 
 */
public interface RegistryUtil {

    /**
     * The predefined registry root key HKEY_CLASSES_ROOT.
     * 
     * 
     */
    public static final int CLASSES_ROOT = 0x80000000;

    /**
     * CLSID name is used to determine whether HKEY_CLASSES_ROOT key is accessible to write.
     * 
     * 
     */
    public static final String UNIQ_ACCES_TESTER_CLSID = "{726054A0-3C26-45D1-AB4C-E6E70F1E81DE}";

    /**
     * Returns true if this utility can be used.
     * 
     */
    public boolean isUsable();

    /**
     * Opens the specified key under the given root registry parent key, for write operations if
     * <code>isForWrite</code> is true. Returns true on success.
     * 
     */
    public boolean open(int keyParent, String key, boolean isForWrite);

    /**
     * Closes the handle to registry. This method has to be called for every successfully executed open method before establishing another 
     * connection.
     */
    public void close();

    /**
     * Returns true if the HKEY_CLASSES_ROOT key is accessible to write.
     * 
     * 
     */
    public boolean isHKCRAccessible();

    /**
     * When user wants to get string value from registry the method can be used. On nonexisting
     * values it returns default value defined by the parameter.
     * 
     */
    public String getStringValue(String valueName, String defaultValue);

    /**
     * When user wants to get string value from registry the method can be used. On nonexisting
     * values it returns "" empty String.
     * 
     */
    public String getStringValue(String valueName);

    /**
     * When user wants to put string value to registry the method can be used.
     * 
     */
    public void putStringValue(String valueName, String value);

    /**
     * When user wants to get long value from registry the method can be used. On nonexisting
     * values it returns default value defined by the parameter.
     * 
     */
    public long getLongValue(String valueName, long defaultValue);

    /**
     * When user wants to get long value from registry the method can be used. On nonexisting
     * values it returns "0" zero.
     * 
     */
    public long getLongValue(String valueName);

    /**
     * When user wants to put long value to registry the method can be used.
     * 
     */
    public void putLongValue(String valueName, long value);

    /**
     * When existing key was opened and user wants to delete it the method can be used. If the deletion of
     * specified key is disallowed then nothing happens.
     * 
     * @param valueName name of the key_value.
     */
    public void deleteValue(String valueName);

    /**
     * Deletes the specified <tt>key</tt> under the given root registry parent key.
     * 
     */
    public void deleteKey(int keyParent, String key);

    /**
     * Determines whether the key specified by their <code>keyParent</code> and <code>key</code> parameters exists.
     * 
     */
    public boolean isExistingKey(int keyParent, String key);
}
