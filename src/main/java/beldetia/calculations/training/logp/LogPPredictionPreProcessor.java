/*
 * Prepares a molecule for logP prediction. When a positive pH is set, the molecule is replaced by
 * its major microspecies; otherwise it is cloned. Unless the method is NONE, hydrogens are then
 * made implicit, charges are neutralized for some method types, and the molecule is aromatized.
 * neutralizeMolecule turns charges into implicit hydrogen changes and skips O- atoms that the
 * three ylide tests match.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.pka.Ionizer;
import beldetia.calculations.training.Preprocessor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Preprocessor class for calculating logP values of ionizing molecules at given pH
 */
public class LogPPredictionPreProcessor implements Preprocessor<Molecule> {

    LogPPredictor.MethodType methodType = LogPPredictor.MethodType.IONIC;
    /**
     * -1 leaves the molecule's ionization as given. Only values above 0 trigger getMajorForm, and
     * NaN fails that test too.
     */
    private double pH = -1;
    private boolean convertOnlyZwitterIons = false;

    void setMethodType(final LogPPredictor.MethodType methodType) {
        this.methodType = methodType;
    }

    protected void setPH(final double pH) {
        this.pH = pH;
    }

    protected double getPH() {
        return pH;
    }

    protected void setOnlyZwitterIonsConvertToMajorForm(final boolean onlyZwitterIons) {
        this.convertOnlyZwitterIons = onlyZwitterIons;
    }

    @Override
    public Molecule preprocess(final Molecule data) {

        final Molecule cloneMol = (pH > 0) ? getMajorForm(data, pH, convertOnlyZwitterIons) : data.cloneMoleculeWithDocument();

        if (methodType.equals(LogPPredictor.MethodType.NONE)) {
            return cloneMol;
        }

        // Hydrogens must be implicit first, because neutralizeMolecule works by changing implicit
        // hydrogen counts.
        cloneMol.implicitizeHydrogens(49151);

        // AMPHOTER molecules are neutralized only when no pH has been set.
        if ((methodType.equals(LogPPredictor.MethodType.NEUTRAL)) || (methodType.equals(LogPPredictor.MethodType.TRUE)) || (methodType.equals(LogPPredictor.MethodType.AMPHOTER) && (pH < 0))) {
            neutralizeMolecule(cloneMol);
        }

        cloneMol.aromatize(1);

        return cloneMol;
    }

    protected Molecule getMajorForm(final Molecule molecule, final double pH, final boolean convertOnlyZwitterIons) {
        // With NaN the input molecule itself is returned, not a clone.
        if (Double.isNaN(pH)) {
            return molecule;
        }

        final Ionizer ionizer = new Ionizer();
        ionizer.setpKaPrefixType(1);
        ionizer.setMolecule(molecule);
        ionizer.setMspHCalc(true);
        ionizer.calculatepKa(pH);

        if (convertOnlyZwitterIons && !ionizer.isTrueZwitterIon()) {
            return molecule.cloneMoleculeWithDocument();
        }

        return ionizer.getMajorMicroSpecies(pH, molecule);
    }

