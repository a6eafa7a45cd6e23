package beldetia.core.builders;

import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.StereoType;

/**
 * Bond builder.
 */
public interface BondBuilder<B> {
  /**
   * Sets the bond type of the bond builder.
   * 
   * @param type
   *          Bond type of the bond builder.
   */
  void setType(BondType type);

  /**
   * Sets the stereo type of the new bond.
   * 
   * @param stereo
   *          Stereo type of the new bond.
   */
  void setStereo(StereoType stereo);

  /**
   * Creates new bond and adds it to the molecule.
   * 
   * @return New bond.
   */
  B add();
  
  /**
   * Set the topology of the new bond.
   * @param topology
   */
  void setTopology(BondPropertyType.Topology topology);
  
  /**
   * Set the reacting center of the new bond.
   * @param reactingCenter
   */
  void setReactingCenter(BondPropertyType.ReactingCenter reactingCenter);

  /**
   * Set a new stereo search for the new bond.
   */
  void setStereoSearch();

  /**
   * Set a new double stereo for the new bond.
   */
  void setDoubleBondStereo(BondPropertyType.DoubleBondStereo doubleBondStereo);
}
