package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.util.BitSet;

public class Clean2D implements StereoConstants
{
   private static int debugLevel = 0;
   private boolean useShortHBondLength = false;
   private boolean partialClean = false;
   private int[][] ctab;
   private BondTable btab;
   private int[] fragID;
   private double[][] intang;

   private void setIntAng(int cIdx, int prevIdx, int next, MoleculeGraph m, int[] fragID, int[] atomFlags, int fID,
						   boolean flip)
   {
	  int[] an = ctab[cIdx]; // Atoms connected to atom_I
	  int bondCount = an.length;
	  MolAtom center = m.getAtom(cIdx);
	  int hedges = getHypotheticalEdges(center);
	  int refNextInFrag = -1;
	  int oppIdx = next;
	  int startRef = -1;

	  if (next >= 0)
	  {
		 for (int i = 0; i < bondCount; i++)
		 {
			int nextIdx = an[i];
			if (nextIdx == oppIdx)
			{
			   startRef = i;
			   break;
			}
		 }
		 if (startRef < 0)
		 {
			System.err.println(
						   "Next index is badly specified in internal angle calculation, recalculating ...");
			next = -1;
		 }
	  }

	  if (next < 0)
	  {
		 int ref_other = -1;
		 for (int i = 0; i < bondCount; i++)
		 {
			int nextIdx = an[i];
			// A negative fID never matches, because a masked id is always 0..65535. Callers
			// passing -1 get no in-fragment continuation.
			int id = (fragID != null) ? (fragID[nextIdx] & 0x0000ffff) : -1;
			boolean notfixed = (nextIdx != prevIdx) && (m.getAtom(nextIdx).getZ() == 0.0);

			if (id == fID && nextIdx != prevIdx)
			   refNextInFrag = i;
			else if (((atomFlags[nextIdx] & 4) == 0) && notfixed)
			   ref_other = i;
		 }
		 // Choice of the reference ligand, in this order: a neighbour in fragment fID, then an
		 // unflagged neighbour with zero z, then the first neighbour that is not prevIdx.
		 startRef = (refNextInFrag >= 0) ? refNextInFrag : -1;
		 startRef = (startRef < 0) ? ref_other : refNextInFrag;
		 startRef = (startRef < 0) ? ((an[0] == prevIdx) ? 1 : 0) : startRef;
		 oppIdx = an[startRef % bondCount];
	  }
	  // The center already has a nonzero z and has a same-fragment neighbour, so no angles are
	  // written here. The walk moves on to that neighbour, and flip is inverted only for 3 edges.
	  if (center.getZ() > 0.0 && refNextInFrag >= 0) // fixed ligand study flips all
	  {

		 boolean newFlip = (hedges == 3) ? !flip : flip;
		 //				fix ligand case, center atom is already fixed
		 setIntAng(oppIdx, cIdx, -1, m, fragID, atomFlags, fID, newFlip);
		 return;
	  }
      /* calculate internal angle from previous angle */

	  int bPrevIdx;
	  if (prevIdx < 0)
	  {
		 prevIdx = an[0];
		 bPrevIdx = btab.getBondIndex(cIdx, prevIdx);
	  } else
		 bPrevIdx = btab.getBondIndex(cIdx, prevIdx);
	  MolBond b_prev = m.getBond(bPrevIdx);
	  // One slot per hypothetical edge; for example, 3 edges give 120 degrees and 4 give 90
	  // degrees.
	  double fi = (2.0 * Math.PI) / hedges;
	  int stereo = b_prev.getFlags() & 0xc0;

	  if (((stereo != 0) && (stereo != 192)) && (ctab[prevIdx].length > 1))
	  {
		 /*	if atom centered itt, but the previous passes CIS info of prev atom is ok,
			otherwise calculate the stereo of the center atom	*/
		 int i0 = ctab[prevIdx][0] == cIdx ? ctab[prevIdx][1] : ctab[prevIdx][0];
		 stereo = b_prev.transformCT(m.getAtom(i0), m.getAtom(oppIdx), stereo);
		 // reset fi to transform stereo for itt center
		 double fi_p = intang[btab.getBondIndex(prevIdx, i0)][bPrevIdx];
		 // Keep the sign of fi only when exactly one holds: the stored angle at the previous atom
		 // lies beyond pi, or stereo is 128 (printed as CIS in the debug output). Otherwise
		 // reverse it.
		 fi = ((convertToPos(fi_p) > Math.PI) ^ (stereo == 128)) ? fi : -fi;
		 atomFlags[cIdx] |= 0x8000;
	  } else
	  {
		 if (hedges != 4 && ((atomFlags[cIdx] & 0x40000) != 0)
			 && ((atomFlags[prevIdx] & 0x40000) != 0)
			 && ((atomFlags[oppIdx] & 0x40000) != 0))
		 {
			// the previous relevant internal angle should be used !
			double fi_p = getPreviousRelevantIntang(prevIdx, cIdx, ctab, btab, atomFlags, intang, m);
			// A result of 0.0 means no earlier 3-edge center was found, so fi keeps its sign.
			if (fi_p != 0.0)
			{
			   fi = (convertToPos(fi_p) < Math.PI) ? -fi : fi;
			}
		 } else
			fi = flip ? -fi : fi;
	  }
	  if (debugLevel > 6)
	  {
		 System.err.println(
						"   SetIntAng    prev " + (prevIdx + 1) + " center " + (cIdx + 1) + "  fragId " +
						fID + " h_edges " + hedges +
						"\n                CIS " + (stereo == 128) + " flip " +
						flip +
						" refNextInFrag " +
						(refNextInFrag >= 0 ? (an[refNextInFrag] + 1) : -1) + " oppIdx " + (oppIdx + 1) +
						" fi " + (fi / Math.PI * 180.0));
	  }
	  if (oppIdx >= 0)
	  {
		 int bNextIdx = btab.getBondIndex(cIdx, oppIdx);
		 // The opposite ligand takes slot hedges/2 (integer division). With 4 edges that is 2*90 =
		 // 180 degrees; with 3 it is 1*120 = 120 degrees.
		 intang[bPrevIdx][bNextIdx] = (hedges / 2) * fi;
		 // The angle table is kept antisymmetric: [b][a] is always the negation of [a][b].
		 intang[bNextIdx][bPrevIdx] = -(hedges / 2) * fi;
		 if (debugLevel > 6)
			System.err.println(
						   "   IntAng " + (prevIdx + 1) + "-" + (cIdx + 1) + "-" + (oppIdx + 1) + " " +
						   ((hedges / 2) * fi / Math.PI * 180.0));
		 for (int i = 1, n = 1; i < bondCount; i++)
		 {
			int nextIdx = an[(i + startRef) % bondCount];
			if (nextIdx != prevIdx)
			{
			   if (nextIdx == oppIdx)
				  System.err.println("   ERROR opposit should not be here ");
			   // The other ligands fill the remaining slots. With 3 edges they get 240 degrees;
			   // with 4 they get 90 and 270 degrees.
			   if (n == hedges / 2) // skip the slot of the opposite ligand
				  n++;
			   bNextIdx = btab.getBondIndex(cIdx, nextIdx);
			   intang[bPrevIdx][bNextIdx] = n * fi;
			   intang[bNextIdx][bPrevIdx] = -n * fi;
			   if (debugLevel > 6)
				  System.err.println(
							 "   IntAng " + (prevIdx + 1) + "-" + (cIdx + 1) + "-" + (nextIdx + 1) + " " +
							 (n * fi / Math.PI * 180.0));
			   n++;
			}
		 }
	  } else
		 //				all atoms are ligands
		 for (int i = 0, n = 1; i < bondCount; i++)
		 {
			int nextIdx = an[i];
			if (nextIdx != prevIdx)
			{
			   int bNextIdx = btab.getBondIndex(cIdx, nextIdx);
			   intang[bPrevIdx][bNextIdx] = n * fi;
			   intang[bNextIdx][bPrevIdx] = -n * fi;
			   if (debugLevel > 6)
				  System.err.println(
							 "   IntAng " + (prevIdx + 1) + "-" + (cIdx + 1) + "-" + (nextIdx + 1) + " (" +
							 bPrevIdx + ":" + bNextIdx + ") " + (n * fi / Math.PI * 180.0));
			   n++;
			}
		 }

	  // Fills the angles between every pair of non-reference ligands as the difference of their
	  // angles from the reference. For example, 120 and 240 give -120 at [nb2][nb1].
	  resolveIntAngFromReference(prevIdx, cIdx, btab, an, intang);

	  // A z of 1.0 marks that the angles of this center have been set; callers skip atoms with
	  // nonzero z.
	  if ((atomFlags[cIdx] & 0x200) == 0)
		 center.setZ(1.0);
	  if (refNextInFrag >= 0)
	  {
		 boolean newFlip;
		 newFlip = (hedges == 3) ? !flip : flip;
		 setIntAng(an[refNextInFrag], cIdx, -1, m, fragID, atomFlags, fID, newFlip);
	  }
   }

