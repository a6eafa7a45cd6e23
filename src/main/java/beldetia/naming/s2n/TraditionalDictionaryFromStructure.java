/*
 * Looks up common names for a structure by its dictionary SMILES and picks one, or joins them all,
 * throwing when no name is known.
 */
package beldetia.naming.s2n;

import beldetia.naming.n2s.LanguageRewriter;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retrieves traditional name for chemical structure.
 */
class TraditionalDictionaryFromStructure {

	/**
	 * @param m structure to name
	 * @return traditional name of the structure
	 * @throws NameExportException
	 * 	if no traditional name available
	 */
	static String getTraditionalName(Molecule m) throws NameExportException {
		String smiles = Util.getDictionarySmiles(m);
		String[] names = beldetia.naming.n2s.Dictionary.getTraditionalDict().smilesToNames(smiles);
		if (names == null) {
			throw new NoKnownNameException("No common name is known for this structure: " + smiles);
		}
		// With the 'all' option every name is returned, one per line, dropping names
		// LanguageRewriter marks as Asian when the language is English.
		if (State.getOptions().all) {
			List<String> allNames = new ArrayList<>(Arrays.asList(names));
			if (State.getOptions().language == S2NOptions.Language.English) {
				allNames.removeIf(LanguageRewriter::isAsian);
			}
			return String.join(Character.toString('\n'), allNames);
		}
		if (names.length == 1) {
			return names[0];
		}
		// When there are several names, the first one that is also a value in the traditional
		// export table wins; if none is, null is returned rather than an exception.
		loadPreferredNames();
		for (String name : names) {
			if (preferredNames.containsKey(name)) {
				return name;
			}
		}
		return null;
	}

	/**
	 * Built once on first need; only the keys are used, and every value is TRUE.
	 */
	private static HashMap<String, Boolean> preferredNames;

	private static void loadPreferredNames() {
		if (preferredNames != null) {
			return;
		}
		preferredNames = new HashMap<>();
		for(Map.Entry<String, String> entry : TraditionalDictionary.getEntries()) {
			String preferred = entry.getValue();
			preferredNames.put(preferred, Boolean.TRUE);
		}
	}
}
