/*
 * Computes a molecule's refractivity by adding one increment per atom, where each heavy atom's
 * increment also covers the hydrogens it carries implicitly. calcAtomicRefrac first caches the
 * atom array, connection table and bond table of the molecule given to setMolecule, then visits
 * the atoms in index order. For each atom, setFragmentId sorts its neighbours by element and bond
 * type into counters and packs them into a weighted code. getIncrement looks that code up per
 * element and connection count, and getHidrogenIncrement picks hydrogen values from the carbon's
 * formal oxidation number. The counters, hybridState, fragmentId, actualAtom and alphaKeto fields
 * are scratch state rewritten for every atom.
 */
package beldetia.calculations;

import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
* Calculates the refractivity of a molecule as the sum of atomic
* refractivity increments.
*/
public class Refractivity {
    // per atom: atom index, own increment, increment of attached hydrogens
    private double[][]  aRefInc;
    /**
     * Atom count cached by initAtomicRefrac; calcAtomicRefrac visits indexes 0 to MOLATOMS-1.
     */
    private int          MOLATOMS;

    /* counters */
    private int hCounter;
    /**
     * Carbon neighbour tallies filled by setAtomTypeCounter for the current atom: rCounter counts
     * carbons on a single or triple bond that report no aromatic bond, dbCCounter carbons on a
     * double bond, arRCounter carbons on a type-4 bond, and Ar single- or triple-bonded carbons
     * that do report an aromatic bond.
     */
    private int rCounter;
    /**
     * Neighbours other than H and C on any bond type except 3 or 4; those on type-4 bonds are
     * split between arXCounter and arSingleBond by connection count and charge, and triple-bonded
     * ones go to xTripBond.
     */
    private int xCounter;
    private int dbCCounter;
    private int arRCounter;
    private int arXCounter;
    private int arSingleBond;
    private int Ar;
    private int xTripBond;

    /**
     * Total connection count of the current atom, explicit neighbours plus implicit hydrogens,
     * e.g. 4 for a CH3 carbon and 3 for a carbon with one double bond; getHalogenIncrement
     * overwrites it with the neighbouring carbon's count.
     */
    private int  hybridState;
    /**
     * Weighted code of the neighbour tallies built by setFragmentId and used as the switch key in
     * getIncrement.
     */
    private int  fragmentId;
    /**
     * Index of the atom being processed; setAtomTypeCounter uses it as the other end of each bond
     * it looks up, so it must be set before setFragmentId runs.
     */
    private int  actualAtom;

    /**
     * Side result of isAlphaKeto and isAlphaCarbon, each of which resets it to false on entry; the
     * Oxygen branch of getIncrement reads it right after calling isAlphaKeto.
     */
    boolean alphaKeto;

    private Molecule mol;
    private MolAtom[] atomArray;
    /**
     * ctab[i] lists the indexes of atom i's explicitly bonded neighbours, so ctab[i].length is its
     * explicit connection count; btab turns an atom pair into the bond index passed to
     * mol.getBond.
     */
    protected int[][] ctab;
    protected BondTable btab;

    /**
     * Sum from the last calcAtomicRefrac, 0.0 until one has run.
     */
    private double AtomicRefrac;
    /**
     * Set during calcAtomicRefrac when an explicit hydrogen has more than one neighbour; only
     * setMolecule clears it.
     */
    boolean hValenceError;
    public boolean criticalError;

    // Pauling elektronegativity values in order of:
    // 0-Hydrogen; 1-Carbon; 2-Nitrogen; 3-Oxygen; 4-Fluor;
    // 5-Chlorine; 6-Bromine; 7-Iodine; 8-Sulphur; 9-Selenium;
    // 10-Phosphorus
    final double [] EN = new double[]{2.1,2.5,3.0,3.5,4.0,3.0,2.8,2.5,2.5,2.4,2.1};

    /**
     * No molecule is set here, so setMolecule must be called before calcAtomicRefrac.
     */
    public Refractivity(){
        alphaKeto  = false;
    }

    /**
     * Resets both error flags for the new molecule: the critical flag is computed at once from
     * valences, while hValenceError can only be raised later by calcAtomicRefrac. Tables and
     * increments cached for an earlier molecule remain until calcAtomicRefrac rebuilds them.
     */
    public void setMolecule(Molecule m){
        mol = m;
        setCriticalErrorFlag();
        hValenceError = false;
    }

    public Molecule getMolecule(){
        return mol;
    }

    /**
    * Checks if the molecule has to be handled as "critical".
    * If it returns true, the result will probably not be reliable. It is
    * intended to be evaluated to identify those cases when the input molecule had
    * a structural error. <br>
    * The flag is set when the molecule is passed to setMolecule.
    * @return true if the molecule has to be handled as "critical"
    *         (i.e. some atom has too high valence)
    */
    public boolean getCriticalErrorFlag(){
        return criticalError;
    }

