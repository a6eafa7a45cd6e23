/*
 * Turns a chain token into its tert-branched form by rewriting its SMILES so that the first carbon
 * carries two extra methyl groups.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.lexer.data.Str;
import beldetia.naming.n2s.lexer.data.StructureToken;
import beldetia.naming.util.TextUtils;
import beldetia.struc.Molecule;

public class TertChainStr extends StructureToken {

    public static Str create(Str chain) {
        String smiles;
        if (chain.is("oct")) {
            smiles = "C(C)(C)CC(C)(C)C |$defaultRadical$|";
        } else {
            // The first three characters of the value are replaced by "C(C)(C)", and any existing
            // " |$" label block is cut off before the new labels are appended.
            String end = chain.getValue().substring(3);
            end = TextUtils.removeStartingFrom(end, " |$");
            smiles = "C(C)(C)" + end + " |$defaultRadical;beta,defCon$|";
        }
        chain.setValue(smiles);
        return chain;
    }

    private TertChainStr(String name, String struc) {
        super("tert" + name, makeTert(struc, name));
    }

    private static String makeTert(String struc, String name) {
        return "C(C)(C)" + struc.substring(3);
    }

    /**
     * Labels atom index 3 of the built molecule with the "beta" locant.
     */
    @Override
    public Molecule createParentMolecule() {
        Molecule res = super.createParentMolecule();
        this.addLocant(res.getAtom(3), "beta");
        return res;
    }
}
