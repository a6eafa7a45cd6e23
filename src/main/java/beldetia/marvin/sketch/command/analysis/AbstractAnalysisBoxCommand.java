/*
 * Shared support for commands that add, refresh and remove analysis boxes. getMolecules chooses
 * which molecules get a box: the fully selected fragments of an expanded clone when there is a
 * selection, otherwise the reaction's reactants and products, otherwise the primary molecule.
 * addBox builds each box from the term list, which is parsed from settings or taken from defaults.
 * It also stamps the molecule with a random id property so that later updates can match boxes to
 * molecules. updateContentAndPosition then fills in each box and places it. History is recorded
 * through the context's no-molecule-property-change variant.
 */
package beldetia.marvin.sketch.command.analysis;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.swing.modules.analysisbox.MAnalysisBoxUpdater;
import beldetia.marvin.sketch.swing.modules.analysisbox.TermSource;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.util.GUIContracter;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAnalysisBox;
import beldetia.struc.graphics.analysis.MAnalysisBoxTerm;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.swing.Action;

/**
 * Base class of analysis box related commands. It contains common methods to manage analysis boxes.
 */
public abstract class AbstractAnalysisBoxCommand extends DefaultRunnableSketchCommand {

    /**
     * getAction, enableAction and isActionEnabled require this to be set. It stays null under the
     * no-arg and list-only constructors, and it is null when null is passed in.
     */
    private Action action;
    /**
     * Terms handed to every box created by addBox; null under the no-arg constructor.
     */
    private List<MAnalysisBoxTerm> terms;

    protected AbstractAnalysisBoxCommand() {
        isChemicalChange = false;
    }

    protected AbstractAnalysisBoxCommand(List<MAnalysisBoxTerm> terms) {
        this();
        this.terms = terms;
    }

    AbstractAnalysisBoxCommand(String termSettings, Action action) {
        this(createTerms(termSettings));
        this.action = action;
    }

    private static List<MAnalysisBoxTerm> createTerms(String termSettings) {
        List<MAnalysisBoxTerm> terms;
        // Null or empty settings fall back to TermSource defaults; any other string is parsed by
        // MAnalysisBox.
        if (termSettings == null || "".equals(termSettings)) {
            terms = TermSource.getDefaults();
        } else {
            terms = MAnalysisBox.getTermsFromString(termSettings);
        }
        return terms;
    }

    @Override
    protected void doHistorize(EditorContext context) {
        context.histrorizeWithNoMolPropertyChange(false);
    }

    Action getAction() {
        return action;
    }

    void enableAction(boolean enable) {
        action.setEnabled(enable);
    }

    boolean isActionEnabled() {
        return action.isEnabled();
    }

    /**
     * Adds one box per molecule from getMolecules, in the same order. The boxes are already in the
     * document but have no contents or position until updateContentAndPosition is called on them.
     */
    List<MAnalysisBox> addBoxes(EditorContext context) {
        List<MAnalysisBox> added = new ArrayList<>();
        for (Molecule molecule : getMolecules(context)) {
            MAnalysisBox box = addBox(molecule, context.getDocument());
            added.add(box);
        }
        return added;
    }

    /**
     * Example: with no selection and a reaction of two reactants and one product, this returns
     * three molecules with reactants first. With no reaction it returns a one-element list holding
     * the primary molecule.
     */
    List<Molecule> getMolecules(EditorContext context) {
        MDocument doc = context.getDocument();
        if (MoleculeRelatedUtilities.hasSelection(doc)) {
            return getSelectedMolecules(context);
        } else {
            Molecule primaryMolecule = doc.getPrimaryMolecule();
            List<Molecule> reactantsAndProducts = getMoleculesOfReaction(primaryMolecule);
            return reactantsAndProducts.isEmpty()
                    ? createSingleList(primaryMolecule) : reactantsAndProducts;
        }
    }

    private List<Molecule> getSelectedMolecules(EditorContext context) {
        Molecule molecule = getTheExpandedMolecule(context);
        List<MolAtom> selectedAtoms = getSelectedAtoms(molecule);
        // If nothing is selected, or every atom is selected (for example 5 of 5), the whole
        // expanded molecule is returned as a single entry instead of being split into fragments.
        if (selectedAtoms.isEmpty() || selectedAtoms.size() == molecule.getAtomCount()) {
            return createSingleList(molecule);
        } else {
            return getSelectedFragments(molecule, selectedAtoms);
        }
    }

