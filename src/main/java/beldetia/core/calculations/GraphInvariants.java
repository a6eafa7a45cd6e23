/*
 * Computes per-atom graph invariants and canonical ranks for a molecule graph. Each atom's
 * properties are packed into a 64-bit value; uniqueness mode can add ring-parity and chirality
 * corrections. makeRanks then refines these values into ranks by repeatedly re-sorting atoms on
 * their old rank and on a product of primes chosen by their neighbours' ranks. The stereo mode
 * repeats that ranking, folding centre parity and E/Z results back in until the rank count stops
 * changing. modeFlag, stereo and calculatedChirality are instance state shared between the steps
 * of one call, and each calculate overload resets it first through init; the prime table is a
 * static cache.
 */
package beldetia.core.calculations;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A class to calculate canonical indices.
 */
public final class GraphInvariants implements StereoConstants {

  /**
   * Base mass number per atomic number, subtracted from an atom's mass number when isotopes are
   * encoded; index 0 holds 0 and also serves atomic numbers at or beyond the array length.
   */
  private static final int[] MIN_MASSNO = new int[110];

  static {
    /* Default isotope array, from the most common isotopes */
    MIN_MASSNO[0] = 0;
    for (int Z = 1; Z < MIN_MASSNO.length; Z++) {
      MIN_MASSNO[Z] = PeriodicSystem.getIsotope(Z, 0);
    }
  }

  /**
   * Sort key for one refinement pass of makeRanks: the old rank is the primary key, so an
   * equivalence class can split but never merge with another.
   */
  private static class RankedElement implements Comparable<RankedElement> {

    private final int rank;
    private final long caninv;
    private final int index;

    public RankedElement(int rank, long caninv, int index) {
      this.rank = rank;
      this.caninv = caninv;
      this.index = index;
    }

    @Override
    public int compareTo(RankedElement that) {
      int rankComp = this.rank - that.rank;
      if (rankComp == 0) {
        // Ties on rank fall back to the neighbour product; signum keeps the result in -1..1.
        return Long.signum(this.caninv - that.caninv);
      }
      return rankComp;
    }
  }

  /**
   * Option bits read by isNoHydro, isUniqueNeeded and getInitialInvariants; the makeInitial
   * overloads and recalcCanInv change it, and it stays on the instance after they return.
   */
  private int modeFlag = 0;

  public static final int MASK_UNIQUE_SMILES = 1;
  public static final int MASK_IGNORE_EXPLICIT_H = 1 << 1;
  public static final int MASK_INCLUDE_ATOM_MAPS = 1 << 2;
  public static final int IGNORE_STEREO_IN_RINGS = 1 << 3;
  public static final int IGNORE_CHARGE = 1 << 4;
  public static final int IGNORE_BONDTYPE = 1 << 6;

  /**
   * Per-atom stereo class built by findStereoAtoms and refined in makeStereoRanks; it is reset to
   * null when that method ends.
   */
  private int[] stereo = null;

  /**
   * Values 10 and above are settled stereo elements and the only ones stereoAdjustment scores;
   * value % 10 maps each settled class to its possible counterpart (11 to 1, 12 to 2).
   */
  static final int NO_STEREO = 0;
  /*
    Optional strochem information. Atoms are with calculated parity, bonds not:
          There are stereocenters, those differs by first neighbours:
    */
  static final int STEREO_PAR = 11;
  private static final int STEREO_DBS = 12;
  /*
    There are any possible stereocenters, those differs by later neighbours:
    */
  static final int POSSIBLE_STEREO_PAR = 1;
  private static final int POSSIBLE_STEREO_DBS = 2;

  private void init() {
    // Each calculate call starts from cleared option modes and an empty chirality
    // cache, so a previous call cannot leak into this one.
    modeFlag = modeFlag & ~(MASK_UNIQUE_SMILES | MASK_IGNORE_EXPLICIT_H | MASK_INCLUDE_ATOM_MAPS
        | IGNORE_STEREO_IN_RINGS | IGNORE_CHARGE | IGNORE_BONDTYPE);
    this.calculatedChirality = null;
  }

  /**
   * With every mode bit cleared, hydrogens are ranked like other atoms and no ring or chirality
   * corrections are applied.
   */
  public int calculate(MoleculeGraph mol, int[] ranks) {
    init();
    long[] flags = makeInitial(mol);
    return makeRanks(mol.getCtab(), flags, ranks, isNoHydro());
  }

