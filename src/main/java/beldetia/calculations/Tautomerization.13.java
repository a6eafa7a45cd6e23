package beldetia.calculations;

import beldetia.struc.Molecule;

/**
 * Path-template checks for tautomer generation, run on the aromatic form fMol with the Kekulé form
 * oMol used where bond alternation matters. Ancestors are read through di[x][2], where -1 means no
 * parent.
 */
public final class Tautomerization {

    Molecule oMol; // KEKULE ORIGINAL MOLECULE
    Molecule fMol; // aromatic form of oMol
    int[][] cHtab;
    int atomCount; // AtomCount of fMol

    int[][] di; //ATOM DateInfos
	  // (original atomindex, i) :
	  //  original atomindex
	  //  original atomOrder i-th in depth-first search (root is 0)
	  //  father atomindex
	  //  TauCode of new atom in tautooutput, negativ TauCode represents 
	  //     that is is a rubbish tautomer or isolated atom
	  //     which hasnt forced-protonated
	  //  index in state-table

	int[] protonC; //protonC[ali]=atomic number of ali
	boolean protectAromacity=true;
	boolean[] forcedA;// forcedA[ali]= true if acceptor exist beta or ortho
	boolean nGeneric=false;
	/**
	 * Several checks overwrite this as a side effect, so each method reads it right after the call
	 * whose result it needs; inserting another check between the two changes which atom is read.
	 */
	int actAtomIndx; // atom found by the last neighbor check
	int actForcedA; // forced acceptor found by the last forced acceptor check