    /**
     * Only atoms that report hasValenceError are checked, and the first one over its limit sets
     * the flag and ends the scan. Limits are: hydrogen above 1, atomic numbers up to 10 above 4,
     * heavier elements above 8; e.g. a flagged carbon with valence 5 is critical, a flagged
     * sulphur with valence 6 is not.
     */
    protected void setCriticalErrorFlag(){
        criticalError = false;
        int n = mol.getAtomCount();
        for( int i = 0; i < n; i++){
            MolAtom a = mol.getAtom(i);
            if( a.hasValenceError()){
                int vc = a.getValence();
                int pc = a.getAtno();
                if( ((pc == 1) && (vc > 1 )) ||
                    ((pc <= 10) && (vc > 4 )) ||
                    ((pc > 10) && (vc > 8 )) ){
                    criticalError = true;
                    return;
                }
            }
        }
    }

    /**
    * Returns the atom index, the atom's own increment and the increment of
    * its hydrogens for the given atom.
    * @param atom the index of the atom
    */
    public double[] getAtomRefracIncrement(int atom){
        // Hands out the stored row itself, not a copy, so a caller writing to it changes aRefInc;
        // rows are filled by calcAtomicRefrac, and aRefInc is null before its first run.
        return aRefInc[atom];
    }

    /**
     * Re-reads every per-molecule table on each calculation, so a molecule set since the last run
     * is picked up; the new aRefInc rows start as zeros.
     */
    private void initAtomicRefrac() {
        MOLATOMS = mol.getAtomCount();
        aRefInc = new double[MOLATOMS][3];
        atomArray = mol.getAtomArray();
        ctab = mol.getCtab();
        btab = mol.getBondTable();
    }

    /**
     * Returns the atom's own increment plus that of its hydrogens and records both in aRefInc. The
     * hydrogen count is taken from hCounter as setFragmentId left it, so setFragmentId must run
     * before the hydrogen step below.
     */
    private double getAtomicRefracInc(final int atom){
        int nb;
        int n;
        int pc ;
        int hs;
        int impH;

        double hInc = 0.0d;
        double dInc = 0.0d;
        actualAtom  = atom;
        aRefInc[atom][0] = atom;
        aRefInc[atom][2] = 0d;

        // Fills the counters, hybridState and fragmentId that getIncrement switches on; actualAtom
        // has just been set, which setAtomTypeCounter relies on.
        setFragmentId(atom);
        pc = atomArray[atom].getAtno();
        dInc = getIncrement(pc);
        aRefInc[atom][1] = dInc;
        // An explicit hydrogen gets 0.0 from getIncrement and instead takes the hydrogen increment
        // of its first neighbour, with the neighbour's total connection count standing in for
        // hybridState. E.g. an explicit H on a CH3 carbon passes hs = 4 and pc = 6, selecting the
        // carbon hydrogen tables.
        if (pc == 1){
            nb = ctab[atom][0];
            n = ctab[nb].length;
            impH = atomArray[nb].getImplicitHcount();
            hs = n + impH;
            pc = atomArray[nb].getAtno();
            hInc = getHidrogenIncrement(nb,hs,pc);
            // For an explicit hydrogen the own-increment column holds the hydrogen value, and hInc
            // carries it into the returned sum.
            aRefInc[atom][1] = hInc;
            // Only the first neighbour is used even when there are more; the flag records that
            // case.
            if(ctab[atom].length>1)
                hValenceError = true;
        }
        // For a heavy atom hCounter holds implicit hydrogens plus hydrogen neighbours;
        // getExplicitHcount is taken off and the rest are charged here. hybridState is whatever
        // getIncrement left, which for halogens is the neighbouring carbon's count. E.g. CH4
        // without explicit hydrogens: 4 times 0.8447 adds 3.3788 to the carbon's 2.968.
        if(hCounter != 0){
            hCounter -= atomArray[actualAtom].getExplicitHcount();
            hInc = (hCounter * (getHidrogenIncrement(actualAtom,hybridState,pc)));
            // Column 2 was zeroed above, so atoms without remaining hydrogens keep 0 there.
            if(hCounter != 0) aRefInc[atom][2] = hInc;
        }
        return dInc + hInc;
   }

