package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.LeavingGroupAtom;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects the R-group attachment point information of a molecule's atoms
 * and removes the attachment point ligand atoms from the molecule.
 */
public class AttachmentConverter {
    private ArrayList<MolAtom> atomListForMultipleAttachment;
    private ArrayList<MolAtom> atomListForSimpleAttachment;
    private HashMap<MolAtom,Integer> attachmentValues;
    private HashMap<MolAtom,ArrayList<Integer>> attachmentOrderList;
    
    /**
     * Create a new <code>AttachmentConverter</code> instance.
     * 
     * @param mol the molecule whose attachment point ligand atoms will be
     * removed
     */
    public AttachmentConverter(Molecule mol) {
    	atomListForMultipleAttachment = new ArrayList<MolAtom>();
    	atomListForSimpleAttachment = new ArrayList<MolAtom>();
    	attachmentValues = new HashMap<MolAtom,Integer>();
    	
        // Find simple attachment points and store values
        convertAPOInformation(mol, atomListForSimpleAttachment, attachmentValues);

        // Find multiple attachment points and store values
        attachmentOrderList = new HashMap<MolAtom,ArrayList<Integer>>();
        // Runs after the simple pass, so both passes read the same, not yet changed atom array;
        // the returned ligands are removed next.
        ArrayList<MolAtom> multipleAttachmentPoints = calculateAPOInformation(mol, atomListForMultipleAttachment, attachmentOrderList);

        // Remove multiple attachments from the tree
        removeMultipleAttachmentPoints(mol, multipleAttachmentPoints);
    }
    
    /**
     * Gets an <code>AttachmentConverter</code> instance's multiple attachment
     * points atom list
     * 
     * @return multiple attachment points atom list
     */
    public ArrayList<MolAtom> getAtomListForMultipleAttachment() {
    	return atomListForMultipleAttachment;
    }
    
    /**
     * Gets an <code>AttachmentConverter</code> instance's simple attachment
     * points atom list
     *  
     * @return simple attachment points atom list
     */
    public ArrayList<MolAtom> getAtomListForSimpleAttachment() {
    	return atomListForSimpleAttachment;
    }
    
    /**
     * Get APO value of an atom
     *  
     * @param atom the <code>MolAtom</code> whose APO value wanted to be
     * inquired
     * @return atom's APO value
     */
    public int getOrderValue(MolAtom atom) {
    	// Throws NullPointerException for an atom with no simple attachment value, because the map
    	// then holds no entry to unbox.
    	return attachmentValues.get(atom).intValue();
    }
    
    /**
     * Get APO order value of an atom
     * 
     * @param atom the <code>MolAtom</code> whose APO order value is wanted
     * to be inquired
     * @return atom's APO order values, or null when this is not an attachment point
     */
    public ArrayList<Integer> getOrderValues(MolAtom atom) {
    	// The list holds one order per atom number 138 ligand, in bond order, so an atom can hold
    	// the same order more than once.
    	return attachmentOrderList.get(atom);
    }
    
    // Look for r-group attachment points and store their values
    private ArrayList<MolAtom> convertAPOInformation(Molecule mol, ArrayList<MolAtom> atomList, HashMap<MolAtom,Integer> attachmentValues) {
    	ArrayList<MolAtom> attList = new ArrayList<MolAtom>();
        MolAtom[] atoms = mol.getAtomArray();
        for (MolAtom atom : atoms) {
        	ArrayList<MolAtom> ligands = new ArrayList<MolAtom>();
            int value = getRgroupAttachmentPoint(atom, ligands);
            if(value>0) {
            	attachmentValues.put(atom, value);
            	atomList.add(atom);
            }
            attList.addAll(ligands);
        }
        return attList;
    }

    // Remove the given attachment point atoms from their parent molecules
    private void removeMultipleAttachmentPoints(Molecule mol, ArrayList<MolAtom> atoms) {
        for (MolAtom atom : atoms) {
            // Uses the atom's own parent graph, which may differ from the molecule passed in.
            removeLeavingAtom(atom.getParent(), atom);
        }
    }
    
    // If removing the atom does not change the atom count, the last atom is removed as a leaving group atom
    private void removeLeavingAtom(MoleculeGraph mol, MolAtom atom) {
        int atomCount = mol.getAtomCount();
        mol.removeAtom(atom);
        // An unchanged atom count means the call removed nothing. The last atom is then taken as a
        // leaving group atom and removed, and a ClassCastException follows if it is of another
        // type.
        if(mol.getAtomCount() == atomCount && atomCount > 0) {
            LeavingGroupAtom leavingAtom = (LeavingGroupAtom)mol.getAtom(atomCount-1);
            mol.removeAtom(leavingAtom);
        }
    }
    
    // Look for calculational r-group attachment points and return the relevant APOs
    private ArrayList<MolAtom> calculateAPOInformation(Molecule mol, ArrayList<MolAtom> atomList, HashMap<MolAtom,ArrayList<Integer>> attOrderList) {
        ArrayList<MolAtom> attList = new ArrayList<MolAtom>();
        MolAtom[] atoms = mol.getAtomArray();
        for (MolAtom atom : atoms) {
        	ArrayList<MolAtom> ligands = new ArrayList<MolAtom>();
        	ArrayList<Integer> orders = new ArrayList<Integer>();
            // Replaces the list made on the line above. Only a non-empty result marks the atom as
            // an attachment point.
            orders = calculateRgroupAttachmentPoint(atom, ligands);
            if(orders.size()>0) {
                attOrderList.put(atom, orders);
                atomList.add(atom);
                attList.addAll(ligands);
            }
        }
        return attList;
    }
    
    // Returns the attachment point value of the given atom. Ligand attachment points are
    // stored in an ArrayList of MolAtoms only if given. Returns 0 when no attachment point.
    public static int getRgroupAttachmentPoint(MolAtom atom, ArrayList<MolAtom> apos) {
    	boolean firstAPO = false;
    	boolean secondAPO = false;
    	
        for(int i=0; i<atom.getBondCount(); i++) {
            // Ligands are read by bond index, so the count is taken from getBondCount.
            if(atom.getLigand(i).getAtno()==138 && apos!=null)
                apos.add(atom.getLigand(i));
            if(atom.getLigand(i).getRgroupAttachmentPointOrder()==1)
            	firstAPO = true;
            if(atom.getLigand(i).getRgroupAttachmentPointOrder()==2)
            	secondAPO = true;
        }
		if(firstAPO && secondAPO)
			return 3;
		if(firstAPO)
			return 1;
		if(secondAPO)
			return 2;
		return 0;
    }
    
    // Returns the attachment point orders of the given atom. Ligand attachment points are
    // stored in an ArrayList of MolAtoms only if given. Returns an empty list when no
    // attachment point.
    private ArrayList<Integer> calculateRgroupAttachmentPoint(MolAtom atom, ArrayList<MolAtom> apos) {
    	ArrayList<Integer> orders = new ArrayList<Integer>();
        for(int i=0; i<atom.getBondCount(); i++) {
            // With a null list no order is recorded either, so the result is always empty.
            if(atom.getLigand(i).getAtno()==138 && apos!=null) {
                apos.add(atom.getLigand(i));
                orders.add(atom.getLigand(i).getRgroupAttachmentPointOrder());
            }
        }
        return orders;
    }
}
