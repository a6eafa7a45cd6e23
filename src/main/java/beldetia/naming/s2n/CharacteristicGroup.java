/*
 * Builds the name of a functional group matched from a GroupDictionary.Structure, in prefix,
 * suffix or parent form. The static create method picks the prefix text and the constructor stores
 * it. getName, computePrefixName, getSuffixName and getParentName all pass through substituents().
 * That method tidies attached parts and gathers substituent locants, isotopes, chirality and the
 * ezBond into a Modifiers object, which prints them ahead of the ending. The substituents array is
 * shared state: addSubstituents nests parts that hang on other parts, and computeRoots derives
 * locants from atom labels.
 */
package beldetia.naming.s2n;

import beldetia.core.ChemConst;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.ArrayList;

class CharacteristicGroup extends SubstituablePart {

    CharacteristicGroup(MolAtom root) {
        super(root);
    }

    CharacteristicGroup(MolAtom root, MolAtom alternateRoot, MolAtom start,
            GroupDictionary.Structure group, boolean eatCarbon, String prefixName, boolean asPrefix, MolAtom usualRadical) {
        super(root);
        this.radical = start;
        this.alternateRoot = alternateRoot;
        this.group = group;
        this.eatCarbon = eatCarbon;
        this.prefixName = prefixName;
        this.asPrefix = asPrefix;
        this.usualRadical = usualRadical;
    }

    /**
     * The name is chosen in order: the dictionary prefix name, then radicalName when start is a
     * real radical. For a turned group (usualRadical non-null) that has a turnedPrefixName, the
     * turned radical or turned prefix name follows, and asPrefix is forced true. A name ending in
     * "yl" then has those two letters replaced by Chem.substituentEnding[type]. The type comes
     * from Chem.effectiveRadicalCount for the turned radical name, and otherwise from the
     * root-to-start bond order, so a double bond gives type 2. A type of -1 (no bond) or 0 leaves
     * the name unchanged.
     */
    static CharacteristicGroup create(MolAtom root, MolAtom alternateRoot, MolAtom start,
            GroupDictionary.Structure match, boolean asPrefix, MolAtom usualRadical) {
        boolean turned = usualRadical != null;

        String prefixName = match.getPrefixName();

        if (match.radicalName != null && Chem.isRealRadical(start))
            prefixName = match.radicalName;

        if (turned && match.turnedPrefixName != null) {
            if (match.turnedRadicalName != null && Chem.isRealRadical(start))
                prefixName = match.turnedRadicalName;
            else
                prefixName = match.turnedPrefixName;
            asPrefix = true;
        }

        if (root != null && start != null && prefixName != null && prefixName.endsWith("yl")) {
            int type = -1;
            if (prefixName.equals(match.turnedRadicalName))
                type = Chem.effectiveRadicalCount(start, false);
            else {
                MolBond bond = root.getBondTo(start);
                if (bond != null)
                    type = bond.getType();
            }

            if (type > 0)
                prefixName = prefixName.substring(0, prefixName.length() - 2) +
                        Chem.substituentEnding[type];
        }
        return new CharacteristicGroup(root, alternateRoot, start, match,
                match.eatCarbon, prefixName, asPrefix, usualRadical);
    }

    MolAtom alternateRoot;

    /**
     * When the group absorbs a carbon (eatCarbon), alternateRoot is used as the original root
     * instead of the superclass's.
     */
    protected MolAtom getOriginalRoot() {
        if (eatCarbon)
            return alternateRoot;

        return super.getOriginalRoot();
    }

    boolean eatCarbon = false;
    boolean asPrefix;
    MolAtom usualRadical;
    GroupDictionary.Structure group;

    MolAtom[] atoms;

    /**
     * Counting stops at the second match, so this answers whether at least two atoms of the given
     * atomic number are present. Null entries are skipped, and a null array gives false.
     */
    boolean hasSeveral(int atno) {
        if (atoms == null)
            return false;
        int count = 0;
        for (MolAtom a : atoms) {
            if (a != null && a.getAtno() == atno) {
                if (++count == 2)
                    return true;
            }
        }
        return false;
    }

    MolBond rootBond;

    void setRootBond(MolBond rootBond) {
        this.rootBond = rootBond;
    }

    /**
     * Bond order to the parent, defaulting to 1 when no root bond has been set.
     */
    int getType() {
        return rootBond == null ? 1 : rootBond.getType();
    }

    String prefixName;

