package com.beldetia.calculations.tautomerization;

/**
 * This enum returns possible objects from {@code getResult} method of {@code TautomerizationPlugin} objects.
 * These parameters determine the names of objects and their types which can be requested
 * from {@code TautomerizationPlugin} objects for transference towards an observer of {@code TautomerizationPlugin} objects.
 */
public enum TautomerizationResults {

    /**
     * The type is the class of the value passed to getResult; the indexed wrappers pair a value
     * with its structure index.
     */
    STRUCTURE_COUNT("getStructureCount", Integer.class),
    STRUCTURE("getStructure", IndexedMolecule.class),
    DOMINANT_TAUTOMER_DISTRIBUTION("getDominantTautomerDistribution", IndexedDouble.class),
    CHANGED_ATOM_INDICES("getChangedAtomIndexes", IntArray.class),
    OLD_NEW_INDEX_MAP("getOldNewIndexMap", IntArray.class),
    NEW_OLD_INDEX_MAP("getNewOldIndexMap", IntArray.class);

    private final String name;
    private final Class type;

    TautomerizationResults(String name, Class type) {
        this.name = name;
        this.type = type;
    }

}
