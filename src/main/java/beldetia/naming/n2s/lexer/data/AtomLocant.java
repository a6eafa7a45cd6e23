/*
 * Represents locants that name an element, optionally with a position number and primes, such as
 * N, N' or S1; the atomic number is kept in value. Instances come from the create factories, or
 * from a numeric locant combined with an element. getAtomHarder resolves a locant against a
 * structure. It first tries the numbered atom and its acyclic surroundings. When no number or
 * primes are given, it picks the one candidate atom of that element. Equality and hashing combine
 * the element, the index and both prime counts.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.NameToStructure;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.parser.ReplacementAtomStr;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**   Locant with an atom.
 */
public class AtomLocant extends Locant {

    /**
     * Shared constants for bare element locants. N_prime goes through create(0, 1, 'N'), so its
     * prime lands in indexPrimes and toString gives "N'".
     */
    public static final Locant N = create('N');
    public static final Locant O = create('O');
    public static final Locant P = create('P');
    public static final Locant S = create('S');
    public static final Locant B = create('B');
    public static final Locant N_prime = create(0, 1, 'N');

    public static AtomLocant create(char atom) {
        return create(0, atom);
    }
    public static AtomLocant create(int num, char atom) {
        return create(num, 0, atom);
    }
    public static AtomLocant create(int num, int primes, char atom) {
        return create(num, primes, atomCharacterToAtno(atom));
    }
    private static int atomCharacterToAtno(char atom) {
        return PeriodicSystem.findAtomicNumber(Character.toString(atom));
    }
    
    /**
     * The primes argument here becomes indexPrimes, which is printed after the number; the prime
     * count after the symbol stays 0.
     */
    public static AtomLocant create(int num, int primes, int atno){
        return new AtomLocant(num, 0, atno, primes);
    }

    /**
     * This variant sets both counts: primes are printed right after the symbol, and indexPrimes
     * after the number.
     */
    public static AtomLocant create(int num, char atom, int primes, int indexPrimes){
        return new AtomLocant(num, primes, atomCharacterToAtno(atom), indexPrimes);
    }

    /**
     * Both -1 and 0 mean no position number; toString and getAtomHarder treat only values above 0
     * as numbered.
     */
    protected int locantIndex = -1;
    int indexPrimes = 0;
    /**
     * Set by getAtomHarder when the numbered atom exists but nothing of this element is found near
     * it; getUnmatchedAtno then reports this element.
     */
    public boolean atomUnmatched;
    
    @Override
    public int getUnmatchedAtno() {
        if (atomUnmatched) {
            return getAtno();
        } else return super.getUnmatchedAtno();
    }

    private AtomLocant(int num, int primes, int atno, int indexPrimes){
        value = atno;
        this.locantIndex = num;
        setPrimes(primes);
        this.indexPrimes = indexPrimes;
        // Only factory-built instances set structureMatches in the shared NameToStructure state;
        // the public constructors leave it alone.
        NameToStructure.getState().structureMatches = true;
    }

    public AtomLocant(Locant l, char atom) {
        this(l, atomCharacterToAtno(atom));
    }

    /**
     * The number and its primes come from a numeric locant, so locant 2' with 'N' prints as N2'. A
     * non-positive value throws.
     */
    public AtomLocant(Locant l, int atno){
        value = atno;
        locantIndex = l.getSimpleValue();
        if(locantIndex <= 0){
            throw new RuntimeException("Invalid atom locant");
        }
        indexPrimes = l.primes;
    }

    public int getLocantIndex() {
        return locantIndex;
    }

    public void setLocantIndex(int locantIndex) {
        this.locantIndex = locantIndex;
    }

    /**Cannot overwrite locantIndex. In order to allow setting from list*/
    public boolean setLocantIndex(LocantList l) {
        return setLocantIndex(l.getSingleLocant());
    }
    
    private boolean setLocantIndex(Locant locant) {
        // The index is written only when it is exactly 0. An index of -1, a null locant or a
        // non-positive value all give false and change nothing.
        if(locantIndex != 0) {
            return false;
        }
        if (locant == null) {
            return false;
        }
        int value = locant.getSimpleValue();
        if(value <= 0){
            return false;
        }else{
            locantIndex = value;
            return true;
        }
    }

    public int getIndexPrimes() {
        return indexPrimes;
    }

    public void setIndexPrimes(int indexPrimes) {
        this.indexPrimes = indexPrimes;
    }

    @Override
    public String toString(){
        // For example, create(2, 'S', 1, 0) prints as S'2: symbol, then atom primes, then the
        // index if it is positive, then the index primes.
        String res = getAtomSymbol();
        for(int i = getPrimes(); --i >= 0;){
            res += "'";
        }
        if(locantIndex >0){
            res += Integer.toString(locantIndex);
        }
        for(int i = indexPrimes; --i >= 0;){
            res += "'";
        }
        return res;
    }

    public String getAtomSymbol() {
        return MolAtom.symbolOf(value);
    }

    @Override
    public boolean equals(Object o){
        if(!(o instanceof AtomLocant)){
            return false;
        }
        AtomLocant oo = (AtomLocant) o;
        return  getAtno() == oo.getAtno() &&
                locantIndex == oo.locantIndex &&
                getPrimes() == oo.getPrimes() &&
                indexPrimes == oo.indexPrimes;
    }

