/*
 * Wraps Jacob's Dispatch call, get and put operations so that a COM failure never reaches the
 * caller. The fallbacks are an empty string for text, null for a Dispatch and 0 for an int. Every
 * method that receives a Variant reads its value out first and then releases the Variant in a
 * finally block, whether the call succeeded or not.
 */
package beldetia.marvin.modules.win;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public class DispatchUtil {

    // ===========================================================================
    //   Wrappers for Jacob's Dispatch class' API:
    //     any error raised by the call is caught and its stack trace printed,
    //     and a default value is returned instead
    // ============================================================================

    public static void callForVoid(Dispatch obj, String method, Object... params) {
        try {
        	Dispatch.callN(obj, method, params);
        } catch (Throwable t) {
        	t.printStackTrace();
        }
    }

    public static String callForString(Dispatch obj, String method, Object... params) {
        Variant v = null;
        try {
            v = Dispatch.callN(obj, method, params);
            // The string is read before the finally block releases the Variant. The returned value
            // no longer depends on the Variant.
            return v.getString();
        } catch (Throwable t) {
            t.printStackTrace();
            return "";
        } finally {
            // The check is needed because v stays null when callN throws, and in that case there
            // is nothing to release.
            if (v != null) {
                v.safeRelease();
            }
        }
    }

    public static Dispatch callForDispatch(Dispatch obj, String method, Object... params) {
        Variant v = null;
        try {
            v = Dispatch.callN(obj, method, params);
            return v.getDispatch();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            if (v != null) {
                v.safeRelease();
            }
        }
    }

    public static Dispatch getDispatchFromDispatch(Dispatch obj, String name, Object... params) {
        Variant v = null;
        try {
        	// The member's dispatch id is resolved by name first, and the call then goes by that
        	// id. An unknown name throws at this step, so v stays null and the default null is
        	// returned.
        	int id = Dispatch.getIDOfName(obj, name);
            v = Dispatch.callN(obj, id, params);
            return v.getDispatch();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            if (v != null) {
                v.safeRelease();
            }
        }
    }

    public static int getIntField(Dispatch obj, String name) {
        Variant v = null;
        try {
	        // This reads a property instead of invoking a method, unlike the call* wrappers above.
	        v = Dispatch.get(obj, name);
	        return v.getInt();
        } catch (Throwable t) {
            t.printStackTrace();
            // A caller cannot tell this fallback apart from a property whose real value is 0.
            return 0;
        } finally {
            if (v != null) {
                v.safeRelease();
            }
        }
    }

    public static String getStringField(Dispatch obj, String name) {
        Variant v = null;
        try {
	        v = Dispatch.get(obj, name);
	        return v.getString();
        } catch (Throwable t) {
            t.printStackTrace();
            return "";
        } finally {
            if (v != null) {
                v.safeRelease();
            }
        }
    }

    public static void putStringField(Dispatch obj, String name, String value) {
        try {
	        // The value is written as a property, and errors are only printed.
	        Dispatch.put(obj, name, value);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void putIntField(Dispatch obj, String name, int value) {
        try {
	        Dispatch.put(obj, name, value);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