    /**
     * Checks if tautomerization path can be allowed by a path template number 25.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed25(int aliAcc, int aliDon) {
        // An aromatic donor always passes. Otherwise both ends need an aromatic neighbor, and the
        // acceptor's aromatic neighbor must itself be an acceptor.
        if (isArA(aliDon)) {
            return true;
        }
        int t = getAra(aliDon);
        if (t != -1) {
            //donor was not aromatic but has an aromatic neighbor
            int tt = getAra(aliAcc);
            if (tt != -1 && isAcceptor(tt)) {
                //acceptor but has an aromatic neighbor
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 30.
     *
     * @param AliAcc Index of the acceptor.
     * @param AliC Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed30(int AliAcc, int AliC) {
        if (isArA(AliC)) {
            return true;
        }
        //alic not aromatic
        int AliC_nb = getAra(AliC); //any aromatic neighbor
        if (AliC_nb == -1) {
            return true;
        }
        // Rejects only one shape: the donor's aromatic neighbor has a parent at order 2, whose
        // parent is at order 1 and is single bonded to the acceptor. Every other case passes.
        int t = di[AliC_nb][2]; //atomX= 1st internal node
        if (di[t][1] != 2) {
            return true;
        }
        int tt = di[t][2]; //atomY 2nd internal node
        if (di[tt][1] != 1) {
            return true;
        }
        //single bond between acceptor and atom Y
        int b = getBond(fMol, AliAcc, tt, false).getType();
        if (b == 1) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 40.
     *
     * @param aliAcc Index of the acceptor.
     * @param araC Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed40(int aliAcc, int araC) {
        // Uses whatever atom the last neighbor check left in actAtomIndx. If that atom comes later
        // in search order than the acceptor, the acceptor's parent is used instead.
        int aliAcc_nb = actAtomIndx;
        if (di[aliAcc_nb][1] > di[aliAcc][1]) {
            aliAcc_nb = di[aliAcc][2]; //ACTIVEATOM to upper node
        }
        if (isArA(aliAcc_nb)) {
            return false;
        }
        int t = di[aliAcc_nb][2]; // next-next atom
        // When the atom two steps from the acceptor is the donor, the donor needs a donor two
        // bonds away across an aromatic bond.
        if (t == araC) {
            int y = getBetaDon(araC);
            if (y != -1) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 60.
     *
     * @param aliC Index of the carbon atom.
     * @param aliAcc Index of the acceptor.
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed_60(int aliC, int aliAcc) {
        if (!forcedA[aliAcc]) {
            return false;
        }
        int Y = di[aliAcc][2];
        if (!isDBonded(aliAcc)) {
            return false;
        }
        if (Y != actAtomIndx) {
            return false;
        }
        if (isArA(Y) && isArA(aliC) && isDBondedExactly(aliC) && isDBondedExactly(Y)) {
            return false;
        } //xxCC(OH)=CCCC=C1C=C(OH)CC1
        // This call sets actAtomIndx again, so X on the next lines is aliC's double-bond partner.
        // Y was taken from the earlier isDBonded(aliAcc) call, before the checks on the line above
        // could overwrite it.
        if (!isDBonded(aliC)) {
            return false;
        }

        int X = actAtomIndx;
        if (!isForcedAccNbExist(X, aliC)) {
            if (!isArA(aliC)) {
                // When X has no forced-acceptor neighbor, another aromatic neighbor of aliC
                // (neither X nor Y) is tried. If there is none, getAraNb returns -1 and the path
                // is still allowed.
                return false;
            }
            X = getAraNb(aliC, X, Y);
            if (X != -1 && !isForcedAccNbExist(X, aliC)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets an aromatic (not X, not Y) neighbor for any.
     *
     * @param any Index of the origin atom.
     * @param X Index of the denied neighbor.
     * @param Y Index of the denied neighbor.
     * @return Index of the aromatic neighbor, -1 if there is no one.
     */
    private int getAraNb(int any, int X, int Y) {
        // The bound here is oMol's atom count, not atomCount.
        int ac = oMol.getAtomCount();
        for (int i = 0; i < cHtab[any].length; i++) {
            int nb = cHtab[any][i];
            if (nb < ac) {
                if (isArA(nb) && nb != X && nb != Y) {
                    return nb;
                }
            }
        }
        return -1;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 60.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed60(int aliAcc, int aliDon) {
        int any2 = aliDon;
        int any1 = di[any2][2];
        if (!isDonor(any2)) {
            return false;
        }
        if (!isDonor(any1)) {
            return false;
        }
        if (!isDBonded(aliAcc)) {
            return false;
        }
        // X is the acceptor's double-bond partner and may not be the donor's parent. A non-carbon
        // X must be an acceptor with a non-carbon donor. A carbon X needs both the donor and its
        // parent to be non-carbon.
        int X = actAtomIndx;
        if (X == any1) {
            return false;
        }
        if (protonC[X] != 6) {
            if (!isAcceptor(X)) {
                return false;
            }
            if (protonC[any2] == 6) {
                return false;
            }
        } else {
            if (protonC[any1] == 6) {
                return false;
            }
            if (protonC[any2] == 6) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 63.
     *
     * @param aliC Index of the carbon atom.
     * @param aliAcc Index of the acceptor.
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed_63(int aliC, int aliAcc) {
        int any = di[aliAcc][2];
        if (!isDonDonExist(aliC, -1)) {
            return false;
        }
        if (!isDBondedExactly(aliC)) {
            return false;
        }
        int X = actAtomIndx;
        // X is aliC's only double-bond partner. The acceptor's parent must be single bonded to
        // aliC and double bonded to the acceptor.
        if (!forcedA[X]) {
            return false;
        }
        if (getBond(fMol, any, aliC, false).getType() != 1) {
            return false;
        }
        if (getBond(fMol, any, aliAcc, false).getType() != 2) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 61.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed61(int aliAcc, int aliDon) {
        int any = aliDon;
        int X = di[any][2];
        if (!isDonor(any)) {
            return false;
        }
        if (protonC[any] == 6) {
            return false;
        }
        if (!isDBonded(aliAcc)) {
            return false;
        }
        if (X != actAtomIndx) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 61.
     *
     * @param aliC Index of the carbon atom.
     * @param aliAcc Index of the acceptor.
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed_61(int aliC, int aliAcc) {
        if (!forcedA[aliAcc]) {
            return false;
        }
        if (protonC[aliAcc] == 6) {
            return false;
        }
        int X = di[aliAcc][2];
        if (X == -1) {
            return false;
        }
        if (getBond(fMol, X, aliAcc, false).getType() != 1) {
            return false;
        }
        if (!isDBondedExactly(aliC)) {
            return false;
        }
        int Y = actAtomIndx;
        if (Y == -1) {
            return false;
        }
        // When the acceptor's parent is the same atom as aliC's double-bond partner, the extra
        // bond and forced-acceptor checks are skipped.
        if (X != Y) {
            if (getBond(fMol, X, aliC, false).getType() != 1) {
                return false;
            }
            if (!(forcedA[Y] || forcedA[aliC])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 62.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed62(int aliAcc, int aliDon) {
        int Y = aliDon;
        // Assumes the donor has at least three ancestors; a -1 parent here would be used as an
        // array index.
        int any3 = di[Y][2];
        // any2 and any3 are the donor's grandparent and parent, and they must be double bonded to
        // each other.
        int any2 = di[any3][2];
        int any1 = di[any2][2];
        if (getBond(fMol, any2, any3, false).getType() != 2) {
            return false;
        }
        if (!isDonor(Y)) {
            return false;
        }
        if (!isDonor(any1)) {
            return false;
        }
        if (!isDBonded(aliAcc)) {
            return false;
        }
        int X = actAtomIndx;
        if (X == any1) {
            return false;
        }
        if (protonC[X] != 6) {
            if (!isAcceptor(X)) {
                return false;
            }
            if (protonC[Y] == 6) {
                return false;
            }
        } else {
            if (protonC[any1] == 6) {
                return false;
            }
            if (protonC[any2] == 6) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 62.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed_62(int aliAcc, int aliDon) {
        int Y = aliDon;
        int any2 = di[Y][2];
        if (!isDBondedExactly(aliAcc)) {
            return false;
        }
        int any1 = actAtomIndx;
        if (!isForcedAccNbExist(any1, -1)) {
            return false;
        }
        // actForcedA is set by the isForcedAccNbExist call just above and must be read before any
        // other forced-acceptor check.
        int forced1 = actForcedA;
        if (!isCommonNbExist(forced1, Y)) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 64.
     *
     * @param aliAcc Index of the acceptor.
     * @param araDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed_64(int aliAcc, int araDon) {
        // Assumes araDon has three ancestors; X is the third one up.
        int ara1 = di[araDon][2];
        int ara2 = di[ara1][2];
        int X = di[ara2][2];
        if (isDBondedExactly(aliAcc)) {
            int Z1 = actAtomIndx;
            if (isDBondedKeto(Z1)) {
                if (isDonor(X)) {
                    return true;
                }
                if (forcedA[X]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 63.
     *
     * @param araAcc Index of the aromatic acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed63(int araAcc, int aliDon) {
        int Y = aliDon;
        if (protonC[Y] != 6) {
            return false;
        }
        // Y must be the fourth ancestor of araAcc: araAcc, X, any1, any2, Y. X must be joined to
        // araAcc by bond type 4, the library's aromatic bond type.
        int X = di[araAcc][2];
        if (getBond(fMol, X, araAcc, false).getType() != 4) {
            return false;
        }
        int any1 = di[X][2];
        if (any1 == -1) {
            return false;
        }
        int any2 = di[any1][2];
        if (any2 == -1) {
            return false;
        }
        if (Y != di[any2][2]) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 64.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed64(int aliAcc, int aliDon) {
        int Y = aliDon;
        int any1 = di[Y][2];
        if (any1 == -1) {
            return false;
        }
        // any2 is another child of the donor's parent, and Z is a child of any2. Z and the
        // acceptor's double-bond partner X may not both be carbon (atomic number 6).
        int any2 = getChildOfParent(any1, Y);
        if (any2 == -1) {
            return false;
        }
        if (getBond(fMol, any2, any1, false).getType() != 2) {
            return false;
        }
        if (!isDBonded(aliAcc)) {
            return false;
        }
        int X = actAtomIndx;
        if (X == -1) {
            return false;
        }
        int Z = getChildOfParent(any2, any1);
        if (Z == -1) {
            return false;
        }
        if (protonC[Z] == 6 && protonC[X] == 6) {
            return false;
        }
        if (!isDonor(Z)) {
            return false;
        }
        if (!isDonor(Y)) {
            return false;
        }
        if (protonC[Y] == 6) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 65.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed65(int aliAcc, int aliDon) {
        int Y = aliDon;
        int Z = di[Y][2];
        int any2 = di[Z][2];
        int any1 = di[any2][2];
        // Chain from the donor upward: Y, Z, any2, any1, Q, any3. Z, any2 and any1 are assumed to
        // exist; only Q and any3 are tested for -1.
        int Q = di[any1][2];
        if (Q == -1) {
            return false;
        }
        int any3 = di[Q][2];
        if (any3 == -1) {
            return false;
        }
        if (!isDonor(any3)) {
            return false;
        }
        if (!isDonor(Y)) {
            return false;
        }
        // Required bond pattern along the chain: Y-Z single, Z-any2 double, any2-any1 single,
        // any1-Q double, Q-any3 single.
        if (getBond(fMol, any2, any1, false).getType() != 1) {
            return false;
        }
        if (getBond(fMol, Q, any3, false).getType() != 1) {
            return false;
        }
        if (getBond(fMol, Z, Y, false).getType() != 1) {
            return false;
        }
        if (getBond(fMol, any1, Q, false).getType() != 2) {
            return false;
        }
        if (getBond(fMol, any2, Z, false).getType() != 2) {
            return false;
        }
        if (!isDBonded(aliAcc)) {
            return false;
        }
        int X = actAtomIndx;
        if (X == -1) {
            return false;
        }
        if (protonC[X] == 6 && protonC[any3] == 6) {
            return false;
        }
        if (protonC[Y] == 6) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 66.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed66(int aliAcc, int aliDon) {
        int Y = aliDon;
        int any1 = di[Y][2];
        if (any1 == -1) {
            return false;
        }
        int any2 = getChildOfParent(any1, Y);
        if (any2 == -1) {
            return false;
        }
        if (getBond(fMol, any2, any1, false).getType() != 2) {
            return false;
        }
        if (!isDBonded(aliAcc)) {
            return false;
        }
        int X = actAtomIndx;
        if (X == -1) {
            return false;
        }
        // Z is a child of the donor. A carbon Z is rejected when X is also carbon, and otherwise
        // needs isNGenAble.
        int Z = getChildOfParent(Y, any1);
        if (Z == -1) {
            return false;
        }
        if (!isDonor(Z)) {
            return false;
        }
        if (protonC[Z] == 6) {
            if (protonC[X] == 6) {
                return false;
            } else if (!isNGenAble(Z)) {
                return false;
            }
        }
        if (!isDonor(Y)) {
            return false;
        }
        if (protonC[any2] == 6) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 67.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed67(int aliAcc, int aliDon) {
        int Y = aliDon;
        int X = di[Y][2];
        if (!isDBonded(aliAcc)) {
            return false;
        }
        if (X != actAtomIndx) {
            return false;
        }
        // any1 is a child of the acceptor other than X. Its double-bond partner any2 may not be
        // carbon.
        int any1 = getChildOfParent(aliAcc, X);
        if (any1 == -1) {
            return false;
        }
        if (!isDBonded(any1)) {
            return false;
        }
        int any2 = actAtomIndx;
        if (getBond(fMol, any2, any1, false).getType() != 2) {
            return false;
        }
        if (!isDonor(Y)) {
            return false;
        }
        if (protonC[any2] == 6) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 68.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed68(int aliAcc, int aliDon) {
        int X = aliDon;
        int Z = aliAcc;
        // Only a donor at search order 2 qualifies, with donor=parent and parent=acceptor both
        // double bonds.
        if (di[aliDon][1] != 2) {
            return false;
        }
        int Y = di[X][2];
        if (Y == -1) {
            return false;
        }
        if (getBond(fMol, X, Y, false).getType() != 2) {
            return false;
        }
        if (getBond(fMol, Y, Z, false).getType() != 2) {
            return false;
        }
        if (protonC[aliDon] == 6) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 69.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed_69(int aliAcc, int aliDon) {
        // Template 44 takes the donor as its first argument, the reverse of this method's order.
        int any1 = di[aliDon][2];
        if (isArA(any1)) {
            return isTauPathAllowed44(aliDon, aliAcc);
        } else {
            return isTauPathAllowed69(aliAcc, aliDon);
        }
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 69.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed69(int aliAcc, int aliDon) {
        // The donor's parent and the acceptor must each have exactly one double-bond partner, and
        // both partners must be aromatic.
        int any1 = di[aliDon][2];
        if (!isDBondedExactly(any1)) {
            return false;
        }
        int ara1 = actAtomIndx;
        if (!isArA(ara1)) {
            return false;
        }
        if (!isDBondedExactly(aliAcc)) {
            return false;
        }
        int ara2 = actAtomIndx;
        if (!isArA(ara2)) {
            return false;
        }
        return true;
    }

    /**
     * Gets the first available child of a parent atom in the cHtab.
     * (If parent is -1, -1 is returned)
     *
     * @param parent Parent of the searched child.
     * @param f Atom index to be ignored during search.
     * @return Index of the first available child, -1 if there is no one.
     */
    private int getChildOfParent(int parent, int f) {

        if (parent == -1) {
            return parent;
        }
        // Returns the first match in cHtab order, so the result depends on neighbor order. Entries
        // at or above atomCount are skipped.
        int L = cHtab[parent].length;
        for (int i = 0; i < L; i++) {
            int ai = cHtab[parent][i];
            if (ai < atomCount) {
                if (ai != f) {
                    if (di[ai][2] == parent) {
                        return ai;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Gets the first available aromatic child of a parent atom in the cHtab.
     * (If parent is -1, -1 is returned)
     *
     * @param parent Parent of the searched child.
     * @param f Atom index to be ignored during search.
     * @return Index of the first available aromatic child, -1 if there is no one.
     */
    private int getAraChildOfParent(int parent, int f) {
        if (parent == -1) {
            return parent;
        }

        int L = cHtab[parent].length;
        for (int i = 0; i < L; i++) {
            int ai = cHtab[parent][i];
            if (ai < atomCount) {
                if (ai != f) {
                    if (isArA(ai)) {
                        if (di[ai][2] == parent) {
                            return ai;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Gets the first available child of a parent atom in the cHtab.
     *
     * @param parent Parent of the searched child.
     * @return Index of the first available child, -1 if there is no one.
     */
    private int getChildOfParent(int parent) {
        if (parent == -1) {
            return parent;
        }
        int L = cHtab[parent].length;
        for (int i = 0; i < L; i++) {
            int ai = cHtab[parent][i];
            if (ai < atomCount) {
                if (di[ai][2] == parent) {
                    return ai;
                }
            }
        }
        return -1;
    }

    /**
     * Gets the first available aromatic child of a parent atom in the cHtab.
     *
     * @param parent Parent of the searched child.
     * @return Index of the first available aromatic child, -1 if there is no one.
     */
    private int getAraChildOfParent(int parent) {
        if (parent == -1) {
            return parent;
        }
        int L = cHtab[parent].length;
        for (int i = 0; i < L; i++) {
            int ai = cHtab[parent][i];
            if (ai < atomCount) {
                if (di[ai][2] == parent && isArA(ai)) {
                    return ai;
                }
            }
        }
        return -1;
    }

    /**
     * Gets an aromatic neighbor of ai except for f.
     *
     * @param ai Parent atom index.
     * @param f Atom index to be denied.
     * @return Index of an aromatic (not f) neighbor, -1 if there is no one.
     */
    private int getAraNb(int ai, int f) {
        if (ai == -1) {
            return ai;
        }
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (nb != f) {
                    if (isArA(nb)) {
                        return nb;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 26.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed26(int aliAcc, int aliDon) {
        if (!(isDBondedExactly(aliAcc))) {
            return false;
        }
        if (isArA(aliAcc)) {
            return false;
        }
        int any = actAtomIndx;
        if (isArA(any)) {
        }

        int ara2 = di[aliDon][2];
        if (!isArA(ara2)) {
            return false;
        }

        boolean jc = false;
        boolean ac = false;
        // An aromatic donor must be a jumper carbon or have an acceptor passing isAraKeto2,
        // otherwise the path is rejected. A non-aromatic donor sets neither flag.
        if (isArA(aliDon)) {
            if (isJumperCarbon(aliDon)) {
                jc = true;
            } else if (isAraKeto2(aliAcc)) {
                ac = true;
            } else {
                return false;
            }
        }

        int ara1 = di[ara2][2];
        if (!isArA(ara1)) {
            return false;
        }
        if (any != di[ara1][2]) {
            return false;
        }
        if (getBond(fMol, any, ara1, false).getType() != 4) {
            return false;
        }
        if (getBond(fMol, ara1, ara2, false).getType() != 4) {
            return false;
        }

        // A jumper-carbon donor passes regardless of the bond type to ara2. A donor that passed
        // only through isAraKeto2 needs the Kekulé check below.
        if (getBond(fMol, ara2, aliDon, false).getType() == 1 || jc == true) {
            return true;
        } else if (ac) {
            // fMol shows the ring only as aromatic bonds, so the Kekulé molecule oMol is checked
            // for the single-then-double pattern ara2-aliDon, ara1-ara2.
            if (getBond(oMol, ara2, aliDon, false).getType() == 1 && getBond(oMol, ara1, ara2, false).getType() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 27.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed27(int aliAcc, int aliDon) {
        int r1 = -1; //x-Ar-don
        int any = di[aliDon][2];
        if (any == -1) {
            return false;
        }

        // r1 is the atom two bonds from the donor. For a non-aromatic parent bonded to the donor
        // by a non-single bond, r1 is the parent's parent. For a single bond, r1 is the parent's
        // only double-bond partner. Otherwise r1 stays -1 and the path is rejected.
        int t = getBond(fMol, any, aliDon, false).getType();
        if (!isArA(any)) {
            if (t != 1) {
                r1 = di[any][2];
            } else if (isDBondedExactly(any)) {
                r1 = actAtomIndx;
            }
        } else {
            r1 = di[any][2];
        }
        if (r1 == -1) {
            return false;
        }

        int r2 = di[r1][2];

        // A donor that is also an acceptor may only pass when it is a forced acceptor.
        if (isAcceptor(aliDon) && !forcedA[aliDon]) {
            return false;
        }
        if (di[r2][2] != aliAcc) {
            return false;
        }
        if (isArA(aliDon)) {
            return false;
        }
        if (isArA(aliAcc)) {
            return false;
        }
        if (isArA(r2)) {
            return false;
        }

        // Acceptor bond to r2: a double bond goes on to the checks below. A single bond passes
        // only when r1 is a donor and forced-acceptor neighbors exist for both r2 (aliAcc
        // excluded) and aliAcc. Any other type rejects.
        t = getBond(fMol, r2, aliAcc, false).getType();
        if (t == 2) {
        } else if (t == 1) {
            if (isDonor(r2) || forcedA[r2]) {
                return false;
            } else if (isDonor(r1)) {
                if (!isForcedAccNbExist(r2, aliAcc)) {
                    return false;
                }
                if (!isForcedAccNbExist(aliAcc, -1)) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
        //r2==ACCEPOR DOUBLEBOND
        t = getBond(fMol, any, r1, false).getType();
        // An aromatic r1 needs an aromatic bond to any. A non-aromatic r1 passes with a double
        // bond, or with a single bond if r1 and the donor are both forced acceptors or any is a
        // donor, and r1 has exactly one double bond.
        if (isArA(r1)) {
            if (t != 4) {
                return false;
            }
        } else {
            if (t == 2) {
            } else if (t == 1) {
                if ((forcedA[r1] && forcedA[aliDon])
                        || isDonor(any)) {
                } else {
                    return false;
                }
                if (!isDBondedExactly(r1)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 27.
     *
     * @param aliC Index of the carbon atom.
     * @param aliAcc Index of the acceptor.
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed_27(int aliC, int aliAcc) {
        int any = di[aliAcc][2];
        if (isArA(aliAcc)) {
            return false;
        }
        if (!isForcedAccNbExist(any, -1)) {
            return false;
        }
        // r1 comes from the forced-acceptor check above and r2 from isDBonded(aliC) below. Each is
        // read right after the call that sets it.
        int r1 = actForcedA;
        if (!isArA(r1)) {
            return false;
        }
        if (!forcedA[aliAcc]) {
            return false;
        }
        if (!isDBonded(aliC)) {
            return false;
        }
        int r2 = actAtomIndx;
        if (!isArA(r2)) {
            return false;
        }

        if (getBond(fMol, r1, r2, false).getType() != 4) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 28.
     *
     * @param aliDon Index of the donor (final protonation atom).
     * @param araC Index of the aromatic carbon atom.
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed28(int aliDon, int araC) {
        // Walks four ancestors up from the donor; the fourth must be araC. Assumes any, r1 and r2
        // exist.
        int any = di[aliDon][2];
        int r1 = di[any][2];
        int r2 = di[r1][2];

        if (isAcceptor(aliDon) && !forcedA[aliDon]) {
            return false;
        }
        if (di[r2][2] != araC) {
            return false;
        }
        if (isArA(aliDon)) {
            return false;
        }
        if (!isArA(araC)) {
            return false;
        }
        if (!isArA(r2)) {
            return false;
        }
        if (getBond(fMol, r2, araC, false).getType() != 4) {
            return false;
        }
        if (isArA(r1)) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 43.
     *
     * @param araC Index of the aromatic carbon atom.
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed43(int araC) {
        // Only restricts when nGeneric and protectAromacity are both set and araC is carbon. An
        // aromatic carbon with exactly one double bond is then rejected.
        if (nGeneric && protectAromacity && protonC[araC] == 6) {
            if (isArA(araC) && isDBondedExactly(araC)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 42.
     *
     * @param araC Index of the aromatic carbon atom.
     * @param any1 Index of the next atom.
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed42(int araC, int any1) {
        if (any1 == -1) {
            return false;
        }

        if (!isArA(araC)) {
            return false;
        }
        int acc = any1;
        if (!isAcceptor(acc)) {
            return false;
        }
        // don is the first child of araC other than the acceptor, in cHtab order.
        int don = getChildOfParent(araC, acc);
        if (!isDonor(don)) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 41.
     *
     * @param aliAcc Index of the acceptor.
     * @param araC Index of the aromatic carbon atom.
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed41(int aliAcc, int araC) {
        // Same rule as template 40: actAtomIndx comes from the last neighbor check, and it is
        // replaced by the acceptor's parent when it comes later in search order.
        int aliAcc_nb = actAtomIndx;
        if (di[aliAcc_nb][1] > di[aliAcc][1]) {
            aliAcc_nb = di[aliAcc][2]; //ACTIVEATOM to father
        }
        if (!isArA(aliAcc_nb)) {
            return false;
        }
        int t = di[aliAcc_nb][2];

        boolean ketoAraC = isDBondedExactly(araC);
        // Read right after isDBondedExactly(araC) on the line above; moving that call changes Y.
        int Y = actAtomIndx; // tauoutputatom index
        if (isArA(Y)) {
            ketoAraC = false;
        }

        if (t == araC) {
            // The path passes through a jumper carbon aromatically bonded to aliAcc_nb, or a beta
            // donor of araC other than tt when araC is not keto, or forced acceptors on both ends,
            // or a forced-acceptor neighbor of Y when the acceptor is forced.
            int tt = getNb(aliAcc_nb, aliAcc, araC);
            if (isJumperCarbon(tt) && getBond(fMol, tt, aliAcc_nb, false).getType() == 4) {
                return true;
            }
            int y = getBetaDon(araC, tt);
            if (y != -1 && !ketoAraC) {
                return true;
            } else if (forcedA[aliAcc] && forcedA[araC]) {
                return true;
            } else if (isForcedAccNbExist(Y, araC) && forcedA[aliAcc]) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Gets a donor which is a neighbor of a neighbor connected to araC with an aromatic bond.
     *
     * @param araC Index of the aromatic carbon atom.
     * @return Index of a donor that is a neighbor of an aromatically bonded neighbor of araC, -1 if there is no one.
     */
    private int getBetaDon(int araC) {
        // araC itself is not excluded, so it can be returned when it is a donor.
        int ac = fMol.getAtomCount();
        for (int i = 0; i < cHtab[araC].length; i++) {
            int z = cHtab[araC][i];
            if (z < ac) {
                if (isAraBondExist(fMol, araC, z, false)) {
                    for (int j = 0; j < cHtab[z].length; j++) {
                        int zz = cHtab[z][j];
                        if (zz < ac) {
                            if (isDonor(zz)) {
                                return zz;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Gets an atom that is a donor and a neighbor of a neighbor of ai and not f1.
     *
     * @param ai Index of the origin atom.
     * @param f1 Index of the denied atom.
     * @return Index of a donor (but not f1) that is a neighbor of a neighbor of ai, -1 if there is no one.
     */
    private int getBetaDon(int ai, int f1) {
        // ai is excluded only when it equals f1, so it can be returned as its own beta donor.
        int ac = fMol.getAtomCount();
        for (int i = 0; i < cHtab[ai].length; i++) {
            int z = cHtab[ai][i];
            if (z < ac) {

                for (int j = 0; j < cHtab[z].length; j++) {
                    int zz = cHtab[z][j];
                    if (zz < ac) {
                        if (isDonor(zz) && zz != f1) {
                            return zz;
                        }
                    }
                }

            }
        }
        return -1;
    }

    /**
     * Gets an atom (not araC) that is a donor or an acceptor and a neighbor of a neighbor
     * connected to araC with an aromatic bond.
     *
     * @param araC Index of the aromatic carbon atom.
     * @return Index of a donor or acceptor that is a neighbor of an aromatically bonded neighbor of araC, -1 if there is no one.
     */
    private int getBetaDonOrAcc(int araC) {
        int ac = fMol.getAtomCount();
        for (int i = 0; i < cHtab[araC].length; i++) {
            int z = cHtab[araC][i]; //Z= neighbor of araC
            if (z < ac) {
                if (isAraBondExist(fMol, araC, z, false)) {
                    for (int j = 0; j < cHtab[z].length; j++) { //zz=neighbor of Z
                        int zz = cHtab[z][j];
                        if (zz < ac) {
                            // Unlike getBetaDon, araC itself is skipped.
                            if (zz != araC) {
                                if (isDonor(zz) || isAcceptor(zz)) {
                                    return zz;
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 3.
     *
     * @param araAcc Index of the acceptor.
     * @param araC Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed3(int araAcc, int araC) {
        // Rejected only when the donor equals getR of the acceptor's parent.
        int araAcc_nb = di[araAcc][2];
        int araAcc_nnb = getR(araAcc_nb);

        if (araAcc_nnb != -1) {
            if (araC == araAcc_nnb) {
                return false; //final condition
            }
        }
        return true;
    }
}
