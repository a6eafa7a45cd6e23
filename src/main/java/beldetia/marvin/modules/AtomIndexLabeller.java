package beldetia.marvin.modules;

import beldetia.marvin.io.IUPACNumberingIFace;
import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.spi.MarvinServiceLoader;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.util.List;

/** 
 * Atom label property for indices.
 * If this AtomLabelProp annotation is used via 
 * AbstractView#addAtomIndexInfo, it replaces previously added AtomIndexInfo & AtomLabelProp
 * annotations.
 *
 * Usage example:
 * <pre>
 * beldetia.marvin.beans.MSketchPane sketchPane = new beldetia.marvin.beans.MSketchPane();
 * 
 * sketchPane.setCustomAtomLabelProp(new beldetia.marvin.modules.AtomIndexLabeller());
 * </pre>
 */
public class AtomIndexLabeller extends AtomLabelProp {
    
    /**
     * Atom numbering off
     */
    public static final int ATOM_NUMBERING_OFF = 0;

    /**
     * atom numbering default
     */
    public static final int ATOM_NUMBERING_DEFAULT = 1;
    
    /**
     * Atom numbering according to IUPAC convention
     */
    public static final int ATOM_NUMBERING_IUPAC = 2;
    
    /**
     * Default numbering starts at 1, so atom index 0 is shown as "1".
     */
    private int indexOffset = 1;
    
    private int numberingType = ATOM_NUMBERING_OFF;
    
    private String[] IUPACIndeces = null;
    
    private MoleculeGraph moleculeGraph;
    
    // lazy initialized
    private IUPACNumberingIFace iupacNumberer = null;
    
    /** 
     * Implements the interface.
     */
    @Override
    public void appendLabel(StringBuilder sb,MolAtom a, int index) {
        if (numberingType == ATOM_NUMBERING_IUPAC)
        {
            try {
                // Any failure here, such as null numbering or an index out of range, is swallowed,
                // and the atom gets no label.
                sb.append(IUPACIndeces[moleculeGraph.indexOf(a)]);
                sb.append(";");
            }catch (Exception e)
            {
            }
        }
        else {
            sb.append(index+indexOffset);
            sb.append(";");
        }
    }

    /**
     * Stores the molecule and computes the IUPAC numbering if it is requested.
     */
    @Override
    public void setMol(MoleculeGraph mol) 
    {
        moleculeGraph = mol;
        // The IUPAC numbering is computed only if IUPAC numbering is already selected when setMol
        // is called. Other graph types leave IUPACIndeces unchanged.
        if (numberingType == ATOM_NUMBERING_IUPAC)
        {
            try {
                if (mol instanceof Molecule)  {                    
                    IUPACIndeces = computeIUPACNumbering((Molecule)mol);                        
                }
                else if (mol instanceof SelectionMolecule)  {
                    Molecule m = new Molecule();

                    //if molecule is a MolGraph instance we have to
                    //clone it before adding it to another molecule
		    MoleculeGraph clonedMol = mol.clone();
                    // Atoms and bonds of the clone are moved into a new Molecule, because the
                    // numberer accepts only a Molecule.
                    for (MolAtom a : clonedMol.getAtomArray()) {
                        m.add(a);
                    }
                    for (MolBond b : clonedMol.getBondArray()) {
                        m.add(b);
                    }
                    IUPACIndeces = computeIUPACNumbering(m);
                }
            }catch (Exception e)
            {
                //do nothing
            }
        }
    }

    private String[] computeIUPACNumbering(Molecule m) {
        if (null == iupacNumberer) {
            iupacNumberer = getIUPACNumberingImp();
        }
        // Returns null when no IUPAC numbering service is available. Labels are then skipped
        // silently.
        return null != iupacNumberer ? iupacNumberer.numberMolecule(m) : null;
    }
        
    private IUPACNumberingIFace getIUPACNumberingImp() {
        // The first service found is used. The lookup is cached in iupacNumberer only when it
        // succeeds, so a missing service is searched for again on each call.
        List<IUPACNumberingIFace> numbering = MarvinServiceLoader.loadService(IUPACNumberingIFace.class, false);
        if (numbering.size() > 0) {
            return numbering.get(0);
        }
        else
        {
            return null;
        }
    }
    
    /** 
     * Implements the interface.
     */
    @Override
    public boolean isVisible(MolAtom a) {
        return true;
    }
}
