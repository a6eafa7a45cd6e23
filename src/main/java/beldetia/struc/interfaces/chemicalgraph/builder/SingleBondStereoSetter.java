/*
 * Declares a per-index single-bond stereo setter and a boolean hasSingleBondStereo query.
 */
package beldetia.struc.interfaces.chemicalgraph.builder;

import beldetia.struc.BondPropertyType;

public interface SingleBondStereoSetter {
    void setSingleBondStereo(int i, BondPropertyType.SingleBondStereo ss);
    boolean hasSingleBondStereo();
}
