package beldetia.marvin.sketch.swing.templates;

/**
 * Stores the currently selected template id. 
 */
public class TemplateSelection {
	private String libraryName;
	private int sequenceNumber;

	/**
	 * Returns with the currently selected library name. 
	 * @return the library name
	 */
	public String getLibraryName() {
		return libraryName;
	}

	/**
	 * Returns true if no library is selected.
	 * 
	 * @return true if no library is selected
	 */
	public boolean hasNoLibrary() {
		return libraryName == null;
	}

	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
		// Choosing a library resets the sequence number to -1, which marks that no template in it
		// is selected yet.
		this.sequenceNumber = -1;
	}

	public void clear() {
		libraryName = null;
		sequenceNumber = -1;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