   static private final double getPreviousRelevantIntang(int idx, int from, int[][] ctab, BondTable btab,
														 int[] atomFlags, double[][] intang, MoleculeGraph m)
   {
	  // Follows neighbours carrying bit 0x40000 until it reaches an atom with 3 hypothetical
	  // edges. It returns 0.0 if the chain ends first.
	  int[] c = getCenterWith3Edges(idx, from, ctab, m, atomFlags);
	  if (c == null)
		 return 0.0;
	  int a1 = c[0]; // center
	  int a0 = c[1];
	  int a2 = -1;
	  int anl = 0;
	  int[] an = ctab[a1];
	  anl = an.length;
	  // The descending loop leaves a2 at the lowest-index qualifying neighbour.
	  for (int i = anl - 1; i >= 0; i--)
	  {
		 int l = an[i];
		 if (l != a0 && (atomFlags[l] & 0x40000) != 0)
			a2 = l;
	  }
	  if (a2 < 0)
		 return 0.0;
	  return intang[btab.getBondIndex(a2, a1)][btab.getBondIndex(a1, a0)];
   }

   static private final int[] getCenterWith3Edges(int idx, int from, int[][] ctab, MoleculeGraph m, int[] atomFlags)
   {
	  int hedges = getHypotheticalEdges(m.getAtom(idx));
	  if (hedges == 3)
		 return new int[]{idx, from};
	  int[] an = ctab[idx];
	  int anl = an.length;
	  // The descending loop follows the highest-index qualifying neighbour first.
	  for (int i = anl - 1; i >= 0; i--)
	  {
		 int l = an[i];
		 if (l != from && (atomFlags[l] & 0x40000) != 0)
			return getCenterWith3Edges(l, idx, ctab, m, atomFlags);
	  }
	  return null;
   }

