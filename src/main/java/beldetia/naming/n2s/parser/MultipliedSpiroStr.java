/*
 * Builds a spiro assembly from mul clones of one structure. The clones' molecules are fused into a
 * fresh molecule, then the atoms named by the locants are merged as spiro centres through
 * createConnection. Depending on the locant list type, either the simple locants are all merged
 * onto the first one, or each complex locant names a pair to merge; any other type throws.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.N2SRuntimeException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lexer.data.ComplexLocant;
import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.SimpleLocant;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Spiro expression made of multiple copies of the same structure,
 * joined at the given locants.
 */
public class MultipliedSpiroStr extends SpiroStr {

    protected Str structure;
    protected LocantList locants;

    public MultipliedSpiroStr(Str structure, int mul, LocantList complexLocants) {
        name = "spiro";
        this.structure = structure;
        this.structure.setParent(this);
        this.locants = complexLocants;
        structures = new ArrayList<>();
        for (int i = 0; i < mul; i++) {
            // The molecule is built from these clones; structure itself is not fused.
            structures.add(structure.cloneMe());
        }
    }

    @Override
    public Molecule createParentMolecule() {
        Molecule mol = Util.newMolecule();
        setMol(mol);
        if (locants.getLocantListType() == 12) {
            // One copy is fused per locant, so a list longer than mul makes structures.get throw
            // IndexOutOfBoundsException.
            for (int i = 0; i < locants.size(); i++) {
                mol.fuse(structures.get(i).getMolPublic());
            }
            connectWithSimpleLocant(mol);
        } else if (locants.getLocantListType() == 3) {
            // Fuses copies 0 through getMaxParent(locants), so at least that many clones plus one
            // must exist.
            for (int i = 0; i < RingUtil.getMaxParent(locants) + 1; i++) {
                mol.fuse(structures.get(i).getMolPublic());
            }
            connectWithComplexLocant(mol);
        } else {
            throw new N2SRuntimeException("Invalid numbering: " + locants);
        }
        return mol;
    }

    protected void connectWithComplexLocant(Molecule mol) {
        for (int i = 0; i < locants.size(); i++) {
            SimpleLocant first = ((ComplexLocant) locants.getLocant(i)).getFirstLocant();
            SimpleLocant second = ((ComplexLocant) locants.getLocant(i)).getSecondLocant();
            MolAtom atom1 = getAtom(first);
            MolAtom atom2 = getAtom(second);
            createConnection(mol, atom1, atom2);
        }
    }

    protected void connectWithSimpleLocant(Molecule mol) {
        SimpleLocant basiclocant = (SimpleLocant) locants.getLocant(0);
        // The prime count of the first locant picks the copy that holds the shared atom; a single
        // prime, for example, selects copy 1.
        Str basicStructure = structures.get(basiclocant.getPrimes());
        MolAtom basicatom = basicStructure.getAtom(noPrimes(basiclocant));
        for (int i = 1; i < locants.size(); i++) {
            SimpleLocant locant = (SimpleLocant) locants.getLocant(i);
            MolAtom atom = getAtom(locant);
            createConnection(mol,basicatom,atom);
            //Once the basic atom has been merged away, continue from the current atom.
            if (!mol.contains(basicatom))
                basicatom = atom;
        }
    }

    /**
     * Both connect paths merge through this protected hook, so a subclass can change how a pair is
     * joined.
     */
    protected void createConnection(Molecule mol, MolAtom basicatom, MolAtom atom) {
        mergeSpiroAtoms(atom, basicatom);
    }

}
