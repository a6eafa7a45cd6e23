/*
 * Implements the epi bridge prefix. Its molecule is taken from its single substituent, and
 * connectToParent attaches one copy of it for each pair of parent atoms. Pairs come from complex
 * locants or from the locant list, and the atom count must be twice the multiplier, with -1
 * counting as 1. Each copy's first atom is bonded to both roots and loses a divalent singlet
 * radical. With a single bridge, a double bond between the two roots becomes single.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**Bridge prefix (epi) connecting pairs of atoms of the parent.
 */
public class BridgeStr extends Str {
    
    public int multiplier;

    public BridgeStr() {
        name = "epi";
    }
    
    @Override
    public Molecule getCompleteStructureClear() {
        throw new RuntimeException("Bridge cannot be the parent");
    }

    @Override
    public Molecule createParentMolecule() {
        // The substituent is removed from the list, so a second call returns null.
        if (substituents != null && substituents.size() == 1) {
            return substituents.remove(0).createParentMolecule();
        } else {
            return null;
        }
    }

    @Override
    public void connectToParent(Str parent) {
        MolAtom[] roots = getRoots(parent);
        if (multiplier == -1) {
            multiplier = 1;
        }
        // For example, a multiplier of 2 needs four roots, bridged as pairs 0-1 and 2-3.
        if (roots.length != multiplier * 2) {
            throw new RuntimeException("Epi: "+roots.length+" locants for "+multiplier+" multiplicity");
        } else {
            Molecule bridgeMbase = getMol();
            for (int i = 0; i < roots.length; i+=2) {
                // Each bridge gets a fresh clone so that bridges share no atoms; fuseCleared then
                // adds the clone into the parent molecule.
                Molecule bridgeM = bridgeMbase.clone();
                fuseCleared(parent.getMol(), bridgeM);
                // Atom 0 of the bridge molecule is the one bonded to both roots.
                MolAtom radical = bridgeM.getAtom(0);
                if (radical.getRadicalValue() == AtomProperty.Radical.DIVALENT_SINGLET) {
                    radical.setRadicalValue(AtomProperty.Radical.NO_RADICAL);
                }
                MolAtom root1 = roots[i];
                MolAtom root2 = roots[i+1];
                if (root1 == root2) {
                    throw new RuntimeException("Bridge targets same atom twice");
                }
                parent.addBond(root1, radical, 1, this);
                parent.addBond(root2, radical, 1, this);
                if (roots.length == 2) {
                    // A double bond between the bridged atoms becomes single
                    MolBond b = root1.getBondTo(root2);
                    if (b != null && b.getType() == 2) {
                        b.setType(1);
                    }
                }
            }
        }
    }

    private MolAtom[] getRoots(Str parent) {
        if (locantsBefore != null && locantsBefore.getLocantListType() == 3) {
            MolAtom[] res = new MolAtom[locantsBefore.size() * 2];
            int n = 0;
            for (Locant loc : locantsBefore.getLocantsList()) {
                ComplexLocant l = (ComplexLocant) loc;
                res[n++] = parent.getAtom(l.getFirstLocant());
                res[n++] = parent.getAtom(l.getSecondLocant());
            }
            return res;
        } else {
            return parent.getAllAtoms(locantsBefore, 2);
        }
    }

    @Override
    public boolean hasLocant(Locant l, boolean strictGreek) {
        return false;
    }
}