   static private void resolveIntAngFromReference(int refIdx, int cIdx, BondTable btab, int[] an, double[][] intang)
   {
	  int anl = an.length;
	  int refEIdx = btab.getBondIndex(refIdx, cIdx);
	  for (int i = 0; i < anl; i++)
	  {
		 if (an[i] == refIdx)
			continue;
		 int nb1 = btab.getBondIndex(an[i], cIdx);
		 double ia1 = intang[refEIdx][nb1];
		 for (int j = i + 1; j < anl; j++)
		 {
			if (an[j] == refIdx)
			   continue;
			int nb2 = btab.getBondIndex(an[j], cIdx);
			double ia2 = intang[refEIdx][nb2];
			double fi = ia1 - ia2;
			intang[nb2][nb1] = fi;
			intang[nb1][nb2] = -fi;
		 }

	  }
   }

   private void fixIntAngForRestAtoms(MoleculeGraph m, int[] atomFlags)
   {
	  int n;
	  boolean flip;
	  int ac = m.getAtomCount();
	  if (debugLevel > 2)
		 System.err.println("Fix Rest Atoms");
	  for (int i = ac - 1; i >= 0; i--)
	  {
		 // step 1: fix smallfrags
		 if ((atomFlags[i] & 0x20) == 0)
			continue;
		 if (m.getAtom(i).getZ() != 0.0)
			continue;
		 int fID = fragID[i] & 0x0000ffff;
		 int fromIdx = getOneAtomNotType(32, ctab[i], atomFlags);

		 if (fromIdx >= 0)
		 {
			setIntAng(i, fromIdx, -1, m, fragID, atomFlags, fID, true);
			if (debugLevel > 4)
			   System.err.println("Fix SMALLFRAG " + (i + 1) + " from atom " + (fromIdx + 1));
		 }
	  }
	  // STEP 2: fix loneatoms
	  for (int i = ac - 1; i >= 0; i--)
	  {
		 MolAtom a = m.getAtom(i);
		 if ((atomFlags[i] & 0x10) == 0)
			continue;
		 if (a.getZ() != 0.0)
			continue;
		 int cIdx = -1;
		 int[] an = ctab[i];
		 n = an.length;
		 // The descending loop leaves cIdx at the lowest-index matching neighbour. If no neighbour
		 // matches, cIdx stays -1 and setIntAng falls back to the first neighbour as the previous
		 // atom.
		 for (int j = n - 1; j >= 0; j--)
		 {
			int l1 = an[j];
			if (((atomFlags[l1] & 4) == 0)
				|| ((atomFlags[l1] & 4) != 0 && (atomFlags[l1] & 2) != 0))
			   cIdx = l1;
		 }
		 flip = true;
		 if (cIdx >= 0)
		 {
			int i0 = ctab[cIdx][0] == i ? ctab[cIdx][1] : ctab[cIdx][0];
			double fi = intang[btab.getBondIndex(cIdx, i)][btab.getBondIndex(cIdx, i0)];
			// The flip direction follows which side the existing angle at cIdx lies on.
			flip = convertToPos(fi) > Math.PI;
		 }
		 if (debugLevel > 4)
			System.err.println("Fix LONEATOM " + (i + 1) + " from atom " + (cIdx + 1));
		 setIntAng(i, cIdx, -1, m, fragID, atomFlags, -1, flip);
	  }
   }

