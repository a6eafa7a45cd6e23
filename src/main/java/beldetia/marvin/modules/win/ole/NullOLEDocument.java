package beldetia.marvin.modules.win.ole;

/**
 * A dummy class that implements the {@code OLEDocument} interface,
 * used when no working Windows implementation can be created.
 */
public class NullOLEDocument implements OLEDocument {

	@Override
	public boolean isUsable() {
		return false;
	}

	@Override
	public String oleFromClipboard() {
		// Returns null rather than an empty string, so callers must check for null.
		return null;
	}

	@Override
	public void oleToClipboard() {
		// Does nothing
	}

	@Override
	public void setEMFPictureStream(byte[] imgStream) {
		// Does nothing
	}

	@Override
	public void setMOLData(String molStr) {
		// Does nothing
	}

	@Override
	public void setMrvData(String mrvStr) {
		// Does nothing
	}

}
