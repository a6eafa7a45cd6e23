/*
 * Configures one s-group of a given type inside an existing molecule and then inserts it. The
 * constructor creates the group through SgroupFactory and rejects superatom and data types. The
 * setters add atoms and set the label, connectivity, repeat count, orientation, central atom and
 * crossing bonds. add validates the group, embeds it, generates brackets when there are none and
 * adds it to the molecule, after which most setters throw IllegalStateException.
 */
package beldetia.struc.builders;

import beldetia.core.builders.SgroupBuilder;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;

public class DefaultSgroupBuilder implements SgroupBuilder<Integer, Integer> {

    /**
     * Indices passed to the setters refer to this molecule's atom and bond lists.
     */
    private final transient Molecule molecule;

    protected transient Sgroup sgroup;
    protected transient boolean added = false;

    public DefaultSgroupBuilder(Molecule molecule, SgroupType type) {
        this.molecule = molecule;
        switch (type) {
            case SUPERATOM:
                throw new IllegalArgumentException(
                        "Invalid type, use DefaultExpandedBuilder instead.");
            case DATA:
                throw new IllegalArgumentException(
                        "Invalid type, use DefaultAttachedDataBuilder instead.");
            default:
                sgroup = SgroupFactory.createSgroup(molecule, type);
        }
    }

    public void addAtom(Integer atomIndex) {
        if (added) {
            throw new IllegalStateException("The sgroup was added to the moleculealready. It is not possible to change it.");
        }
        MolAtom atom = molecule.getAtom(atomIndex);
        // Adding an atom that is already in the group does nothing.
        if (!sgroup.contains(atom)) {
            sgroup.add(atom);
        }
    }

    public void setLabel(String label) {
        if (added) {
            throw new IllegalStateException("The sgroup was added to the moleculealready. It is not possible to change it.");
        }
        sgroup.setSubscript(label);
    }

    public void add() {
        if (added) {
            throw new IllegalStateException(
                    "The sgroup was added to the moleculemolecule. It is not possible to add it again.");
        }
        
        // An empty group is rejected first; after that, a repeating unit with head crossing bonds
        // but no tail ones, or the reverse, is rejected.
        if (sgroup.getAtomCount() == 0) {
            throw new IllegalStateException("The s-group contains no atoms");
        } else if (testHeadTailCrossingBonds()) {
            throw new IllegalStateException("The RepeatingUnitSgroup"
                    + " should have both head and tail crossing bonds");
        }
        // Embedding comes before bracket generation and the final addSgroup, and brackets are
        // generated only if the group has none yet.
        SgroupEmbedder.embedGroup(molecule, sgroup);
        if (sgroup.getBracketCount() == 0) {
            SgroupBracketGenerator.generateBracketCoords(sgroup, 1);
        }
        molecule.addSgroup(sgroup, true);
        added = true;
    }
    
    /**
     * Returns true only for a repeating unit where exactly one of the head and tail crossing-bond
     * arrays is null; both set, or both null, passes. Other group types always pass.
     */
    private boolean testHeadTailCrossingBonds() {
        if (sgroup instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sgroup;
            return ((rsg.getHeadCrossingBonds() == null)
                        ^ (rsg.getTailCrossingBonds() == null));
        }
        return false;
    }

    public void setConnectivity(Connectivity connectivity) {
        if (added) {
            throw new IllegalStateException("The sgroup was added to the moleculealready. It is not possible to change it.");
        }
        // Connectivity codes: head-to-head is 1, head-to-tail is 2 and unknown is 0.
        switch (connectivity) {
            case HEAD_TO_HEAD: 
                sgroup.setConnectivity(1);
                break;
            case HEAD_TO_TAIL: 
                sgroup.setConnectivity(2);
                break;
            case UNKNOWN: 
                sgroup.setConnectivity(0);
                break;
            default: 
                throw new UnsupportedOperationException("This type of Connectivity is not allowed, " + connectivity);
        }
    }

    /**
     * Only a multiple s-group takes the count as its multiplier; for any other type nothing
     * changes and false is returned.
     */
    public boolean setRepeatCount(int repeatCount) {
        if (added) {
            throw new IllegalStateException("The sgroup was added to the moleculealready. It is not possible to change it.");
        }
        if (sgroup instanceof MultipleSgroup) {
            MultipleSgroup rsg = (MultipleSgroup) sgroup;
            rsg.setMultiplier(repeatCount);
            return true;
        }
        return false;
    }