   private boolean generateCoordinates(MoleculeGraph m,
										int[] atomFlags,
										int levelAheadLimit,
										int stepLimit,
										long timeStart,
										long timeLimit,
										long timeStart_structure,
										long timeLimit_structure,
										double coll_dist_sq,
										int[][] d, int[][] pred)
   {
	  // A zero step limit skips the search; only coordinates from the current angles are built.
	  if (stepLimit == 0)
	  {
		 fixInternalAngles(m, atomFlags);
		 return true;
	  }

	  int ac = m.getAtomCount();
	  double[] savedRingCoord = new double[2 * ac];
	  saveCoordinates(m, savedRingCoord);
	  boolean initStartSystem = true;
	  if (!partialClean)
		 fixStartSystem(m, atomFlags, debugLevel);
	  else
		 fixFixedSystems(m, atomFlags);
	  int bc = m.getBondCount();
	  double intangc[][] = new double[bc][bc];
	  if (debugLevel > 3)
	  {
		 System.err.println("    Saving the molecule to save.sdf ");
		 saveMoleculeToFile(m, "Initial system");
	  }
	  IntVector startIndexes = new IntVector();
	  locateNonfixedLigand(startIndexes, stepLimit, m, ctab, atomFlags, fragID, partialClean);
	  if (debugLevel > 4)
	  {
		 System.err.println(" startIndexes: ");
		 for (int i = 0; i < startIndexes.size(); i++)
			System.err.println("     fixed: " + (startIndexes.get(i) + 1));
	  }
	  int success = 1;
	  int[] bt = new int[7];
	  double[][] bestArrangement = new double[][]{new double[1], null};
	  double[][] bestIA = new double[bc][bc];

	  // Repeats until a pass reports 0. The debug text reads 4 as step limit, 5 as bt limit, 1 as
	  // collision and 3 as failure. Code 5 only relocates the start atoms and retries.
	  while (success != 0)
	  {
		 copy(intang, intangc);
		 if (debugLevel > 1)
			System.err.println("GenerateCoordinatesBT ");
		 bt[0] = 0;
		 bt[1] = 0;
		 bt[2] = levelAheadLimit;
		 bt[3] = stepLimit;
		 bt[4] = 0;
		 bt[5] = 1;
		 bt[6] = 0;
		 BitSet as = new BitSet(ac);
		 success = generateCoordinatesBackTrack(startIndexes, 0, m, atomFlags, ctab, btab, intangc, fragID, partialClean,
												useShortHBondLength, bt, as, coll_dist_sq);
		 if (debugLevel > 2)
			System.err.println(
						   (success == 0) ? "success" : (success == 4) ? "step limit" :
						   (success == 5) ?
						   "bt limit" : (success == 1) ? "collision" : (success == 3) ? "failure" :
						   " valami mas");
		 if (success == 3) // no further attempt
			return false;
		 if (success == 4 || success == 1)
		 // create the best coordinates starting from the last succesfull/collinear
		 // start arrangement at first
		 {
			if (timeLimit(timeStart, timeLimit, timeStart_structure, timeLimit_structure))
			   return false;
			// The first retry restores every ring atom. Later retries keep ring atoms that have
			// bit 0x800 or z 2.0.
			if (initStartSystem)
			{
			   if (debugLevel > 2)
				  System.err.println("Restore all coordinates");
			   restoreRingCoordinates(m, atomFlags, savedRingCoord, true);
			   initStartSystem = false;
			} else
			{
			   if (debugLevel > 2)
				  System.err.println("Restore unfixed ring coordinates");
			   restoreRingCoordinates(m, atomFlags, savedRingCoord, false);
			}
			if (debugLevel > 1)
			{
			   System.err.println(
							  "POSTPROCESS until level " + bt[4]
							  + " collision found at level " + bt[1]);
			   if (debugLevel > 3)
				  saveMoleculeToFile(m, "PostProcess start");
			}
			// eloszor konstrualj halokat, amelyek megelozik a postpprociessort
			bestArrangement[0][0] = Double.MAX_VALUE; // distSqSum
			bt[0] = 0;
			bt[2] = bt[4]; // levelAheadLimit
			bt[5] = 1; // possibility
			bt[1] = 0; // original bt num
			bt[4] = 0; // prepostprocess level limit
			copy(intang, intangc);
			getBestCoordinates(startIndexes, 0, m, atomFlags, ctab, btab, intangc, fragID, bt, bestArrangement, bestIA,
							   partialClean, useShortHBondLength);
			int fixedC = bestArrangementToCoordinate(m, bestArrangement);
			if (debugLevel > 3)
			{
			   System.err.println("mol saved: BestCoord");
			   saveMoleculeToFile(m, "BestCoord \nRDistSqSum " + bestArrangement[0][0]);
			}
			// The angles of the best arrangement replace the working angles before postprocessing.
			copy(bestIA, intang);
			if (!postProcess(m, atomFlags, d, pred, fixedC))
			   return false;
			generateInternalAngleForFixedLigands(m);
			bt[2] = levelAheadLimit;
			copy(intang, intangc);
			//	set savedRingCoord array
			saveCoordinates(m, savedRingCoord);
			if (debugLevel > 3)
			{
			   System.err.println("mol saved: after PostProcess ");
			   saveMoleculeToFile(m, "after PostProcess");
			}
		 }
		 // The working copy of the angles from this pass becomes the current angle set.
		 copy(intangc, intang);
		 startIndexes.clear();
		 locateNonfixedLigand(startIndexes, stepLimit, m, ctab, atomFlags, fragID, partialClean);
	  }
	  return true;
   }