    /**
     * asPrefix, which create may force to true for turned groups, selects between the prefix form
     * and the parent form.
     */
    String getName() {
        return asPrefix ? getPrefixName() : getParentName();
    }

    /**
     * A group with no suffix form can only appear as a prefix, so its prefix name is shown.
     */
    public String toString() {
        if (group != null && group.suffixName == null)
            return getPrefixName();

        return super.toString();
    }

    /**
     * The ending "amido" becomes "formamido". Any other ending in "amido" that does not start with
     * "carba" gets "methan" before a vowel or "methane" before a consonant, so "sulfonamido"
     * becomes "methanesulfonamido". Anything else is returned unchanged.
     */
    private String unsubstitutedVersion(String end) {
        if ("amido".equals(end))
            return "formamido";
        else if (end.endsWith("amido") && !end.startsWith("carba"))
            if (Util.isVowel(end.charAt(0)))
                return "methan" + end;
            else
                return "methane" + end;
        return end;
    }

    /**
     * A null array counts as unlocated. Otherwise the result is true only if some entry is the
     * -899 value that computeRoots writes for a missing root or for the usual radical.
     */
    private boolean hasUnlocatedSubstituent(int[] locants) {
        if (locants == null)
            return true;

        for (int i = locants.length; --i >= 0;)
            if (locants[i] == -899)
                return true;

        return false;
    }

    /**
     * Applies to groups that accept substituents or whose prefix ends in "amido". Each SimplePart
     * substituent with a "yl" ending is glued to the suffix, with two exceptions. Complex parts
     * that are neither benzene nor a Chain are skipped when substituents are accepted.
     * Nitrogen-rooted parts are skipped when they are not.
     */
    private void prettifySubstituents() {
        if (substituents == null)
            return;

        if (group != null && (group.acceptsSubstituents || noYl())) {
            for (int i = substituents.length; --i >= 0;) {
                if (!(substituents[i] instanceof SimplePart))
                    continue;
                SimplePart p = (SimplePart) substituents[i];

                if (!"yl".equals(p.modifiers.getEnding()))
                    continue;
                if (p.complex() && group.acceptsSubstituents && !p.isBenzene() &&
                        !(p instanceof Chain) || (!group.acceptsSubstituents && p.root.getAtno() == 7))
                    continue;
                p.glueToSuffix();
            }
        }
    }

    /**
     * Shared builder for all three name forms, where end is the bare ending. Locants are computed
     * only for the parent form or a turned group. The ending switches to its unsubstituted version
     * when there are no substituents, or when locants were computed and none is -899.
     */
    String substituents(String end, boolean asPrefix, boolean asSuffix) {
        prettifySubstituents();
        boolean asParent = !asPrefix && !asSuffix;
        StringBuffer res = new StringBuffer();
        Modifiers mod = new Modifiers(this);

        if (substituents != null) {
            int[] roots = asParent || isTurned() ? computeRoots() : null;
            mod.addSubstituents(roots, substituents);
            if (!hasUnlocatedSubstituent(roots))
                end = unsubstitutedVersion(end);
        } else
            end = unsubstitutedVersion(end);

        // Each atom with a nonzero mass number is reported as an isotope with the -899 locant.
        // atoms[0] is skipped only when the group eats a carbon and has a non-cyclic parent.
        if (atoms != null)
            for (MolAtom a : atoms) {
                if (a != null && (a != atoms[0] || !group.eatCarbon ||
                        getParent() == null || getParent().cyclic()) &&
                        a.getMassno() != 0)
                    mod.addIsotope(-899, a.getAtno(), a.getMassno());
            }

        // Chirality and the ezBond double bond are left out of the suffix form.
        if (!asSuffix) {
            mod.addChiralAtom(Chem.getChirality(radical));
            if (ezBond != null) {
                mod.addBond(2,
                        originalMolecule.indexOf(ezBond.getAtom1()),
                        originalMolecule.indexOf(ezBond.getAtom2()));
            }
        }

        mod.printPrefix(null, null, res);
        // A prefix ending in "benzene" that comes before "amido" loses its last three letters,
        // which gives "benzamido".
        if ("amido".equals(end) && res.toString().endsWith("benzene"))
            res.delete(res.length() - 3, res.length());
        // A hyphen separates a non-empty prefix from an ending that itself contains a hyphen.
        if (res.length() > 0 && end.indexOf('-') != -1)
            res.append('-');
        res.append(end);
        return mod.getFullName(res.toString()).intern();
    }

