package beldetia.calculations.clean;

import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.StereoConstants;
import java.util.BitSet;

/**
 * Atom flags kept by this class: the low six bits (mask 0x3f) are the atom type (2 chain, 4 chain
 * end, 8 multiple bond atom, 0x10, 0x20), and an atom counts as untyped while these bits are zero.
 * 0x200 marks a fixed atom, 0x40000 the longest chain, 0x400000 an attachment point.
 */
public class Clean2D implements StereoConstants {
   private static int debugLevel                  = 0;
   private int[][] ctab;
   private BondTable btab;
   /**
    * The low 16 bits hold the fragment ID and the upper bits a stereo double bond ID, so readers
    * mask with 0xffff.
    */
   private int[]   fragID;   // last is next free ID
   private double[][] intang;
   private int[][] atomInRing;

   /**
    * the next method checks the fixed atom coordinates, sets their flag and
    * returns false if there are errors in coordinates
    */
   private static boolean setFixFlag(MoleculeGraph m, int[] atomFlags) {
      int ac = m.getAtomCount();
      for (int i = ac - 1; i >= 0; i--) {
          MolAtom a = m.getAtom(i);
          // Z == 2 marks an atom whose 2D coordinates must be kept.
          if (a.getZ() == 2) {  // fixed atom
              if (Double.isNaN(a.getX()) || Double.isNaN(a.getY())) {
                  return false;
              }
              atomFlags[i] |= 0x200; // fixed
              if (debugLevel > 1) {
                  System.err.println(i + " fixed at PC");
              }
              // Only lower indexes are checked, so each pair of fixed atoms is compared once.
              for (int j = i - 1; j >= 0; j--) {
                  MolAtom a2 = m.getAtom(j);
                  if (a2.getZ() == 2) { // two fixed atoms are dangerously near
                      double d2 = dist2(a, a2);
                      // dist2 is squared, so the limit is 0.124 * 0.124 = 0.015376, rounded to
                      // 0.0154.
                      if (d2 < 0.0154) { //=0.124 minimum allowed distance between fixed atoms
                          return false;
                      }
                  }
              }
          }
      }
      return true;
   }

   /**
    *goal : set the fragID and the terminal flags
    * The last element of fragID is the next free ID
    */
   private static void setTerminalAtoms(MoleculeGraph m, int[] atomFlags, int[] fragID) {
      int ac = m.getAtomCount();
      int id = fragID[fragID.length - 1];
      for (int i = ac - 1; i >= 0; i--) {
         MolAtom a = m.getAtom(i);
         int f = atomFlags[i];
         // Only untyped atoms with a single bond become chain ends, and each one gets its own new
         // fragment ID.
         if ((f&0x3f) == 0 && MoleculeUtil.getBondCount(a) == 1) {
            atomFlags[i] |= 4; // chain end
            fragID[i] |= id++;
         }
         if (a.isPseudo() && "attach".equals(a.getAliasstr())) {
             atomFlags[i] |= 0x400000; // attachment point
         }
      }
      // The advanced counter is stored back so the next step continues from it.
      fragID[fragID.length - 1] = id;
   }

