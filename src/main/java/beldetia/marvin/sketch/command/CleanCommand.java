/*
 * Cleans or fixes the layout of the editor's molecule and hands the result to a
 * SketchCommandWorker. call works on the molecule from cloneMoleculeWithDocument. It fixes with
 * Fixer2D when fixing is allowed and the molecule qualifies; otherwise it cleans, and in 2D it
 * tries a partial clean of the selection, then a template-based clean, then a full clean. Either
 * path passes the molecule to setMolAfterClean on the Swing event thread, and call then fixes any
 * reaction and historizes.
 */
package beldetia.marvin.sketch.command;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.clean.fixers.Fixer2D;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.swing.actions.structure.parameters.CleanCommandParameters;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AminoAcidSgroup;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.swing.SwingUtilities;

public class CleanCommand extends DefaultCallableSketchCommand {

    /**
     * Supplies the clean dimension, option string, settings, progress monitor, template handler
     * and fixable flag.
     */
    private final CleanCommandParameters parameters;
    /**
     * The one worker returned by every call; setMolAfterClean stores the result molecule in it and
     * calls resetTool and setDocumentEdited on it.
     */
    private final SketchCommandWorker worker;
    /**
     * Forwarded to ReactionEditUtils.fixReaction once the molecule has been cleaned or fixed.
     */
    private final boolean automaticReactionCalculation;

    public CleanCommand(CleanCommandParameters parameters, boolean automaticReactionCalculation) {
        this.worker = new SketchCommandWorker();
        this.parameters = parameters;
        this.automaticReactionCalculation = automaticReactionCalculation;
        disableHistorization();
    }

    @Override
    public SketchCommandWorker call(EditorContext context) {
        Molecule mol = context.getContainedMolecule().cloneMoleculeWithDocument();
        // Fixing needs a 2D request, the fixable flag and agreement from
        // isMoleculeFixableInsteadOfClean; every other case, including every 3D clean, goes to
        // cleanStructure.
        if (parameters.isFixable() && parameters.getCleanDim() == 2 && isMoleculeFixableInsteadOfClean(mol, context)) {
            fixStructure(mol);
        } else {
            cleanStructure(mol, context);
        }
        // The requested dimension is recorded on the worker whichever path ran.
        worker.setCleanDim(parameters.getCleanDim());

        ReactionEditUtils.fixReaction(mol, automaticReactionCalculation, context.getEditor());

        doHistorize(context);
        return worker;
    }

    private void cleanStructure(Molecule mol, EditorContext context) {
        if (parameters.getCleanDim() == 2) {
            // With the clean-H setting on, "H" is appended, so options "abc" become "abcH"; the 3D
            // branch never adds it.
            String options = parameters.getSettings().isCleanHOptionEnabled() ? parameters.getCleanOpts() + "H" : parameters.getCleanOpts();
            // Short-circuit order: a successful partial clean skips templates, and a successful
            // template clean skips the full clean; the whole molecule is cleaned only when both
            // return false.
            if (!partialClean(mol, options, context) && !templateBasedClean(mol, options)) {
                Cleaner.clean(mol, 2, options, parameters.getProgressMonitor());
            }
        } else {
            Cleaner.clean(mol, parameters.getCleanDim(), parameters.getCleanOpts(), parameters.getProgressMonitor());
        }

        // Reaction properties are refreshed after coordinates change.
        if (RxnMolecule.getReaction(mol) != null) {
            RxnMolecule.getReaction(mol).fixProperties();
        }
        // On the event dispatch thread the worker is updated at once; elsewhere the update is
        // queued with invokeLater, so call may return before the molecule is set.
        if (SwingUtilities.isEventDispatchThread()) {
            setCleanedMolecule(mol);
        } else {
            SwingUtilities.invokeLater(() -> setCleanedMolecule(mol));
        }
    }

    private void setCleanedMolecule(Molecule mol) {
        setMolAfterClean(mol);
    }

    /**
     * Returns true only if a partial clean ran and succeeded; an empty selection or one covering
     * every atom returns false so the caller falls back. Unselected atoms become fixed indices in
     * the document's graph union; e.g. 10 atoms with 3 selected give a 7-element array of the
     * unselected positions.
     */
    public static boolean partialClean(Molecule mol, String cleanOptions, EditorContext context) {
        MoleculeGraph origMol = context.getDocument().getMainMoleculeGraph().getGraphUnion();
        MoleculeGraph selectedPart = context.getSelection().getMainMoleculeGraph();
        if (!selectedPart.isEmpty() && selectedPart.getAtomCount() != origMol.getAtomCount()) {
            int[] fixed = new int[origMol.getAtomCount() - selectedPart.getAtomCount()];
            int j = 0;
            for (int i = 0; i < origMol.getAtomCount(); i++) {
                if (selectedPart.indexOf(origMol.getAtom(i)) == -1) {
                    fixed[j++] = i;
                }
            }
            // Atom parities are written into atom flags before partialCleanWithStereo runs.
            calculateAllAtomParities(mol, selectedPart);
            return Cleaner.partialCleanWithStereo(mol, 2, fixed, cleanOptions);
        }
        return false;
    }