  /**
   * IGNORE_STEREO_IN_RINGS, IGNORE_CHARGE and IGNORE_BONDTYPE use the same bit in options and in
   * modeFlag.
   */
  public int calculate(MoleculeGraph mol, int[] ranks, int options) {
    init();
    if ((options & IGNORE_STEREO_IN_RINGS) != 0) {
      modeFlag |= IGNORE_STEREO_IN_RINGS;
    }
    if ((options & IGNORE_CHARGE) != 0) {
      modeFlag |= IGNORE_CHARGE;
    }
    if ((options & IGNORE_BONDTYPE) != 0) {
      modeFlag |= IGNORE_BONDTYPE;
    }
    // the option bits below differ from the mode flag bits they set
    if ((options & 1) != 0) {
      modeFlag = modeFlag | MASK_IGNORE_EXPLICIT_H;
    }
    // Bit 2 returns before bits 4 and 0x20 are read, so uniqueness and atom maps have no effect in
    // stereo mode.
    if ((options & 2) != 0) {
      return makeStereoRanks(ranks, mol);
    }
    if ((options & 4) != 0) {
      modeFlag |= MASK_UNIQUE_SMILES;
    }
    if ((options & 0x20) != 0) {
      modeFlag |= MASK_INCLUDE_ATOM_MAPS;
    }
    // Passing the current bits back leaves them unchanged, because this makeInitial overload
    // rewrites exactly those two bits.
    long[] flags = makeInitial(mol, isUniqueNeeded(), isNoHydro());
    return makeRanks(mol.getCtab(), flags, ranks, isNoHydro());
  }


  /**
   * Only uniqueness is chosen here; init has cleared the ignore-H bit, so hydrogens keep their own
   * ranks.
   */
  public int calculate(MoleculeGraph mol, int[] ranks, boolean uniqueFlag) {
    init();
    if (uniqueFlag) {
      modeFlag |= MASK_UNIQUE_SMILES;
    } else {
      modeFlag &= ~MASK_UNIQUE_SMILES;
    }

    long[] flags = makeInitial(mol, isUniqueNeeded(), isNoHydro());
    return makeRanks(mol.getCtab(), flags, ranks, isNoHydro());
  }

  /**
   * Ranks once, classifies stereo atoms, then loops: each pass rebuilds the start values from the
   * current ranks plus a 0..4 stereo score and ranks again.
   */
  private Integer makeStereoRanks(int[] ranks, MoleculeGraph mol) {
    long[] flags = makeInitial(mol);
    if ((modeFlag & IGNORE_STEREO_IN_RINGS) == 0) {
      correctGrinvCalc(flags, mol, isNoHydro());
    }
    // Starting old_n at 0 makes the loop run at least once whenever the first pass found any rank.
    int old_n = 0, new_n = makeRanks(mol.getCtab(), flags, ranks, isNoHydro());
    if (stereo == null) {
      int an = mol.getAtomCount();
      stereo = findStereoAtoms(an, mol, ranks);
    }
    // The loop ends when a pass leaves the rank count unchanged or no two stereo atoms share a
    // rank any more.
    while (old_n != new_n && consideringStereoMakesSense(mol, ranks, stereo)) {
      old_n = new_n;
      updateStereoWithNewGrinv(mol, ranks, stereo);
      for (int i = 0; i < mol.getAtomCount(); i++) {
        if (ranks[i] == -1) {
          continue;
        }
        // Spacing by 100 keeps the previous order and lets the score split only atoms within one
        // class, e.g. rank 3 gives 300, with chirality 8 it becomes 302 and with 16 it becomes
        // 301.
        flags[i] = 100 * ranks[i] + stereoAdjustment(mol, i, ranks);
      }

      new_n = makeRanks(mol.getCtab(), flags, ranks, isNoHydro());
    }
    // Cleared so the next stereo call classifies atoms again from its own first ranks.
    stereo = null;
    return new Integer(new_n);
  }

  /**
   * Promotes a possible centre or double-bond end to settled once all its neighbours carry
   * distinct ranks under the current ranking.
   */
  static void updateStereoWithNewGrinv(MoleculeGraph mol, int[] ranks, int[] stereo) {
    for (int i = 0; i < stereo.length; i++) {
      if (stereo[i] == POSSIBLE_STEREO_DBS) {
        if (hasDiffGrinvNeighbors(mol, i, ranks)) {
          stereo[i] = STEREO_DBS;
        }
      } else if (stereo[i] == POSSIBLE_STEREO_PAR && hasDiffGrinvNeighbors(mol, i, ranks)) {
        stereo[i] = STEREO_PAR;
      }
    }
  }

