package beldetia.struc.interfaces.chemicalgraph.builder;

import beldetia.struc.AtomPropertyType;

/**
 * Setter for enhanced stereo groups and the absolute stereo flag, with a check for whether any
 * enhanced stereo is present.
 */
public interface EnhancedStereoSetter {
    void setEnhancedStereoGroupType(int i, AtomPropertyType.EnhancedStereo type);
    /**
     * A group is given by both its type and its number, set with separate calls for the same i.
     */
    void setEnhancedStereoGroupNumber(int i, int number);
    /**
     * A single flag for the whole structure, not set per index.
     */
    void setAbsoluteStereo(boolean absoluteStereo);
    boolean hasEnhancedStereo();
}
