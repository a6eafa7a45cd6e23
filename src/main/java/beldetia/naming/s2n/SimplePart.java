/*
 * Names a molecule part from a recognized skeleton plus a Modifiers object that collects its
 * substituents, suffixes, chirality, charges and isotopes. The molecule constructor fills
 * modifiers at once through the initialize hook, the saturation analysis and the atom analysis, in
 * that order. getName ranks the candidates from recognize through bestNumberings and takes one
 * survivor. It prints the hetero prefixes and the descriptor name, then wraps them in the
 * modifiers' prefixes and suffixes. Subclasses supply recognize and nameDescriptor and may
 * override the default hooks.
 */
package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

abstract class SimplePart extends Part {  // size of molecule varies - name segment without any child atoms
    /**
     * These calls run inside a subclass's super call, so overrides still see subclass fields such
     * as rs unset. modifiers already exists, because field initializers run right after super(m).
     */
    SimplePart(Molecule m, int[] atomIndexMap) {
        super(m);
        this.atomIndexMap = atomIndexMap;
        initialize();
        analyseSaturation();
        analyseAtoms();
    }

    protected void initialize() {}
    
    SimplePart(Molecule m) {
        this(m, null);
    }

    /**
     * Runs no saturation or atom analysis, unlike the molecule constructors.
     */
    SimplePart(MolAtom root) {
        super(root);
    }

    Modifiers modifiers = new Modifiers(this);
    int[] atomIndexMap;

    @Override
    Modifiers getModifiers() {
        return modifiers;
    }

    /**
     * The atom's own radical count plus connections decides the ending. A total of zero leaves
     * radical and the ending unchanged; otherwise the ending from Chem.ylSuffix is set at the
     * atom's index in originalMolecule.
     */
    void setRadical(MolAtom radical, int connections) {
        int count = Chem.radicalCount(radical, true)+connections;
        if (count == 0)
            return;
        this.radical = radical;
        String ending = Chem.ylSuffix(count);
         int loc = originalMolecule.indexOf(radical);
         modifiers.setEnding(loc, ending);
    }

    // returns the candidate [descriptor, numbering] pairs
    abstract int[][][] recognize();

    // return new numbering variant, which includes numbering for the other atoms
    int[][][] addMissingNumbering(int[][][] results, IntVector spiroAtoms, boolean prioritizeSpiro) { // for Spirans
        return results;
    }