   private int bestArrangementToCoordinate(MoleculeGraph m, double[][] bestArrangement)
   {
	  // The layout is three entries per atom: x, y and a z marker. A null array fixes nothing and
	  // returns 0.
	  double[] c = bestArrangement[1];
	  int fixedC = 0;
	  for (int i = 0; i < m.getAtomCount() && c != null; i++)
	  {
		 int n = i * 3;
		 MolAtom a = m.getAtom(i);
		 double z_coord = c[n + 2];

		 // Only markers 2.0 and 3.0 are applied: 3.0 resets z to 0.0 and 2.0 keeps it. The count
		 // also includes atoms that already had z 2.0.
		 if ((z_coord == 2.0) || (z_coord == 3.0))
		 {
			a.setX(c[n]);
			a.setY(c[n + 1]);
			a.setZ((z_coord == 3.0) ? 0.0 : 2.0);
		 }
		 if (a.getZ() == 2.0)
			fixedC++;
	  }
	  return fixedC;
   }

   private void fixInternalAngles(MoleculeGraph m, int[] atomFlags)
   {
	  if (!partialClean)
		 fixStartSystem(m, atomFlags, 0);
	  else
		 fixFixedSystems(m, atomFlags);
	  IntVector startIndexes = new IntVector();
	  int l = 0;
	  // Placing some atoms can expose new non-fixed ligands, so this loops until a pass finds
	  // none.
	  do
	  {
		 locateNonfixedLigand(startIndexes, 10000, m, ctab, atomFlags, fragID, partialClean);
		 l = startIndexes.size();
		 for (int i = 0; i < l; i++)
		 {
			int fixed = startIndexes.get(i);
			int fromIdx = getOneFixedAtom(ctab[fixed], m);
			setCoordsFromIntangRecursively(fixed, fromIdx, -1, ctab, btab, intang, fragID, atomFlags, m, null, false,
										   useShortHBondLength, 0);
		 }
		 startIndexes.clear();
	  } while (l > 0);
   }

