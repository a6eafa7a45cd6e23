/*
 * Declares an absolute-stereo flag and per-index lookups of the enhanced stereo group type and
 * group number.
 */
package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.AtomPropertyType;

public interface StructureWithEnhancedStereo {
    boolean isAbsoluteStereo();
    AtomPropertyType.EnhancedStereo getEnhancedStereoGroupType(int i);
    int getEnhancedStereoGroupNumber(int i);
}
