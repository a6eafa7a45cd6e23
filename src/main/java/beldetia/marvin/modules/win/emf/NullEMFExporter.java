/*
 * A no-op EMFExporter. It is never usable, setters and release ignore their input, and file export
 * writes nothing.
 */
package beldetia.marvin.modules.win.emf;

public class NullEMFExporter implements EMFExporter {
	
	@Override
	public byte[] exportToEMFBinary() {
		// The array is empty rather than null, so callers need no null check.
		return new byte[0];
	}

	@Override
	public void exportToFile(String fileName) {
		// Does nothing
	}

	@Override
	public boolean isUsable() {
		return false;
	}

	@Override
	public void release() {
		// Does nothing
	}

	@Override
	public void setFormat(String format) {
		// Does nothing
	}

	@Override
	public void setMolecule(String molStr) {
		// Does nothing
	}

	@Override
	public void setParams(String params) {
		// Does nothing
	}

}
