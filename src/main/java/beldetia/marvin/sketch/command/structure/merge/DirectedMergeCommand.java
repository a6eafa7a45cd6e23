/*
 * Merges a fragment onto a host molecule at atom pairs that are marked by assigner objects in the
 * document. The constructor collects those pairs, deletes the assigners and finds the connected
 * components of the fixed atom and the fragment atom, and execute then performs the merge. One
 * pair only translates the fragment onto its fixed atom. Two or three pairs align the fragment,
 * test aromatization on a cloned molecule, and may wrap the real merge in an aromatization
 * sanitizer. Afterwards the fragment atoms are selected, a rotation mode may be entered, and the
 * step is recorded in history.
 */
package beldetia.marvin.sketch.command.structure.merge;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.modelling.edit.DirectedMerge;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.BondType;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.util.moleculeutil.MergeUtil;
import beldetia.util.AtomPair;
import beldetia.util.iterator.IteratorFactory;

import com.beldetia.marvin.editor.molecule.fusion.joinpoints.JoinPointsCalculator;
import com.beldetia.marvin.editor.molecule.fusion.joinpoints.JoinPointsCalculatorBuilder;
import com.beldetia.marvin.editor.molecule.fusion.sanitize.AromatizationSanitizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Directed merge of the molecule and fragment in context of the sketch panel.
 */
public class DirectedMergeCommand extends DefaultRunnableSketchCommand{

    private final MDocument document;
    private final SketchPanel panel;
    private final EditorTool currentTool;
    private final CTransform3D viewTransform;
    /**
     * These are filled once by the constructor. Every later step reads them, and none of them
     * changes the pairs.
     */
    private Vector<AtomPair> atomPairs = new Vector<AtomPair>();
    /**
     * This is the connected component that holds the first pair's fixed atom. It is filled only
     * when at least one pair exists.
     */
    private SelectionMolecule fixed = new SelectionMolecule();
    private SelectionMolecule fragment = new SelectionMolecule();
    
    /**
     * The pairs and components are worked out here, at construction, not in execute. Building the
     * command already removes every assigner from the document.
     */
    public DirectedMergeCommand(SketchPanel panel, MDocument document, CTransform3D viewTransform){
        this.document = document;
        this.panel = panel;
        this.currentTool = panel.getTool();
        this.viewTransform = viewTransform;
        createAtomPairs();
        createMergingComponents(atomPairs, fixed, fragment);
    }
    
    private void createAtomPairs(){
        ArrayList<MAssigner> assigners = getAssigners();
        createAtomPairsFromAndCleanUp(assigners);
    }
    
    private ArrayList<MAssigner> getAssigners(){
        List<MObject> allObjects = document.getAllObjects();
        ArrayList<MAssigner> assigners = new ArrayList<MAssigner>();
        for (MObject object : allObjects) {
            if (object instanceof MAssigner){
                MAssigner assigner = (MAssigner)object;
                assigners.add(assigner);
            }
        }
        return assigners;
    }
    
    /**
     * Creates the atom pairs from the Assigner elements in the document 
     * and removes them from the document.
     * @param mAssigners the assigners to process
     */
    private void createAtomPairsFromAndCleanUp(ArrayList<MAssigner> mAssigners){
        for (MAssigner assigner : mAssigners) {
            final AtomPair atomPair = getAtomPairFromAssignment(assigner);
            if (atomPair != null){
                atomPairs.add(atomPair);
            }
            // Every assigner is removed, including those that did not yield a pair, so assigners
            // without exactly two atoms are dropped silently.
            document.removeObject(assigner);
        }
    }
    
    private AtomPair getAtomPairFromAssignment(MAssigner assigner){
        AtomPair atomPair = null;
        MolAtom[] assignedAtoms = assigner.getAssignedAtoms();
        if (assignedAtoms.length == 2){
            // AtomPair takes (fixed, fragment), as createClonedAtomPairsFrom shows, so the second
            // assigned atom becomes the fixed atom and the first becomes the fragment atom.
            atomPair = new AtomPair(assignedAtoms[1], assignedAtoms[0]);
        }
        return atomPair;
    }
    