  private int stereoAdjustment(MoleculeGraph mol, int i, int[] ranks) {

    // The score is 0 for no stereo, 1 or 2 for the two chirality results, and 3 or 4 for the two
    // E/Z results.
    if (stereo[i] < 10) {
      return 0;
    }

    if (stereo[i] == STEREO_PAR) {
      // The cache lives until the next init, so a chirality computed in an earlier pass is reused
      // in later passes of the same call.
      if (calculatedChirality == null) {
        calculatedChirality = new int[mol.getAtomCount()];
      }
      int chirality = getChirality(mol, i, ranks, calculatedChirality);
      if (chirality == 16) {
        return 1;
      }
      if (chirality == 8) {
        return 2;
      }
    } else if (stereo[i] == STEREO_DBS) {
      int[] neighbs = mol.getCtab()[i];
      // real DBS
      for (int j = 0; j < neighbs.length; j++) {
        int neighb = neighbs[j];
        int bondIdx = mol.getBondTable().getBondIndex(i, neighb);
        MolBond bond = mol.getBond(bondIdx);
        if (bond.getType() != 2) {
          continue;
        }
        // A double bond in a ring downgrades the atom to NO_STEREO for the remaining passes.
        if (mol.isRingBond(bondIdx)) {
          stereo[i] = NO_STEREO;
          return 0;
        }
        int st2 = GraphInvariants.calcGrinvBasedEZ(mol, bond, i, neighb, ranks);
        if (st2 == 64) {
          return 3;
        }
        if (st2 == 128) {
          return 4;
        }
      }
    }
    return 0;
  }

  private int[] calculatedChirality = null;

  /**
   * Derives a rank-based chirality (8 or 16) from the atom's local parity, caching non-zero
   * results in cc, where 0 means not yet computed.
   */
  private static int getChirality(MoleculeGraph mol, int idx, int[] ranks, int[] cc) {
    if (cc[idx] != 0) {
      return cc[idx];
    }
    MolAtom a = mol.getAtom(idx);
    // Nitrogen yields 0 unless it lies in at least three SSSR rings; that result is not cached.
    if (a.getAtno() == 7) {
      int[][] atomInRings = mol.getSSSRIdxesForAtoms();
      if (atomInRings[idx].length < 3) {
        return 0;
      }
    }

    int[][] ctab = mol.getCtab();
    int[] an = ctab[idx];
    int anl = an.length;
    int chirality = mol.getLocalParity(idx);

    // Atoms with two or fewer neighbours, or with local parity 0 or 3, keep the raw local parity
    // as their result.
    if (anl > 2 && chirality != 0 && chirality != 3) {
      int[] g = new int[4];
      int[] an2 = new int[ctab.length];

      int i = 0;
      for (; i < an.length && i < 4; i++) {
        int ligIdx = an[i];
        MolAtom lig = mol.getAtom(ligIdx);
        lig.getMassno();
        {
          // Plain hydrogens become -1 in both the index list and the rank list.
          if (lig.isPlainHydrogen()) {
            g[i] = -1;
            an2[i] = -1;
          } else {
            g[i] = ranks[ligIdx];
            an2[i] = an[i];
          }
        }
      }
      for (; i < 4; i++) {
        g[i] = -1;
      }
      // The fourth slot is read only when there are four or more neighbours, in which case the
      // loop has filled it.
      int s1 = MolAtom.paritySign(an2[0], an2[1], an2[2],
          (anl > 3) ? an2[3] : -1);
      int s2 = MolAtom.paritySign(g[0], g[1], g[2], g[3]);
      // Parity 1 maps to 8 and 2 to 16; when the sign for neighbour order and the sign for rank
      // order differ, XOR with 0x18 swaps 8 and 16, e.g. parity 1 with signs +1 and -1 gives 16.
      chirality = (chirality == 1) ? 8 : 16;
      if (s1 != 0 && s2 != 0) {
        if (s1 != s2) {
          chirality ^= 0x18;
        }
      } else {
        // A zero sign, as with two hydrogens both at -1, gives no chirality.
        chirality = 0;
      }
    }

    // Parity 3 is not cached, so it is recomputed on each request.
    if (chirality != 3) {
      cc[idx] = chirality;
    }
    return chirality;
  }


  /**
   * Determines E/Z for the bond from idx1 to idx2, using the highest-ranked ligand on each side as
   * reference atom.
   */
  static int calcGrinvBasedEZ(MoleculeGraph m, MolBond b, int idx1, int idx2, int[] ranks) {
    if (!m.canBeCT(idx1, idx2, false)) {
      return NO_STEREO;
    }
    int[][] ctab = m.getCtab();
    int[] an = ctab[idx1];
    int l = an.length;
    int max = -10;
    int maxId = -1;
    // The strict comparison keeps the first ligand on a rank tie; starting at -10 still lets an
    // unranked ligand (-1) be chosen.
    for (int i = 0; i < l; i++) {
      int lig = an[i];
      int g = ranks[lig];
      if (lig == idx2) {
        continue;
      }
      if (g > max) {
        max = g;
        maxId = lig;
      }
    }
    int lig0 = maxId;
    an = ctab[idx2];
    l = an.length;
    max = -10;
    maxId = -1;
    for (int i = 0; i < l; i++) {
      int lig = an[i];
      int g = ranks[lig];
      if (lig == idx1) {
        continue;
      }
      if (g > max) {
        max = g;
        maxId = lig;
      }
    }

    int lig3 = maxId;
    int dim = m.getDim();
    int stereo = NO_STEREO;
    MolAtom a1 = m.getAtom(lig0), a4 = m.getAtom(lig3);
    // Below two dimensions the stored bond flags (mask 0x1c0) are converted to the chosen ligands;
    // otherwise the stereo is computed from the two ligand atoms.
    if (dim < 2) {
      stereo = b.getFlags() & 0x1c0;
      stereo = b.transformCT(a1, a4, stereo);
    } else {
      stereo = b.calcStereo2(a1, a4);
    }
    return stereo;
  }

