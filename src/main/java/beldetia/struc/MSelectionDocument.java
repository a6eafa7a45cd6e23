package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Special extension to MDocument to encapsulate the specifics
 *  of selection molecules.
 */
@PublicAPI
public class MSelectionDocument extends MDocument {

	private static final long serialVersionUID = 2379294894434293119L;

    /**
     * Constructs a new MSelectionDocument.
     */
    public MSelectionDocument(SelectionMolecule s) {
        super(s);
    }

    /**
     * Constructs a copy of the source document.
     */
    public MSelectionDocument(MSelectionDocument doc) {
        // Each chemical struct is cloned, and its graph is then emptied and refilled by fuse()
        // from the source graph.
        super(doc, false);

        for(int i = 0; i < objects.size(); i++){
            MObject o0 = objects.get(i);
            if(o0 instanceof MChemicalStruct){
                MChemicalStruct mm0 = (MChemicalStruct)o0;
                MChemicalStruct mm = mm0.clone();
                objects.set(i, mm);
                // A graph that pointed at the source document is made to point at this document.
                if(mm0.getMoleculeGraph().getDocument() == doc){
                    mm.getMoleculeGraph().setDocument(this); //restore root doc ref
                }
                // The main struct reference is remapped to the clone so it stays identical to an
                // element of objects.
                if(mm0 == doc.mainMChemicalStruct){
                    mainMChemicalStruct = mm;
                }

                MoleculeGraph mol0 = mm0.getMoleculeGraph();
                MoleculeGraph mol = mm.getMoleculeGraph();

                mol.clear();
                mol.fuse(mol0);
            }
        }
        cloneTemporraryObjects(doc);
    }

    public MDocument cloneDocument() {
        return new MSelectionDocument(this);
    }

    public void addObject(MObject o){
        // Adding an object that is already present does nothing.
        if(!objects.contains(o)) objects.add(o);
    }

    public void removeObject(MObject o){
        int i = objects.indexOf(o);
        if(i >= 0) removeObject(i);
    }

    public void removeObject(int i){
        MObject o = getObject(i);
        // Removing the main struct clears the reference to it.
        if(o==mainMChemicalStruct) mainMChemicalStruct = null;

        objects.remove(i);
        unhighlight(o);
    }

    public void setObject(MObject o, int i){
        MObject old = getObject(i);
        // Storing the same object at the same index does nothing.
        if(old != o){
            unhighlight(old);
            objects.set(i, o);
        }
    }

    public void clear(){
        objectContainingSelection = null;
        objects.clear();
        if(temporaryObjects != null) temporaryObjects.clear();
        // mainMChemicalStruct must be non-null here. It is kept as the only object, and its graph
        // is emptied.
        objects.add(mainMChemicalStruct);
        mainMChemicalStruct.getMoleculeGraph().removeAll();
        unhighlightAll();
    }

    /**
     * Returns the first non-null smallest sgroup of the parent molecule
     *  that contains an atom of this selection.
     */
    public Sgroup findSelectedSgroup(){
        MoleculeGraph mg = getMainMoleculeGraph();
        // All selected atoms are taken to share the parent of atom 0, which must be a Molecule.
        // The first atom in order that lies in an sgroup decides the result.
        if(mg.getAtomCount() == 0) return null;
        Molecule p = (Molecule)mg.getAtom(0).getParent();
        int n = mg.getAtomCount();
        for (int i = 0; i < n; i++){
            Sgroup sg = p.findSmallestSgroupContaining(mg.getAtom(i));
            if(sg != null) return sg;
        }
        return null;
    }
}