    private void createMergingComponents(Vector<AtomPair> atomPairVector, SelectionMolecule fixedComponent, SelectionMolecule fragmentComponent){
        if (atomPairVector.size() > 0) {
            // Only the first pair is used, and both atoms are looked up in the fragment atom's
            // parent graph. Each component is the connected fragment that holds that pair's atom.
            final MoleculeGraph m = atomPairVector.get(0).getFragmentAtom().getParent();
            m.findFrag(m.indexOf(atomPairVector.get(0).getFixedAtom()), 1, fixedComponent);
            m.findFrag(m.indexOf(atomPairVector.get(0).getFragmentAtom()), 1, fragmentComponent);
        }
    }
    
    @Override
    public void execute(EditorContext context) {
        //0 or more than 3 atom pairs do not have merge result
        if (atomPairs.isEmpty() || atomPairs.size() > 3) return;
        
        final Molecule molecule = context.getContainedMolecule();
        molecule.setValenceCheckOptions(buildDefaultValanceCheckOption());
        
        // This must run before align on the multi-pair path, because it sets the tool's current
        // fragment, which align then reads back.
        MDocument currentFrag = createFragmentDocument();
        AromatizationSanitizer aromatizationSanitizer = null;
        boolean isMoleculeKekule = false;
        if (atomPairs.size() == 1) {
            moveFragmentToFixed(currentFrag);
        }
        else if (atomPairs.size() > 1) {
            DirectedMerge.align(fixed, currentTool.getCurrentFragment().getMainMoleculeGraph(), atomPairs);
            // Both checks read the components before the merge changes them.
            isMoleculeKekule = isMergingMoleculeKekule();
            aromatizationSanitizer = tryToAromatize(molecule);
        }
        mergeAtomsDependingOnAtomPairs(molecule, atomPairs);
        // The sanitizer is non-null only when two or three pairs passed the valence trial in
        // tryToAromatize.
        if (aromatizationSanitizer != null) {
            aromatizationSanitizer.sanitizeAndDearomatizeIfNeeded();
            if (isMoleculeKekule) {
                final SelectionMolecule mergedMoleculeFragment = new SelectionMolecule();
                // Once merged, the fragment atom of the first pair belongs to the combined
                // component, and that component is collected here so aromatize(false) acts on the
                // whole merged structure.
                molecule.findFrag(molecule.indexOf(atomPairs.get(0).getFragmentAtom()), 1, mergedMoleculeFragment);
                mergedMoleculeFragment.aromatize(false);
            }
        }
        selectFragment(currentFrag, context);
        setRotationMode();
        context.doHistorize(true);
    }
    
    private ValenceCheckOptions buildDefaultValanceCheckOption() {
        final ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
        // Local aromatic checking is turned off and traditional nitrogen is allowed. Both options
        // are set on the molecule before any merge or valence test.
        builder.setLocalAromaticChecking(false);
        builder.setTraditionalNitrogenAllowed(true);
        return builder.build();
    }

    private MDocument createFragmentDocument() {
        // The fragment's own document is reused if it has one. Otherwise a new document is built
        // around the fragment selection.
        MDocument currentFrag = fragment.getDocument();
        if (currentFrag == null){
            currentFrag = new MDocument(fragment);
        }
        this.currentTool.setCurrentFragment(currentFrag);
        return currentFrag;
    }
    
    private void moveFragmentToFixed(MDocument currentFrag){
        MolAtom fixedAtom = atomPairs.get(0).getFixedAtom();
        MolAtom fragmentAtom = atomPairs.get(0).getFragmentAtom();
        DPoint3 fixedAtomLocation = fixedAtom.getLocation();
        DPoint3 fragmentAtomLocation = fragmentAtom.getLocation();
        // The translation moves the fragment atom onto the fixed atom. For example, a fixed atom
        // at (2, 1, 0) and a fragment atom at (0, 0.5, 0) give (2, 0.5, 0).
        final DPoint3 movingVector = new DPoint3(fixedAtomLocation.x - fragmentAtomLocation.x,
                fixedAtomLocation.y - fragmentAtomLocation.y, fixedAtomLocation.z - fragmentAtomLocation.z);
        final CTransform3D tr = new CTransform3D();
        tr.setTranslation(movingVector);
        // The whole fragment document is moved, not just the paired atom, so the fragment keeps
        // its shape.
        currentFrag.transform(tr, 0, viewTransform);
    }
    
