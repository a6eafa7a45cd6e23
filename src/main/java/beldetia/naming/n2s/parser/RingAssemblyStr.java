/*
 * Builds a ring assembly: multiplier copies of one ring unit, each relabelled with primes or a
 * numeric superscript prefix, are fused into one molecule and then joined in generate by bonds
 * named in the locant list. The bond order comes from a radical suffix on the unit, which the
 * constructor strips, or is 1 when there is none. The static helpers give the number of units a
 * locant list implies and the locants as seen inside a single unit.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lexer.data.ComplexLocant;
import beldetia.naming.n2s.lexer.data.Locant;
import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.SimpleLocant;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class RingAssemblyStr extends Str {

    /**
     * Type 12 lists count one unit per locant, e.g. 1,1' gives 2; type 3 lists hold one complex
     * locant per link, so n links join n + 1 units; any other type gives -1.
     */
    public static int length(LocantList locants) {
        if (locants.getLocantListType() == 12) {
            return locants.size();
        } else if (locants.getLocantListType() == 3) {
            return locants.size() + 1;
        } else {
            return -1;
        }
    }

    /**
     * Maps assembly locants back to the unit's own numbering: primes are stripped, and each half
     * of a complex locant contributes either its superscript value or its unprimed locant, so
     * every complex locant yields two entries.
     */
    public static LocantList parentLocants(LocantList locants) {
        if (locants.getLocantListType() == 12) {
            return locants.withoutPrimes();
        } else if (locants.getLocantListType() == 3) {
            LocantList res = new LocantList();
            for (Locant l : locants.getLocantsList()) {
                ComplexLocant cl = (ComplexLocant) l;
                SimpleLocant sl = cl.getFirstLocant();
                Locant parentLocant;
                if (sl.hasSuperscript()) {
                    parentLocant = new SimpleLocant(sl.getSuperscript());
                } else {
                    parentLocant = sl.withoutPrimes();
                }
                res.addLocant(parentLocant);
                sl = cl.getSecondLocant();
                if (sl.hasSuperscript()) {
                    parentLocant = new SimpleLocant(sl.getSuperscript());
                } else {
                    parentLocant = sl.withoutPrimes();
                }
                res.addLocant(parentLocant);
            }
            return res;
        } else {
            return locants;
        }
    }

    private Str single;
    private final int multiplier;
    private LocantList locants;
    private final boolean usingSuperscripts;
    private final int bondOrder;

    public RingAssemblyStr(int multiplier, Str single, LocantList locants) {
        name = "RingAssemblyStr";
        this.multiplier = multiplier;
        this.single = single;
        if (single.is("phen")) {
            single.setName("benzene");
        }
        single.setParent(this);
        // A radical suffix on the unit sets the order of the linking bonds and is removed so it is
        // not applied to the unit itself.
        if (single.radical == null) {
            bondOrder = 1;
        } else {
            bondOrder = single.radical.getRadical();
            single.remove(single.radical);
            single.radical = null;
        }
        this.locants = locants;
        // Superscript labelling is decided from the first complex locant only.
        this.usingSuperscripts = locants != null && locants.getLocantListType() == 3 &&
                ((ComplexLocant) locants.getLocant(0)).getFirstLocant().hasSuperscript();
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    /**
     * Left empty, so no explicit radical is added to the assembly.
     */
    @Override
    protected void addExplicitRadical() {
    }

    @Override
    public Str clone() {
        // The unit and the locant list are cloned as well, so the copy does not share them with
        // this assembly.
        RingAssemblyStr res = (RingAssemblyStr) super.clone();
        res.single = single.clone();
        res.locants = locants == null ? null : locants.clone();
        return res;
    }

    @Override
    public Molecule createParentMolecule() {
        Molecule one = single.getMolPublic();
        Molecule res = Util.newMolecule();
        for (int i = 0; i < multiplier; ++i) {
            Molecule cur = createPrimedVersion(one, i);
            res.fuse(cur);
        }
        return res;
    }

    @Override
    public void generate() {
        if (locants != null) {
            if (locants.getLocantListType() == 12) {
                // A type-12 list must name exactly two atoms with different prime counts, e.g.
                // 1,1' is accepted but 1,1 throws.
                if (locants.size() != 2) {
                    throw new RuntimeException("Invalid locants for ring assembly: " + locants);
                }
                Locant l0 = locants.getLocant(0), l1 = locants.getLocant(1);
                if (l0.getPrimes() == l1.getPrimes()) {
                    throw new RuntimeException("Missing primes in ring assembly");
                }
                MolAtom a0 = getAtom(l0);
                MolAtom a1 = getAtom(l1);
                Util.addBond(getParentMol(), new MolBond(a0, a1, bondOrder));
            } else if (locants.getLocantListType() == 3) {
                // A type-3 list needs multiplier - 1 complex locants, e.g. two for multiplier 3,
                // and each adds one bond between its two atoms.
                if (locants.size() + 1 != multiplier) {
                    throw new RuntimeException("Invalid number of locants for ring assembly: " + locants);
                }
                for (int left = 0, right; (right = left + 1) < multiplier; left = right) {
                    ComplexLocant cl = (ComplexLocant) locants.getLocant(left);
                    MolAtom a0 = getAtom(cl.getFirstLocant());
                    MolAtom a1 = getAtom(cl.getSecondLocant());
                    Util.addBond(getParentMol(), new MolBond(a0, a1, bondOrder));
                }
            } else {
                throw new RuntimeException("Invalid locants for ring assembly: " + locants);
            }
        }
        super.generate();
    }

    //****************************************** PRIVATE *********************************************
    //************************************************************************************************

    private Molecule createPrimedVersion(Molecule one, int i) {
        // Copy i gets either the prefix i + 1 and a caret, e.g. 1 becomes 3^1 in the third copy,
        // or i appended primes, e.g. 1 becomes 1'' in the third copy.
        String suffix = "";
        String prefix;
        if (usingSuperscripts) {
            prefix = (i + 1) + "^";
        } else {
            prefix = "";
            while (i-- > 0) {
                suffix += "'";
            }
        }
        Molecule res = one.clone();
        for (MolAtom a : res.getAtomArray()) {
            String[] locants = getLocants(a);
            if (locants != null) {
                setLocant(a, null);
                for (String locant : locants) {
                    // Locants that already end in a prime are dropped, so only the unit's plain
                    // locants are relabelled.
                    if (!locant.endsWith("'")) {
                        addLocant(a, prefix + locant + suffix);
                    }
                }
            }
        }
        return res;
    }
}
