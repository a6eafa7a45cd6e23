package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Atom of a leaving group. Can have at most one bond and no attachment points.
 */
@Deprecated
public class LeavingGroupAtom extends MolAtom {
	
	
	private static final long serialVersionUID = 8591241919498353308L;
	
	/**
	 * An alternative name of the leaving group atom
	 */
	private String alternativeName;

	/**
	 * Constructs an atom and initializes it to represent
	 * an atom with atomic number <tt>atNo</tt>.
	 * 
	 * @param atNo number in periodic system.
	 */
	LeavingGroupAtom(int atNo) {
		// The superclass constructor runs first, so the check comes only after the atomic number
		// is already set.
		super(atNo);
		if (!checkAtno(atNo)) {
			throw new IllegalArgumentException("Invalid atomic number: only atoms in the periodic system are supported.");
		}
	}

	/**
	 * Adds a bond to the atom. Allows only one bond to be added.
	 */
	@Override
	protected boolean add(MolBond b) {
		if (indexOf(b) >= 0) {
			return false;
		} else {
			if(this.bondCount == 0)
				return super.add(b);
			throw new IllegalStateException("Cannot add more then one bond to the leaving group atom.");
		}
	}

	/**
	 * Unsupported operation.
	 * 
	 * @param a the attachment point order
	 */
	@Override
	@Deprecated
	public void setAttach(int a){
		setAttach(a, null);
	}
	
	/**
	 * Unsupported operation.
	 * 
	 * @param newOrder the attachment point order
	 * @param sg the Sgroup
	 */
	@Override
	@Deprecated
	public void setAttach(int newOrder, Sgroup sg) {
		// Only order 0, which removes an attachment point, is accepted, so both setAttach
		// overloads do nothing or throw.
		if (newOrder != 0) {
			throw new UnsupportedOperationException("Cannot add attachment point to the leaving group atom.");
		}
	}

	/**
	 * Leaving group atoms cannot have attachment point
	 */
	@Override
    @Deprecated
	public int getAttach() {
	    return 0;
    }
	
	/**
     * Leaving group atoms cannot have attachment point.
     */
    @Override
    public int getRgroupAttachmentPointOrder() {
        return 0;
    }

    /** 
     * Unsupported operation.
     */
    @Override
    public MolAtom addRgroupAttachmentPoint(int rootToTerminalOrder,
            int bondOnAttachPointType) {
        throw new UnsupportedOperationException("Cannot add Rgroup attachment point to the leaving group atom.");
    }

    /**
	 * Sets a substituent name (value of F) of this atom
	 * 
	 * @param name the alternative name
	 */
	public void setAlternativeName(String name) {
		this.alternativeName = name;
	}
	
	/**
	 * Gets the substituent name (value of F) of this atom.
	 * 
	 * @return the alternative name
	 */
	public String getAlternativeName() {
		return this.alternativeName;
	}

	/**
	 * Sets the atomic number. Allows only atoms in the periodic system.
	 * 
	 * @see #checkAtno(int)
	 */
	@Override
	public void setAtno(int atNo) {
		super.setAtno(atNo);
		// The value is already stored when the exception is thrown, so a rejected number stays on
		// the atom.
		if (!checkAtno(atNo)) {
			throw new IllegalArgumentException("Invalid atomic number: only atoms in the periodic system are supported.");
		}
	}
	
	/**
	 * Checks whether an atomic number is in the supported range (1..118).
	 * 
	 * @param atNo
	 * @return <code>false</code> if the atom number is not between 1 and 118.
	 */
	public static boolean checkAtno(int atNo) {
		// Accepts only 1..118, which excludes pseudo-atom numbers.
		return !(atNo < 1 || atNo > 118);
	}

	@Override
	public LeavingGroupAtom clone() {
		LeavingGroupAtom clone = new LeavingGroupAtom(getAtno());
		clone.setXYZ(getX(), getY(), getZ());
		// The coordinates are set before set(this); the source atom's state is then copied over
		// them.
		clone.set(this);
		clone.setAlternativeName(this.getAlternativeName());
		return clone;
	}
	
	
	@Override
	public boolean isImplicitizableH(int flags) {
		return false;
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		// Only the alternative name is written here; the MolAtom state is serialized by the
		// superclass.
		oos.writeByte( 1 );/* version to cope with future modifications */
			
		oos.writeObject( alternativeName );
	}
	
	private void readObject( ObjectInputStream ois )
	throws ClassNotFoundException, IOException{
		int version = ois.readByte();
		if(version > 1){
			throw new IOException( "Cannot deserialize leaving group atom with " +
					"future version ("+version+")" );
		}
		alternativeName = (String)ois.readObject();
	}
	
	/**
	 * toString method of this atom which is identical with MolAtom#toString()
	 * method except for the addition of the atomic number and the
	 * substituent name of the Leaving Group Atom object
	 */
	@Override
	public String toString() {
		String s = super.toString();
		// Drops the trailing bracket of the parent's string so that the extra fields fit inside
		// it.
		s = s.substring(0, s.length() - 1);
		StringBuffer sb = new StringBuffer(s);
		sb.append(", ");
		sb.append(this.getAtno() + ", ");
		sb.append(this.alternativeName + ", ");
		sb.append(']');
		return sb.toString();
	}
	
	/**
	 * Leaving group atoms are never selected, this function always
	 * returns <code>false</code>.
	 */
	@Override
	public boolean isSelected() {
		return false;
	}
}
