/*
 * Checks and repairs 2D atom coordinates of a molecule in two separate check-then-fix pairs: one
 * for bond lengths and ring shapes, and one for angles between bonds at the same atom. Each check
 * wraps the graph in a MoleculeAdapter, runs the checkers and packs their results, together with
 * the offending bonds, into a WrongLengthBonds or WrongAngleBonds holder. The matching fix method
 * takes that holder, recovers the graph union from the adapter stored in the results, writes
 * corrected coordinates straight into its atoms and then runs the atom and bond collision
 * checkers. A fix therefore needs the holder from its own check call, and its returned flag is
 * true only when coordinates were rewritten and both collision checks passed.
 */
package beldetia.calculations.clean.fixers;

import beldetia.calculations.clean.fixers.angle.AngleChecker;
import beldetia.calculations.clean.fixers.angle.AngleFixer;
import beldetia.calculations.clean.fixers.collision.AtomCollisionChecker;
import beldetia.calculations.clean.fixers.collision.BondCollisionChecker;
import beldetia.calculations.clean.fixers.length.BondLengthChecker;
import beldetia.calculations.clean.fixers.length.BondLengthFixer;
import beldetia.calculations.clean.fixers.ring.RingChecker;
import beldetia.calculations.clean.fixers.ring.RingFixer;
import beldetia.calculations.clean.fixers.util.FixerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

