/*
 * Builds one bond between two existing atoms of a molecule graph and inserts it once its
 * properties are set. A constructor picks the atoms by index. When an end is an abbreviation atom,
 * the constructor also records which attachment-point order that end uses. The setters write the
 * type, stereo and query bits onto the pending MolBond. add() checks that two abbreviation
 * attachment atoms are not already linked, inserts the bond, registers it as the crossing bond of
 * each abbreviation end and locks the builder, after which every setter and a second add throw
 * IllegalStateException.
 */
package beldetia.struc.builders;

import beldetia.core.builders.BondBuilder;
import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoType;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

public class DefaultBondBuilder implements BondBuilder<Integer>{

    protected transient final MolBond bond;
    protected transient final MoleculeGraph molecule;
    /**
     * Attachment-point order for the first atom's abbreviation, or -1 when that end is not tied to
     * an attachment point; add() and checkConnection treat -1 as no abbreviation handling.
     */
    protected transient int connection1 = -1;
    protected transient int connection2 = -1;
    /**
     * Set by add(); once true, every mutator refuses to run.
     */
    protected transient boolean isAdded = false;
    
    /**
     * Plain bond with no attachment-point bookkeeping: both connections stay -1, so add() only
     * inserts the bond.
     */
    public DefaultBondBuilder(MoleculeGraph molecule, int atomIndex1, int atomIndex2) {

        this.bond = new MolBond(molecule.getAtom(atomIndex1), molecule.getAtom(atomIndex2));
        this.molecule = molecule;
        
    }

    /**
     * Exactly one end must be an abbreviation atom, and the single order value goes to whichever
     * end that is; for example, atoms (plain atom, abbreviation) with order 2 give connection1 =
     * -1 and connection2 = 2.
     */
    public DefaultBondBuilder(MoleculeGraph molecule, int atomIndex1, int atomIndex2, int atom1OrderInRgroup) {
        if (molecule.getAtom(atomIndex1) instanceof SgroupAtom &&
                molecule.getAtom(atomIndex2) instanceof SgroupAtom) {
            throw new IllegalArgumentException("Given atom a1 and a2 is both an abbreviation.");
        }
        else if (molecule.getAtom(atomIndex1) instanceof SgroupAtom) {
            this.connection1 = atom1OrderInRgroup;
        }
        else if (molecule.getAtom(atomIndex2) instanceof SgroupAtom) {
            this.connection2 = atom1OrderInRgroup;
        }
        else {
            throw new IllegalArgumentException("Given atom a1 or a2 is not an abbreviation.");
        }
        this.bond = new MolBond(molecule.getAtom(atomIndex1), molecule.getAtom(atomIndex2));
        this.molecule = molecule;        
    }    
    
    /**
     * Both ends must be abbreviation atoms, each with its own attachment-point order; only this
     * constructor sets both connections, which is the case checkConnection examines.
     */
    public DefaultBondBuilder(MoleculeGraph molecule, int atomIndex1, int atom1OrderInRgroup, int atomIndex2, int atom2OrderInRgroup) {
        
        if (!(molecule.getAtom(atomIndex1) instanceof SgroupAtom)) {
            throw new IllegalArgumentException("Given atom a1 is not an abbreviation.");
        }
        if (!(molecule.getAtom(atomIndex2) instanceof SgroupAtom)) {
            throw new IllegalArgumentException("Given atom a2 is not an abbreviation.");
        } 
        this.bond = new MolBond(molecule.getAtom(atomIndex1), molecule.getAtom(atomIndex2));
        this.molecule = molecule;
        this.connection1 = atom1OrderInRgroup;
        this.connection2 = atom2OrderInRgroup;
    }
    
    /**
     * Stores the enum's ordinal as the bond type; setStereoSearch and setDoubleBondStereo compare
     * against BondType.DOUBLE.ordinal(), so call this before them.
     */
    public void setType(BondType type) {

        if (isAdded) {
            throw new IllegalStateException("The bond was added to the molecule" + 
                                            "already. It is not possible to " + 
                                            "change it.");
        }
        bond.setType(type.ordinal());
    }

    public void setStereo(final StereoType type) throws InconsistentMoleculeException {

        if(isAdded) {
            throw new IllegalStateException("The bond was added to the molecule" + 
                                            "already. It is not possible to " + 
                                            "change it.");
        }
        // Only the 3D case is rejected; 0D and 2D molecules accept the stereo flag.
        if (molecule.getDim() == 3) {
            throw new InconsistentMoleculeException("Wedge bond is not allowed in "
                                                    + "3D molecule.");
        }

        int flag = type.getFlag();
        bond.setFlags(flag, 48);
    }

    public Integer add() {
        
        if(isAdded) {
            throw new IllegalStateException("The bond was added to the molecule " + 
                                            "already. It is not possible to " + 
                                            "add it again.");
        }
        // Runs before the bond is inserted, so a rejected pair leaves the molecule unchanged.
        checkConnection();
        molecule.add(bond);
        // Runs after molecule.add, so the crossing bond recorded for each abbreviation is one the
        // molecule already holds; ends whose connection is -1 are skipped.
        adjustSgroupAttachment(bond.getAtom1(), connection1);
        adjustSgroupAttachment(bond.getAtom2(), connection2);
        isAdded = true;
        
        // The index is looked up after insertion, so it reflects where the molecule placed the
        // bond.
        return molecule.indexOf(bond);
    }
    