   /**
    * Every counter is reset first because they are fields shared by all atoms; hCounter starts
    * from the implicit hydrogens and setAtomTypeCounter adds explicit hydrogen neighbours.
    */
   private void setFragmentId(final int atom){
        int n = ctab[atom].length;
        int nb;
        xTripBond = 0;
        Ar = 0;
        arSingleBond = 0;
        arXCounter = 0;
        arRCounter = 0;
        dbCCounter = 0;
        xCounter = 0;
        rCounter = 0;
        hCounter = atomArray[atom].getImplicitHcount();
        hybridState = n + hCounter;
        for(int i = 0; i < n; i ++ ){
            nb = ctab[atom][i];
            setAtomTypeCounter(nb);
        }
        // Main tallies are weighted by powers of 6, Ar by 50 and xTripBond by 150. E.g. a benzene
        // CH with one hydrogen and two type-4 carbon neighbours gives 1 + 2*1296 = 2593, which the
        // Carbon hybridState 3 table maps to 3.4491; an ethane CH3 gives 3 + 6 = 9, mapped to
        // 2.968.
        fragmentId = hCounter * 1 + rCounter * 6 + xCounter * 36 + dbCCounter * 216 +
                          arRCounter * 1296 + arXCounter * 7776 + arSingleBond * 46656 +
                          Ar * 50 + xTripBond * 150;
   }

