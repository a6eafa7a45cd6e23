/*
 * Builds a three-ring fused parent from a fixed SMILES whose label block gives each atom its
 * locant, then in generate sets the atoms at locants 5 and 10 to the two stored heteroatoms before
 * the inherited generation runs. create uses the single heteroatom for both positions when no
 * second one is given.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.lexer.data.SimpleLocant;
import beldetia.naming.n2s.lexer.data.StructureToken;

public class PhenoIneStr extends StructureToken {

    private final HeteroAtomStr atom1;
    private final HeteroAtomStr atom2;
    private static final String BASICSMILES = "c1c2ccccc2cc3ccccc13 |$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|";

    public static PhenoIneStr create(HeteroAtomStr atom1, HeteroAtomStr atom2) {
        if(atom2 == null){
            return new PhenoIneStr("PhenoIneStr("+atom1+")", atom1, atom1);
        }
        return new PhenoIneStr("PhenoIneStr("+atom1+","+atom2+")", atom1, atom2);
    }

    private PhenoIneStr(String name, HeteroAtomStr atom1, HeteroAtomStr atom2) {
        super(name, BASICSMILES);
        // When atom2 has atomic number 7 and atom1 has 15 or 33, the pair is swapped so the
        // number-7 atom lands at locant 5.
        if(atom2.getAtno() == 7 && (atom1.getAtno() == 15 || atom1.getAtno() == 33)){
            this.atom1 = atom2;
            this.atom2 = atom1;
        }
        else{
            this.atom1 = atom1;
            this.atom2 = atom2;
        }
    }

    @Override
    public void generate() {
        changeAtom(getAtom(new SimpleLocant(5)), atom1.getAtno());
        changeAtom(getAtom(new SimpleLocant(10)), atom2.getAtno());
        super.generate();
    }
}
