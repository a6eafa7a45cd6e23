/*
 * Builds a preview bond from an existing atom toward the position a new atom would take while a
 * bond is being drawn. getBondFeedback returns null for 3D molecules, during 3D transforms, and
 * when BondDrawing does not allow drawing from the atom. Otherwise it places an atom of atomic
 * number 0 at the coordinates AtomActions computes from bondType and modifiers, copies the flags
 * of the first bond of the editor's piece, and centers the drawing of double bonds. The new atom
 * is put into a molecule of its own, which gets its own document.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.util.validation.BondDrawing;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

public class BondFeedback {
    private final MolEditor editor;
    private final int bondType;
    private final MolAtom atom;
    private final int modifiers;

    public BondFeedback(MolEditor editor, int bondType, MolAtom atom, int modifiers) {
        this.editor = editor;
        this.bondType = bondType;
        this.atom = atom;
        this.modifiers = modifiers;
    }

    public MolBond getBondFeedback() {
        if(editor.getMol().getDim() == 3 || editor.isTransform3D()) {
            return null;
        }
        if(!BondDrawing.isAllowedFrom(atom)) {
            return null;
        }
        final AtomActions action = new AtomActions(editor);
        DPoint3 feedbackAtomPos = action.getNewAtomCoordinates(atom, bondType, modifiers);
        MolAtom feedbackAtom = new MolAtom(0);
        feedbackAtom.setLocation(feedbackAtomPos);
        final MolBond bond = new MolBond(atom, feedbackAtom);
        // Flags come from bond 0 of the editor's piece, so that bond must exist; the bondType
        // field only influences where the feedback atom is placed.
        bond.setFlags(editor.getPiece().getBond(0).getFlags());
        if(bond.getBondType() == BondType.DOUBLE) {
            bond.putProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_BOND_ALIGNMENT.toString(),
                    DoubleBondAlignment.Value.ALIGN_CENTER.toString());
        }
        final Molecule mol = new Molecule();
        mol.add(feedbackAtom);
        // the feedback molecule gets its own document
        new MDocument(mol);
        return bond;
    }
}