   // Cases without a matching value fall through to the next table.
   private double getIncrement(final int keyAtom){
        // keyAtom is the atomic number; Carbon, Nitrogen and Oxygen also branch on hybridState,
        // the other elements on fragmentId alone. An unmatched Carbon, Nitrogen or Oxygen lookup
        // runs on through the later tables until the Selenium switch, which returns for every
        // fragmentId, so those elements never reach the final default.
        switch(keyAtom){

        case 6: /***** Carbon *****/
        switch (hybridState){

        case 4:
            switch(fragmentId){
                case 4: return 2.968;
                case 9: return 2.968;
                case 14: return 2.9116;
                case 19: return 2.8028;
                case 24: return 2.6205;
                case 39: return 3.015;
                case 44: return 2.9244;
                case 49: return 2.504;
                case 53: return 2.968;
                case 54: return 2.303;
                case 58: return 2.9116;
                case 63: return 2.8028;
                case 68: return 2.6205;
                case 74: return 2.6329;
                case 79: return 2.377;
                case 84: return 2.3006;
                case 88: return 2.9244;
                case 93: return 2.504;
                case 98: return 2.303;
                case 102: return 2.9116;
                case 107: return 2.8028;
                case 109: return 2.559;
                case 114: return 2.9627;
                case 123: return 2.377;
                case 128: return 2.3006;
                case 137: return 2.504;
                case 142: return 2.504;
                case 144: return 2.3038;
                case 151: return 2.8028;
                case 158: return 2.9627;
                case 172: return 2.3006;
                case 200: return 2.6205;
            }

        // E.g. a formaldehyde carbon has two implicit hydrogens and a double-bonded oxygen counted
        // in xCounter: hybridState 3, fragmentId 2 + 36 = 38, giving 3.2001.
        case 3:
            switch(fragmentId){
                case 38: return 3.2001;
                case 43: return 4.019;
                case 48: return 3.9031;
                case 73: return 3.6005;
                case 78: return 3.4986;
                case 87: return 4.77;
                case 92: return 3.9964;
                case 108: return 3.4997;
                case 122: return 3.9964;
                case 136: return 3.9964;
                case 218: return 3.2001;
                case 223: return 4.2654;
                case 228: return 3.9392;
                case 238: return 3.9392;
                case 253: return 3.6005;
                case 258: return 4.487;
                case 267: return 4.2654;
                case 272: return 3.9392;
                case 284: return 3.2001;
                case 302: return 4.487;
                case 2593: return 3.4491;
                case 2598: return 3.8821;
                case 2628: return 3.7593;
                case 2642: return 3.8821;
                case 3888: return 3.8821;
                case 9073: return 2.5009;
                case 9078: return 2.5;
                case 9108: return 3.0627;
                case 9122: return 2.5;
                case 10368: return 2.5;
                case 15553: return 2.5009;
                case 15558: return 2.5009;
                case 15588: return 2.6632;
                case 16848: return 3.0627;
                case 47953: return 3.4671;
                case 47958: return 3.6842;
                case 47988: return 2.9372;
                case 48002: return 3.6842;
                case 49248: return 3.6842;
                case 54433: return 2.7784;
                case 54438: return 2.6267;
                case 54468: return 2.5;
                case 55728: return 2.6267;
                case 62208: return 2.6267;
                case 93313: return 2.5009;
                case 94608: return 2.6267;
            }

        case 2:
            switch(fragmentId){
                case 7: return 3.4825;
                case 12: return 4.2817;
                case 48: return 3.9556;
                case 72: return 3.4986;
                case 151: return 3.4825;
                case 156: return 3.4986;
                case 186: return 3.9556;
                case 200: return 3.4825;
                case 432: return 4.2817;
            }
        }

        case 7: /******** Nitrogen ********/
        switch(hybridState){

        case 4:
            switch(fragmentId){
                case 54: return 3.5;
            }

        case 3:
            // A three-connected nitrogen matching the alpha-keto pattern always returns from this
            // block: 4.2808 for fragmentId 57 (one hydrogen, one Ar-type carbon, one other carbon,
            // 1 + 50 + 6), otherwise 2.5.
            if(isAlphaKeto(actualAtom)){
                switch(fragmentId){
                    case 57: return 4.2808;
                    default: return 2.5;
                }
            }
            switch(fragmentId){
                case 8: return 2.6221;
                case 13: return 2.5;
                case 18: return 2.898;
                case 38: return 3.6841;
                case 48: return 2.5;
                case 52: return 3.6841;
                case 57: return 4.2808;
                case 62: return 3.6189;
                case 78: return 3.0009;
                case 87: return 4.2063;
                case 101: return 2.7956;
                case 106: return 2.7956;
                case 108: return 4.0184;
                case 122: return 4.0184;
                case 150: return 2.7956;
                case 258: return 4.7142;
                case 2593: return 2.7956;
                case 2598: return 2.7956;
                case 2628:
                    // fragmentId 2628 is two type-4 carbons plus one heteroatom on another bond
                    // type (2*1296 + 36); a type-2 bond to an oxygen selects 4.0184.
                    if(ispyridineOxide(actualAtom)) return 4.0184;
                    return 4.2063;
                case 3888: return 4.2063;
                case 9073: return 2.7956;
                case 9122: return 2.7956;
                case 15553: return 2.7956;
            }

        case 2:
        case 1:
            // Two- and one-connected nitrogens with the alpha-keto pattern take 2.5 before the
            // table is consulted.
            if(isAlphaKeto(actualAtom)) return 2.5;
            switch(fragmentId){
                case 6: return 2.7;
                case 12: return 2.7;
                case 42: return 2.7;
                case 72: return 4.7142;
                case 86: return 4.7142;
                case 222: return 2.7;
                case 252: return 2.7;
                case 266: return 4.7142;
                case 2592: return 4.2063;
                case 9072: return 4.2063;
                case 15552: return 4.2063;
                case 47952: return 4.2063;
                case 54432: return 2.7;
            }
        }

        case 8: /******** Oxygen ********/
        switch(hybridState){

        case 2:
            switch(fragmentId){
                case 2: return 2.1;
                // isAlphaKeto is called here for its effect on alphaKeto, read on the next line.
                // fragmentId 7 is one hydrogen and one single-bonded carbon: a carboxylic OH,
                // whose carbon carries C=O, gives 1.4778, an alcohol OH gives 1.7646.
                case 7:
                    isAlphaKeto(actualAtom);
                    if(alphaKeto) return 1.4778;
                    return 1.7646;
                case 12:
                    // fragmentId 12 is two single-bonded carbons, e.g. an ether oxygen; an ester
                    // oxygen next to the C=O takes 1.3502 instead of 1.6191.
                    if(isAlphaKeto(actualAtom)) return 1.3502;
                    return 1.6191;
                case 37: return 1.7646;
                case 42: return 1.3502;
                case 51: return 1.7646;
                case 56: return 1.3502;
                case 72: return 1.3502;
                case 86: return 1.3502;
                case 100: return 1.3502;
                case 2592: return 1.3502;
                case 9072: return 1.3502;
                case 15552: return 1.3502;
            }

        case 1:
            switch(fragmentId){
                case 36:
                    // fragmentId 36 with one connection is an oxygen whose only neighbour is a
                    // heteroatom on a bond of type other than 3 or 4; isNitroTypeOxigen then
                    // decides between the two values.
                    if(isNitroTypeOxigen(actualAtom)) return 1.945;
                    return 1.4429;
                case 216: return 1.4429;
            }
        }

        case 34: /******** Selenium *******/
        switch(fragmentId){
        case 23: return 11.1366;
        default: return 13.1149;
        }

        case 16: /******** Sulphur: S ********/

        // Sulphur and Phosphorus ignore hybridState and return on every fragmentId through their
        // defaults.
        switch(fragmentId){
        case 6: return 9.4338;
        case 7: return 7.8916;
        case 12: return 7.7935;
        case 36: return 9.4338;
        case 42: return 7.7935;
        case 48: return 7.7223;
        case 51:
        case 56: return 7.7935;
        case 84: return 5.7558;
        case 92: return 7.7223;
        case 100: return 7.7935;
        case 114: return 5.7558;
        case 122: return 7.7223;
        case 128: return 5.7558;
        case 136: return 7.7223;
        case 144: return 5.7558;
        case 158: return 5.7558;
        case 172: return 5.7558;
        case 216: return 9.4338;
        case 2592: return 5.7558;
        case 9072: return 5.7558;
        case 15552: return 5.7558;
        default: return 5.7558;
        }

        case 15: /******** Phosphorus *******/

        switch(fragmentId){
        case 18: return 10.0101;
        case 54: return 5.5306;
        case 108: return 6.836;
        case 114: return 5.2806;
        case 144: return 5.5152;
        default: return 5.2;
        }

        // Halogens read actualAtom rather than keyAtom, and getHalogenIncrement overwrites
        // hybridState as it works.
        case 17: return getHalogenIncrement(actualAtom); /******** Chlorine *******/

        case 35: return getHalogenIncrement(actualAtom); /******** Bromine *******/

        case 9: return getHalogenIncrement(actualAtom); /******** Fluorine *******/

        case 53: return getHalogenIncrement(actualAtom); /******** Iodine *******/

        // Explicit hydrogens get 0.0 here; getAtomicRefracInc supplies their value through
        // getHidrogenIncrement.
        case 1: return 0.0;

        // Any element not listed adds no own increment, only the hydrogen increment for its
        // hydrogens.
        default:
                return 0.0;
        }
   }

