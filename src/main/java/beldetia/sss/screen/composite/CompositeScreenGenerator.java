/*
 * Builds a fixed-length screening descriptor for a molecule: a fingerprint from ScreenMolUtil
 * followed by bytes telling which atom types occur overall, in rings, charged, as isotopes or as
 * radicals, which ring sizes occur, and thresholded ring and atom counts. generateDescriptor fills
 * the array in that order and advances pos by each section's byte count even when a section is
 * skipped, so every field keeps a fixed offset. Query and target descriptors come from the same
 * code with opposite handling of uncertainty: in query mode uncertain facts set no bits, in target
 * mode they set every bit they could mean, which suits a check that every query bit is also set in
 * the target. The molecule's valence checking and multicenters are changed while it runs and reset
 * at the end.
 */
package beldetia.sss.screen.composite;

import beldetia.common.util.TernaryBoolean;
import beldetia.core.calculations.FindAllRings;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.enumeration.supergraph.SupergraphFindAllRings;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.sss.screen.ScreenMolUtil;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.search.options.AtomPropertyMatchingOption;
import beldetia.sss.util.RingMembershipUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.beldetia.search.util.AtomTypeClassifier;
import com.google.common.collect.Sets;

import java.util.Collection;

public class CompositeScreenGenerator {

    //ExtraFingerprint
    private static final boolean CONTAINS_EXTRA_FINGERPRINT = true;
    private static final int EXTRA_FINGERPRINT_BYTE_COUNT = 17;

    //AtomType
    private static final int ATOMTYPE_EXIST_BYTE_COUNT = 2;
    //Charge
    private static final int CHARGE_EXIST_BYTE_COUNT = 2;
    //Isotope
    private static final int ISOTOPE_EXIST_BYTE_COUNT = 1;
    //Radical
    private static final int RADICAL_EXIST_BYTE_COUNT = 1;
    //RingLengthExists
    private static final int RING_LENGTH_EXIST_BYTE_COUNT = 2;
    //RingInfoStatistic
    private static final int RING_INFO_STAT_BYTE_COUNT = 1;
    //AtomStat
    private static final boolean INCLUDE_ATOMSTAT = true;
    private static final int ATOMSTAT_COUNT = 6;

    /**
     * 17 + 2 + 2 + 1 + 1 + 2 + 1 + 6 gives 32 bytes: 0 to 16 fingerprint, 17 all atom types, 18
     * ring atom types, 19 and 20 positive and negative charge, 21 isotope, 22 radical, 23 and 24
     * ring sizes, 25 ring statistics, 26 to 31 atom counts.
     */
    static final int FP_BYTE_COUNT =
            (CONTAINS_EXTRA_FINGERPRINT ? (EXTRA_FINGERPRINT_BYTE_COUNT) : 0)
                    + ATOMTYPE_EXIST_BYTE_COUNT
                    + CHARGE_EXIST_BYTE_COUNT
                    + ISOTOPE_EXIST_BYTE_COUNT
                    + RADICAL_EXIST_BYTE_COUNT
                    + RING_LENGTH_EXIST_BYTE_COUNT
                    + RING_INFO_STAT_BYTE_COUNT
                    + (INCLUDE_ATOMSTAT ? ATOMSTAT_COUNT : 0);

    /**
     * The length both handlers check every descriptor against.
     */
    public static final int LENGTH_IN_BYTES = FP_BYTE_COUNT;

    /**
     * Same bit positions as in AtomStatCalculator, bit 0 heavy atom, 1 hetero, 2 metal, 3 halogen,
     * 4 to 7 S, N, O and C, but here the metal and halogen masks also set the hetero bit.
     */
    private static final byte HEAVY_ATOM_BITMASK = 0b0000_0001;
    private static final byte HETERO_BITMASK = 0b0000_0011;
    private static final byte METAL_BITMASK = 0b0000_0111;
    private static final byte HALOGEN_BITMASK = 0b0000_1011;

    private static final byte S_BITMASK = 0b0001_0011;
    private static final byte N_BITMASK = 0b0010_0011;
    private static final byte O_BITMASK = 0b0100_0011;
    private static final byte C_BITMASK = (byte) 0b1000_0001;

    /**
     * Bit 2, used for hydrogen isotopes because getAtomBitMask gives hydrogen an empty mask.
     */
    private static final byte H_BITMASK_FOR_ISOTOPE = 0b0100;

