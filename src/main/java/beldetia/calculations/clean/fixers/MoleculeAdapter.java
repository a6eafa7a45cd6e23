/*
 * Presents a molecule graph as index-addressed nodes and connections for the checker and fixer
 * routines, with atoms as nodes and bonds as connections. Every query delegates to the stored
 * graph and turns atom and bond objects into positions through its indexOf, so each index refers
 * to the graph union taken in the constructor. Ring data, parities and double-bond stereo come
 * straight from that graph. The adapter keeps no copies of atom data, so coordinates written to
 * the atoms later show up in getLocation.
 */
package beldetia.calculations.clean.fixers;

import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Parity;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.RingSearch;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;
import beldetia.struc.interfaces.chemicalgraph.StructureWithDoubleBondStereo;
import beldetia.struc.interfaces.chemicalgraph.StructureWithParity;

import java.awt.geom.Point2D;
import java.util.BitSet;

public class MoleculeAdapter implements BasicStructure, Structure2D, RingSearch, StructureWithParity, StructureWithDoubleBondStereo {

    private final MoleculeGraph moleculeGraph;

    /**
     * Keeps the graph union rather than the passed graph, so getMoleculeGraph returns that union
     * and all node and connection indexes are positions within it.
     */
    public MoleculeAdapter(final MoleculeGraph mg) {
        moleculeGraph = mg.getGraphUnion();
    }

    public MoleculeGraph getMoleculeGraph() {
        return moleculeGraph;
    }

    @Override
    public int getNodeCount() {
        return moleculeGraph.getAtomCount();
    }

    @Override
    public int getConnectionCount() {
        return moleculeGraph.getBondCount();
    }

    @Override
    public int getAtomicNumber(int nidx) {
        return moleculeGraph.getAtom(nidx).getAtno();
    }

    @Override
    public BondType getBondType(int cidx) {
        return moleculeGraph.getBond(cidx).getBondType();
    }

    /**
     * Lists neighbour indexes in the atom's own ligand order, one entry per bond, so the array
     * length equals the atom's bond count.
     */
    public int[] getNeighbors(int nidx) {
        final MolAtom atom = moleculeGraph.getAtom(nidx);

        final int[] ligandIndexes = new int[atom.getBondCount()];

        for (int i = 0; i < ligandIndexes.length; i++) {
            ligandIndexes[i] = moleculeGraph.indexOf(atom.getLigand(i));
        }

        return ligandIndexes;
    }

    /**
     * Returns -1 when the two atoms share no bond, otherwise the bond's index in the graph.
     */
    @Override
    public int getConnectionBetween(int nidx1, int nidx2) {
        final MolBond bond = moleculeGraph.getAtom(nidx1).getBondTo(moleculeGraph.getAtom(nidx2));
        return bond == null ? -1 : moleculeGraph.indexOf(bond);
    }

    @Override
    public int[] getConnectionIndexes(int nidx) {
        final MolBond[] bonds = moleculeGraph.getAtom(nidx).getBondArray();

        final int[] bondIndexes = new int[bonds.length];

        for (int i = 0; i < bondIndexes.length; i++) {
            bondIndexes[i] = moleculeGraph.indexOf(bonds[i]);
        }

        return bondIndexes;
    }

    @Override
    public int getEndPoint1(int cidx) {
        final MolBond bond = moleculeGraph.getBond(cidx);
        return moleculeGraph.indexOf(bond.getAtom1());
    }

    @Override
    public int getEndPoint2(int cidx) {
        final MolBond bond = moleculeGraph.getBond(cidx);
        return moleculeGraph.indexOf(bond.getAtom2());
    }

    /**
     * Builds a new point on each call, so changing the returned point does not move the atom.
     */
    @Override
    public Point2D getLocation(int nidx) {
        return new Point2D.Double(moleculeGraph.getAtom(nidx).getX(), moleculeGraph.getAtom(nidx).getY());
    }

    @Override
    public int[][] getSSSR() {
        return moleculeGraph.getSSSR();
    }

    @Override
    public int[][] getSSSRBonds() {
        return moleculeGraph.getSSSRBonds();
    }

    @Override
    public BitSet[] getSSSRBondsAsBitSet() {
        return moleculeGraph.getSSSRBondsAsBitSet();
    }

    @Override
    public boolean isRingBond(int cidx) {
        return moleculeGraph.isRingBond(cidx);
    }

    /**
     * A parity type of 0 short-circuits to NO_PARITY without reading the parity value; otherwise
     * Parity.parity combines the type with the graph's global parity.
     */
    @Override
    public Parity getGlobalParity(int nidx) {
        int parityType = moleculeGraph.getParityType(nidx);
        if (parityType == 0) {
            return Parity.NO_PARITY;
        }
        return Parity.parity(parityType, moleculeGraph.getParity(nidx));
    }

    /**
     * Same zero-type rule as getGlobalParity, but pairs the type with the graph's local parity
     * value.
     */
    public Parity getLocalParity(int nidx) {
        int parityType = moleculeGraph.getParityType(nidx);
        if (parityType == 0) {
            return Parity.NO_PARITY;
        }
        return Parity.parity(parityType, moleculeGraph.getLocalParity(nidx));
    }

    /**
     * Resolves the central bond and both ligand atoms from their indexes, asks the graph for the
     * integer stereo value through getStereo2 and maps it to the enum with forInt;
     * getGlobalDoubleBondStereo performs the identical call.
     */
    @Override
    public BondPropertyType.DoubleBondStereo getLocalDoubleBondStereo(int centralCidx, int ligand1Nidx, int ligand2Nidx) {
        return BondPropertyType.DoubleBondStereo.forInt(moleculeGraph.getStereo2(moleculeGraph.getBond(centralCidx), moleculeGraph.getAtom(ligand1Nidx), moleculeGraph.getAtom(ligand2Nidx)));
    }

    public BondPropertyType.DoubleBondStereo getGlobalDoubleBondStereo(int centralCidx, int ligand1Nidx, int ligand2Nidx) {
        return BondPropertyType.DoubleBondStereo.forInt(moleculeGraph.getStereo2(moleculeGraph.getBond(centralCidx), moleculeGraph.getAtom(ligand1Nidx), moleculeGraph.getAtom(ligand2Nidx)));
     }
}
