/*
 * Finds atropisomeric axes and adds one descriptor for each to the given collection. A candidate
 * axis is a single bond that lies in no ring of at most MINIMAL_RING_SIZE bonds, joining two
 * small-ring atoms that each have exactly three bonds, two of them aromatic. calculateAtropStereo
 * first builds the small-ring bond and atom sets, then fills a TempSAP for each end of the bond
 * and counts the ortho ligands. The value is WIGGLY if any of the five bonds involved is wiggly,
 * and UNKNOWN for a 2D drawing with no wedge on either side. Otherwise calculateValue derives it
 * from coordinates, ordering the two sides by ligand index.
 */
package beldetia.calculations.cip.recognizer;

import beldetia.struc.AtropStereoDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AtropStereoValue;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;

import java.util.BitSet;
import java.util.Collection;

/**
 * Assigning the proper atrop stereo descriptor to atrobisomers.
 */
class AtropStereoRecognizer {

    static final double TRESHOLD = 1E-16;
    /**
     * 5 degree
     */
    static final double TRESHOLD_FOR_UNKNOWN = Math.PI / 36d;
    /**
     * A ring in the SSSR counts as small only if it has at most this many bonds, so a bond that
     * lies only in larger rings can still be an axis.
     */
    static final int MINIMAL_RING_SIZE = 7;

    /**
     * Temp class used only, when a single bond detected if it needs to be calculated for atrop stereo
     */
    class TempSAP {
        /**
         * One end of a candidate axis: the axis atom and its two ring neighbours; the ligand
         * fields stay null and the indexes stay -1 until setLigands runs.
         */
        private MolAtom axisAtom = null;
        private MolAtom ligandHigh = null;
        private MolAtom ligandLow = null;
        private int axisAtomIndex = -1;
        private int ligandHighIndex = -1;
        private int ligandLowIndex = -1;

        public MolAtom getAxisAtom() {
            return axisAtom;
        }

        public MolAtom getLigandHigh() {
            return ligandHigh;
        }

        public MolAtom getLigandLow() {
            return ligandLow;
        }

        public int getAxisAtomIndex() {
            return axisAtomIndex;
        }

        public int getLigandHighIndex() {
            return ligandHighIndex;
        }

        public int getLigandLowIndex() {
            return ligandLowIndex;
        }

        /**
         * Sets only the axis atom and its index; setLigands must be called with that atom's two
         * ring bonds before any ligand getter is used.
         */
        public TempSAP(MolAtom axisAtom, MoleculeGraph m) {
            this.axisAtom = axisAtom;
            this.axisAtomIndex = m.indexOf(axisAtom);
        }

        /**
         * Orders the two neighbours by atom index, so neighbours 7 and 3 give ligandHigh 7 and
         * ligandLow 3; equal indexes fall to the else branch.
         */
        public void setLigands(MoleculeGraph m, MolBond[] twoLigandBonds) {
            int index1 = m.indexOf(twoLigandBonds[0].getOtherAtom(axisAtom));
            int index2 = m.indexOf(twoLigandBonds[1].getOtherAtom(axisAtom));
            if (index1 > index2) {
                this.ligandHigh = m.getAtom(index1);
                this.ligandHighIndex = index1;
                this.ligandLow = m.getAtom(index2);
                this.ligandLowIndex = index2;
            } else {
                this.ligandHigh = m.getAtom(index2);
                this.ligandHighIndex = index2;
                this.ligandLow = m.getAtom(index1);
                this.ligandLowIndex = index1;
            }
        }
    }

