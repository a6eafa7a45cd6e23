package beldetia.marvin.modules.win.emf;

public interface EMFExporter {
	
	/**
	 * Returns {@code true} if this EMF exporter object is usable.
	 */
	boolean isUsable();
	
	void release();
	
	void setFormat(String format);
	void setMolecule(String molStr);
	void setParams(String params);
	
	/**
	 * Both implementations in this package return an empty array rather than null when no export
	 * is possible.
	 */
	byte[] exportToEMFBinary();
	void exportToFile(String fileName);

}