   /**
    * The longest chain is the chain with the maximal graph distance between
    * its end atoms. Atoms flagged with 0x400000 are used as end points (the
    * flag is cleared); if there is only one of them, the farthest atom from it
    * is the other end. The atoms of the chain are flagged with 0x40000.
    *@return the indexes of the atoms in the chain
    *
    */
   private final static int[] setLongestChain(int[] atomFlags, int[][] ctab, int[][] d, int[][] pred) {
      distanceMatrix(ctab, d, pred);
      int l = d.length;
      int max = -1, max_i = -1, max_j = -1;
      BitSet lcidxes = new BitSet(l);
      for (int i = 0; i < l; i++) {
         if ((atomFlags[i] & 0x400000) != 0) {
           // If several atoms carry 0x400000, max_i is overwritten here but is set again from the
           // best pair below.
           max_i = i;
           atomFlags[i] &= ~0x400000;
           lcidxes.set(i);
         }
      }
      int startCount = lcidxes.cardinality();
      if (startCount == 1) {
         for (int i = 0; i < l; i++) {
            if (d[max_i][i] > max) {
               max = d[max_i][i];
               max_j = i;
            }
         }
      } else if(startCount > 1) {
         for (int i = lcidxes.nextSetBit(0); i >= 0; i = lcidxes.nextSetBit(i + 1)){
            // j starts at i, so the pair (i, i) with distance 0 is also tried.
            for(int j = lcidxes.nextSetBit(i); j >= 0; j = lcidxes.nextSetBit(j +1)){
                if (d[i][j] > max) {
                  max = d[i][j];
                  max_i = i;
                  max_j = j;
                }
            }
         }
      } else {
         for (int i = 0; i < l; i++) {
            for (int j = i + 1; j < l; j++) {
               if (d[i][j] > max) {
                  max = d[i][j];
                  max_i = i;
                  max_j = j;
               }
            }
         }
      }
      // A graph distance of max bonds has max + 1 atoms, e.g. distance 4 gives a 5 atom chain.
      int[] chain = new int[max + 1];
      int n = 0;
      // The path is walked backwards from max_j through pred, so chain[0] is the far end and the
      // last element is max_i.
      for (; pred[max_i][max_j] != -1 && max_i != max_j; max_j = pred[max_i][max_j])
      {
         atomFlags[max_j] |= 0x40000;
         chain[n++] = max_j;
      }
      atomFlags[max_i] |= 0x40000;
      chain[n++] = max_i;

      return chain;
   }

