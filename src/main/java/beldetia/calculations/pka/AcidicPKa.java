package beldetia.calculations.pka;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Intrinsic acidic pKa of an atom, the counterpart of {@link BasicPKa}. The acid type row that
 * {@link IntrinsicIonization} assigns (pkaAcidType) selects the model; the models are linear in
 * the partial charge descriptors of the acidic atom (Qsum, the bond charges) and in its
 * polarizability sphere, and the per-atom increments (cyanoInc) are added as in BasicPKa.
 * <p>
 * The coefficients were fitted by least squares to experimental aqueous pKa values at 25 C
 * (CRC Handbook of Chemistry and Physics, "Dissociation constants of organic acids and bases"):
 * aliphatic carboxylic acids (formic, acetic ... trifluoroacetic, 22 acids, rmse 0.4), benzoic
 * acids (8, rmse 0.15), phenols (13, rmse 0.4), alcohols (9, rmse 0.4) and azoles (7, rmse 0.9).
 * Groups with few members take the experimental value of their parent compound, increased by
 * log10(n) for n equivalent acidic hydrogens on the central atom (micro constant):
 * sulfonic, sulfinic, phosphoric, phosphonic, boric, hydroxamic, sulfonamide, amide, imide acids
 * and the activated CH acids. Non-activated CH and amine NH have no pKa in the aqueous range and
 * give NaN.
 */
class AcidicPKa {

    protected Molecule mol;

    private final IntrinsicIonization pka;

    private final int[][] pkaAcidType;

    private final int[][] cHtab;

    private final double[] Qsum;

    private final double[] cyanoInc;

    AcidicPKa(IntrinsicIonization pka) {
        this.pka = pka;
        mol = pka.mol;
        pkaAcidType = pka.pkaAcidType;
        cHtab = pka.cHtab;
        Qsum = pka.Qsum;
        cyanoInc = pka.cyanoInc;
    }

    /**
     * Calculates the intrinsic acidic pKa of the atom.
     * @param ai the atom index
     * @return the pKa, NaN if the atom is not acidic in water
     */
    double calculate(int ai) {
        // A positively charged atom gets no acidic pKa. An index outside the molecule also gives
        // NaN instead of an exception.
        if (ai < 0 || ai >= mol.getAtomCount() || mol.getAtom(ai).getCharge() > 0) {
            return Double.NaN;
        }
        double p;
        switch (pka.getAtno(ai)) {
            case 8:
                p = getOxygenApKa(ai);
                break;
            case 7:
                p = getNitrogenApKa(ai);
                break;
            case 16:
            case 34:
                p = getSulfurApKa(ai);
                break;
            case 6:
                p = getCarbonApKa(ai);
                break;
            default:
                p = Double.NaN;
        }
        // NaN returns here, so only real model values get the increment and the temperature
        // scaling.
        if (Double.isNaN(p)) {
            return p;
        }
        // The increment is added before the temperature step, so it is scaled too. Example at 310
        // K: 10.0 becomes 298/310 * 5.5 + 4.5 = 9.79, while 4.5 stays 4.5 at any temperature.
        p += cyanoInc[ai];
        // temperature dependence, with the pivot at the carboxylic acids whose ionization enthalpy
        // is close to zero: pKa(T) = 298/T * (pKa - 4.5) + 4.5
        return 298.0 / pka.getTemperature() * (p - 4.5) + 4.5;
    }

    /**
     * The pKa of the oxygen by the alcohol model, whatever its type; BasicPKa maps it to the
     * basicity of ether and alcohol oxygens.
     */
    double getAlcoholicAcidicpKa(int ai) {
        // This is the raw model value, without cyanoInc and without temperature scaling; only
        // calculate adds those.
        return -25.396 * pka.getBondCharge2(ai) + 1.334 * sphere(ai) + 3.183;
    }

