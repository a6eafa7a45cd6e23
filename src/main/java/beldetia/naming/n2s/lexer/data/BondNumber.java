/*
 * A locant made of a first numeric locant and an optional second one, printed in parentheses as in
 * 1(6). Reads and writes of the value go to the first locant. Equality, hashing and presence
 * checks use both locants, and a missing second locant is ignored.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.Ambiguity;
import beldetia.struc.MolAtom;

import java.util.Objects;

public class BondNumber extends Locant {

    private SimpleLocant firstLocant;
    private SimpleLocant secondLocant;

    public BondNumber(SimpleLocant firstLocant) {
        this.firstLocant = firstLocant;
        this.secondLocant = null;
    }
    public BondNumber(SimpleLocant firstLocant, SimpleLocant secondLocant) {
        this.firstLocant = firstLocant;
        this.secondLocant = secondLocant;
    }

    public SimpleLocant getFirstLocant() {
        return firstLocant;
    }

    public void setFirstLocant(int value, int parent) {
        // A new SimpleLocant replaces the field rather than changing the old object, so other
        // holders of the previous locant are not affected.
        firstLocant = new SimpleLocant(value, parent);
    }

    public SimpleLocant getSecondLocant() {
        return secondLocant;
    }

    public void setSecondLocant(int value, int parent) {
        secondLocant = new SimpleLocant(value, parent);
    }

    @Override
    public int getValue() {
        return firstLocant.getValue();
    }
    
    @Override
    public void setValue(int value) {
        firstLocant.setValue(value);
    }

    @Override
    public String toString(){
        // For example, first "1" and second "6" print as "1(6)"; without a second locant only "1"
        // is printed.
        String val = firstLocant.toString();
        if(secondLocant != null){
             val += "(" + secondLocant.toString() + ")";
        }
        return val;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof BondNumber)){
            return false;
        }
        BondNumber oo = (BondNumber) o;
        // Objects.equals lets two single-locant numbers (second null) compare equal.
        return firstLocant.equals(oo.firstLocant) && Objects.equals(secondLocant, oo.secondLocant);
    }

    @Override
    public int hashCode() {
        return Objects.hash(firstLocant, secondLocant);
    }

    @Override
    public boolean hasLocant(Str str, boolean strictGreek) {
        // The second locant is only checked when present.
        return getFirstLocant().hasLocant(str, strictGreek) && (getSecondLocant() == null || getSecondLocant().hasLocant(str, strictGreek));
    }

    @Override
    public MolAtom getAtom(Str str) {
        // When alternate locants are allowed, the atom comes from the first locant alone;
        // otherwise the general Locant lookup runs.
        if (Ambiguity.alternateLocant.allow()) {
            return getFirstLocant().getAtom(str);//If parsing could not figure out the 2nd locant (alternate)
        } else {
            return super.getAtom(str);
        }
    }
}
