package beldetia.struc.util.atomutil;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.sgroup.SgroupAtom;

/**
 * Determines the preferred orientation of atom labels for 
 * atoms arranged in 2D.
 */
public class AtomLabelDirection {

    /**
     * Determines the preferred label orientation for the given atom. 
     * 
     * @param atom atom to be oriented
     * @param preTransform transformation which will be applied before 
     * determining the orientation  
     * @param hydrogenCount hydrogen count of the atom
     * @return orientation of labels: 0 = none, 1 = north, 2 = south, 3 = east
     */
    public static int calculate(
                                    MolAtom atom, 
                                    CTransform3D preTransform,
                                    int hydrogenCount) {
        return getPreferredLabelDir0(
                                        atom,
                                        preTransform,
                                        hydrogenCount,
                                        true);

    }

    /**
     * Determines the preferred label orientation for the given atom.
     * 
     * @param atom atom to be oriented
     * @param preTransform transformation which will be applied before
     * determining the orientation
     * @param hydrogenCount hydrogen count of the atom
     * @param explicitHydrogens whether hydrogens count
     * @return orientation of labels: 0 = none, 1 = north, 2 = south, 3 = east
     */
    protected static int getPreferredLabelDir0(
                                               MolAtom atom, 
                                               CTransform3D preTransform,
                                               int hydrogenCount,
                                               boolean explicitHydrogens) {
        int bondCount = atom.getBondCount();
        // An atom with no bonds but with hydrogens has its label placed north only for halogens,
        // or for group 16 atoms that have at least two hydrogens. For example, a lone O with a
        // hydrogen count of 2 gives 1, and a count of 1 gives 0.
        if (hydrogenCount > 0 && bondCount == 0) {
            int atomicNumber = atom.getAtno();
            if (atomicNumber == 9 ||
                    atomicNumber == 17 ||
                    atomicNumber == 35 ||
                    atomicNumber == 53 ||
                    (
                            (
                                    atomicNumber == 8 ||
                                    atomicNumber == 16 ||
                                    atomicNumber == 34 ||
                                    atomicNumber == 52 ||
                                    atomicNumber == 84
                            ) && hydrogenCount > 1
                    )) {
                return 1;
            }
            return 0;
        }

        // Sgroup atoms skip the south, east and two-bond angle rules, so they can only be labelled
        // north or none.
        if (atom instanceof SgroupAtom) {
            return getPreferredLabelDirWithBondsForSgroupAtom(
                                                              (SgroupAtom) atom, 
                                                              preTransform,
                                                              explicitHydrogens);
        }
        return getPreferredLabelDirWithBonds(
                                             atom, 
                                             preTransform,
                                             hydrogenCount,
                                             explicitHydrogens,
                                             bondCount);
    }

    /**
     * This function calculates the logical direction of the label for a MolAtom
     * based on the angle of the bonds at an atom. This function uses the
     * BondWeights class to calculate the pseudo-forces exerted by all the bonds
     * emanating from the atom.
     * 
     * It should be noted that this code is very similar to the code in the
     * function below.	Any changes made here should probably be made there as
     * well, so that they do not become out of sync with one another.
     */
    private static int getPreferredLabelDirWithBondsForSgroupAtom(	SgroupAtom atom, 
                                                                    CTransform3D preTransform,
                                                                    boolean explicitHydrogens) {
        double[] bondWeights = new double[3];

        // With a null transform the weights stay at zero, so the result is none.
        if (preTransform != null) {
            BondWeights.calculate(
                                  atom,
                                  bondWeights,
                                  preTransform,
                                  explicitHydrogens);
        }

        // try NORTH label
        int labelDir = 0;
        // Weights must pass the 0.125 dead zone, so nearly balanced bonds leave the label unset.
        if (bondWeights[0] > .125) {
            labelDir = 1;
        }

        return labelDir;
    }

    // bondWeights
    // 0: > .125 - north
    // 0: < -.125 - south

    // 1: > .125 - west
    // 1: < -.125 - east