  /*
    A DBS can be ignored, if it is a double bond ring...
      examples:
      1 A=A   2 B=B    C=A   ; 1&2 is same, 3 is C3&... if C3=C6 then it is symmetric.
       \ /     \ /    / \
        O       O    A   C6
  */
  static boolean consideringStereoMakesSense(MoleculeGraph mol, int[] ranks, int[] stereo) {
    // Returns true if two stereo atoms share a rank; double-bond atoms in ring double bonds are
    // downgraded along the way and do not count.
    int an = mol.getAtomCount();
    for (int i = 0; i < an; i++) {
      if (stereo[i] <= 0) {
        continue;
      }
      for (int j = i + 1; j < an; j++) {
        if (stereo[j] <= 0 || ranks[i] != ranks[j]) {
          continue;
        }
        // % 10 matches both POSSIBLE_STEREO_DBS and STEREO_DBS.
        if (stereo[i] % 10 == POSSIBLE_STEREO_DBS && isRingDoubleAtom(mol, i)) {
          stereo[i] = NO_STEREO;
          // Once i is cleared it cannot pair with any later atom, so the scan moves on to the next
          // i.
          break;
        }
        if (stereo[j] % 10 == POSSIBLE_STEREO_DBS && isRingDoubleAtom(mol, j)) {
          stereo[j] = NO_STEREO;
        } else {
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Only the atom's first double bond is checked.
   */
  private static boolean isRingDoubleAtom(MoleculeGraph mol, int j) {
    MolAtom ma = mol.getAtom(j);
    for (int i = 0; i < ma.getBondCount(); i++) {
      MolBond mb = ma.getBond(i);
      if (mb.getType() == 2) {
        return mol.isRingBond(mol.indexOf(mb));
      }
    }
    return false;
  }

  /**
   * Marks stereo centres (local parity 1 or 2) and both ends of double bonds whose stereo is 64 or
   * 128; double-bond marks overwrite centre marks on the same atom.
   */
  private int[] findStereoAtoms(int an, MoleculeGraph mol, int[] ranks) {
    int[] parity = new int[an];
    for (int i = 0; i < an; i++) {
      if (ranks[i] == -1) {
        continue;
      }
      int p = mol.getLocalParity(i);
      if (p == 2 || p == 1) {
        if (hasDiffGrinvNeighbors(mol, i, ranks)) {
          parity[i] = STEREO_PAR;
        } else {
          parity[i] = POSSIBLE_STEREO_PAR;
        }
      }
    }

    int bondCount = mol.getBondCount();

    for (int i = 0; i < bondCount; i++) {
      MolBond bond = mol.getBond(i);
      if (bond.getType() == 2) {
        int stereo2 = bond.calcStereo2();
        // Bonds whose first stereo value is 192 or 0 are skipped before the ligand-specific value
        // is computed.
        if (stereo2 == 192 || stereo2 == 0) {
          continue;
        }
        stereo2 = mol.getStereo2(bond, bond.getCTAtom1(), bond.getCTAtom4());
        if (stereo2 == 128 || stereo2 == 64) {
          if (hasDiffGrinvNeighbors(mol, mol.indexOf(bond.getAtom1()), ranks) &&
              hasDiffGrinvNeighbors(mol, mol.indexOf(bond.getAtom2()), ranks)) {
            parity[mol.indexOf(bond.getAtom1())] = STEREO_DBS;
            parity[mol.indexOf(bond.getAtom2())] = STEREO_DBS;
          } else {
            parity[mol.indexOf(bond.getAtom1())] = POSSIBLE_STEREO_DBS;
            parity[mol.indexOf(bond.getAtom2())] = POSSIBLE_STEREO_DBS;
          }
        }
      }
    }
    return parity;
  }


  /**
   * True when all neighbour ranks are pairwise distinct, so atoms with zero or one neighbour
   * qualify; two unranked hydrogens (-1 each) count as equal.
   */
  static boolean hasDiffGrinvNeighbors(MoleculeGraph mol, int i, int[] ranks) {
    int[] neighbors = mol.getCtab()[i];
    for (int j = 0; j < neighbors.length; ++j) {
      int n1 = neighbors[j];
      for (int k = j + 1; k < neighbors.length; ++k) {
        int n2 = neighbors[k];
        if (ranks[n1] == ranks[n2]) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * @param noHydro omit hydrogens
   */
  public long[] makeInitial(MoleculeGraph mol, boolean uniqueFlag, boolean noHydro) {
    if (uniqueFlag) {
      modeFlag |= MASK_UNIQUE_SMILES;
    } else {
      modeFlag &= ~MASK_UNIQUE_SMILES;
    }
    if (noHydro) {
      modeFlag |= MASK_IGNORE_EXPLICIT_H;
    } else {
      modeFlag &= ~MASK_IGNORE_EXPLICIT_H;
    }
    return makeInitial(mol);
  }

  /**
   * @param isNoHydro omit hydrogens
   */
  public long[] makeInitial(MoleculeGraph mol, boolean isNoHydro) {
    // Always clears the uniqueness bit.
    return makeInitial(mol, false, isNoHydro);
  }

  /**
   * Ring and chirality corrections apply only in uniqueness mode, when getGrinvCC is non-zero and
   * for graphs that are not SelectionMolecule.
   */
  public long[] makeInitial(MoleculeGraph mol) {
    mol = mol.getGraphUnion();
    long[] flags = getInitialInvariants(mol, modeFlag);
    if (isUniqueNeeded() && mol.getGrinvCC() != 0 && !(mol instanceof SelectionMolecule)) {
      if ((modeFlag & IGNORE_STEREO_IN_RINGS) == 0) {
        // After this step the flags hold plain ranks (or -1), and chirality bits are ORed onto
        // those ranks.
        correctGrinvCalc(flags, mol, isNoHydro());
      }

      mol.adjustMultiChiralFlag();
      if (mol.isMultiChiral()) {
        flags = addChiralityToGraphInvariants(flags, mol);
      }
    }
    return flags;
  }

  /**
   * Takes its bits from the molecule's stored options but only sets bits, never clears them, and
   * skips the ring correction that makeInitial applies.
   */
  public long[] recalcCanInv(MoleculeGraph mol) {

    mol = mol.getGraphUnion();
    int grinvOptions = mol.getGrinvOptions();
    // the option bits below differ from the mode flag bits they set
    if ((grinvOptions & 1) != 0) {
      modeFlag |= MASK_IGNORE_EXPLICIT_H;
    }
    if ((grinvOptions & 4) != 0) {
      modeFlag |= MASK_UNIQUE_SMILES;
    }
    if ((grinvOptions & 0x20) != 0) {
      modeFlag |= MASK_INCLUDE_ATOM_MAPS;
    }
    long[] caninv = getInitialInvariants(mol, modeFlag);
    if (isUniqueNeeded() && mol.getGrinvCC() != 0 && !(mol instanceof SelectionMolecule)) {
      mol.adjustMultiChiralFlag();
      if (mol.isMultiChiral()) {
        caninv = addChiralityToGraphInvariants(caninv, mol);
      }
    }
    return caninv;

  }

  /**
   * Packs each atom into one long: fragment size from bit 48, connection count at bits 45-47, bond
   * pattern at 41-44, atom type in 8 bits from 34, charge at 30-33, hydrogen count at 26-29,
   * isotope at 20-25, atom map in 8 bits from 10, and ring size at 6-8.
   */
  private static long[] getInitialInvariants(MoleculeGraph mol, int options) {
    boolean isNoHydro = (options & MASK_IGNORE_EXPLICIT_H) != 0;
    boolean isMappingConsidered = (options & MASK_INCLUDE_ATOM_MAPS) != 0;
    boolean useCharges = (options & IGNORE_CHARGE) == 0;
    boolean useBondtypes = (options & IGNORE_BONDTYPE) == 0;

    MoleculeGraph gUnion = mol.getGraphUnion();
    int[] fragIDs = gUnion.getFragIds(1);
    int[] nn = getFragSizes(fragIDs);
    int[] sr = gUnion.getSmallestRingSizeForIdx();
    int[][] ctab = gUnion.getCtab();
    int na = ctab.length;
    long[] flags = new long[na];
    for (int i = 0; i < na; i++) {
      int[] ctabi = ctab[i];
      MolAtom a = gUnion.getAtom(i);
      if (isNoHydro && isPlainH(a)) {
        // -1 sets all bits, which genRanks and makeRanks treat as an unranked atom.
        flags[i] = -1;
        continue;
      }

      // fragment size
      flags[i] |= (long) nn[fragIDs[i]] << 48;
      // connection count and bond pattern
      int conn = ctabi.length < 7 ? ctabi.length : 7;
      // Each non-hydrogen neighbour adds 2 per bond order for types 1 to 3 and 3 for type 4, e.g.
      // one double and two single bonds give 4+2+2 = 8.
      int x = 0;
      if (useBondtypes) {
        for (int j = 0; j < ctabi.length; j++) {
          MolAtom neighbour = gUnion.getAtom(ctabi[j]);
          // Any hydrogen is left out of the sum, but the connection count drops only for plain
          // hydrogens in no-hydrogen mode.
          if (neighbour.getAtno() != 1) {
            int t = a.getBondTo(neighbour).getType();
            x += t == 4 ? 3 : t <= 3 ? 2 * t : 0;
          } else if (isNoHydro && isPlainH(neighbour)) {
            conn--;
          }
        }
        // Connection count and bond pattern are both recorded only when bond types are used.
        flags[i] |= (long) (x & 0xf) << 41;
        flags[i] |= (long) conn << 45;
      }
      // atom type, with R-groups, attachment points and "_AP" aliases mapped to high values
      x = a.getAtno();
      // Type 134 maps to 138 + R-group, capped at 250; type 138 and "_AP" aliases on type 131 map
      // to 250 + order, capped at 255.
      if (x == 134) {
        x = Math.min(138 + a.getRgroup(), 250);
      } else if (x == 138) {
        x = Math.min(250 + a.getRgroupAttachmentPointOrder(), 255);
      } else if (x == 131) {
        String alias = a.getAliasstr();
        if (alias != null && alias.startsWith("_AP")) {
          // "_AP2" gives order 2 and type 252; any other alias length uses order 10, capped to
          // 255.
          int order = alias.length() == 4 ? Character.getNumericValue(alias.charAt(3)) : 10;
          x = Math.min(250 + order, 255);
        }
      }
      flags[i] |= (long) (x & 0xff) << 34;
      if (useCharges) {
        x = a.getCharge();
        if (x < -7) {
          x = -7;
        } else if (x > 7) {
          x = 7;
        }
        // The charge is clamped to -7..7; negatives are stored as 8 - x, so -1 becomes 9 and +1
        // stays 1.
        flags[i] |= (long) (((x < 0) ? (8 - x) : x) & 0xf) << 30;
      }
      // hydrogen count
      x = a.getImplicitHcount() + a.getExplicitHcount();
      flags[i] |= (long) ((x < 15 ? x : 15) << 26);
      // isotope, relative to the most common mass number
      x = a.getMassno();
      if (x != 0) {
        int Z = a.getAtno();
        // A mass number of 13 with base 12 stores 1; a negative difference wraps under the 6-bit
        // mask, e.g. -1 becomes 63.
        x -= MIN_MASSNO[Z < MIN_MASSNO.length ? Z : 0];
        flags[i] |= (long) ((x & 0x3f) << 20);
      }
      if (isMappingConsidered) {
        x = a.getAtomMap();
        if (x > 0) {
          long mapShift = (x & 0xff) << 10;
          flags[i] |= mapShift;
        }
      }
      // smallest ring size
      if (sr[i] > 2) {
        // A six-membered ring stores 4; sizes of 9 or more are capped at 7, and sizes below 3
        // store nothing.
        int s = sr[i] - 2;
        s = s > 7 ? 7 : s;
        flags[i] |= (long) (s << 6);
      }
    }

    return flags;
  }

  private boolean isNoHydro() {
    return (modeFlag & MASK_IGNORE_EXPLICIT_H) == MASK_IGNORE_EXPLICIT_H;
  }

  private boolean isMappingConsidered() {
    return (modeFlag & MASK_INCLUDE_ATOM_MAPS) == MASK_INCLUDE_ATOM_MAPS;
  }

  private boolean isUniqueNeeded() {
    return (modeFlag & MASK_UNIQUE_SMILES) == MASK_UNIQUE_SMILES;
  }

  /**
   * Only hydrogens with no mass number set are treated as plain.
   */
  private static boolean isPlainH(MolAtom a) {
    return a.getAtno() == 1 && a.getMassno() == 0;
  }

  /**
   * Calculates atom ranks from the canonical values.
   */
  public static int makeRanks(int[][] ctab, long[] caninv, int[] ranks, boolean noHydro) {
    int i;
    int na = ctab.length;
    if (na == 0) {
      return 0;
    }
    // na primes cover every possible rank 0..na-1 as an index.
    long[] primeNumbers = getPrimeNumbers(na);
    int rankCount = genRanks(caninv, ranks, noHydro, na);
    boolean changed;

    int[] newRanks = new int[na];
    do {
      for (i = 0; i < na; i++) {
        if (ranks[i] != -1) {
          int[] neighbors = ctab[i];
          // The product depends only on the multiset of neighbour ranks, e.g. ranks 0, 0, 1 give
          // 2*2*3 = 12 in any order.
          long x = 1l;
          for (int neighbor : neighbors) {
            if (ranks[neighbor] != -1) {
              x *= primeNumbers[ranks[neighbor]];
            }
          }
          caninv[i] = x;
        }
      }

      int newRankCount = 0;
      for (i = 0; i < na; i++) {
        newRanks[i] = -1;
      }

      List<RankedElement> list = new ArrayList<>();
      for (i = 0; i < na; i++) {
        if (ranks[i] != -1) {
          list.add(new RankedElement(ranks[i], caninv[i], i));
        }
      }
      if (list.isEmpty()) {
        return rankCount;
      }
      Collections.sort(list);
      newRanks[list.get(0).index] = newRankCount;
      for (i = 1; i < list.size(); i++) {
        if (list.get(i).compareTo(list.get(i - 1)) == 0) {
          newRanks[list.get(i).index] = newRankCount;
        } else {
          int i1 = list.get(i).index;
          ++newRankCount;
          newRanks[i1] = newRankCount;
        }
      }

      // Turns the last assigned rank index into a count.
      newRankCount++;

      changed = false;
      // Stops scanning at the first atom whose rank changed.
      for (i = 0; i < na && !changed; i++) {
        changed = newRanks[i] != ranks[i];
      }

      System.arraycopy(newRanks, 0, ranks, 0, na);
      rankCount = newRankCount;
    } while (changed);
    return rankCount;
  }

  private static long[] primeNumbers0 = {2l};

  /**
   * Returns the list of prime numbers needed to calculate canonical values of atoms. The cached
   * static list is accessed in synchronized blocks.
   */
  public static long[] getPrimeNumbers(int na) {
    long[] primeNumbers;
    synchronized (GraphInvariants.class) {
      // The snapshot is extended on a fresh copy, so code still holding the old array never sees
      // it change.
      primeNumbers = primeNumbers0;
    }
    int l, k;
    l = primeNumbers.length;
    if (l < na) {
      long n = primeNumbers[l - 1];
      long[] newarr = new long[na];
      System.arraycopy(primeNumbers, 0, newarr, 0, l);
      primeNumbers = newarr;
      candidates:
      while (l < na) {
        n += 1;
        // Trial division by known primes up to n/2, e.g. n = 9 stops at divisor 3 and n = 3 is
        // accepted after testing 2.
        long max = n / 2;
        k = 0;
        long m;
        do {
          m = primeNumbers[k];
          if ((n % m) == 0) {
            continue candidates;
          }
          k++;
        } while (m < max);
        primeNumbers[l] = n;
        l++;
      }
      synchronized (GraphInvariants.class) {
        // Publishes only a longer table, so a racing thread cannot shrink the cache.
        if (na > primeNumbers0.length) {
          primeNumbers0 = primeNumbers;
        }
      }
    }
    // When the cache is already long enough, the shared cached array itself is returned and
    // callers must not write to it.
    return primeNumbers;
  }


  /**
   * Generates ranks from canonical values. The {@code caninv} array is sorted and then filled
   * with -1.
   */
  public static int genRanks(long[] caninv, int[] ranks, boolean noHydro, int na) {
    if (na == 0) {
      return 0;
    }
    int l = ranks.length;
    int[] idx = new int[l];
    for (int i = 0; i < na; i++) {
      idx[i] = i;
    }
    ArrayTools.sort(caninv, idx, 0, na);

    int rankCount = 0;
    final long minusOne = -1L;
    long p = minusOne;
    int s = 0;
    for (int i = 0; i < na; i++) {
      long inv = caninv[i];
      // s marks the first ranked position, so the first ranked value gets rank 0 without an
      // increment.
      if (noHydro && inv == minusOne) {
        ranks[idx[i]] = -1;
        s = i + 1;

      } else {
        if (i > s && p != inv) {
          rankCount++;
        }
        ranks[idx[i]] = rankCount;
        p = inv;
      }
    }

    Arrays.fill(caninv, -1L);
    rankCount++;
    return rankCount;

  }

  /**
   * This algorithm modify invariants for chiral molecules such way, that makeRanks() algorithm
   * using these invariants generate canonic order according to the chirality
   */
  private long[] addChiralityToGraphInvariants(long[] invFlags, MoleculeGraph mg) {
    mg = mg.getGraphUnion();
    final int atomCount = mg.getAtomCount();
    final int shift = 18;
    int[] ranks = new int[atomCount];
    long[] caninv = new long[atomCount];
    System.arraycopy(invFlags, 0, caninv, 0, atomCount);
    // Ranks are computed on a copy because genRanks overwrites its input; hydrogens at -1 stay
    // unranked here whatever the mode.
    genRanks(caninv, ranks, true, atomCount);
    for (int atomIdx = 0; atomIdx < atomCount; atomIdx++) {
      if (isNoHydro() && invFlags[atomIdx] == -1) {
        continue;
      }
      if (calculatedChirality == null) {
        calculatedChirality = new int[mg.getAtomCount()];
      }
      int chirality = getChirality(mg, atomIdx, ranks, calculatedChirality);
      switch (chirality) {
        case 3:
          invFlags[atomIdx] |= 0x1l << shift;
          break;
        case 8:
          invFlags[atomIdx] |= 0x2l << shift;
          break;
        case 16:
          invFlags[atomIdx] |= 0x3l << shift;
          break;
        default:
          break;
      }
    }
    return invFlags;
  }



  /**
   * Returns the size of the smallest ring each atom belongs to.
   *
   * @param m the {@code MoleculeGraph}
   * @return smallest ring sizes indexed by atom
   */
  public static int[] generateSmallestRingToIdx(MoleculeGraph m) {
    return m.getSmallestRingSizeForIdx();
  }

  // counts the atoms of each fragment
  private static int[] getFragSizes(int[] fragIDs) {
    final int l = fragIDs.length;
    int[] fragLength = new int[l];
    int max = -1;
    for (int i = 0; i < l; i++) {
      int n = fragIDs[i];
      fragLength[n]++;
      if (n > max) {
        max = n;
      }
    }
    max++;
    int[] t = new int[max];
    System.arraycopy(fragLength, 0, t, 0, max);
    return t;
  }

  /**
   * Breaks symmetry between ring atoms by local parity: ranks the graph, spaces the ranks apart,
   * adds a ring-parity offset, ranks again, and leaves final ranks in caninv.
   */
  static void correctGrinvCalc(long[] caninv, MoleculeGraph m, boolean noHydro) {
    int[][] sssr = m.getCSSR();
    int sssrl = sssr.length;
    if (sssrl == 0) {
      return;
    }
    int[] atomInRing = new int[m.getAtomCount()];
    for (int i = 0; i < sssrl; i++) {
      int[] r = sssr[i];
      int rl = r.length;
      for (int j = 0; j < rl; j++) {
        int idx = r[j];
        atomInRing[idx]++;
      }
    }

    int[] g = new int[caninv.length];
    int[][] ctab = m.getCtab();
    makeRanks(ctab, caninv, g, noHydro);
    int l = g.length;
    for (int i = 0; i < l; i++) {
      // Multiplying by the atom count leaves room for the parity offsets, e.g. rank 2 with 10
      // atoms gives 20, then 21 with offset 1.
      caninv[i] = (g[i] == -1) ? -1l : (g[i] * l);
    }
    for (int i = 0; i < sssrl; i++) {
      int[] r = sssr[i];
      int rl = r.length;
      for (int j = 0; j < rl; j++) {
        int idx = r[j];
        // Only atoms in fewer than three rings whose neighbours share a rank receive an offset,
        // once for each ring they lie in.
        if (!(atomInRing[idx] < 3 && !hasDiffGrinvNeighbors(m, idx, g))) {
          continue;
        }

        caninv[idx] += convertRingParity(j, ctab[idx], g, m, r);
      }
    }
    makeRanks(ctab, caninv, g, noHydro);
    for (int i = 0; i < l; i++) {
      caninv[i] = g[i];
    }
  }

  /**
   * Returns the atom's local parity (1 or 2), flipped or not according to the order of its ring
   * neighbours and its ranked other ligands, or 0 when no parity applies.
   */
  static int convertRingParity(int i, int[] an, int[] g, MoleculeGraph m, int[] r) {
    // can't use m.getAtom(i), because r[j] in calculate sssr is index of the atom
    // represents it and i there is counter in the ring
    int idx = r[i];
    int parity = m.getLocalParity(idx);
    if (parity == 0 || parity == 3) {
      return 0;
    }
    int l = r.length;
    // Ring positions wrap around, so position 0 has the last ring member as its predecessor.
    int prevIdx = r[(l + i - 1) % l];
    int nextIdx = r[(i + 1) % l];
    int otherA = -1, otherB = -1;
    int anl = an.length;
    for (int j = 0; j < anl; j++) {
      int lig = an[j];
      if (lig == prevIdx || lig == nextIdx) {
        continue;
      }
      // With more than two other ligands, the last one seen replaces otherB.
      if (otherA < 0) {
        otherA = lig;
      } else {
        otherB = lig;
      }
    }
    // Puts the higher-ranked extra ligand first so the sign does not depend on neighbour order.
    if (otherB >= 0) {
      if (g[otherA] < g[otherB]) {
        int t = otherA;
        otherA = otherB;
        otherB = t;
      } else if (g[otherA] == g[otherB]) {
        /*
              2 ... 3
                 \ /
                  O
                 / \
                1 ... 4 ; 1 and 4(can be) different atom, O is symmetric
              */
        return 0;
      }
    }
    // A single extra ligand uses Integer.MAX_VALUE as the fourth argument.
    otherB = otherB < 0 ? Integer.MAX_VALUE : otherB;
    int cs = MolAtom.paritySign(prevIdx, nextIdx, otherA, otherB);
    // XOR with 3 swaps parity 1 and 2 when the sign is not positive.
    parity = (cs > 0) ? parity : parity ^ 3;
    return parity;
  }
}
