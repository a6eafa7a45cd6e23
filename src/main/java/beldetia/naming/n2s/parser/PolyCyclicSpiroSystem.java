/*
 * Joins several ring components into one spiro molecule. Each component's complete structure is
 * fused into a single molecule, and then, for each locant list, the named atom pairs are merged
 * into shared spiro atoms. Each locant list describes one spiro junction, in order, and holds
 * either pairs of primed simple locants or complex locants. getAtom redirects a locant that names
 * the second atom of a merged pair to its partner, so later lookups agree with the merge.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.Ambiguity;
import beldetia.naming.n2s.N2SRuntimeException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lexer.data.ComplexLocant;
import beldetia.naming.n2s.lexer.data.Locant;
import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.SimpleLocant;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.naming.n2s.lexer.data.Token;
import beldetia.naming.s2n.Chem;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class PolyCyclicSpiroSystem extends SpiroStr {
    /**
     * One locant list per spiro junction, in junction order; a list's index is the fallback
     * component number when primes are missing.
     */
    private final List<LocantList> allLocants;

    public PolyCyclicSpiroSystem(ArrayList<Str> strucList, List<LocantList> complexLocants) {
        name = "Spiro";
        structures = strucList;
        setParent(structures);
        allLocants = complexLocants;
    }

    protected ArrayList<Molecule> moleculeList = new ArrayList<>();

    public ArrayList<Str> getAllStructures() {
        return structures;
    }

    @Override
    public Molecule createParentMolecule() {
        Molecule mol = Util.newMolecule();
        setMol(mol);
        // Rebuilt on every call so a repeated run does not keep molecules from an earlier one.
        moleculeList = new ArrayList<>();
        for (int i = 0; i < structures.size(); i++) {
            moleculeList.add((structures.get(i)).getCompleteStructure());
        }
        for (int i = 0; i < structures.size(); i++) {
            mol.fuse(moleculeList.get(i));
        }
        // Starts at -1 so the first junction is numbered 0; it also serves as a component index
        // below.
        int spiroAtomNumber = -1;
        for (LocantList locants : allLocants) {
            spiroAtomNumber++;
            // Type 12: each even position holds a locant in one component and the next odd
            // position the matching atom in another, the component being chosen by the locant's
            // number of primes.
            if (locants.getLocantListType() == 12) {
                for (int i = 0; i < locants.size(); i += 2) {
                    SimpleLocant locant = (SimpleLocant) locants.getLocant(i);
                    int primes1 = locant.getPrimes();
                    for (; ; ) {
                        // Primes are inferred only from the second junction on: an unprimed first
                        // locant whose atom in component 0 has no hydrogens is read in component
                        // spiroAtomNumber instead, e.g. junction 1 with locant 1 reads component
                        // 1, and the retry then exits because primes1 is no longer 0.
                        if (primes1 == 0 && spiroAtomNumber > 0) {
                            MolAtom atom1 = (structures.get(primes1)).getAtom(noPrimes(locant));
                            if (Chem.getHCount(atom1) == 0) {
                                if (!Ambiguity.missingSpiroAtomPrimes.allow()) {
                                    throw new RuntimeException("Missing primes in locant for spiro atom " + (spiroAtomNumber + 1));
                                }
                                primes1 = spiroAtomNumber;
                                continue;
                            }
                        }
                        break;
                    }
                    MolAtom atom1 = (structures.get(primes1)).getAtom(noPrimes(locant));
                    locant = (SimpleLocant) locants.getLocant(i + 1);
                    MolAtom atom2 = (structures.get(locant.getPrimes())).getAtom(noPrimes(locant));
                    mergeSpiroAtoms(atom2, atom1);
                }
            } else if (locants.getLocantListType() == 3) {
                // Type 3: each complex locant carries both atoms, looked up through this class's
                // getAtom so the pair redirects apply.
                for (int i = 0; i < locants.size(); i++) {
                    SimpleLocant first = ((ComplexLocant) locants.getLocant(i)).getFirstLocant();
                    SimpleLocant second = ((ComplexLocant) locants.getLocant(i)).getSecondLocant();
                    MolAtom atom1 = getAtom(first);
                    MolAtom atom2 = getAtom(second);
                    mergeSpiroAtoms(atom2, atom1);
                }
            } else {
                throw new N2SRuntimeException("Invalid numbering: " + locants);
            }
        }
        return mol;
    }


    @Override
    public MolAtom getAtom(Locant l, boolean strictGreek, boolean testing, Token forPart) {
        // Only type-12 lists are checked; a locant equal to the second locant of a pair resolves
        // through that pair's first locant, which may be redirected again.
        for (LocantList locants : allLocants) {
            if (locants.getLocantListType() == 12) {
                for (int i = 0; i < locants.size(); i += 2) {
                    SimpleLocant second = (SimpleLocant) locants.getLocant(i + 1);
                    if (second.equals(l)) {
                        Locant first = locants.getLocant(i);
                        return getAtom(first, strictGreek, testing, forPart);
                    }
                }
            }
        }
        return super.getAtom(l, strictGreek, testing, forPart);
    }

    //****************************************** PRIVATE *********************************************
    //************************************************************************************************

    private void setParent(ArrayList<Str> strucList) {
        for (int i = 0; i < strucList.size(); i++) {
            (strucList.get(i)).setParent(this);
        }
    }
}