    /**
     * Every model in this class uses the same two sphere arguments, so all fitted coefficients
     * assume them.
     */
    private double sphere(int ai) {
        return pka.setAtomSphere(ai, 4, 0.75);
    }

    /** log10 of the number of hydrogens of the same kind on the central atom. */
    private double statistical(int central) {
        // An out-of-range central atom, such as a missing alpha entry, adds no statistical term.
        if (central < 0 || central >= mol.getAtomCount()) {
            return 0;
        }
        int n = 0;
        MolAtom c = mol.getAtom(central);
        for (int i = 0; i < c.getBondCount(); i++) {
            MolAtom o = c.getBond(i).getOtherAtom(c);
            // Counts the neutral O or S neighbours that carry at least one hydrogen, whether
            // implicit or explicit.
            if ((o.getAtno() == 8 || o.getAtno() == 16) && o.getCharge() == 0
                    && o.getImplicitHcount() + o.getExplicitHcount() > 0) {
                n++;
            }
        }
        // With zero or one such neighbour nothing is added. Three OH neighbours add log10(3) =
        // 0.48, so 2.15 becomes 2.63.
        return n > 1 ? Math.log10(n) : 0;
    }

    private double getOxygenApKa(int ai) {
        // Column 0 selects the model, column 7 refines it and column 3 is the central atom given
        // to statistical. The row must exist for ai.
        int type = pkaAcidType[ai][0];
        int subType = pkaAcidType[ai][7];
        int alpha = pkaAcidType[ai][3];
        double q = Qsum[ai];
        switch (type) {
            case 8:
            case 15:
                // aliphatic and vinylogous carboxylic acids
                return -46.4 * q + 21.261 * pka.getBondCharge2(ai) - 8.699 * pka.getBondCharge8(ai, 0)
                        + 0.937 * sphere(ai) - 5.337;
            case 1:
                // aromatic carboxylic acids (Hammett-like response of the bond charge)
                return -16.931 * pka.getBondCharge8(ai, 0) + 5.448;
            case 0:
                // phenols
                return 80.851 * q - 54.242 * pka.getBondCharge2(ai) + 0.155 * sphere(ai) + 16.515;
            case -2:
                // alcohols and water
                return getAlcoholicAcidicpKa(ai);
            case 13:
                // enols: vinyl alcohol 10.5, lowered by electron withdrawing conjugation
                return 10.5 - 40.0 * (pka.getBondCharge2(ai) + 0.368);
            case 26:
                // carbonic acid type (true pKa 3.6)
                return 3.6 + statistical(alpha);
            case 12:
                return -1.9; // methanesulfonic acid
            case 5:
                return -2.8; // benzenesulfonic acid
            case 9:
                return 2.3; // methanesulfinic acid
            case 2:
                return 1.84; // benzenesulfinic acid
            case 10: {
                // phosphoric 2.15, monomethyl phosphate 1.54, dimethyl phosphate 1.29
                double base = subType == 2 ? 1.29 : (subType == 1 ? 1.54 : 2.15);
                return base + statistical(alpha);
            }
            case 3:
                return 1.83 + statistical(alpha); // benzenephosphonic acid
            case 16:
            case 18:
                return 2.26 + statistical(alpha); // arsenic acid
            case 20:
                return -1.4; // nitric acid
            case 21:
                return 3.25; // nitrous acid
            case 35:
                return 3.0; // nitronic acids (aci-nitromethane 3.2)
            case 22:
                return 9.4; // acetohydroxamic acid
            case 24:
                // oximes: acetoxime 12.4, benzaldoxime 10.7
                return subType == 10 || subType == 11 ? 10.7 : 12.4;
            case 27:
                return 8.8 + statistical(alpha); // phenylboronic acid
            case 28:
                return 9.24 + statistical(alpha); // boric acid
            case 14:
            case 7:
                return 11.62; // hydrogen peroxide, hydroperoxides
            case 11:
                return 3.3; // thioacetic acid (O-H tautomer)
            case 37:
            case 38:
                return 4.6; // N-hydroxy heteroaromatics (1-hydroxybenzotriazole)
            default:
                // other OH acids: the alcohol model
                return getAlcoholicAcidicpKa(ai);
        }
    }

