package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A multicenter Sgroup. It is represented by a central pseudo-atom
 * (atomic number 137) placed at the middle of the Sgroup's atoms.
 */
@PublicAPI
public class MulticenterSgroup extends Sgroup {
    private static final long serialVersionUID = -7213879722783498112L;
    private transient MolAtom centralAtom = null;

    /**
     * Creates a new multicenter Sgroup.
     */
    public MulticenterSgroup(Molecule parent) {
        super(parent, SgroupType.MULTICENTER);
    }

    protected MulticenterSgroup(MulticenterSgroup sg, Molecule m, Sgroup psg) {
        this(sg, m, psg, null);
    }
    
    /**
     * Creates a clone of the provided Sgroup
     * @param sg the Sgroup to be cloned
     * @param m target Molecule
     */
    protected MulticenterSgroup(MulticenterSgroup sg, Molecule m, Sgroup psg, int[] atomIndexMap) {
        super(sg, m, psg, atomIndexMap);
        if(sg.centralAtom != null) {
            int k = sg.getParentMolecule().indexOf(sg.centralAtom);
            if(m != null && k != -1) {
                if(atomIndexMap == null) { 
                    centralAtom = m.getAtom(k);
                }else{
                    boolean contains = false;
                    int index = 0;
                    // The loop steps past the match, so the matching index is index - 1.
                    for(; index < atomIndexMap.length && ! contains; index++){
                        contains = atomIndexMap[index] == k;
                    }
                    if(contains){
                        centralAtom = m.getAtom(index - 1);
                    }
                }
            } else {
                // Without a target molecule, the central atom is looked up in a contracted
                // superatom parent; otherwise it stays null.
                if(psg instanceof SuperatomSgroup){
                    if( ((SuperatomSgroup) psg).isContracted()){
                        k = sg.getParentSgroup().indexOf(sg.centralAtom);
                        centralAtom = psg.getAtom(k);
                    }
                }else {
                    centralAtom = null;
                }
            }
        } else {
            centralAtom = null;
        }
    }

	@Override
    protected Sgroup cloneSgroup(Molecule m, Sgroup psg, int[] atomIndexMap) {
		return new MulticenterSgroup(this, m, psg, atomIndexMap);
	}

    /**
     * Adds the central atom of the multi-center sgroup to the molecule.
     */
    public void addCentralAtom() {
        Molecule parent = getParentMolecule();
        // 137 is the atomic number this class uses for the multicenter pseudo-atom, also checked
        // in setCentralAtom.
        centralAtom = new MolAtom(137); // multicenter atomic number
        parent.add(centralAtom);
        initCentralAtom();
    }

    /**
     * Recalculates the central atom coordinates.
     */
    public DPoint3 recalcCentralAtom() {
        if (centralAtom == null) {
            return null;
        }
        // n also counts the central atom if it is a member, so the average is taken over count,
        // the number of other members.
        int n = getAtomCount();
        int count = 0;
        DPoint3 center = new DPoint3();
        for (int i = 0; i < n; i++) {
            MolAtom atom = getAtom(i);
            if (atom != centralAtom) {
                center.x += atom.getX();
                center.y += atom.getY();
                center.z += atom.getZ();
                count++;
            }
        }
        if (count == 0) {
            return centralAtom.getLocation();
        }
        center.x /= count;
        center.y /= count;
        center.z /= count;
        centralAtom.setXYZ(center.x, center.y, center.z);
        return center;
    }

    /**
     * Sets up the central atom for the molecule.
     * @return the new position of the central atom.
     */
    DPoint3 initCentralAtom() {
        if (centralAtom == null) {
            // addCentralAtom calls back into this method; the null check stops any further
            // recursion.
            addCentralAtom();
        }
        return recalcCentralAtom();
    }

    @Override
    public boolean hasBrackets() {
        return false;
    }

    /**
     * Checks whether the central atom has any bond that is not
     * a coordinate bond.
     * 
     * @return true if the central atom has at least one non-coordinate bond.
     */
    public boolean hasNonCoordinateBond() {
        if (centralAtom == null) {
            return false;
        }
        for (int i = centralAtom.getBondCount() - 1; i >= 0; i--) {
            // Bond type 9 is the one treated here as a coordinate bond.
            if (centralAtom.getBond(i).getType() != 9) { // coordinate bond type
                return true;
            }
        }
        return false;
    }

    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    /**
     * Sets the central atom; a non-null atom gets the multicenter atomic number (137).
     */
    public void setCentralAtom( MolAtom a){
        if( a != null ){
            // Sets the atomic number on the caller's atom itself.
            a.setAtno( 137 );
        }
        centralAtom = a;
    }

    /**
     * Replaces the central atom with another atom.
     *
     * @param oldatom {@linkplain MolAtom atom} to be replaced.
     * @param newatom {@linkplain MolAtom atom} which will replace the oldatom.
     */
    @Deprecated
    public void replaceMulticenterAtom(MolAtom oldatom, MolAtom newatom) {
        if(oldatom == centralAtom) {
            centralAtom = newatom;
            if( getParentSgroup() != null){
                getParentSgroup().replaceAtom(oldatom, newatom, 0);
            }
        } 
    }
    
    private void writeObject( ObjectOutputStream oos ) throws IOException {
        // Format version 0; readObject rejects anything higher.
        oos.writeByte( 0 );/* version to cope with future modifications */
        oos.writeObject(centralAtom);
    }
    
    private void readObject( ObjectInputStream ois )
        throws ClassNotFoundException, IOException{
        
        int version = ois.readByte();
        if( version > 0 ){
            throw new IOException( "Cannot deserialize Multicenter Sgroup with " +
                                   "future version ("+version+")" );
        }
        centralAtom = (MolAtom)ois.readObject();
    }
}
