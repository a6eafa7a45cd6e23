/*
 * Reconciles existing analysis boxes with the current molecules by their id property. Boxes whose
 * molecule id matches are refreshed, and boxes with no match are removed. Remaining molecules get
 * new boxes unless none remain or all of them are empty. Example: boxes for A (id1) and B (id2)
 * against molecules A' (id1) and C gives an updated A box, a removed B box and a new box for C.
 */
package beldetia.marvin.sketch.command.analysis;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAnalysisBox;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

import java.util.List;

/**
 * This command handles when the user adds/removes molecule contents after analysis boxes created.
 * In this case, analysis boxes have to be rearranged based on differences between molecule contents.
 */
public class UpdateAnalysisBoxCommand extends AbstractAnalysisBoxCommand {

    public UpdateAnalysisBoxCommand(String termSettings) {
        super(termSettings, null);
    }

    @Override
    public void execute(EditorContext context) {
        // A null context makes the command a no-op.
        if (context == null) {
            return;
        }
        List<Molecule> molecules = getMolecules(context);
        MDocument doc = context.getDocument();
        List<MAnalysisBox> boxes = getBoxes(doc);
        // If there are molecules but no boxes yet, nothing is created; this command only maintains
        // boxes that already exist. With no molecules and no boxes, the loop does nothing and the
        // empty check below returns.
        if (!molecules.isEmpty() && boxes.isEmpty()) {
            return;
        }
        for (MAnalysisBox box : boxes) {
            boolean found = findMolecule(box, molecules);
            if (found) {
                molecules.remove(box.getMolecule());
                //update box content and position
                updateContentAndPosition(box, context);
            } else {
                // Reached when the box's molecule is empty or its id matches no molecule in the
                // list.
                doc.removeObject(box); //if box without molecule -> remove
            }
        }
        // Returns when the list is empty or every remaining molecule is empty. Otherwise each
        // remaining molecule, including any empty ones, receives a new box.
        if (allMoleculesAreEmpty(molecules)) {
            return;
        }
        for (Molecule m : molecules) {
            //new molecule -> add box
            MAnalysisBox b = addBox(m, doc);
            updateContentAndPosition(b, context);
        }
    }

    private boolean findMolecule(MAnalysisBox box, List<Molecule> molecules) {
        return findMolecule(box.getMolecule(), molecules);
    }

    private boolean findMolecule(Molecule m, List<Molecule> molecules) {
        for (Molecule src : molecules) {
            // An empty box molecule never matches, so its box is always removed.
            if (!m.isEmpty() && equalsId(m, src)) {
                return true;
            }
        }
        return false;
    }

    private boolean equalsId(Molecule target, Molecule src) {
        String targetId = getId(target);
        // A box molecule without an id never matches, even when the other molecule also has no id.
        return targetId != null && targetId.equals(getId(src));
    }

    private String getId(Molecule m) {
        return (String) m.getPropertyObject(NonVisiblePropertyKey
                .GRAPHICAL_PROPERTY_MOLECULE_ID.toString());
    }

    private boolean allMoleculesAreEmpty(List<Molecule> molecules) {
        if (molecules.isEmpty()) {
            return true;
        }
        return molecules.stream().allMatch(Molecule::isEmpty);
    }
}