   /**
    * Sets the atom type flags: 8 for double and triple bond atoms (0x400 and
    * 0x1000 for stereo double bonds), 0x10 for ligands of atoms with more
    * than three neighbours, 2 for chain atoms, 4 for chain ends, 0x10 and 0x20
    * for the remaining atoms. New fragment IDs are assigned on the way.
    *
    */
   private static void setAtomTypes(MoleculeGraph m, int[] atomFlags, int[][]
   ctab, int[] fragID) {
      if (debugLevel > 2) {
         System.err.println("Set Atom Types");
      }
      int ac = m.getAtomCount();
      int terminalArom = 4;
      int id = fragID[fragID.length - 1];
      int sid = 0;
      for (int i = m.getBondCount() - 1; i >= 0; i--) {
         MolBond b = m.getBond(i);
         int t = b.getType();
         if (t == 2 || t == 3) {
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            int idx1 = m.indexOf(a1);
            int idx2 = m.indexOf(a2);
            // terminalArom is flag 4: a double or triple bond that touches a chain end is left
            // untyped.
            if ((atomFlags[idx1] & terminalArom) == 0 &&
                (atomFlags[idx2] & terminalArom) == 0) {
           //bonds to chain end atoms are skipped
               boolean inc = false;
               atomFlags[idx1] |= 8;
               atomFlags[idx2] |= 8;
               if( fragID[idx1] == 0 && (atomFlags[idx1]&1) == 0) {
                  fragID[idx1] = id;
                  inc = true;
               }
               if( fragID[idx2] == 0 && (atomFlags[idx2]&1) == 0) {
                  fragID[idx2] = id;
                  inc = true;
               }
               // At most one new ID is used per bond, so both atoms of the bond share it. Atoms
               // with flag 1 never get an ID here.
               if (inc) {
                  id++;
               }

               int ctinfo = b.getFlags() & 0xc0;
               if (ctinfo == 128 ||
                   ctinfo == 64) {
                  // stereo double bond: the stereo ID is kept in the upper 16 bits
                  sid++;
                  // Shifting by 16 keeps the stereo ID clear of the fragment ID, e.g. the second
                  // stereo bond ORs 0x20000 into both atoms.
                  int sID = sid << 16;
                  atomFlags[idx1] |= 0x400;
                  fragID[idx1] |= sID;
                  atomFlags[idx2] |= 0x400;
                  fragID[idx2] |= sID;

                  // 0x1000 goes only to the side without flag 1, and only when the other side has
                  // it.
                  if ( (atomFlags[idx1]&1) == 0 &&
                       (atomFlags[idx2] & 1) != 0) {
                      atomFlags[idx1] |= 0x1000;
                  } else if ( (atomFlags[idx2]&1) == 0 &&
                             (atomFlags[idx1] & 1) != 0) {
                      atomFlags[idx2] |= 0x1000;
                  }
               }
            }
         }
      }

      /*
       * for untyped atoms with more than three neighbours, one further
       * ligand of each neighbour is flagged with 0x10
       */
      for (int k = ac - 1; k >= 0; k--) {
         int lc = ctab[k].length;
         if (lc > 3 && (atomFlags[k] & 0x3f) == 0) {
            for (int i = 0; i < lc; i++) {
               int idx = ctab[k][i];
               int[] an = ctab[idx];
               for (int j = an.length - 1; j >= 0; j--) {
                  int lidx = an[j];
                  // The first other ligand that is not a chain end is flagged, then the scan moves
                  // to the next neighbour.
                  if (lidx != k && (atomFlags[lidx] & 4) == 0) {
                     atomFlags[lidx] |= 0x10;
                     break;
                  }
               }
            }
         }
      }

      /*
       * the longest chains of untyped atoms are flagged as chain atoms (2)
       * while they are longer than 3
       */
      boolean inc = false;
      boolean[] lSet = new boolean[ac];
      while(true){
         // The length counts atoms. Flagging a chain with 2 removes its atoms from the next
         // search, so the loop ends once no chain of more than 3 atoms is left.
         int longestLength = getLongestChainSet(m, ctab, atomFlags, lSet);
         if (longestLength <= 3) {
             break;
         }

         inc = false;
         for (int k = ac - 1; k >= 0; k--) {
            if (lSet[k]) {
               atomFlags[k] |= 2;
               // All atoms of one chain share one new fragment ID.
               if (fragID[k] == 0 && (atomFlags[k] & 1) == 0) {
                  fragID[k] = id;
                  inc = true;
               }
            }
         }
         if (inc) {
            id++;
         }
      }


      /*
       * A chain atom with only one chain neighbour is a chain end
       */
      for (int i = ac - 1; i >= 0; i--) {
         int f = atomFlags[i];
         if ((f & 0x3f) == 2) {
            int[] ct = ctab[i];
            int chainAtomCount = 0;
            // Counting stops at 2, since only exactly one chain neighbour matters.
            for (int j = ct.length - 1; j >= 0 && chainAtomCount < 2; j--) {
               int l = ct[j];
               int fl = atomFlags[l];
               if ( (fl & 2) != 0) {
                  chainAtomCount++;
               }
            }
            if (chainAtomCount == 1) {
               atomFlags[i] |= 4;
            }
         }
      }

      /*
       * The remaining untyped atoms get type 16 if all their ligands are
       * already flagged, otherwise they and their unflagged ligands get
       * type 32. fragment ID (fragID) is set for the found atoms
       */
      for (int i = ac - 1; i >= 0; i--) {
         int f = atomFlags[i];
         inc = false;
         if ( (f&0x3f) == 0) {
            int[] ct = ctab[i];
            int notAssignedLigandCount = 0;
            for (int j = ct.length - 1; j >= 0; j--) {
               int l = ct[j];
               int fl = atomFlags[l];
               // Here the whole flag word is tested, so a ligand with any flag, such as fixed or
               // attachment point, counts as assigned.
               if (fl == 0) {  //no flag set
                  notAssignedLigandCount++;
               }
            }
            if (notAssignedLigandCount == 0) {
               // Type 16 atoms always get the current ID, even if they already had one.
               atomFlags[i] |= 0x10; //type 16
               fragID[i] = id;
               inc = true;
            } else {
               atomFlags[i] |= 0x20; //type 32
               if (fragID[i] == 0) {
                  fragID[i] = id;
                  inc = true;
               }
               for (int j = ct.length - 1; j >= 0; j--) {
                  int lidx = ct[j];
                  if (atomFlags[lidx] == 0) {
                     atomFlags[lidx] |= 0x20;
                     if (fragID[lidx] == 0) {
                        fragID[lidx] = id;
                        inc = true;
                     }
                  }
               }
            }
            if (inc) {
               id++;
            }
         }
      }
      fragID[fragID.length - 1] = id;
   }
/**
 * returns the length of the longest chain of untyped atoms, starting
 * from an untyped atom with exactly one untyped neighbour
 * @param m the MoleculeGraph
 * @param ctab the connection table of the atoms
 * @param atomFlags the flags of the atoms
 * @param longestSet the atoms of the longest chain are set here
 */
private static int getLongestChainSet(MoleculeGraph m, int[][] ctab, int[] atomFlags, boolean[] longestSet){
    int ac = m.getAtomCount();
    int longestLength = 0;
    boolean[] lSet = new boolean[ac];
    for (int i = ac - 1; i >= 0; i--) {
         int f = atomFlags[i];
         // Only untyped atoms with exactly one untyped neighbour start a search.
         if ( (f&0x3f) == 0) {
            int[] ct = ctab[i];
            int notAssignedlLigandCount = 0;
            for (int j = ct.length - 1; j >= 0; j--) {
               int l = ct[j];
               int fl = atomFlags[l];
               if ( (fl&0x3f) == 0) {
                  notAssignedlLigandCount++;
               }
            }
            if (notAssignedlLigandCount == 1) { //end of a chain
                boolean[] set = new boolean[ac];
                // d[0] is the current path length and d[1] the best so far, both in atoms, so a
                // lone start atom has length 1.
                int[] d = {1,1};  // path length and longest path length
                int longestChainLength = getLongestChainSet(i, d, ctab, lSet, set, atomFlags);
                if(longestChainLength > longestLength){
                    longestLength = longestChainLength;
                    // The whole array is copied, so no marks from an earlier, shorter chain
                    // remain.
                    System.arraycopy(lSet, 0, longestSet, 0, ac);
                }
            }
        }  
    }
    return longestLength;
}

private static int getLongestChainSet(int idx, int[] d, int[][] ctab, boolean[] lset, boolean[] set, int[] atomFlags){
    // set marks the current path and is cleared on return, so every simple path from the start is
    // tried. The search time grows with branching.
    set[idx] = true;
    if(d[0] > d[1]){
        System.arraycopy(set, 0, lset, 0, set.length);
        d[1] = d[0];
    }
    for(int i = ctab[idx].length -1; i >= 0; i--){
        int lig = ctab[idx][i];
        // A null atomFlags lets the search use every neighbour.
        if(!set[lig] && (atomFlags == null || (atomFlags[lig]&0x3f) == 0)){
           d[0]++;
           getLongestChainSet(lig, d, ctab, lset, set, atomFlags);
           d[0]--;
        }
    }
    set[idx] = false;
return d[1];
} 

