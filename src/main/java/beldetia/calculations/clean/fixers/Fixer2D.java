package beldetia.calculations.clean.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.clean.fixers.angle.AngleChecker;
import beldetia.calculations.clean.fixers.angle.AngleFixer;
import beldetia.calculations.clean.fixers.collision.AtomCollisionChecker;
import beldetia.calculations.clean.fixers.collision.BondCollisionChecker;
import beldetia.calculations.clean.fixers.length.BondLengthChecker;
import beldetia.calculations.clean.fixers.length.BondLengthFixer;
import beldetia.calculations.clean.fixers.ring.RingChecker;
import beldetia.calculations.clean.fixers.ring.RingFixer;
import beldetia.calculations.clean.fixers.transformer.Fragment;
import beldetia.calculations.clean.fixers.transformer.Fragmenter;
import beldetia.calculations.clean.fixers.transformer.WholeMoleculeTransformer;
import beldetia.calculations.clean.fixers.util.FixerUtil;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.geom.Point2D;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Logger;

/**
 * Fixes some 2D coordinate problems without modifying other aspects of the structure.<br>
 * <br>
 * The fixer is able to provide remediations for the following kinds of ugliness:<br>
 * <br>
 * - bond length errors<br>
 * - ring deformations<br>
 * - angular errors in polymer chains<br>
 * - intramolecular collisions<br>
 * - atom clouds in polymer chains<br>
 * - partially collapsed molecules or superatoms<br>
 * - inverted stereo schemes
 * 
 */
public class Fixer2D {
    private final MoleculeGraph moleculeGraph;
    private final MoleculeAdapter structure;
    private static Logger logger = Logger.getLogger(Fixer2D.class.getName());

    private Fixer2D(MoleculeGraph moleculeGraph) {
        this.moleculeGraph = moleculeGraph;
        structure = new MoleculeAdapter(moleculeGraph);
    }

    /**
     * Fixes some 2D coordinate problems without modifying other aspects of the structure.<br>
     * <br>
     * The fixer is able to provide remediations for the following kinds of ugliness:<br>
     * <br>
     * - bond length errors<br>
     * - ring deformations<br>
     * - angular errors in polymer chains<br>
     * - intramolecular collisions<br>
     * - atom clouds in polymer chains<br>
     * - partially collapsed molecules or superatoms<br>
     * - inverted stereo schemes
     * 
     * @param moleculeGraph the structure that will be modified in place.
     * @param cleanOpts the parameters of the chemical cleaning algorithm see CleanOptions javadoc
     *        for the format of 2D cleaning options
     * @see Cleaner#clean
     */
    public static void fixStructure(MoleculeGraph moleculeGraph, String cleanOpts){
        // Structures the fixer cannot handle get a full 2D clean instead. R-group and reaction
        // structures are split and each part is fixed through this same method.
        if(!FixerUtil.isFixableMolecule(moleculeGraph)){
            Cleaner.clean(moleculeGraph, 2, cleanOpts);
        } else if(moleculeGraph instanceof RgMolecule){
            fixRgMolecule((RgMolecule)moleculeGraph, cleanOpts);
        } else if(moleculeGraph instanceof RxnMolecule){
            fixRxnMolecule((RxnMolecule)moleculeGraph, cleanOpts);
        } else {
            new Fixer2D(moleculeGraph).fixStructure(cleanOpts);
        }
    }

    /**
     * Fixes some 2D coordinate problems without modifying other aspects of the structure.<br>
     * <br>
     * The fixer is able to provide remediations for the following kinds of ugliness:<br>
     * <br>
     * - bond length errors<br>
     * - ring deformations<br>
     * - angular errors in polymer chains<br>
     * - intramolecular collisions<br>
     * - atom clouds in polymer chains<br>
     * - partially collapsed molecules or superatoms<br>
     * - inverted stereo schemes
     * 
     * @param moleculeGraph the structure that will be modified in place.
     */
    public static void fixStructure(MoleculeGraph moleculeGraph){
        fixStructure(moleculeGraph, null);
    }

    private static void fixRxnMolecule(RxnMolecule rxnMolecule, String cleanOpts) {
        // Component types are fixed in the order 0, 2, 1. They are then re-laid out only if atoms
        // or bonds collide.
        fixComponents(rxnMolecule, 0, cleanOpts);
        fixComponents(rxnMolecule, 2, cleanOpts);
        fixComponents(rxnMolecule, 1, cleanOpts);
        arrangeComponentsIfOverlapping(rxnMolecule);
    }