    /**
     * Returns the increment of a halogen atom (Bromine, Chlorine, Fluorine, Iodine)
     * based on the formal oxidation number and the hybrid state of its neighbour.
     */
    private double getHalogenIncrement(int atom){
        int pc = atomArray[atom].getAtno();

        int nb, oxnumber = 0;

        // non-carbon neighbour: fixed values; no neighbour: oxidation number stays 0
        try{
            // When the halogen has no neighbour this index throws; the catch leaves oxnumber 0 and
            // hybridState as setFragmentId set it.
            nb = ctab[atom][0];
            if( atomArray[ctab[atom][0]].getAtno() != 6 ){
                switch(pc){
                    case 53: return 13.3408;
                    case 35: return 8.7352;
                    case 17: return 6.1363;
                    case 9: return 1.5013;
                }
            }
            // The neighbouring carbon's total connection count replaces hybridState and selects
            // the row below; the field keeps this value after return.
            hybridState = ctab[nb].length + atomArray[nb].getImplicitHcount();
            // Counts the carbon's bonds to more electronegative atoms, which includes this halogen
            // except iodine, whose EN equals carbon's. E.g. CH3Cl gives 1 with hybridState 4, so
            // 5.6156; CH2Cl2 gives 2 and 6.1022; CH3I gives 0 and 13.9462.
            oxnumber = getFormalOxidationNumber(nb,EN[1]);
        }catch(ArrayIndexOutOfBoundsException e){};

        // An unmatched hybridState runs on into the next oxidation number's tables, and the case 4
        // block and final default return 0.0 for anything left. E.g. chlorine on a triple-bonded
        // carbon has oxidation number 1 and hybridState 2, matches nothing until case 4, and takes
        // 6.1363.
        switch (oxnumber){
            case 0:
                switch(pc){
                    case 53: // Iodine
                        return 13.9462;
                    case 35: // Bromine
                        return 8.5991;
                    case 17: // Chorine
                        return 5.6156;
                    case 9: // Fluorine
                        return 0.8725;
                }

            case 1:
                switch (hybridState){
                    case 4:
                        switch(pc){
                            case 53: // Iodine
                                return 13.9462;
                            case 35: // Bromine
                                return 8.5991;
                            case 17: // Chlorine
                                return 5.6156;
                            case 9: // Fluorine
                                return 0.8725;
                        }
                    case 3:
                        switch(pc){
                            case 53: // Iodine
                                return 12.9918;
                            case 35: // Bromine
                                return 8.2065;
                            case 17: // Chlorine
                                return 5.3885;
                            case 9: // Fluorine
                                return 0.8001;
                        }
                    case 1:
                        switch(pc){
                            case 53: // Iodine
                                return 13.3408;
                            case 35: // Bromine
                                return 8.7352;
                            case 17: // Chorine
                                return 6.1363;
                            case 9: // Fluorine
                                return 1.5013;
                        }
                }

            case 2:
                switch (hybridState){
                    case 4:
                        switch(pc){
                            case 53: // Iodine
                                return 14.0792;
                            case 35: // Bromine
                                return 8.9188;
                            case 17: // Chlorine
                                return 6.1022;
                            case 9: // Fluorine
                                return 1.1837;
                        }
                    case 3:
                        switch(pc){
                            case 53: // Iodine
                                return 13.3408;
                            case 35: // Bromine
                                return 8.7352;
                            case 17: // Chorine
                                return 6.1363;
                            case 9: // Fluorine
                                return 1.5013;
                        }
                    }

            case 3:
                switch (hybridState){
                    case 4:
                        switch(pc){
                            case 53: // Iodine
                                return 14.073;
                            case 35: // Bromine
                                return 8.8006;
                            case 17: // Chorine
                                return 5.9921;
                            case 9: // Fluorine
                                return 1.1573;
                        }
                    case 3:
                        switch(pc){
                            case 53: // Iodine
                                return 13.3408;
                            case 35: // Bromine
                                return 8.7352;
                            case 17: // Chorine
                                return 6.1363;
                            case 9: // Fluorine
                                return 1.5013;
                        }
                    }

            case 4:
                switch(hybridState){
                    case 2:
                    case 3:
                    case 4:
                        switch(pc){
                            case 53: // Iodine
                                return 13.3408;
                            case 35: // Bromine
                                return 8.7352;
                            case 17: // Chorine
                                return 6.1363;
                            case 9: // Fluorine
                                return 1.5013;
                            default:
                                return 0.0;
                        }
                }
            default:
                return 0.0;
        }
    }