   /**
    * flags (0x40) the atoms whose non fixed ligands are not all
    * distinguishable by their graph invariants, or which have no non fixed
    * ligand at all
    */
   private static void setDegenerateFlags(MoleculeGraph m, int[][] ctab, int[] atomFlags) {
      int ac = m.getAtomCount();
      int[] grinv = new int[ac];
      m.getGrinv(grinv, 0);
      for (int i = ac - 1; i >= 0; i--) {
         int[] an = ctab[i];
         int l = an.length;
         int nonfixed = 0;
         // Atoms with one ligand are skipped. An atom with no ligands has nonfixed == 0 and is
         // flagged.
         if (l != 1) {
            boolean degenerate = false;
            int grinv11 = -1;
            int grinv2 = -1;
            int diffGrinv = 0;
            /*
             * check all ligands except the fixed ones to compute the number of
             * different graph invariants
             */
            for (int j = 0; j < l; j++) {
               int idx = an[j];
               if (m.getAtom(idx).getZ() == 2) { //ignore fixed atom
                   continue;
               }
               if ((atomFlags[idx]&0x200) != 0) {
                   continue; //ignore fixed atom
               }
               int g = grinv[idx];
               nonfixed++;
               if (grinv11 == -1) {
                  diffGrinv++;
                  grinv11 = g;
               } else if (grinv11 != g) {
                  if (grinv2 == -1) {
                     diffGrinv++;
                     grinv2 = g;
                  } else if (grinv2 != g) {
                     // Counting stops at three distinct values, so such an atom is never
                     // degenerate.
                     diffGrinv++;
                     break;
                  }
               }
            }
            // Degenerate means fewer than three distinct values and a repeated value, e.g.
            // invariants 5, 5, 7 give nonfixed 3 and diffGrinv 2.
            if (nonfixed == 0 ||
                diffGrinv < 3 && (nonfixed - diffGrinv) > 0) {
               degenerate = true;
            }
            if (degenerate) {
               atomFlags[i] |= 0x40;
            }
         }
      }
   }