    static byte[] generateDescriptor(Molecule mol, boolean queryMode, ScreenOptions screenOptions) {
        byte[] data = new byte[FP_BYTE_COUNT];
        int pos = 0;
        // Valence checking is off during the calculation and is switched back on with default
        // options at the end, not returned to its earlier setting.
        mol.setValenceCheckEnabled(false);

        if (CONTAINS_EXTRA_FINGERPRINT) {
            // For a query that is an RgMolecule only its root is fingerprinted; this runs before
            // the multicenter transform below, and the resulting bytes fill the front of data.
            byte[] fp = ScreenMolUtil.getExploratoryFingerprint(
                    takeMustFragmentForQuery(mol, queryMode),
                    EXTRA_FINGERPRINT_BYTE_COUNT,
                    6,
                    2,
                    -1,
                    true,
                    queryMode);
            for (int i = 0; i < fp.length; i++) {
                data[pos++] = fp[i];
            }
        }

        // Every section after the fingerprint sees the transformed molecule; restoreMulticenters
        // is called on mol near the end, so the two calls must stay paired around these sections.
        MulticenterTransform mct = new MulticenterTransform();
        mct.transformMulticenters(mol);
        Molecule correctedMol = takeMustFragmentForQuery(mol, queryMode);
        MolAtom[] atoms = correctedMol.getAtomArray();

        //AtomType
        RingMembershipUtil ringInfo = new RingMembershipUtil(correctedMol, true, queryMode);
        // ringInfo is built once from the corrected molecule and shared by the cyclic-atom,
        // ring-statistic and atom-count sections, which all look atoms up by their position in
        // atoms.
        data[pos++] = getTotalAtomBits(atoms, queryMode);
        data[pos++] = getCyclicAtomBits(atoms, queryMode, ringInfo);

        // The queryMode test comes first, so screenOptions is never read for targets, which pass
        // null; an ignored property leaves its bytes at zero, and a zero query byte passes any
        // target.
        boolean ignoreChargeBits = queryMode && screenOptions.getChargeMatchingOption() == AtomPropertyMatchingOption.IGNORE;
        if (!ignoreChargeBits) {
            //+ Charge
            data[pos++] = getPosChargeBits(atoms, queryMode);
            //- Charge
            data[pos++] = getNegChargeBits(atoms, queryMode);
        } else {
            pos += CHARGE_EXIST_BYTE_COUNT;
        }

        boolean ignoreIsotopeBits = queryMode && screenOptions.getIsotopeMatchingOption() == AtomPropertyMatchingOption.IGNORE;
        if (!ignoreIsotopeBits) {
            data[pos++] = getIsotopeBits(atoms, queryMode);
        } else {
            pos += ISOTOPE_EXIST_BYTE_COUNT;
        }

        boolean ignoreRadicalBits = queryMode && screenOptions.getRadicalMatchingOption() == AtomPropertyMatchingOption.IGNORE;
        if (!ignoreRadicalBits) {
            data[pos++] = getRadicalBits(atoms, queryMode);
        } else {
            pos += RADICAL_EXIST_BYTE_COUNT;
        }

        // Computed once and passed to both ring sections, which treat atoms inside these Sgroups
        // as uncertain.
        Collection<Sgroup> repeatingUnitSgroups = getRepeatingUnitSgroups(correctedMol);

        // Ring sections write into data at pos themselves, so pos is advanced here by the fixed
        // section size whether or not any bits were set.
        computeRingLengthExistBits(correctedMol, queryMode, data, pos, repeatingUnitSgroups);
        pos += RING_LENGTH_EXIST_BYTE_COUNT;

        computeRingStat(atoms, ringInfo, queryMode, data, pos, repeatingUnitSgroups);
        pos += RING_INFO_STAT_BYTE_COUNT;

        if (INCLUDE_ATOMSTAT) {
            computeAtomCountStat(atoms, ringInfo, queryMode, data, pos);
        }

        mct.restoreMulticenters(mol);
        mol.setValenceCheckEnabled(true);
        mol.setValenceCheckOptions(ValenceCheckOptions.DEFAULT);

        return data;
    }

    /**
     * Keeps repeating-unit Sgroups that PolymerUtil does not report as polymer Sgroups; a set is
     * used, so each Sgroup appears once.
     */
    private static Collection<Sgroup> getRepeatingUnitSgroups(Molecule correctedMol) {
        Collection<Sgroup> repeatingUnitSgroups = Sets.<Sgroup>newHashSet();
        for (Sgroup sgroup : correctedMol.getSgroupArray()) {
            if (sgroup instanceof RepeatingUnitSgroup && !PolymerUtil.isPolymerSgroup(sgroup)) {
                repeatingUnitSgroups.add(sgroup);
            }
        }
        return repeatingUnitSgroups;
    }

