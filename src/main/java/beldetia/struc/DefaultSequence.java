package beldetia.struc;

import beldetia.core.SequenceBuildingException;
import beldetia.core.structure.Sequence;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.util.HashMap;
import java.util.List;

/**
 * {@inheritDoc}
 * Residues are contracted during add.
 * Residues are placed 1.54 apart along the x axis.
 * Every 10th residue is placed with an extra gap.
 * Every 60th residue starts a new row below the previous one, running in the opposite direction.
 */
public class DefaultSequence implements Sequence<Molecule, SuperatomSgroup> {
    /**
     * Spacing between neighbouring residues. The extra gap every 10th residue and the row drop at
     * each U-turn use the same length.
     */
    private static final double MIN_BOND_LENGTH = 1.54;
    private static final int LAYER_LENGTH = 10;

    private final Molecule molecule;

    private int residueCount = 0;
    private double x;
    private double y;
    private int direction = 1; //x direction * 1: right; -1: left
    private SgroupAtom prevResidue = null;


    public DefaultSequence() {
        molecule = new Molecule();
    }

    @Override
    public void add(final SuperatomSgroup residue) {
        // residueCount is the 0-based index of the residue being added.
        final boolean firstResidue = residueCount == 0;

        if (firstResidue) {
            // The molecule is inited from the first residue's dimension
            molecule.setDim(residue.getSgroupGraph().getDim());
        }

        // Contraction happens before the checks below, so a rejected residue is left contracted.
        residue.contract(0);
        final SgroupAtom residueAtom = residue.getSuperAtom();

        if (firstResidue) {
            residueAtom.setXY(0, 0);
        } else {
            final List<Integer> apOrders = residue.getAttachmentPointOrders();
            final List<Integer> prevApOrders = prevResidue.getSgroup().getAttachmentPointOrders();

            if (!apOrders.contains(1)) {
                throw new SequenceBuildingException("Residue has no first attachment point to connect to the sequence.");
            }

            if (!prevApOrders.contains(2)) {
                throw new SequenceBuildingException("The last residue has no second attachment point to connect the residue.");
            }

            // Indexes 1 to 9 advance by 1.54 each, so index 9 sits at x 13.86. Index 10 gets a
            // double step and lands at 16.94.
            x += MIN_BOND_LENGTH * direction;
            if (residueCount % LAYER_LENGTH == 0) {
                x += MIN_BOND_LENGTH * direction;
            }

            // At index 60 the double step is undone, so this residue sits one row lower, directly
            // under index 59. Later residues run the other way.
            if (residueCount % (LAYER_LENGTH * 6) == 0) { // U turn into a new row
                y -= MIN_BOND_LENGTH;
                x -= MIN_BOND_LENGTH * direction * 2;
                direction *= -1;
            }
            residueAtom.setXY(x, y);
        }

        // Checked after placement but before anything is added. On failure the molecule, the count
        // and the previous residue stay unchanged.
        if (residue.getSgroupGraph().getDim() != molecule.getDim()) {
            //All residues must have the dimension of the first one.
            throw new SequenceBuildingException("The dimension of the residue doesn't match with the dimension of the molecule.");
        }

        molecule.add(residueAtom);
        if (prevResidue != null) {
            final MolBond crossingBond = new MolBond(prevResidue, residueAtom);
            molecule.add(crossingBond);

            // The previous residue connects through its attachment point 2 and the new one through
            // point 1. The same map is refilled between the two calls.
            final HashMap<MolBond, Integer> bondAndOrder = new HashMap<>();
            bondAndOrder.put(crossingBond, 2);
            SuperatomSgroupUtil.setCrossingBonds(prevResidue, bondAndOrder);

            bondAndOrder.put(crossingBond, 1);
            SuperatomSgroupUtil.setCrossingBonds(residueAtom, bondAndOrder);
        }

        prevResidue = residueAtom;
        ++residueCount;
    }

    @Override
    public Molecule getStructure() {
        return molecule;
    }

    @Override
    public int getResidueCount() {
        return residueCount;
    }
}