    public boolean setFlipped(boolean flipped) {
        if (added) {
            throw new IllegalStateException("The sgroup was added to the moleculealready. It is not possible to change it.");
        }
        // Only a repeating unit is flipped; other types are left unchanged and false is returned.
        if (sgroup instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sgroup;
            rsg.setFlipped(flipped);
            return true;
        }
        return false;
    }

    public DefaultAttachedDataBuilder createAttachedDataBuilder() {
        if (added) {
            throw new IllegalStateException("The sgroup was added to the moleculealready. It is not possible to change it.");
        }
        // The data builder is tied to this group as well as to the molecule.
        return new DefaultAttachedDataBuilder(molecule, sgroup);
    }

    /**
     * With a null atom, the multicenter group adds its own central atom and that atom's molecule
     * index is returned; otherwise the given index is set as the central atom and returned as is.
     */
    public Integer setCentralAtom(Integer atom) {
        if (added) {
            throw new IllegalStateException("The sgroup was added to the moleculealready. It is not possible to change it.");
        }
        if (!(sgroup instanceof MulticenterSgroup)) {
            throw new IllegalStateException("The type of the sgroup is not a multicenter.");
        }
        
        Integer result = 0;
        if (atom == null) {
            ((MulticenterSgroup) sgroup).addCentralAtom();
            result = molecule.indexOf(((MulticenterSgroup) sgroup).getCentralAtom());
        } else {
            ((MulticenterSgroup) sgroup).setCentralAtom(molecule.getAtom(atom));
            result = atom;
        }
        return result;
    }

    /**
     * Both crossing-bond setters return false and change nothing when the group is not a repeating
     * unit.
     */
    public boolean setHeadCrossingBonds(Integer bondIdx1, Integer bondIdx2) {
        if (sgroup instanceof RepeatingUnitSgroup) {
            return setHeadOrTailCrossingBonds(bondIdx1, bondIdx2, true);
        }
        return false;
    }

    public boolean setTailCrossingBonds(Integer bondIdx1, Integer bondIdx2) {
        if (sgroup instanceof RepeatingUnitSgroup) {
            return setHeadOrTailCrossingBonds(bondIdx1, bondIdx2, false);
        }
        return false;
    }

    /**
     * Two null indices store null and clear that side. Two indices must differ, lie in
     * 0..bondCount-1 and both cross the group boundary; for example, 4 and 4, or 7 when there are
     * 7 bonds, give false and store nothing. With one null index and one not, bonds stays null and
     * that side is cleared.
     */
    private boolean setHeadOrTailCrossingBonds(
            Integer bondIdx1, Integer bondIdx2, boolean head) {
        RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sgroup;
        MolBond[] bonds = null;
        if (bondIdx1 != null && bondIdx2 != null) {
            if (bondIdx1.intValue() == bondIdx2.intValue() 
                    || bondIdx1 < 0 || bondIdx2 < 0
                    || bondIdx1 >= molecule.getBondCount() || bondIdx2 >= molecule.getBondCount()) {
                return false;
            }
            bonds = new MolBond[2];
            bonds[0] = molecule.getBond(bondIdx1);
            bonds[1] = molecule.getBond(bondIdx2);
            if (!areCrossingBonds(bonds)) {
                return false;
            }
        }
        if (head) {
            rsg.setHeadCrossingBonds(bonds);
        } else {
            rsg.setTailCrossingBonds(bonds);
        }
        return true;
    }

    /**
     * A bond crosses when exactly one of its atoms is in the group's graph; a single bond lying
     * fully inside or fully outside fails the whole pair.
     */
    private boolean areCrossingBonds(MolBond[] bonds) {
        MoleculeGraph sgroupGraph = sgroup.getSgroupGraph();
        for (MolBond b : bonds) {
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            boolean a1In = sgroupGraph.contains(a1);
            boolean a2In = sgroupGraph.contains(a2);
            if (!(a1In ^ a2In)) {
                return false;
            }
        }
        return true;
    }
}