    private static void arrangeComponentsIfOverlapping(Molecule molecule) {
        MoleculeAdapter structure = new MoleculeAdapter(molecule);
        // The checkers return true when no collision is found.
        if(! new AtomCollisionChecker<MoleculeAdapter>().check(structure) ||
                ! new BondCollisionChecker<MoleculeAdapter>().check(structure)){
            CleanUtil.arrangeComponents(molecule);
        }
    }

    private static void fixComponents(RxnMolecule rxnMolecule, int componentType, String cleanOpts) {
        for(int i=0; i<rxnMolecule.getComponentCount(componentType); i++){
            fixStructure(rxnMolecule.getComponent(componentType, i), cleanOpts);
        }
    }

    private static void fixRgMolecule(RgMolecule rgMolecule, String cleanOpts) {
        // Root first, then every member of every R-group definition. Rearrangement happens only
        // when R-groups exist.
        fixStructure(rgMolecule.getRoot(), cleanOpts);
        for(int rgDefinitionIndex=0; rgDefinitionIndex<rgMolecule.getRgroupCount(); rgDefinitionIndex++){
            for(int rgMemberIndex=0; rgMemberIndex<rgMolecule.getRgroupMemberCount(rgDefinitionIndex); rgMemberIndex++){
                fixStructure(rgMolecule.getRgroupMember(rgDefinitionIndex, rgMemberIndex), cleanOpts);
            }
        }
        if(rgMolecule.getRgroupCount()>0){
            CleanUtil.arrangeComponents(rgMolecule);
        }
    }

    private void fixStructure(String cleanOpts) {
        // S-groups are contracted only for the duration of the fix. The finally block expands them
        // again even on the early return or an exception.
        boolean contractSgroups = contractSgroups();
        if(contractSgroups){
            ((Molecule)moleculeGraph).setGUIContracted(true);
        }
        try{
            // 1. addresses the ring problems first
            RingChecker.Result<MoleculeAdapter> ringResult = RingChecker.collectWrongRings(structure, 1.54);
            Collection<Integer> wrongBonds = ringResult.getInvalidBonds();

            boolean fixIsPossible = RingFixer.isFixPossible(ringResult);
            if(! fixIsPossible){
                Cleaner.clean(moleculeGraph, 2, cleanOpts);
                return;
            }
            // Parities and coordinates must be captured before any coordinate change. Stereo is
            // restored from them, and the final transform fits back to the starting position.
            int[] parities = FixerUtil.getParities(moleculeGraph);
            Point2D[] originalCoords = collectCoordinates(moleculeGraph);
            if(! ringResult.getInvalidBonds().isEmpty()){
                Point2D[] coordinates = RingFixer.calculateCorrectCoordinates(ringResult);
                setNewCoordinates(moleculeGraph, coordinates);
            }
            // 2. checks the length and angle errors of simple single atom chains
            ChainChecker chainCheckerResults = new ChainChecker(structure);
            wrongBonds.addAll(chainCheckerResults.getWrongBonds());

            // 3. calculates fragments to address connected collisions and inverted stereo schemes
            Collection<Fragment> niceParts = Fragmenter.calculateConnectedFragments(structure, wrongBonds);

            if(chainCheckerResults.isFixPossible()){
                fixChains(chainCheckerResults);
            }
            boolean structureIsClean =
                    new AtomCollisionChecker<MoleculeAdapter>().check(structure) &&
                    new BondCollisionChecker<MoleculeAdapter>().check(structure);
            // Parity is reset after all coordinate fixes and before a possible fallback clean.
            moleculeGraph.setParity(parities);
            if(! structureIsClean){
                Cleaner.clean(moleculeGraph, 2, cleanOpts);
            }
            // Moves the result back to the original placement. A mirrored fit also flips wedges so
            // stereo is kept.
            transformTheWholeMolecule(originalCoords, niceParts);
            GeomUtil.arrangeSgBrackets(moleculeGraph);
        } finally {
            if(contractSgroups){
                ((Molecule)moleculeGraph).setGUIContracted(false);
            }
        }
    }

    private boolean contractSgroups() {
        if(moleculeGraph instanceof Molecule){
            Molecule molecule = (Molecule)moleculeGraph;
            // Contracts only when S-groups exist and none is already contracted.
            return molecule.getSgroupCount()==0 ? false : ! molecule.hasContractedSgroup();
        } else {
            return false;
        }
    }

