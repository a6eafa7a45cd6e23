/*
 * Holds the column names of a structure table, most of them prefixed cd_. It also holds bracketed
 * labels that stand for the same columns, and length limits for the formula, sortable formula and
 * flags columns. RESERVED_FIELD_NAMES gathers the plain names and the otherNameFor labels into one
 * array. The fingerprint prefix, both row id names, notConnected, autoIncrement and molNameField
 * are not in it.
 */
package beldetia.jchem.db;

public class FieldConstants {
    public static final String idFieldName = "cd_id";
    public static final String structureFieldName = "cd_structure";
    public static final String markushFieldName = "cd_markush";
	/**
	 * Only a prefix, not a full column name, and the one cd_ constant missing from
	 * RESERVED_FIELD_NAMES.
	 */
	public static final String fpFieldPrefix = "cd_fp";
    public static final String smilesFieldName = "cd_smiles";
    public static final String smartsFieldName = "cd_smarts";
    public static final String formulaFieldName = "cd_formula";
    public static final String sortableFormulaFieldName = "cd_sortable_formula";
    public static final String molWeightFieldName = "cd_molweight";
    public static final String hashFieldName = "cd_hash";
    public static final String flagsFieldName = "cd_flags";
    /**
     * The value is cd_timestamp, matching the [Timestamp] label rather than the word date in the
     * constant name.
     */
    public static final String dateFieldName = "cd_timestamp";
    public static final String preCalculatedFieldName = "cd_pre_calculated";
    /**
     * Uses the md_ prefix instead of cd_ but is still listed in RESERVED_FIELD_NAMES.
     */
    public static final String descriptorDataFieldName = "md_data";
    /**
     * Neither this name nor the Oracle one below appears in RESERVED_FIELD_NAMES.
     */
    public static final String rowidFieldName = "rid";

    /**
     * In Oracle, rowid is a pseudo-column that every table exposes without declaring it, and it is
     * kept separate from the rid column name.
     */
    public static final String oracleRowidPseudoFieldName = "rowid";

    /**
     * Bracketed labels never equal any of the plain names above; these first three are not in
     * RESERVED_FIELD_NAMES, while the otherNameFor labels from the next line on are.
     */
    public static final String notConnected = "[Not connected]";
    public static final String autoIncrement = "[Auto incrementing]";
    public static final String molNameField = "[Molecule name]";
    public static final String otherNameForStructureField = "[Structure]";
    public static final String otherNameForFingerprint = "[Fingerprint]";
    public static final String otherNameForSmilesField = "[Smiles]";
    public static final String otherNameForFormulaField = "[Formula]";
    public static final String otherNameForSortableFormulaField = "[Sortable formula]";
    public static final String otherNameForMolWeightField = "[Molweight]";
    public static final String otherNameForHashField = "[Hash code]";
    public static final String otherNameForFlagsField = "[Flags]";
    public static final String otherNameForDateField = "[Timestamp]";
    public static final String otherNameForPrecalculatedField = "[Is precalculated]";

    public static final String[] RESERVED_FIELD_NAMES = {
            idFieldName, structureFieldName, markushFieldName, smilesFieldName, smartsFieldName,
            formulaFieldName, sortableFormulaFieldName, molWeightFieldName, hashFieldName,
            flagsFieldName, dateFieldName, preCalculatedFieldName, descriptorDataFieldName,
            otherNameForStructureField, otherNameForFingerprint, otherNameForSmilesField, otherNameForFormulaField,
            otherNameForSortableFormulaField, otherNameForMolWeightField, otherNameForHashField,
            otherNameForFlagsField, otherNameForDateField, otherNameForPrecalculatedField
    };

    /**
     * The maximum length of molecular formula in database
     */
    public static final int FORMULA_LENGTH= 100;

    /**
     * The maximum length of sortable formula in database
     */
    public static final int SORTABLE_FORMULA_LENGTH= 249;
	
	/**
	 * The maximum length of sortable formula in oracle database
	 */
    public static final int SORTABLE_FORMULA_LENGTH_ORACLE= 500;
	
	/**
     * The maximum number of bytes in the FLAGS field of the molecule table
     */
    public static final int FLAGS_LENGTH= 20;

}
