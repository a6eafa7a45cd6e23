/*
 * Defines the five structure table kinds, each with a display name, a description, a legacy int
 * code and fingerprint defaults. Each constant is built through the private Builder, and the enum
 * constructor copies its fields into final ones. fromLegacyCode maps a stored int back to a
 * constant. TableTypeConstants reads the getters into arrays whose indices 0 to 4 match the legacy
 * codes.
 */
package beldetia.jchem.db;

public enum TableType {
	/**
	 * Legacy codes equal the declaration order, 0 to 4; each must stay unique, since
	 * fromLegacyCode returns the first match.
	 */
	MOLECULES(new Builder()
			.legacyCode(0)
			.name("Molecules")
			.description("Specific structures, like single molecules, mixtures, salts, polymers")
			.defaultFPLengthInInts(16)
			.defaultFPPatternLength(6)
			.defaultFPBitsPerPattern(2)),
	REACTIONS(new Builder()
			.legacyCode(1)
			.name("Reactions")
			.description("Single step reactions")
			.defaultFPLengthInInts(64)
			.defaultFPPatternLength(6)
			.defaultFPBitsPerPattern(2)),
	ANY_STRUCTURES(new Builder()
			.legacyCode(2)
			.name("Any structures")
			.description("All types of structures are allowed, but no structure type-specific searching")
			.defaultFPLengthInInts(16)
			.defaultFPPatternLength(6)
			.defaultFPBitsPerPattern(2)),
	/**
	 * Has the longest default fingerprint, 128 ints or 4096 bits, with patterns of length 4 and
	 * one bit per pattern, against 16 ints, 6 and 2 for most other types.
	 */
	MARKUSH_LIBRARIES(
			new Builder()
					.legacyCode(3)
					.name("Markush libraries")
					.description("Structures containing R-groups, atom lists, and other nonspecific groups")
					.defaultFPLengthInInts(128)
					.defaultFPPatternLength(4)
					.defaultFPBitsPerPattern(1)),
	QUERY_STRUCTURES(new Builder()
			.legacyCode(4)
			.name("Query structures")
			.description("Query structures")
			.defaultFPLengthInInts(16)
			.defaultFPPatternLength(6)
			.defaultFPBitsPerPattern(2));

	public static final TableType DEFAULT = MOLECULES;

	private final String name;
	private final String description;

	private final int defaultFingerprintLengthInInts;
	private final int defaultFingerprintPatternLength;
	private final int defaultFingerprintBitsPerPattern;
	private final int legacyCode;

	/**
	 * A setter left uncalled leaves its int field 0 and its String field null, and the enum
	 * constructor copies that value unchanged.
	 */
	private static class Builder {

		private String name;
		private String description;

		private int defaultFingerprintBitsPerPattern;
		private int defaultFingerprintLengthInInts;
		private int defaultFingerprintPatternLength;
		private int legacyCode;

		private Builder name(String name) {
			this.name = name;
			return this;
		}

		private Builder description(String description) {
			this.description = description;
			return this;
		}

		private Builder defaultFPBitsPerPattern(int defaultFingerprintBitsPerPattern) {
			this.defaultFingerprintBitsPerPattern = defaultFingerprintBitsPerPattern;
			return this;
		}

		private Builder defaultFPLengthInInts(int defaultFingerprintLengthInInts) {
			this.defaultFingerprintLengthInInts = defaultFingerprintLengthInInts;
			return this;
		}

		private Builder defaultFPPatternLength(int defaultFingerprintPatternLength) {
			this.defaultFingerprintPatternLength = defaultFingerprintPatternLength;
			return this;
		}

		public Builder legacyCode(int legacyCode) {
			this.legacyCode = legacyCode;
			return this;
		}
	}

	/**
	 * Scans values() in order and returns the first type whose code equals the argument; for
	 * example 3 gives MARKUSH_LIBRARIES, while 5 or -1 matches nothing and throws
	 * IllegalArgumentException.
	 */
	public static TableType fromLegacyCode(int legacyCode) {
		for (TableType tableType : TableType.values()) {
			if (legacyCode == tableType.legacyCode) {
				return tableType;
			}
		}
		throw new IllegalArgumentException("No table type found for legacy code: " + legacyCode);
	}

	TableType(Builder builder) {
		name = builder.name;
		description = builder.description;
		defaultFingerprintLengthInInts = builder.defaultFingerprintLengthInInts;
		defaultFingerprintPatternLength = builder.defaultFingerprintPatternLength;
		defaultFingerprintBitsPerPattern = builder.defaultFingerprintBitsPerPattern;
		legacyCode = builder.legacyCode;
	}

	public int getDefaultFingerprintBitsPerPattern() {
		return defaultFingerprintBitsPerPattern;
	}

	/**
	 * Counts 32-bit ints, so MOLECULES' 16 gives 512 bits and REACTIONS' 64 gives 2048.
	 */
	public int getDefaultFingerprintLengthInInts() {
		return defaultFingerprintLengthInInts;
	}

	public int getDefaultFingerprintPatternLength() {
		return defaultFingerprintPatternLength;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public int getLegacyCode() {
		return legacyCode;
	}
}
