/*
 * pKa-specific atom polarizability parameters: the element getters of AtomPolarizability are
 * overridden to pick a base value from the APOL table by element, bond count from getBondCount and
 * aromaticity, and for several elements to scale it by the atom's total charge from the Charge
 * object. Each getter returns three numbers: the polarizability value, a proton count, and 4 times
 * the value squared divided by that proton count. Atoms are read from the inherited
 * standardizedMolecule, so it must be set before any getter runs.
 */
package beldetia.calculations.pka;

import beldetia.calculations.AtomPolarizability;
import beldetia.calculations.Charge;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class AtomPolarizabilityPKa extends AtomPolarizability {

    /**
     * Base polarizabilities indexed by atom class; the getters pick entries by fixed index, so
     * reordering or inserting values changes every lookup.
     */
    protected final double[] APOL = new double[]{
        0.314, //0 H
        1.294,
        1.428,
        1.8,
        1.393, //4 C aliphatic
        1.435, //5 N
        1.262,
        1.22,
        1.304,
        1.29,
        1.216, //10 O
        1.099, //11 O aromatic
        1.046, //12 F
        1.42, //13 Cl
        3.077, //14 Br
        4.82, //15 I
        3.0, //16 P
        2.496, //17 S
        2.982, //18 S aromatic
        2.967, //19 S
        1.8, //20 O-
        4.0, //21 I+
        3.5, //22 I+3, I+5
        1.046,
    };

  protected AtomPolarizabilityPKa(Molecule molecule) {
        super(molecule);
    }

    /** Uses the molecule of the given charge object as the standardized molecule.
     * @param charge Charge object
     */
    public AtomPolarizabilityPKa(Charge charge) {
        // The charge object's molecule serves as both the parent's molecule and the standardized
        // one, and the inherited isMolStandardized flag is set, so the getters index the same
        // molecule the Charge was built on.
        super(charge.getMolecule());
        standardizedMolecule = charge.getMolecule();
        this.charge = charge;
        isMolStandardized = true;
    }

    @Override
    protected double[] getDefaultPolarizability(int protonCount) {
        // Fallback for unmatched bond counts, linear in proton count: 6 protons give
        // 0.5*(0.1493*6+0.713)=0.8044 and a third entry of 4*0.8044^2/6≈0.4314.
        double[] result = new double[3];
        result[0] = 0.5 * (0.1493 * protonCount + 0.713);
        result[1] = protonCount;
        result[2] = 4.0 * result[0] * result[0] / protonCount;
        return result;
    }

    @Override
    protected double[] getSulfurPolarizability(int atomIndex, Charge charge, int protonCount, boolean polCharge) {
        MolAtom atom = standardizedMolecule.getAtom(atomIndex);
        double[] res = {0.0, protonCount, 0.0};
        int valence = getBondCount(atom);
        // One neighbour uses a fixed value; two scale the aromatic or non-aromatic base by the
        // total charge; any other count falls back to the default formula with the given proton
        // count.
        switch (valence) {
            case 1:
                res[0] = APOL[19];
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                break;
            case 2:
                if (atom.hasAromaticBond()) {
                    // Scale factor 5 with offset -0.231: an aromatic sulfur whose total charge is
                    // exactly -0.231 keeps the base 2.982, and each further 0.1 of positive charge
                    // lowers the factor by 0.5.
                    res[0] = (1.0 + 5.0 * (-0.231 - charge.getTotalCharge(atomIndex))) * APOL[18];
                    res[2] = 4.0 * res[0] * res[0] / protonCount;
                } else {
                    res[0] = (1.0 + 1.0 * (-0.1968 - charge.getTotalCharge(atomIndex))) * APOL[17];
                    res[2] = 4.0 * res[0] * res[0] / protonCount;
                }
                break;
            default:
                res = getDefaultPolarizability(protonCount);
                break;
        }
        return res;
    }

    @Override
    protected double[] getNitrogenPolarizability(int atomIndex, Charge charge, int carboxyType) {
        // The proton count is fixed at 7 here, unlike the sulfur getter, which takes it as an
        // argument.
        int protonCount = 7;
        MolAtom atom = standardizedMolecule.getAtom(atomIndex);
        double[] res = {0.0, protonCount, 0.0};
        int valence = getBondCount(atom);
        switch (valence) {
            case 1:     //N#N or C#N
                res[0] = APOL[8];
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                break;
            case 2:     //C=N-
                res[0] = APOL[6];
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                break;
            case 3:     //C-N=
                // With three neighbours, aromatic bonds take precedence over carboxyType, which
                // selects entry 12 only for the values 1300 and 100; otherwise entry 5 is used.
                int ind = 0;
                if (atom.hasAromaticBond()) {
                    ind = 7;
                } else if ((carboxyType == 1300) || (carboxyType == 100)) {
                    ind = 12;
                } else {
                    ind = 5;
                }
                res[0] = APOL[ind];
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                break;
            case 4:
                // Four neighbours use a fixed 0.2, giving a third entry of 4*0.04/7≈0.0229.
                res[0] = 0.2;
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                break;
            default:
                res[0] = APOL[5];
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                break;
        }
        return res;
    }

    @Override
    protected double[] getOxigenPolarizability(int atomIndex, Charge charge) {
        int protonCount = 8;
        MolAtom atom = standardizedMolecule.getAtom(atomIndex);
        double[] res = {0.0, protonCount, 0.0};
        int valence = getBondCount(atom);
        switch (valence) {
            case 1: //valence=1  only C=O or O-H
                // With a single neighbour, a formal charge of -1 picks entry 20 and any other
                // charge picks entry 10.
                res[0] = APOL[atom.getCharge() == -1 ? 20 : 10];
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                break;
            case 2: //two heavy atom neighbor e.g ether
                res[0] = APOL[atom.hasAromaticBond() ? 11 : 9];
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                break;
            case 3:
            default:
                res = getDefaultPolarizability(protonCount);
                break;
        }
        return res;
    }

    @Override
    protected double[] getPhosphinePolarizability() {
        double[] result = new double[3];
        result[0] = APOL[16];
        // The third entry 2.4 equals 4*3.0^2/15, the same relation the other getters compute.
        result[1] = 15.0;
        result[2] = 2.4;
        return result;
    }

    @Override
    protected double[] getIodinePolarizability(int atomIndex, boolean polCharge, Charge charge) {
        double[] res = new double[3];
        // Halogens share the form (1 + 3*(offset - totalCharge))*base, so the factor is exactly 1
        // when the total charge equals the offset; e.g. iodine at -0.09 gives 4.82.
        res[0] = (1.0 + 3.0 * (-0.09 - charge.getTotalCharge(atomIndex))) * APOL[15];
        res[1] = 53.0;
        res[2] = 4.0 * res[0] * res[0] / 53.0;
        return res;
    }

    @Override
    protected double[] getBrominePolarizability(int atomIndex, boolean polCharge, Charge charge) {
        double[] res = new double[3];
        res[0] = (1.0 + 3.0 * (-0.0964 - charge.getTotalCharge(atomIndex))) * APOL[14];
        res[1] = 35.0;
        res[2] = 4.0 * res[0] * res[0] / 35.0;
        return res;
    }

    @Override
    protected double[] getChlorPolarizability(int atomIndex, boolean polCharge, Charge charge) {
        double[] res = new double[3];
        // A chlorine with zero total charge gives (1 - 0.3909)*1.42≈0.8649 and a third entry of
        // about 0.1760.
        res[0] = (1.0 + 3.0 * (-0.1303 - charge.getTotalCharge(atomIndex))) * APOL[13];
        res[1] = 17.0;
        res[2] = 4.0 * res[0] * res[0] / 17.0;
        return res;
    }

    @Override
    protected double[] getFluorPolarizability(int atomIndex, boolean polCharge, Charge charge) {
        double[] res = new double[3];
        res[0] = (1.0 + 3.0 * (-0.2545 - charge.getTotalCharge(atomIndex))) * APOL[12];
        res[1] = 9.0;
        res[2] = 4.0 * res[0] * res[0] / 9;
        return res;
    }

    @Override
    protected double[] getCarbonPolarizability(int atomIndex, Charge charge, boolean polCharge) {
        int protonCount = 6;
        MolAtom atom = standardizedMolecule.getAtom(atomIndex);
        double[] res = {0.0, protonCount, 0.0};
        // Bond count decides: two neighbours scale the base by charge, three are split by
        // aromaticity, four use a fixed value, and any other count, including one, falls back to
        // the default formula.
        int valence = getBondCount(atom);
        switch (valence) {
            case 2:
                res[0] = (1.0 + 3.0 * (-0.1234 - charge.getTotalCharge(atomIndex))) * APOL[4];
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                break;
            case 3:
                if (atom.hasAromaticBond()) {

                    // At least three aromatic neighbours select entry 3 without charge scaling;
                    // fewer scale entry 2 by the total charge.
                    if (getAromaticNeighbourCount(atom) >= 3) {
                        res[0] = APOL[3];
                    } else {
                        res[0] = (1.0 + 3.0 * (-0.0622 - charge.getTotalCharge(atomIndex))) * APOL[2];
                    }

                } else {
                    res[0] = APOL[2];
                }
                res[2] = 4.0 * res[0] * res[0] / protonCount;
                break;
            case 4:
                res[0] = APOL[1];
                // 6.697744 equals 4*1.294^2, so this is 4*APOL[1]^2/6 with the square written as a
                // literal; changing APOL[1] does not update it.
                res[2] = 6.697744 / protonCount;
                break;
            default:
                res = getDefaultPolarizability(protonCount);
                break;
        }

        return res;
    }

    @Override
    protected double[] getHydrogenPolarizability() //no charge parameter, no charge dependent polarizability
    {
        double[] res = new double[3];
        res[0] = APOL[0];
        res[1] = 1.0;
        // 0.394384 equals 4*0.314^2 over one proton; being a literal, it must be changed by hand
        // together with APOL[0].
        res[2] = 0.394384;
        return res;
    }
    
    @Override
    protected double[] getPolarizabilityParameter(int atomIndex) {
        return super.getPolarizabilityParameter(atomIndex); 
    }
    

}