    /**
     * Acts only when both connections are set, that is, for bonds built with the five-argument
     * constructor; that constructor has verified both atoms, which makes the SgroupAtom casts
     * below valid.
     */
    private void checkConnection() {
        
        if (!(connection1 == -1 || connection2 == -1)) {
            SuperatomSgroup sasg1 = ((SgroupAtom) bond.getAtom1()).getSgroup();
            SuperatomSgroup sasg2 = ((SgroupAtom) bond.getAtom2()).getSgroup();
            // Rejects the bond if isConnected reports that the chosen attachment atoms of the two
            // abbreviations are already joined.
            if (SuperatomSgroupUtil.isConnected(sasg1,  
                                                sasg2, 
                                                sasg1.getAttachmentPoint(connection1).getAtom(), 
                                                sasg2.getAttachmentPoint(connection2).getAtom())) {
                throw new IllegalArgumentException("The two attachment atoms are connected already.");
            }
        } 
    }

    public void setTopology(BondPropertyType.Topology topology) {
        
        if (isAdded) {
            throw new IllegalStateException("The bond was added to the molecule" + 
                                             "already. It is not possible to " + 
                                             "change it.");
        }
        
        // Each case ORs one bit onto the current flags; bits set by earlier calls stay in place.
        switch (topology) {
        case RING:
            bond.setFlags(bond.getFlags() | 0x400); return;
        case CHAIN:
            bond.setFlags(bond.getFlags() | 0x800); return;
        default:
            throw new IllegalArgumentException("Unknown topology type.");
        }
    }

    public void setReactingCenter(BondPropertyType.ReactingCenter reactingCenter) {
        if (isAdded) {
            throw new IllegalStateException("The bond was added to the molecule" + 
                                            "already. It is not possible to " + 
                                            "change it.");
        }
        
        // Same pattern as setTopology: the value is ORed into the existing flags, so bits from
        // earlier calls are kept.
        switch (reactingCenter) {
        case CENTER:
            bond.setFlags(bond.getFlags() | 0x1000); return;
        case MAKE_OR_BREAK:
            bond.setFlags(bond.getFlags() | 0x2000); return;
        case CHANGE:
            bond.setFlags(bond.getFlags() | 0x3000); return;
        case MAKE_AND_CHANGE:
            bond.setFlags(bond.getFlags() | 0x4000); return;
        case NOT_CENTER:
            bond.setFlags(bond.getFlags() | 0x5000); return;
        case NOT_CHANGE:
            bond.setFlags(bond.getFlags() | 0x6000); return;
        default:
            throw new IllegalArgumentException("Unknown reacting center type.");
        }
    }

    public void setStereoSearch() {
        if (isAdded) {
            throw new IllegalStateException("The bond was added to the molecule" + 
                                             "already. It is not possible to " + 
                                             "change it.");
        }
        // For any type other than double the call does nothing, so setType(DOUBLE) must come
        // first.
        if (bond.getType() == BondType.DOUBLE.ordinal()) {
            bond.setFlags(bond.getFlags() | 0x200);
        }
    }

    public void setDoubleBondStereo(BondPropertyType.DoubleBondStereo stereo)
            throws InconsistentMoleculeException {
        if (isAdded) {
            throw new IllegalStateException("The bond was added to the molecule" + 
                                             "already. It is not possible to " + 
                                             "change it.");
        }
        // This is checked before the bond type, so CIS or TRANS in a 2D or 3D molecule throws even
        // for a non-double bond; the either and unspecified variants pass in any dimension.
        if (molecule.getDim() > 0 && (stereo == BondPropertyType.DoubleBondStereo.CIS || stereo == BondPropertyType.DoubleBondStereo.TRANS)) {
            throw new InconsistentMoleculeException("CIS or TRANS double bond is " + 
                                                    "not allowed in a 2D or 3D molecule.");
        }
        // Non-double bonds silently ignore the stereo request.
        if (bond.getType() != BondType.DOUBLE.ordinal()) { return; }

        switch (stereo) {
        case CIS:
            bond.setFlags(128, 448); return;
        case TRANS:
            bond.setFlags(64, 448); return;
        case CIS_OR_TRANS:
            bond.setFlags(192, 448); return;
        case CIS_OR_UNSPECIFIED:
            bond.setFlags(384, 448); return;
        case TRANS_OR_UNSPECIFIED:
            bond.setFlags(320, 448); return;
        default:
            throw new IllegalArgumentException("Unknown double bond stereo type.");
        }
    }	
    
    /**
     * Registers the bond as the crossing bond of the abbreviation at the given attachment-point
     * order; non-abbreviation atoms and ends with order -1 are left alone.
     */
    private void adjustSgroupAttachment(MolAtom atom, int order) {
        if (atom instanceof SgroupAtom && order != -1) {
            SuperatomSgroup superatomSg = ((SgroupAtom) atom).getSgroup();
            SuperatomSgroupUtil.setCrossingBond(superatomSg, order, bond);
        }
    }
    
}
