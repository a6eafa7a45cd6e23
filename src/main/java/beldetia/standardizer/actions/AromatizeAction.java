package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Molecule;

/**
 * Aromatizes the molecule with the method of its type.
 */
public class AromatizeAction extends AbstractStandardizerAction {

    /**
     * The aromatization methods; the code is the name of the matching search aromatization method.
     */
    public enum Type {
        /**
         * Each constant carries the MoleculeGraph aromatization constant that standardize passes
         * to the molecule.
         */
        BASIC(MoleculeGraph.AROM_BASIC),
        GENERAL(MoleculeGraph.AROM_GENERAL),
        LOOSE(MoleculeGraph.AROM_LOOSE);

        private final int method;

        Type(int method) {
            this.method = method;
        }

        /**
         * The code is the constant name in upper case, such as GENERAL; the reader also accepts
         * the lowercase name or its first letter.
         */
        public String getCode() {
            return name();
        }

        public int getMethod() {
            return method;
        }
    }

    private final Type type;

    public AromatizeAction(String id, Type type) {
        super(id);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public void standardize(Molecule molecule) {
        molecule.aromatize(type.getMethod());
    }
}
