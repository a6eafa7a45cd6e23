/*
 * Builds an acid anhydride from one acid substituent by taking over the acid's molecule and
 * joining its oxygens tagged "ester". When there are two tagged oxygens they are merged. When
 * there is one, it is marked with a pivot key, the molecule is fused with its own clone, and the
 * clone's marked atom is merged with the original, giving a symmetric anhydride.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**Anhydrides.
 * <p>
 * Anhydro is implemented differently.
 */
public class Anhyride extends Str {

    public Anhyride(){
        name = "anhydride";
    }

    @Override
    public Molecule createParentMolecule() {
        return Util.newMolecule();
    }

    @Override
    public void generate(){
        // Exactly one substituent and no suffixes are required. substituents is then nulled
        // because the acid's molecule becomes this token's own.
        if(substituents.size() !=1){
            throw new RuntimeException();
        }
        if(suffixCount() != 0){
            throw new RuntimeException("Suffix to anhydride");
        }
        Str acid = substituents.get(0);
        substituents = null;
        Molecule acidM = acid.getMol();
        setMol(acidM);
        acid.getLocantMap();
        MolAtom o1 = null;
        MolAtom o2 = null;
        // Collects at most two ester-tagged atoms in array order; a third one throws.
        for(MolAtom a : acidM.getAtomArray()){
            if(hasKeyword(a,"ester")){
                if(o1 == null){
                    o1 = a;
                } else if(o2 == null){
                    o2 = a;
                } else {
                    throw new RuntimeException("Too many acids in anhydride");
                }
            }
        }
        if (o2 != null) {
            mergeAtoms(o1, o2);
        } else {
            // Single acid: join it with a copy of itself
            String key = "anhydride pivot";
            addLocant(o1, key);
            acidM.fuse(acidM.clone());
            // After the fuse, the pivot-tagged atom other than o1 is the copy's oxygen; only the
            // first such atom is merged.
            for(MolAtom a : acidM.getAtomArray()){
                if(hasKeyword(a,key) && a != o1){
                    mergeAtoms(a, o1);
                    break;
                }
            }
        }
    }

}