    /**
     * Negative atoms gain -chg implicit hydrogens; for example O- with 0 H becomes OH. Positive
     * atoms lose chg hydrogens only if they have some; for example NH4+ becomes NH3.
     */
    protected static void neutralizeMolecule(final Molecule m) {

        int chg;
        int pc;
        int bc;
        int nH;
        int nbCount;

        final int atomCount = m.getAtomCount();

        for (int i = 0; i < atomCount; i++) {
            final MolAtom atom = m.getAtom(i);
            chg = atom.getCharge();
            pc = atom.getAtno();

            bc = atom.getBondCount();

            final boolean single = isSingleAnion(atom, chg);

            if (((pc == 8) || (pc == 7) || (pc == 16) || (pc == 15) || single) || ((pc == 6) && (chg == -1))) {
                if (chg != 0) {
                    nH = atom.getImplicitHcount();
                    if (chg < 0) { // deprotonation
                        // Example: N- with 2 bonds and 0 H gives v = 3, which passes. Above 3, the
                        // return ends the whole pass, so later atoms keep their charges.
                        final int v = atom.getBondCount() + (nH - chg);

                        if ((pc == 7) && (v > 3)) {
                            return;
                        }

                        // Only bonded anions are tested for the ylide patterns.
                        if (bc != 0) { // ha L atommal csak nH ne
                            /* ne vegyuk le */
                            nbCount = atom.getBondCount() + nH;

                            if (isYLIDENO2(chg, nbCount, atom)) {
                                continue; /* O- */
                            }
                            if (isYLIDEPYRRNO(chg, nbCount, atom)) {
                                continue; /* O+ O- */
                            }
                            if (isYLIDETMAO(chg, nbCount, atom)) {
                                continue; /* N+ O- */
                            }
                        }

                        atom.setImplicitHcount(nH - chg);
                        atom.setCharge(0);
                    } else { // protonation
                        if (nH > 0) {
                            // Example: nH 1 with charge +2 would go below 0 hydrogens, so the pass
                            // ends here.
                            if (nH - chg < 0) {
                                return;
                            }
                            atom.setImplicitHcount(nH - chg);
                            atom.setCharge(0);
                        }
                    }
                }
            }
        }

    }


    /**
     * Returns true if the singly bound, negatively charged atom <code>a</code> is
     * attached to an N+ atom that has a double bond to an O atom.
     *
     * @param chg charge of <code>a</code>
     * @param nbCount total number of neighbors of <code>a</code>
     */
    private static boolean isYLIDENO2(final int chg, final int nbCount, final MolAtom a) {
        MolAtom aa = null;

        if ((chg == -1) &&
                (nbCount == 1)) {

            // nbCount 1 means this single bond is the atom's only neighbour.
            final MolBond b = a.getBond(0);
            aa = b.getOtherAtom(a);
            if (aa.getCharge() == +1) {
                final int pc = aa.getAtno();
                if (pc == 7) {
                    final int bc = aa.getBondCount() + aa.getImplicitHcount();
                    if (bc == 3) {
                        if (isDBExist(aa, 8)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;

    }

    /**
     * Matches an O- bound only to an N+ that has 3 neighbours and an aromatic bond.
     */
    private static boolean isYLIDEPYRRNO(final int chg, final int nbCount, final MolAtom a) {
        MolAtom aa = null;

        if ((chg == -1) &&
                (nbCount == 1)) {

            final MolBond b = a.getBond(0);
            aa = b.getOtherAtom(a);
            if (aa.getCharge() == +1) {
                final int pc = aa.getAtno();
                if (pc == 7) {
                    final int bc = aa.getBondCount() + aa.getImplicitHcount();
                    if (bc == 3) {
                        if (aa.hasAromaticBond()) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Matches an O- bound only to an N+ that has 4 neighbours and no double bond.
     */
    private static boolean isYLIDETMAO(final int chg, final int nbCount, final MolAtom a) {
        MolAtom aa = null;

        if ((chg == -1) &&
                (nbCount == 1)) {

            final MolBond b = a.getBond(0);
            aa = b.getOtherAtom(a);
            if (aa.getCharge() == +1) {
                final int pc = aa.getAtno();
                if (pc == 7) {
                    final int bc = aa.getBondCount() + aa.getImplicitHcount();
                    if (bc == 4) {
                        if (!isDBExist(aa, -1)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * With type -1, returns whether the atom has any double bond. Otherwise returns true only for
     * a double bond to an atom of that atomic number, such as 8.
     */
    private static boolean isDBExist(final MolAtom a, final int type) {

        boolean db = false;

        for (int i = 0; i < a.getBondCount(); i++) {
            final MolBond b = a.getBond(i);
            if (b.getType() == MolBond.DOUBLE) {
                final MolAtom aa = b.getOtherAtom(a);
                final int pc = aa.getAtno();
                if (pc == type) {
                    return true;
                } else {
                    db = true;
                }
            }
        }

        if (type != -1) {
            return false;
        }

        return db;
    }

    private static boolean isSingleAnion(final MolAtom a, final int chg) {
        // Matches a negative atom with no bonds and no hydrogens, which is neutralized whatever
        // its element.
        return (chg < 0) && (a.getImplicitHcount() == 0) && (a.getBondCount() == 0);
    }

}
