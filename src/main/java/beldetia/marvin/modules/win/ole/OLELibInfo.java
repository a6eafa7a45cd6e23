package beldetia.marvin.modules.win.ole;

/**
 * Interface for the OLELibInfo helper.
 */
public interface OLELibInfo {
	
	/**
	 * Returns the version of the OLE server.
	 */
	String getVersion();
	
	/**
	 * WinOLELibInfo keeps its cached version after release, so getVersion() still answers
	 * afterwards.
	 */
	void release();
	
	/**
	 * Returns {@code true} if this OLELibInfo object is usable.
	 */
	boolean isUsable();

}