    /**
     * Writes two bytes of ring-size presence; if any ring atom passes canRepresentMoreAtoms, ring
     * sizes are uncertain for the whole molecule and setNoScreenInfo fills both bytes instead.
     */
    private static void computeRingLengthExistBits(Molecule correctedMol, boolean queryMode, byte[] data, int pos, Collection<Sgroup> repeatingUnitSgroups) {
        for (MolAtom atom : correctedMol.atoms()) {
            if (correctedMol.isAtomInRing(atom) && canRepresentMoreAtoms(atom, queryMode, repeatingUnitSgroups)) {
                setNoScreenInfo(queryMode, data, pos, RING_LENGTH_EXIST_BYTE_COUNT);
                return;
            }
        }
        FindAllRings allRingsSearcher = new SupergraphFindAllRings();
        allRingsSearcher.setGraph(correctedMol);
        allRingsSearcher.startRingSearch(
                14,
                false,
                0,
                180);
        int[][][] ringSets = allRingsSearcher.getAromaticAndAliphaticRings();
        // When the search stops at its calculation limit the found rings may be incomplete, so
        // both bytes get the no-information value.
        boolean isRingSearchTimeout = allRingsSearcher.calculationLimitReached();
        if (isRingSearchTimeout) {
            setNoScreenInfo(queryMode, data, pos, RING_LENGTH_EXIST_BYTE_COUNT);
            return;
        }
        // ringCount is indexed directly by ring length, so only rings of up to 10 atoms are
        // recorded and longer ones are ignored.
        final int MAX_RING_LEN = 10;
        int[] ringCount = new int[MAX_RING_LEN + 1];
        for (int[][] ringSet : ringSets) {
            for (int[] ring : ringSet) {
                if (ring.length < ringCount.length) {
                    ringCount[ring.length]++;
                }
            }
        }
        data[pos] |= ringCount[3] >= 1 ? 0b0000_0001 : 0; //1 means 1 or more
        data[pos] |= ringCount[4] >= 1 ? 0b0000_0010 : 0; //1 means 1 or more

        // Three threshold bits per size: four six-membered rings give 0b111 shifted into bits 5 to
        // 7, while a single one sets only bit 5.
        data[pos] |= convertCountToExist(ringCount[5], 3) << 2; //bit 2 means 4 or more
        data[pos] |= convertCountToExist(ringCount[6], 3) << 5; //bit 2 means 4 or more

        // The second byte holds two bits each for sizes 7 to 10, meaning at least one and at least
        // two rings.
        data[pos + 1] |= convertCountToExist(ringCount[7], 2); //1 means 1 or more
        data[pos + 1] |= convertCountToExist(ringCount[8], 2) << 2; //1 means 1 or more
        data[pos + 1] |= convertCountToExist(ringCount[9], 2) << 4; //1 means 1 or more
        data[pos + 1] |= convertCountToExist(ringCount[10], 2) << 6; //1 means 1 or more
    }

    /**
     * Query bytes become 0, requiring nothing, and target bytes become 0xFF, containing any query
     * bits, so an uncertain section cannot cause a rejection.
     */
    private static void setNoScreenInfo(boolean queryMode, byte[] data, int pos, int count) {
        byte toSet = queryMode ? (byte) 0 : (byte) 255;
        for (int i = pos; i < pos + count; i++) {
            data[i] = toSet;
        }
    }

    /**
     * Packs the AtomStatCalculator counts into six bytes: heavy atoms, hetero atoms, metal with
     * halogen, S with N, then O and C, each pairing the all-atom count from row 0 with the
     * ring-atom count from row 1.
     */
    private static void computeAtomCountStat(MolAtom[] atoms, RingMembershipUtil ringInfo, boolean queryMode, byte[] data, int pos) {
        int[][] atomCounts = AtomStatCalculator.calculate(atoms, ringInfo, queryMode);
        data[pos++] = mergeInts(atomCounts[0][0], atomCounts[1][0]);
        data[pos++] = mergeInts(atomCounts[0][1], atomCounts[1][1]);
        data[pos++] = mergeInts(atomCounts[0][2], atomCounts[1][2], atomCounts[0][3], atomCounts[1][3]);
        data[pos++] = mergeInts(atomCounts[0][4], atomCounts[1][4], atomCounts[0][5], atomCounts[1][5]);
        data[pos++] = mergeInts(atomCounts[0][6], atomCounts[1][6]);
        data[pos++] = mergeInts(atomCounts[0][7], atomCounts[1][7]);
    }