   /**
    * goal here is to set all atoms of the longest chain to
    * a trans internal angle like presentation.
    */
   private final void fixLongestChainInternalAngleToTrans(int[] chain, MoleculeGraph m, int[] atomFlags) {
      if (debugLevel > 2) {
         System.err.println("Fix Longest Chain Atoms");
      }

      int l = chain.length;
      // The two end atoms have no internal angle to set. Only atoms with Z == 0 are changed.
      for (int i = 1; i < l - 1; i++) {
         int idx = chain[i];
         int from = chain[i - 1];
         int next = chain[i + 1];
         MolAtom c = m.getAtom(idx);
         if (c.getZ() == 0) {
            setIntAng(idx, from, next, m, null, atomFlags, -1, true);
         }
      }
      refineLongestChainInternalAngles(chain, ctab, btab, m, intang, atomFlags);
   }

   private final static void refineLongestChainInternalAngles(int[] chain,
                                                              int[][] ctab,
                                                              BondTable btab,
                                                              MoleculeGraph m,
                                                              double[][] intang,
                                                              int[] atomFlags) {
      double RATIO = .25d;
      int l = chain.length;
      double[] c = new double[l * 2];
      fillCoordinates(chain, c, btab, intang, m);
      if (rectangleCheck(c, l, RATIO)) {
         return; // OK already
      }
      double[] c0 = new double[] {c[0], c[1]};
      double[] ce = new double[] {0, 0};
      final int STEP = 5;
      int[] possChangeIdxes = new int[STEP];
      int n = 0;
      /*
       * the candidate atoms are collected in groups of STEP; in each group
       * the first flip that increases the end to end distance is kept
       */
      for (int i = 1; i < l; i++) {
         int idx = chain[i];
         int f = atomFlags[idx];
         // 9 is 1 | 8.
         if ( (f & 9) != 0) {
             continue; // ignore fixed and double bond atoms
         }
         if (getHypotheticalEdges(m.getAtom(idx)) != 3) {
             continue;
             }
         possChangeIdxes[n++] = idx;
         // In each group of STEP candidates, only the first flip that increases the squared end to
         // end distance is kept. The rest of the group stays as it was.
         if ( (n == STEP) || i == l - 1) {
            ce[0] = c[ (i + 1) * 2 + 1];
            ce[1] = c[ (i + 1) * 2];
            double distmax = dist2(c0, ce);
            for (int j = 0; j < n; j++) {
               idx = possChangeIdxes[j];
               flipInternalAngle(idx, ctab[idx], btab, intang);
               fillCoordinates(chain, c, btab, intang, m);
               ce[0] = c[ (i + 1) * 2 + 1];
               ce[1] = c[ (i + 1) * 2];
               double d = dist2(c0, ce);
               if (distmax < d) {
                  distmax = d;
                  break;
               } else { // no improvement, flip back
                  // A second flip restores the previous angle.
                  flipInternalAngle(idx, ctab[idx], btab, intang);
                  fillCoordinates(chain, c, btab, intang, m);
               }
            }
            n = 0;
         }
      }
   }


