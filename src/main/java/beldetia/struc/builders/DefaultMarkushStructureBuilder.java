/*
 * Assembles an R-group molecule. A constructor creates the RgMolecule, may set its root and may
 * attach it to a document. Setters adjust the name and R-logic, while member builders fill the
 * R-groups. construct() repositions certain atoms in every R-group member, then locks the builder
 * and returns the molecule. All setters and createRgroupMemberBuilder throw IllegalStateException
 * after construct().
 */
package beldetia.struc.builders;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.structure.RootStructureForBuilder;
import beldetia.core.util.GeomUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.sgroup.SuperatomSgroup;

public class DefaultMarkushStructureBuilder implements
                                          MarkushStructureBuilder<Integer, Integer> {

    protected transient RgMolecule rgMolecule;
    protected transient boolean constructed = false;

    public DefaultMarkushStructureBuilder() {
        rgMolecule = new RgMolecule();        
    }
    
    public DefaultMarkushStructureBuilder(RootStructureForBuilder root) {
        rgMolecule = new RgMolecule();
        rgMolecule.setRoot((Molecule)root);
    }
    
    public DefaultMarkushStructureBuilder(final MDocument document, RootStructureForBuilder root) {
        
        rgMolecule = new RgMolecule();
        
        // The new molecule replaces the document's main graph when that graph is empty or is the
        // root itself; otherwise it is added as a separate chemical structure and the main graph
        // stays as it was.
        if (document.getMainMoleculeGraph().isEmpty() || document.getMainMoleculeGraph() == root) {
            rgMolecule.setRoot((Molecule)root);
            document.setMainMoleculeGraph(rgMolecule);
        }
        else {
            document.addObject(new MChemicalStruct(rgMolecule));
            rgMolecule.setRoot((Molecule)root);
        }
    }
    
    public DefaultMarkushStructureBuilder(final MDocument document) {
        rgMolecule = new RgMolecule(); 
        
        if (document.getMainMoleculeGraph().isEmpty()) {
            document.setMainMoleculeGraph(rgMolecule);
        }
        else {
            document.addObject(new MChemicalStruct(rgMolecule));
        }
    }
    
    public RgMolecule construct() {
        if (constructed) {
            throw new IllegalStateException("The markush structure was added to the molecule"
                                            + "already. It is not possible to add it again.");
        }
        // Member atoms are repositioned here, so R-group members should be complete before
        // construct() is called.
        fixAttachments();
        constructed = true;
        return rgMolecule;
    }

    private void fixAttachments() {
        for (int i = 0; i < rgMolecule.getRgroupCount(); i++) {
            for (int j = 0; j < rgMolecule.getRgroupMemberCount(i); j++) {
                final Molecule mol = rgMolecule.getRgroupMember(i, j);
                for (final MolAtom atom : mol.getAtomArray()) {
                    // Atoms with atomic number 138 are moved to the best position beside the
                    // neighbour reached through their first bond; this assumes each such atom has
                    // at least one bond.
                    if (atom.getAtno() == 138) {
                        // place the atom at the best position next to its bonded neighbour
                        GeomUtil.setBestLigandPosition(atom.getBond(0).getOtherAtom(atom), atom, -1);
                    }
                }
                for (final Sgroup sgroup : mol.getSgroupArray()) {
                    // Atoms inside contracted superatom groups of the member are given the same
                    // repositioning.
                    if (sgroup instanceof SuperatomSgroup && ((SuperatomSgroup)sgroup).isContracted()) {
                        for (final MolAtom atom : sgroup.getAtomArray()) {
                            if (atom.getAtno() == 138) {
                                // place the atom at the best position next to its bonded neighbour
                                GeomUtil.setBestLigandPosition(atom.getBond(0).getOtherAtom(atom), atom, -1);
                            }
                        }
                    }
                }
            }
        }
    }

    public void setRLogicRange(int groupId, String range) {
        if (constructed) {
            throw new IllegalStateException("The markush structure was added to the molecule" +
                                             "already. It is not possible to change it.");
        }
        int index = findRgroupIndex(groupId);
        // All spaces are removed, so for example "> 2 " becomes ">2".
        String fixedRange = range.replace(" ", "");
        rgMolecule.setRlogicRange(index, fixedRange);        
    }

    public void setRLogic(int groupId, int thenR, boolean restH) {
        
        if (constructed) {
            throw new IllegalStateException("The markush structure was added to the molecule" +
                                             "already. It is not possible to add change it.");
        }
        
        int index = findRgroupIndex(groupId);
        // The flag starts as the R-group id; for example, id 1, thenR 2 and restH true give 1 |
        // 0x8000 | 0x20000 | 0x80000000.
        int flag = rgMolecule.getRgroupId(index);
        if (thenR != -1) {
            // thenR is masked to 15 bits and shifted into the upper half; -1 means no then-R and
            // leaves the flag as the id alone.
            flag |= 0x8000 | ((thenR & 0x7fff) << 16);            
        }
        if (restH) {
            flag |= 0x80000000;
        }
        rgMolecule.setRlogic(index, flag);
    }

    /**
     * Linear scan over the R-groups; when no R-group has the id, or there are none, index 0 is
     * returned.
     */
    private int findRgroupIndex(int groupId) {
        int index = 0;
        for(int i=0; i<rgMolecule.getRgroupCount(); i++){
            if(rgMolecule.getRgroupId(i) == groupId){
                index = i;
                break;
            }
        }
        return index;
    }
    
    public void setName(String name) {
        
        if (constructed) {
            throw new IllegalStateException("The markush structure was added to the molecule" +
                                             "already. It is not possible to change it.");
        }
        
        rgMolecule.setName(name);
        
    }

    public DefaultRgroupMemberBuilder createRgroupMemberBuilder(int index) {
        
        if (constructed) {
            throw new IllegalStateException("The markush structure was added to the molecule" +
                                             "already. It is not possible to change it.");
        }
        
        // The index is passed through unchanged and is not mapped through findRgroupIndex.
        return new DefaultRgroupMemberBuilder(rgMolecule, index);
    }

}