   /**
    * Parameters shadow the fields of the same names; callers pass the heavy atom carrying the
    * hydrogen, its connection count and its atomic number. Only carbon is differentiated; every
    * other element returns 0.8.
    */
   private double getHidrogenIncrement(final int actualAtom,final int hybridState,final int keyAtom){

        switch(keyAtom){

        case 6: /**********Carbon **********/

            // A carbon single-bonded to a carbon that has a multiple bond to an atom heavier than
            // carbon, e.g. the CH3 of acetone, takes 0.8188 before any other test.
            if(isAlphaCarbon(actualAtom)) return 0.8188;
            // The oxidation number relative to carbon picks the table; an unmatched hybridState
            // runs on into the next oxidation number, and case 3 returns 0.8 for anything outside
            // 2 to 4.
            int oxnumber = getFormalOxidationNumber(actualAtom,EN[1]);
            switch (oxnumber){

                case 0:
                switch (hybridState){
                    case 2:
                        return 0.8005;
                    case 3:
                        return 0.8939;
                    case 4:
                        {
                            // For a saturated carbon with oxidation number 0, the count of
                            // heavier-than-carbon atoms two bonds away decides; 3 or more give
                            // 0.7701. E.g. the CH3 of ethanol reaches the oxygen through its CH2:
                            // one such atom, 0.9217.
                            int xAtoms = this.getBetaXAtoms(actualAtom);
                            switch (xAtoms){
                                case 0: return 0.8447;
                                case 1: return 0.9217;
                                case 2: return 0.9769;
                                case 3: return 0.7701;
                            }
                        return 0.7701;
                        }
                }

                case 1:
                switch (hybridState){
                    case 3:
                        return 0.8005;
                    case 4:
                        return 0.8939;
                }
                case 2:
                switch (hybridState){
                    case 3:
                        return 0.832;
                    case 4:
                        return 0.8005;
                }
                case 3:
                switch (hybridState){
                    case 2:
                    case 3:
                    case 4:
                        return 0.832;
                    default:
                        return 0.8;
                }
                default:
                    return 0.8;
                }

        case 7:
        case 16:
        case 8:
        default: return 0.8;

        }
   }

    /**
     * Follows every neighbour-of-neighbour path and skips only the path back to the start atom, so
     * an atom reached through two neighbours counts twice. Only atomic numbers above 6 count, so
     * hydrogens and carbons never do.
     */
    private int getBetaXAtoms(int atom){
        int nb, nnb;
        int xAtom = 0;
        int pc;
        for(int i = 0; i < ctab[atom].length; i++){
            nb = ctab[atom][i];
            for(int j=0; j < ctab[nb].length; j++){
                nnb = ctab[nb][j];
                if(nnb != atom){
                    pc = atomArray[nnb].getAtno();
                    if( pc  > 6 ) xAtom ++;
                }
            }
        }
        return xAtom;
    }

    /**
     * Looks at each carbon neighbour on a type-1 bond and at that neighbour's bonds of higher
     * type, skipping partners isPyrroleN accepts; the first such partner heavier than carbon makes
     * it true. alphaKeto turns true as soon as any such bond is seen, even when its partner is
     * carbon and the method returns false, as for a benzyl carbon.
     */
    private boolean isAlphaCarbon(final int atom){
        int nb, nnb;
        int pc;
        int bondOrder;
        alphaKeto = false;
        for(int i = 0; i < ctab[atom].length; i++){
            nb = ctab[atom][i];
            pc = atomArray[nb].getAtno();
            bondOrder = mol.getBond(btab.getBondIndex(atom,nb)).getType();
            if((pc==6) & (bondOrder==1)){
               for(int j=0; j < ctab[nb].length; j++){
                  nnb = ctab[nb][j];
                  bondOrder = mol.getBond(btab.getBondIndex(nb,nnb)).getType();
                  if((bondOrder > 1) && !isPyrroleN(nnb) ){
                      alphaKeto = true;
                      pc = atomArray[nnb].getAtno();
                      if( pc > 6 ) return true;
                  }
              }
           }
        }
        return false;
    }