   private void fixChainInternalAngles(MoleculeGraph m, int[] atomFlags) {
      if (debugLevel > 2) {
         System.err.println("Fix Chains");
      }

      for (int i = m.getAtomCount() - 1; i >= 0; i--) {
         int f = atomFlags[i];
         // 6 means both the chain (2) and chain end (4) bits are set and no other type bit.
         if ( (f & 0x3f) == 6) {
            MolAtom a = m.getAtom(i);
            /*
             * the internal angle of a chain end atom is set starting from a
             * neighbour which is not a plain chain atom (type 2)
             */
            if (a.getZ() == 0) {
               int fID = fragID[i] & 0xffff; // to clear added data
               // fromIdx is -1 when every neighbour is a plain chain atom.
               int fromIdx = getOneAtomNotType(2, ctab[i],
                                               atomFlags);
               if (debugLevel > 5) {
                  System.err.println("atom idx " + (i + 1) + " fix Chain " +
                                     "frag " + fID);
               }
               setIntAng(i, fromIdx, -1, m, fragID, atomFlags, fID, true);
           }
         }
      }
   }

   /**
    * returns a neighbour whose type differs from the given one, or -1
    */
   private static int getOneAtomNotType(int type, int[] an, int[] atomFlags) {
      int retIdx = -1;
      // The scan runs backwards, so the last matching neighbour in ctab order is returned.
      for (int i = an.length - 1; i >= 0; i--) {
         int idx = an[i];
         if ((atomFlags[idx] & 0x3f) != type) {
            return idx;
         }
      }
      return retIdx;
   }

   /**
    * returns a neighbour with fixed coordinates, or -1
    */
   private static int getOneFixedAtom(int[] an, MoleculeGraph m) {
      if (an.length < 1) {
         return -1;
      }
      for (int i = an.length - 1; i >= 0; i--) {
         int idx = an[i];
         if (m.getAtom(idx).getZ() == 2) {
            return idx;
         }
      }
      return -1;
   }

