/*
 * Applies the transform from getTransform, which is the identity here, to the selection, or to the
 * whole document when nothing is selected. The pivot is either each fragment's own center or a
 * single structure join atom. The command code is only stored and returned by getCommand.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.util.List;

public class DefaultTransformationCommand extends DefaultRunnableSketchCommand {

    private int cmd = 0;

    /**
     * Marks the transformation as non-chemical for historizing; the no-argument constructor leaves
     * isChemicalChange as it is.
     */
    public DefaultTransformationCommand(int cmd) {
        this.isChemicalChange = false;
        this.cmd = cmd;
    }

    public DefaultTransformationCommand() {

    }

    public CTransform3D getTransform() {
        return new CTransform3D();
    }

    public int getCommand() {
        return cmd;
    }

    @Override
    public void execute(EditorContext context) {
        MDocument doc = context.getDocument();
        if (!context.getSelection().isEmpty()) {
            doc = context.getSelection();
        }
        if (!doc.isEmpty()) {
            CTransform3D t = new CTransform3D();
            MoleculeGraph molg = doc.getMainMoleculeGraph();
            MoleculeGraph umol = molg.getGraphUnion();
            CTransform3D flip = getTransform();

            List<MolAtom> atoms = MoleculeRelatedUtilities.getStructureJoinAtoms(doc);
            final int na = atoms.size();
            // With zero or several join atoms, each fragment turns about its own center; with
            // exactly one join atom, the whole document turns about that atom.
            if (na != 1) {
                int fragC = umol.getFragCount(1);

                for (int i = 0; i < fragC; i++) {
                    MoleculeGraph frag = new SelectionMolecule();
                    umol.findFragById(i, 1, frag);

                    // Translate fragment into origin before flip
                    DPoint3 o = frag.calcCenter();
                    // t is reused across fragments, so it is reset before each new translation.
                    t.setIdentity();
                    t.setTranslation(-o.x, -o.y, -o.z);

                    // Combine flip and translation
                    CTransform3D flipi = new CTransform3D();
                    flipi.set(flip);
                    flipi.setTranslation(o);
                    // flipi becomes T(o)·flip·T(-o): e.g. mirroring x about center (2,1,0) sends
                    // (3,1,0) to (1,0,0), then (-1,0,0), then back to (1,1,0).
                    flipi.mul(t);

                    frag.transform(flipi);
                }
            } else {
                // Translate to origin before flip
                DPoint3 o = atoms.get(0).getLocation();
                t.setTranslation(-o.x, -o.y, -o.z);

                // Combine flip and translation
                flip.setTranslation(o);
                // flip itself is changed here; getTransform supplies a new one on each execute in
                // this class.
                flip.mul(t);

                doc.transform(flip);
            }
            context.doHistorize(isChemicalChange);
        }
    }

}