   static private void restoreRingCoordinates(MoleculeGraph m, int[] atomFlags, double[] savedRingCoord, boolean all)
   {
	  // n advances by 2 even for skipped atoms, so it always equals 2*i.
	  for (int i = 0, ac = m.getAtomCount(), n = 0; i < ac; i++, n += 2)
	  {
		 MolAtom a = m.getAtom(i);
		 int f = atomFlags[i];
		 if ((f & 1) == 0)
			continue;
		 if (all || (((f & 0x800) == 0) && (a.getZ() != 2.0)))
		 {
			a.setX(savedRingCoord[n]);
			a.setY(savedRingCoord[n + 1]);
		 }
	  }
   }

   static private void
   getBestCoordinates(IntVector startIndexes,
					  int p,
					  MoleculeGraph m,
					  int[] atomFlags,
					  int[][] ctab,
					  BondTable btab,
					  double[][] intang,
					  int[] fragID,
					  int[] bt,
					  double[][] bestArr,
					  double[][] bestIA,
					  boolean partialClean,
					  boolean shortenHbonds)
   {
	  int ac = m.getAtomCount();
	  int level = bt[0];
	  int btLimit = bt[2];
	  int stepLimit = bt[3];
	  int idx = startIndexes.get(p);
	  int[] an = ctab[idx];
	  int fromIdx = getOneFixedAtom(an, m);
	  if (fromIdx < 0)
		 System.err.println(" no fixed atom found for " + (idx + 1));
	  int poss = getNumberOfPossibilities(idx, atomFlags, fragID, an, m);
	  int possibilities = poss + 1;
	  int l = startIndexes.size();
	  BitSet fixedLigands = null;
	  // Tries poss+1 orientations at each start atom and recurses into the next one, enumerating
	  // every combination depth-first. After the last start atom it goes one level deeper until
	  // btLimit.
	  for (int i = 0; i < possibilities; i++)
	  {
		 if (i > 0)
			bt[5]++;

		 // The set is only collected on the first try, so the reset below always clears the same
		 // atoms.
		 if (fixedLigands == null)
		 {
			fixedLigands = new BitSet(ac);
			BitSet fixedBonds = new BitSet(m.getBondCount());
			setCoordinatesForLigands(idx, fromIdx, fixedLigands, fixedBonds, fragID, ctab, btab, intang,
									 atomFlags, m, shortenHbonds, debugLevel);
		 } else
			setCoordinatesForLigands(idx, fromIdx, null, null, fragID, ctab, btab, intang, atomFlags, m,
									 shortenHbonds, debugLevel);

		 if (p == l - 1)
		 {
			if (level == btLimit)
			{
			   storeCoordinates(m, intang, bestArr, bestIA, ctab, atomFlags, fragID, debugLevel, bt[5]);
			} else
			{
			   IntVector newStartIndexes = new IntVector();
			   locateNonfixedLigand(newStartIndexes, stepLimit, m, ctab, atomFlags, fragID,
									partialClean);
			   if (newStartIndexes.size() > 0)
			   {
				  bt[0]++;
				  getBestCoordinates(newStartIndexes, 0, m, atomFlags, ctab, btab, intang, fragID, bt,
									 bestArr, bestIA, partialClean, shortenHbonds);
				  // Level is restored so that sibling branches see the same depth.
				  bt[0]--;
			   } else
				  storeCoordinates(m, intang, bestArr, bestIA, ctab, atomFlags, fragID, debugLevel,
								   bt[5]);
			}
		 } else
			getBestCoordinates(startIndexes, p + 1, m, atomFlags, ctab, btab, intang, fragID, bt, bestArr,
							   bestIA, partialClean, shortenHbonds);
		 setFragmentTo(1.0, fixedLigands, m);
		 // Rotates the angle for the next try; the last try leaves it as it is.
		 if (i < possibilities - 1)
			changeInternalAngleAtFixed(idx, atomFlags, fragID, intang, ctab, btab, m);
	  }
   }

