package beldetia.calculations;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public final class Tautomerization {
    Molecule mol;

    int[][] cHtab;

    protected int[][] tAtoms;

    protected int[][] tPath;

    protected int[][] latentPath;

    int atomCount;

    int[][] tCharge;

    int[][] tHCount;

    int[][] tECount;

    int[][] tLPCount;

    int[][] tRCount;

    int[][] implicitRCount;

    int[][] initBonds;

    int[] initCharge;

    int[] initHCount;

    int[] initECount;

    int[] initLPCount;

    int[] initRCount;

    int[] acceptorType;

    int[][][] tCtab;

    int[][][] tBtab;

    int actMultiplicity;

    boolean falseTautomer;

    boolean radicalExist;

    boolean getResStructures = false;

    boolean dominantTautomerization = false;

    int parentT1;

    int parentT2;

    int tautomerType;

    boolean canTaur;

    boolean canReso;

    int pL = 4;

    boolean applyPathLengthCriteria = true;

    int[] protectedDB;

    int[] parityOfAtom;

    int[] wux;

    int[] wuxType;

    int[] lAra;

    int[] newOldIndexMap;

    boolean molAbsStereo;

    boolean showWigglyBond = true;

    boolean protectKekuleForm = false;

    MolAtom actMolAtom;

    boolean[] upari;

    Molecule actLatent;

    /**
     * Returns true when tautomer child matches any tautomer with a lower index, or matches the
     * original molecule.
     */
    private boolean isTauExistYet(int child) {
        for (int parent = 0; parent < child; parent++) {
            boolean NextTau = false;
            for (int j = 0; j < atomCount && NextTau == false; j++) {
                // A row that is null in only one of the two tautomers counts as a difference. Rows
                // that are null in both are skipped.
                if (tBtab[child][j] != null) {
                    if (tBtab[parent][j] != null) {
                        int Lexist = tBtab[parent][j].length;
                        int Lnew = tBtab[child][j].length;
                        if (Lexist == Lnew) {
                            int k = 0;
                            if (getResonantCharge(j, child) != getResonantCharge(j, parent)) {
                                NextTau = true;
                            }
                            if (getResonantHCount(j, child) != getResonantHCount(j, parent)) {
                                NextTau = true;
                            }
                            // Radical counts are compared only when the molecule has radicals.
                            if (radicalExist && getResonantRCount(j, child) != getResonantRCount(j, parent)) {
                                NextTau = true;
                            }
                            for (; k < Lexist && NextTau == false; k++) {
                                int x;
                                if (tBtab[parent][j][k] != tBtab[child][j][k]) {
                                    x = tCtab[parent][j][k];
                                    // Bond differences are ignored when isArA holds for both ends.
                                    // The neighbour x is read from the parent's table, so both
                                    // tables must list the neighbours of j in the same order.
                                    if (isArA(j) == false || isArA(x) == false) {
                                        NextTau = true;
                                    }
                                }
                            }
                        }
                    } else NextTau = true;
                } else if (tBtab[parent][j] != null) NextTau = true;
            }
            if (NextTau == false) return true;
        }
        if (isOriginalMol(child) == true) return true;
        return false;
    }

    private boolean isOriginalMol(int tChild) {
        for (int i = 0; i < atomCount; i++) {
            if (tBtab[tChild][i] != null) {
                int L = initBonds[i].length;
                if (L != tBtab[tChild][i].length) return false;
                int k = 0;
                if (initCharge[i] != getResonantCharge(i, tChild)) return false;
                if (initHCount[i] != getResonantHCount(i, tChild)) return false;
                if (initRCount[i] != getResonantRCount(i, tChild)) return false;
                for (; k < L; k++) {
                    if (initBonds[i][k] != tBtab[tChild][i][k]) {
                        int x = tCtab[tChild][i][k];
                        if (isArA(i) == false || isArA(x) == false) return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean isDonorOrAcceptor(int ai) {
        if (isDonor(ai) == false && isAcceptor(ai) == false) return false;
        return true;
    }

    /**
     * lAra is replaced by a zeroed array and parentT1 is set to texist before any check, even when
     * the path is rejected. The first atom of tPath[tnew] is the acceptor and the last is the
     * donor.
     */
    private boolean isLatentPathExist(int lti, int texist, int tnew) {
        lAra = new int[atomCount];
        int x = 0;
        // Rejects the path as soon as two consecutive atoms are neither donor nor acceptor. The
        // counter resets at each donor or acceptor.
        for (int i = 0; i < latentPath[lti].length; i++) {
            if (isDonorOrAcceptor(latentPath[lti][i]) == false) x++; else x = 0;
            if (x == 2) return false;
        }
        // The length limit applies only when resonance structures are not requested. With pL = 4,
        // a latent path may hold at most 5 atoms, i.e. 4 bonds.
        if (getResStructures == false && applyPathLengthCriteria) {
            if (latentPath[lti].length > pL + 1) return false;
        }
        parentT1 = texist;
        int acc = tPath[tnew][0];
        int don = tPath[tnew][tPath[tnew].length - 1];
        setLatentAromaticAtom(parentT1);
        if (isLatentPathBracked(actLatent, lti)) return false;
        if (!getResStructures) setLatentUpari(acc, don, actLatent, tnew);
        setDonorType(don, tnew);
        setAcceptorType(acc, tnew);
        if (isAllowedCouple(don, acc, tnew) == false) return false;
        int c = 0;
        // At least one of the actMultiplicity acceptor slots must have received a type, otherwise
        // the path is rejected.
        for (int i = 0; i < actMultiplicity; i++) if (acceptorType[i] != -1) c++;
        if (c == 0) return false;
        return true;
    }

    /**
     * True when an inner carbon of the path has a double bond to an atom outside the path. The two
     * end atoms are not checked.
     */
    private boolean isLatentPathBracked(Molecule m, int lpath) {
        int L = latentPath[lpath].length;
        int ac = m.getAtomCount();
        for (int i = 1; i < L - 1; i++) {
            int ai = latentPath[lpath][i];
            MolAtom a = m.getAtom(ai);
            if (a.getAtno() == 6) for (int j = 0; j < cHtab[ai].length; j++) {
                int nb = cHtab[ai][j];
                // Neighbours whose index is at or above the atom count of m are skipped.
                if (nb < ac) if (isLatentPathAtom(nb, lpath) == false) if (getBond(m, nb, ai).getType() == 2) return true;
            }
        }
        return false;
    }

    private boolean isLatentPathAtom(int nb, int lpath) {
        for (int i = 0; i < latentPath[lpath].length; i++) {
            int li = latentPath[lpath][i];
            if (li == nb) return true;
        }
        return false;
    }

    /**
     * upari for the acceptor, and for the donor's single neighbour, starts false. It becomes true
     * only for an OH-like donor whose neighbour and acceptor both have lAra equal to 1 and the
     * acceptor is not cross-aromatic.
     */
    private void setLatentUpari(int acc, int don, Molecule m, int tnew) {
        upari[acc] = false;
        int L = tPath[tnew].length;
        if (lAra[acc] != 1) return;
        if (isCrossAra(acc, m) == true) return;
        MolAtom aDon = m.getAtom(don);
        if (isOHLike(aDon)) {
            MolBond b = aDon.getBond(0);
            MolAtom donNb = b.getOtherAtom(aDon);
            int donNbIndx = m.indexOf(donNb);
            if (lAra[donNbIndx] != 1) return;
            int j = 0;
            MolAtom[] nb1 = new MolAtom[2];
            for (int i = 0; i < donNb.getBondCount(); i++) {
                MolBond b1 = donNb.getBond(i);
                MolAtom aa = b1.getOtherAtom(donNb);
                if (!aDon.equals(aa)) {
                    nb1[j] = aa;
                    j++;
                }
            }
            upari[donNbIndx] = false;
            // For a five-atom path, the acceptor and the donor's neighbour must share the same
            // aromatic X-H neighbour. For other lengths, it is enough that either one has such a
            // neighbour.
            if (L == 5) {
                if (isAraXHNbexist(acc, m)) {
                    // The match is kept in a local because the next isAraXHNbexist call overwrites
                    // actMolAtom.
                    MolAtom ac = actMolAtom;
                    if (isAraXHNbexist(donNbIndx, m)) {
                        MolAtom ad = actMolAtom;
                        if (ac.equals(ad)) {
                            upari[acc] = true;
                            upari[donNbIndx] = true;
                        }
                    }
                }
            } else {
                if (isAraXHNbexist(acc, m)) {
                    upari[acc] = true;
                    upari[donNbIndx] = true;
                } else if (isAraXHNbexist(donNbIndx, m)) {
                    upari[acc] = true;
                    upari[donNbIndx] = true;
                }
            }
        }
    }

    /**
     * Stores the first matching neighbour in actMolAtom as a side result.
     */
    private boolean isAraXHNbexist(int ai, Molecule m) {
        MolAtom a = m.getAtom(ai);
        int L = a.getBondCount();
        for (int i = 0; i < L; i++) {
            MolBond b = a.getBond(i);
            MolAtom aa = b.getOtherAtom(a);
            if (isAraXH(aa)) {
                actMolAtom = aa;
                return true;
            }
        }
        return false;
    }

    /**
     * Matches O, S, Se or Te with exactly one bond and either one implicit H or a -1 charge.
     */
    private boolean isOHLike(MolAtom a) {
        int pc = a.getAtno();
        if (pc == 8 || pc == 16 || pc == 34 || pc == 52) if (a.getBondCount() == 1 && a.getImplicitHcount() == 1) return true; else if (a.getBondCount() == 1 && a.getCharge() == -1) return true;
        return false;
    }

    /**
     * Aromatic O, S, Se or Te needs two bonds. Aromatic N needs two bonds plus one implicit H or a
     * -1 charge. Carbon never matches.
     */
    private boolean isAraXH(MolAtom aa) {
        if (aa.hasAromaticBond() == false) return false;
        int pc = aa.getAtno();
        if (pc == 6 || pc == 8 || pc == 16 || pc == 34 || pc == 52) {
            if (pc == 6) return false;
            if (aa.getBondCount() == 2) return true;
        } else if (pc == 7) if (aa.getBondCount() == 2 && aa.getImplicitHcount() == 1) return true; else if (aa.getBondCount() == 2 && aa.getCharge() == -1) return true;
        return false;
    }

    /**
     * When the charge flag is set, charge decides first: negative means donor, positive means not.
     * Otherwise a radical, or the absence of any multiple bond in the parent, makes the atom a
     * donor.
     */
    private boolean isParentDonorNow(int a, int texist) {
        if (getChargeFlag()) {
            if (getParentCharge(a) < 0) return true; else if (getParentCharge(a) > 0) return false;
        }
        if (getParentRCount(a) > 0) return true;
        for (int i = 0; i < tCtab[texist][a].length; i++) {
            int nb = tCtab[texist][a][i];
            if (getBondType(nb, a) > 1) return false;
        }
        return true;
    }

    private int getResonantLPCount(int a, int texist) {
        int ai = getDonAccIndex(a);
        if (ai != -1) return tLPCount[texist][ai]; else return initLPCount[a];
    }

    private int getResonantRCount(int a, int texist) {
        if (radicalExist == false) return initRCount[a];
        int ai = getDonAccIndex(a);
        if (ai != -1) return tRCount[texist][ai]; else return initRCount[a];
    }

    private int getParentRCount(int a) {
        // tautomerType 1 reads the input state and 3 reads parentT1. Type 2 reads whichever parent
        // contains the atom, preferring parentT1. Anything else falls back to the input state.
        if (tautomerType == 1) return initRCount[a]; else if (tautomerType == 3) return getResonantRCount(a, parentT1); else if (tautomerType == 2) {
            int ai = getDonAccIndex(a);
            if (ai != -1) {
                if (tAtoms[parentT1][ai] != 0) return getResonantRCount(a, parentT1); else if (tAtoms[parentT2][ai] != 0) return getResonantRCount(a, parentT2);
            }
        }
        return initRCount[a];
    }

    /**
     * Atoms without a donor/acceptor slot, and tautomers without a charge table, report the input
     * charge.
     */
    private int getResonantCharge(int a, int texist) {
        int ai = getDonAccIndex(a);
        if (ai != -1) if (tCharge[texist] == null) return initCharge[a]; else return tCharge[texist][ai];
        return initCharge[a];
    }

    private int getParentCharge(int a) {
        if (tautomerType == 1) return initCharge[a]; else if (tautomerType == 3) return getResonantCharge(a, parentT1); else if (tautomerType == 2) {
            int ai = getDonAccIndex(a);
            if (ai != -1) {
                if (tAtoms[parentT1][ai] != 0) return getResonantCharge(a, parentT1); else if (tAtoms[parentT2][ai] != 0) return getResonantCharge(a, parentT2);
            }
        }
        return initCharge[a];
    }

    private int getResonantHCount(int a, int texist) {
        if (getResStructures) return initHCount[a];
        int ai = getDonAccIndex(a);
        if (ai != -1) return tHCount[texist][ai]; else return initHCount[a];
    }

    private int getParentHCount(int a) {
        if (getResStructures) return initHCount[a];
        if (tautomerType == 1) return initHCount[a]; else if (tautomerType == 3) return getResonantHCount(a, parentT1); else if (tautomerType == 2) {
            int ai = getDonAccIndex(a);
            if (ai != -1) {
                if (tAtoms[parentT1][ai] != 0) return getResonantHCount(a, parentT1); else if (tAtoms[parentT2][ai] != 0) return getResonantHCount(a, parentT2);
            }
        }
        return initHCount[a];
    }

    private int getParentECount(int a) {
        if (tautomerType == 1) {
            // The input count is halved, e.g. 4 becomes 2. tECount is indexed by atom, not by
            // donor/acceptor slot.
            int inc = initECount[a] / 2;
            return inc;
        } else if (tautomerType == 3) return tECount[parentT1][a]; else if (tautomerType == 2) {
            int ai = getDonAccIndex(a);
            if (ai != -1) {
                if (tAtoms[parentT1][ai] != 0) return tECount[parentT1][a]; else if (tAtoms[parentT2][ai] != 0) return tECount[parentT2][a];
            }
        }
        return initECount[a] / 2;
    }

    private int getParentLPCount(int a) {
        int ai = getDonAccIndex(a);
        if (ai == -1) return initLPCount[a]; else if (tautomerType == 1) {
            int lpc = initLPCount[a];
            return lpc;
        } else if (tautomerType == 3) {
            // Half the implicit radical count is added, e.g. 1 lone pair and 2 implicit radicals
            // give 2.
            int lpc = tLPCount[parentT1][ai] + implicitRCount[parentT1][ai] / 2;
            return lpc;
        } else if (tautomerType == 2 && ai != -1) if (tAtoms[parentT1][ai] != 0) {
            int lpc = tLPCount[parentT1][ai] + implicitRCount[parentT1][ai] / 2;
            return lpc;
        } else if (tAtoms[parentT2][ai] != 0) {
            int lpc = tLPCount[parentT2][ai] + implicitRCount[parentT2][ai] / 2;
            return lpc;
        }
        return initLPCount[a];
    }

    private void setLatentPath(int lti, int ti) {
        int L = latentPath[lti].length;
        int ai = getDonAccIndex(latentPath[lti][0]);
        int di = getDonAccIndex(latentPath[lti][L - 1]);
        // The first path atom is marked acceptor (1) and the last is marked donor (-1).
        tAtoms[ti][ai] = 1;
        tAtoms[ti][di] = -1;
        tPath[ti] = new int[latentPath[lti].length];
        for (int j = 0; j < latentPath[lti].length; j++) {
            tPath[ti][j] = latentPath[lti][j];
        }
    }

    /**
     * Copies only the connection table; the child's bond rows stay null. falseTautomer is set when
     * the acceptor or donor has no row in the parent.
     */
    private void copytCtab(int parenT, int childT) {
        tCtab[childT] = new int[atomCount][];
        tBtab[childT] = new int[atomCount][];
        int acc = tPath[childT][0];
        int don = tPath[childT][tPath[childT].length - 1];
        int check = 0;
        falseTautomer = false;
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[parenT][i] != null) {
                tCtab[childT][i] = new int[tCtab[parenT][i].length];
                for (int j = 0; j < tCtab[parenT][i].length; j++) {
                    tCtab[childT][i][j] = tCtab[parenT][i][j];
                }
                if (i == acc || i == don) check++;
            }
        }
        if (check != 2) falseTautomer = true;
    }

    /**
     * Modifies m in place and returns the same object.
     */
    public Molecule setParityandRSFlag(Molecule m) {
        return setWigglyBond(m);
    }

    private Molecule setWigglyBond(Molecule m) {
        Molecule inp = null;
        // The clone is taken before aromatize so that dearomatize can restore the input Kekule
        // form.
        if (protectKekuleForm) {
            inp = m.cloneMolecule();
        }
        m.aromatize(2);
        int ac = m.getAtomCount();
        int[] used = new int[ac];
        for (int i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() != 1) {
                if (i >= parityOfAtom.length) {}
                int bc = a.getBondCount();
                int h = a.getImplicitHcount();
                int h1 = a.getExplicitHcount();
                if (parityOfAtom[i] == 3 && bc + h == 4) setWUXBond(bc + h, a, m);
                if (isDonor(i) || isAcceptor(i) || isExcludedAtom(i)) {
                    setChiralCenterParity(i, m, bc + h, h1);
                    MolBond w = null;
                    boolean cond2 = false;
                    int y = 0;
                    for (int j = 0; j < bc; j++) {
                        MolBond mb = a.getBond(j);
                        y = mb.getType();
                        if (y == 2 && protectedDB[i] != -1) {
                            MolAtom aa = mb.getOtherAtom(a);
                            int indx1 = m.indexOf(a);
                            int indx2 = m.indexOf(aa);
                            // A double bond is handled unless both of its atoms were already
                            // marked by an earlier double bond.
                            if (used[indx1] != -1 || used[indx2] != -1) if (m.canBeCT(indx1, indx2)) {
                                if (showWigglyBond && !dominantTautomerization) {
                                    setXBond(mb);
                                } else setMissedCisorTrans(mb, indx1, indx2);
                                used[indx1] = -1;
                                used[indx2] = -1;
                            }
                        }
                        // flags without the cis/trans bits (0x1c0)
                        int uu = mb.getFlags() & ~0x1c0;
                        if (uu == 49) w = mb;
                        if (y == 2) cond2 = true;
                    }
                    // Applied only when the atom has no double bond and isWavy is false for the
                    // pair.
                    if (w != null && cond2 == false) {
                        MolAtom aa = w.getOtherAtom(a);
                        if (isWavy(aa, a, m)) continue;
                        w.setFlags(1);
                    }
                } else {
                    setChiralCenterParity(i, m, bc + h, h1);
                    // For three-coordinate atoms, the input cis/trans is restored only when no wux
                    // bond was set.
                    if (bc + h == 3) {
                        boolean wux = setWUXBond(bc + h, m.getAtom(i), m);
                        if (wux == false) {
                            setInputCisorTrans(m, m.getAtom(i), i, bc);
                        }
                    }
                }
            }
        }
        CleanUtil.setCTWigglyBond(m);
        dearomatize(m, inp);
        SmilesImport.fixCisInSmallRings(m);
        m.stereoClean();
        return m;
    }

    private void setInputCisorTrans(Molecule m, MolAtom a2, int indx1, int bc) {
        for (int i = 0; i < bc; i++) {
            MolBond mb = a2.getBond(i);
            int type = mb.getType();
            if (type == 2) {
                MolAtom a3 = mb.getOtherAtom(a2);
                int indx2 = m.indexOf(a3);
                if (m.canBeCT(indx1, indx2)) {
                    setMissedCisorTrans(mb, indx1, indx2);
                }
            }
        }
    }

    /**
     * Copies the cis/trans bits of the old bond between the same atoms when that bond is still
     * double and neither atom has wuxType 2. Otherwise the bond gets setXBond. Always returns
     * false.
     */
    private boolean setMissedCisorTrans(MolBond mb, int indx2, int indx3) {
        MolAtom a1, a4;
        int f = mb.getFlags() & 0x1c0;
        if (f == 0 || f != 0) {
            MolBond old = getBond(indx2, indx3);
            if (old.getType() == 2) {
                int ff = old.getFlags() & 0x1c0;
                a1 = mb.getCTAtom1();
                a4 = mb.getCTAtom4();
                if (wuxType[indx2] != 2 && wuxType[indx3] != 2) {
                    mb.setStereo2Flags(a1, a4, ff);
                } else setXBond(mb);
            } else setXBond(mb);
        }
        return false;
    }

    /**
     * True when either atom is a four-coordinate centre with parity 3, or a three-coordinate atom
     * with wuxType 1 or 2.
     */
    private boolean isWavy(MolAtom aa, MolAtom a, Molecule m) {
        int bc = aa.getBondCount() + aa.getImplicitHcount();
        int indx2 = m.indexOf(aa);
        int indx1 = m.indexOf(a);
        if (parityOfAtom[indx2] == 3 && bc == 4) return true;
        if ((wuxType[indx2] == 1 || wuxType[indx2] == 2) && bc == 3) return true;
        bc = a.getBondCount() + a.getImplicitHcount();
        if (parityOfAtom[indx1] == 3 && bc == 4) return true; else if ((wuxType[indx1] == 1 || wuxType[indx1] == 2) && bc == 3) return true;
        return false;
    }

    private boolean setWUXBond(int bc, MolAtom a, Molecule m) {
        int inda = m.indexOf(a);
        // wux holds the index of the neighbour whose bond is marked, or -1 for none.
        if (wux[inda] == -1) return false;
        // Precedence is (canTaur && !dominantTautomerization) || canReso. In those cases
        // four-coordinate atoms get no bond mark.
        if (canTaur && dominantTautomerization == false || canReso) if (bc == 4) return false;
        MolBond mb = null;
        int j = 0;
        if (wuxType[inda] == 3) {
            for (; j < bc; j++) {
                mb = a.getBond(j);
                MolAtom aa = mb.getOtherAtom(a);
                if (wux[inda] == m.indexOf(aa)) {
                    setCTUBond(mb);
                    return true;
                }
            }
        }
        if (wuxType[inda] == 4) {
            for (; j < bc; j++) {
                mb = a.getBond(j);
                MolAtom aa = mb.getOtherAtom(a);
                if (wux[inda] == m.indexOf(aa)) {
                    setXBond(mb);
                    return true;
                }
            }
        }
        if (wuxType[inda] == 1 || wuxType[inda] == 2) {
            for (; j < bc; j++) {
                mb = a.getBond(j);
                MolAtom aa = mb.getOtherAtom(a);
                if (wux[inda] == m.indexOf(aa)) {
                    setWavyBond(mb, bc);
                    return true;
                }
            }
        }
        return false;
    }

    private void setXBond(MolBond mb) {
        MolAtom a1;
        MolAtom a4;
        a1 = mb.getCTAtom1();
        a4 = mb.getCTAtom4();
        mb.setStereo2Flags(a1, a4, 192);
    }

    private void setCTUBond(MolBond mb) {
        MolAtom a1;
        MolAtom a4;
        a1 = mb.getCTAtom1();
        a4 = mb.getCTAtom4();
        mb.setStereo2Flags(a1, a4, 448);
    }

    private void setWavyBond(MolBond mb, int bc) {
        MolAtom x = mb.getAtom1();
        // A nitrogen at atom1 with three substituents and non-positive charge keeps its flags.
        if (x.getAtno() == 7 && bc == 3 && x.getCharge() <= 0) return;
        mb.setFlags(48, 48);
    }

    /**
     * Parity -1 or 3 leaves the atom unchanged. With an explicit H, chirality is copied from mol
     * through newOldIndexMap; otherwise the stored parity is set. In both cases the parity is also
     * written under flag mask 7.
     */
    private void setChiralCenterParity(int i, Molecule m, int bc, int expHc) {
        if (parityOfAtom[i] == -1) return;
        if (parityOfAtom[i] == 3) return;
        if (bc == 4) {
            if (expHc != 0) {
                int oldPAr = parityOfAtom[i];
                m.setChirality(i, mol.getChirality(newOldIndexMap[i]));
                MolAtom a = m.getAtom(i);
                a.setFlags(oldPAr, 7);
            } else {
                int oldPAr = parityOfAtom[i];
                m.setParity(i, oldPAr);
                MolAtom a = m.getAtom(i);
                a.setFlags(oldPAr, 7);
            }
            if (molAbsStereo == true) {
                m.setAbsStereo(true);
            }
        } else setParityOfIrregularCenters(i, m, bc, expHc);
    }

    private void setParityOfIrregularCenters(int i, Molecule m, int bc, int expHc) {
        // Only three-coordinate non-carbon centres are handled; all others are left untouched.
        if (bc == 3 && m.getAtom(i).getAtno() != 6) {
            if (expHc == 0) {
                m.setParity(i, parityOfAtom[i]);
                MolAtom a = m.getAtom(i);
                a.setFlags(parityOfAtom[i], 7);
            } else {
                m.setChirality(i, mol.getChirality(newOldIndexMap[i]));
                int oldPAr = parityOfAtom[i];
                MolAtom a = m.getAtom(i);
                a.setFlags(oldPAr, 7);
            }
            if (molAbsStereo == true) {
                m.setAbsStereo(true);
            }
        }
    }
}