import com.google.common.collect.Lists;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MoleculeCheckerFixer {

    /**
     * Checks the bond lengths and returns atoms and/or bonds that need to be fixed.
     */
    public static WrongLengthBonds checkBondLengths(MoleculeGraph moleculeGraph) {
        // The ring checker and the bond-length checker both get 1.54 as the reference length and
        // share one adapter, so their results point to the same graph union.
        final MoleculeAdapter adapter = new MoleculeAdapter(moleculeGraph);
        RingChecker.Result<MoleculeAdapter> ringResult = RingChecker.collectWrongRings(adapter, 1.54d);
        BondLengthChecker.Result<MoleculeAdapter> bondLengthResult = BondLengthChecker.collectWrongConnectionLengths(adapter, 1.54d);

        WrongLengthBonds wrongLengthBonds = new WrongLengthBonds(ringResult, bondLengthResult);
        return wrongLengthBonds;
    }

    /**
     * Fixes the bond lengths.
     * <p>
     * <b>Important</b>: changes in coordinates are saved to the atoms.
     *
     * @param wrongLengthBonds
     * @return true, if the coordinates were fixed and no atom or bond collision was found.
     */
    public static boolean fixBondLengths(WrongLengthBonds wrongLengthBonds) {
        RingChecker.Result<MoleculeAdapter> ringResult = wrongLengthBonds.getRingResult();
        final MoleculeGraph moleculeGraphToBeFixed = ringResult.getStructure().getMoleculeGraph();

        // Stays false when the molecule is not fixable, when no ring fix is possible, or when the
        // bond-length fix is not possible, even though ring coordinates have already been written
        // in that last case.
        boolean success = false;

        if(FixerUtil.isFixableMolecule(moleculeGraphToBeFixed)){

            if (RingFixer.isFixPossible(ringResult)) {
                // Parities are captured before any coordinate is moved and written back at the end
                // of this branch whether or not the bond-length stage runs, so the parity values
                // stored before the moves are put back afterwards.
                final int[] parities = FixerUtil.getParities(moleculeGraphToBeFixed);
                Point2D[] coordinates = RingFixer.calculateCorrectCoordinates(ringResult);
                setNewCoordinates(moleculeGraphToBeFixed, coordinates);

                BondLengthChecker.Result<MoleculeAdapter> bondLengthResult = wrongLengthBonds.getBondLengthResult();
                // The bond-length stage runs only after the ring coordinates are in place; its
                // coordinates overwrite those just written, and only this stage decides the result
                // through the collision check.
                if (BondLengthFixer.isFixPossible(bondLengthResult)) {
                    coordinates = BondLengthFixer.calculateCorrectCoordinates(bondLengthResult);
                    setNewCoordinates(moleculeGraphToBeFixed, coordinates);
                    success = checkAtomAndBondCollision(bondLengthResult.getStructure());
                }
                moleculeGraphToBeFixed.setParity(parities);
            }
        }

        return success;

    }

    /**
     * Short-circuits, so the bond collision checker runs only when the atom collision check has
     * passed.
     */
    private static boolean checkAtomAndBondCollision(MoleculeAdapter structure) {
        return new AtomCollisionChecker<MoleculeAdapter>().check(structure)
            && new BondCollisionChecker<MoleculeAdapter>().check(structure);
    }

    /**
     * Checks the angles between connections that are connected to the same atom.
     */
    public static WrongAngleBonds checkBondAngles(MoleculeGraph moleculeGraph) {

        //Collects 2-connected s-group atoms
        BitSet superAtomIndexes = collectSgroupAtoms(moleculeGraph);

        // The bit set holds indexes in the graph union, the same indexing the new adapter uses, so
        // both agree on which atoms are meant.
        AngleChecker.Result<MoleculeAdapter> angleCheckerResult = AngleChecker.collectWrongConnectionAngles(
            new MoleculeAdapter(moleculeGraph), superAtomIndexes);

        WrongAngleBonds wrongAngleBonds = new WrongAngleBonds(angleCheckerResult);
        return wrongAngleBonds;
    }

    /**
     * Fixes the connection angles.
     * <p>
     * <b>Important</b>: changes in coordinates are saved to the atoms.
     *
     * @param wrongAngleBonds
     * @return true, if the coordinates were fixed and no atom or bond collision was found.
     */
    public static boolean fixBondAngles(WrongAngleBonds wrongAngleBonds) {
        AngleChecker.Result<MoleculeAdapter> angleResult = wrongAngleBonds.getAngleResult();
        final MoleculeGraph moleculeGraphToBeFixed = angleResult.getStructure().getMoleculeGraph();

        boolean success = false;
        if (FixerUtil.isFixableMolecule(moleculeGraphToBeFixed)) {

            // Coordinates are computed and written only when AngleFixer.canFixChangeParity accepts
            // the result; unlike fixBondLengths, no parities are saved or restored around the
            // move.
            if(AngleFixer.canFixChangeParity(angleResult)){
                Point2D[] coordinates = AngleFixer.calculateCorrectCoordinates(angleResult, false);
                setNewCoordinates(moleculeGraphToBeFixed, coordinates);
                success = checkAtomAndBondCollision(angleResult.getStructure());
            }

        }
        return success;
    }

    /**
     * Coordinate i goes to atom i of the graph, so the array must follow the adapter's atom
     * indexing and be no longer than the atom count; atoms past its end keep their positions.
     */
    private static void setNewCoordinates(MoleculeGraph moleculeGraph, Point2D[] coordinates) {
        for (int i = 0; i < coordinates.length; i++) {
            moleculeGraph.getAtom(i).setXY(coordinates[i].getX(), coordinates[i].getY());
        }
    }

    /**
     * Returns a bit set where the indexes of 2-connected s-group atoms are set.
     */
    private static BitSet collectSgroupAtoms(MoleculeGraph moleculeGraph) {
        BitSet result = new BitSet();

        // Walks the graph union so the bit positions match the indexes of a MoleculeAdapter built
        // on the same graph; only SgroupAtom instances with exactly two bonds are marked.
        MolAtom[] atoms = moleculeGraph.getGraphUnion().getAtomArray();
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] instanceof SgroupAtom && atoms[i].getBondCount() == 2) {
                result.set(i);
            }
        }
        return result;
    }

    /**
     * Holds both length-check results for fixBondLengths and the distinct bonds that either
     * checker flagged.
     */
    public static class WrongLengthBonds {

        RingChecker.Result<MoleculeAdapter> ringResult;
        BondLengthChecker.Result<MoleculeAdapter> bondLengthResult;

        /**
         * A set, so a bond reported by both the ring checker and the bond-length checker is
         * counted once.
         */
        Set<MolBond> wrongBonds;

        public WrongLengthBonds(RingChecker.Result<MoleculeAdapter> ringResult, BondLengthChecker.Result<MoleculeAdapter> bondLengthResult) {
            this.ringResult = ringResult;
            this.bondLengthResult = bondLengthResult;

            // Bond indexes from both results are resolved against the bond-length result's graph,
            // which is the same union because checkBondLengths gives both checkers one adapter.
            final MoleculeGraph moleculeGraph = bondLengthResult.getStructure().getMoleculeGraph();
            this.wrongBonds = new HashSet<MolBond>();

            for (int i : ringResult.getInvalidBonds()) {
                wrongBonds.add(moleculeGraph.getBond(i));
            }
            for (int i : bondLengthResult.getInvalidBonds()) {
                wrongBonds.add(moleculeGraph.getBond(i));
            }

        }

        public RingChecker.Result<MoleculeAdapter> getRingResult() {
            return ringResult;
        }

        public BondLengthChecker.Result<MoleculeAdapter> getBondLengthResult() {
            return bondLengthResult;
        }

        /**
         * Returns a fresh list on each call, in the set's iteration order, so callers can change
         * it without affecting the holder.
         */
        public List<MolBond> getWrongBonds() {
            return Lists.newArrayList(wrongBonds);
        }

        public int getWrongBondCount() {
            return wrongBonds.size();
        }
    }

    /**
     * Pairs the angle-check result with a flat list of bonds, two for every atom and bond entry in
     * the required rotation angles.
     */
    public static class WrongAngleBonds {

        final AngleChecker.Result<MoleculeAdapter> angleResult;
        final List<MolBond> wrongBonds;

        public WrongAngleBonds(AngleChecker.Result<MoleculeAdapter> angleResult) {
            this.angleResult = angleResult;
            this.wrongBonds = new ArrayList<MolBond>();

            final MoleculeGraph moleculeGraph = angleResult.getStructure().getMoleculeGraph();

            for (Map.Entry<Integer, Map<Integer, Double>> atomsConnectionsAndAngleDifferences: angleResult.getRequiredRotationAngles().entrySet()) {
                final int atomIndex = atomsConnectionsAndAngleDifferences.getKey();
                final Map<Integer, Double> connectionsAndAngleDifferences = atomsConnectionsAndAngleDifferences.getValue();

                for (Map.Entry<Integer, Double> connectionAndAngleDifference : connectionsAndAngleDifferences.entrySet()) {
                    final int currentBondIndex = connectionAndAngleDifference.getKey();

                    // Each entry adds the flagged bond and then the neighbouring bond whose far
                    // atom lies nearest to the flagged bond's far atom; for example, two atoms
                    // with one flagged bond each give four list entries. The list keeps
                    // duplicates, so one bond can appear more than once.
                    wrongBonds.add(moleculeGraph.getBond(currentBondIndex));
                    wrongBonds.add(getClosestBondOfAtom(moleculeGraph.getAtom(atomIndex), moleculeGraph.getBond(currentBondIndex)));

                }

            }

        }

        /**
         * Measures straight-line distances from each other ligand to the reference bond's far atom
         * and keeps the smallest; with the anchor at (0,0), the reference ligand at (1,0) and
         * ligands at (0,1) and (-1,0), the distances are about 1.41 and 2, so the bond to (0,1)
         * wins. Ligands identical to the reference atom are skipped, and null comes back when no
         * other ligand exists. Ties keep the first bond found, since only a strictly smaller
         * distance replaces it.
         */
        private MolBond getClosestBondOfAtom(MolAtom anchorAtom, MolBond referenceBond) {
            MolAtom referenceAtom = referenceBond.getOtherAtom(anchorAtom);

            double minDist = Double.MAX_VALUE;
            MolBond bondToClosestLigand = null;
            for (int i = 0; i < anchorAtom.getBondCount(); i++) {
                final MolBond currentBond = anchorAtom.getBond(i);
                final MolAtom currentAtom = currentBond.getOtherAtom(anchorAtom);

                if (currentAtom == referenceAtom) {
                    continue;
                }

                double distance = Point2D.distance(currentAtom.getX(), currentAtom.getY(), referenceAtom.getX(), referenceAtom.getY());
                if (distance < minDist) {
                    minDist = distance;
                    bondToClosestLigand = currentBond;
                }
            }

            return bondToClosestLigand;
        }

        public AngleChecker.Result<MoleculeAdapter> getAngleResult() {
            return angleResult;
        }

        public List<MolBond> getWrongBonds() {
            return wrongBonds;
        }

        /**
         * Halves the list size because the constructor adds exactly two bonds per flagged entry,
         * so 6 listed bonds give 3 wrong angles.
         */
        public int getWrongAngleCount() {
            return wrongBonds.size() / 2;
        }

    }


}
