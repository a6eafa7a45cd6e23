/*
 * Base class that owns a single COM Dispatch. The Dispatch is created from a program id or
 * supplied later, and it is released when replaced or finalized.
 */
package beldetia.marvin.modules.win;

import com.jacob.com.Dispatch;

public abstract class WinObject {
	
	private Dispatch winObject = null;

	protected WinObject() {
		// Does nothing
	}
	
	protected WinObject(String progId) {
		// Creates an instance of the proper Windows object
		winObject = new Dispatch(progId);
	}
	
	protected Dispatch getObject() {
		return winObject;
	}
	
	/**
	 * The Dispatch held so far is released before the new one is stored.
	 */
	protected void setObject(Dispatch dispatch) {
		if (winObject != null) {
			winObject.safeRelease();
			winObject = null;
		}
		winObject = dispatch;
	}
	

	@Override
	protected void finalize() throws Throwable {
		if (winObject != null) {
			winObject.safeRelease();
		}
		winObject = null;

		super.finalize();
	}

}
