/*
 * Declares a per-index lookup that returns a single-bond stereo value from BondPropertyType.
 */
package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.BondPropertyType;

public interface StructureWithSingleBondStereo {
    BondPropertyType.SingleBondStereo getSingleBondStereo(int i);
}
