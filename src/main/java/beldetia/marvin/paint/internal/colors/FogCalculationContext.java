/*
 * Holds the z range of atoms after the transform matrix is applied, plus a weight for fog based on
 * molecule size, for use by fog calculators. The graph constructor scans every atom of the graph
 * and then derives the weight. The matrix-only constructor starts with an empty range, which ring
 * coloring widens one bond at a time through setZSpreading(MolBond); its weight stays 0.
 */
package beldetia.marvin.paint.internal.colors;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

public class FogCalculationContext {

    private MoleculeGraph moleculeGraph;
    private final CTransform3D transformMatrix;
    private double minZcoordinate;
    private double maxZcoordinate;
    private double fogFactorConcerningMolecule;

    public FogCalculationContext(MoleculeGraph moleculeGraph, CTransform3D transformMatrix) {
        this.moleculeGraph = moleculeGraph;
        this.transformMatrix = transformMatrix;
        // Starting min at MAX and max at -MAX lets the first atom set both. With no atoms the
        // range stays inverted, so isReal3D returns false.
        minZcoordinate = Double.MAX_VALUE;
        maxZcoordinate = -Double.MAX_VALUE;
        setZSpreading();
        calcFogFactorForMolecule();
    }

    public FogCalculationContext(CTransform3D transformMatrix) {
        moleculeGraph = null;
        this.transformMatrix = transformMatrix;
        minZcoordinate = Double.MAX_VALUE;
        maxZcoordinate = -Double.MAX_VALUE;
    }

    private void setZSpreading() {
        if (moleculeGraph != null && !moleculeGraph.isEmpty()) {
            for (MolAtom atom : moleculeGraph.getAtomArray()) {
                DPoint3 aLoc = new DPoint3(atom.getLocation());
                // The transform is applied to a new DPoint3 built from the atom location, and its
                // z value is compared with the current bounds.
                transformMatrix.transform(aLoc);

                if (minZcoordinate > aLoc.z) {
                    minZcoordinate = aLoc.z;
                }

                if (maxZcoordinate < aLoc.z) {
                    maxZcoordinate = aLoc.z;
                }
            }
        }
    }

    /**
     * for ring bond coloring
     *
     * @param ringBond bond of a ring
     */
    void setZSpreading(MolBond ringBond) {
        // Each ring bond adds only its first atom's transformed z to the range.
        DPoint3 aLoc = new DPoint3(ringBond.getAtom1().getLocation());
        transformMatrix.transform(aLoc);

        if (minZcoordinate > aLoc.z) {
            minZcoordinate = aLoc.z;
        }
        if (maxZcoordinate < aLoc.z) {
            maxZcoordinate = aLoc.z;
        }
    }

    private void calcFogFactorForMolecule() {
        this.fogFactorConcerningMolecule = getFogFactorForMolecule();
    }

    private double getFogFactorForMolecule() {
        // A flat range gives 0. Otherwise the weight steps up with atom count: 5 atoms give 0.25,
        // 30 give 0.5, 120 give 0.75, and 200 or more give 1.0.
        if (moleculeGraph != null && this.isReal3D()) {
            int foggedAtomCount = getAtomCount();
            if (foggedAtomCount < 10) {
                return 0.25;
            } else if (foggedAtomCount < 50) {
                return 0.5;
            } else if (foggedAtomCount < 200) {
                return 0.75;
            } else {
                return 1.0;
            }
        }
        return 0.0;
    }

    private int getAtomCount() {
        MoleculeGraph molGraph = moleculeGraph;
        // Walks up to the root graph, so the atom count covers the whole molecule and not just
        // this subgraph.
        while (molGraph.getParent() != null) {
            molGraph = molGraph.getParent();
        }
        return molGraph.getAtomCount();
    }

    double getMinZCoordinate() {
        return minZcoordinate;
    }

    double getMaxZCoordinate() {
        return maxZcoordinate;
    }

    boolean isReal3D() {
        // A z spread of at most 1e-6 counts as flat, which also covers an empty or single-atom
        // graph.
        return (this.maxZcoordinate - minZcoordinate > 0.000001);
    }

    double getFogFactorConcerningMolecule() {
        return fogFactorConcerningMolecule;
    }
}