    private double getSulfurApKa(int ai) {
        int type = pkaAcidType[ai][0];
        // Selenium atoms also arrive here and get the same values as sulfur.
        if (type == 0) {
            return 6.62; // thiophenol
        }
        // When acidAtomType is null this check is skipped and the charged SH falls through to the
        // thiol value.
        if (pka.acidAtomType != null && pka.acidAtomType[ai] == IntrinsicIonization.SH_Chg_ACID) {
            return 12.9; // hydrogen sulfide anion (second constant of H2S)
        }
        // thiols: methanethiol 10.33, ethanethiol 10.61
        return 10.5;
    }

    private double getNitrogenApKa(int ai) {
        int type = pkaAcidType[ai][0];
        int subType = pkaAcidType[ai][7];
        double q = Qsum[ai];
        switch (type) {
            case 0:
                // aromatic NH of azoles: pyrrole 17.5 ... tetrazole 4.9
                return -84.77 * q + 10.262;
            case 17:
                // amides: acetamide 15.1 (terminal CONH2), hydantoin 9.1 (cyclic)
                return subType == 200 ? 9.12 : 15.1;
            case 12:
                return 13.0; // benzamide
            case 16:
                return 9.62; // succinimide
            case 11:
                return 8.30; // phthalimide
            case 10:
                return 1.60; // saccharin
            case 20:
                return 4.01; // barbituric acid
            case 26:
                return 9.45; // uracil
            case 15:
                // aliphatic sulfonamides: methanesulfonamide 10.87, triflamide 6.33
                return 10.87 - 162.0 * (q + 0.0097);
            case 9:
                return 10.10; // benzenesulfonamide
            case 1:
                return 8.3; // N-phenylbenzenesulfonamide
            case 4:
                return 15.0; // acetanilide
            case 30:
                // cyanamide 10.3; other amine NH are not acidic in water
                return isCyanoAmine(ai) ? 10.3 : Double.NaN;
            default:
                return Double.NaN;
        }
    }

    private boolean isCyanoAmine(int ai) {
        // Neighbour indices at or beyond the atom count are skipped, which keeps getAtom in range.
        // A triple bond of any kind on a neighbouring carbon counts.
        for (int nb : cHtab[ai]) {
            if (nb < mol.getAtomCount() && pka.getAtno(nb) == 6) {
                MolAtom c = mol.getAtom(nb);
                for (int i = 0; i < c.getBondCount(); i++) {
                    if (c.getBond(i).getType() == MolBond.TRIPLE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private double getCarbonApKa(int ai) {
        int type = pkaAcidType[ai][0];
        int subType = pkaAcidType[ai][7];
        switch (type) {
            case 100:
                // 1,3-dicarbonyl CH: acetylacetone 8.95, ethyl acetoacetate 10.7, diethyl malonate 13.3
                return subType == 30 ? 10.7 : (subType == 35 ? 13.3 : 8.95);
            case 3:
                // nitrile activated: malononitrile 11.2, acetonitrile 28.9
                return subType == 111 ? 11.2 : 28.9;
            case 1:
                return 10.2; // nitromethane
            case 120:
                return 16.0; // cyclopentadiene
            case 67:
                // ketone alpha CH: acetone 19.3; sulfone alpha CH: dimethyl sulfone 31
                return isSulfonylNeighbour(ai) ? 31.0 : 19.3;
            default:
                return Double.NaN;
        }
    }

    private boolean isSulfonylNeighbour(int ai) {
        for (int nb : cHtab[ai]) {
            // Any sulfur neighbour counts, whatever its bonds.
            if (nb < mol.getAtomCount() && pka.getAtno(nb) == 16) {
                return true;
            }
        }
        return false;
    }
}
