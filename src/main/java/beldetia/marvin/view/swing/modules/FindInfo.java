package beldetia.marvin.view.swing.modules;

/**
 * The word last searched for in the data fields, as the text cell renderers highlight it.
 */
public interface FindInfo {

	/**
	 * Returns the word to find, or null or an empty string when nothing is searched.
	 */
	String getWord();

	/**
	 * Returns whether the search is case sensitive.
	 */
	boolean getMatchCase();
}