    private Molecule getTheExpandedMolecule(EditorContext context) {
        Molecule molecule = context.getContainedMolecule().cloneMoleculeWithDocument();
        GUIContracter.setExpanded(molecule);
        return molecule;
    }

    private List<Molecule> getSelectedFragments(Molecule inputMol,
            List<MolAtom> selectedAtoms) {
        List<Molecule> selected = new ArrayList<>();
        // A fragment is kept only when all of its atoms are selected. Example: fragment atoms {a,
        // b, c} with {a, b} selected gives an intersection of 2, not 3, so that fragment is
        // dropped.
        for (Molecule fragment : inputMol.convertToFrags()) {
            MolAtom[] atoms = fragment.getAtomArray();
            int intersectionSize = Sets
                    .intersection(Sets.newHashSet(atoms), Sets.newHashSet(selectedAtoms)).size();
            if (intersectionSize == atoms.length) {
                selected.add(fragment);
            }
        }
        return selected;
    }

    /**
     * Returns a new list containing selected atoms of the molecule.
     *
     * <b>NOTE:</b> this method deselects all the selected atoms for having unselected final Molecule
     * (incl. bonds).
     *
     * @param mol molecule to get selected atoms from
     * @return list containing selected atoms (empty list if no selected atoms found)
     */
    private List<MolAtom> getSelectedAtoms(Molecule mol) {
        List<MolAtom> selectedAtoms = new ArrayList<>();
        for (MolAtom atom : mol.atoms()) {
            if (atom.isSelected()) {
                atom.setSelected(false);
                selectedAtoms.add(atom);
            }
        }
        return selectedAtoms;
    }

    private List<Molecule> getMoleculesOfReaction(Molecule primaryMolecule) {
        // A missing reaction yields an empty list, which getMolecules reads as "use the primary
        // molecule".
        RxnMolecule reactionMolecule = RxnMolecule.getReaction(primaryMolecule);
        if (reactionMolecule == null) {
            return new ArrayList<>();
        }
        List<Molecule> reactants = Arrays.asList(reactionMolecule.getReactants());
        List<Molecule> products = Arrays.asList(reactionMolecule.getProducts());
        List<Molecule> sum = new ArrayList<>(reactants);
        sum.addAll(products);
        return sum;
    }

    private List<Molecule> createSingleList(Molecule molecule) {
        List<Molecule> l = new ArrayList<>(1);
        l.add(molecule);
        return l;
    }

    List<MAnalysisBox> getBoxes(MDocument doc) {
        List<MAnalysisBox> boxes = new ArrayList<>();
        // Walks every document object by index and keeps only analysis boxes, in document order.
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MAnalysisBox) {
                boxes.add((MAnalysisBox) o);
            }
        }
        return boxes;
    }

    MAnalysisBox addBox(Molecule molecule, MDocument doc) {
        MAnalysisBox box = new MAnalysisBox(molecule, terms);
        // The id is stored under GRAPHICAL_PROPERTY_MOLECULE_ID. UpdateAnalysisBoxCommand compares
        // this property to tell which box belongs to which molecule.
        addId(molecule);
        doc.addObject(box);
        return box;
    }

    private void addId(Molecule m) {
        UUID id = UUID.randomUUID();
        m.setPropertyObject(NonVisiblePropertyKey
                .GRAPHICAL_PROPERTY_MOLECULE_ID.toString(), id.toString());
    }

    void updateContentAndPosition(List<MAnalysisBox> boxes, EditorContext context) {
        for (MAnalysisBox b : boxes) {
            updateContentAndPosition(b, context);
        }
    }

    void updateContentAndPosition(MAnalysisBox box, EditorContext context) {
        // Contents are filled before the box is positioned relative to the context.
        MAnalysisBoxUpdater updater = new MAnalysisBoxUpdater(box);
        updater.updateContents();
        updater.setRelativePosition(context);
    }

}