    /**
     * Encodes two counts as 4-bit threshold codes, i in the high nibble and j in the low; the
     * shift drops the at-least-1 bit, leaving at least 2, 4, 8 and 16. For example i = 5 gives
     * 0b00111 >> 1 = 0b0011, so with j = 0 the byte is 0b0011_0000, and a count of 1 sets nothing.
     */
    private static byte mergeInts(int i, int j) {
        final int BYTES_USED = 5;
        byte b1 = (byte) (convertCountToExist(i, BYTES_USED) >> 1);
        byte b2 = (byte) (convertCountToExist(j, BYTES_USED) >> 1);
        return (byte) ((b1 << BYTES_USED - 1) + b2);
    }

    /**
     * Four 2-bit codes meaning at least 2 and at least 4, placed at bits 6, 4, 2 and 0 in argument
     * order, since BYTES_USED * 2 is 6, BYTES_USED + 1 is 4 and BYTES_USED - 1 is 2; the fields do
     * not overlap, so adding them equals ORing them.
     */
    private static byte mergeInts(int i, int j, int k, int l) {
        final int BYTES_USED = 3;
        byte b1 = (byte) (convertCountToExist(i, BYTES_USED) >> 1);
        byte b2 = (byte) (convertCountToExist(j, BYTES_USED) >> 1);
        byte b3 = (byte) (convertCountToExist(k, BYTES_USED) >> 1);
        byte b4 = (byte) (convertCountToExist(l, BYTES_USED) >> 1);
        return (byte) ((b1 << BYTES_USED * 2)
                + (b2 << BYTES_USED + 1)
                + (b3 << BYTES_USED - 1)
                + b4);
    }

    /**
     * Only a query RgMolecule is reduced to its root; any other molecule, and every target, is
     * used as given.
     */
    private static Molecule takeMustFragmentForQuery(Molecule mol, boolean queryMode) {
        return queryMode && mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
    }

    /**
     * ORing all masks records, per bit, whether at least one atom of that type occurs.
     */
    private static byte getTotalAtomBits(MolAtom[] atoms, boolean queryMode) {
        byte value = 0;
        for (MolAtom atom : atoms) {
            value |= getAtomBitMask(atom, queryMode);
        }
        return value;
    }

    /**
     * Like getTotalAtomBits but restricted to ring atoms, with UNKNOWN ring membership counted
     * only for targets.
     */
    private static byte getCyclicAtomBits(MolAtom[] atoms, boolean queryMode, RingMembershipUtil ringInfo) {
        byte value = 0;
        for (int i = 0; i < atoms.length; i++) {
            MolAtom atom = atoms[i];
            TernaryBoolean tb = ringInfo.isRingAtom(atom, i);
            if (tb == TernaryBoolean.TRUE || (tb == TernaryBoolean.UNKNOWN && !queryMode)) {
                value |= getAtomBitMask(atom, queryMode);
            }
        }
        return value;
    }

    /**
     * Atom types present among positively charged atoms; getNegChargeBits below does the same for
     * negative charges.
     */
    private static byte getPosChargeBits(MolAtom[] atoms, boolean queryMode) {
        byte value = 0;
        for (MolAtom atom : atoms) {
            if (atom.getCharge() > 0) {
                value |= getAtomBitMask(atom, queryMode);
            }
        }
        return value;
    }

    private static byte getNegChargeBits(MolAtom[] atoms, boolean queryMode) {
        byte value = 0;
        for (MolAtom atom : atoms) {
            if (atom.getCharge() < 0) {
                value |= getAtomBitMask(atom, queryMode);
            }
        }
        return value;
    }

    /**
     * Atoms with a nonzero mass number contribute their type bits, and a hydrogen, whose type mask
     * is empty, contributes bit 2 instead, also when its hydrogen status is UNKNOWN for a target.
     */
    private static byte getIsotopeBits(MolAtom[] atoms, boolean queryMode) {
        byte value = 0;
        for (MolAtom atom : atoms) {
            if (atom.getMassno() != 0) {
                TernaryBoolean tb = AtomTypeClassifier.isHydrogen(atom);
                if (tb == TernaryBoolean.TRUE || (tb == TernaryBoolean.UNKNOWN && !queryMode)) {
                    value |= H_BITMASK_FOR_ISOTOPE;
                }
                value |= getAtomBitMask(atom, queryMode);
            }
        }
        return value;
    }