    /**
     * Returns true only when the group needs locants and at least one substituent's original root
     * atom has no extra label and is not the usual radical.
     */
    boolean needsLocants() {
        if (group == null || substituents == null ||
                !group.needsLocants())
            return false;

        boolean toLabelLess = false;
        for (Part sub : substituents) {
            if (sub != null) {
                MolAtom root = SubmoleculeBuilder.originalAtom(sub.root);
                if (root != null && root.getExtraLabel() == null &&
                        !isUsualRadical(root))
                    toLabelLess = true;
            }
        }

        return toLabelLess;
    }

    boolean isTurned() {
        return usualRadical != null;
    }

    /**
     * When the group is turned, the usual radical takes the place of the group's own radical.
     */
    boolean isUsualRadical(MolAtom a) {
        MolAtom radical = usualRadical != null ? usualRadical : this.radical;
        return a == SubmoleculeBuilder.originalAtom(radical);
    }

    /**
     * Holds one entry per substituent: -899 for a missing root or the usual radical, -900 for a
     * root labelled with a single space, and heteroLocant for an unlabelled root. Any other label
     * throws. Returns null when needsLocants is false.
     */
    int[] computeRoots() {
        if (!needsLocants())
            return null;

        int[] res = new int[substituents.length];
        for (int i = substituents.length; --i >= 0;) {
            MolAtom root = SubmoleculeBuilder.originalAtom(substituents[i].root);
            if (root == null || isUsualRadical(root))
                res[i] = -899;
            else {
                String label = root.getExtraLabel();
                if (" ".equals(label))
                    res[i] = -900;
                else if (label != null) {
                    throw new S2NRuntimeException.UnexpectedFailure("Locants should assigned to all " +
                            "atoms in the group: " + this.group);
                } else {
                    res[i] = heteroLocant(root);
                }
            }
        }

        return res;
    }

    String computePrefixName() {
        String end = getPrefixNameEnd();
        return substituents(end, true, false);
    }

    String getPrefixNameEnd() {
        if (prefixName != null)
            return prefixName;

        throw new S2NRuntimeException.UnexpectedFailure("Group " + group + " cannot be expressed as a prefix");
    }

    String getSuffixName() {
        if (asPrefix)
            return getPrefixNameEnd();

        if (group.suffixName == null)
            throw new S2NRuntimeException.UnexpectedFailure("Group " + this.group + " cannot be a suffix");
        return substituents(group.suffixName, false, true).intern();
    }

    String getParentName() {
        return substituents(getParentNameStem(), false, false);
    }

    /**
     * A group that has a radical uses its prefix name as the stem. The carboxamide,
     * carboximidamide and carboxylate suffixes map to one-carbon parent names.
     */
    private String getParentNameStem() {
        String suffixName = hasRadical() ? prefixName : group.suffixName;
        if (suffixName == null)
            throw new S2NRuntimeException.UnexpectedFailure("Group " + this.group + " cannot be a parent");
        if (suffixName.equals("carboxamide"))
            return "formamide";
        else if (suffixName.equals("carboximidamide"))
            return "methanimidamide";
        else if (suffixName.equals("carboxylate"))
            return "formate";
        else
            return suffixName;
    }

    boolean isHydroxy() {
        return group != null && "hydroxy".equals(group.prefixName);
    }

    boolean isKetone() {
        return "one".equals(group.suffixName);
    }

    /**
     * A ketone whose root element sits in a periodic column below 14 or above 16 is treated as not
     * expressible as a suffix.
     */
    boolean isNonSuffixKetone() {
        if (isKetone() && root != null) {
            int column = ChemConst.getColumn(root.getAtno());
            if (column < 14 || column > 16)
                return true;
        }
        return false;
    }

    boolean isEster() {
        return group != null && group.getSuffix1() == 9;
    }

    private int specialJuniority = -1;

    MolBond ezBond;

    protected String getSpecialLocant() {
        return null;
    }

    int repeatedPrimes = -1;

    static final int suffixJuniorityMultiplier = 2;
    static final int suffixJuniorityTurnedMalus = 1;

    void forceAsSuffix() {
        specialJuniority = 1;
    }

    void clearAsSuffix() {
        specialJuniority = -1;
    }

    /**
     * Non-suffix ketones give -1 and a forced suffix gives 1. Otherwise the dictionary juniority
     * is doubled and a turned group adds 1, so a juniority of 3 gives 6, or 7 when turned.
     */
    int suffixJuniority() {
        if (isNonSuffixKetone())
            return -1;
        if (specialJuniority != -1)
            return specialJuniority;

        int res = suffixJuniorityMultiplier * group.suffixJuniority;
        if (isTurned())
            res += suffixJuniorityTurnedMalus;
        return res;
    }

