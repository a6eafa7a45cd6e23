package beldetia.struc.interfaces.chemicalgraph.builder;

import beldetia.struc.BondPropertyType;

/**
 * Global and local double bond stereos are set independently, relative to a ligand at each end
 * of the bond; each has its own presence check.
 */
public interface DoubleBondStereoSetter {
    /**
     * ligand1 and ligand2 give the reference at each end of the bond; the same stereo value reads
     * differently with other ligands.
     */
    void setGlobalDoubleBondStereo(int i, int ligand1, int ligand2, BondPropertyType.DoubleBondStereo stereo);
    void setLocalDoubleBondStereo(int i, int ligand1, int ligand2, BondPropertyType.DoubleBondStereo stereo);
    /**
     * Each check covers only its own kind of stereo.
     */
    boolean hasGlobalDoubleBondStereos();
    boolean hasLocalDoubleBondStereos();
}
