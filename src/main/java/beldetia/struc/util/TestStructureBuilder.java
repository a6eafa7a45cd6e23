/*
 * Builds small fixture structures for tests with static methods that share no state, using ring,
 * chain and single-atom builders that this class calls without qualification. One method makes a
 * four-atom molecule whose superatom sgroup covers only two atoms; the other fills a reaction
 * molecule with eight components spread over the indices 0, 1 and 2.
 */
package beldetia.struc.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.SuperatomSgroup;

public class TestStructureBuilder extends CoreStructureBuilder {

    /**
     * It creates a superatom sgroup in a new molecule.
     * Four atoms and three bonds are added to the document (not to the sgroup),
     * and only the first two atoms are set as part of the sgroup.
     * @return the created superatom sgroup
     */
    public static SuperatomSgroup createGroup() {
        Molecule mol = new Molecule();
        
        SuperatomSgroup superSg = new SuperatomSgroup(mol);
        
        MolAtom atom1 = new MolAtom(7);
        MolAtom atom2 = new MolAtom(6);
        MolAtom atom3 = new MolAtom(1);
        MolAtom atom4 = new MolAtom(8);
        mol.add(atom1);
        mol.add(atom2);
        mol.add(atom3);
        mol.add(atom4);
        
        MolBond bond12 = new MolBond(atom1, atom2);
        MolBond bond13 = new MolBond(atom1, atom3);
        MolBond bond42 = new MolBond(atom4, atom2);
        mol.add(bond12);
        mol.add(bond13);
        mol.add(bond42);

        // Only atom1 and atom2 join the sgroup, so bond12 lies inside it, while bond13 and bond42
        // each cross its boundary to an outside atom.
        mol.setSgroupParent(atom1, superSg, true);
        mol.setSgroupParent(atom2, superSg, true);
        
       
        return superSg;
    }
    
    /**
     * Each index receives several components: three go to 0, three to 1 and two to 2, with the
     * index 2 components added before those at index 1.
     */
    public static RxnMolecule createADefaultRxnMolecule() {
        RxnMolecule rxnMolecule = new RxnMolecule();
        
        Molecule reactant = createRingWithAtomNumbers(new int[] {6, 6, 6, 6, 6, 6}, false, false);
        rxnMolecule.addComponent(reactant, 0);
        
        Molecule agent = createCarbonChain(3);
        rxnMolecule.addComponent(agent, 0);
        
        Molecule agentLowerThanProducts = createSingleAtomMolecule(35);
        rxnMolecule.addComponent(agentLowerThanProducts, 0);
        
        Molecule productStartInRow1AndGoToRow2 = createSingleAtomMolecule(17);
        rxnMolecule.addComponent(productStartInRow1AndGoToRow2, 2);
        
        Molecule productAtRow2 = createCarbonChain(2);
        rxnMolecule.addComponent(productAtRow2, 2);
        
        // This second six-carbon ring differs from the first only in its first boolean flag.
        reactant = createRingWithAtomNumbers(new int[] {6, 6, 6, 6, 6, 6}, true, false);
        rxnMolecule.addComponent(reactant, 1);
        
        agent = createSingleAtomMolecule(7);
        rxnMolecule.addComponent(agent, 1);

        Molecule product = createCarbonChain(4);
        rxnMolecule.addComponent(product, 1);
        
        // The valence check runs once, after the last component is added, so it covers all eight.
        rxnMolecule.valenceCheck();
        return rxnMolecule;
    }
    
}
