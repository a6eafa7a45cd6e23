/*
 * Overrides the per-atom-type hooks of LogPTrainingModel. Each hook turns one atom into one or
 * more descriptor indices in the atomContributions list and returns the head of that list as the
 * atom's ID, or -1 when the list is empty. Most hooks let the superclass fill the list first and
 * then append, prepend or replace entries keyed by the inherited fragmentId. Charged atoms usually
 * bypass the superclass and get a fixed index instead. The checks read shared inherited state
 * (fragmentId, actualAtom rather than the atom parameter, the cHtab neighbour table, atomArray and
 * the ionizer), so that state must describe the current atom before a hook is called. Several
 * hooks also raise the inherited UNKNOWN flag.
 */
package beldetia.calculations.training.logp;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class LogPVGModel extends LogPTrainingModel {

    /**
     * Delegates unchanged to the superclass; neither the arguments nor the result are altered
     * here.
     */
    public double[] getDescriptors(Molecule data, boolean forceData) {
        return super.getDescriptors(data,forceData);
    }

    /**
     * Accepts every input: the array is never inspected, so this model rejects no combination of
     * increments.
     */
    protected boolean validate(int[] aInc){

        return true;
    }
    /**
     * Builds a fresh list holding atomic numbers 8 and 16 on each call, so a caller may modify the
     * returned list without affecting later calls.
     */
    protected List<Integer> getAlphaKetoHeteroAtoms(){
        List<Integer> vec = new ArrayList<>();
        vec.add(Integer.valueOf(8));
        vec.add(Integer.valueOf(16));
        return vec;
    }

    /**
     * Sets the inherited structInc flag before delegating, so every sp3 carbon marks the structure
     * increment; the ID itself comes entirely from the superclass.
     */
    protected int getSp3CarbonID(int atom, List<Integer> atomContributions){
        structInc = true;
        return super.getSp3CarbonID(atom, atomContributions);
    }

    protected int getSp2CarbonID(int atom, List<Integer> atomContributions){
        // Charged atoms skip the superclass. The list gets 140 for fragment 18 and 141 otherwise,
        // UNKNOWN is raised, and get(0) is returned, which is the value just added only if the
        // list arrived empty.
        if (isCharged(actualAtom)){
            UNKNOWN = true;
            atomContributions.add(Integer.valueOf((fragmentId == 18) ? 140:141));
            return atomContributions.get(0);
        }else {
            // For neutral atoms the superclass fills the list first. The switch then edits it by
            // fragmentId, so the returned head changes only where an entry is prepended or the
            // list is cleared and refilled.
            super.getSp2CarbonID(atom, atomContributions);
            switch (fragmentId) {
                case 48:
                    // Fragment 48 on a semi-aromatic atom discards whatever the superclass added
                    // and leaves 28 as the only contribution.
                    if (isSemiAraAtom(actualAtom)) {
                        atomContributions.clear();
                        atomContributions.add(28);
                    }
                    break;
                case 78:
                    if (isEtenEstherInc(actualAtom)) {
                        atomContributions.add(183);
                    }
                    break;
                case 87:
                    atomContributions.add(161);
                    break;
                case 122:
                    if (isAraEstherInc(actualAtom)) {
                        atomContributions.add(182);
                    }
                    break;
                case 253:
                    // Fragment 253 inserts 159 at index 0 for atoms that are not semi-aromatic, so
                    // 159 becomes the returned ID while the superclass entries stay as extra
                    // contributions.
                    if (!isSemiAraAtom(actualAtom)) {
                        atomContributions.add(0, 159);
                    }
                    break;
                case 258:
                    if (isSemiAraAtom(actualAtom)) {
                        atomContributions.clear();
                        atomContributions.add(26);
                    }
                    break;
                case 267:
                    atomContributions.add(158);
                    break;
                // Fragment 47958 replaces the list with 28 when isAraS holds, the same result
                // fragment 48 gives for semi-aromatic atoms.
                case 47958:
                    if (isAraS(actualAtom)) {
                        atomContributions.clear();
                        atomContributions.add(28);
                    }
                    break;
                // Fragments 272 and 316 share one branch and both append 184.
                case 272:
                case 316:
                    atomContributions.add(Integer.valueOf(184));
                    break;
                case 49248:
                    atomContributions.add(Integer.valueOf(157));
                    break;
            }
            // An empty list yields -1, which happens when the superclass added nothing and the
            // fragment has no appending case here.
            return atomContributions.isEmpty() ? -1 : atomContributions.get(0);
        }}

    /**
     * Superclass contributions come first, and fragments 186 and 200 append 174 or 164 after them.
     * The appended value becomes the returned ID only when the superclass left the list empty; for
     * example, an empty list with fragment 200 becomes [164] and returns 164.
     */
    protected int getSpCarbonID(int atom, List<Integer> atomContributions){
        super.getSpCarbonID(atom,atomContributions);
        switch (fragmentId){
            case 186:
                atomContributions.add(Integer.valueOf(174));
                break;
            case 200:
                atomContributions.add(Integer.valueOf(164));
                break;
        }

        return atomContributions.isEmpty()? -1:atomContributions.get(0);
    }

    /**
     * Always raises UNKNOWN. Any fragment other than 60, or fragment 60 without a neighbour whose
     * getCarboxy is 2, yields 142 directly. Otherwise that neighbour's group type picks the value:
     * 14 or 20 append 144, 19 appends 142, and anything else appends 145 only if the list is still
     * empty.
     */
    protected int getQuaternerNitrogenID(int atom, List<Integer> atomContributions){
        UNKNOWN = true;
        if (fragmentId != 60){
            atomContributions.add(Integer.valueOf(142));
            return 142;
        }
        int ester = getEsterAtomInCarbamoylSalt(actualAtom);
        if (ester == -1){
            atomContributions.add(Integer.valueOf(142));
            return 142;
        }
        switch (ionizer.getGroupType(ester)){
            case 14:
                atomContributions.add(Integer.valueOf(144));
                break;
            case 19:
                atomContributions.add(Integer.valueOf(142));
                break;
            case 20:
                atomContributions.add(Integer.valueOf(144));
                break;
            default:
                if (atomContributions.isEmpty()){
                    atomContributions.add(Integer.valueOf(145));
                }
        }

        // The return is the list head, so a list that already held entries keeps its earlier head;
        // for group type 14 on an empty list the result is 144.
        return atomContributions.isEmpty()? -1:atomContributions.get(0);
    }

    /**
     * Scans the neighbour row of atom in order and returns the first neighbour whose getCarboxy
     * value is 2, or -1 when none matches; with several matches the earliest position in cHtab
     * wins.
     */
    private int getEsterAtomInCarbamoylSalt(int atom){

        for (int i = 0; i < cHtab[atom].length; i++) {

            if (ionizer.getCarboxy(cHtab[atom][i]) == 2)
                return  cHtab[atom][i];
        }
        return -1;
    }

    protected int getNPlusR4NitrogenID(int atom, List<Integer> atomContributions){
        // Always raises UNKNOWN. Charged atoms bypass the superclass and map fragmentId straight
        // to one value; neutral atoms take the superclass contributions and then add
        // fragment-specific ones.
        UNKNOWN = true;
        if (isCharged(actualAtom)){

            int descIndex = -1;
            // Most cases set descIndex and reach the shared add-and-return after the switch, while
            // fragments 24, 54 and 68 add and return on their own. Fragments without a case get
            // 151, the same as fragment 88.
            switch (fragmentId){


                case 14:

                    descIndex = 147;
                    break;

                case 19:

                    descIndex = 146;
                    break;

                case 24:
                    atomContributions.add(197);
                    return 197;

                case 53:

                    descIndex = 148;
                    break;

                case 54:

                    // Fragment 54 appends 152 and then 76, and returns 76, so the returned value
                    // is not the first of the two entries it added.
                    descIndex = 152;
                    atomContributions.add(Integer.valueOf(descIndex));
                    atomContributions.add(76);
                    return 76;

                case 58:
                    descIndex = 149;
                    break;

                case 63:

                    descIndex = 150;
                    break;

                case 68:

                    atomContributions.add(198);
                    return 198;


                case 88:

                    descIndex = 151;
                    break;

                default:

                    descIndex = 151;
                    break;
            }

            atomContributions.add(descIndex);
            return descIndex;

        }else {

            // Neutral branch: the superclass entries come first and the fragment cases below add
            // to them.
            super.getNPlusR4NitrogenID(atom, atomContributions);
            // The default label sits before case 2634, but switch matching does not depend on
            // label order. Fragment 2634 still reaches its own case, and every fragment other than
            // 54 and 2634 takes the default.
            switch (fragmentId) {

                case 54:
                    // With getCarboxy 1200, fragment 54 appends 152 but returns the constant 76
                    // without reading the list; otherwise it appends 153 and the list head is
                    // returned.
                    if (ionizer.getCarboxy(actualAtom) == 1200){
                        atomContributions.add(Integer.valueOf(152));
                        return 76;
                    }else
                        atomContributions.add(Integer.valueOf(153));
                    break;
                default:
                    // A getCarboxy of 1 appends the pair 76 then 152; any other value appends 187.
                    if (ionizer.getCarboxy(actualAtom) == 1){
                        atomContributions.add(Integer.valueOf(76));
                        atomContributions.add(Integer.valueOf(152));
                    }else
                        atomContributions.add(Integer.valueOf(187));
                    break;

                case 2634:

                    atomContributions.add(Integer.valueOf(154));
                    break;
            }
            return atomContributions.isEmpty()? -1:atomContributions.get(0);
        }
    }

    /**
     * Maps the fragmentId of the charged sp3 nitrogen at actualAtom to a descriptor index without
     * touching any list, and every branch assigns a value. The default branch tests ionizer
     * properties in order and the first match wins; for example, a fragment without a case and
     * getCarboxy 1200 gives 191 before any polar-group test runs.
     */
    protected int getChargedSP3Nitrogen(){
        int descIndex = -1;

        switch (fragmentId) {

            // Fragment 223 gives 160 for amidine or guanidine atoms and 156 otherwise; fragment
            // 228 gives 196 or 146 by the same test.
            case 223:

                if (isAmidineorGuanidine(actualAtom)) {

                    descIndex = 160;
                    break;
                }
                descIndex = 156;
                break;

            case 228:
                descIndex = (isAmidineorGuanidine(actualAtom) ? 196:146);
                break;

            // Fragments 267, 2593 and 9108 all give 155, 2598 gives 199, and 9078 gives 156, the
            // same as a non-amidine fragment 223.
            case 267:

                descIndex = 155;
                break;

            case 2593:
                descIndex = 155;
                break;

            case 2598:
                descIndex = 199;
                break;

            case 9078:

                descIndex = 156;
                break;

            case 9108:

                descIndex = 155;
                break;

            default:

                if (ionizer.getCarboxy(actualAtom) == 1200) {
                    descIndex = 191;
                    break;
                }

                // The next three tests all lead to 76: carboxy 100 or 1300 paired with polar
                // property 1880, or polar property 4000, or carboxy 1880, or polar property 1900.
                if ((ionizer.getCarboxy(actualAtom) == 100
                        || ionizer.getCarboxy(actualAtom) == 1300) && ionizer.getPolarGroupProperty(actualAtom) == 1880) {

                    descIndex = 76;
                    break;
                }

                if (ionizer.getPolarGroupProperty(actualAtom) == 4000 ||
                        ionizer.getCarboxy(actualAtom) == 1880) {
                    descIndex = 76;
                    break;
                }

                if ((ionizer.getPolarGroupProperty(actualAtom) == 1900) ||
                        (ionizer.getCarboxy(actualAtom) == 1880)) {
                    descIndex = 76;
                    break;
                }

                // When nothing above matched, the amidine/guanidine test picks 160 or 146.
                descIndex = (isAmidineorGuanidine(actualAtom) ? 160 : 146);
                break;
        }
        return descIndex;
    }

    /**
     * Charged atoms take their index from getChargedSP3Nitrogen and skip the superclass. UNKNOWN
     * is set for every index except 196 and 199, and the index is also appended to the list.
     */
    protected int getSP3NitrogenID(int atom, List<Integer> atomContributions){

        int descIndex = -1;
        if (isCharged(actualAtom)){
            descIndex = getChargedSP3Nitrogen();
            UNKNOWN = (descIndex != 196 && descIndex != 199);
            if (descIndex > -1)
                atomContributions.add(Integer.valueOf(descIndex));

            return descIndex;
        }
        // Neutral atoms start from the superclass contributions.
        super.getSP3NitrogenID(atom,atomContributions);

        // Alpha-keto atoms return before the fragment switch. 162 is appended unless the fragment
        // is 57 or the polar property is 420, and the head is then read with get(0), which needs
        // the list to be non-empty at this point.
        if (isAlphaKeto(actualAtom)) {
            if (fragmentId != 57 && ionizer.getPolarGroupProperty(actualAtom) != 420)
                atomContributions.add(Integer.valueOf(162));
            return atomContributions.get(0);
        }

        // Prepending with add(0, ...) makes the new value the returned ID while keeping the
        // superclass entries; clear-then-add replaces those entries instead.
        switch (fragmentId){

            case 48:
                atomContributions.add(0, 162);
                break;

            case 62:
                if (!isSemiAraAtom(actualAtom))
                    atomContributions.add(0, 163);
                break;

            // Fragments 78 and 122 replace the list with 191 unless getCarboxy equals 100 or 1300
            // respectively; on a match the superclass contributions are kept untouched.
            case 78:
                if (ionizer.getCarboxy(actualAtom) != 100) {
                    atomContributions.clear();
                    atomContributions.add(191);
                }
                break;

            // Fragment 87 prepends 176 when a neighbour has atomic number 7 and 177 otherwise.
            case 87:
                if (isHydrazine(actualAtom))
                    atomContributions.add(0,176);
                else
                    atomContributions.add(0,177);
                break;

            case 122:
                if (ionizer.getCarboxy(actualAtom) != 1300) {
                    atomContributions.clear();
                    atomContributions.add(191);
                }
                break;

            case 9078:
            case 9122:

                atomContributions.add(0,175);
                break;



        }
        return atomContributions.isEmpty()? -1:atomContributions.get(0);
    }

    /**
     * True when the ionizer's basic pKa type in slot 0 equals 3; the same test opens
     * addArAGuanidineInc.
     */
    private boolean isAmidineorGuanidine(int atomIndex){
        return (ionizer.getpKaBasicType(atomIndex,0) == 3);
    }

    /**
     * Walks the neighbour row and returns true at the first neighbour with atomic number 7.
     * Neighbour indices at or beyond atomArray.length are skipped rather than dereferenced.
     */
    private boolean isHydrazine(int nitrogen){

        for (int i = 0; i < cHtab[nitrogen].length;i++){

            final int nb = cHtab[nitrogen][i];

            if (nb < atomArray.length){

                final int pc = atomArray[nb].getAtno();

                if (pc == 7)
                    return true;
            }
        }
        return false;
    }

    protected int getSP2NitrogenID(int atom, List<Integer> atomContributions){
        // Charged atoms get a single entry from getChargedSp2NitrogenId and skip the superclass.
        if (isCharged(actualAtom)){
            atomContributions.add(Integer.valueOf(getChargedSp2NitrogenId()));
            return atomContributions.get(0);
        }
        super.getSP2NitrogenID(atom, atomContributions);
        // Neutral alpha-keto atoms append 162 and return the constant 72, regardless of what the
        // list holds.
        if (isAlphaKeto(actualAtom)){

            atomContributions.add(Integer.valueOf(162));

            return 72;
        }

        switch (fragmentId){

            // Fragments 72 and 86 append 167, 150 appends 173, and 252 appends 172 only when
            // isDiHydrazono holds.
            case 72:
            case 86:

                atomContributions.add(Integer.valueOf(167));
                break;

            case 150:

                atomContributions.add(Integer.valueOf(173));
                break;

            case 252:
                if (isDiHydrazono(actualAtom))
                    atomContributions.add(Integer.valueOf(172));
                break;
            // Fragment 266 drops the superclass head with remove(0), which needs at least one
            // entry. Semi-aromatic atoms then get 75; other atoms get the guanidine increment when
            // addArAGuanidineInc finds one, followed by 78 and 167. Example: a list [x] for an
            // atom whose slot-0 type is 3, slot-1 type is 1 and slot-2 atom passes isInRing
            // becomes [143, 78, 167] and returns 143.
            case 266:
                atomContributions.remove(0);
                if (isSemiAraAtom(actualAtom)){
                    atomContributions.add(75);
                }else {
                    int descind;
                    if ((descind = addArAGuanidineInc(actualAtom)) > -1)
                        atomContributions.add(descind);
                    atomContributions.add(78);
                    atomContributions.add(167);


                }
                break;

            case 9072:
                if (isArAza(actualAtom))
                    atomContributions.add(Integer.valueOf(166));
                break;

        }

        return atomContributions.isEmpty()? -1:atomContributions.get(0);
    }

    /**
     * Maps the fragment of the charged sp2 nitrogen to one index, and every branch returns
     * directly. Fragment 12 gives 278 for polar property 410 and 279 otherwise. Fragments without
     * a case give 282 for getCarboxy 400 and 279 for anything else.
     */
    private int getChargedSp2NitrogenId(){
        switch (fragmentId){

            case 12:

                return (ionizer.getPolarGroupProperty(actualAtom) ==
                        410 ? 278:279);
            case 36:

                return 282;
            // Fragment 72 gives 277 when getCarboxy is 800 or 200 or when the atom's charge is
            // negative, and 281 for the rest.
            case 72:{

                final int carboxy = ionizer.getCarboxy(actualAtom);
                if (carboxy == 800 || carboxy == 200)
                    return 277;
                else
                if (atomArray[actualAtom].getCharge() < 0)
                    return 277;
                else
                    return 281;

            }
            case 156:

                return 281;

            case 200:

                return 280;

            case 2592:
                return 277;

            default:

                if (ionizer.getCarboxy(actualAtom) == 400)
                    return 282;
                return 279;
        }
    }

    /**
     * Same scan as isHydrazine: true as soon as an in-range neighbour has atomic number 7.
     */
    private boolean isArAza(int atom){
        for (int i = 0; i < cHtab[atom].length; i++){

            final int nb = cHtab[atom][i];
            if (nb < atomArray.length){
                final int pc = atomArray[nb].getAtno();
                if (pc == 7)
                    return true;
            }
        }
        return false;
    }

    /**
     * True when atom has a neighbour of atomic number 7 joined by a bond of type 1, and that
     * neighbour is uncharged with exactly two attachments once implicit hydrogens are counted.
     * bctab[atom][i] is read in step with cHtab[atom][i], so both rows must list bonds in the same
     * order. Example: a neighbour with one explicit neighbour and one implicit hydrogen gives 1 +
     * 1 = 2 and matches.
     */
    private boolean isDiHydrazono(int atom){

        for (int i = 0; i < cHtab[atom].length;i++){

            final int nb = cHtab[atom][i];

            if (nb < atomArray.length){

                final int pc = atomArray[nb].getAtno();

                if (pc == 7){


                    final int bondOrder = bctab[atom][i].getType();
                    if (bondOrder == 1){

                        final int charge = atomArray[nb].getCharge();
                        final int impH = atomArray[nb].getImplicitHcount();

                        if (cHtab[nb].length + impH == 2 && charge == 0)
                            return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * Returns -1 unless the slot-0 basic pKa type is 3. Otherwise slot-1 values 1, 12 or 14 give
     * 143 when the atom index stored in slot 2 passes isInRing and 171 when it does not; any other
     * slot-1 value gives 180.
     */
    private int addArAGuanidineInc(int atomIndex){
        if (ionizer.getpKaBasicType(atomIndex,0) == 3){

            final int t = ionizer.getpKaBasicType(atomIndex,1);

            if (t == 1 || t == 12 || t == 14){
                if (ionizer.isInRing(ionizer.getpKaBasicType(atomIndex,2)))
                    return 143;
                else
                    return 171;
            }else
                return 180;
        }
        return -1;
    }

    protected int get1OxigenID(int atom, List<Integer> atomContributions){
        // The superclass always runs first, and only charged atoms are reworked afterwards, so a
        // neutral atom returns the superclass head unchanged.
        super.get1OxigenID(atom,atomContributions);
        if (isCharged(actualAtom)){
            switch(fragmentId){

                // Fragment 6 replaces the list with 186 or 187 by isArOHVinil; fragment 50
                // replaces it with 188 or 189 by isHeteroRing.
                case 6:

                    atomContributions.clear();
                    atomContributions.add(Integer.valueOf(isArOHVinil(actualAtom) ? 186:187));

                    break;

                // Fragment 36 checks carboxy/polar-property pairs in order: 100 with 1880 and 1880
                // with 4000 give 61, and 1880 with 1900 gives 58. Any other pair keeps the
                // superclass contributions.
                case 36:
                    if ((ionizer.getCarboxy(actualAtom) == 100 &&
                            ionizer.getPolarGroupProperty(actualAtom) == 1880)){
                        atomContributions.clear();
                        atomContributions.add(Integer.valueOf(61));
                    }else if (ionizer.getCarboxy(actualAtom) == 1880 &&
                            ionizer.getPolarGroupProperty(actualAtom) == 4000){

                        atomContributions.clear();
                        atomContributions.add(Integer.valueOf(61));
                    }else if (ionizer.getCarboxy(actualAtom) == 1880 &&
                            ionizer.getPolarGroupProperty(actualAtom) == 1900){

                        atomContributions.clear();
                        atomContributions.add(Integer.valueOf(58));
                    }
                    break;

                case 50:

                    atomContributions.clear();
                    atomContributions.add(Integer.valueOf((isHeteroRing(actualAtom) ? 188:189)));

                    break;

                default:

                    // For other fragments, an empty list or a head of 0 is replaced by 151 and
                    // UNKNOWN is set, and the method returns -1 while the list holds 151.
                    if (atomContributions.isEmpty() || atomContributions.get(0)== 0){

                        atomContributions.clear();
                        atomContributions.add(Integer.valueOf(151));
                        UNKNOWN = true;
                        return -1;
                    }
            }

        }

        return atomContributions.isEmpty()? -1:atomContributions.get(0);
    }

    protected int get2OxigenID(int atom, List<Integer> atomContributions){
        // Each fragment case appends after the superclass entries, so the returned head changes
        // only when the list arrived empty.
        super.get2OxigenID(atom,atomContributions);
        switch (fragmentId){


            case 7:

                // Fragment 7 appends 180 when the inherited alphaKeto field is false and the atom
                // is not an enol; alphaKeto is read as stored, not recomputed for actualAtom.
                if (!alphaKeto && !isEnol(actualAtom))
                    atomContributions.add(Integer.valueOf(180));
                break;

            case 37:

                // Fragment 37 appends 61 for the carboxy 100 and polar 1880 pair and 168 for
                // everything else.
                if (ionizer.getCarboxy(actualAtom) == 100 &&
                    ionizer.getPolarGroupProperty(actualAtom) == 1880){

                    atomContributions.add(Integer.valueOf(61));
                    break;
                }
                atomContributions.add(Integer.valueOf(168));
                break;
            case 56:
                if (ionizer.getPolarGroupProperty(actualAtom) == 412)
                    atomContributions.add(Integer.valueOf(178));
                break;

            default:

                // Only fragments without a case reach this: a charged atom with no contributions
                // gets 284 and UNKNOWN is raised.
                if (atomContributions.isEmpty() && isCharged(actualAtom)){

                    UNKNOWN = true;
                    atomContributions.add(Integer.valueOf(284));
                }
        }

        return atomContributions.isEmpty()? -1:atomContributions.get(0);
    }

    protected int get3OxigenID(int atom, List<Integer> atomContributions){
        // 179 is appended before delegation, so on an empty list it is already the head when the
        // superclass runs; the returned value is whatever the superclass returns.
        atomContributions.add(Integer.valueOf(179));
        return super.get3OxigenID(atom, atomContributions);
    }

    protected int getSulfurID(int atom, List<Integer> atomContributions){
        int value = super.getSulfurID(atom, atomContributions);

        // Charged atoms return the superclass value with the list as the superclass left it.
        if (isCharged(actualAtom))
            return value;

        // A sulfur matching the isIsothioCyanate shape replaces the list with 169 and returns 169
        // before the fragment switch.
        if (isIsothioCyanate(actualAtom)){
            atomContributions.clear();
            atomContributions.add(Integer.valueOf(169));
            return 169;
        }

        // Fragments 100, 136 and 9072 append 165, 185 or 115, and others append 107 only to an
        // empty list; every branch therefore leaves at least one entry for the get(0) below.
        switch(fragmentId){
            case 100:
                atomContributions.add(Integer.valueOf(165));
                break;
            case 136:
                atomContributions.add(Integer.valueOf(185));
                break;
            case 9072:
                atomContributions.add(Integer.valueOf(115));
                break;
            default:
                if (atomContributions.isEmpty())
                    atomContributions.add(Integer.valueOf(107));
        }

        return atomContributions.get(0);
    }

    /**
     * Shape test only: atom has exactly one explicit neighbour and no implicit hydrogens, and that
     * neighbour has atomic number 6, exactly two explicit neighbours and no implicit hydrogens.
     * The neighbour's other partner is not examined. An out-of-range neighbour index gives false.
     */
    private boolean isIsothioCyanate(int atom){

        int impH = atomArray[atom].getImplicitHcount();

        if (cHtab[atom].length == 1 && impH == 0){

            final int nb = cHtab[atom][0];
            if (nb >= atomArray.length)
                return false;
            impH = atomArray[nb].getImplicitHcount();
            if (cHtab[nb].length == 2 && impH == 0){

                final int pc = atomArray[nb].getAtno();
                if (pc == 6)
                    return true;
            }
        }
        return false;
    }

    /**
     * After the superclass runs, the atomic number selects a per-element lookup that replaces the
     * list with a single ID and returns it.
     */
    @Override
    protected int getMinoricAtomID(int ai, List<Integer> atomContributions) {
        super.getMinoricAtomID(ai, atomContributions);
        int pc = atomArray[ai].getAtno();

        // pc is the atomic number of the atom
        switch (pc){
            case 5:
                int BId = getBId(fragmentId,ai);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(BId));
                return BId;
            case 11:
                int NaId = getNaId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(NaId));
                return NaId;
            case 12:
                int MgId = getMgId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(MgId));
                return MgId;
            case 13:
                int AlId = getAlId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(AlId));
                return AlId;
            case 14:
                int SiId = getSiId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(SiId));
                return SiId;
            case 15:
                // Atomic number 15 keeps the superclass list, except that an empty list gets 192
                // and fragment 18 replaces a non-empty list with 117.
                if (atomContributions.isEmpty())
                    atomContributions.add(Integer.valueOf(192));
                else if(fragmentId == 18){
                    atomContributions.clear();
                    atomContributions.add(Integer.valueOf(117));
                }
                return atomContributions.get(0);
            case 19:
                int kaliumId = getKaliumId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(kaliumId));
                return kaliumId;
            case 20:
                int CaId = getCaId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(CaId));
                return CaId;
            case 24:
                int CrId = getCrId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(CrId));
                return CrId;
            case 25:
                int MnId = getMnId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(MnId));
                return MnId;
            case 26:
                int FeId = getFeId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(FeId));
                return FeId;
            case 27:
                int CoId = getCoId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(CoId));
                return CoId;
            case 28:
                int NiId = getNiId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(NiId));
                return NiId;
            case 29:
                int CuId = getCuId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(CuId));
                return CuId;
            case 30:
                int ZnId = getZnId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(ZnId));
                return ZnId;
            case 33:
                int AsId = getAsId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(AsId));
                return AsId;
            case 38:
                int SrId = getSrId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(SrId));
                return SrId;
            case 47:
                int AgId = getAgId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(AgId));
                return AgId;
            case 48:
                int CdId = getCdId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(CdId));
                return CdId;
            case 50:
                int SnId = getSnId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(SnId));
                return SnId;
            case 51:
                int SbId = getSbId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(SbId));
                return SbId;
            case 56:
                int BaId = getBaId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(BaId));
                return BaId;
            case 78:
                int PtId = getPtId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(PtId));
                return PtId;
            case 79:
                int AuId = getAuId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(AuId));
                return AuId;
            case 80:
                int HgId = getHgId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(HgId));
                return HgId;
            case 81:
                int TlId = getTlId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(TlId));
                return TlId;
            case 82:
                int PbId = getPbId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(PbId));
                return PbId;
            case 83:
                int BiId = getBiId(fragmentId);
                atomContributions.clear();
                atomContributions.add(Integer.valueOf(BiId));
                return BiId;
        }
        // Any atomic number without a case raises UNKNOWN and returns the existing head, or -1 for
        // an empty list.
        UNKNOWN = true;
        return (atomContributions.isEmpty())? -1: atomContributions.get(0);
    }

    protected boolean skipPhosphor(){
        return false;
    }

    /**
     * Only fragment 36 is distinguished: 215 when isOxigenConnect holds and 216 otherwise. Every
     * other fragment gives 215.
     */
    private int getKaliumId(int fragmentId){
        switch (fragmentId){
            case 36:{
                return (isOxigenConnect(actualAtom) ? 215:216);
            }

        }

        return 215;
    }

    /**
     * Fragment 42 depends on isAraConnect (208 or 209). The other listed fragments map to fixed
     * values, and fragments without a case fall back to 208, the same value fragment 86 gets.
     */
    private int getHgId(int fragmentId){

        switch (fragmentId){
            case 0:
                return 214;
            case 6:
                return 210;
            case 12:
                return 211;
            case 42:{
                return (isAraConnect(actualAtom)? 208:209);
            }
            case 56:
                return 212;
            case 86:
                return 208;
            case 100:
                return 213;
        }
        return 208;
    }

    private int getPbId(int fragmentId){

        switch (fragmentId){

            case 74:
                return 206;
            case 86:
                return 204;
            case 144:
                return 205;
        }
        return 207;
    }

    /**
     * Fragment 0 gives 202, fragment 36 gives 200 or 201 by isOxigenConnect, and all other
     * fragments give 203.
     */
    private int getNaId(int fragmentId){

        switch (fragmentId){
            case 0:
                return 202;
            case 36:{
                return (isOxigenConnect(actualAtom) ? 200:201);
            }
        }
        return 203;
    }

    /**
     * Fragments are grouped under shared labels; for example 54 and 142 both give 133, and a
     * fragment without a case gives 136.
     */
    private int getSiId(int fragmentId){
        switch (fragmentId){
            case 24:
            case 54:
            case 68:
            case 88:
            case 112:
            case 142:
                return 133;
            case 74:
            case 84:
            case 123:
            case 172:
            case 186:
                return 132;
            case 109:
                return 135;
            case 114:
            case 158:
                return 131;
            case 144:
                return 134;
        }
        return 136;
    }

    /**
     * Chooses first by the ionizer's valence state of the atom, then by fragment. Valence 3 with
     * fragment 122 gives 119 and with a fragment that has no case gives 126. Valence 5 with
     * fragment 180 gives 128. A valence state other than 3, 4, 5 or 9 gives 118.
     */
    private int getBId(int fragmentId,int atomIndex){
        final int valencState = ionizer.getValenceState(atomIndex);
        switch (valencState)
        {
            case 3:
            {
                switch (fragmentId)
                {
                    case 48:
                        return 127;

                    case 78:
                        return 126;

                    case 108:
                        return 126;

                    case 122:
                        return 119;
                }
                return 126;
            }

            case 4:
            {
                switch (fragmentId){
                    case 144:
                        return 128;

                    default:
                        return 129;
                }
            }

            case 5:
                return (fragmentId == 180) ? 128 : 129;

            case 9:
                return 130;
        }
        return 118;
    }

    /**
     * Fragment 72 splits on whether actualAtom is in a ring (122 or 123), reading the shared field
     * rather than a parameter. Fragments without a case give 125.
     */
    private int getCuId(int fragmentId){
        switch (fragmentId){
            case 12:
            case 56:
            case 100:
                return 121;
            case 36:
                return 123;
            case 42:
            case 86:
                return 124;
            case 72:
                return ionizer.isInRing(actualAtom)?122:123;
        }
        return 125;
    }

    /**
     * Every fragment yields 217, since the listed cases and the fallback return the same value.
     */
    private int getSbId(int fragmentId){
        switch (fragmentId){
            case 18:
            case 122:
                return 217;
        }
        return 217;
    }

    /**
     * Fragment 108 gives 219 when isHalogenConnected holds and 220 otherwise; fragments without a
     * case give 223.
     */
    private int getAlId(int fragmentId){
        switch (fragmentId)
        {
            case 48:
                return 218;

            case 78:
            case 122:
                return 221;

            case 108:
                return (isHalogenConnected(actualAtom) ? 219:220);

            case 150:
                return 222;
        }
        return 223;
    }

    /**
     * True at the first neighbour whose getCarboxy value is 1400, and false when no neighbour
     * matches.
     */
    private boolean isHalogenConnected(int atom){
        for (int i = 0; i < cHtab[atom].length;i++){
            if (ionizer.getCarboxy(cHtab[atom][i]) == 1400)
                return true;
        }
        return false;
    }

    /**
     * Fragment 72 splits on ring membership of actualAtom (226 or 227). Fragment 86 and fragments
     * without a case both give 225.
     */
    private int getMgId(int fragmentId){
        switch (fragmentId)
        {
            case 0:
                return 229;

            case 12:
            case 100:
                return 228;

            case 42:
                return 224;

            case 72:
                return ionizer.isInRing(actualAtom) ? 226:227;

            case 86:
                return 225;
        }

        return 225;
    }

    /**
     * Returns 230 for every fragment.
     */
    private int getBiId(int fragmentId){
        switch (fragmentId)
        {
            case 86:
            case 108:
                return 230;
        }
        return 230;
    }

    /**
     * Fragments 42 and 72 share the ring test on actualAtom (232 in a ring, 233 otherwise).
     * Fragments without a case give 236.
     */
    private int getCdId(int fragmentId){
        switch (fragmentId){
            case 0:
                return 235;
            case 12:
                return 231;
            case 42:
            case 72:
                return (ionizer.isInRing(actualAtom)? 232:233);
            case 86:
                return 234;
        }
        return 236;
    }

    /**
     * Fragment 0 gives 238 and every other fragment gives 237.
     */
    private int getFeId(int fragmentId){
        switch (fragmentId)
        {
            case 0:
                return 238;

            case 86:
                return 237;
        }

        return 237;
    }

    /**
     * Fragment 36 gives 240 and every other fragment gives 239.
     */
    private int getAgId(int fragmentId){
        switch (fragmentId){
            case 36:
                return 240;
            case 86:
                return 239;
        }

        return 239;
    }

    /**
     * Fragment 108 and fragments without a case both give 246.
     */
    private int getAsId(int fragmentId){
        switch (fragmentId){
            case 48:
                return 245;
            case 78:
            case 122:
                return 243;
            case 84:
                return 242;
            case 86:
                return 244;
            case 108:
                return 246;
            case 114:
            case 136:
                return 241;

        }
        return 246;
    }

    /**
     * Fragment 0 gives 249, fragment 108 gives 248, and all others give 247.
     */
    private int getCoId(int fragmentId){
        switch (fragmentId){
            case 0:
                return 249;
            case 72:
                return 247;
            case 108:
                return 248;
        }

        return 247;
    }

    /**
     * Fragment 0 gives 251 and every other fragment gives 250.
     */
    private int getCaId(int fragmentId){
        switch(fragmentId)
        {
            case 0:
                return 251;

            case 12:
                return 250;
        }
        return 250;
    }

    /**
     * Also serves getAuId and getPtId, so changing this table changes the Au and Pt lookups as
     * well.
     */
    private int getTlId(int fragmentId){
        switch(fragmentId){
            case 36:
                return 254;
            case 86:
                return 252;
            case 144:
                return 253;
        }
        return 252;
    }

    private int getAuId(int fragmentId){
        return getTlId(fragmentId);
    }

    private int getPtId(int fragmentId){
        return getTlId(fragmentId);
    }

    /**
     * Constant 255; fragmentId is ignored.
     */
    private int getBaId(int fragmentId){
        return 255;
    }

    /**
     * Constant 256; fragmentId is ignored.
     */
    private int getSrId(int fragmentId){
        return 256;
    }

    /**
     * The Zn and Ni lookups return the same values for fragments 12, 56, 100, 42, 86 and 72 and
     * for fragments without a case; only the Ni lookup maps fragment 36 to 258.
     */
    private int getZnId(int fragmentId){
        switch (fragmentId){
            case 12:
            case 56:
            case 100:
                return 257;
            case 42:
            case 86:
                return 259;
            case 72:
                return 258;
        }
        return 260;
    }

    private int getNiId(int fragmentId){
        switch (fragmentId){
            case 12:
            case 56:
            case 100:
                return 257;
            case 36:
                return 258;
            case 42:
            case 86:
                return 259;
            case 72:
                return 258;
        }
        return 260;
    }

    /**
     * Also serves getCrId. Fragments 108, 114, 144 and 158 give 258, and fragments without a case
     * give 283.
     */
    private int getMnId(int fragmentId){
        switch (fragmentId)
        {
            case 12:
            case 56:
            case 100:
                return 257;

            case 36:
                return 261;

            case 42:
            case 86:
                return 262;

            case 72:
                return 261;

            case 108:
            case 114:
            case 144:
            case 158:
                return 258;
        }
        return 283;
    }

    private int getCrId(int fragmentId){
        return getMnId(fragmentId);
    }

    private int getSnId(int fragmentId){
        // Counts the neighbours of actualAtom with atomic number 16 up front. The count is written
        // to the inherited SulfurSnInc only for fragments 54, 74, 84, 114, 144, 158, 172, 186 and
        // fragments without a case. Fragments 14, 24, 112, 156 and 200 return without touching it,
        // so SulfurSnInc keeps its previous value. Example: fragment 74 with two such neighbours
        // sets SulfurSnInc to 2 and returns 269.
        int SSnInc = getSulfurSnCount(actualAtom);
        switch (fragmentId){
            case 14:
                return 272;
            case 24:
                return 271;
            case 54:{

                SulfurSnInc = SSnInc;
                return 273;
            }

            case 74:
                SulfurSnInc = SSnInc;
                return 269;
            case 84:
                SulfurSnInc = SSnInc;
                return 270;
            case 112:
                return 266;
            case 114:
                SulfurSnInc = SSnInc;
                return 267;
            case 144:
                SulfurSnInc = SSnInc;
                return 275;
            case 156:
                return 265;
            case 158:
                SulfurSnInc = SSnInc;
                return 268;
            case 172:
                SulfurSnInc = SSnInc;
                return 268;
            case 186:
                SulfurSnInc = SSnInc;
                return 264;
            case 200:
                return 274;
            default:
                SulfurSnInc = SSnInc;
                return 276;
        }
    }

    /**
     * The parameter shadows the actualAtom field. Counts in-range neighbours with atomic number 16
     * and skips indices at or beyond atomArray.length.
     */
    private int getSulfurSnCount(int actualAtom){
        int scount = 0;
        for (int i = 0; i < cHtab[actualAtom].length; i++){

            final int nb = cHtab[actualAtom][i];
            if (nb < atomArray.length){
                final int pc = atomArray[nb].getAtno();
                if (pc == 16)
                    scount++;
            }
        }
        return scount;
    }

    /**
     * Contributes 1 for a neighbour whose getCarboxy value is 400 and 0 otherwise.
     */
    @Override
    protected int getStrucInc(int nb){
        return (ionizer.getCarboxy(nb) == 400 ? 1:0);
    }

    /**
     * Looks only at the first entry of the atom's neighbour row, so cHtab[ai] needs at least one
     * entry, and a first entry of -1 gives false. Otherwise the ring index from
     * findSmallestAraRing for that neighbour is scanned, and true is returned at the first ring
     * atom whose atomic number is not 6. No ring or an all-carbon ring gives false.
     */
    protected boolean isHeteroRing(int ai){
        int ri,ra,i,pc;

        final int nb;
        if ((nb = cHtab[ai][0]) != -1){
            if ((ri = ionizer.findSmallestAraRing(nb)) != -1)
                for (i = 0; i < ionizer.getAraAtoms()[ri].length; i++){
                    ra = ionizer.getAraAtoms()[ri][i];
                    pc = atomArray[ra].getAtno();
                    if (pc != 6)
                        return true;
                }
        }
        return false;
    }
}
