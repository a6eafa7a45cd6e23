/*
 * Sums per-atom polar surface contributions of a molecule into one value that stays in the object.
 * The order of use is setMolecule, then calcTPSA, then getTPSA and getCriticalErrorFlag.
 * contribution counts an atom's hydrogens, implicit and explicit, and its bonds by type, then
 * passes those counts, the charge and a three-membered-ring flag to a per-element function. Each
 * per-element function looks the exact combination up in a fixed value list. For nitrogen and
 * oxygen an unmatched combination is estimated from the counts; for sulfur and phosphorus it
 * scores 0.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Topological polar surface area: the sum of the surface contributions of the polar atoms (N, O,
 * and unless excluded S and P) by their environment: charge, hydrogens, bond types and membership
 * in a three-membered ring (fragment contributions of Ertl, Rohde and Selzer, J. Med. Chem. 2000,
 * 43, 3714). The molecule is expected to be aromatized.
 */
public class TPSA {

    private Molecule molecule = null;
    /**
     * Both exclusion flags start as true, so sulfur and phosphorus add nothing unless a caller
     * turns the exclusion off.
     */
    private boolean excludeSulfur = true;
    private boolean excludePhosphorus = true;
    private double tpsa = 0;
    private boolean criticalError = false;

    /**
     * Clears the area and the error flag, so a value from the previous molecule cannot be read
     * before calcTPSA runs again.
     */
    public void setMolecule(Molecule mol) {
        this.molecule = mol;
        this.tpsa = 0;
        this.criticalError = false;
    }

    public void excludeSulfur(boolean exclude) {
        this.excludeSulfur = exclude;
    }

    public void excludePhosphorus(boolean exclude) {
        this.excludePhosphorus = exclude;
    }