    @Override
    public int hashCode(){
        return Objects.hash(getAtno(), locantIndex, getPrimes(), indexPrimes);
    }

    @Override
    public StereoNumber toStereoNumber() {
        if (getAtno() == 16) { //Rare case, but, e.g, sulfoxides can have S configuration
            return new StereoNumber(16);
        }
        else return null;
    }

    @Override
    public int getValue() {
        // value holds an atomic number, not a position, so callers must use getAtno.
        throw new RuntimeException("use getAtno");
    }

    public int getAtno(){
        return value;
    }

    @Override
    public boolean isEquivalentToBeta() {
        // A boron locant (atomic number 5) is read as the greek beta; getAtom falls back to the
        // beta atom when the normal lookup fails.
        return getAtno() == 5;
    }

    @Override
    public boolean hasLocant(Str str, boolean strictGreek) {
        // A locant also counts as present when a replacement-atom substituent brings in the same
        // element.
        if (super.hasLocant(str, strictGreek)) {
            return true;
        } else if (str.hasSubstituents()) {
            for (Str sub: str.substituents) {
                if (sub instanceof ReplacementAtomStr) {
                    ReplacementAtomStr replacement = (ReplacementAtomStr) sub;
                    if (replacement.getAtno() == getAtno()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    @Override
    public MolAtom getAtom(Str str) {
        MolAtom res = super.getAtom(str);
        if (res == null && isEquivalentToBeta()) {
            res = str.getAtom(SimpleLocant.Beta);
        }
        return res;
    }

    @Override
    MolAtom getAtomHarder(Str str) {
        // Numbered path: the plain numeric locant, with the index primes, is looked up first. If
        // that atom is already this element it is returned. Otherwise a matching atom is searched
        // among its acyclic neighbours, then one bond further out. Failing both, the numbered atom
        // itself is returned with atomUnmatched set.
        if (getLocantIndex() > 0) {
            atomUnmatched = false;
            Locant base = new SimpleLocant(getLocantIndex(), indexPrimes);
            MolAtom res = str.getAtom(base);
            if (res != null) {
                if (res.getAtno() == getAtno()) {
                    return res;
                } else {
                    // Look for a matching atom among the neighbours of the numbered atom
                    for (MolAtom a: Util.nonCyclicNeighbours(res)) {
                        if (matches(a)) {
                            return a;
                        }
                    }
                    for (MolAtom a: Util.nonCyclicNeighbours(res)) {
                        for (MolAtom b: a.getLigands()) {
                            if (matches(b)) {
                                return b;
                            }
                        }
                    }
                    atomUnmatched = true;
                    return res;
                }
            }
        }

        //we should only search for element specific locants if we do not have any other locants
        if (getPrimes() == 0 && getLocantIndex() <= 0) {
            ArrayList<MolAtom> candidates = new ArrayList<>();
            for (MolAtom a: str.parentAtoms()) {
                if (a.getAtno() == getAtno() && str.canSubstitute(a, false)) {
                    candidates.add(a);
                }
            }
            // When the candidates are not all equivalent, ester-tagged oxygens are dropped, and a
            // result is used only if exactly one candidate remains. Equivalent candidates are
            // interchangeable, so the first one is taken.
            if (!Str.allEquivalent(str.getParentMol(), candidates)) {
                //to ensure that we don't choose a suffix oxygen
                for (Iterator<MolAtom> it = candidates.iterator(); it.hasNext();) {
                    MolAtom a = it.next();
                    if (a.getAtno() == 8 && Str.hasKeyword(a, "ester"))
                        it.remove();
                }
                if (candidates.size() != 1) {
                    candidates = null;
                }
            }
            if (candidates != null) {
                MolAtom res = candidates.get(0);
                // This applies only to a terminal S with a double bond. For a root carrying =S and
                // a single-bonded O with charge -1, the result is -S and =O, and the oxygen charge
                // is cleared; the sulfur is still returned.
                if (res.getAtno() == 16 && res.getBondCount() == 1 && res.getBond(0).getType() == 2) {
                    // Move the double bond from the sulfur to a singly bonded oxygen on the same atom
                    MolBond b1 = res.getBond(0);
                    MolAtom root = res.getLigand(0);
                    for (MolAtom other : root.getLigands()) {
                        int atno = other.getAtno();
                        if (atno == 8) {
                            MolBond b2 = root.getBondTo(other);
                            if(b2.getType() == 1) {
                                b1.setType(1);
                                b2.setType(2);
                                if (other.getCharge() == -1) {
                                    other.setCharge(0);
                                }
                                return res;
                            }
                        }
                    }
                }
                return res;
            }
        }
        return null;
    }

    private boolean matches(MolAtom a) {
        // A match needs the same element and at least one implicit hydrogen. With primes, the
        // atom's locant text must also contain the symbol followed by that many primes, such as
        // "N'" for one prime.
        if (a.getAtno() != getAtno()) {
            return false;
        } else if (Util.getImplicitHcount(a) == 0) {
            return false;
        }
        if (primes > 0) {
            String expectedLocant = getAtomSymbol();
            for (int i = primes; --i >= 0;) {
                expectedLocant += "'";
            }
            String locant = Str.getLocant(a);
            if (locant == null || !locant.contains(expectedLocant)) {
                return false;
            }
        }
        return true;
    }
}
