package beldetia.checkers.registry.configuration.reader;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.FixerPriorityComparator;
import beldetia.fixers.Fixes;
import beldetia.fixers.FixesExternal;
import beldetia.fixers.StructureFixer;
import beldetia.fixers.StructureFixerFactory;
import beldetia.structurechecker.factory.CheckerFixerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is the default configuration reader for the registry. It gets all
 * fixers that are available from the given factory and provides the registry
 * from {@link Fixes} and {@link FixesExternal} annotations.
 */
public class DefaultConfigurationReader implements ConfigurationReader {

	/**
	 * Map to store the registry
	 */
	Map<StructureCheckerErrorType, List<StructureFixer>> registryMap;

	/**Map for external checker results */
	Map<String, List<StructureFixer>> externalRegistryMap;

	
	/**
	 * List for all StructureFixer implementations
	 */
	List<StructureFixer> fixers;

	/**
	 * Constructor for the class, uses the static factory instance.
	 */
	public DefaultConfigurationReader() {
		this(CheckerFixerFactory.getInstance());
	}

	/**
	 * Constructor for the class, sets all fixers registered in the given
	 * factory to the actual fixer list.
	 * 
	 * @param fixerFactory
	 *            - the StructureFixerFactory instance to get all fixers
	 * @deprecated use {@link #DefaultConfigurationReader(CheckerFixerFactory)} instead
	 */
	@Deprecated
	public DefaultConfigurationReader(StructureFixerFactory fixerFactory) {
		super();
		this.fixers = fixerFactory.getFixers();
	}
	
	/**
	 * Constructor for the class, sets all fixers registered in the given
	 * factory to the actual fixer list.
	 * 
	 * @param fixerFactory
	 *            - the CheckerFixerFactory instance to get all fixers
	 */
	public DefaultConfigurationReader(CheckerFixerFactory fixerFactory) {
		super();
		this.fixers = fixerFactory.getAvailableFixers();
	}

	/**
	 * This method returns the registry map based on annotations on fixer
	 * classes. The returned list of StructureFixers for each
	 * StructureCheckerErrorType are already sorted according to priority.
	 */
	@Override
	public Map<StructureCheckerErrorType, List<StructureFixer>> getRegistryMap() {

		if (registryMap == null) {

			// The map is assigned before initRegistryMap runs because that method does nothing
			// while registryMap is null.
			registryMap = new HashMap<>();
			initRegistryMap();
			
			for (StructureFixer fixer : this.fixers) {
				Fixes fixes = fixer.getClass().getAnnotation(Fixes.class);
				if (fixes != null) {
					StructureCheckerErrorType[] array = fixes.value();
					for (StructureCheckerErrorType errorType : array) {
						// No null check is needed here: initRegistryMap put an empty list for
						// every StructureCheckerErrorType value.
						registryMap.get(errorType).add(fixer);
					}
				}
			}
			
			// Each list is sorted once at build time, which is why callers of getFixer need not
			// sort.
			FixerPriorityComparator comparator = new FixerPriorityComparator();
			for (StructureCheckerErrorType type : registryMap.keySet()) {
				Collections.sort(registryMap.get(type), comparator);
			}
		}

		return registryMap;
	}

	/**
	 * Gives every error type an empty list, so types with no annotated fixer map to an empty list
	 * rather than null.
	 */
	private void initRegistryMap() {
		if (registryMap != null) {
			for (StructureCheckerErrorType errorType : StructureCheckerErrorType.values()) {
				registryMap.put(errorType, new ArrayList<StructureFixer>());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, List<StructureFixer>> getExternalFixerMap() {

		// Built once and cached; only codes named in some FixesExternal annotation get an entry.
		if (externalRegistryMap == null) {
			externalRegistryMap = new HashMap<>();
			for (StructureFixer fixer : this.fixers) {
				FixesExternal fixes = fixer.getClass().getAnnotation(FixesExternal.class);

				if (fixes != null) {
					String[] array = fixes.value();
					for (String code : array) {
						// A fixer naming the same code twice in its annotation is added twice to
						// that code's list.
						if (!externalRegistryMap.containsKey(code)) {
							List<StructureFixer> fixerList = new ArrayList<>();
							fixerList.add(fixer);
							externalRegistryMap.put(code, fixerList);
						} else {
							externalRegistryMap.get(code).add(fixer);
						}
					}
				}
			}

			// Sorted once here so each external list is in priority order for
			// CheckerFixerRegistry.
			FixerPriorityComparator comparator = new FixerPriorityComparator();
			for (String code : externalRegistryMap.keySet()) {
				Collections.sort(externalRegistryMap.get(code), comparator);
			}
		}

		return externalRegistryMap;
	}

	

}
