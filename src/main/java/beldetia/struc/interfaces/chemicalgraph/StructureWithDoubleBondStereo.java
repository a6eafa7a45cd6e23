/*
 * Declares global and local double-bond stereo lookups, each taking the three int indexes i, j and
 * k.
 */
package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.BondPropertyType;

public interface StructureWithDoubleBondStereo {
    BondPropertyType.DoubleBondStereo getGlobalDoubleBondStereo(int i, int j, int k);
    BondPropertyType.DoubleBondStereo getLocalDoubleBondStereo(int i, int j, int k);
}
