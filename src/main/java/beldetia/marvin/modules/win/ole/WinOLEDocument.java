/*
 * Holds EMF, MOL and MRV data until oleToClipboard is called. That method creates a fresh COM
 * document, passes the three pieces of data in, copies to the clipboard and closes the document.
 * oleFromClipboard uses its own short-lived COM object for each call. Any thrown error sets usable
 * to false, and nothing sets it back.
 */
package beldetia.marvin.modules.win.ole;

import com.jacob.com.Dispatch;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

/**
 * Provides Windows-specific implementation for the {@code OLEDocument} interface.
 */
public class WinOLEDocument implements OLEDocument {
	
	/**
	 * The registered program identifier.
	 */
	private static final String PROGID = "MarvinOLE.Document";

	/**
	 * The usable flag.
	 */
    private boolean usable = true;

	/**
	 * EMF data.
	 */
	private byte[] emfStream = null;
	
	/**
	 * MRV data.
	 */
	private String mrvStr = null;
	
	/**
	 * MOL data.
	 */
	private String molStr = null;

	
	@Override
	public boolean isUsable() {
		return usable;
	}

	@Override
	public String oleFromClipboard() {
		Variant v = null;
		Dispatch obj = null;
		String retval = null;
		try {
			// A new COM object is created for every read and is released in the finally block.
			obj = new Dispatch(PROGID);
			v = Dispatch.call(obj, "oleFromClipboard");
			if ((v != null) && (!v.isNull())) {
				retval = v.getString();
			} 
		} catch (Throwable ex) {
			usable = false;
			// The result is null unless getString had already succeeded before the throw.
			return retval;
		} finally {
			if (v != null) {
				v.safeRelease();
			}
			if (obj != null) {
				obj.safeRelease();
			}
		}
		return retval;
	}

	@Override
	public void oleToClipboard() {
		Dispatch obj = null;
        Variant v = null;
        SafeArray ar = null;
		try {
			obj = new Dispatch(PROGID);
		    // setEMFPictureStream must have been called first, because a null stream throws here
		    // and marks the document unusable.
		    ar = new SafeArray(Variant.VariantByte, emfStream.length);
		    ar.fromByteArray(emfStream);
		    v = new Variant();
		    v.putSafeArray(ar);
	        // The three setters run before oleToClipboard, so the COM document holds all formats
	        // when it copies.
	        Dispatch.call(obj, "setEMFPictureStream", ar);
	        Dispatch.call(obj, "setMOLData", molStr);
	        Dispatch.call(obj, "setMrvData", mrvStr);
	        Dispatch.call(obj, "oleToClipboard");
	        Dispatch.call(obj, "close");
		} catch (Throwable ex) {
			usable = false;
			return;
		} finally {
			if (ar != null) {
				ar.safeRelease();
			}
			if (v != null) {
				v.safeRelease();
			}
			if (obj != null) {
				obj.safeRelease();
			}

			// The stored data is cleared even after a successful copy, so each copy needs all
			// three values set again.
			mrvStr = molStr = null;
			emfStream = null;
		}
	}

	@Override
	public void setEMFPictureStream(byte[] imgStream) {
		emfStream = imgStream;
	}

	@Override
	public void setMOLData(String molStr) {
		this.molStr = molStr;	
	}

	@Override
	public void setMrvData(String mrvStr) {
		this.mrvStr = mrvStr;
	}

}
