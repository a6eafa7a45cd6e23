package beldetia.jchem.db;

import com.beldetia.common.annotations.PublicAPI;

/**
 * <p>Constants for the table types.</p>
 */
@PublicAPI
public interface TableTypeConstants {
	/**
	 * Default fingerprint lengths for each table types
	 */
	int[] FP_DEFAULT_LENGTH_IN_INTS = new int[]{
			TableType.MOLECULES.getDefaultFingerprintLengthInInts(),
			TableType.REACTIONS.getDefaultFingerprintLengthInInts(),
			TableType.ANY_STRUCTURES.getDefaultFingerprintLengthInInts(),
			TableType.MARKUSH_LIBRARIES.getDefaultFingerprintLengthInInts(),
			TableType.QUERY_STRUCTURES.getDefaultFingerprintLengthInInts()
	};
	/**
	 * Default fingerprint pattern length for each table types
	 */
	int[] FP_DEFAULT_PATTERN_LENGTH = new int[]{
			TableType.MOLECULES.getDefaultFingerprintPatternLength(),
			TableType.REACTIONS.getDefaultFingerprintPatternLength(),
			TableType.ANY_STRUCTURES.getDefaultFingerprintPatternLength(),
			TableType.MARKUSH_LIBRARIES.getDefaultFingerprintPatternLength(),
			TableType.QUERY_STRUCTURES.getDefaultFingerprintPatternLength()
	};
	/**
	 * Default fingerprint bits per pattern for each table types
	 */
	int[] FP_DEFAULT_BITS_PER_PATTERN = new int[]{
			TableType.MOLECULES.getDefaultFingerprintBitsPerPattern(),
			TableType.REACTIONS.getDefaultFingerprintBitsPerPattern(),
			TableType.ANY_STRUCTURES.getDefaultFingerprintBitsPerPattern(),
			TableType.MARKUSH_LIBRARIES.getDefaultFingerprintBitsPerPattern(),
			TableType.QUERY_STRUCTURES.getDefaultFingerprintBitsPerPattern()
	};
	/**
	 * These ints are the legacy codes of the TableType constants and the indexes into the arrays
	 * in this interface; TableType.fromLegacyCode turns one back into the enum.
	 */
	int TABLE_TYPE_MOLECULES = 0;
	int TABLE_TYPE_REACTIONS = 1;
	int TABLE_TYPE_ANY_STRUCTURES = 2;
	int TABLE_TYPE_MARKUSH_LIBRARIES = 3;
	int TABLE_TYPE_QUERY_STRUCTURES = 4;

	/**
	 * Index 0, so it picks MOLECULES, the same type as TableType.DEFAULT.
	 */
	int TABLE_TYPE_DEFAULT = TABLE_TYPE_MOLECULES;
	/**
	 * Names for the table types
	 */
	String[] TABLE_TYPE_NAMES = {
			TableType.MOLECULES.getName(),
			TableType.REACTIONS.getName(),
			TableType.ANY_STRUCTURES.getName(),
			TableType.MARKUSH_LIBRARIES.getName(),
			TableType.QUERY_STRUCTURES.getName()
	};

	/**
	 * Explanations to the table types
	 */
	String[] TABLE_TYPE_EXPLANATIONS = {
			TableType.MOLECULES.getDescription(),
			TableType.REACTIONS.getDescription(),
			TableType.ANY_STRUCTURES.getDescription(),
			TableType.MARKUSH_LIBRARIES.getDescription(),
			TableType.QUERY_STRUCTURES.getDescription()
	};

	/**
	 * Not supported table type message
	 */
	String TABLE_TYPE_IS_NOT_SUPPORTED = "This table type is not allowed for MS Access";

	// the MySQL table type values
	/**
	 * MySql default table type
	 */
	int MYSQL_DEFAULT_TABLE_TYPE = 0;
	/**
	 * MySql Inno DB (transactional) engine table
	 */
	int MYSQL_FORCE_INNO_DB = 1;
	/**
	 * MySql MyISAM (non-transactional) engine table
	 */
	int MYSQL_FORCE_MYISAM = 2;
}
