package beldetia.core.calculations.valencecheck;

import beldetia.core.ChemConst;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class calculates valence from a state defined by its valence property or valence state.
  */
final class FreeValenceElectronCountForValenceProp {

    private static final Logger LOGGER = Logger.getLogger(FreeValenceElectronCountForValenceProp.class.getName());

    /**
     * Creates a new instance.
     */
    private FreeValenceElectronCountForValenceProp() {
    }

    /**
     * Calculates valence from bond order.
     *
     * @param <AtomReference> atom reference type
     * @param atomInfo The atom info of the atom whose valence have to be calculated.
     * @param valence valence
     * @return the corresponding valence
     */
    static final <AtomReference> Valence checkValenceForBondOrder(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo, int valence) {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Valence property valence check.");
        }
        return getElectronsInBonds(atomInfo, valence, true);
    }

    /**
     * Calculate valence for the given state defined as a valence state.
     *
     * @param <AtomReference> atom reference type
     * @param atomInfo The atom info of the atom
     * @param valenceStatus The valence state.
     * @return the calculated valence.
     */
    static final <AtomReference> Valence getValenceForGivenValence(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo, int valenceStatus) {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Valence state valence check.");
        }
        // The valence state is reduced by radicals and by the absolute charge, so +1 and -1 both
        // take one electron, e.g. state 3 with charge -1 gives 2.
        int val = valenceStatus - atomInfo.getRadicalCount() - Math.abs(atomInfo.getCharge());
        return getElectronsInBonds(atomInfo, val, false);
    }

    
    /**
     * Calculates the free valence of the atom in the state given with the valence parameter.
     * The electrons in bonds are summed up; aromatic bonds contribute a number of electrons
     * that depends on the column of the element in the periodic table (corrected by the charge).
     * Offered coordinate bonds are subtracted as well.
     *
     * @param <AtomReference> atom reference type
     * @param atomInfo The atom info of the atom whose valence is calculated.
     * @param valence Possible valence.
     * @param bondOrder Set if it is known if the bond order is defined or not.
     * @return the calculated valence
     */
    private static <AtomReference> Valence getElectronsInBonds(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo, int valence, boolean bondOrder) {
        final int charge = atomInfo.getCharge();

        int electronsInBonds = atomInfo.getElectronCountInBonds();
        int aromBondCount = 0;
        int nonArombondCount = 0;
        int aromElectronCount = 0;
        int atNo = atomInfo.getAtno();
        int column = ChemConst.getColumn(atNo);
        // The charge shifts the element toward a neighbouring column, so N+ is handled as column
        // 14 and O- as column 15 in the switch below.
        column -= charge;

        int implHcount = atomInfo.getImplicitHCount();

        // These counts are used only to decide context-dependent aromatic contributions; the bond
        // electrons themselves come from getElectronCountInBonds.
        nonArombondCount = atomInfo.getBonds()[BondType.ANY.ordinal()] + atomInfo.getBonds()[BondType.SINGLE.ordinal()]
                + atomInfo.getBonds()[BondType.DOUBLE.ordinal()] + atomInfo.getBonds()[BondType.TRIPLE.ordinal()];
        aromBondCount = atomInfo.getBonds()[BondType.AROMATIC.ordinal()];

        int offeredCoordinatedBonds = 0;

        offeredCoordinatedBonds =
                getCoordinationBondCountOfDonorAtom(atomInfo);
        // Donated coordinate bonds count as non-aromatic context for the resonance decision, and
        // are also subtracted from the result below.
        nonArombondCount += offeredCoordinatedBonds;

        final int conj = BondType.CONJUGATED.ordinal();
        // Any conjugated bond ends the calculation with zero free valence, ignoring every other
        // bond.
        if (atomInfo.getBonds()[conj] > 0) {
            return Valence.createExactValence(0);
        }
        
        //nonaromatic bonds and implicit hydrogens
        nonArombondCount += implHcount;

        //resonance effect
        if (aromBondCount > 0) {
            switch (column) {
                case 16:            //oxygen like
                    if (aromBondCount == 1) {
                        aromElectronCount = 1;
                    } else if (aromBondCount == 2) {
                        // For a two-aromatic-bond oxygen-like atom, a bond-order check counts 3
                        // electrons and a valence-state check counts 4.
                        if(bondOrder) {
                            aromElectronCount = 3;
                        } else {
                            aromElectronCount = 4;
                        }
                    }
                    break;
                case 15:            //nitrogen like
                    if (aromBondCount == 1) {
                        aromElectronCount = 1;
                    } else if (aromBondCount == 2) {
                        // A valence of 4, or any extra non-aromatic bond or implicit H, makes a
                        // two-aromatic-bond nitrogen-like atom count 4 electrons instead of 3.
                        if (valence == 4) {
                            aromElectronCount = 4;
                        } else if (nonArombondCount > 0) {  //CONTEXT DEPENDENT RESONANCE; COORDINATE, DOUBLE AND HIMP
                            aromElectronCount = 4;
                        } else {
                            aromElectronCount = 3;
                        }
                    } else if (aromBondCount == 3) {
                        if (charge == 1) {
                            aromElectronCount = 4;
                        } else {
                            aromElectronCount = 3;
                        }
                    }
                    break;
                case 13:            //boron like
                    if (aromBondCount == 1) {
                        aromElectronCount = 1;
                    } else if (aromBondCount == 2) {
                        if (nonArombondCount > 0) {
                            aromElectronCount = 2;
                        } else {
                            aromElectronCount = 3;
                        }
                    }
                    break;
                default:
                    break;
            }

            // This is the fallback for other columns, or for counts the switch leaves at zero: 1.5
            // electrons per aromatic bond rounded down, e.g. 3 bonds give 3 + 1 = 4.
            if (aromElectronCount == 0) {
                aromElectronCount = aromBondCount + (aromBondCount / 2);
            }
        }

        electronsInBonds += aromElectronCount;

        //offered coordinate bonds are not in themselves
        return Valence.createExactValence((valence - electronsInBonds - offeredCoordinatedBonds));
    }

    /**
     * Get the number of donor coordination bonds.
     * @param atomInfo  AtomInfo object
     * @return the number
     */
    private static <AtomReference>
            int getCoordinationBondCountOfDonorAtom(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) {
        // The bonds are counted one by one only when the atom is a MolAtom; for other atom
        // references this returns 0 even when coordinate bonds exist.
        if (atomInfo.getBonds()[BondType.COORDINATE.ordinal()] > 0
                && atomInfo.getAtom() instanceof MolAtom) {
            MolAtom atom = (MolAtom) atomInfo.getAtom();
            int count = 0;
            for (MolBond b : atom.getBondArray()) {
                // Only bonds whose first atom is this atom count, so this atom is the donor.
                if (b.getBondType() == BondType.COORDINATE
                        && b.getAtom1() == atom) {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }
}