    private AromatizationSanitizer tryToAromatize(Molecule molecule) {
        // This returns null on any valence error, so the caller then skips sanitizing and
        // re-aromatizing.
        final boolean isAromatizationWorks = !isThereValenceErrorAroundMerge(molecule);
        if (!isAromatizationWorks){
            return null;
        }
        final JoinPointsCalculator joinCalculator = buildJoinPointsCalculator(molecule);
        return new AromatizationSanitizer(fragment, joinCalculator, 1, molecule, fragment);
    }
    
    private boolean isThereValenceErrorAroundMerge(Molecule originalMolecule){
        // The OR short-circuits, so the trial merge on a clone runs only when neither component
        // already has a valence error.
        final boolean haveComponentsValenceErrorBeforeMerge = fixed.hasValenceError() || fragment.hasValenceError();
        return haveComponentsValenceErrorBeforeMerge || doTrialOfMergeToCheckValenceCheck(originalMolecule);
    }
    
    private boolean doTrialOfMergeToCheckValenceCheck(Molecule originalMolecule){
        final Vector<AtomPair> mergedAtomPairs = doTrialOfMerge(originalMolecule);
        boolean hasValenceErrorAfterMerge = false;
        for (AtomPair mergedPair : mergedAtomPairs) {
            //If you have a valence error at the point of merging after the merge, you cannot aromatize.
            hasValenceErrorAfterMerge |= mergedPair.getFragmentAtom().hasValenceError();
        }
        return hasValenceErrorAfterMerge;
    }

    /**
     * execute of the merging, by copying the Molecule and the AtomPairs,
     * then try to aromatize the components, and merge them.
     * @param originalMolecule The original molecule, where the merge happens
     * @return The cloned AtomPairs after merge, which atom has valence fail or not
     */
    private Vector<AtomPair> doTrialOfMerge(Molecule originalMolecule){
        // The trial runs on a clone with its own document, so aromatizing and merging here leave
        // the real molecule and its atoms unchanged.
        final Molecule cloneMolecule = originalMolecule.cloneMoleculeWithDocument();
        final Vector<AtomPair> myAtomPairs = createClonedAtomPairsFrom(originalMolecule, cloneMolecule);
        aromatizeCloneMergingComponents(myAtomPairs);
        mergeAtomsDependingOnAtomPairs(cloneMolecule, myAtomPairs);
        return myAtomPairs;
    }
    
    private Vector<AtomPair> createClonedAtomPairsFrom(MoleculeGraph originalMolecule, MoleculeGraph cloneMolecule){
        final Vector<AtomPair> cloneAtomPairs = new Vector<AtomPair>();
        for (AtomPair atomPair : atomPairs) {
            final MolAtom fixedAtom = atomPair.getFixedAtom();
            final MolAtom fragmentAtom = atomPair.getFragmentAtom();
            final MolAtom cloneFixedAtom = findAtomInCloneMolecule(originalMolecule, cloneMolecule, fixedAtom);
            final MolAtom cloneFragmentAtom = findAtomInCloneMolecule(originalMolecule, cloneMolecule, fragmentAtom);
            cloneAtomPairs.add(new AtomPair(cloneFixedAtom, cloneFragmentAtom));
        }
        return cloneAtomPairs;
    }
    private MolAtom findAtomInCloneMolecule(MoleculeGraph originalMolecule, MoleculeGraph cloneMolecule, MolAtom originalAtom){
        // findAtomClone is tried first. If it finds nothing, the atom is matched by its index in
        // the original, which relies on the clone keeping the same atom order.
        MolAtom cloneAtom = cloneMolecule.findAtomClone(originalAtom);
        if (cloneAtom == null) {
            final MolAtom[] origAtoms = originalMolecule.getAtomArray();
            boolean found = false;
            for (int i = 0; i < originalMolecule.getAtomCount() && !found; i++) {
                if (originalAtom.equals(origAtoms[i])) {
                    cloneAtom = cloneMolecule.getAtom(i);
                    found = true;
                }
            }
        }
        // This stays null when the atom is found neither by clone lookup nor by index.
        return cloneAtom;
    }
    
