package beldetia.calculations.training.logp;

import beldetia.calculations.pka.Ionizer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class LogPUtil {

    /**
     * Fields count charged atoms by how they are bonded. They start at zero and only ever grow,
     * and only inside processAtom.
     */
    protected final static class IonicDescriptor {
        int araAnion_N = 0;
        int aliAnion_N = 0;
        int araKation = 0;
        int aliKation = 0;
        int aliAnion_CO = 0;
        int aliAnion_O = 0;
        int aliAnion_S = 0;
        int aliAnion_C = 0;

        int aliAnion_XOOO = 0;

        /**
         * Counts charged atoms into the buckets in one pass when the object is built. The ionizer
         * must already hold results for m, because its getCarboxy is looked up by atom index.
         */
        protected IonicDescriptor(Molecule m, Ionizer ionizer) {

            processMolecule(m, ionizer);

        }

        private void processMolecule(Molecule m, Ionizer ionizer) {


            for (int i = 0; i < m.getAtomCount(); i++) {

                processAtom(m, i, ionizer);

            }
        }

        private void processAtom(Molecule m, int atom, Ionizer ionizer) {

            int[] ids = getAtomID(m, atom);

            //primer heteroatomok, ionos eseten megfeleloen csoportositva
            int pc = m.getAtom(atom).getAtno();
            int charge = m.getAtom(atom).getCharge();


            // The ionic buckets are keyed on the pair (slot count, neighbour code) from getAtomID.
            // This block covers charged nitrogens with 1 or 2 slots.
            if ((pc == 7 && (ids[0] == 1 || ids[0] == 2)) && charge != 0) {

                switch (ids[1]) {

                    case 2592: //c(-N)co 
                        araAnion_N++;
                        break;
                    case 12: //c(=N)co -> R-C(=X(Y%NH2Y(%Y))NH2)CO; (Y=expliciten szerepelhet H is, X expliciten szerepelhet O is)
                        aliAnion_N++;
                        break;
                    case 200: //nc(n)c
                        aliKation++;
                        break;
                    // These three codes are matched on purpose and counted nowhere, so they do not
                    // fall into the default branch.
                    case 72: //arnC(-C)a -> azolion expliciten Nel, kimarad a Hsp3 (dbN+1, egyébként ThO Kation és c_anion_h)
                        break;

                    case 156: //oCn(ao)a -> azolion expliciten Oel, kimarad a Hsp3 (dbO+1)
                        break;

                    case 36: //arnC(-N)a  -> azolion expliciten Nele, kimarad a Hsp3 (dbN-1, egyébként ThO Kation és c_anion_h)
                        break;

                    // Codes not listed are decided by the ionizer's value for this atom: 400 means
                    // cation, anything else means anion.
                    default:
                        if (ionizer.getCarboxy(atom) == 400) {
                            aliKation++; //nem tartalmazza a parity átkategorizálásokat!
                        } else {
                            aliAnion_N++;
                        }
                        break;

                }
            }

            if (pc == 7 && charge != 0 && ids[0] == 3) { // +- Kation

                switch (ids[1]) {

                    case 2598: //[c](-N)ca -> pirillium
                        araKation++;
                        break;
                    case 2593: //[c](-n)an -> imidazol
                        araKation++;
                        break;
                    case 223: // [n]a(a)a -> amidin ionoslap
                        aliKation++;
                        break;

                    case 228: // [X]co(n)n -> guanidin ionoslap, illetve NH3+ benzolos kationosok, aromás C-n kötéssel
                        aliKation++;
                        break;
                    case 9078: //[I]aa -> jóddal  aromás 
                        araKation++;
                        break;
                    case 9108: //[I]aa -> jóddal aromás
                        araKation++;
                        break;
                    case 267: //[N]npp -> térben kitakart aromás diazónium;
                        aliKation++;
                        break;

                    default:

                        // Here a value of 1200 drops the atom from every count; any other value
                        // counts it as an aliphatic cation.
                        if (ionizer.getCarboxy(atom) != 1200) {
                            aliKation++; //tartalmazza a parity átkategorizálásokat
                        }
                        break;

                }
            }
            // Every charged nitrogen with 4 slots is an aliphatic cation, whatever its neighbours
            // are.
            if (pc == 7 && charge != 0 && ids[0] == 4) { //NH+ 
                aliKation++;
            }

            if (pc == 8 && charge != 0 && ids[0] == 1) { //Anion OCO(-) esetén
                switch (ids[1]) {

                    case 36: //H-COO(-)
                        aliAnion_XOOO++;
                        break;
                    case 6: //CO-
                        aliAnion_CO++;
                        break;
                    case 50: //Oei
                        aliAnion_O++;
                        break;
                    default:
                        aliAnion_O++;
                        break;

                }
            }

            // Any charged sulfur is counted whatever its code. The else means sulfur and a 3-slot
            // charged carbon are never both counted for one atom.
            if (pc == 16 && charge != 0) { //ThO S
                aliAnion_S++;

            } else if (pc == 6 && charge != 0 && ids[0] == 3) {    //ThO C
                aliAnion_C++;
            }

        }

    }


    /**
     * A metódus azonsítja az adott atom környezetét, majd a környezet
     * ismeretében kistria a megfelelő fragmenskódot. Tartalmaz minden heteroatom
     * esetén.
     *
     * @param m a molekula, melyben az atom található
     * @param atom az atom, melyet azonsítunk
     */
    public static int[] getAtomID(Molecule m, int atom) {

        MolAtom ma = m.getAtom(atom);

        int hybridState = getHybridState(ma);

        int fragmentId = 0;


        int hCounter = ma.getImplicitHcount();


        int[] cTabForAtom = m.getCtab()[atom];//lista, benne azoknak az atomoknak az indexei, amelyekkel a ma kötéssel rendelkezik
        for (int i = 0; i < cTabForAtom.length; i++) {

            fragmentId += getAtomTypeCounter(ma, m.getAtom(cTabForAtom[i]));


        }


        // The second element mixes the neighbour code with the implicit H count, so an atom with
        // one extra H is numbered as if its code were one higher. Every case label in
        // IonicDescriptor is matched against this sum.
        return new int[]{hybridState, fragmentId + hCounter};

    }

    private static int getHybridState(MolAtom ma) {

        // Counts implicit hydrogens plus explicit bonds, not the real hybridisation. A carbonyl
        // oxygen with one bond and no H gives 1, and a ring nitrogen with three bonds gives 3.
        return ma.getImplicitHcount() + ma.getBondCount();
    }

    /**
     *
     * @param ma1 atom 1
     * @param ma2 atom 2
     * @return az ma1 atom környezetének megfelelő, bázis6-os számrendszerbe
     * konvertált érték decimálisat
     */
    private static int getAtomTypeCounter(MolAtom ma1, MolAtom ma2) {


        int pc = ma2.getAtno();

        // Bond type 4 is read as aromatic further down. getBondTo is expected to find a bond,
        // because ma2 is always taken from ma1's connection table.
        int bondorder = ma1.getBondTo(ma2).getType();


        int rCounter = 0;
        int xCounter = 0;
        int dbCCounter = 0;
        int arRCounter = 0;
        int arXCounter = 0;
        int arSingleBond = 0;
        int Ar = 0;
        int xTripBond = 0;
        if (pc == 6) { //Az atom szénatom

            if (bondorder == 4) { //Aromás, sp2

                arRCounter += 1;

            } else if (bondorder == 2) { //Sp2, C=X

                dbCCounter += 1; //db C-val számoljuk, mivel nem número

            } else {
                // A single-bonded carbon that itself carries an aromatic bond (a benzylic-type
                // neighbour) is counted apart from plain alkyl carbons.
                if (ma2.hasAromaticBond()) {
                    Ar += 1;
                } else {
                    rCounter += 1;
                }


            }


        } else {
            if (bondorder == 4) { //Aromás

                int hybridState = getHybridState(ma2);
                // An aromatic heteroatom neighbour counts as a single-bond type when it has 3 bond
                // or H slots, or 2 slots with a -1 charge. It counts as a pyridine-like ring atom
                // when it is a neutral N with 2 slots.
                if (hybridState == 3) {
                    arSingleBond += 1;
                } else if (hybridState == 2) {

                    // Any charge other than 0 or -1 on a 2-slot neighbour adds nothing to the
                    // code.
                    double charge = ma2.getCharge();
                    if (charge == 0) {
                        if (pc == 7) {
                            arXCounter += 1;
                        } else {
                            arSingleBond += 1;
                        }
                    } else if (charge == -1) {
                        arSingleBond += 1;
                    }


                } else {
                    arXCounter += 1;
                }

            } else if (bondorder == 3) { //Sp,xx
                xTripBond += 1;
            } else { //Sp3-as
                xCounter += 1;
            }

        }

        // The six neighbour classes use powers of six as place values (6, 36, 216, 1296, 7776,
        // 46656); Ar (50) and xTripBond (150) are not powers of six, so their sums can share
        // values with other neighbour mixes. Example: one single-bonded carbon plus one sp3
        // heteroatom gives 6 + 36 = 42, and adding the implicit H count in getAtomID shifts this
        // further.
        int fragmentId = rCounter * 6 + xCounter * 36 + dbCCounter * 216 + arRCounter * 1296 + arXCounter * 7776 + arSingleBond * 46656 + Ar * 50 + xTripBond * 150;



        return fragmentId;

    }
}
