package beldetia.checkers.registry;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.registry.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CheckerFixerRegistry can return fixers that can correct a structure belonging
 * to an errorType of a StructureCheckerErrorType. The relations are loaded by a
 * ConfigurationReader that implements ConfigurationReader which is passed in
 * the constructor. If a reader is not passed a empty registry will be
 * initialized and thus null is returned.
 */
public class CheckerFixerRegistry {

	/**
	 * The configurationReader that loads the registry
	 */
	private ConfigurationReader reader;

	/**
	 * The registry content mapping the StructureCheckerErrorType(s) to
	 * StructureFixer(s)
	 */
	private Map<StructureCheckerErrorType, List<StructureFixer>> registry = null;
	
	/**
	 * The external registry content mapping the external error code to fixers
	 */
	private Map<String, List<StructureFixer>> externalRegistry = null;

	/**
	 * Constructor for CheckerFixerRegistry with a ConfigurationReader to load
	 * the registry from.
	 * 
	 * @param reader
	 *            - the ConfigurationReader to load the registry from
	 */
	public CheckerFixerRegistry(ConfigurationReader reader) {
		super();
		this.reader = reader;
	}

	/**
	 * Creates an empty registry.
	 * 
	 * @param checkerList
	 * 			- list of checkers, not used
	 */
	public CheckerFixerRegistry(List<StructureChecker> checkerList) {
		registry = new HashMap<>();
	}

	/**
	 * Return the fixers that can fix errors of the type specified. The fixers
	 * are already sorted according to priority, so you don't need to sort them.
	 * 
	 * @param errorType
	 *            - the StructureCheckerErrorType to get the fixer for
	 * @return the list of StructureFixers that can fix errors of the errorType
	 *         type
	 */
	public List<StructureFixer> getFixer(StructureCheckerErrorType errorType) {
		// The registry is built once, on the first lookup, and kept; without a reader it stays
		// empty, so every lookup then returns null.
		if (registry == null) {
			if (reader == null) {
				registry = new HashMap<>();
			} else {
				// The reader's map is used as returned, so it must hold a list for each error type
				// that should yield fixers.
				registry = reader.getRegistryMap();
			}
		}
		return registry.get(errorType);
	}
	
	/**
	 * Return the fixers that can fix errors of the external error code specified.
	 * The fixers are already sorted according to priority, so you don't need to
	 * sort them.
	 * 
	 * @param errorCode
	 *            - the external error code to get the fixer for
	 * @return the list of StructureFixers that can fix errors with the given
	 *         error code
	 */
	public List<StructureFixer> getExternalFixer(String errorCode) {
		// Loaded once, on the first lookup; without a reader every code starts with no fixers.
		if (externalRegistry == null) {
			if (reader == null) {
				externalRegistry = new HashMap<>();
			} else {
				externalRegistry = reader.getExternalFixerMap();
			}
		} 

		// External registry is allowed to return with null ...
		List<StructureFixer> fixerList = externalRegistry.get(errorCode);
		// An unknown code is stored with a new empty list, so callers never get null and later
		// calls return that same list.
		if (fixerList == null) {
			fixerList = new ArrayList<>();
			// This writes into the map returned by the reader, so the new entry also shows in the
			// reader's map.
			externalRegistry.put(errorCode, fixerList);
		}
		
		return fixerList;
	}
}