    public void calcTPSA() {
        tpsa = 0;
        // When the check reports a critical error, the area stays 0 and only getCriticalErrorFlag
        // tells the caller that this 0 is not a measured area.
        criticalError = CriticalErrorCalculation.calculate(molecule);
        if (criticalError) {
            return;
        }
        // The array is indexed like the atoms, and only the value 3 is used. For example, a
        // neutral nitrogen with three single bonds scores 3.01 in such a ring instead of 3.24.
        int[] smallestRing = molecule.getSmallestRingSizeForIdx();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            tpsa += contribution(molecule.getAtom(i), smallestRing[i] == 3);
        }
    }

    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    public double getTPSA() {
        return tpsa;
    }

    /**
     * The contribution of one atom.
     */
    private double contribution(MolAtom atom, boolean ring3) {
        int z = atom.getAtno();
        // Returns early for every other element, and for S or P while their exclusion flag is set.
        if (z != 7 && z != 8 && (z != 16 || excludeSulfur) && (z != 15 || excludePhosphorus)) {
            return 0;
        }
        int h = atom.getImplicitHcount();
        int single = 0;
        int dbl = 0;
        int triple = 0;
        int arom = 0;
        for (int j = 0; j < atom.getBondCount(); j++) {
            MolBond b = atom.getBond(j);
            // A bond to an explicit hydrogen adds to h and to no bond count. An NH2 therefore
            // scores the same whether its hydrogens are implicit or explicit.
            if (b.getOtherAtom(atom).getAtno() == 1) {
                h++;
                continue;
            }
            switch (b.getType()) {
                case MolBond.SINGLE: single++; break;
                case MolBond.DOUBLE: dbl++; break;
                case MolBond.TRIPLE: triple++; break;
                case MolBond.AROMATIC: arom++; break;
                // Any bond type outside the four named ones is counted as single.
                default: single++; break;
            }
        }
        int q = atom.getCharge();
        // The number of non-hydrogen neighbours, used only by the nitrogen and oxygen estimates.
        int heavy = single + dbl + triple + arom;
        switch (z) {
            case 7:
                return nitrogen(q, h, single, dbl, triple, arom, ring3, heavy);
            case 8:
                return oxygen(q, h, single, dbl, arom, ring3, heavy);
            case 16:
                return sulfur(q, h, single, dbl, arom);
            default:
                return phosphorus(q, h, single, dbl);
        }
    }

    /**
     * The uncharged branches match on every count, so an extra bond falls through to the estimate.
     * For example, a charge -1 nitrogen with two single bonds and no hydrogens gives 30.5 - 2*8.2
     * = 14.1, and four heavy neighbours would give a negative value that is clamped to 0.
     */
    private static double nitrogen(int q, int h, int s, int d, int t, int a, boolean ring3, int heavy) {
        if (a == 0) {
            if (q == 0) {
                if (h == 0 && s == 3 && d == 0 && t == 0) {
                    return ring3 ? 3.01 : 3.24;
                } else if (h == 0 && s == 1 && d == 1 && t == 0) {
                    return 12.36;
                } else if (h == 0 && s == 0 && d == 0 && t == 1) {
                    return 23.79;
                } else if (h == 0 && s == 1 && d == 2 && t == 0) {
                    return 11.68;
                } else if (h == 0 && s == 0 && d == 1 && t == 1) {
                    return 13.60;
                } else if (h == 1 && s == 2 && d == 0 && t == 0) {
                    return ring3 ? 21.94 : 12.03;
                } else if (h == 1 && s == 0 && d == 1 && t == 0) {
                    return 23.85;
                } else if (h == 2 && s == 1 && d == 0 && t == 0) {
                    return 26.02;
                }
            } else if (q == 1) {
                // The charged-nitrogen tests check fewer counts, so the first match wins and
                // reordering them changes results. For example, h=2, s=1, d=1 matches the h == 2
                // && d == 1 case (25.59).
                if (h == 0 && s == 4) {
                    return 0.00;
                } else if (h == 0 && s == 2 && d == 1) {
                    return 3.01;
                } else if (h == 0 && s == 1 && t == 1) {
                    return 4.36;
                } else if (h == 1 && s == 3) {
                    return 4.44;
                } else if (h == 1 && s == 1 && d == 1) {
                    return 13.97;
                } else if (h == 2 && s == 2) {
                    return 16.61;
                } else if (h == 2 && d == 1) {
                    return 25.59;
                } else if (h == 3 && s == 1) {
                    return 27.64;
                }
            }
        } else {
            if (q == 0) {
                if (h == 0 && a == 2 && s == 0 && d == 0) {
                    return 12.89;
                } else if (h == 0 && a == 3 && s == 0 && d == 0) {
                    return 4.41;
                } else if (h == 0 && a == 2 && s == 1 && d == 0) {
                    return 4.93;
                } else if (h == 0 && a == 2 && s == 0 && d == 1) {
                    return 8.39;
                } else if (h == 1 && a == 2 && s == 0 && d == 0) {
                    return 15.79;
                }
            } else if (q == 1) {
                if (h == 0 && a == 3) {
                    return 4.10;
                } else if (h == 0 && a == 2 && s == 1) {
                    return 3.88;
                } else if (h == 1 && a == 2) {
                    return 14.14;
                }
            }
        }
        // other nitrogen environments: estimated from the neighbour and hydrogen counts
        return Math.max(0, 30.5 - heavy * 8.2 + h * 1.5);
    }

    /**
     * Unmatched oxygens use the same kind of estimate. For example, an isolated neutral oxygen
     * with two hydrogens and no heavy neighbours gives 28.5 + 2*1.5 = 31.5.
     */
    private static double oxygen(int q, int h, int s, int d, int a, boolean ring3, int heavy) {
        if (a == 0) {
            if (q == 0) {
                if (h == 0 && s == 2 && d == 0) {
                    return ring3 ? 12.53 : 9.23;
                } else if (h == 0 && s == 0 && d == 1) {
                    return 17.07;
                } else if (h == 1 && s == 1 && d == 0) {
                    return 20.23;
                }
            } else if (q == -1 && h == 0 && s == 1 && d == 0) {
                return 23.06;
            }
        } else if (q == 0 && h == 0 && a == 2 && s == 0 && d == 0) {
            return 13.14;
        }
        // other oxygen environments: estimated from the neighbour and hydrogen counts
        return Math.max(0, 28.5 - heavy * 8.6 + h * 1.5);
    }

    private static double sulfur(int q, int h, int s, int d, int a) {
        // Charged sulfur gives 0 here, and an unmatched sulfur gives 0 at the end, with no
        // estimate.
        if (q != 0) {
            return 0;
        }
        if (a == 0) {
            if (h == 0 && s == 2 && d == 0) {
                return 25.30;
            } else if (h == 0 && s == 0 && d == 1) {
                return 32.09;
            } else if (h == 0 && s == 2 && d == 1) {
                return 19.21;
            } else if (h == 0 && s == 2 && d == 2) {
                return 8.38;
            } else if (h == 1 && s == 1 && d == 0) {
                return 38.80;
            }
        } else if (h == 0 && a == 2 && s == 0 && d == 0) {
            return 28.24;
        } else if (h == 0 && a == 2 && s == 0 && d == 1) {
            return 21.70;
        }
        return 0;
    }

    /**
     * Aromatic and triple bonds are not passed in, so they do not affect which phosphorus case is
     * chosen, and a charged phosphorus scores 0.
     */
    private static double phosphorus(int q, int h, int s, int d) {
        if (q != 0) {
            return 0;
        }
        if (h == 0 && s == 3 && d == 0) {
            return 13.59;
        } else if (h == 0 && s == 1 && d == 1) {
            return 34.14;
        } else if (h == 0 && s == 3 && d == 1) {
            return 9.81;
        } else if (h == 1 && s == 2 && d == 1) {
            return 23.47;
        }
        return 0;
    }
}