   static private void storeCoordinates(MoleculeGraph m, double[][] intang, double[][] bestArr, double[][] bestIA,
										 int[][] ctab, int[] atomFlags, int[] fragID, int Debug, int step)
   {
	  double sum = getDistanceSqSumms(m, atomFlags);
	  int ac = m.getAtomCount();
	  BitSet idSet = getTemporalFixSet(m, ctab, atomFlags, fragID, ac);

	  // Strictly lower sums win, so on a tie the earlier arrangement is kept.
	  if (sum < bestArr[0][0])
	  {
		 bestArr[0][0] = sum;
		 double[] coords = bestArr[1];
		 // The array is reused when it already holds 3 entries per atom.
		 if (coords == null || coords.length != 3 * ac)
			coords = new double[3 * ac];
		 storeCoordinatesInArray(m, idSet, coords);
		 bestArr[1] = coords;
		 copy(intang, bestIA);
		 if (Debug > 4)
		 {
			System.err.println("mol saved: bestcoord canidate" + step);
			saveMoleculeToFile(m, "bestcoord canidate \nstep " + step + " dss " + sum);
		 }
	  }
   }

   static private BitSet getTemporalFixSet(MoleculeGraph m, int[][] ctab, int[] atomFlags, int[] fragID, int ac)
   {
	  BitSet idSet = new BitSet(ac); // ac = atomCount
	  for (int i = 0; i < ac; i++)
	  {
		 if (m.getAtom(i).getZ() == 2.0)
		 {
			int id = fragID[i] & 0x0000ffff;
			// A z-2.0 ring atom whose fragment still has a non-fixed ring atom marks its whole
			// fragment, matched by the low 16 bits of fragID.
			if (!idSet.get(i) && (atomFlags[i] & 1) != 0)
			{
			   if (hasNonfixedRingAtom(i, id, ctab[i], atomFlags, fragID, m))
			   {
				  for (int j = 0; j < ac; j++)
				  {
					 if ((fragID[j] & 0x0000ffff) == id)
						idSet.set(j);
				  }
			   }
			}
		 }
	  }
	  return idSet;
   }

}
