package beldetia.marvin.modules.win.ole;

import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.registry.RegistryUtil;

/**
 * Utility class for the Marvin OLE Server through which OLE-based
 * copy-paste can be achieved.
 */
public class MarvinOleServer {

	/**
	 * The Windows registry {@code HKEY} of Marvin OLE Server registration info.
	 */
	private static final int OLESERVER_REGROOT = Integer.MIN_VALUE;

	/**
	 * The relative Windows registry key holding the CLSID of Marvin OLE Server.
	 */
	private static final String OLESERVER_CLID = "MarvinOLE.Document\\CLSID\\";

	/**
	 * Special value to signal registry reading failure or Marvin OLE Server
	 * registration failure.
	 */
	private static final String INVALID_VALUE = "invalid_value";

	/**
	 * The CLSID of the Marvin OLE Server.
	 */
	private static String MarvinDocClsid = null;


	/**
	 * Determines the CLSID of the registered Marvin OLE Server, without
	 * the enclosing braces.
	 *
	 * <p>
     * Only the first call to this method will involve an actual registry access.
	 *
	 * @return the CLSID string, otherwise (if CLSID determining
	 * failed) returns {@code null}
	 */
	public static String getMarvinDocClsid() {
		// The failure marker is cached as well, so a missing registration is not looked up again
		// for the rest of the run.
		if (MarvinDocClsid == null) {
			RegistryUtil util = Jacob.getInstance().getRegistryUtil();
			// Stays empty when the key does not exist, and an empty value is treated as failure
			// below.
			String output = "";

			// obtain the CLSID of the currently registered Marvin OLE Server
			if (util.isExistingKey(OLESERVER_REGROOT, OLESERVER_CLID)) {
				util.open(OLESERVER_REGROOT, OLESERVER_CLID, false);
				output = util.getStringValue("");
				util.close();
			}

			StringBuilder sbuf = new StringBuilder(output);

			// modify value read from the registry to "CLSID" notation
			if (sbuf.length() == 0) {
				// the current data in the registry is not our expected CLSID reference
				MarvinDocClsid = INVALID_VALUE;
			} else {
				// get rid of braces
				sbuf.deleteCharAt(sbuf.length() - 1);
				// Strips the enclosing braces, e.g. "{ABC}" becomes "ABC".
				sbuf.deleteCharAt(0);
				MarvinDocClsid = sbuf.toString();
			}
		}

		// handle constant representation of failure
		if (MarvinDocClsid.equals(INVALID_VALUE)) {
			// Callers get null, never the marker string itself.
			return null;
		}

		// the MarvinDocClsid should hold here the proper CLSID
		return MarvinDocClsid;
	}

}
