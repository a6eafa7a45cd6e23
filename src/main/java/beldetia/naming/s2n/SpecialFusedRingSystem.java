/*
 * Picks a naming part for a fused hydrocarbon ring system by trying Polyacene, Polyalene,
 * Polyphenylene and Polyhelicene in that fixed order. The first non-null result wins, and null
 * means none matched. Every such part is cyclic, prints no bond stereo or bond suffixes, and
 * reports an unsaturated base.
 */
package beldetia.naming.s2n;

import beldetia.struc.Molecule;

abstract class SpecialFusedRingSystem extends SimplePart { // hydrocarbons : poly(ortho/peri)acenes, ortho/peri fused polyalenes, helicenes - linear chain only with side branches
    RingSystem rs;
    
    static SpecialFusedRingSystem create(Molecule molecule, int[] atomIndexMap, RingSystem rs) {
        SpecialFusedRingSystem res;
        res = Polyacene.create(molecule, atomIndexMap, rs);
        if (res != null)
            return res;
        res = Polyalene.create(molecule, atomIndexMap, rs);
        if (res != null)
            return res;
        res = Polyphenylene.create(molecule, atomIndexMap, rs);
        if (res != null)
            return res;
        res = Polyhelicene.create(molecule, atomIndexMap, rs);
        if (res != null)
            return res;
        return null;
    }

    SpecialFusedRingSystem(Molecule m, int[] atomIndexMap, RingSystem rs) {
        super(m, atomIndexMap);
        // rs is set only after super returns, so the analyses run by SimplePart's constructor
        // cannot use it.
        this.rs = rs;
    }

    @Override
    boolean cyclic() {
        return true;
    }

    @Override
    boolean printBondStereochemistry() {
        return false;
    }

    @Override
    boolean printBondsAsSuffixes() {
        return false;
    }

    @Override
    boolean hasSaturatedBase() {
        return false;
    }

}