    /**
     * Compute the desired label direction. 0 = none, 1 = north, 2 = south, 3
     * = east.
     * 
     * It should be noted that this code is very similar to the code in the
     * function above.	Any changes made here should probably be made there as
     * well, so that they do not become out of sync with one another.
     */
    private static int getPreferredLabelDirWithBonds(
                                                     MolAtom atom, 
                                                     CTransform3D preTransform,
                                                     int hydrogenCount,
                                                     boolean explicitHydrogens,
                                                     int bondCount) {
        int labelDir = 0;

        if (bondCount != 0) {
            double bondWeights[] = new double[3];

            // A null transform leaves all weights at zero. Only the two-bond angle check can still
            // pick a direction, and getBondPhi handles a null transform.
            if (preTransform != null) {
                BondWeights.calculate(
                                      atom,
                                      bondWeights,
                                      preTransform,
                                      explicitHydrogens);
            }

            // try NORTH label
            if (bondWeights[0] > .125) {
                labelDir = 1;
            }

            // try SOUTH label first
            if ((Math.abs(bondWeights[0]) < Math.abs(bondWeights[1])  // if bond.y < bond.x
                    && bondCount > 1)) {
                if (bondWeights[1] < -.125) {
                    // South and east need three or more bonds. They are also blocked if some bond
                    // points nearly straight down (for south) or up (for east), because the label
                    // would overlap it. hasNorthSouthBond needs a non-null transform here.
                    if (bondCount > 2) {
                        if (!hasNorthSouthBond(
                                               atom, 
                                               preTransform,
                                               true, 
                                               explicitHydrogens)) {
                            labelDir = 2; // SOUTH
                        }
                    }
                } else // try EAST
                if (bondWeights[1] > .125) {
                    if (bondCount > 2) {
                        if (!hasNorthSouthBond(
                                               atom,
                                               preTransform, 
                                               false,
                                               explicitHydrogens)) {
                            labelDir = 3; // EAST
                        }
                    }
                }
            }

            // A fallback for chain atoms with exactly two bonds that no weight rule placed.
            if (labelDir == 0) {
                if (bondCount == 2) {
                    double firstPhi = getBondPhi(
                                                 atom,
                                                 0,
                                                 preTransform);
                    double secondPhi = getBondPhi(
                                                  atom,
                                                  1,
                                                  preTransform);

                    // Sorting the angles puts the smaller one in firstPhi, so each of the next
                    // checks covers both bond orders.
                    if (firstPhi > secondPhi) {
                        double tmpPhi = firstPhi;
                        firstPhi = secondPhi;
                        secondPhi = tmpPhi;
                    }

                    // for explanation of phi value, see getBondPhi()

                    final double d3p4 = Math.PI * 0.75;
                    final double dd4 = Math.PI / 4;

                    // One bond lies within 45 degrees of the 0 angle, and the other lies past 135
                    // degrees on the opposite side. The spread between them, more or less than pi,
                    // decides whether the label goes east or south.
                    if (firstPhi < -d3p4 && secondPhi < dd4 && secondPhi > -dd4) {
                        if (secondPhi - firstPhi > Math.PI) {
                            // use EAST
                            labelDir = 3;
                        } else {
                            // use SOUTH
                            labelDir = 2;
                        }
                    } else if (firstPhi > -dd4 && firstPhi < dd4 && secondPhi > d3p4) {
                        if (secondPhi - firstPhi > Math.PI) {
                            // use SOUTH
                            labelDir = 2;
                        } else {
                            // use EAST
                            labelDir = 3;
                        }
                    }
                }
            }
        }

        return labelDir;
    }

    /**
     * Returns the 2D angle of the bond with the given index, measured
     * from the atom after applying the transformation.
     * 
     * @param atom the atom
     * @param order index of the bond of the atom
     * @param persp transformation to apply, may be null
     */
    private static double getBondPhi(MolAtom atom,  int order, CTransform3D persp) {
        // The transform is applied to the location the atom returns, and the angle is measured
        // from the atom to the neighbour in the transformed plane.
        DPoint3 aLoc = atom.getLocation();
        if (persp != null) {
            persp.transform(aLoc);
        }

        MolBond bond = atom.getBond(order);
        DPoint3 oaLoc = new DPoint3();
        bond.getOtherAtom(atom).getLocation(oaLoc);
        if (persp != null) {
            persp.transform(oaLoc);
        }
        return aLoc.angle2D(oaLoc.x, oaLoc.y);
    }

    private static boolean hasNorthSouthBond(
                                                MolAtom atom, 
                                                CTransform3D persp,
                                                boolean north,
                                                boolean explicitHydrogens) {
        int bondCount = atom.getBondCount();
        // When hydrogens are not explicit, the last getExplicitHcount bonds are left out. This
        // assumes hydrogen bonds are listed last.
        int count = (explicitHydrogens) ? bondCount : (bondCount - atom.getExplicitHcount());

        int cmp = north ? 1 : -1;
        double dx = 0;
        double dy = 0;
        DPoint3 aLoc = atom.getLocation();
        persp.transform(aLoc);
        MolBond bond;
        MolAtom otherAtom;
        DPoint3 otherLoc = new DPoint3();
        double length;
        for (int i = 0; i < count; i++) {
            bond = atom.getBond(i);
            otherAtom = bond.getOtherAtom(atom);
            // Atoms with number 0 are also skipped when hydrogens are not explicit.
            if (otherAtom.getAtno() == 0 && !explicitHydrogens) {
                continue;
            }

            otherLoc = otherLoc;
            otherAtom.getLocation(otherLoc);
            persp.transform(otherLoc);
            length = bond.getLength();
            // Each offset is divided by the bond length, so 0.125 is a fraction of the bond. A
            // zero-length bond gives an infinite or NaN value.
            dx = (otherLoc.x - aLoc.x) / length;
            dy = (otherLoc.y - aLoc.y) / length;
            // A bond counts when it is nearly vertical, within 0.125 of the bond length sideways,
            // and points up for north (cmp 1) or down otherwise.
            if (Math.abs(dx) < .125 && (cmp * dy > 0.0)) {
                return true;
            }
        }
        return false;
    }

}
