/*
 * Prepares a molecule for logP training or prediction by working on a copy and never on the
 * caller's molecule. When a positive pH is set, the copy is first replaced by its major
 * microspecies at that pH. The copy is then passed through setStandardForm, which turns a charged
 * sulfur bonded to a charged oxygen into a neutral bond. preprocess reads the pH and zwitterion
 * flag at call time, so the protected setters must be called beforehand to take effect.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.pka.Ionizer;
import beldetia.calculations.training.Preprocessor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class LogPTrainingPreProcessor implements Preprocessor<Molecule> {

    /**
     * Any value not above zero, including this default and 0, skips ionization, and the molecule
     * is only cloned.
     */
    private double pH = -1;
    private boolean convertOnlyZwitterIons = false;

    @Override
    public Molecule preprocess(Molecule data) {
        final Molecule result;
        // The test is strictly greater than zero, so pH 0 behaves like the unset -1.
        if (pH > 0) {
            result = getMajorForm(data, pH, convertOnlyZwitterIons);
        } else {
            // Cloning keeps the caller's molecule untouched by setStandardForm below.
            result = data.cloneMoleculeWithDocument();
        }
        setStandardForm(result);
        return result;
    }

    protected void setPh(double pH) {
        this.pH = pH;
    }

    protected void setOnlyZwitterIonsConvertToMajorForm(boolean b) {
        convertOnlyZwitterIons = b;
    }

    protected Molecule getMajorForm(Molecule data, double pH, boolean convertOnlyZwitterIons) {
        // With NaN no ionization happens, and the given molecule itself is returned rather than a
        // copy.
        if (Double.isNaN(pH))
            return data;

        data = data.cloneMoleculeWithDocument();
        // Aromaticity is re-derived on the clone before the Ionizer reads the structure.
        data.dearomatize();
        data.aromatize();

        Ionizer ionizer = new Ionizer();
        ionizer.setpKaPrefixType(1);
        ionizer.setMolecule(data);
        ionizer.setMspHCalc(true);
        ionizer.calculatepKa(pH);

        boolean isTrueZwitterIon = ionizer.isTrueZwitterIon();
        // With the flag set, a molecule that is not a true zwitterion keeps its charges. In every
        // other case the major microspecies at pH is returned.
        if (convertOnlyZwitterIons && !isTrueZwitterIon) {
            return data;
        } else {
            return ionizer.getMajorMicroSpecies(pH, data);
        }
    }

    private static boolean isSingleAnion(MolAtom atom, int charge) {
        return (charge < 0) && (atom.getImplicitHcount() == 0) && (atom.getBondCount() == 0);
    }

    public static void setStandardForm(Molecule molecule) {
        // Ionic groups are standardized on the dearomatized structure, and aromatize(0x01) then
        // restores aromaticity.
        molecule.dearomatize();
        standardizeIonicGroups(molecule);
        molecule.aromatize(0x01);
    }

    private static void standardizeIonicGroups(Molecule mol) {
        int i, j;
        MolAtom a, l;
        for (i = mol.getAtomCount() - 1; i >= 0; i--) {
            a = mol.getAtom(i);
            if (a.getAtno() == 7 && a.getCharge() == 1) {
                int rad = a.getRadical();
                if ((rad != 2) && (rad != 6) && (rad != 10)) {
                    for (j = a.getBondCount() - 1; j >= 0; j--) {
                        l = a.getLigand(j);
                        if (l.getAtno() == 8) {
                            MolBond b = a.getBond(j);
                            if (b.getType() == 1 && l.getCharge() == -1)
                                break;
                        }
                    }
                }
            }
            // S+ bonded to O- and at least two neutral carbons: neutralize the S-O bond
            else if (a.getAtno() == 16 && a.getCharge() == 1) {
                // If several O- ligands qualify, the loop runs from the highest bond index down,
                // so the last one assigned, the lowest-index ligand, is the one transformed.
                int nbs = 0;
                MolBond oxbond = null;
                MolAtom oxa = null;
                for (j = a.getBondCount() - 1; j >= 0; j--) {
                    l = a.getLigand(j);
                    if (l.getAtno() == 8) {
                        MolBond tmpxb = a.getBond(j);
                        if (tmpxb.getType() == 1 && l.getCharge() == -1) {
                            oxbond = tmpxb;
                            oxa = l;
                        }
                    } else if (l.getAtno() == 6) {
                        MolBond b = a.getBond(j);
                        if (b.getType() == 1 && l.getCharge() == 0)
                            nbs++;
                    }
                }
                if (oxbond != null && nbs >= 2)
                    transformIonic(mol, a, oxa, oxbond);
            }
        }
    }

    private static void transformIonic(Molecule mol, MolAtom a1, MolAtom a2, MolBond b) {
        MolAtom atom1; // the positively charged atom of the modified bond
        // atom1 is whichever end carries the positive charge; the caller passes the S+ as a1.
        atom1 = (a1.getCharge() > 0) ? a1 : a2;
        // The bond becomes double unless atom1 can give up a hydrogen. An implicit H, or else the
        // first ligand for which isImplicitizableH(0) holds, which is removed, keeps the bond
        // single.
        int type = 2;
        if (atom1.getImplicitHcount() > 0) {
            type = 1;
        } else {
            MolAtom l; // ligand atom
            int j;
            for (j = atom1.getBondCount() - 1; j >= 0; j--) {
                l = atom1.getLigand(j);
                if (l.isImplicitizableH(0)) {
                    mol.removeAtom(l);
                    type = 1;
                    break;
                }
            }
        }
        b.setType(type);
        // Both charges are cleared, and valences are rechecked after the bond order and charges
        // change.
        a1.setCharge(0);
        a2.setCharge(0);
        a1.valenceCheck();
        a2.valenceCheck();
    }

}