    /**
     * Takes the single bonds one-by-one between two sp2-sp2 atoms connected to 2x2 independent ring-bonds
     * Longest ring is 7
     *
     * @param m           the molecule
     * @param descriptors where calculated atrop descriptors are put
     */
    public void calculateAtropStereo(MoleculeGraph m, Collection<CIPStereoDescriptorIface> descriptors) {
        // Bond indexes of small rings; the atom set below is derived from it, so both mark the
        // same rings.
        BitSet ringBonds = getSmallRingBondsAsSet(m);
        BitSet ringAtoms = setRingAtoms(ringBonds, m);
        int bondCount = m.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            // A bond inside a small ring cannot be the axis.
            if (ringBonds.get(i)) {
                continue;
            }
            MolBond axisBond = m.getBond(i);
            // Only single bonds are taken as axis bonds.
            if (axisBond.getType() == 1) {
                TempSAP sap1 = new TempSAP(axisBond.getAtom1(), m);
                TempSAP sap2 = new TempSAP(axisBond.getAtom2(), m);
                // Both ends must be small-ring atoms with exactly three bonds, which leaves two
                // bonds besides the axis for calculateRingBonds to inspect.
                if (ringAtoms.get(sap1.axisAtomIndex) && ringAtoms.get(sap2.axisAtomIndex)
                        && sap1.axisAtom.getBondCount() == 3 && sap2.axisAtom.getBondCount() == 3) {
                    // An end that lacks two aromatic bonds besides the axis disqualifies the bond,
                    // and no descriptor is added for it.
                    MolBond[] axisAtom1Bonds = calculateRingBonds(axisBond, sap1.axisAtom);
                    if (axisAtom1Bonds == null) {
                        continue;
                    }
                    sap1.setLigands(m, axisAtom1Bonds);
                    MolBond[] axisAtom2Bonds = calculateRingBonds(axisBond, sap2.axisAtom);
                    if (axisAtom2Bonds == null) {
                        continue;
                    }
                    sap2.setLigands(m, axisAtom2Bonds);
                    // At least three of the four ring neighbours must count as ortho ligands; for
                    // example, three such neighbours give 3 and pass, while two give 2 and the
                    // bond is skipped.
                    if (calculateOrthoLigandNumber(sap1.getLigandHigh(), sap1.getLigandLow(), sap2.getLigandHigh(), sap2.getLigandLow()) <= 2) {
                        continue;
                    }
                    AtropStereoValue value;
                    // 48: wiggly bond
                    if (axisAtom1Bonds[0].getStereo1(sap1.axisAtom) != 48 && axisAtom1Bonds[1].getStereo1(sap1.axisAtom) != 48 &&
                            axisAtom2Bonds[0].getStereo1(sap2.axisAtom) != 48 && axisAtom2Bonds[1].getStereo1(sap2.axisAtom) != 48 &&
                            axisBond.getStereo1(sap1.axisAtom) != 48) {
                        // The wedge is read on the bond to each side's high ligand; a 2D molecule
                        // with neither wedge cannot be resolved, hence UNKNOWN.
                        int wedgeInfo1 = StereoCalculations.convertWedge(sap1.axisAtom, sap1.axisAtom.getBondTo(sap1.getLigandHigh()), true);
                        int wedgeInfo2 = StereoCalculations.convertWedge(sap2.axisAtom, sap2.axisAtom.getBondTo(sap2.getLigandHigh()), true);
                        if (m.getDim() == 2 && wedgeInfo1 == 0 && wedgeInfo2 == 0) {
                            value = AtropStereoValue.UNKNOWN;
                        }
                        // the side whose higher ligand has the smaller index is taken as the front
                        else if (sap1.getLigandHighIndex() > sap2.getLigandHighIndex()) {
                            // With high ligand indexes 9 and 4, the side holding 4 is the front,
                            // so the result does not depend on which end is atom1 of the bond.
                            value = calculateValue(sap2.getLigandHigh(), sap2.axisAtom, sap1.axisAtom, sap1.getLigandHigh(), wedgeInfo2, wedgeInfo1, m);
                        } else {
                            value = calculateValue(sap1.getLigandHigh(), sap1.axisAtom, sap2.axisAtom, sap2.getLigandHigh(), wedgeInfo1, wedgeInfo2, m);
                        }
                    } else {
                        value = AtropStereoValue.WIGGLY;
                    }
                    // Both parts keep the bond's atom1/atom2 order with the high ligand first,
                    // whichever side was used as the front.
                    descriptors.add(new AtropStereoDescriptor(
                            value,
                            new StereoActivePart(sap1.getAxisAtomIndex(), new int[]{sap1.getLigandHighIndex(), sap1.getLigandLowIndex()}),
                            new StereoActivePart(sap2.getAxisAtomIndex(), new int[]{sap2.getLigandHighIndex(), sap2.getLigandLowIndex()})
                    ));
                }
            }
        }
    }

    /**
     * Marks every bond of each SSSR ring with at most MINIMAL_RING_SIZE bonds; a bond shared by a
     * small and a large ring is still marked.
     */
    private BitSet getSmallRingBondsAsSet(MoleculeGraph m) {
        BitSet bs = new BitSet();
        int[][] sssr = m.getSSSRBonds();
        for (int i = 0; i < sssr.length; i++) {
            if (sssr[i].length <= MINIMAL_RING_SIZE) {
                for (int j = 0; j < sssr[i].length; j++) {
                    bs.set(sssr[i][j]);
                }
            }
        }
        return bs;
    }

    /**
     * In 2D, a wedge code of 16 or 32 puts the ligand straight above or below its axis atom at z =
     * 1 or -1, so an axis atom at (1,2) with code 16 gives the ligand vector (0,0,1). Otherwise
     * the stored location is used. The three vectors passed on run from the front axis atom to its
     * ligand, from the front to the back axis atom, and from the back axis atom to its ligand.
     */
    private AtropStereoValue calculateValue(MolAtom ligandFront, MolAtom axisAtomFront, MolAtom axisAtomBack, MolAtom ligandBack, int frontWedgeInfo, int backWedgeInfo, MoleculeGraph m) {
        DPoint3 axisAtomFrontPosition = axisAtomFront.getLocation();
        DPoint3 axisAtomBackPosition = axisAtomBack.getLocation();

        //resolve coords of atoms
        DPoint3 frontLigandPosition, backLigandPosition;
        if (m.getDim() == 2 && frontWedgeInfo == 16) {
            //the atom would be on the front side
            frontLigandPosition = new DPoint3(axisAtomFrontPosition.x, axisAtomFrontPosition.y, 1);
        } else if (m.getDim() == 2 && frontWedgeInfo == 32) {
            //the atom would be on the back side
            frontLigandPosition = new DPoint3(axisAtomFrontPosition.x, axisAtomFrontPosition.y, -1);
        } else {
            frontLigandPosition = ligandFront.getLocation();
        }
        if (m.getDim() == 2 && backWedgeInfo == 16) {
            //the atom would be on the front side
            backLigandPosition = new DPoint3(axisAtomBackPosition.x, axisAtomBackPosition.y, 1);
        } else if (m.getDim() == 2 && backWedgeInfo == 32) {
            //the atom would be on the back side
            backLigandPosition = new DPoint3(axisAtomBackPosition.x, axisAtomBackPosition.y, -1);
        } else {
            backLigandPosition = ligandBack.getLocation();
        }

        //calculate vectors
        return StereoCalculations.calculateValueFromVectors(
                new DPoint3(frontLigandPosition.x - axisAtomFrontPosition.x, frontLigandPosition.y - axisAtomFrontPosition.y, frontLigandPosition.z - axisAtomFrontPosition.z),
                new DPoint3(axisAtomBackPosition.x - axisAtomFrontPosition.x, axisAtomBackPosition.y - axisAtomFrontPosition.y, axisAtomBackPosition.z - axisAtomFrontPosition.z),
                new DPoint3(backLigandPosition.x - axisAtomBackPosition.x, backLigandPosition.y - axisAtomBackPosition.y, backLigandPosition.z - axisAtomBackPosition.z));
    }

    /**
     * Each of the four atoms adds one if it has more than two bonds and no explicit hydrogen, so
     * the result lies between 0 and 4.
     */
    private int calculateOrthoLigandNumber(MolAtom axisAtom1LigandHigh, MolAtom axisAtom1LigandLow, MolAtom axisAtom2LigandHigh, MolAtom axisAtom2LigandLow) {
        // counts the ligand atoms having more than two bonds and no explicit hydrogen
        int orthoLigands = 0;
        if (axisAtom1LigandHigh.getBondCount() > 2 && axisAtom1LigandHigh.getExplicitHcount() == 0) {
            orthoLigands++;
        }
        if (axisAtom1LigandLow.getBondCount() > 2 && axisAtom1LigandLow.getExplicitHcount() == 0) {
            orthoLigands++;
        }
        if (axisAtom2LigandHigh.getBondCount() > 2 && axisAtom2LigandHigh.getExplicitHcount() == 0) {
            orthoLigands++;
        }
        if (axisAtom2LigandLow.getBondCount() > 2 && axisAtom2LigandLow.getExplicitHcount() == 0) {
            orthoLigands++;
        }
        return orthoLigands;
    }

    /**
     * Collects the atom's aromatic bonds other than the axis and returns null unless there are
     * exactly two; the caller has already required three bonds, so at most two can be found.
     */
    private MolBond[] calculateRingBonds(MolBond axisBond, MolAtom axisAtom) {
        MolBond[] result = new MolBond[2];
        int n = 0;
        for (int j = 0; j < axisAtom.getBondCount(); j++) {
            MolBond bond = axisAtom.getBond(j);
            // 4: aromatic bond
            if (bond != axisBond && bond.getType() == 4) {
                result[n] = bond;
                n++;
            }
        }
        return n == 2 ? result : null;
    }

    /**
     * Turns the ring bond set into an atom set by marking both ends of each marked bond, indexed
     * by atom position in m.
     */
    private BitSet setRingAtoms(BitSet ringBonds, MoleculeGraph m) {
        BitSet result = new BitSet(m.getAtomCount());
        int bc = m.getBondCount();
        for (int i = 0; i < bc; i++) {
            if (ringBonds.get(i)) {
                MolBond b = m.getBond(i);
                int index1 = m.indexOf(b.getAtom1());
                int index2 = m.indexOf(b.getAtom2());
                result.set(index1);
                result.set(index2);
            }
        }
        return result;
    }


}
