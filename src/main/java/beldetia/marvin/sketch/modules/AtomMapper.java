/*
 * Assigns or clears atom map numbers on the editor's structure. mapAtoms hands a reaction to an
 * AutoMapper set up from a numeric method code, and numbers a plain molecule's atoms itself in
 * index order, skipping three listed atomic numbers. unmapAtoms works on a copy of a non-empty
 * selection, otherwise on the editor molecule itself. It clears maps in two passes, one after
 * GUIContracter.setExpanded and one after setContracted, and each pass covers both ordinary atoms
 * and the superatoms of superatom S-groups.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.util.GUIContracter;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.mapper.AutoMapper;
import com.beldetia.mapper.Mapper;

public class AtomMapper
{

    public boolean mapAtoms(MoleculeGraph editorMolecule, int mappingMethod) {
        // The automatic mapper is used only when getReaction finds a reaction for the graph;
        // otherwise the molecule is numbered here and true is returned unconditionally.
        RxnMolecule reaction = RxnMolecule.getReaction(editorMolecule);
        if (reaction != null) {
            return mapReaction(reaction, mappingMethod);
        } else {
            mapMolecule(editorMolecule);
            return true;
        }
    }

    private void mapMolecule(MoleculeGraph editorMolecule) {
        // Maps start at 1 and advance only for atoms that pass isRealAtom, so atoms with atomic
        // numbers 6, 137, 8 get maps 1, unchanged, 2; a skipped atom keeps whatever map it already
        // had.
        int map = 1;
        for (int i = 0; i < editorMolecule.getAtomCount(); i++) {
            MolAtom atom = editorMolecule.getAtom(i);
            if(isRealAtom(atom)) {
                atom.setAtomMap(map++);
            }
        }
    }

    private boolean isRealAtom(MolAtom atom) {
        int atno = atom.getAtno();
        // Only these three atomic numbers are rejected; every other value, including 0, counts as
        // a real atom and gets a map.
        if(atno == 137 ||
                atno == 138 ||
                atno == 130 ){
            return false;
        }
        return true;
    }

    public boolean unmapAtoms(Molecule editorMolecule, MDocument editorSelectionDocument) {
        boolean changed = false;
        Molecule mol = null;
        // A null or empty selection document falls back to clearing the whole editor molecule.
        if (editorSelectionDocument != null && !editorSelectionDocument.isEmpty()) {
            MoleculeGraph selection = editorSelectionDocument.getMainMoleculeGraph();
            mol = new Molecule();
            selection.clonelesscopy(mol);
        } else {
            mol = editorMolecule;
        }

        GUIContracter.setExpanded(mol);

        changed = unmapAtoms(mol);

        GUIContracter.setContracted(mol);

        // The call stands left of || so it runs even when the first pass already changed
        // something; the result is true if either pass cleared at least one map.
        changed = unmapAtoms(mol) || changed;

        return changed;
    }

    private boolean unmapAtoms(Molecule mol) {
        boolean changed = false;

        // Every nonzero map is set to 0, and the flag records whether at least one was nonzero.
        for (int i = mol.getAtomCount()-1; i >= 0; i--) {
            MolAtom ma = mol.getAtom(i); 
            if (ma.getAtomMap() != 0) {
                ma.setAtomMap(0);
                changed = true;
            }
        }

        changed |= unmapSgroupSuperatoms(mol);
        
        return changed;
    }

    /**
     * Clears the atom maps of the superatoms of superatom S-groups, which the atom loop does not reach.
     */
    private boolean unmapSgroupSuperatoms(Molecule mol) {
        boolean changed = false;

        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if(sg instanceof SuperatomSgroup) {
                SgroupAtom a = ((SuperatomSgroup)sg).getSuperAtom();
                if (a.getAtomMap() != 0) {
                    a.setAtomMap(0);
                    changed = true;
                }
            }
        }

        return changed;
    }


    private boolean mapReaction(RxnMolecule reaction, int mappingMethod) {
        AutoMapper mapper = new AutoMapper();
        // The style is set before map is called; an unknown method code throws here, so the
        // reaction is never passed to the mapper.
        setMappingMethod(mappingMethod, mapper);
        return  mapper.map(reaction);
    }

    private void setMappingMethod(int method, AutoMapper mapper) {
        // Codes 27, 28 and 29 select the COMPLETE, CHANGING and MATCHING styles respectively.
        switch (method) {
            case 27:
                mapper.setMappingStyle(Mapper.MappingStyle.COMPLETE);
                break;
            case 29:
                mapper.setMappingStyle(Mapper.MappingStyle.MATCHING);
                break;
            case 28:
                mapper.setMappingStyle(Mapper.MappingStyle.CHANGING);
                break;
            default:
                throw new IllegalArgumentException("Invalid mapping method: " + method);
        }
    }
    

}
