package beldetia.naming.n2s;

import beldetia.struc.Molecule;

/**
 * Definition of properties created by N2S for the resulting molecule.
 *
 * Note that the property constant definitions are also used by other parts of the application, but
 * they do not belong to the API: they may be subject to modifications at any time.
 *
 */
public interface N2SMoleculeProperties {

    // General

    public static final String CORRECTED_NAME = "CorrectedName";
    public static final String APPROXIMATE = "Approximate";
    public static final String AMBIGUOUS = "Ambiguous";
    public static final String TYPE = "type";
    public static final String TYPE_COMMON = "common";
    public static final String TYPE_SYSTEMATIC = "systematic";
    public static final String TYPE_GENERIC = "generic";
    public static final String TYPE_CAS = "CAS#";
    public static final String TYPE_EC = "EC";
    public static final String TYPE_ION = "ion";
    public static final String TYPE_PEPTIDE = "peptide";
    public static final String TYPE_ELEMENT = "element";
    public static final String TYPE_CUSTOM = "custom";

    public static final String EXCEPTION = "Exception";
    public static final String MATCH = "match";
    public static final String DOCUMENT_METADATA = "Metadata for the containing document";

    /**
     * True only when the molecule comment equals DOCUMENT_METADATA exactly. Calling equals on the
     * constant makes a null comment return false.
     */
    static boolean isD2SMetadataMol(Molecule m) {
        return DOCUMENT_METADATA.equals(m.getComment());
    }
}