    /**
     * Length fixes are applied before angle fixes. Both were computed on the coordinates from
     * before either fix.
     */
    private void fixChains(ChainChecker checkerResults) {
        BondLengthChecker.Result<MoleculeAdapter> wrongLengthBonds = checkerResults.getWrongLengthBonds();
        if(! wrongLengthBonds.getInvalidBonds().isEmpty()){
            Point2D[] coordinates = BondLengthFixer.calculateCorrectCoordinates(wrongLengthBonds);
            setNewCoordinates(moleculeGraph, coordinates);
        }
        AngleChecker.Result<MoleculeAdapter> wrongAngleBonds = checkerResults.getWrongAngleBonds();
        if(! wrongAngleBonds.getInvalidBonds().isEmpty()){
            Point2D[] coordinates = AngleFixer.calculateCorrectCoordinates(wrongAngleBonds, true);
            setNewCoordinates(moleculeGraph, coordinates);
        }
    }

    private static Point2D[] collectCoordinates(MoleculeGraph moleculeGraph) {
        MoleculeGraph graphUnion = moleculeGraph.getGraphUnion();
        // Indexed like the graph union, which setNewCoordinates assumes when writing back by atom
        // index.
        Point2D[] originalCoords = new Point2D[graphUnion.getAtomCount()];
        for(int i=0; i<originalCoords.length; i++){
            originalCoords[i] = new Point2D.Double(graphUnion.getAtom(i).getX(), graphUnion.getAtom(i).getY());
        }
        return originalCoords;
    }

    private void transformTheWholeMolecule(Point2D[] originalCoords, Collection<Fragment> niceParts) {
        try{
            WholeMoleculeTransformer<MoleculeAdapter>.TransformationResult transformationResult =
                    WholeMoleculeTransformer.transformToFitOriginalPosition(structure, originalCoords, niceParts);
            Point2D[] coordinates = transformationResult.getTransformedAtomLocations();
            setNewCoordinates(moleculeGraph, coordinates);

            if(transformationResult.isFlipped()){
                MoleculeUtil.flipWedges(moleculeGraph);
            }
        } catch(UnsupportedOperationException e){
            logger.fine(e.getMessage());
        }
    }

    /**
     * coordinates[i] is written to atom i, so the array must not be longer than the atom count.
     */
    private static void setNewCoordinates(MoleculeGraph moleculeGraph, Point2D[] coordinates) {
        for(int i=0; i<coordinates.length; i++){
            moleculeGraph.getAtom(i).setXY(coordinates[i].getX(), coordinates[i].getY());
        }
    }

    /**
     * Gathers bond length and angle errors. Any checker or fixer that cannot cope clears
     * fixIsPossible.
     */
    private class ChainChecker {
        private boolean fixIsPossible = true;
        private Collection<Integer> wrongBonds = new HashSet<Integer>();
        private BondLengthChecker.Result<MoleculeAdapter> wrongLengthBonds;
        private AngleChecker.Result<MoleculeAdapter> wrongAngleBonds;

        public ChainChecker(MoleculeAdapter structure) {
            wrongLengthBonds = BondLengthChecker.collectWrongConnectionLengths(structure, 1.54);
            fixIsPossible &= BondLengthFixer.isFixPossible(wrongLengthBonds);
            wrongBonds.addAll(wrongLengthBonds.getInvalidBonds());
            // s-group atoms with exactly two bonds are passed to the angle check
            BitSet superAtomIndexes = collectSgroupAtoms();
            // Stays null when the angle check throws. fixIsPossible is then false, so fixChains is
            // never called with it.
            wrongAngleBonds = null;
            try{
                wrongAngleBonds = AngleChecker.collectWrongConnectionAngles(structure, superAtomIndexes);
                wrongBonds.addAll(wrongAngleBonds.getInvalidBonds());
            } catch (UnsupportedOperationException e) {
                fixIsPossible = false;
            }
        }

        private BitSet collectSgroupAtoms() {
            BitSet result = new BitSet();
            MolAtom[] atoms = moleculeGraph.getGraphUnion().getAtomArray();
            for(int i=0; i<atoms.length; i++){
                // Only S-group atoms with exactly two bonds count as chain links for the angle
                // check.
                if(atoms[i] instanceof SgroupAtom && atoms[i].getBondCount()==2){
                    result.set(i);
                }
            }
            return result;
        }

        public Collection<Integer> getWrongBonds() {
            return wrongBonds;
        }

        public BondLengthChecker.Result<MoleculeAdapter> getWrongLengthBonds() {
            return wrongLengthBonds;
        }

        public AngleChecker.Result<MoleculeAdapter> getWrongAngleBonds() {
            return wrongAngleBonds;
        }

        public boolean isFixPossible() {
            return fixIsPossible;
        }
    }
}
