package beldetia.naming.s2n;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A segment of a name: a parent hydride (chain, ring, ring system), a characteristic group, or a
 * substituent built from them. A part attaches to its parent at {@link #root} (an atom of the
 * parent) through its own atom {@link #radical}. The defaults here are those of an acyclic part
 * without substituents; the subclasses override what they know better.
 */
abstract class Part {

    /** The atoms of the part, as a molecule of its own (null for parts built on one atom). */
    Molecule originalMolecule;

    /** The atom of the parent this part is attached to. */
    MolAtom root;

    /** The atom of this part that is attached to the parent, or that bears the free valence. */
    MolAtom radical;

    /** The free-valence ending of a part that is not a simple part ("yl", "ylidene"). */
    String ending;

    /** The primes of the atoms (with the flags of spiro components), indexed like the atoms. */
    int[] primes;

    /** Which part owns each atom of the molecule the part was cut from. */
    HashMap<MolAtom, Part> owners;

    /**
     * Followed upward by resetPrefixName.
     */
    private Part parent;

    private String prefixName;

    /** A part which copies its atoms from the molecule. */
    Part(Molecule m) {
        originalMolecule = m;
        // Parts made from a root only have no molecule, so getAtomCount, getAtom and indexOf throw
        // NullPointerException unless they are overridden.
        primes = new int[m.getAtomCount()];
    }

    /** A part based on a part of the molecule, hanging from root. */
    Part(MolAtom root) {
        this.root = root;
    }

    // ------------------------------------------------------------ names

    abstract String getName();

    /** The name with the retained and traditional names the options ask for. */
    String getRewrittenName(boolean entireName) {
        return StructureToName.rewrite(getName(), entireName);
    }

    /** The name of the part as a substituent prefix, computed once until reset. */
    String getPrefixName() {
        // A null result is not cached and is computed again on the next call.
        if (prefixName == null) {
            prefixName = computePrefixName();
        }
        return prefixName;
    }

    String computePrefixName() {
        return getName();
    }

    /** Forgets the prefix name of the part and of its parents, which contain it. */
    void resetPrefixName() {
        Part p = this;
        // A parent's prefix name includes this one's, so the cache is cleared all the way up; the
        // depth limit of 100 stops the walk if the parents form a cycle.
        for (int depth = 0; p != null && depth < 100; depth++, p = p.parent) {
            p.prefixName = null;
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    // ------------------------------------------------------------ structure

    Part getParent() {
        return parent;
    }

    void setParent(Part parent) {
        this.parent = parent;
    }

    Modifiers getModifiers() {
        return null;
    }

    int getAtomCount() {
        return originalMolecule.getAtomCount();
    }

    MolAtom getAtom(int i) {
        return originalMolecule.getAtom(i);
    }

    int indexOf(MolAtom a) {
        return originalMolecule.indexOf(a);
    }

    /** The index of the atom of this part standing for the given (possibly global) atom, or -1. */
    int safeIndexOf(MolAtom a) {
        // -1 for a null atom or a part without a molecule; the atom is first mapped to this part's
        // copy.
        if (a == null || originalMolecule == null) {
            return -1;
        }
        MolAtom local = SubmoleculeBuilder.localAtom(a, originalMolecule);
        return local == null ? -1 : originalMolecule.indexOf(local);
    }

    int getRadicalIndex() {
        return safeIndexOf(radical);
    }

    MolAtom getOriginalRoot() {
        return root;
    }

    void setEnding(String ending) {
        this.ending = ending;
    }

    /** The sum of the charges of the atoms of the part and of its substituents and suffix groups. */
    int getCharge() {
        int res = 0;
        if (originalMolecule != null) {
            for (int i = originalMolecule.getAtomCount(); --i >= 0;) {
                // Charges are read from the atoms of the molecule the part was cut from.
                res += SubmoleculeBuilder.originalAtom(originalMolecule.getAtom(i)).getCharge();
            }
        }
        Modifiers mod = getModifiers();
        if (mod != null) {
            if (mod.substituents != null) {
                for (Substituent s : mod.substituents) {
                    res += s.part.getCharge();
                }
            }
            if (mod.suffixGroups != null) {
                for (CharacteristicGroup g : mod.suffixGroups) {
                    res += g.getCharge();
                }
            }
        }
        // Substituents held by a SubstituablePart are added on top of those listed in the
        // modifiers.
        if (this instanceof SubstituablePart) {
            for (Part s : ((SubstituablePart) this).getSubstituents()) {
                if (s != null) {
                    res += s.getCharge();
                }
            }
        }
        return res;
    }

    boolean hasCharge() {
        return getCharge() != 0;
    }

    boolean isSalt() {
        return false;
    }

    boolean isHydrogen() {
        // True only for a part of exactly one hydrogen atom.
        return originalMolecule != null && originalMolecule.getAtomCount() == 1
                && originalMolecule.getAtom(0).getAtno() == 1;
    }

    /** True if the part bears a free valence of its own (a radical or an attachment point). */
    boolean hasRadical() {
        return radical != null && Chem.isRadical(SubmoleculeBuilder.originalAtom(radical));
    }

    boolean complex() {
        return false;
    }

    boolean cyclic() {
        return false;
    }

    boolean isBenzene() {
        return false;
    }

    boolean isMethane() {
        return false;
    }

    boolean isAmine() {
        return false;
    }

    boolean isAminoAcid() {
        return false;
    }

    boolean canHaveSuffix() {
        return true;
    }

    boolean needsLocants() {
        return true;
    }

    /** Whether the given locants of substituents (or isotopes) are to be printed. */
    boolean needsLocants(int[] locants, boolean forSubstituents) {
        // A letter locant is printed even when every position is substituted.
        for (int l : locants) {
            if (Util.letterLocant(l)) {
                return true; // N, O ... are always cited
            }
        }
        // a parent substituted at every position takes no locants (hexachloroethane, P-14.3.4.2)
        return needsLocants() && hasSubstituablePosition();
    }

    boolean printBondsAsSuffixes() {
        return true;
    }

    boolean printBondStereochemistry() {
        return true;
    }

    boolean parenthesizeSubstituents() {
        return true;
    }

    boolean noBrackets() {
        Modifiers mod = getModifiers();
        return mod != null && mod.noBrackets;
    }

    boolean noHydro() {
        return false;
    }

    boolean hasSubstituablePosition() {
        return true;
    }

    public void glueToSuffix() {
    }

    int getParentRootBondStereo() {
        return 0;
    }

    // ------------------------------------------------------------ seniority

    /** The seniority of the part as a suffix: lower is more senior, 0 or less if it is none. */
    int suffixJuniority() {
        return 0;
    }

    /** The class of parents: 0 a metal, 1 a ring or ring system, 2 a chain or group; lower is senior. */
    int getSeniorityClass() {
        // The default never gives class 0; that class must come from an override.
        return cyclic() ? 1 : 2;
    }

    /** Lower is more senior as a parent; the maximum never becomes a parent. */
    int parentSeniority() {
        // No part with this default can rank ahead of a part that overrides it.
        return 0x10000000;
    }

    /** Negative if this part is the more senior parent, by rules of its own kind; 0 if it has none. */
    int compareSeniority(Part other) {
        return 0;
    }

    boolean isSameRingSystem(Part that) {
        return false;
    }

    /** True if this part was made to stand in place of the given part. */
    boolean replaced(Part p) {
        return false;
    }

    // ------------------------------------------------------------ substituents

    void addSubstituent(Part substituent, int root) {
        // Parts that take substituents override this method; the default fails.
        throw new S2NRuntimeException.UnexpectedFailure("No substituents on " + getClass().getSimpleName());
    }

    /** Attaches the part at the atom of this part it is rooted at; one already there is not added again. */
    void addSubstituent(Part substituent) {
        // A substituent that is already attached is only re-parented, so calling this again adds
        // no duplicate.
        if (this instanceof SubstituablePart
                && Arrays.asList(((SubstituablePart) this).getSubstituents()).contains(substituent)) {
            substituent.setParent(this);
            return;
        }
        // The index is -1 when the root is not one of this part's atoms; the overload receives it
        // as is.
        addSubstituent(substituent, safeIndexOf(substituent.root));
    }

    void removeSubstituents(ArrayList<Substituent> substituents) {
    }

    /**
     * The part (this one, or one of its substituents or suffix groups) that holds the given atom
     * of the molecule; null if none does.
     */
    Part getRealParent(MolAtom atom) {
        // Suffix groups are searched first, so they claim an atom before this part does.
        Modifiers mod = getModifiers();
        if (mod != null && mod.suffixGroups != null) {
            for (CharacteristicGroup g : mod.suffixGroups) {
                Part res = g.getRealParent(atom);
                if (res != null) {
                    return res;
                }
            }
        }
        // Only a simple part claims its own atoms.
        if (this instanceof SimplePart && SubmoleculeBuilder.localAtom(atom, originalMolecule) != null) {
            return this;
        }
        return null;
    }

    /**
     * The part that the given part, rooted at an atom of this one, is to be attached to; null if
     * this simple part takes it among its own substituents.
     */
    Part getRealParent(Part p) {
        Part res = getRealParent(SubmoleculeBuilder.originalAtom(p.root));
        // A null result tells the caller to keep the part among this part's own substituents.
        return res == this && this instanceof SimplePart ? null : res;
    }

    // ------------------------------------------------------------ locants of group atoms

    /** The locant of a group atom without a label: its element symbol. */
    static int heteroLocant(MolAtom a) {
        return Util.groupLocant(a.getSymbol());
    }

    static char heteroSymbol(int locant) {
        String s = Util.groupLocantString(locant);
        // An unknown locant gives '?' rather than failing.
        return s == null || s.isEmpty() ? '?' : s.charAt(0);
    }

    /** The atom of a suffix group a substituent locant refers to; none are encoded that way here. */
    static MolAtom encodedRoot(int locant) {
        return null;
    }
}