    private static byte getRadicalBits(MolAtom[] atoms, boolean queryMode) {
        byte value = 0;
        for (MolAtom atom : atoms) {
            if (atom.getRadicalCount() != 0) {
                value |= getAtomBitMask(atom, queryMode);
            }
        }
        return value;
    }

    /**
     * Same decision order as AtomStatCalculator.getAtomBitMask: hydrogen gives 0, the first
     * definite class returns its mask, and in target mode each UNKNOWN ORs its mask in; here the
     * hetero test does not exclude metals and halogens.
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

        tb = AtomTypeClassifier.isHalogen(atom);
        if (tb == TernaryBoolean.TRUE) {
            return HALOGEN_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            b |= HALOGEN_BITMASK;
        }

        tb = AtomTypeClassifier.isMetal(atom);
        if (tb == TernaryBoolean.TRUE) {
            return METAL_BITMASK;
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            b |= METAL_BITMASK;
        }

        tb = AtomTypeClassifier.isHetero(atom);
        if (tb == TernaryBoolean.TRUE) {
            return (byte) (b | HETERO_BITMASK);
        } else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
            b |= HETERO_BITMASK;
        }
        return b;
    }

    /**
     * True for the atom-list number, an alias HomologyUtil reports as homology, a link node, or
     * membership in any of the given Sgroups; callers then treat the atom's ring information as
     * uncertain.
     */
    private static boolean canRepresentMoreAtoms(MolAtom atom, boolean queryMode, Collection<Sgroup> repeatingUnitSGroups) {
        // 134: atom list
        if (atom.getAtno() == 134 ||
                HomologyUtil.isHomology(atom.getAliasstr()) ||
                atom.isLinkNode()) {
            return true;
        }
        for (Sgroup sgroup : repeatingUnitSGroups) {
            if (sgroup.contains(atom)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one byte: bits 0 to 3 threshold how many atoms are in rings, bits 4 to 7 how many of
     * those have three or more ring bonds and are not flagged by canRepresentMoreAtoms.
     */
    private static void computeRingStat(MolAtom[] atoms, RingMembershipUtil ringInfo, boolean queryMode, byte[] data, int start, Collection<Sgroup> repeatingUnitSgroups) {
        int ringAtomCount = 0;
        int multiConnRingAtomCount = 0;
        for (int i = 0; i < atoms.length; i++) {
            MolAtom atom = atoms[i];
            TernaryBoolean isRingAtom = ringInfo.isRingAtom(atom, i);
            int ringBondCount = ringInfo.getNumberOfRingBonds(atom, i);
            // A positive ring-bond count includes the atom even when isRingAtom is FALSE, or
            // UNKNOWN in query mode.
            if (isRingAtom == TernaryBoolean.TRUE ||
                    (isRingAtom == TernaryBoolean.UNKNOWN && !queryMode) ||
                    ringBondCount > 0) {
                ringAtomCount++;
                if (ringBondCount >= 3 && !canRepresentMoreAtoms(atom, queryMode, repeatingUnitSgroups)) {
                    multiConnRingAtomCount++;
                }
            }
        }
        // Six threshold bits shifted right by two keep the levels 4, 8, 16 and 32; for example 10
        // ring atoms give 0b001111 >> 2 = 0b0011. Capping at 127 keeps the byte cast positive.
        data[start] |=
                convertCountToExist((byte) Math.min(ringAtomCount, 127), 6) >> 2;
        // Four levels 1, 2, 4 and 8 in the high nibble; three such atoms give 0b0011 << 4 =
        // 0b0011_0000.
        data[start] |=
                convertCountToExist((byte) Math.min(multiConnRingAtomCount, 127), 4) << 4;
    }

    /**
     * Bit p is set when num is at least 2 to the power p, for each p below bitsUsed, which is
     * capped at 8; num = 3 with 3 bits gives 0b011. A larger count always sets a superset of a
     * smaller count's bits, so a query count passes a bit-subset test against any equal or larger
     * target count.
     */
    private static byte convertCountToExist(int num, int bitsUsed) {
        byte res = 0;
        bitsUsed = Math.min(8, bitsUsed);
        for (int pos = 0; pos < bitsUsed; pos++) {
            res |= (num >= 1 << pos) ? (1 << pos) : 0;
        }
        return res;
    }
}
