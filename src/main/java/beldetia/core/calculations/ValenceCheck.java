/*
 * Checks whether an atom's bonds, charge, radicals and implicit hydrogens make a valid valence,
 * and recomputes the implicit hydrogen count and, when the charge is not set explicitly, the
 * charge. The three-argument check sends each atom to a checker chosen by its periodic-table
 * column. That checker fills an AtomClass with a computed H count and charge and sets the atom's
 * error flag, and check then writes those values back to the atom. The checkers pick a
 * hybridisation state from per-type bond counts (getBonds) and the bonding electron count, and
 * fall back to oxidation-state tables for cases they cannot classify. Aromatic nitrogens are
 * judged by finding their smallest aromatic ring with a breadth-first path search and counting
 * delocalized electrons around it.
 */
package beldetia.core.calculations;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ValenceCheck {
    
    /**
     * Classification used by the family checkers to choose a formula; NONE sends the atom to
     * checkOxStates, and INVALID leads to an error.
     */
    static enum HybridisationState {
        NONE, SP, SP2, SP3, SP3D, SP3D2, INVALID
    }

    /**
     * Options used when ambiguous aromatic atoms are not ignored.
     */
    private static final ValenceCheckOptions GLOBAL_AROMATIC = new ValenceCheckOptions(false, true);
    
    /**
     * Options used when ambiguous aromatic atoms are ignored.
     */
    private static final ValenceCheckOptions LOCAL_AROMATIC = ValenceCheckOptions.DEFAULT;

    /**
     * Scratch result for one check call: the family checkers write calculatedImplicitHCount and
     * calculatedCharge here, and check copies them to the atom afterwards. Both fields start at
     * zero, so a checker that returns without assigning them yields zero H and zero charge.
     */
    private static class AtomClass {

        protected MolAtom ma;
        protected int calculatedImplicitHCount = 0;
        protected int calculatedCharge = 0;
        /**
         * Holds the value check passes in, which is true when the charge bit in the atom flags is
         * clear; checkers then may assign a charge of their own choosing.
         */
        protected final boolean chargeNotSet;

        public AtomClass(MolAtom atom, boolean chargeSet) {
            this.ma = atom;
            this.chargeNotSet = chargeSet;
        }
    }

    
    /**
     * Calls the check function with false as the ignoreAmbiguousAromaticAtoms parameter. 
     *
     * @param atom the atom whose valence we would like to check.
     */
    public static void check(MolAtom atom) {
        ValenceCheck.check(atom, false);
    }
    
    
    /**
     * Checks the given atom valence.
     * Optimal hydrogen count is computed again.
     * 
     * @param atom the atom whose valence we would like to check.
     * @param ignoreAmbiguousAromaticAtoms if true, local aromatic options are used, otherwise global aromatic options.
     */
    public static void check(MolAtom atom, boolean ignoreAmbiguousAromaticAtoms) {
        // Only the two static presets are reachable through this overload, so any other option
        // values are not used here.
        ValenceCheck.check(atom, ignoreAmbiguousAromaticAtoms ? LOCAL_AROMATIC : GLOBAL_AROMATIC);
    }

    /**
     * Checks the given atom valence.
     * Optimal hydrogen count is computed again.
     * 
     * @param atom  the atom whose valence we would like to check.
     * @param options used to determine the aromaticity locality, 
     * and fine-tune the way the valence check relates to the aromaticity.
     * 
     */
    public static void check(MolAtom atom, ValenceCheckOptions options) {
        // Sets flag bit 0x4000 on every atom that reaches check, including the ones that return
        // early below.
        if ((atom.getFlags() & 0x4000) == 0) {
            atom.setFlags(atom.getFlags() | 0x4000);
        }
        // Atoms with query bonds are never flagged and get no implicit hydrogens; the family rules
        // are skipped entirely.
        if (atom.hasQueryBonds()) {
            atom.setValenceError(false);
            atom.setImplicitHcount(0);
            return;
        }
        // If the atom's own query-property check leaves the error flag set, that result stands.
        // When it returns false the flag is clear, so any checker branch that never touches the
        // flag leaves the atom valid.
        if (qpropCheck(atom)) {
            return;
        }
        AtomClass a = null;

        int flags = atom.getFlags();
        int chSet = flags & 0x10000;
        // The charge counts as not set when bit 0x10000 is clear; this decides whether checkers
        // may replace the user's charge.
        boolean chargeNotSet = (chSet == 0);
        int atomNumber = atom.getAtno();
        int valenceProp = atom.getValenceProp();
        // A negative valence property means none was given, so the rules are chosen by column;
        // otherwise the fixed valence in the else branch is used.
        if (valenceProp < 0) {
            // Columns not listed below, such as the transition metals, are accepted as they are
            // with no implicit hydrogens.
            int columnNumber = PeriodicSystem.getColumn(atomNumber);
            switch (columnNumber) {
                case 1: //alkali metals
                    a = new AtomClass(atom, chargeNotSet);
                    checkAlkaliMetal(a);
                    break;
                case 2: //alkali-earth metals
                    a = new AtomClass(atom, chargeNotSet);
                    checkAlkaliEarthMetal(a);
                    break;
                case 13: //boron family
                    a = new AtomClass(atom, chargeNotSet);
                    checkBoronFamily(a);
                    break;
                case 14: //carbon family
                    a = new AtomClass(atom, chargeNotSet);
                    checkCarbonFamily(a);
                    break;
                case 15: //nitrogen family
                    a = new AtomClass(atom, chargeNotSet);
                    checkNitrogenFamily(a, options);
                    break;
                case 16: //oxigen family
                    a = new AtomClass(atom, chargeNotSet);
                    checkOxigenFamily(a);
                    break;
                case 17: //halogen family
                    a = new AtomClass(atom, chargeNotSet);
                    checkHalogen(a);
                    break;
                case 18: //noble gases
                    a = new AtomClass(atom, chargeNotSet);
                    checkNobleGas(a);
                    break;
                default:
                    atom.setValenceError(false);
                    atom.setImplicitHcount(0);
                    return;
            }
        } else {
            //valenceprop already set
            a = new AtomClass(atom, chargeNotSet);
            // A fixed valence gives H = valence minus half the bonding count; for example, valence
            // 3 and a count of 4 gives 3 - 2 = 1 hydrogen.
            int electronCountInBonds = getBondingElectronCount(atom);
            int nH = valenceProp - electronCountInBonds / 2;

            if (nH >= 0) {
                a.calculatedCharge = atom.getCharge();
                a.calculatedImplicitHCount = nH;
                atom.setValenceError(false);
                // A nitrogen or phosphorus with valence 4 and no explicit charge is given +1, as
                // in an ammonium-like centre.
                if (valenceProp == 4 && (atom.getAtno() == 7 || atom.getAtno() == 15) && chargeNotSet) {
                    a.calculatedCharge = 1;
                }
            } else {
                // On this branch the AtomClass fields keep their zero defaults, so the steps below
                // may reset an unset charge and the H count to zero.
                atom.setValenceError(true);
            }
        }
        // Writes back a changed charge only when the charge was not set explicitly, then clears
        // bit 0x10000 again so that later checks still treat the charge as not set.
        if (chargeNotSet && a.calculatedCharge != atom.getCharge()) {
            atom.setCharge(a.calculatedCharge);
            atom.setFlags(atom.getFlags() & ~0x10000);
        }
        // A negative computed H count means no hydrogen count can satisfy the valence, so the atom
        // is flagged and its stored H count is left unchanged.
        if (a.calculatedImplicitHCount < 0) {
            //no H count is possible.
            atom.setValenceError(true);
            return;
        }
        if (a.calculatedImplicitHCount != atom.getImplicitHcount()) {
            atom.setImplicitHcount(a.calculatedImplicitHCount);
        }
    }

    private static boolean qpropCheck(MolAtom atom) {
        atom.qpropCheck();
        if (atom.hasValenceError()) {
            return true;
        }
        return false;

    }

    /**
     * Any neutral, non-radical, unbonded noble gas passes. Charged or radical noble gases fail.
     * Helium, neon and argon fail with any bond. Krypton and heavier pass with a halved bonding
     * count of 2, and xenon also passes with 4, 6 or 8.
     */
    private static void checkNobleGas(AtomClass a) {
        MolAtom atom = a.ma;
        int electronCountInBonds = getBondingElectronCount(atom);
        int charge = atom.getCharge();
        int radical = atom.getRadicalCount();
        int atomNumber = atom.getAtno();

        // The absolute value of the charge is used, so that charges of -1 and +1 cannot cancel a
        // radical or a bond in the zero test.
        if ((charge < 0 ? -charge : charge) + radical + electronCountInBonds == 0) {
            atom.setValenceError(false);
            return;
        }
        if (radical != 0 || charge != 0) {
            atom.setValenceError(true);
            return;
        }

        if (atomNumber < 36) {
            //lighter noble gases form no bonds
            atom.setValenceError(true);
            return;
        }
        // From here on the value is half the bonding count; for example, a count of 8 becomes 4,
        // which passes the xenon test as an even number below 9.
        electronCountInBonds /= 2; //halfd
        if (electronCountInBonds == 2) {
            atom.setValenceError(false);
            return;
        }
        if (atomNumber == 54 && electronCountInBonds % 2 == 0 && electronCountInBonds < 9) {
            atom.setValenceError(false);
            return;
        }
        atom.setValenceError(true);

    }

    /**
     * The error flag starts set and is cleared only by a branch that accepts the atom. The base
     * rule is monovalence: H = 1 + charge - half the bonding count - radicals. Heavier halogens
     * may instead reach odd oxidation states, and then their neighbours decide.
     */
    private static void checkHalogen(AtomClass a) {
        MolAtom atom = a.ma;
        atom.setValenceError(true);
        int electronCountInBonds = getBondingElectronCount(atom);
        int charge = atom.getCharge();
        int radical = atom.getRadicalCount();
        int bondCount = atom.getRealBondCount();

        // An unbonded, neutral halogen with a radical is accepted as a free radical with no
        // hydrogens.
        if (bondCount == 0 && charge == 0 && radical != 0) {
            //free radical
            atom.setValenceError(false);
            a.calculatedImplicitHCount = 0;
            a.calculatedCharge = 0;
            return;
        }

        // Example: an uncharged halogen with a bonding count of 2 gives 1 + 0 - 1 - 0 = 0
        // hydrogens; an unbonded anion gives 1 - 1 = 0.
        int nH = 1;
        nH += charge; //increases for negated negatives
        nH -= electronCountInBonds / 2;
        nH -= radical;

        if (nH >= 0) {
            atom.setValenceError(false);
            a.calculatedImplicitHCount = nH;
            a.calculatedCharge = charge;
        }

        // The oxidation state is half the bonding count minus the charge plus radicals; for
        // example, a count of 14 with no charge gives 7.
        int oxState = (electronCountInBonds / 2) - charge + radical;
        int atNo = atom.getAtno();
        // Fluorine (9) and below never takes this path. States 3 and 5 are allowed for the heavier
        // halogens, and 7 for all of them except bromine (35). Taking this path overrides any H
        // count computed above with zero.
        if (atNo > 9 && (oxState == 3 || oxState == 5 || (oxState == 7 && (atNo != 35)))) {
            //bromine can not be 7
            int numberOfnotHalogenorOAtoms = 0;
            // Scores the ligands: 1 for each single bond to an atom other than F, Cl or O, and 20
            // for each double bond to a non-oxygen or for any bond with a type code above 2. Atoms
            // with numbers above 118 are not counted.
            for (int i = 0; i < atom.getBondCount(); i++) {
                MolBond mb = atom.getBond(i);
                if (mb == null) {
                    continue;
                }
                int bondType = mb.getType();
                if (bondType == 1) {
                    MolAtom ligand = mb.getOtherAtom(atom);
                    int ligAtNo = ligand.getAtno();
                    if (ligAtNo != 9 /* fluorine */ && ligAtNo != 17 /* chlorine */ && ligAtNo != 8 /* oxygen */ && ligAtNo <= 118 /* query atoms excluded */) {
                        numberOfnotHalogenorOAtoms++;
                    }
                } else if (bondType == 2) {
                    MolAtom ligand = mb.getOtherAtom(atom);
                    int ligAtNo = ligand.getAtno();
                    if (ligAtNo != 8 /* oxygen */ && ligAtNo <= 118 /* query atoms excluded */) {
                        numberOfnotHalogenorOAtoms += 20;
                    } // double is more important than 1 single.
                } else if (bondType > 2) {
                    numberOfnotHalogenorOAtoms += 20;
                }

            }
            // A score above 1 rejects the atom, so at most one single-bonded non-F/Cl/O ligand is
            // allowed and any scored double or higher bond rejects it at once. For example, one
            // carbon plus three oxygens scores 1 and passes.
            if (numberOfnotHalogenorOAtoms > 1) {
                atom.setValenceError(true);
                a.calculatedImplicitHCount = 0;
                a.calculatedCharge = 0;
                return;
            } else {
                atom.setValenceError(false);
                a.calculatedImplicitHCount = 0;
                a.calculatedCharge = 0;
                return;
            }
        }
        return;
    }

    /**
     * The hybridisation state sets a base valence of 2, 4 or 6. The H count is that base minus
     * half the bonding count, plus the charge, minus radicals. A few SP2 shapes are judged
     * directly, and NONE falls back to the oxidation-state tables.
     */
    private static void checkOxigenFamily(AtomClass a) {
        MolAtom atom = a.ma;
        int electronCountInBonds = getBondingElectronCount(atom);
        int charge = atom.getCharge();
        int radical = atom.getRadicalCount();
        int[] bonds = getBonds(atom);
        HybridisationState hState = getOxigenFamilyHybridisationState(atom, electronCountInBonds, bonds);
        int bondCount = atom.getRealBondCount();
        int nH = 0;
        int prevHc = atom.getImplicitHcount();
        // The flag set here for charges above +1 is not cleared by the SP, SP3, SP3D or SP3D2
        // paths, but the SP2 and NONE branches overwrite it.
        if (charge > 1 /* oxigen has positive state maximum one...*/) {
            atom.setValenceError(true);
        }

        switch (hState) {
            case SP:
                nH = 2;
                break;
            case SP2:
                // A single double bond gives a base of 2; for example, a carbonyl oxygen with a
                // count of 4 ends at 2 - 2 = 0 hydrogens. Sulfur with exactly two aromatic bonds
                // gets a base of 4 instead.
                if (bonds[2] == 1) {
                    nH = 2;
                    if (atom.getAtno() == 16 /* S */ && bonds[4] == 2 /* the 2 aromatic bond*/) {
                        nH += 2;
                    }
                    break;
                }
                // Without exactly one double bond, an SP2 atom (aromatic here) is accepted only
                // with two bonds that are either neutral with a count of 4 or +1 with a count of
                // 6. Every other case is an error.
                if (bondCount == 2) {
                    if (electronCountInBonds == 4) {
                        if (charge == 0 && radical == 0) {
                            //- && =
                            a.calculatedImplicitHCount = 0;
                            a.calculatedCharge = 0;
                            atom.setValenceError(false);
                        } else {
                            atom.setValenceError(true);
                        }
                        return;
                    }
                    if (electronCountInBonds == 6) {
                        if (radical == 0 && charge == 1) {
                            //+ =
                            a.calculatedImplicitHCount = 0;
                            a.calculatedCharge = charge;
                            atom.setValenceError(false);
                        } else {
                            atom.setValenceError(true);
                        }
                        return;
                    }
                }
                atom.setValenceError(true);
                return;
            case SP3:
                nH = 2;
                break;
            case SP3D:
                nH = 4;
                break;
            case SP3D2:
                nH = 6;
                break;
            case NONE:
                // The error flag comes straight from the oxidation-state table test, and no
                // formula is applied.
                atom.setValenceError(checkOxStates(a, atom, charge, radical));
                return;
            default:
                break;
        }

        // Example: SP3 sulfur with a count of 4, no charge and no radical gives 2 - 2 = 0
        // hydrogens.
        nH -= electronCountInBonds / 2;
        // Tellurium that would end with 2 hydrogens from this base is raised to 4.
        if (atom.getAtno() == 52 /* Te */ && nH == 2) {
            nH += 2;
        }
        nH += charge; //+ state !!!
        nH -= radical;

        // Sulfur-only corrections: the first maps -2 to 0 when radicals minus charge equals 1, the
        // second maps -1 to 1 for a radical with a count of at least 8, and the last keeps an
        // existing positive H count rather than going negative.
        if (atom.getAtno() == 16) {
            if (nH == -2 && (radical - charge) == 1) {
                nH = 0; //oxid
            }
            if (nH == -1 && radical == 1 && electronCountInBonds >= 8) {
                nH = 1;
            }
            if (nH < 0 && prevHc > 0) {
                nH = prevHc;
            }
        }
        a.calculatedImplicitHCount = nH;
        a.calculatedCharge = charge;
    }

    /**
     * Starts from the carbon-family classification and, for sulfur and heavier chalcogens without
     * exactly two aromatic bonds, promotes a count of 8 to SP3D and a count above 8 to SP3D2.
     * Tellurium and polonium that remain NONE become SP3.
     */
    private static HybridisationState getOxigenFamilyHybridisationState(MolAtom atom, int electronCountInBonds, int[] bonds) {
        HybridisationState result = getCarbonFamilyHybridisationState(atom, electronCountInBonds, bonds);

        int atno = atom.getAtno();
        if (atno >= 16) { //second and over
            if (bonds[4] != 2) { //not two aromatic bonds
                if (electronCountInBonds == 8) {
                    result = HybridisationState.SP3D;
                } else if (electronCountInBonds > 8) {
                    result = HybridisationState.SP3D2;
                }
            }
            if (result == HybridisationState.NONE && (atno == 52 || atno == 84)) {
                result = HybridisationState.SP3;
            }
        }
        return result;
    }

    /**
     * Applies per-hybridisation rules for nitrogen and its heavier congeners. Several branches may
     * repair an impossible H count by assigning +1 to an atom whose charge is not set, or by
     * keeping its previous positive H count. Any case that leaves the switch with break falls
     * through to the error at the end.
     */
    private static void checkNitrogenFamily(AtomClass a, ValenceCheckOptions options) {
        MolAtom atom = a.ma;
        int electronCountInBonds = getBondingElectronCount(atom);
        int charge = atom.getCharge();
        int radical = atom.getRadicalCount();
        int[] bonds = getBonds(atom);
        HybridisationState hState = getNitrogenFamilyHybridisationState(atom, electronCountInBonds, bonds);
        int bondCount = atom.getRealBondCount();
        int prevHc = atom.getImplicitHcount();
        int nH = 0;

        switch (hState) {
            case SP:
                // With one triple bond, H = charge - radicals - (half count - 3). For example, a
                // neutral nitrile nitrogen with a count of 6 gets 0 - 0 - (3 - 3) = 0. A negative
                // result is replaced by the previous H count when that count is positive.
                if (bonds[3] == 1) //triple: >N#
                {
                    nH = charge - radical - (electronCountInBonds / 2 - 3);
                    if (nH < 0 && prevHc > 0) {
                        nH = prevHc;
                    }
                    a.calculatedCharge = charge;
                    a.calculatedImplicitHCount = nH;
                    atom.setValenceError(false);
                    return;
                }
                // Other SP nitrogens must have exactly two double bonds; otherwise they are
                // rejected at once.
                if (bonds[2] != 2) //two double bonds required
                {
                    atom.setValenceError(true);
                    return;
                }
                nH = -charge - radical;
                // A neutral, non-radical atom with two double bonds, one single bond and a count
                // of 10 is accepted with no hydrogens.
                if (bonds[1] == 1 && charge == 0 && radical == 0 && electronCountInBonds == 10) {
                    atom.setValenceError(false);
                    a.calculatedCharge = 0;
                    a.calculatedImplicitHCount = 0;
                    return;
                }
                //charged?
                a.calculatedCharge = 1;
                // When the charge is free or already +1, a two-bond centre with both bonds double
                // is accepted as a cation with no hydrogens. Any other bond count falls through to
                // the error.
                if (a.chargeNotSet || charge == 1) {
                    if (bondCount == 2) {
                        atom.setValenceError(false);
                        a.calculatedCharge = 1;
                        a.calculatedImplicitHCount = 0;
                        return;
                    }
                    //not 2 = error
                    break;
                }
                //accept neutral N with two double bonded oxygens
                if (bondCount == 2 && atom.getLigand(0).getAtno() == 8 && atom.getLigand(1).getAtno() == 8 && radical == 0 && charge == 0) {
                    // The computed nH is 0 here, since the charge and radical count are both zero.
                    atom.setValenceError(false);
                    a.calculatedCharge = 0;
                    a.calculatedImplicitHCount = nH;
                    return;
                }
                break;
            case SP2:
                // Any aromatic bond sends the atom to one of three strategies: rules chosen by the
                // molecule property "ValenceCheck" set to "N", keeping the current values when
                // aromaticity is local, or a ring electron count.
                if (bonds[4] > 0) { //aromatic: at least 1 bond
                    //here we have an aromatic nitrogen
                    MoleculeGraph m = atom.getParent();
                    if (m != null && m instanceof Molecule && "N".equals(((Molecule) m).getPropertyObject("ValenceCheck"))) {
                        // With a count below 7, the existing H count is kept when it is 0 or 1 and
                        // reset to 0 when it is larger.
                        if (electronCountInBonds < 7) {
                            a.calculatedCharge = charge;
                            if (prevHc > 1) {
                                prevHc = 0;
                            }
                            a.calculatedImplicitHCount = prevHc;
                            atom.setValenceError(false);
                        } else if (bonds[4] == 2 && bonds[2] == 1) { //=M
                            // Two aromatic bonds and one double bond are accepted only for a
                            // neutral, non-radical atom, and only when the options allow
                            // traditional nitrogens.
                            a.calculatedCharge = 0;
                            a.calculatedImplicitHCount = 0;
                            if (charge != 0 || radical != 0 || !options.isTraditionalNitrogensAllowed()) {
                                atom.setValenceError(true);
                            } else {
                                atom.setValenceError(false);
                            }
                        } else if (bonds[4] == 2 && bonds[1] == 1) { //single
                            a.calculatedCharge = charge;
                            if (prevHc > 1) {
                                prevHc = 0;
                            }
                            a.calculatedImplicitHCount = prevHc;
                            atom.setValenceError(false);
                        } else {
                            atom.setValenceError(true);
                        }
                    } else if (options.isLocalAromatic()) {
                        // keep the current H count and charge
                        a.calculatedImplicitHCount = atom.getImplicitHcount();
                        // The local-aromatic option leaves the atom's H count and charge unchanged
                        // and leaves the error flag untouched.
                        a.calculatedCharge = atom.getCharge();
                    } else {
                        checkAromaticNitrogen(a, bonds, electronCountInBonds, options);
                    }
                    return;
                }
                //here we know: no aromatic bonds; not triple..
                nH = 3;
                // Non-aromatic SP2 uses a trivalent base: H = 3 + charge - radicals - half count.
                // For example, an imine nitrogen with a count of 6 gets 3 - 3 = 0.
                nH += charge;
                nH -= radical;
                nH -= electronCountInBonds / 2;
                // A neutral atom that comes out at -2 and has a double bond to O or S is accepted
                // with 0 hydrogens. For example, a count of 10 gives 3 - 5 = -2, which is reset to
                // 0.
                if (nH == -2 && charge == 0 && radical == 0 && hasDoubleBondedOxigen(atom)) {
                    //free nitro/nitroso etc.
                    nH = 0;
                }
                a.calculatedImplicitHCount = nH;
                a.calculatedCharge = charge;
                return;

            case SP3:
                //>N
                nH = 3;
                nH += charge;
                nH -= radical;
                nH -= electronCountInBonds / 2;

                // A +1 charge the user did not set is dropped when it would leave one hydrogen.
                // For example, a count of 6 with charge 1 gives 3 + 1 - 3 = 1, which becomes
                // neutral with no hydrogens.
                if (nH == 1 && a.chargeNotSet && charge == 1) {
                    a.calculatedImplicitHCount = 0;
                    a.calculatedCharge = 0;
                    atom.setValenceError(false);
                    return;
                }
                // A deficit of one on an atom with a free charge is fixed by making it +1. For
                // example, a neutral count of 8 gives 3 - 4 = -1, which becomes a cation with no
                // hydrogens. Other deficits fall back to a positive previous H count, or else to
                // an error.
                if (nH < 0) {
                    //an other chance: charge it if not set explicitly
                    if (a.chargeNotSet && nH == -1) {
                        a.calculatedImplicitHCount = 0;
                        a.calculatedCharge = 1;
                        atom.setValenceError(false);
                        return;
                    }
                    if (prevHc > 0) {
                        a.calculatedImplicitHCount = prevHc;
                        a.calculatedCharge = charge;
                        atom.setValenceError(false);
                        return;
                    }
                    break;
                }
                atom.setValenceError(false);
                a.calculatedImplicitHCount = nH;
                a.calculatedCharge = charge;
                return;

            case SP3D:
                // Nitrogen itself is rejected in SP3D and SP3D2; the heavier members use base 5.
                // For example, a neutral count of 8 gives 5 - 4 = 1 hydrogen, and results from 0
                // to 5 are accepted.
                if (atom.getAtno() == 7) {
                    //non metal N
                    atom.setValenceError(true);
                    return;
                }
                if (electronCountInBonds <= 10) {
                    nH = 5 - electronCountInBonds / 2 - radical + charge;
                    if (nH < 0 && prevHc > 0) {
                        nH = prevHc;
                    }
                    if (nH >= 0 && nH < 6) {
                        a.calculatedCharge = charge;
                        a.calculatedImplicitHCount = nH;
                        atom.setValenceError(false);
                        return;
                    }
                    break;
                }
                break;
            case SP3D2:
                if (atom.getAtno() == 7) {
                    //non metal N
                    atom.setValenceError(true);
                    return;
                }
                // Only a neutral, non-radical atom with a count of 14 passes SP3D2, and its
                // computed H count stays at the default 0.
                if (electronCountInBonds == 14) {
                    if (radical == 0 && charge == 0) {
                        atom.setValenceError(false);
                        return;
                    }
                }
                break;
            case NONE:
                atom.setValenceError(checkOxStates(a, atom, charge, radical));
                return;
            case INVALID:
                break;
        }
        // Shared error exit for every branch above that ends with break.
        atom.setValenceError(true);
    }

    /**
     * Returns true when any double bond leads to oxygen (8) or sulfur (16); null bond slots are
     * skipped.
     */
    private static boolean hasDoubleBondedOxigen(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond mb = atom.getBond(i);
            if (mb == null) {
                continue;
            }
            if (mb.getType() == 2) {
                int atno = mb.getOtherAtom(atom).getAtno();
                if (atno == 8 || atno == 16) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts the delocalized electrons on the smallest aromatic ring through the atom and maps
     * that total to its distance from the next 4n+2 value. The base H count follows from that
     * distance and is then reduced by bonding beyond the aromatic contribution. If no ring is
     * found, or when a fused ring atom is present and the atom has fewer than two hydrogens, the
     * current values are kept and the atom is accepted.
     */
    private static void checkAromaticNitrogen(AtomClass a, int[] bonds, int electronCountInBonds, ValenceCheckOptions options) {
        MolAtom atom = a.ma;
        List<MolAtom> ring = getSmallestAromaticRing(atom);
        int nH = 0;
        int charge = atom.getCharge();
        // if a ring atom has an outgoing aromatic bond, the original H count is kept
        // unless the atom has at least 2 implicit H-s
        if (ring != null && (!leaveOriginalHCount(ring) || atom.getImplicitHcount() >= 2)) {
            // The ring list starts with this atom, and the summing helper skips index 0, so only
            // the other ring members contribute.
            int eletronCountInRing = getDelocalizedElectronCount(ring);
            // Replaces the total with the gap to the first 4n+2 above it, for n from 0 to 3. For
            // example, 5 gives 6 - 5 = 1, 4 gives 2 and 6 gives 10 - 6 = 4. A total of 14 or more
            // matches no n and stays as it is.
            for (int i = 0; i < 4; i++) {
                if (4 * i + 2 - eletronCountInRing > 0) {
                    eletronCountInRing = 4 * i + 2 - eletronCountInRing;
                    break;
                }
            }

            // A gap of 1, as with five one-electron carbons in a six-ring, gives a base of 0. A
            // gap of 2, as with four carbons in a five-ring, gives a base of 1. Any other gap
            // gives 0.
            if (eletronCountInRing == 1) {
                //radical or positive charge
                nH = 0;
                // With a double bond and a count of 10, the base becomes 2 - charge, but only if
                // traditional nitrogens are allowed and the atom is neutral or +1 without
                // radicals; otherwise it is an error with zero hydrogens.
                if (electronCountInBonds == 10 && bonds[2] != 0) {
                    nH = 2 - charge;
                    if (options.isTraditionalNitrogensAllowed()) {
                        if ((charge == 0 || charge == 1) && atom.getRadicalCount() == 0) {
                            //accepted
                        } else {
                            a.calculatedImplicitHCount = 0;
                            a.calculatedCharge = charge;
                            atom.setValenceError(true);
                            return;
                        }
                    } else {
                        a.calculatedImplicitHCount = 0;
                        a.calculatedCharge = charge;
                        atom.setValenceError(true);
                        return;
                    }
                }
            } else if (eletronCountInRing == 2) {
                // charged or filled (2 electron)
                nH = 1;
            } else {
                nH = 0;
            }
            // The aromatic part of the bonding count defaults to 6. It is 4 when implicit H plus
            // single bonds minus charge equals 1, and with three aromatic bonds it is 5 for a
            // cation and 3 otherwise.
            int electronCountInAromaticBonds = 6;
            if (atom.getImplicitHcount() + bonds[1] - charge == 1) {
                electronCountInAromaticBonds -= 2;

            } else if (bonds[4] == 3) { //three aromatic bonds
                if (charge == 1) {
                    electronCountInAromaticBonds--;
                } else {
                    electronCountInAromaticBonds -= 3;
                }
            }
            // Bonding beyond the aromatic part uses up hydrogens. Then the charge adds and
            // radicals subtract, and a result above 2 is rejected.
            nH -= (electronCountInBonds - electronCountInAromaticBonds) / 2;
            nH += charge;
            nH -= atom.getRadicalCount();
            a.calculatedCharge = atom.getCharge();
            a.calculatedImplicitHCount = nH;
            if (nH > 2) {
                atom.setValenceError(true);
                return;
            }
            atom.setValenceError(false);
            return;
        }
        //not in aromatics here
        a.calculatedImplicitHCount = atom.getImplicitHcount();
        a.calculatedCharge = charge;
        atom.setValenceError(false);
        return;
    }

    /**
     * Sums getDelocElectronCount over ring positions 1 to size-1, leaving out the atom at position
     * 0 whose count is being decided.
     */
    private static int getDelocalizedElectronCount(List<MolAtom> ringAtoms) {
        int result = 0;
        for (int i = 1; i < ringAtoms.size(); i++) {
            result += getDelocElectronCount(ringAtoms.get(i), ringAtoms);
        }
        return result;
    }

    /**
     * Gives the electrons a ring member adds to the aromatic count, judged by element and charge.
     * A carbon returns at its first double bond, or at its first aromatic bond to an atom off this
     * ring. Otherwise its charge decides.
     */
    private static int getDelocElectronCount(MolAtom atom, List<MolAtom> ring) {
        MolBond mb;
        int charge = atom.getCharge();
        switch (atom.getAtno()) {
            case 6:
                for (int j = 0; j < atom.getBondCount(); j++) {
                    mb = atom.getBond(j);
                    if (mb != null) {
                        if (mb.getType() == 2) {
                            MolAtom other = mb.getOtherAtom(atom);
                            if (other != null) {
                                if (other.getAtno() == 6) {
                                    return 1;
                                }
                                // A double bond to N, S or P counts as 1 when that partner lies on
                                // a ring of up to 7 atoms built from bonds matching mask 7, and as
                                // 0 otherwise. A double bond to any other non-carbon atom counts
                                // as 0.
                                if (other.getAtno() == 7 || other.getAtno() == 16 || other.getAtno() == 15) {
                                    if (getRingWithBondType(other, 7, 7) == null) {
                                        return 0; //exocyclic
                                    } else {
                                        return 1; //endocyclic
                                    }
                                }
                                return 0;
                            }
                        } else if (mb.getType() == 4) {
                            // An aromatic bond to an atom outside this ring marks a fusion atom,
                            // which adds 1.
                            MolAtom other = mb.getOtherAtom(atom);
                            if (other != null && !ring.contains(other)) {
                                return 1; //biring atoms belong to both ring the electron is shared
                            }
                        }
                    }

                }
                // Carbons with no deciding bond add 1 when neutral, 0 as cations, and a
                // nitrogen-like count as anions.
                if (charge == -1) {
                    return getNitrogenLikeDelocalizedElectronCount(atom);
                } else if (charge == 1) {
                    return 0;
                }
                return 1;
            case 7:
            case 15:
                // A nitrogen or phosphorus anion adds 2 when it has no H or exactly two real
                // bonds, and 1 otherwise. A neutral one uses the nitrogen-like rule, and any other
                // charge adds 1.
                if (charge == -1) {
                    if (atom.getImplicitHcount() == 0 || atom.getRealBondCount() == 2) {
                        return 2;
                    }
                    return 1;
                } else if (charge == 0) {
                    return getNitrogenLikeDelocalizedElectronCount(atom);
                }
                return 1;
            case 8:
            case 16:
            case 34:
            case 52:
            case 84:
                // Chalcogens add a lone pair of 2 unless they are +1, when they follow the
                // nitrogen-like rule.
                if (charge == 1) {
                    return getNitrogenLikeDelocalizedElectronCount(atom);
                }
                return 2;

            default:
                return 1;
        }
    }

    private static int getNitrogenLikeDelocalizedElectronCount(MolAtom atom) {
        int result = 0;
        // Gives 1 for a pyridine-like atom: no single radical, an H count other than 1, and at
        // most two real bonds or a double bond to O/S. Anything else gives 2, as for an NH that
        // gives up its lone pair.
        if (atom.getRadicalCount() != 1 && atom.getImplicitHcount() != 1 && (atom.getRealBondCount() <= 2 || hasDoubleBondedOxigen(atom))) {
            result = 1;
        } else {
            result = 2;
        }
        return result;
    }

    /**
     * True if any ring atom carries more than two aromatic bonds, as a fused ring atom would.
     */
    private static boolean leaveOriginalHCount(List<MolAtom> ring) {
        for (int i = 0; i < ring.size(); i++) {
            if (hasOutgoingAromaticBond(ring.get(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasOutgoingAromaticBond(MolAtom ma) {
        int numberOfAromaticBonds = 0;
        for (int i = 0; i < ma.getBondCount(); i++) {
            if (ma.getBond(i) != null && ma.getBond(i).getType() == 4) {
                numberOfAromaticBonds++;
            }
        }
        if (numberOfAromaticBonds > 2) {
            //ring is bi atom.
            return true;
        }
        return false;
    }

    /**
     * Searches aromatic bonds, matching type code 4 as a bit mask, for rings of up to 10 atoms.
     */
    private static List<MolAtom> getSmallestAromaticRing(MolAtom atom) {
        return getRingWithBondType(atom, 4, 10 /* largest ring searched */);
    }

    /**
     * Breadth-first search over simple paths that start at the atom; the first path whose last
     * element is the atom again is the smallest ring. It needs the atom to have at least one bond
     * matching the mask, because remove(0) on an empty queue throws IndexOutOfBoundsException, and
     * both callers meet that need.
     */
    private static List<MolAtom> getRingWithBondType(MolAtom atom, int type, int maxLength) {
        ArrayList<ArrayList<MolAtom>> paths = new ArrayList<>();
        ArrayList<MolAtom> first = new ArrayList<>();
        first.add(atom);
        paths.addAll(extendPathsFrom(first, type));
        ArrayList<MolAtom> currentPath = paths.remove(0);
        // The queue holds paths in order of non-decreasing length, so once a path longer than
        // maxLength comes out, no ring within the limit remains and null is returned.
        while (currentPath.get(currentPath.size() - 1) != atom) {
            if (paths.size() == 0 || currentPath.size() > maxLength) {
                return null;
            }
            paths.addAll(extendPathsFrom(currentPath, type));
            currentPath = paths.remove(0);
        }
        // Drops the repeated start atom so that each ring atom appears once, with the start atom
        // at index 0.
        currentPath.remove(currentPath.size() - 1);
        return currentPath;
    }

    private static Collection<? extends ArrayList<MolAtom>> extendPathsFrom(ArrayList<MolAtom> firstPath, int type) {
        ArrayList<ArrayList<MolAtom>> result = new ArrayList<>();
        MolAtom sourceAtom = firstPath.get(firstPath.size() - 1);
        for (MolAtom ma : sourceAtom.ligands()) {
            // Allows unvisited ligands and a return to the start atom. Paths of length 2 may not
            // return, which stops a single bond being walked back as a two-atom ring.
            if (!firstPath.contains(ma) || (firstPath.size() != 2 && ma == firstPath.get(0))) {
                MolBond mb = sourceAtom.getBondTo(ma);
                // The type is a bit mask, so a mask of 7 accepts any bond type code that shares a
                // bit with 7.
                if (mb != null && (mb.getType() & type) != 0) {
                    ArrayList<MolAtom> path = new ArrayList<>(firstPath);
                    path.add(ma);
                    result.add(path);
                }
            }
        }
        return result;
    }

    /**
     * Refines the carbon-family state for pnictogens. Nitrogen with a double bond to oxygen and a
     * count of 10 becomes SP2, but only the first double bond is examined. Heavier members are
     * promoted to SP3D or SP3D2 to reflect expanded valence, and antimony that remains NONE
     * becomes SP3.
     */
    private static HybridisationState getNitrogenFamilyHybridisationState(MolAtom atom, int electronCountInBonds, int[] bonds) {
        HybridisationState result = getCarbonFamilyHybridisationState(atom, electronCountInBonds, bonds);

        if (atom.getAtno() == 7) { //nitrogen has no expanded octet
            for (int i = 0; i < atom.getBondCount(); i++) {
                if (atom.getBond(i).getType() == 2) {
                    if (atom.getLigand(i).getAtno() == 8) {
                        if (electronCountInBonds == 10) {
                            result = HybridisationState.SP2;
                        }
                        break;
                    }
                }
            }
        } else { //second and over
            // Because && binds tighter than ||, this reads (count 8 and charge below 1) or more
            // than three implicit H. A +1 atom with four H is kept in its current state.
            if (electronCountInBonds == 8 && atom.getCharge() < 1 || atom.getImplicitHcount() > 3) {
                if (atom.getImplicitHcount() == 4 && atom.getCharge() == 1) {
                    //ammonium-like ion is kept
                } else {
                    result = HybridisationState.SP3D;
                }
            } else if (electronCountInBonds == 12 && atom.getCharge() < 1) {
                result = HybridisationState.SP3D2;
            }
            if (result == HybridisationState.NONE && atom.getAtno() == 51) /* antimony */ {
                result = HybridisationState.SP3;
            }
        }
        return result;
    }

    /**
     * Applies the tetravalent base 4 - |charge| - radicals - half count. The SP2 and SP branches
     * accept only listed bond layouts, and SP3D, SP3D2 and NONE fall back to the oxidation-state
     * tables. The nH computed before the switch is the value the SP2 and SP branches start from.
     */
    private static void checkCarbonFamily(AtomClass a) {
        MolAtom atom = a.ma;
        int electronCountInBonds = getBondingElectronCount(atom);
        int charge = atom.getCharge();
        int radical = atom.getRadicalCount();
        int[] bonds = getBonds(atom);
        HybridisationState hState = getCarbonFamilyHybridisationState(atom, electronCountInBonds, bonds);
        int bondCount = atom.getRealBondCount();
        int nH = 4;
        nH -= Math.abs(charge);
        nH -= radical;

        nH -= electronCountInBonds / 2;
        switch (hState) {
            // Example: a neutral carbon with a count of 6 gets 4 - 3 = 1 hydrogen; negative
            // results are rejected. Lead keeps two fewer hydrogens when at least two are computed.
            case SP3:
                nH = 4;
                nH -= charge < 0 ? -charge : charge;
                nH -= radical;
                nH -= electronCountInBonds / 2;
                if (nH < 0) {
                    atom.setValenceError(true);
                    return;
                }
                if (atom.getAtno() == 82 /* Pb */&& nH >= 2) {
                    nH -= 2;
                }
                atom.setValenceError(false);
                a.calculatedImplicitHCount = nH;
                a.calculatedCharge = charge;
                return;
            case SP2:
                // One double bond gives a neutral atom with the base count. For example, a count
                // of 6 gives 4 - 3 = 1 hydrogen.
                if (bonds[2] == 1) {
                    a.calculatedCharge = 0;
                    a.calculatedImplicitHCount = nH;
                    atom.setValenceError(false);
                    return;
                }
                // With two bonds, a charge of ±1 keeps the existing H count. A single plus an
                // aromatic bond, or a triple plus an aromatic bond, costs one more hydrogen, and
                // the result must lie between 0 and 2.
                if (bondCount == 2) {
                    a.calculatedCharge = charge;
                    if (charge == 1 || charge == -1) {
                        nH = atom.getImplicitHcount();
                    }
                    if (bonds[1] == 1 && bonds[4] == 1)
                    {
                        nH--;
                    } else if (bonds[BondType.TRIPLE.ordinal()] == 1 && bonds[BondType.AROMATIC.ordinal()] == 1) {
                        nH--;
                    }
                    if (nH < 0 || nH > 2) {
                        atom.setValenceError(true);
                        return;

                    }
                    atom.setValenceError(false);
                    a.calculatedImplicitHCount = nH;
                    a.calculatedCharge = charge;
                    return;
                }
                if (bondCount == 3) {
                    // Three bonds with a count of 7 to 10, or 6 on an anion, pass only with a
                    // charge between -1 and 1 and no radical. Neutral atoms get 0 hydrogens, and
                    // charged ones get the base count.
                    if ((electronCountInBonds == 6 && charge == -1) || (electronCountInBonds >= 7 && electronCountInBonds <= 10)) {
                        if (charge * charge > 1 || radical != 0) {
                            atom.setValenceError(true);
                            return;
                        }
                        if (charge != 0) {
                            a.calculatedImplicitHCount = nH;
                        } else {
                            a.calculatedImplicitHCount = 0;
                        }

                        a.calculatedCharge = charge;
                        atom.setValenceError(false);
                        return;
                    }
                    // One single and two aromatic bonds are valid only as a cation.
                    if (bonds[4] == 2 && bonds[1] == 1) {
                        //one single and two aromatic bonds
                        if (charge == 1) {
                            a.calculatedCharge = 1;
                            a.calculatedImplicitHCount = nH;
                            atom.setValenceError(false);
                            return;
                        } else {
                            atom.setValenceError(true);
                            return;
                        }

                    } else if (bonds[4] == 3 && charge == 1) {
                        //three aromatic bonds
                        a.calculatedImplicitHCount = 0;
                        // Three aromatic bonds on a cation pass with no hydrogens.
                        a.calculatedCharge = charge;
                        atom.setValenceError(false);
                        return;

                    } else if (bonds[9] == 1) {
                        // This path is taken when exactly one bond has type code 9.
                        a.calculatedCharge = 0;
                        a.calculatedImplicitHCount = nH;
                        atom.setValenceError(false);
                        return;
                    }
                } else if (bondCount == 4) {
                    // Four bonds in SP2 are allowed only for a non-radical cation, with H = 5 -
                    // half count.
                    if (charge == 1 && radical == 0) {
                        a.calculatedCharge = 1;
                        a.calculatedImplicitHCount = 5 - electronCountInBonds / 2;
                        atom.setValenceError(false);
                        return;
                    } else {
                        atom.setValenceError(true);
                        return;
                    }
                }
                //carbene:
                if (bondCount == 1) {
                    nH = 3;
                    nH += charge;
                    nH -= radical;
                    nH -= electronCountInBonds / 2;
                    a.calculatedCharge = charge;
                    a.calculatedImplicitHCount = nH;
                    atom.setValenceError(false);
                } else {
                    atom.setValenceError(true);
                }
                return;
            case SP:
                // A terminal SP atom needs its one bond to be a triple bond, and a base result
                // outside 0 to 1 is rejected. Lead with exactly 2 is accepted, but its computed H
                // count stays 0.
                if (bondCount == 1) {
                    if (bonds[3] != 1) {
                        //triple not exists.
                        atom.setValenceError(true);
                        return;
                    }
                    if (nH < 0 || nH > 1) {
                        atom.setValenceError(true);
                        if (nH == 2 && atom.getAtno() == 82 /* Pb */) {
                            atom.setValenceError(false);
                        }
                        return;
                    }
                    atom.setValenceError(false);
                    a.calculatedImplicitHCount = nH;
                    a.calculatedCharge = charge;
                    return;
                }
                // Two bonds with a count of 8 and no charge or radical fit two double bonds, or
                // one single and one triple, and are accepted with no hydrogens.
                if (bondCount == 2 && electronCountInBonds == 8 && radical == 0 && charge == 0) {
                    a.calculatedCharge = 0;
                    a.calculatedImplicitHCount = 0;
                    atom.setValenceError(false);
                    return;
                }
                atom.setValenceError(true);
                return;
            case SP3D:
            case SP3D2:
            case NONE:
                // For a count above 8, an implicit H count of exactly 2 is reset on the atom
                // before the oxidation-state test reads it.
                if (electronCountInBonds > 8 && atom.getImplicitHcount() == 2) {
                    atom.setImplicitHcount(0);
                }
                atom.setValenceError(checkOxStates(a, atom, charge, radical));
                return;
        }
        //not known case
        atom.setValenceError(true);
        return;
    }

    /**
     * Returns true (an error) unless charge + implicit H + radicals equals one of the element's
     * listed oxidation states. On a match, the unchanged charge and H count are stored as the
     * result.
     */
    private static boolean checkOxStates(AtomClass a, MolAtom atom, int charge, int radical) {
        int atNo = atom.getAtno();
        int impH = atom.getImplicitHcount();
        int oxState = (charge + impH + radical);

        for (int i = 0; i < MolAtom.numoxstatesOf(atNo); i++) {
            if (oxState == MolAtom.oxstateOf(atNo, i)) {
                a.calculatedCharge = charge;
                a.calculatedImplicitHCount = impH;
                return false;
            }
        }
        return true;
    }

    /**
     * Starts from SP3 and reads the bond-type counts. One double without a triple, or any aromatic
     * bond, gives SP2. Two doubles give SP when no single or triple bond is present, otherwise
     * NONE. One triple gives SP unless there are at least two singles or any double, which gives
     * NONE.
     */
    private static HybridisationState getCarbonFamilyHybridisationState(MolAtom atom, int electronCountInBonds, int[] bonds) {
        HybridisationState result = HybridisationState.SP3;
        if ((bonds[2] == 1 && bonds[3] == 0)
                || bonds[4] > 0) //aromatic
        {
            result = HybridisationState.SP2;
        } else if (bonds[2] == 2) {
            if (bonds[1] == 0 && bonds[3] == 0) {
                result = HybridisationState.SP;
            } else {
                result = HybridisationState.NONE; //ambiguous
            }
        } else if (bonds[3] == 1) {
            if (bonds[1] >= 2 || bonds[2] != 0) //could be special atoms
            {
                result = HybridisationState.NONE;
            } else {
                result = HybridisationState.SP;
            }
        }
        // A non-aromatic bond-order sum of 5 or 6 overrides the choice above. For example, one
        // single and two double bonds sum to 1 + 4 = 5, which gives SP3D.
        if (bonds[1] + (2 * bonds[2]) + (3 * bonds[3]) == 5 /* SP3D */) {
            result = HybridisationState.SP3D;
        }
        if (bonds[1] + (2 * bonds[2]) + (3 * bonds[3]) == 6 /* SP3D2 */) {
            result = HybridisationState.SP3D2;
        }
        // Unbonded atoms from tin (50) upwards end as NONE and are judged by oxidation states.
        if (electronCountInBonds == 0) {
            //unbonded atoms from atomic number 50 are checked by their oxidation states
            if (atom.getAtno() >= 50)
            {
                result = HybridisationState.NONE;
            }
        }
        return result;
    }

    /**
     * @param a atomclass for the atom
     */
    private static void checkBoronFamily(AtomClass a) {
        MolAtom atom = a.ma;
        int electronCountInBonds = getBondingElectronCount(atom);
        int charge = atom.getCharge();
        int radical = atom.getRadicalCount();
        // The boron-family state comes only from the real bond count and the bonding count; bond
        // types are not examined.
        HybridisationState hState = getBoronFamilyHybridisationState(atom, electronCountInBonds);
        switch (hState) {
            case SP:
                if (radical != 0) {
                    atom.setValenceError(true);
                    return;
                }
                // A count of 8 in SP makes the atom an anion when allowed, so H = -1 - charge -
                // radicals is 0. With some other fixed charge the result can go negative, and
                // check then flags it.
                if (electronCountInBonds == 8) {
                    if (charge == -1 || a.chargeNotSet) {
                        a.calculatedCharge = -1;
                        charge = -1;
                    }
                    a.calculatedImplicitHCount = -1 - charge - radical;
                    atom.setValenceError(false);
                    return;
                }
                // A count of 6 is accepted only for a neutral atom, with no hydrogens.
                if (electronCountInBonds == 6) {
                    if (charge != 0) {
                        atom.setValenceError(true);
                        return;
                    }
                    a.calculatedImplicitHCount = 0;
                    atom.setValenceError(false);
                    return;
                }
                atom.setValenceError(true);
                return;
            case SP2:
                // Trivalent base: for example, an unbonded neutral boron gets 3 hydrogens, and a
                // count of 2 gets 2. The computed charge is left at 0 here.
                int implHnum = 3 - (electronCountInBonds / 2) - radical - charge;
                a.calculatedImplicitHCount = implHnum;
                // Aluminium (13) with one real bond does not get the two hydrogens the formula
                // gives.
                if (atom.getAtno() == 13 && atom.getRealBondCount() == 1 && implHnum == 2) {
                    a.calculatedImplicitHCount = 0;
                }
                int radCharge = (radical + (charge > 0 ? charge : -charge));
                // More than three units of charge plus radicals, or more than four hydrogens, are
                // rejected.
                if (radCharge > 3 || a.calculatedImplicitHCount > 4) {
                    atom.setValenceError(true);
                    return;
                }
                atom.setValenceError(false);
                return;
            case SP3:
                // Four real bonds are accepted only with a count of 8 and no radical, as an anion
                // when the charge is -1 or free.
                if (electronCountInBonds == 8) {
                    if (radical == 0) {
                        if (charge == -1 || a.chargeNotSet) {
                            a.calculatedCharge = -1;
                            a.calculatedImplicitHCount = 0;
                            atom.setValenceError(false);
                            return;
                        } else {
                            atom.setValenceError(true);
                            return;
                        }
                    } else {
                        atom.setValenceError(true);
                        return;
                    }
                } else {
                    atom.setValenceError(true);
                    return;
                }
            case NONE:
                atom.setValenceError(checkOxStates(a, atom, charge, radical));
                return;
            case INVALID:
                atom.setValenceError(true);
                return;
            case SP3D:
            case SP3D2:
        }
        atom.setValenceError(true);
        return;
    }

    /**
     * Chooses the state from the real bond count and the bonding count. With no bonds, boron is
     * SP2 and heavier members are NONE. Three bonds give SP2 and four give SP3. Counts above four
     * stay INVALID.
     */
    private static HybridisationState getBoronFamilyHybridisationState(MolAtom atom, int electronCountInBonds) {
        HybridisationState result = HybridisationState.INVALID;
        int bondCount = atom.getRealBondCount();
        if (bondCount == 0 && electronCountInBonds == 0) {
            if (atom.getAtno() == 5) {
                result = HybridisationState.SP2; // B
            } else {
                result = HybridisationState.NONE;
            }

        } else if (bondCount == 1) {
            // A single bond with a count of 6 is taken as SP.
            if (electronCountInBonds == 6) {
                //#
                result = HybridisationState.SP;
            } else {
                //=
                result = HybridisationState.SP2;
            }
        } else if (bondCount == 2) {
            // With two bonds, a count of 6 gives SP2, a count of 8 gives SP, higher counts are
            // INVALID and lower counts give SP2.
            if (electronCountInBonds == 6) {
                //= -
                result = HybridisationState.SP2;
            } else if (electronCountInBonds == 8) {
                result = HybridisationState.SP;
            } else if (electronCountInBonds > 8) {
                result = HybridisationState.INVALID;
            } else {
                result = HybridisationState.SP2;
            }
        } else if (bondCount == 3) {
            result = HybridisationState.SP2;
        } else if (bondCount == 4) {
            result = HybridisationState.SP3;
        }
        return result;
    }

    /**
     * Accepts only four layouts, none with hydrogens: an unbonded dication, a neutral atom with a
     * count of 4, an unbonded neutral atom, and an unbonded neutral diradical.
     */
    private static void checkAlkaliEarthMetal(AtomClass a) {
        MolAtom atom = a.ma;
        int electronCountInBonds = getBondingElectronCount(atom);
        int charge = atom.getCharge();
        int radical = atom.getRadicalCount();
        if (electronCountInBonds == 0 && charge == 2 && radical == 0) {
            a.calculatedCharge = 2;
            a.calculatedImplicitHCount = 0;
            atom.setValenceError(false);
            return;
        }
        if (electronCountInBonds == 4 && charge == 0 && radical == 0) {
            a.calculatedCharge = 0;
            a.calculatedImplicitHCount = 0;
            atom.setValenceError(false);
            return;
        }
        if (electronCountInBonds == 0 && charge == 0 && radical == 0) {
            a.calculatedCharge = 0;
            a.calculatedImplicitHCount = 0;
            atom.setValenceError(false);
            return;
        }
        if (electronCountInBonds == 0 && charge == 0 && radical == 2) {
            a.calculatedCharge = 0;
            a.calculatedImplicitHCount = 0;
            atom.setValenceError(false);
            return;
        }
        atom.setValenceError(true);
    }

    /**
     * Accepts, with no hydrogens, an unbonded cation, an unbonded neutral atom, a hydride anion
     * (hydrogen only), a neutral atom with a count of 2, and an unbonded neutral radical. The last
     * two of the unbonded cases leave the computed values at zero.
     */
    private static void checkAlkaliMetal(AtomClass a) {
        MolAtom atom = a.ma;
        int charge = atom.getCharge();
        int radical = atom.getRadicalCount();
        int electronCountInBonds = getBondingElectronCount(atom);
        if (electronCountInBonds == 0 && charge == 1 && radical == 0) {
            a.calculatedCharge = 1;
            a.calculatedImplicitHCount = 0;
            atom.setValenceError(false);
            return;
        }
        if (electronCountInBonds == 0 && charge == 0 && radical == 0) {
            // Unbonded neutral hydrogen becomes H+ when its charge is free; with a fixed charge,
            // which is 0 on this path, it is flagged.
            if (atom.getAtno() == 1 /* hydrogen: could ionize to H+*/) {
                if (a.chargeNotSet) {
                    a.calculatedCharge = 1;
                } else if (charge != 1) {
                    atom.setValenceError(true);
                    return;
                }
            } else {
                a.calculatedCharge = 0;
            }
            a.calculatedImplicitHCount = 0;
            atom.setValenceError(false);
            return;
        }
        if (electronCountInBonds == 0 && charge == -1 && atom.getAtno() == 1) {
            atom.setValenceError(false);
            return;
        }
        if (electronCountInBonds == 2 && charge == 0 && radical == 0) {
            a.calculatedCharge = 0;
            a.calculatedImplicitHCount = 0;
            atom.setValenceError(false);
            return;
        }
        if (electronCountInBonds == 0 && radical == 1 && charge == 0) {
            atom.setValenceError(false);
            return;
        }
        atom.setValenceError(true);
    }

    /**
     * Every checker uses this count and halves it wherever it needs the sum of bond orders.
     */
    private static int getBondingElectronCount(MolAtom atom) {
        return atom.twicesumbonds(true, false);
    }

    /**
     * Builds a histogram of the bond types indexed by type code, in slots 0 to 14, and leaves out
     * bonds to atoms with atomic number 130.
     */
    private static int[] getBonds(MolAtom ma) {
        int[] result = new int[15];
        int bondC = ma.getBondCount();
        MolBond mb;
        for (int i = 0; i < bondC; i++) {
            mb = ma.getBond(i);
            if (mb.getOtherAtom(ma).getAtno() == 130) {
                continue;
            }
            result[mb.getType()]++;
        }
        return result;
    }

    /**
     * Checks a superatom atom's valence value.
     *
     * @param sgroupAtom The atom being checked.
     */
    public static void checkSgroupAtom(SgroupAtom sgroupAtom) {
        // Counts the ligands outside the sgroup and flags the superatom when they outnumber its
        // bound attachment atoms; for example, 2 outside ligands with 1 attachment atom is an
        // error.
        SuperatomSgroup sgroup = sgroupAtom.getSgroup();
        MolAtom[] attach = sgroup.getBoundAttachAtoms();
        int connections = 0;
        for (int j = 0; j < sgroupAtom.getBondCount(); j++) {
            MolAtom aa = sgroupAtom.getLigand(j);
            if (!sgroup.contains(aa)) {
                connections++;
            }
        }
        sgroupAtom.setValenceError(attach.length < connections);
    }

    /**
     * Checks the valence restrictions and sets the implicit H count of an atom
     * in a molecule graph.
     */
    public void checkValence(MolAtom a) {
        // An atom with no parent is always checked with the global-aromatic defaults. Inside a
        // graph, it is checked only when checking is enabled, and only the local-aromatic setting
        // of the graph's options is passed on.
        MoleculeGraph m = a.getParent();
        if (m == null) {
            ValenceCheck.check(a);
        } else if (m.isValenceCheckEnabled()) {
            ValenceCheckOptions options = m.getValenceCheckOptions();
            ValenceCheck.check(a, options.isLocalAromatic());
        }
    }

    /**
     * Checks the valence restrictions and sets the implicit H count of the
     * atoms in a molecule graph.
     */
    public void checkValence(MoleculeGraph m) {
        if (m.isValenceCheckEnabled()) {
            // Goes through every atom of the graph union and calls each atom's own valenceCheck.
            MoleculeGraph mg = m.getGraphUnion();
            for (int i = 0; i < mg.getAtomCount(); i++) {
                MolAtom a = mg.getAtom(i);
                a.valenceCheck();
            }
        }
    }
}
