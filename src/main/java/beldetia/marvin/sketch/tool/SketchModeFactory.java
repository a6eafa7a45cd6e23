/*
 * Picks the sketch mode for a template molecule. When the molecule has no document, or only a
 * simple one, a single atom gives an atom mode, a single bond a bond mode and a chain a chain
 * mode. Every other case, including any molecule inside a richer document, gets a molecule mode
 * that wraps the molecule itself.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 * Stateless factory of SketchMode classes
 *
 */
public class SketchModeFactory {
    private SketchModeFactory() {
    }

    public static SketchMode create(Molecule mol, MolEditor editor, ToolOwner owner) {
        Molecule m = mol;
        MDocument doc = m.getDocument();
        boolean nodoc = doc == null ||
                doc.isSimpleMolecule();

        if (MoleculeDrawingUtil.isAtom(m) && nodoc) {
            if (MoleculeDrawingUtil.isSgroup(m)) {
                // A clone is contracted so that the caller's molecule keeps its S-groups as they
                // were, and the atom mode gets atom 0 of the contracted copy.
                m = m.clone();
                m.contractSgroups();
            }

            return new AtomSM(editor, owner, m.getAtom(0));
        } else if (MoleculeDrawingUtil.isBond(m) && nodoc) {
            return new BondSM(editor, owner, m.getBond(0));
        } else if (MoleculeDrawingUtil.isChain(m) && nodoc) {
            return new ChainSM(editor, owner, false);
        } else {
            return new MoleculeSM(editor, owner, m, null);
        }
    }

}
