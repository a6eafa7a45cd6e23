/*
 * Classifies every atom into an eight-bit type mask and counts, for each bit, how many atoms carry
 * it, once over all atoms and once over ring atoms. calculate builds all masks first, then passes
 * each mask to incrementResult for row 0 and, where ring membership allows, for row 1. Uncertain
 * facts add no bits in query mode but add every bit they might mean in target mode, so query
 * counts lean low and target counts lean high.
 */
package beldetia.sss.screen.composite;

import beldetia.common.util.TernaryBoolean;
import beldetia.sss.util.RingMembershipUtil;
import beldetia.struc.MolAtom;

import com.beldetia.search.util.AtomTypeClassifier;

public class AtomStatCalculator {

    /**
     * Bit 0 is heavy atom, 1 hetero, 2 metal, 3 halogen, and 4 to 7 are S, N, O and C; every mask
     * sets bit 0, and the S, N and O masks also set bit 1.
     */
    private static final byte HEAVY_ATOM_BITMASK = 0b0000_0001;
    private static final byte NON_METALHAL_HETERO_BITMASK = 0b0000_0011;
    private static final byte METAL_BITMASK = 0b0000_0101;
    private static final byte HALOGEN_BITMASK = 0b0000_1001;

    private static final byte S_BITMASK = 0b0001_0011;
    private static final byte N_BITMASK = 0b0010_0011;
    private static final byte O_BITMASK = 0b0100_0011;
    private static final byte C_BITMASK = (byte) 0b1000_0001;

    /**
     * MEASURE_COUNT rows of BIT_MASK_LENGTH counters: 2 times 8 gives 16.
     */
    static final int BIT_MASK_LENGTH = 8;
    static final int MEASURE_COUNT = 2;
    public static final int RES_LENGTH_IN_INTS = BIT_MASK_LENGTH * MEASURE_COUNT;

    /**
     * atoms must be indexed as ringInfo expects, since it receives each atom together with its
     * index; an empty array gives two all-zero rows.
     */
    public static int[][] calculate(MolAtom[] atoms, RingMembershipUtil ringInfo, boolean queryMode) {
        byte[] atomBitMasks = getAllAtomBitMasks(atoms, queryMode);
        int[][] res = new int[MEASURE_COUNT][BIT_MASK_LENGTH];
        for (int atomInd = 0; atomInd < atoms.length; atomInd++) {
            incrementResult(res[0], atomBitMasks[atomInd]);
            TernaryBoolean ringMembership = ringInfo.isRingAtom(atoms[atomInd], atomInd);
            if (ringMembership == TernaryBoolean.TRUE || (ringMembership == TernaryBoolean.UNKNOWN && !queryMode)) {
                incrementResult(res[1], atomBitMasks[atomInd]);
            }
        }
        return res;
    }

    /**
     * For example a mask of 0b0100_0011 raises counters 0, 1 and 6; bit 7 of a negative byte still
     * tests true because sign extension keeps it set in the promoted int.
     */
    private static void incrementResult(int[] atomStatCalcResult, byte b) {
        for (int bitInd = 0; bitInd < BIT_MASK_LENGTH; bitInd++) {
            if ((b & (1 << bitInd)) == (1 << bitInd)) {
                atomStatCalcResult[bitInd]++;
            }
        }
    }

    private static byte[] getAllAtomBitMasks(MolAtom[] atoms, boolean queryMode) {
        byte[] ret = new byte[atoms.length];
        for (int atomInd = 0; atomInd < atoms.length; atomInd++) {
            ret[atomInd] = getAtomBitMask(atoms[atomInd], queryMode);
        }
        return ret;
    }

    /**
     * The first definite TRUE returns that class's mask alone, while in target mode each UNKNOWN
     * ORs its mask into b, so an atom that is unknown on every test gives 0b1111_1111.
     */
    private static byte getAtomBitMask(MolAtom atom, boolean queryMode) {
        TernaryBoolean tb = AtomTypeClassifier.isHydrogen(atom);
        if (tb == TernaryBoolean.TRUE) {
            return 0;
        } else if (queryMode && tb == TernaryBoolean.UNKNOWN) {
            return 0;
        }

        byte b = HEAVY_ATOM_BITMASK;

        tb = AtomTypeClassifier.isSpecifiedAtom(atom, 6);
        if (tb == TernaryBoolean.TRUE) {
            return C_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            b |= C_BITMASK;
        }
        tb = AtomTypeClassifier.isSpecifiedAtom(atom, 7);
        if (tb == TernaryBoolean.TRUE) {
            return N_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            b |= N_BITMASK;
        }

        tb = AtomTypeClassifier.isSpecifiedAtom(atom, 8);
        if (tb == TernaryBoolean.TRUE) {
            return O_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            b |= O_BITMASK;
        }

        tb = AtomTypeClassifier.isSpecifiedAtom(atom, 16);
        if (tb == TernaryBoolean.TRUE) {
            return S_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            b |= S_BITMASK;
        }

        TernaryBoolean isHal = AtomTypeClassifier.isHalogen(atom);
        if (isHal == TernaryBoolean.TRUE) {
            return HALOGEN_BITMASK;
        } else if (isHal == TernaryBoolean.UNKNOWN && !queryMode) {
            b |= HALOGEN_BITMASK;
        }

        TernaryBoolean isMetal = AtomTypeClassifier.isMetal(atom);
        if (isMetal == TernaryBoolean.TRUE) {
            return METAL_BITMASK;
        } else if (isMetal == TernaryBoolean.UNKNOWN && !queryMode) {
            b |= METAL_BITMASK;
        }

        // Hetero excludes metals and halogens here; unlike the earlier returns, a TRUE result
        // keeps the UNKNOWN bits already gathered in b.
        TernaryBoolean notHalMetal = TernaryBoolean.not(TernaryBoolean.or(isMetal, isHal));
        tb = TernaryBoolean.and(AtomTypeClassifier.isHetero(atom), notHalMetal);
        if (tb == TernaryBoolean.TRUE) {
            return (byte) (b | NON_METALHAL_HETERO_BITMASK);
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            b |= NON_METALHAL_HETERO_BITMASK;
        }
        return b;
    }
}
