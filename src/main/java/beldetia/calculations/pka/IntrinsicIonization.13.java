package beldetia.calculations.pka;
import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;

/**
 * Holds per-molecule arrays indexed by atom index.
 */
class IntrinsicIonization {
    // Intrinsic enviroment of all traced atoms: sphere
    protected int[] sphere ;
    /**
     * Column 0 is tested against 3 (amidin), 5, 1000 and 2000, and column 1 against 20, 25 and
     * 155. Column 3 holds the hybridisation codes 1 SP1, 2 SP3, 3 SP2.
     */
    protected int[][] pkaBasicType = null;
    /**
     * Indexed by atom. setAminCN reads it as the distance of each sphere atom from the amine.
     */
    protected int[] dist = null;
    // Sphere size for acid and base sites
    protected int sphereSize;

    /**
     * Supplies the ring data used for the amine's smallest ring index.
     */
    Charge charge;
      private MolAtom[] atomArray;

    /**
      * PolarGroups object for neighbourhood of polar groups.
      */
     private PolarGroups pg;
     /**
      * A value of 1 sends an atom to the aryl branch and spares a distance-5 group the -0.3.
      */
     int[] sAra;
     boolean[] isInRing;
      /**
       * A value of 3 sends an atom to the amide branch, and 2 to the ring-alkene check at distance
       * 3.
       */
      private int[] sigmaAtomType;
    // size: number of atoms in the molecule
    public double[] cyanoInc;
  /**
    * Calculating inductive and field effects for amines.
    */
   private void setAminCN(int amine) {
       // Accumulates the contribution of every sphere atom around amine and adds it to
       // cyanoInc[amine] at the end. cyanoInc is only added to here, never reset.
       double sum = 0;
       int[] minDist = new int[3];
       boolean minArADist3 = false;
       boolean minArADist4 = false;
       boolean minArADist2 = false;
       int FCount = 0;
       int ClCount = 0;
       // Indexed by pg.getGroupIndex(), so every group index met in the sphere must be below
       // getGCount().
       boolean[] usedGroup = new boolean[pg.getGCount()];
       int ri = -1, y;
       int ara2 = -1;
       int ara3 = -1;
       int ara4 = -1;
       int gammaAmine = 0;
       int amac = 0;
       for (int i = 0; i < pg.getGCount(); i++)
           usedGroup[i] = false;

       if (isInRing[amine]) {
           // ri stays -1 for an amine outside rings. The isTheSameRing calls below are guarded by
           // ri != -1 or by isInRing[amine].
           ri = charge.getRings().getSmallestRingIndex(amine);
       }

       // Only the first sphereSize entries of sphere are read. dist and the other arrays are
       // indexed by atom index, not sphere position.
       for (int i = 0; i < sphereSize; i++) {
           int a = sphere[i];
           // Code 400 counts only when the atom is carbon. A directly bonded one (distance 1)
           // gives the large -10.
           if (pg.getCarboxy()[a] == 400) { // COOH group
               int atno = getAtno(a);
               if (atno == 6) {
                   if (dist[a] == 1)
                       sum += -10;
                   else if (dist[a] == 2) {
                       // At distance 2, amines that are neither amidine nor SP2 get nothing from
                       // this group.
                       if (pkaBasicType[amine][0] == 3) // amidin
                           sum += -3;
                       else if (pkaBasicType[amine][3] == 3)
                           sum += 1;
                   } else if (dist[a] == 3) {
                       if (pkaBasicType[amine][0] == 3)
                           sum += -4;
                       else
                           sum += -1.55;
                   } else if (dist[a] == 4) {
                       if (pkaBasicType[amine][0] == 3)
                           sum += -2;
                       else
                           sum += -.7;
                   } else if (dist[a] > 4) {
                       if (pkaBasicType[amine][0] == 3)
                           sum += -5. / dist[a];
                   }
               }
           } else if (pg.getCarboxy()[a] == 2 || pg.getCarboxy()[a] == 600
                   || pg.getCarboxy()[a] == 700) {
               // usedGroup lets each polar group contribute at most once, even though several of
               // its atoms lie in the sphere. A group is marked only when a branch below matches.
               // Otherwise it stays open, and its next atom in the sphere is evaluated again.
               if (!usedGroup[pg.getGroupIndex()[a]]) {
                   // The result array replaces the one allocated above. Index 0 is compared with
                   // the same distances as dist, index 1 with the codes 12 and 14, and index 2
                   // holds an atom index or -1.
                   minDist = findClosestGroupDist(a);
                   // Group type 20 is consumed only for amine types 1 to 3. Other amines leave the
                   // group open for its next atom.
                   if (pg.getGroupType()[a] == 20) {
                       int tt = pkaBasicType[amine][3];
                       if (tt == 1 || tt == 2 || tt == 3) {
                           if (minDist[0] == 3) {
                               sum += .75;
                           } else if (minDist[0] == 2) {
                               sum += 1.5;
                           }
                           usedGroup[pg.getGroupIndex()[a]] = true;
                       }
                   } else if (minDist[0] == 2) {
                       // A distance-2 group with code 12 or 14 is consumed for every amine, but
                       // only SP2 amines gain the +1.2.
                       if (minDist[1] == 12 || minDist[1] == 14) {
                           if (pkaBasicType[amine][3] == 3) // SP2
                               sum += 1.2;
                           usedGroup[pg.getGroupIndex()[a]] = true;
                       }
                   } else if (minDist[0] == 4) {
                       if (minDist[1] == 12) {
                           if ((pkaBasicType[amine][3] == 3 || pkaBasicType[amine][3] == 2) && isREster(a))
                               sum += -.7;
                           usedGroup[pg.getGroupIndex()[a]] = true;
                       } else if (minDist[1] == 14) {
                           sum += -.3;
                           usedGroup[pg.getGroupIndex()[a]] = true;
                       }
                   } else if (minDist[0] == 3) {
                       if (minDist[1] == 12) {
                           if (pkaBasicType[amine][3] == 1) { // SP1
                               sum += -.7;
                           } else if (pkaBasicType[amine][3] == 2) { // SP3
                               if (pkaBasicType[amine][1] == 25)
                                   sum += 2.5;
                               else if (pkaBasicType[amine][1] == 20)
                                   sum += 1.5;
                               else if (isInRing[amine])
                                   sum += -.6;
                               else
                                   sum += -.3;
                           } else if (pkaBasicType[amine][3] == 3) { // SP2
                               if (pkaBasicType[amine][1] == 25)
                                   sum += 1.2;
                               else if (pkaBasicType[amine][1] == 20)
                                   sum += .5;
                               else if (isInRing[amine])
                                   sum += -.3;
                           }
                           usedGroup[pg.getGroupIndex()[a]] = true;
                       } else if (minDist[1] == 14) {
                           double dd;
                           if (pkaBasicType[amine][3] == 3)
                               dd = -.3;
                           else
                               dd = -.5;
                           usedGroup[pg.getGroupIndex()[a]] = true;
                           y = minDist[2];
                           // amine in the same ring as the closest group atom
                           if (ri != -1 && y != -1 && isInRing[y] && isTheSameRing(ri, y)
                                   && pkaBasicType[amine][3] == 2)
                               dd = -1;
                           sum += dd;
                       }
                   }
               }
           } else if (pg.getCarboxy()[a] == 200 || pg.getCarboxy()[a] == 500) { // OH group
               if (!usedGroup[pg.getGroupIndex()[a]]) {
                   minDist = findClosestGroupDist(a);
                   if (minDist[0] >= 2 && minDist[0] <= 4) {
                       if (minDist[1] == 12) {
                           if (pkaBasicType[amine][3] == 3) { // SP2
                               if (minDist[0] == 3) {
                                   // This adds nothing but still marks the group used, so no later
                                   // atom of the same group can contribute.
                                   sum += 0.0;
                               } else if (minDist[0] == 2) {
                                   if (pg.getCarboxy()[a] == 500)
                                       sum += 1.2;
                                   else
                                       sum += 1.3;
                               } else {// dist = 4
                                   sum += -0.2;
                               }
                               usedGroup[pg.getGroupIndex()[a]] = true;
                           } else if (pkaBasicType[amine][3] == 2) { // SP3
                               if (minDist[0] == 3) {
                                   sum += -0.4;
                               } else if (minDist[0] == 2) {
                                   sum += 1.64;
                               } else // dist = 4
                                   sum += -0.2;
                               usedGroup[pg.getGroupIndex()[a]] = true;
                           } else if (pkaBasicType[amine][3] == 1) { // SP1
                               if (pg.getGroupProperty()[a] == 410) {// NH2C(O)R
                                   if (minDist[0] == 2) {
                                       sum += -1.2;
                                   } else if (minDist[0] == 3) {
                                       sum += -0.5;
                                   } else { // dist = 4
                                       sum += -0.1;
                                   }
                                   usedGroup[pg.getGroupIndex()[a]] = true;
                               } else if (pg.getGroupProperty()[a] == 409) {// NH2C(S)NH2
                                   if (minDist[0] == 3) {
                                       sum += -0.9;
                                   } else if (minDist[0] == 2) {
                                       sum += 0.5;
                                   } else { // dist = 4
                                       sum += -0.2;
                                   }
                                   usedGroup[pg.getGroupIndex()[a]] = true;
                               }
                           }
                       } else if (minDist[1] == 14) { // aromatic rings
                           if (pkaBasicType[amine][3] == 3) { // SP2
                               if (minDist[0] == 3) {
                                   sum += -0.7;
                               } else if (minDist[0] == 2) {
                                   sum += 0.3;
                               } else if (minDist[0] == 4) {
                                   sum += -.4;
                               } else {
                                   sum += -0.2;
                               }
                               if (pg.getGroupProperty()[a] == 420) {// OH
                                   if (minDist[0] == 4) {
                                       sum += -0.6;
                                   } else if (minDist[0] == 5) {
                                       sum += -0.3;
                                   } else if (minDist[0] > 5) {
                                       sum += -0.2;
                                   }
                               }
                               usedGroup[pg.getGroupIndex()[a]] = true;
                           } else if (pkaBasicType[amine][3] == 2) { // SP3
                               if (minDist[0] == 3) {
                                   sum += -0.4;
                               } else if (minDist[0] == 2) {
                                   sum += 0.95;
                               } else
                                   sum += -0.2;

                               if (pg.getGroupProperty()[a] == 420) {// OH
                                   if (minDist[0] == 4) {
                                       sum += -0.3;
                                   } else if (minDist[0] == 5) {
                                       sum += -0.25;
                                   } else if (minDist[0] > 5) {
                                       sum += -0.2;
                                   }
                               }
                               usedGroup[pg.getGroupIndex()[a]] = true;
                           } else if (pkaBasicType[amine][3] == 1) { // SP1
                               if (minDist[0] == 3) {
                                   sum += -0.6;
                               } else if (minDist[0] == 4) {
                                   sum += -.4;
                               } else if (minDist[0] == 5) {
                                   sum += -.25;
                               } else if (minDist[0] > 5) {
                                   sum += -.2;
                               }
                               if (pg.getGroupProperty()[a] == 420) { // OH
                                   if (minDist[0] == 3) {
                                       sum += -0.25;
                                   } else if (minDist[0] == 4) {
                                       sum += -0.4;
                                   } else if (minDist[0] == 5) {
                                       sum += -0.3;
                                   } else if (minDist[0] > 5) {
                                       sum += -0.2;
                                   }
                               }
                               usedGroup[pg.getGroupIndex()[a]] = true;
                           }
                       }
                   }
                   // Checked after the 2..4 block, so a group whose closest atom is five bonds
                   // away is consumed too. It adds -0.3 unless sAra of this atom is 1.
                   if (minDist[0] == 5) {
                       if (sAra[a] != 1)
                           sum += -.3;
                       usedGroup[pg.getGroupIndex()[a]] = true;
                   }
                   // The same-ring correction runs at most once per group, in the iteration that
                   // consumes it. It is skipped when ri or the closest atom is -1.
                   if (usedGroup[pg.getGroupIndex()[a]]) {
                       y = minDist[2];
                       if (ri != -1 && y != -1)
                           if (isInRing[y] && isTheSameRing(ri, y)) {
                               if (pkaBasicType[amine][3] == 2)
                                   sum += -1;
                               else
                                   sum += -.2;
                           }
                   }
               }
           } else if (pg.getCarboxy()[a] == 300) { // NH group
               if (dist[a] == 3) {
                   if (pkaBasicType[amine][3] == 3 || pkaBasicType[amine][3] == 2) {
                       sum += -.2;
                       amac++;
                   }
               }
           } else if (pg.getCarboxy()[a] == 1500 || pg.getCarboxy()[a] == 1600) {// SR, SH
               if (!usedGroup[pg.getGroupIndex()[a]]) {
                   minDist = findClosestGroupDist(a);
                   if (minDist[0] == 2) {
                       // This applies only when the amine atom itself has carboxy code -1.
                       // Otherwise a distance-2 sulfur group stays unmarked and is tried again
                       // with its next atom.
                       if (pg.getCarboxy()[amine] == -1) {
                           if (!isDBBondedAtom(minDist[2])) {
                               sum += -1;
                           } else {
                               if (pkaBasicType[amine][3] == 1) // SP1
                                   sum += .6;
                               else if (pkaBasicType[amine][3] == 3)
                                   sum += 1.6;
                               else if (pkaBasicType[amine][3] == 2)
                                   sum += 1.7;
                           }
                           usedGroup[pg.getGroupIndex()[a]] = true;
                       }
                   } else if (minDist[0] == 3) {
                       double dd = 0;
                       if (pkaBasicType[amine][3] == 1) // SP1
                           dd = -1.3;
                       else if (pkaBasicType[amine][3] == 3) // sp2
                           dd = -.6;
                       else if (pkaBasicType[amine][3] == 2) // sp3
                           dd = -.7;
                       // Amines in a ring get no sulfur shift at distances 3 to 5. The group is
                       // still consumed and still counted in gammaAmine.
                       if (!isInRing[amine])
                           sum += dd;
                       usedGroup[pg.getGroupIndex()[a]] = true;
                       gammaAmine++;
                   } else if (minDist[0] == 4) {
                       if (!isInRing[amine])
                           sum += -.6;
                       usedGroup[pg.getGroupIndex()[a]] = true;
                       gammaAmine++;
                   } else if (minDist[0] == 5) {
                       if (!isInRing[amine])
                           sum += -.3;
                       usedGroup[pg.getGroupIndex()[a]] = true;
                       gammaAmine++;
                   }
               }
           } else if (pg.getCarboxy()[a] == 900) { // RC(O)OR
               if (dist[a] == 2) {
                   if (getAtno(a) == 8)
                       if (pkaBasicType[amine][3] == 1) {
                           sum += 3;
                       } else if (pkaBasicType[amine][3] == 2) {
                           int t = pkaBasicType[amine][1];
                           if (t != 20 && t != 25) {
                               sum += 3.9;
                           } else
                               sum += 1.2;
                       } else if (pkaBasicType[amine][3] == 3) {
                           int t = pkaBasicType[amine][1];
                           if (t != 20 && t != 25) {
                               sum += 3.9;
                           } else
                               sum += 1.2;
                       }
               } else if (dist[a] == 3) {
                   if (getAtno(a) == 8)
                       if (pkaBasicType[amine][3] == 1) {
                           sum += .3;
                       } else if (pkaBasicType[amine][3] == 2) {
                           sum += .5;
                       } else if (pkaBasicType[amine][3] == 3) {
                           sum += .6;
                       }
               } else if (dist[a] == 4) {
                   if (getAtno(a) == 8)
                       sum += -.3;
               } else if (dist[a] == 5) {
                   if (getAtno(a) == 8)
                       sum += -.3;
               }
           } else if (pg.getCarboxy()[a] == 1000) { // R-O-R2
               if (dist[a] == 2) {
                   if (getAtno(a) == 8)
                       if (pkaBasicType[amine][3] == 1) {
                           sum += 2.5;
                       } else if (pkaBasicType[amine][3] == 2) {
                           sum += 3.5;
                       } else if (pkaBasicType[amine][3] == 3) {
                           if (isInRing[a]) // ring O
                               sum += 2.9;
                           else
                               sum += 3;
                       }

               } else if (dist[a] == 3) {
                   if (getAtno(a) == 8)
                       if (pkaBasicType[amine][3] == 1) {
                           sum += .05;
                       } else if (pkaBasicType[amine][3] == 2) {
                           if (pg.getGroupType()[a] == 23)
                               sum += .6;
                           else
                               sum += .4;
                       } else if (pkaBasicType[amine][3] == 3) {
                           if (isInRing[a]) {
                               if (pg.getGroupType()[a] == 23)
                                   sum += .4;
                               else
                                   sum += .2;
                           } else {
                               if (pg.getGroupType()[a] == 23)
                                   sum += .7;
                               else
                                   sum += .5;
                           }
                       }

               } else if (dist[a] == 4) {
                   if (getAtno(a) == 8) {
                       if (pg.getGroupType()[a] == 23)
                           sum += -.2;
                       if (pkaBasicType[amine][0] == 3) {
                           sum += 1;
                       }
                       if (pkaBasicType[amine][3] == 1) {
                           sum += -.05;
                       }
                   }
               }
           } else if (pg.getCarboxy()[a] == 1) {
               if (getAtno(a) == 8) {
                   if (dist[a] == 4) {
                       if (pkaBasicType[amine][3] == 3) { // SP2
                           sum += -.7;
                       } else if (pkaBasicType[amine][3] == 1) { // SP1
                           sum += -.4;
                       } else if (pkaBasicType[amine][3] == 2) { // SP3
                           sum += -.3;
                       }
                   } else if (dist[a] == 3) {
                       if (pkaBasicType[amine][3] == 1) {
                           sum += -.3;
                       } else if (pkaBasicType[amine][3] == 2) {
                           sum += .7;
                       } else if (pkaBasicType[amine][3] == 3) {
                           sum += .5;
                       }
                   } else if (dist[a] > 4) {
                       if (dist[a] == 5) {
                           if (pkaBasicType[amine][0] == 3) {
                               sum += -1.2;
                           } else if (pkaBasicType[amine][3] == 3) {
                               sum += -.8;
                           } else if (pkaBasicType[amine][3] == 1) {
                               sum += -.4;
                           } else if (pkaBasicType[amine][3] == 2) {
                               sum += -.3;
                           }
                       } else if (pkaBasicType[amine][3] == 3) {
                           // Beyond distance 5 the shift decays with distance. For an SP2 amine,
                           // distance 6 gives -0.7/5 = -0.14. The divisor is at least 5 here,
                           // never 0.
                           sum += -.7 / (dist[a] - 1);
                       } else if (pkaBasicType[amine][3] == 1) {
                           sum += -.2 / (dist[a] - 1);
                       } else if (pkaBasicType[amine][3] == 2) {
                           sum += -.1 / (dist[a] - 1);
                       }
                   }
                   if (isInRing[amine]) {
                       // keto group in the ring of the amine
                       y = isRingKeto(a);
                       // isRingKeto gives a ring index or -1. The keto penalty applies only when
                       // that index equals the amine's smallest ring.
                       if (y != -1 && ri == y)
                           sum += -1.2;
                   }
               }
           } else if (pg.getCarboxy()[a] == 1400) {// FClBrI
               if (dist[a] == 3) {
                   if (pkaBasicType[amine][3] == 1) {
                       int atno = getAtno(a);
                       // Bromine and iodine go straight into cyanoInc, at -0.5 each for SP1 and
                       // -0.3 for SP2. Fluorine and chlorine are only counted here and applied
                       // after the loop. SP3 amines get no halogen term at distance 3.
                       if (atno == 35 || atno == 53)
                           cyanoInc[amine] += -.5;
                       else if (atno == 17)
                           ClCount++;
                       else if (atno == 9)
                           FCount++;
                   } else if (pkaBasicType[amine][3] == 3) {
                       int atno = getAtno(a);
                       if (atno == 35 || atno == 53)
                           cyanoInc[amine] += -.3;
                       else if (atno == 17)
                           ClCount++;
                       else if (atno == 9)
                           FCount++;

                   } else if (dist[a] == 4) {
                       if (pkaBasicType[amine][3] == 1) {
                           if (isArAConnectHalogen(a))
                               sum += .28;
                       } else if (pkaBasicType[amine][3] == 2) {
                           if (isArAConnectHalogen(a))
                               sum += .62;

                       } else if (pkaBasicType[amine][3] == 3) {
                           if (isArAConnectHalogen(a))
                               sum += 1.02;
                       }
                   }
               }
           } else if (isArA(a) || sAra[a] == 1) {// Ar or Har
               // ara2, ara3 and ara4 keep the last aryl atom seen at each distance, and later
               // atoms overwrite them. The flags stay set for the rest of the loop.
               if (dist[a] == 3) {
                   minArADist3 = true;
                   ara3 = a;
               } else if (dist[a] == 4) {
                   minArADist4 = true;
                   ara4 = a;
               } else if (dist[a] == 2) {
                   minArADist2 = true;
                   ara2 = a;
               }
               // The atomic number picks the term. Carbon counts only at distance 2, while oxygen
               // and sulfur, selenium or tellurium count only at distances 3 and 4.
               int protonCount = atomArray[a].getAtno();
               switch (protonCount) {
                   case 6:
                       // When dist[a] is 2, ara2 was just set to a, so the ring tests look at this
                       // atom itself.
                       if (dist[a] == 2 && minArADist2) {// found Ara
                           if (pkaBasicType[amine][3] == 3) { // SP2
                               if (isPyridineLikeNbExist(ara2)) {
                                   sum += .75;
                               } else if (isBenzeneRing(ara2)) {
                                   sum += .2;
                               }
                           } else if (pkaBasicType[amine][3] == 2) { // SP3
                               if (isPyridineLikeNbExist(ara2)) {
                                   sum += .4;
                               }
                               if (isPyrroleLikeNbExist(ara2)) {
                                   sum += .35;
                               }
                               if (isFuranLikeNbExist(ara2)) {
                                   sum += .35;
                               }
                           }
                       }
                       break;

                   case 8:
                       if (pkaBasicType[amine][3] == 3) { // SP2
                           if (dist[a] == 3) {
                               sum += 1.5;
                           }
                           if (dist[a] == 4) {
                               sum += .5;
                           }
                       } else if (pkaBasicType[amine][3] == 2) { // SP3
                           if (dist[a] == 3) {
                               sum += .5;
                           }
                           if (dist[a] == 4) {
                               sum += .1;
                           }
                       }
                       break;
                   case 16:
                   case 34:
                   case 52:
                       if (pkaBasicType[amine][3] == 3) { // SP2
                           if (dist[a] == 3) {
                               sum += 0.75;
                           }
                           if (dist[a] == 4) {
                               sum += .25;
                           }
                       } else if (pkaBasicType[amine][3] == 2) { // SP3
                           if (dist[a] == 3) {
                               sum += .3;
                           }
                           if (dist[a] == 4) {
                               sum += .1;
                           }
                       }
                       break;
               }
           } else if (sigmaAtomType[a] == 3) {
               if (pg.getCarboxy()[a] == 1840 && dist[a] == 2) { // C=O-NR2(NHR)
                   if (pkaBasicType[amine][3] == 3) { // SP2
                       sum += 2;
                   } else if (pkaBasicType[amine][3] == 2) { // SP3
                       sum += 1.7;
                   } else if (pkaBasicType[amine][3] == 1) { // SP
                       sum += 1.1;
                   }
               }
           } else if (dist[a] == 4) { // dist 4
               // Only uncharged atoms contribute at distance 4.
               int chg = atomArray[a].getCharge();
               if (chg == 0) {
                   // This tests the type row of the sphere atom a, not of the amine, so
                   // pkaBasicType must have a row for every atom index reached here.
                   if (pkaBasicType[a][0] == 1) { // SP1
                       if (pkaBasicType[amine][3] == 3) { // SP2
                           sum += -.3;
                       } else if (pkaBasicType[amine][3] == 1) { //SP1
                           sum += -.35;
                       } else if (pkaBasicType[amine][3] == 2) { //SP3
                           sum += -.25;
                       }
                       if (pkaBasicType[a][1] == 155) {// CN
                           sum += -.2;
                       }
                   } else if (pkaBasicType[a][0] == 1000
                           // sp3 amine, amine oxide, sp2 protonated amine
                           || pkaBasicType[a][0] == 5
                           // sulfonium
                           || pkaBasicType[a][0] == 2000
                           // ylide
                   ) {
                       gammaAmine++;
                   }
               }
           } else if (dist[a] == 3) { // dist 3
               int chg = atomArray[a].getCharge();
               // An uncharged amine-like atom three bonds away either raises gammaAmine or shifts
               // its own cyanoInc. Which one depends on the hybridisation of both atoms and on
               // whether they share the amine's ring.
               if ((pkaBasicType[a][0] == 1000 || pkaBasicType[a][0] == 2000)
                       && chg == 0) {
                   if (pkaBasicType[amine][3] == 3) { // SP2
                       gammaAmine++;
                   } else if (pkaBasicType[amine][3] == 2) { // SP3
                       if (pkaBasicType[a][3] == 3) { // SP2
                           if (isInRing[amine] && isInRing[a]) {
                               if (!isTheSameRing(ri, a)) {
                                   // This shift goes to the neighbour's own cyanoInc and never
                                   // enters sum. It is +0.5 when both share the amine's smallest
                                   // ring and -0.5 otherwise.
                                   cyanoInc[a] += -.5;
                               } else {
                                   cyanoInc[a] += .5;
                               }
                           } else {
                               cyanoInc[a] += -.5;
                           }
                       } else if (pkaBasicType[a][3] == 2) {
                           if (isInRing[a] && isInRing[amine]) {
                               if (!isTheSameRing(ri, a)) {
                                   gammaAmine++;
                               }
                           } else {
                               gammaAmine++;
                           }
                       }

                   } else if (pkaBasicType[amine][3] == 1) { // SP1
                       gammaAmine++;
                   }
               } else if (sigmaAtomType[a] == 2) {
                   if (isRingEten(a, ri)) {
                       if (pkaBasicType[amine][3] == 3) { // SP2
                           sum += -.7;
                       } else if (pkaBasicType[amine][3] == 2) {// SP3
                           sum += -.4;
                       }
                   }
               }
           } else if (dist[a] == 2) { // dist 2
               if (isALiRingEten(a, ri)) {
                   cyanoInc[amine] += .5;
               } else if (isTertButylGroup(a)) {
                   if (pkaBasicType[amine][3] == 3) { // SP2
                       sum += -.45;
                   } else if (pkaBasicType[amine][3] == 1) {// SP1
                       sum += -.35;
                   } else if (pkaBasicType[amine][3] == 2) {// SP3
                       sum += -.25;
                   }
               } else if ((pkaBasicType[amine][1] == 20
                       || pkaBasicType[amine][1] == 25)
                       && pkaBasicType[amine][0] == 1000
                       && pkaBasicType[a][0] == 1000)
                   sum += -2.4;
           }
       }

       // Fluorines change the value only from three on, and chlorines from two on. Three F give
       // -0.9 and two Cl give -0.8, while one Cl or up to two F give nothing. Only SP1 and SP2
       // amines feed these counts, and only from distance 3.
       if (FCount > 2)
           cyanoInc[amine] += -FCount * .3;
       if (ClCount >= 2)
           cyanoInc[amine] += -ClCount * .4;

       // Only one aryl term applies, chosen in priority order: the isAlphaAmineAcid case first,
       // then an aryl atom at distance 2, 3 or 4. An aryl atom at distance 2 that is not
       // pyrrole-like adds nothing, yet it still blocks the distance-3 and distance-4 terms.
       if (pkaBasicType[amine][0] == 1000 || pkaBasicType[amine][0] == 2000) {
           if (isAlphaAmineAcid()) {
               sum += .15;
               // Only NH groups beyond the second count. Four at distance 3 give 0.6*2 = 1.2 for
               // SP3 or 0.9*2 = 1.8 for SP2. amac grows only for SP2 and SP3 amines.
               if (amac > 2) {
                   if (pkaBasicType[amine][3] == 2) {
                       sum += .6 * (amac - 2);
                   } else if (pkaBasicType[amine][3] == 3) {
                       sum += .9 * (amac - 2);
                   }
               }
           } else if (minArADist2) {
               if (isPyrroleLike(ara2)) {
                   if (pkaBasicType[amine][3] == 3) { // SP2
                       sum += 2.3;
                   } else if (pkaBasicType[amine][3] == 2) {// SP3
                       sum += 1.9;
                   } else if (pkaBasicType[amine][3] == 1) {// SP1
                       sum += 1.2;
                   }
               } else
                   sum += 0.0;
           } else if (minArADist3) {
               if (pkaBasicType[amine][3] == 3) { // SP2
                   sum += -0.5;
               } else if (pkaBasicType[amine][3] == 2) {// SP3
                   sum += -0.35;
               } else if (pkaBasicType[amine][3] == 1) {// SP1
                   sum += -0.35;
               }
               if (isPyrroleLike(ara3))
                   sum += 0.5;
           } else if (minArADist4) {
               if (pkaBasicType[amine][3] == 1) { // SP1
                   sum += -0.15;
               } else if (pkaBasicType[amine][3] == 3) {// SP2
                   sum += -0.2;
               } else if (pkaBasicType[amine][3] == 2) {// SP3
                   sum += -0.3;
               }
               if (isPyrroleLike(ara4))
                   sum += 0.3;
           }
       }
       // gammaAmine collects sulfur groups at distances 3 to 5 and uncharged amine-like atoms at
       // distance 3 or 4. It is passed on even when zero, before the final sum is stored.
       setGammaAmineCount(gammaAmine);
       // Only sum is added here. Bromine, iodine, ring-alkene and fluorine/chlorine terms were
       // already written straight into cyanoInc[amine]. The distance-3 neighbour terms went into
       // cyanoInc of that neighbour atom, not of the amine.
       cyanoInc[amine] += sum;
   }
}
