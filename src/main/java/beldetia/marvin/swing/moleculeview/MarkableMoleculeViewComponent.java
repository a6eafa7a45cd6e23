/*
 * Marking and highlighting calls on this molecule view are passed to a MarkController, which is
 * linked back to the view from either side. Both setMarkController and the controller's setView
 * check the current link before calling the other, which keeps the two from calling each other
 * without end. Loading a molecule clears all marks through the controller. The controller reports
 * hovered and clicked atoms through changeProperty, which turns them into property change events.
 */
package beldetia.marvin.swing.moleculeview;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Depends on marking and highlighting atoms,
 * allowing the user to mark the atoms,
 * by the underlying MarkController.
 */
public class MarkableMoleculeViewComponent extends MoleculeViewComponent {
    
    /**
     * Created on first access by getMarkController when no controller has been set.
     */
    private MarkController markController;
       
    
    // -------------------------------------------------------------------------
    // Constructor(s)
    // -------------------------------------------------------------------------
    public MarkableMoleculeViewComponent() {
        super();
    }

    public MarkableMoleculeViewComponent(MolPainterCommon painterCommon){
        super(painterCommon);
    }
    
    public MarkableMoleculeViewComponent(MolPainterCommon painterCommon, MarkController markController) {
        this(painterCommon);
        this.setMarkController(markController);
    }

    public MarkableMoleculeViewComponent(MarkController markController) {
        this();
        this.setMarkController(markController);
    }

        
    // -------------------------------------------------------------------------
    // Common methods
    // -------------------------------------------------------------------------
    /**
     * Clones the molecule and loads the copy.
     */
    @Override
    public void setMolecule(Molecule newMol) {
    	// The controller writes atom map numbers into the loaded molecule's atoms, so loading a
    	// clone leaves the caller's molecule unchanged.
    	Molecule mol = newMol.cloneMoleculeWithDocument();
        this.setCopiedMolecule(mol);
    }

    /**
     * Loads the molecule by using its reference.
     *
     * @param newMol
     */
    public void setCopiedMolecule(Molecule newMol) {
    	super.setMolecule(newMol);
        // Resets highlights, color marks, number marks and the last hovered and clicked atoms; if
        // no controller was set, this creates the default one.
        this.getMarkController().clearAll();
    }
    
    public MarkController getMarkController() {
        if(this.markController == null) {
            // Default: highlighting off, no marking, and removal by index set only drops sets
            // equal to the given one.
            this.markController = new MarkController(false, MarkController.NO_ATOM_MARK, true);
            // Assigned before setView, so the controller's check finds itself already linked and
            // does not call back.
            this.markController.setView(this);
        }
        return markController;
    }

    public void setMarkController(MarkController markController) {
        // A null argument keeps the current controller.
        if(markController == null) {
            return;
        }
        this.markController = markController;
        if(this.markController.getView() != this) {
            this.markController.setView(this);
        }
    }

    public void changeProperty(final String name, final Integer oldValue, final Integer newValue) {
        // Fired later on the event dispatch thread. On a repeated click on the same atom the
        // controller passes a null old value, so clicking atom 3 twice still fires (null, 3) the
        // second time.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
			public void run() {
                MarkableMoleculeViewComponent.this.firePropertyChange(name, oldValue, newValue);
            }
        });
    }


    // -------------------------------------------------------------------------
    // Delegating MarkController methods
    // -------------------------------------------------------------------------
    public void clearAll() {
        // Every method below forwards to getMarkController(), so the first call creates the
        // default controller if none was set.
        this.getMarkController().clearAll();
    }

    public Map<Integer, Set<Integer>> convertColorMarksToNumberMarks() {
        // Returns null unless the mode is ATOM_MARK_CIRCLE and color marks exist; afterwards the
        // mode is ATOM_MARK_ATOM_MAP_NUMBER.
        return this.getMarkController().convertColorMarksToNumberMarks();
    }
    
    public Map<Color, Set<Integer>> convertNumberMarksToColorMarks(Collection<Color> avoidColors) {
    	// Returns null in number mode, without a molecule, or when no atom has a map number;
    	// otherwise the map numbers are cleared and become color marks.
    	return this.getMarkController().convertNumberMarksToColorMarks(avoidColors);
    }

    public int getAtomMarkMode() {
        return this.getMarkController().getAtomMarkMode();
    }

    public void setAtomMarkMode(int atomMarkMode) {
        // Values other than the three mode constants are ignored.
        this.getMarkController().setAtomMarkMode(atomMarkMode);
    }

    public void highlightAtoms(Set<Integer> atomIndexes, Color highlightColor) {
        this.getMarkController().highlightAtoms(atomIndexes, highlightColor);
    }

    public boolean isHighlightEnabled() {
        return this.getMarkController().isHighlightEnabled();
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.getMarkController().setHighlightEnabled(highlightEnabled);
    }

    public boolean isUnmarkAndUnhighlightEqualSetsOnly() {
        return this.getMarkController().isUnmarkAndUnhighlightEqualSetsOnly();
    }

    public void markAtoms(Set<Integer> atomIndexes, Color markColor) {
        this.getMarkController().markAtoms(atomIndexes, markColor);
    }

    public void markAtoms(Set<Integer> atomIndexes, int markIndex) {
        // Has an effect only in ATOM_MARK_ATOM_MAP_NUMBER mode.
        this.getMarkController().markAtoms(atomIndexes, markIndex);
    }

    public void removeColorMark(Color markColor) {
        this.getMarkController().removeColorMark(markColor);
    }

    public void removeColorMark(Set<Integer> atomIndexes) {
        this.getMarkController().removeColorMark(atomIndexes);
    }

    public void removeColorMarks() {
        this.getMarkController().removeColorMarks();
    }

    public void removeHighLight(Color highlightColor) {
        this.getMarkController().removeHighLight(highlightColor);
    }

    public void removeHighLight(Set<Integer> atomIndexes) {
        this.getMarkController().removeHighLight(atomIndexes);
    }

    public void removeHighLights() {
        this.getMarkController().removeHighLights();
    }

    public void removeNumberMark(int markIndex) {
        this.getMarkController().removeNumberMark(markIndex);
    }

    public void removeNumberMark(Set<Integer> atomIndexes) {
        this.getMarkController().removeNumberMark(atomIndexes);
    }

    public void removeNumberMarks() {
        // This clears every atom map number but, unlike the other removals, does not repaint the
        // view.
        this.getMarkController().removeNumberMarks();
    }
}