    /**
     * Prefix-only groups get the maximum seniority value; all others use the superclass rule.
     */
    int parentSeniority() {
        return group != null && group.suffixName == null ?
                Integer.MAX_VALUE :
                super.parentSeniority();
    }

    /**
     * The checks run in order. A group marked complex is complex, and a group with no substituents
     * is simple. With no group it is complex. A single methane substituent on a group that accepts
     * substituents is simple, as is a single non-complex substituent on an amido prefix. Anything
     * else is complex.
     */
    boolean complex() {
        if (group != null && group.complex)
            return true;

        if (substituents == null)
            return false;

        if (group == null)
            return true;

        if (group.acceptsSubstituents &&
                substituents.length == 1 &&
                substituents[0].isMethane())
            return false;
        if (noYl() && substituents.length == 1 &&
                !substituents[0].complex())
            return false;
        return true;
    }

    boolean noYl() {
        return prefixName != null && prefixName.endsWith("amido");
    }

    /**
     * After merging, the substituents are re-scanned so that any part rooted on another part's
     * radical atom moves under that part.
     */
    void addSubstituents(Part[] newSubstituents) {
        if (newSubstituents == null || newSubstituents.length == 0)
            return;

        super.addSubstituents(newSubstituents);

        findSubstituentsOnSubstituents();
    }

    /**
     * Compares every ordered pair. When s1's original root is s2's original radical, s1 is added
     * to s2 at the radical's index and its own slot is set to null. The array is then rebuilt
     * without the nulls by copying from the last index, so the kept parts end up in the reverse of
     * their old order.
     */
    private void findSubstituentsOnSubstituents() {
        int nbRemoved = 0;
        for (int i = substituents.length; --i >= 0;)
            for (int j = substituents.length; --j >= 0;) {
                if (i == j)
                    continue;
                final Part s1 = substituents[i];
                final Part s2 = substituents[j];
                if (s1 == null || s2 == null)
                    continue;

                MolAtom s1Root = SubmoleculeBuilder.originalAtom(s1.root);
                MolAtom s2Radical = SubmoleculeBuilder.originalAtom(s2.radical);
                if (s1Root == s2Radical) {
                    s2.addSubstituent(s1, s2.originalMolecule.indexOf(s2.radical));
                    substituents[i] = null;
                    ++nbRemoved;
                }
            }

        if (nbRemoved > 0) {
            Part[] substituents = new Part[this.substituents.length - nbRemoved];
            int n = 0;
            for (int k = this.substituents.length; --k >= 0;)
                if (this.substituents[k] != null)
                    substituents[n++] = this.substituents[k];
            this.substituents = substituents;
        }
    }

    void removeSubstituents(ArrayList<Substituent> substituents) {
        if (this.substituents == null)
            return;
        for (int i = this.substituents.length; --i >= 0;)
            this.substituents[i].removeSubstituents(substituents);
    }

    /**
     * Returns this group if atom is its radical's original atom or one of atoms. Otherwise it
     * returns the first substituent whose own search succeeds, and failing that the superclass
     * lookup.
     */
    Part getRealParent(MolAtom atom) {
        if (atom == SubmoleculeBuilder.originalAtom(radical))
            return this;
        if (atoms != null) {
            for (int i = atoms.length; --i >= 0;) {
                if (atom == atoms[i])
                    return this;
            }
        }
        if (substituents != null) {
            for (int i = substituents.length; --i >= 0;) {
                final Part sub = substituents[i];
                if (sub == null)
                    continue;
                Part res = sub.getRealParent(atom);
                if (res != null)
                    return res;
            }
        }
        return super.getRealParent(atom);
    }


    /**
     * Returns 0 when there is no root bond, and otherwise the stereo value Modifiers reads from
     * it.
     */
    int getParentRootBondStereo() {
        if (rootBond == null)
            return 0;
        return Modifiers.getBondStereo(rootBond);
    }

    String getPrefix() {
        if (group == null)
            return null;
        return group.getPrefix();
    }

    /**
     * The dictionary group's charge is used when it is nonzero; otherwise the superclass charge is
     * returned.
     */
    int getCharge() {
        int charge = group == null ? 0 : group.getCharge();
        if (charge == 0)
            return super.getCharge();
        return charge;
    }
}