   /**
    * sets the internal angles of double bond stereo atoms; 0x20000 marks
    * the already handled atoms and is cleared at the end
    */
   private void setStereoAtomIntAng(MoleculeGraph m, int[] atomFlags) {
      if (debugLevel > 2) {
         System.err.println("Fix Stereo Atoms");
      }
      // 1161 is 0x400 | 0x80 | 8 | 1, and all four bits must be set.
      int ringStereoBranch = 1161;
      int ac = m.getAtomCount();
      for (int i = ac - 1; i >= 0; i--) {
         int f = atomFlags[i];
         int fID = fragID[i] & 0xffff;
         if ((f & 0x3f) == 8 && (f & 0x200) == 0 && (f & 0x1000) == 0
             && m.getAtom(i).getZ() != 1) {
            if (debugLevel > 6) {
               System.err.println(i + 1 + " EndChain STEREO");
            }
            MolAtom a = m.getAtom(i);
            int t = a.getBond(0).getType();
            // This relies on ctab[i][j] being the partner of a.getBond(j), so the neighbour across
            // a non multiple bond is used.
            int fromIdx = t != 2 && t != 3 ? ctab[i][0] : ctab[i][1];
            boolean flip = true;
            setIntAng(i, fromIdx, -1, m, fragID, atomFlags, fID, flip);
         } else if ((f & 0x1000) != 0 && (f & 0x20000) == 0) {
            if (debugLevel > 6) {
               System.err.println(i + 1 + " LONEDBSTEREO ");
            }
            int fromIdx = -1;
            MolAtom a = m.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
               int t = a.getBond(j).getType();
               if (t == 2 || t == 3) {
                  fromIdx = ctab[i][j];
               }
            }
            if (fromIdx >= 0) {
               boolean flip = false;
               setIntAng(i, fromIdx, -1, m, fragID, atomFlags, fID, flip);
               f |= 0x20000;
               // The partner is marked so the same double bond is not handled again from its other
               // side.
               atomFlags[fromIdx] |= 0x20000;
            }
         } else if ((f & ringStereoBranch) == ringStereoBranch && (f & 0x20000) == 0) {
            int fromIdx = getIdxWithFlag(ringStereoBranch, atomFlags, ctab[i]);
            int b_idx = 0;
            // stereo double bond between two different rings
            if (fromIdx != -1 && atomInRing[i][0] != atomInRing[fromIdx][0]
                && m.getBond(b_idx = btab.getBondIndex(i, fromIdx)).getType() == 2) {
               if (debugLevel > 6) {
                  System.err.println(i + 1 + "-" + (fromIdx + 1) + " Ring Ring STEREO");
               }
               if (!intAngCorrespondToStereo(b_idx, btab, intang, m)) {
                  MolAtom a1 = m.getAtom(i);
                  DPoint3 p1 = a1.getLocation();
                  int i0 = ctab[i][0];
                  i0 = i0 == fromIdx ? ctab[i][1] : i0;
                  DPoint3 p2 = calculateCoordFromIntang(fromIdx, i, i0, intang, btab, m);
                  flipCoordinatesWithId(p1, p2, fID, fragID, m);
                  boolean[] done = new boolean[ac];
                  done[fromIdx] = true;
                  for (int j = 0; j < ac; j++) {
                     // Only the fragment part of fragID is compared, so stereo IDs in the upper
                     // bits do not matter.
                     if ((fragID[j] & 0xffff) == fID) {
                        flipInternalAngle(j, ctab[j], btab, intang);
                        recursiveIntangChange(j, intang, ctab, btab, atomFlags, done);
                     }
                  }
               }
               f |= 0x20000;
               atomFlags[fromIdx] |= 0x20000;
            }
         }
      }
      // 0x20000 is only a marker for this pass and must not remain for later steps.
      for (int i = ac - 1; i >= 0; i--) {
         atomFlags[i] &= ~0x20000;
      }
   }

   /**
    * checks whether the internal angles around the given double bond agree
    * with its cis/trans flag
    */
   private static boolean intAngCorrespondToStereo(int b_idx, BondTable btab,
                                                   double[][] intang, MoleculeGraph m) {
      MolBond b = m.getBond(b_idx);
      int i1 = m.indexOf(b.getCTAtom1());
      int i2 = m.indexOf(b.getAtom1());
      int i3 = m.indexOf(b.getAtom2());
      int i4 = m.indexOf(b.getCTAtom4());
      int b1 = btab.getBondIndex(i1, i2);
      int b2 = btab.getBondIndex(i2, i3);
      int b3 = btab.getBondIndex(i3, i4);
      int stereo = b.getFlags() & 0xc0;
      // Flag 128 means cis; any other value, e.g. 64, is treated as trans.
      boolean flagCis = stereo == 128;
      double fi1 = intang[b1][b2];
      fi1 = convertToPos(fi1);
      double fi2 = intang[b2][b3];
      fi2 = convertToPos(fi2);
      boolean fi1_p = fi1 < Math.PI;
      boolean fi2_p = fi2 < Math.PI;
      // The bond is drawn trans when the two positive angles fall on different sides of PI.
      boolean intAngTrans = fi1_p ^ fi2_p;
      // This is true when the drawing agrees with the flag: cis with angles on the same side, or
      // trans with angles on different sides.
      return flagCis ^ intAngTrans;
   }

   /**
    * rotates the position of atom i0 around atom i1 by the internal angle
    * between the bonds i0-i1 and i1-i2
    */
   private static DPoint3 calculateCoordFromIntang(int i2, int i1, int i0,
                                                   double[][] intang, BondTable btab,
                                                   MoleculeGraph m) {
      int b0 = btab.getBondIndex(i0, i1);
      int b1 = btab.getBondIndex(i1, i2);
      double phi = intang[b0][b1];
      DPoint3 p0 = m.getAtom(i0).getLocation();
      DPoint3 p1 = m.getAtom(i1).getLocation();
      // A clone is rotated, so the atom's own location is left unchanged.
      DPoint3 p3 = p0.clone();
      CTransform3D rotation = new CTransform3D();
      rotation.setRotationCenter(p1);
      // The rotation is about the z axis through atom i1, which keeps the point in the 2D plane.
      rotation.setRotation(0, 0, 1, phi);
      rotation.transform(p3);
      return p3;
   }
}
