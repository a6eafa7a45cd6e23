/*
 * Picks a template set type: a non-empty path gives a location-based set, an empty path with the
 * "aminoAcid" dictionary gives the amino acid set, anything else is rejected.
 */
package beldetia.marvin.sketch.templates;

public class TemplateSetFactory {

	public static TemplateSet createTemplateSet(String path, String dictionary, int behaviour) {
		if (!path.equals("")) {
			return new TemplateSetLocationBased(path, behaviour);
		} else if (dictionary.equals("aminoAcid")){
			return new TemplateSetAminoAcidDictionaryBased(path, dictionary, behaviour);
		} else {
			throw new IllegalArgumentException("Path, or dictionary required.");
		}
	}
}