    /**
     * Walks depth-first from each neighbour of every selected atom. One shared visited set means
     * each reached atom is handled once, and mol's parity at that atom's index is written into the
     * flags of mol's atom at the same index. This relies on an atom's index in its own parent
     * matching its index in mol.
     */
    private static void calculateAllAtomParities(Molecule mol, MoleculeGraph selectedPart) {
        Stack<MolAtom> stack = new Stack<>();
        Set<MolAtom> visited = new HashSet<>();
        for (MolAtom x : selectedPart.getAtomArray()) {
            for (MolAtom y : x.getLigands()) {
                if (!visited.contains(y)) {
                    visited.add(y);
                    stack.push(y);
                }
                while (!stack.empty()) {
                    MolAtom z = stack.pop();
                    int idx = z.getParent().indexOf(z);
                    MolAtom a = mol.getAtom(idx);
                    int p = mol.getParity(idx);
                    a.setFlags(p, 7);
                    for (MolAtom l : z.getLigands()) {
                        if (!visited.contains(l)) {
                            visited.add(l);
                            stack.push(l);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null or empty template array returns false without calling the cleaner.
     */
    private boolean templateBasedClean(Molecule mol, String cleanOptions) {
        Molecule[] clean2DTemplates = parameters.getTemplateHandler().getClean2DTemplates();
        if (clean2DTemplates != null && clean2DTemplates.length > 0) {
            return Cleaner.partialClean(mol, clean2DTemplates, cleanOptions);
        }
        return false;
    }

    private void fixStructure(Molecule mol) {
        Fixer2D.fixStructure(mol);
        if (SwingUtilities.isEventDispatchThread()) {
            setFixedMolecule(mol);
        } else {
            SwingUtilities.invokeLater(() -> setFixedMolecule(mol));
        }
    }

    private void setFixedMolecule(Molecule m) {
        setMolAfterClean(m);
    }

    /**
     * A null input becomes an empty Molecule, and a molecule without a document gets a new
     * MDocument built around it before it reaches the worker.
     */
    private void setMolAfterClean(Molecule molecule) {
        Molecule mol = molecule;
        if (mol == null) {
            mol = new Molecule();
        }
        if (mol.getDocument() == null) {
            new MDocument(mol);
        }
        worker.setMolecule(mol);
        worker.resetTool();
        worker.setDocumentEdited();
    }

    /**
     * True only when there is no partial selection, the options are default or empty with clean-H
     * off, the molecule and the target are both 2D, and the molecule has no R-group definitions
     * and no amino acid Sgroups.
     */
    private boolean isMoleculeFixableInsteadOfClean(Molecule mol, EditorContext context) {
        boolean isOnlySomePartsOfMoleculeIsSelected = isOnlySomePartsOfMoleculeIsSelected(context);
        boolean isThereAnyCleanOption = isAnyCleanOptionIsSet();
        boolean is2dMolShouldBeCleanedIn2D = is2DMolShouldBeCleanedIn2D(mol);
        boolean moleculeDoesNotHavAnyRGroupDefinitions = moleculeDoesNotHaveAnyRGroupDefinitions(mol);
        boolean isThereAminoAcids = containsAnyAminoAcids(mol);

        return !isOnlySomePartsOfMoleculeIsSelected
                && !isThereAnyCleanOption
                && is2dMolShouldBeCleanedIn2D
                && moleculeDoesNotHavAnyRGroupDefinitions
                && !isThereAminoAcids;
    }

    private boolean isOnlySomePartsOfMoleculeIsSelected(EditorContext context) {
        // A selection that covers everything, or no selection at all, counts as the whole
        // molecule.
        return context.hasSelection() && !context.isAllSelected();
    }

    private boolean isAnyCleanOptionIsSet() {
        UserSettings settings = parameters.getSettings();
        String cleanOpts = parameters.getCleanOpts();
        String defaultCleanOpts = settings.asProperties("default").getProperty("clean2dOpts");
        // Empty options count as unset even though they differ from the default string.
        boolean areCleanOptionsDifferentFromDefaultOptions = !defaultCleanOpts.equals(cleanOpts) && !"".equals(cleanOpts);
        return areCleanOptionsDifferentFromDefaultOptions || settings.isCleanHOptionEnabled();
    }

    private boolean is2DMolShouldBeCleanedIn2D(Molecule mol) {
        return mol.getDim() == 2 && parameters.getCleanDim() == 2;
    }

    private boolean moleculeDoesNotHaveAnyRGroupDefinitions(Molecule mol) {
        // Molecules that do not implement RgMoleculeGraphIface count as having no R-group
        // definitions.
        if (mol instanceof RgMoleculeGraphIface) {
            RgMoleculeGraphIface rg = (RgMoleculeGraphIface) mol;
            return rg.getRgroupCount() == 0;
        }
        return true;
    }

    private boolean containsAnyAminoAcids(Molecule mol) {
        // Stops at the first AminoAcidSgroup; a molecule with zero Sgroups gives false.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof AminoAcidSgroup) {
                return true;
            }
        }
        return false;
    }

}