    // return new numbering variant, which includes numbering for the other atoms
    int[][][] addMissingNumbering(int[][][] results, Modifiers modifiers) { // for Spirans
        return results;
    }

    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix, boolean asFusedComponent) {
        return nameDescriptor(descriptor, numbering, saturatedBase, omitSuffix);
    }

    abstract String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix);

    void namePrefix(int[] descriptor, int[] numbering, boolean bracket, boolean global, boolean printHeteros, boolean printLambdas, StringBuffer to) {}

    boolean hasSaturatedBase() {
        return true;
    }
    
    @Override
    boolean hasSubstituablePosition() {
        // Scans atoms from last to first and returns true at the first whose original atom has a
        // non-isotope hydrogen; an empty part gives false. When the first suffix group sits at
        // atom i and eats a carbon, the first atom of its query is checked instead.
        int i = getAtomCount();
        while (--i >= 0) {
            MolAtom a = getAtom(i);
            if (modifiers.suffixGroups!=null && i==modifiers.suffixLocants[0] && modifiers.suffixGroups.get(0).group!=null && modifiers.suffixGroups.get(0).group.eatCarbon) {
                a = modifiers.suffixGroups.get(0).group.query.getAtom(0);
            }
            a = SubmoleculeBuilder.originalAtom(a);
            if (Chem.getNonIsotopeHCount(a) > 0)
                return true;
        }
        return false;
    }

    boolean ignoreHeteroAtoms() {
        return false;
    }

    boolean printHeteroLocations(HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        return false;
    }

    boolean maximizeFusions() {
        return false;
    }

    /**
     * Order matters. Spiro numbering is filled first, and a null result ends here. Hetero ranking
     * passes the radical only when hasRadical is true. Fusion ranking applies only to
     * SpecialFusedRingSystem subclasses. The remaining numbering is then filled from modifiers,
     * and modifier ranking runs last and only if useModifiers is set.
     */
    int[][][] bestNumberings(int[][][] candidates, boolean useModifiers) {
        candidates = addMissingNumbering(candidates, null, false);
        if (candidates == null)
            return null;
        candidates = HeteroAnalyser.bestHeteroResults(originalMolecule, hasRadical() ? radical : null, candidates);
        if (this instanceof SpecialFusedRingSystem) {
            candidates = GeneralFusedRingSystem.bestFusionNumberings(originalMolecule, candidates, maximizeFusions());
        }

        candidates = addMissingNumbering(candidates, modifiers);

        if (useModifiers)
            candidates = modifiers.bestNumberings(candidates);

        return candidates;
    }

    int[][][] bestNumberings(boolean useModifiers) {
        return bestNumberings(recognize(), useModifiers);
    }

    @Override
    String getName() {
        // Runs first because it adds atropisomeric centres to modifiers, and the modifier ranking
        // in bestNumberings reads them.
        findStereogenicAxe();
        int[][][] result = bestNumberings(recognize(), true);
        int[] descriptor = null;
        int[] numbering = null;
        // With no candidates, descriptor and numbering stay null; otherwise one survivor is picked
        // with Util.randomInt.
        if (result.length != 0) {
            int[][] bestResult = result[Util.randomInt(result.length)];
            descriptor = bestResult[0];
            numbering = bestResult[1];
        }
        boolean isHetero = HeteroAnalyser.hasHeteroAtoms(originalMolecule);
        HeteroAnalyser ha = new HeteroAnalyser(this);
        String name = ha.print(descriptor, numbering);
        // If the hetero printout is not a whole name, the descriptor name follows it. A dash goes
        // between them when that name starts with a digit and the prefix is not empty.
        if (!ha.completeName) {
            String mainName = nameDescriptor(descriptor, numbering, hasSaturatedBase(), false);
            if (name.length() > 0 && Util.isDigit(mainName.charAt(0)))
                name += "-";
            name += mainName;
        }
        // Amino acids always go on, since the ending rules below can change their name.
        if (modifiers.isEmpty() && !isAminoAcid())
            return name;

        StringBuffer res = new StringBuffer(name.length()+20);

        if (modifiers.printPrefix(numbering, null, res))
            return res.toString();

        // Once modifiers record bonds, a trailing "ane" is cut, so "hexane" becomes "hex" before
        // the suffixes are added.
        if (!modifiers.hasNoBonds() && name.endsWith("ane"))
            name = name.substring(0, name.length()-3);

        // For amino acids the ending changes the name. "ol" is dropped. "amine" turns aspartic and
        // glutamic acid into isoasparagine and isoglutamine, and otherwise becomes "amide". "yl"
        // or no ending swaps in the name from AminoAcid.acylName.
        if (isAminoAcid()) {
            String ending = modifiers.getEnding();
            if ("ol".equals(ending)) {
                modifiers.setEnding(null);
            } else  if ("amine".equals(ending)) {
                if (name.equals("aspartic acid")) {
                    name = "isoasparagine";
                    modifiers.setEnding(null);
                } else if (name.equals("glutamic acid")) {
                    name = "isoglutamine";
                    modifiers.setEnding(null);
                } else {
                    modifiers.setEnding("amide");
                }
            } else if ("yl".equals(ending) || ending==null) {
                name = AminoAcid.acylName(originalMolecule.getAtom(0), root);
                modifiers.setEnding(null);
            }

        }

        // A dash separates prefixes from the name unless the name opens with a dash or a space. A
        // name opening with a Latin letter gets a dash only if its second character is a dash, as
        // in "N-".
        if (res.length() > 0 && name.charAt(0) != '-' && name.charAt(0) != ' ' && (!Util.isLatinLetter(name.charAt(0)) || name.charAt(1) == '-'))
            Util.appendDash(res);
        res.append(name);

        if (!name.equals(" group"))
            modifiers.printSuffix(numbering, null, false, isHetero, res);
        String fullName = res.toString();
        fullName = modifiers.getFullName(fullName);
        return fullName;
    }

    boolean notComplex = false; // eg Na[Na] : Na is substituent of Na[]

    @Override
    boolean complex() {
        if (notComplex)
            return false;
        if (isAminoAcid() && modifiers.getNumberOfSubstituents()<=1)
            return false;
        return modifiers.substituents!=null;
    }

    @Override
    void addSubstituent(Part substituent, int root) {
        modifiers.addSubstituent(root, substituent);
    }

    @Override
    void removeSubstituents(ArrayList<Substituent> substituents) {
        if (modifiers==null || modifiers.substituents==null)
            return;
        for (Substituent s : modifiers.substituents) {
            s.part.removeSubstituents(substituents);
        }
    }

    @Override
    Part getRealParent(MolAtom atom) {
        // Searches the substituent parts depth first in list order and returns the first non-null
        // answer before falling back to the base class.
        if (modifiers.substituents!=null) {
            for (Substituent s : modifiers.substituents) {
                Part res = s.part.getRealParent(atom);
                if (res != null)
                    return res;
            }
        }
        return super.getRealParent(atom);
    }
    
    void analyseSaturation() {
        SaturationAnalyser.analyse(this, modifiers);
    }

    void analyseAtoms() {
        analyseAtoms(originalMolecule, modifiers);
    }

    /**
     * Each atom is mapped back to its original atom, but every record is stored under the part's
     * own index i.
     */
    static void analyseAtoms(Molecule m, Modifiers modifiers) {
        int i = m.getAtomCount();
        while (--i >= 0) {
            MolAtom a = SubmoleculeBuilder.originalAtom(m.getAtom(i));
            int chirality = Chem.getChirality(a);
            if (chirality != 0) {
                modifiers.addChiralAtom(i, chirality);
            }

            int charge = a.getCharge();

            String suffix = Chem.suffix(a, m.getAtom(i), false, false);
            if ("ium+ylium".equals(suffix) && charge==2) {  // double charge
                modifiers.addCumulativeSuffix(i, "ium");
                modifiers.addCumulativeSuffix(i, "ylium");
            } else {
                if (suffix != null) {
                    // Other suffixes are added once per unit of charge: charge -2 adds the suffix
                    // twice, and charge 0 adds none.
                    int n = Math.abs(charge);
                    while (--n >= 0) {
                        modifiers.addCumulativeSuffix(i, suffix);
                    }
                }
            }

            int isotope = a.getMassno();
            if (isotope != 0) {
                modifiers.addIsotope(i, isotope);
            }
        }
    }

    void findStereogenicAxe() {
        // The map is keyed by original atoms and may be null, in which case nothing is added.
        Map<MolAtom, Integer> atropStereo = State.getState().atropStereo;
        if (atropStereo==null) return;
        int i = originalMolecule.getAtomCount();
        while (--i >= 0) {
            MolAtom a = originalMolecule.getAtom(i);
            // The skip test sees the part's own atom, before mapping; by default it skips only the
            // radical.
            if (skipStereogenixAxeAtom(a))
                continue;
            a = SubmoleculeBuilder.originalAtom(a);            
            Integer stereo = atropStereo.get(a);
            if (stereo!=null) {
                modifiers.addChiralAtom(i, stereo);
            }
        }
    }

    boolean skipStereogenixAxeAtom(MolAtom a) {
        return a == radical;
    }

    @Override
    int getParentRootBondStereo() {
        if (modifiers.rootBondDescribedInParent) {
            return modifiers.rootBondStereo;
        } else {
            return 0;
        }
    }
    
    @Override
    public void glueToSuffix() {
        modifiers.noPrintedEnding();
        modifiers.noBrackets = true;
    }

    /**
     * Returns a new list of the substituent parts, or an empty list when there are none.
     */
    public Iterable<Part> getSubstituents() {
        if (modifiers.substituents!=null) {
            ArrayList<Part> subs = new ArrayList<Part>(modifiers.substituents.size());
            for (Substituent s : modifiers.substituents) {
                subs.add(s.part);
            }
            return subs;
        } else {
            return Collections.emptyList();
        }
    }

}
