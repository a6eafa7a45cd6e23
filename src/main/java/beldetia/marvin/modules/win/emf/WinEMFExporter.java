/*
 * Exports a molecule through a lazily created COM object. Callers set format, molecule and params
 * first, and each export pushes all three into the object's properties before invoking it. Any
 * failure sets usable to false for good, after which both exports do nothing and the binary export
 * returns an empty array.
 */
package beldetia.marvin.modules.win.emf;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public class WinEMFExporter implements EMFExporter {
	
	private static final String PROGID = "CXNEmfExporter.EmfExporter";
	private boolean usable = true;
	private Dispatch obj = null;
	private String fmt = null;
	private String mol = null;
	private String param = null;
	
	@Override
	public byte[] exportToEMFBinary() {
		// ensureDispatch can itself clear usable, which is why usability is checked only after it
		// runs.
		ensureDispatch();
		if (isUsable()) {
			Variant v = null;
			try {
				prepareDispatch();
				v = Dispatch.call(obj, "exportToEMFBinary");
				// A null or empty result falls through to the empty array below.
				if ((v != null) && (!v.isNull())) {
					return v.toSafeArray().toByteArray();
				}
			} catch (Throwable e) {
				usable = false;
				// Stored inputs are dropped because usable never returns to true, so they would
				// never be sent again.
				fmt = mol = param = null;
			} finally {
				if (v != null) {
					v.safeRelease();
					v = null;
				}
			}
		}
		return new byte[0];
	}

	@Override
	public void exportToFile(String fileName) {
		ensureDispatch();
		if (isUsable()) {
			try {
				prepareDispatch();
				Dispatch.call(obj, "exportToFile", fileName);
			} catch (Throwable e) {
				usable = false;
				fmt = mol = param = null;
			}
		}
	}

	@Override
	public boolean isUsable() {
		return usable;
	}
	
	@Override
	public void release() {
		if (obj != null) {
			Dispatch.call(obj, "Dispose");
			obj.safeRelease();
			obj = null;
		}
	}

	@Override
	public void setFormat(String format) {
		fmt = format;
	}

	@Override
	public void setMolecule(String molStr) {
		mol = molStr;
	}

	@Override
	public void setParams(String params) {
		param = params;
	}
	
	
	private void ensureDispatch() {
		if ((obj == null) && isUsable()) {
			try {
				obj = new Dispatch(PROGID);
			} catch (Throwable e) {
				usable = false;
			}
		}
	}
	
	private void prepareDispatch() {
		if (isUsable()) {
			// All three values are sent again on every export, so settings stay in effect across
			// exports until they are changed.
			Dispatch.put(obj, "format", fmt);
			Dispatch.put(obj, "molecule", mol);
			Dispatch.put(obj, "params", param);
		}
	}

}
