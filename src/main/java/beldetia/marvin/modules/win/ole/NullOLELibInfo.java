package beldetia.marvin.modules.win.ole;

/**
 * A dummy class that implements the {@code OLELibInfo} interface.
 * This class is very similar to the {@code NullOLEDocument} class.
 */
public class NullOLELibInfo implements OLELibInfo {

	@Override
	public String getVersion() {
		// The same fallback string that WinOLELibInfo reports when the version cannot be read.
		return "2.3";
	}

	@Override
	public void release() {
		// Does nothing
	}
	
	@Override
	public boolean isUsable() {
		return false;
	}

}
