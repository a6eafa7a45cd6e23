package beldetia.marvin.modules.win.ole;

public interface OLEDocument {
	
	/**
	 * Returns {@code true} if this OLEDocument object is usable, which also
	 * means that the Marvin OLE Server must be registered.
	 */
	boolean isUsable();
	
	/**
	 * Both implementations return null when nothing could be read.
	 */
	String oleFromClipboard();
	
	// first set the *Data, then copy to clipboard:
	void oleToClipboard();
	
	void setEMFPictureStream(byte[] imgStream);
	void setMOLData(String molStr);
	void setMrvData(String mrvStr);

}