    private void aromatizeCloneMergingComponents(Vector<AtomPair> myAtomPairs){
        final SelectionMolecule cloneFixedComponent = new SelectionMolecule();
        final SelectionMolecule cloneFragmentComponent = new SelectionMolecule();
        // The components are recomputed from the cloned pairs, so aromatization acts on the
        // clone's atoms and not on the fields fixed and fragment.
        createMergingComponents(myAtomPairs, cloneFixedComponent, cloneFragmentComponent);
        cloneFixedComponent.aromatize();
        cloneFragmentComponent.aromatize();
    }
    
    /**
     * The pairs are merged one at a time in list order, so each pair's atoms must still be valid
     * after the earlier merges.
     */
    private void mergeAtomsDependingOnAtomPairs(Molecule molecule, Vector<AtomPair> atomPairs){
        for (AtomPair atomPair : atomPairs) {
            mergeAtoms(molecule, atomPair);
        }
    }

    private void mergeAtoms(Molecule molecule, AtomPair pair) {
        MergeUtil.mergeAtoms(pair.getFixedAtom(), pair.getFragmentAtom(), false);
        // After merging, the atom that findAtomClone returns for the fragment atom is placed at
        // the fixed atom's location, so the merged position matches the fixed side.
        molecule.findAtomClone(pair.getFragmentAtom()).setLocation(pair.getFixedAtom().getLocation());
    }
    
    private JoinPointsCalculator buildJoinPointsCalculator(Molecule molecule){
        // The host is the target molecule and the guest is the fragment component. The stick and
        // merge distances come from the panel, and rotation is centred on the first pair's fixed
        // atom.
        final JoinPointsCalculatorBuilder builder = JoinPointsCalculator.builder()
                .setHostMolecule(molecule)
                .setGuestMolecule(fragment)
                .setStickDistance(panel.getStickdst())
                .setMergeDistance(panel.getMergedst())
                .setRotationCenter(atomPairs.get(0).getFixedAtom())
                .setViewTranformation(viewTransform)
                .setOptions(3);
        return builder.createJoinPointsCalculator();
    }
    
    private boolean isMergingMoleculeKekule() {
        // This stays true only if neither component has an aromatic bond. Each loop stops at the
        // first aromatic bond it finds, and the second loop is skipped once the first has found
        // one.
        boolean isKekule = true;
        final IteratorFactory.BondIterator fixedBondIterator = fixed.getBondIterator();
        while (fixedBondIterator.hasNext() && isKekule) {
            final MolBond fixedBond = fixedBondIterator.next();
            isKekule = fixedBond.getBondType() != BondType.AROMATIC;
        }
        final IteratorFactory.BondIterator fragmentBondIterator = fragment.getBondIterator();
        while (fragmentBondIterator.hasNext() && isKekule) {
            final MolBond fragmentBond = fragmentBondIterator.next();
            isKekule = fragmentBond.getBondType() != BondType.AROMATIC;
        }
        return isKekule;
    }
    
    /**
     * Fragment selection after merge.
     * After merge the atoms of the fragment document will be selected
     */
    private void selectFragment(MDocument fragDocument, EditorContext context) {
        // Only a non-empty fragment document replaces the selection with its main graph's atoms.
        // The selection-changed event and the default selection mode below run in every case.
        if (fragDocument != null && !fragDocument.isEmpty()) {
            context.getSelection().clear();
            final SelectionMolecule sm = (SelectionMolecule)context.getSelection().getMainMoleculeGraph();
            final MoleculeGraph m = fragDocument.getMainMoleculeGraph();
            final int na = m.getAtomCount();
            for (int j = 0; j < na; ++j){
                MoleculeRelatedUtilities.selectAtom(m.getAtom(j), sm);
            }
            context.getSelection().setMainMoleculeGraph(sm);
        }
        panel.getEditor().invokeSelectionChangedEvent();
        panel.useDefaultSelectionMode();
    }
    
    private void setRotationMode() {
        // One or two pairs enter rotation mode 5, while three pairs leave the mode unchanged. With
        // two pairs the rotation centre and axis point are copies of the two fixed atoms'
        // locations, so the fragment turns about the line through them.
        if (atomPairs.size() == 1 || atomPairs.size() == 2) {
            if (atomPairs.size() == 2){
                currentTool.setRotationCenter(new DPoint3(atomPairs.get(0).getFixedAtom().getLocation()));
                currentTool.setRotationAxisPoint(new DPoint3(atomPairs.get(1).getFixedAtom().getLocation()));
            }
            panel.doSetSelection3DRotationMode(5);
        }
    }
}