    /**
     * Only atoms reporting an aromatic bond can return true. A nitrogen is true with three
     * connections unless its charge is +1, or with two connections and charge -1; every other
     * nitrogen is false. Any other non-carbon atom with an aromatic bond, e.g. the sulphur of
     * thiophene, is true.
     */
    private boolean isPyrroleN(final int atom){
        int pn=0;
        int pc;
        int implicitH;
        double charge;

        if(isArA(atom)){
            pc = atomArray[atom].getAtno();
            if(pc==7){
                implicitH = atomArray[atom].getImplicitHcount();
                charge = atomArray[atom].getCharge();
                if((ctab[atom].length + implicitH == 2) && charge == 0){ // Pyridine like N
                    return false;
                }
                else if(ctab[atom].length + implicitH == 3){ // Pyrrole like N
                    if(charge == 1)return false; // like in purine ring
                    else return true;
                } else if((ctab[atom].length + implicitH == 2) && charge == -1){ // imidazole amid anion
                    return true;
                }
                else if(ispyridineOxide(atom)) return false;
            }else if (pc != 6) return true;
        }
        return false;
    }

    private boolean isArA(final int atom){
        if(atomArray[atom].hasAromaticBond()) return true;
        return false;
    }

    /**
     * True when some single-bonded neighbour of the atom has a double bond to oxygen or sulphur,
     * e.g. the nitrogen of an amide or the OH oxygen of a carboxylic acid; alphaKeto is set to the
     * same result.
     */
    private boolean isAlphaKeto(final int atom){
        int nb, nnb;
        int bondOrder;
        int pc;
        alphaKeto = false;
        for(int i = 0; i < ctab[atom].length; i++){
            nb = ctab[atom][i];
            pc = atomArray[nb].getAtno();
            bondOrder = mol.getBond(btab.getBondIndex(atom,nb)).getType();
            if(bondOrder==1){
                for(int j=0; j < ctab[nb].length; j++){
                    nnb = ctab[nb][j];
                    pc = atomArray[nnb].getAtno();
                    if((pc == 8) || (pc==16) ){
                        bondOrder = mol.getBond(btab.getBondIndex(nb,nnb)).getType();
                        if(bondOrder==2){
                            alphaKeto = true;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean isNitroTypeOxigen(final int atom){
        int nb, nnb;
        int pc ;
        int  bondOrder;
        int oCount = 0;

        // Only the first neighbour is examined; callers reach this from fragmentId 36, where that
        // neighbour exists.
        nb = ctab[atom][0];
        pc = atomArray[nb].getAtno();
        if(pc==7){
        // count the oxygens bonded to the N with a bond order above 1
            for(int i = 0; i < ctab[nb].length; i++){
                nnb = ctab[nb][i];
                bondOrder = mol.getBond(btab.getBondIndex(nb,nnb)).getType();
                if(bondOrder>1){
                    pc = atomArray[nnb].getAtno();
                    if(pc==8){
                        oCount ++;
                    }
                }
            }
        // an aromatic N needs one such oxygen, any other N needs two
            if(atomArray[nb].hasAromaticBond()){
                if(oCount==1) return true;
            }else{
                if(oCount==2) return true;
            }
        }
        return false;
    }

    /**
     * Sums over neighbours more electronegative than en: each bond adds its type, except type-4
     * bonds, where a two-connected nitrogen or a nitrogen with a double-bonded oxygen adds 2, a
     * three-connected nitrogen 1, other nitrogens nothing and other elements 1. Both callers pass
     * carbon's value. E.g. acetone's carbonyl carbon gives 2, acetic acid's carboxyl carbon 2 + 1
     * = 3.
     */
    private int getFormalOxidationNumber(final int atom, double en){
        final int atom1 = atom;
        int nb;
        int oxsum = 0;
        int bondOrder = 0;
        int implicitH;
        double pc;

        for(int i = 0; i < ctab[atom1].length; i++){
            nb = ctab[atom1][i];
            double elene = getEN(nb);
            boolean pyridineType = false;
            if(elene > en){
                bondOrder = mol.getBond(btab.getBondIndex(atom1,nb)).getType();
                if(bondOrder==4){
                    pc = atomArray[nb].getAtno();
                    if(pc==7.0){
                        implicitH = atomArray[nb].getImplicitHcount();
                        if(ispyridineOxide(nb))pyridineType = true;
                        if((ctab[nb].length + implicitH == 2)||pyridineType) oxsum+= 2;
                        else if((ctab[nb].length + implicitH == 3)) oxsum+= 1;
                    }
                    else if (pc != 7.0) oxsum += 1;
                }else if(bondOrder != 4) oxsum += bondOrder;
            }
        }
        // The cap keeps the result within the oxidation-number cases 0 to 4 that the callers'
        // tables handle.
        if(oxsum > 4)oxsum = 4;
        return oxsum;
    }

    /**
     * True when the atom has an oxygen neighbour on a type-2 bond, whatever the atom's own
     * element.
     */
    private boolean ispyridineOxide(final int atom){
        int nb;
        int pc;
        int bondOrder;
        for(int i = 0; i < ctab[atom].length; i++){
            nb = ctab[atom][i];
            pc = atomArray[nb].getAtno();
            if(pc==8){
                nb = ctab[atom][i];
                bondOrder = mol.getBond(btab.getBondIndex(atom,nb)).getType();
                if(bondOrder==2){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Elements outside the table get carbon's value; since getFormalOxidationNumber needs a
     * strictly greater EN, they, like iodine and sulphur with carbon's 2.5, never count for a
     * carbon.
     */
    private double getEN(int atom){
        int pc = atomArray[atom].getAtno();
        switch(pc){
           case 1: return EN[0]; /* Hidrogen */
           case 6: return EN[1]; /* Carbon */
           case 7: return EN[2]; /* Nitrogen */
           case 8: return EN[3]; /* Oxigen */
           case 9: return EN[4]; /* Fluorine */
           case 17: return EN[5]; /* Chlorine */
           case 35: return EN[6]; /* Bromine */
           case 53: return EN[7]; /* Iodine */
           case 16: return EN[8]; /* Sulphur */
           case 34: return EN[9]; /* Selenium */
           case 15: return EN[10]; /* Phosphorus */
        }
        return EN[1];
    }

    private boolean isCharged(final int atom){
        double charge = atomArray[atom].getCharge();
        if(charge!=0) return true;
        return false;
    }

    /**
     * Classifies one neighbour of actualAtom, looking up the bond between the two, so actualAtom
     * must already be the centre atom; every element other than H and C is treated as a
     * heteroatom.
     */
    private void setAtomTypeCounter(final int atom){
        final int atom1 = actualAtom;
        int bondorder;
        int implicitH;
        int pc = atomArray[atom].getAtno();
        switch(pc){
           case 1:  hCounter++; break; /* Hidrogen */
           case 6: /* Carbon */
                bondorder = mol.getBond(btab.getBondIndex(atom1,atom)).getType();
                // A single- or triple-bonded carbon with an aromatic bond goes to Ar, e.g. the
                // ring carbon seen from a toluene methyl, giving 3 + 50 = 53 and 2.968 for that
                // methyl.
                if(bondorder == 4) {
                    arRCounter++;
                }else if(bondorder == 2) {
                    dbCCounter++;
                }else{
                    if(atomArray[atom].hasAromaticBond()) Ar++;
                    else rCounter++;
                }
                break;

           default: // Nitrogen Oxigen Fluorine Chlorine Bromine Iodine Sulphur Selenium Phosphorus
                bondorder = mol.getBond(btab.getBondIndex(atom1,atom)).getType();
                // On a type-4 bond, three connections go to arSingleBond; two connections go to
                // arXCounter for a neutral nitrogen, arSingleBond for another neutral element or
                // charge -1, and no tally for any other charge; other counts go to arXCounter.
                // E.g. pyridine's C2: 1 + 1296 + 7776 = 9073, giving 2.5009.
                if(bondorder == 4) {
                    implicitH = atomArray[atom].getImplicitHcount();
                    if(ctab[atom].length + implicitH == 3) arSingleBond++;
                    else if(ctab[atom].length + implicitH == 2){
                        double charge = atomArray[atom].getCharge();
                        if(charge == 0){
                            if(pc==7) arXCounter++;
                            else arSingleBond++;
                        }else if(charge == -1){
                            arSingleBond++;
                        }
                    }else arXCounter++;
                }else if(bondorder == 3) {
                    xTripBond ++;
                } else{
                    xCounter ++;
                }
                break;
        }
    }

     /**
      * Returns the cached sum without recalculating; 0.0 if calcAtomicRefrac has not run.
      */
     public double getRefractivity(){
        return AtomicRefrac;
     }

     /**
     * Calculates the refractivity value of the specified molecule giving
     * the result after summing the contributions of all atoms.
     * @return the calculated refractivity value
     */
    public double calcAtomicRefrac(){
        // Must come first: it allocates aRefInc and caches the tables every per-atom step reads.
        initAtomicRefrac();
        // Reset so repeated calls on the same object do not accumulate.
        AtomicRefrac = 0.0d;
        // Each index adds its own increment plus that of its hydrogens; explicit hydrogens add
        // theirs on their own index.
        for( int i = 0; i < MOLATOMS; i++ ){
            AtomicRefrac += getAtomicRefracInc(i);
        }
        return AtomicRefrac;
    }

    /**
    *Returns whether or not an explicit Hydrogen atom is connected
    * with more than one atom during the calculations
    */
    public boolean getHValenceError(){
        // Meaningful only after calcAtomicRefrac, which sets it; setMolecule clears it.
        return hValenceError;
    }
}
