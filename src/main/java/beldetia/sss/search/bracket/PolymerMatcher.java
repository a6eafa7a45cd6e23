package beldetia.sss.search.bracket;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings polymer structures to the form their repeating units are compared in: the open ends of
 * the polymer brackets (the star atoms bonded to a bracket's atoms from outside) are removed, so
 * only the repeating unit's own atoms and bonds remain.
 */
public class PolymerMatcher {

    /**
     * This is changed in place by transform and must be set before transform is called.
     */
    private Molecule query;
    private boolean fingerprintMode;

    /** @param query the polymer structure, transformed in place */
    public void setQuery(Molecule query) {
        this.query = query;
    }

    /** Sets the transformation for fingerprint generation: the brackets themselves stay. */
    public void setFingerprintOptions() {
        fingerprintMode = true;
    }

    /**
     * @param removeEnds whether the open end atoms of the brackets are removed
     */
    public void transform(boolean removeEnds) {
        // With removeEnds false nothing changes at all, not even the ungrouping of the brackets.
        if (!removeEnds) {
            return;
        }
        // Ends are collected first and removed after the walk, so atoms are not removed while the
        // brackets' atoms and ligands are being iterated.
        List<MolAtom> ends = new ArrayList<MolAtom>();
        for (int i = 0; i < query.getSgroupCount(); i++) {
            Sgroup sg = query.getSgroup(i);
            if (!PolymerUtil.isPolymerSgroup(sg)) {
                continue;
            }
            for (MolAtom a : sg.getAtomArray()) {
                for (MolAtom l : a.getLigands()) {
                    // Only atoms outside the bracket are taken. The contains check keeps an end
                    // shared by two brackets from being listed twice.
                    if (!sg.hasAtom(l) && isOpenEnd(l) && !ends.contains(l)) {
                        ends.add(l);
                    }
                }
            }
        }
        for (MolAtom e : ends) {
            query.removeAtom(e);
        }
        // In fingerprint mode the brackets stay; only their open ends go.
        if (!fingerprintMode) {
            // Walking from the end keeps the lower indexes valid if ungrouping removes the Sgroup.
            for (int i = query.getSgroupCount() - 1; i >= 0; i--) {
                if (PolymerUtil.isPolymerSgroup(query.getSgroup(i))) {
                    query.ungroupSgroup(i);
                }
            }
        }
    }

    private static boolean isOpenEnd(MolAtom a) {
        // && binds before ||, so a star is either a STAR atom or a pseudo atom whose alias is "*".
        return a.getAtno() == MolAtom.STAR
                || a.getAtno() == MolAtom.PSEUDO && "*".equals(a.getAliasstr());
    }
}
