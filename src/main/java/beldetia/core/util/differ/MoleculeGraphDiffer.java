/*
 * Compares two molecule graphs and reports where they differ, either as the first difference found
 * or as a one-element collection. diffStopFirst runs a fixed sequence of checks: null inputs,
 * name, dimension, bond and atom counts, atoms, bonds, properties, double-bond stereo, parity,
 * ligand order, link nodes and document. It returns the first non-null result. Each check can be
 * switched off through the protected ignore methods. Atom, bond and document comparisons go to
 * pluggable sub-differs, which are created lazily with default implementations when none was
 * supplied. Atoms and bonds are matched by their index in each graph, not by object identity.
 */
package beldetia.core.util.differ;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.prop.MMoleculeProp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

class MoleculeGraphDiffer implements Differ {

    /**
     * Each flag enables one step of diffStopFirst. All default to true, so a freshly built differ
     * runs every check.
     */
    private boolean checkName = true;
    private boolean checkDimension = true;
    private boolean checkBondCount = true;
    private boolean checkAtomCount = true;
    private boolean checkAtoms = true;
    private boolean checkBonds = true;
    private boolean checkBondDirection = true;
    private boolean checkProperties = true;
    private boolean checkDBStereo = true;
    private boolean checkParity = true;
    private boolean checkLigandOrder = true;
    private boolean checkLinkNode = true;
    private boolean checkDocument = true;

    /**
     * The three sub-differs may stay null until first use. Always read them through the getters,
     * which substitute defaults, rather than through the fields directly.
     */
    protected AtomDiffer atomDiffer = null;
    private BondDiffer bondDiffer = null;
    private MDocumentDiffer documentDiffer = null;

    MoleculeGraphDiffer() {}

    /**
     * Copies only the check flags from the given differ. The sub-differ fields stay null here, so
     * the getters later create default instances unless setters supply others.
     */
    protected MoleculeGraphDiffer(MoleculeGraphDiffer differ) {
        this.checkName = differ.checkName;
        this.checkDimension = differ.checkDimension;
        this.checkBondCount = differ.checkBondCount;
        this.checkAtomCount = differ.checkAtomCount;
        this.checkAtoms = differ.checkAtoms;
        this.checkBonds = differ.checkBonds;
        this.checkBondDirection = differ.checkBondDirection;
        this.checkProperties = differ.checkProperties;
        this.checkDBStereo = differ.checkDBStereo;
        this.checkParity = differ.checkParity;
        this.checkLigandOrder = differ.checkLigandOrder;
        this.checkLinkNode = differ.checkLinkNode;
        this.checkDocument = differ.checkDocument;
    }

    /**
     * Takes the sub-differs but leaves every check flag at its default of true. Any argument
     * passed as null is replaced lazily by the matching getter.
     */
    MoleculeGraphDiffer(AtomDiffer maDiff, BondDiffer mbDiff, MDocumentDiffer mdDiffer) {
        this.atomDiffer = maDiff;
        this.bondDiffer = mbDiff;
        this.documentDiffer = mdDiffer;
    }

    /**
     * Lazily creates the default atom differ on first call and caches it, so later calls and
     * compareAtoms share one instance.
     */
    protected AtomDiffer getAtomDiffer() {
        if (atomDiffer == null) atomDiffer = new DefaultAtomDiffer();
        return atomDiffer;
    }
    
    protected BondDiffer getBondDiffer() {
        if (bondDiffer == null) bondDiffer = new DefaultBondDiffer();
        return bondDiffer;
    }

    protected MDocumentDiffer getDocumentDiffer() {
        if (documentDiffer == null) documentDiffer = new MDocumentDiffer();
        return documentDiffer;
    }

    /**
     * The ignore methods store the negation of their argument. ignoreName(true) turns the name
     * check off, and ignoreName(false) turns it back on.
     */
    protected void ignoreName(boolean b) {
        checkName = !b;
    }

    protected void ignoreDimension(boolean b) {
        checkDimension = !b;
    }

    protected void ignoreBondCount(boolean b) {
        checkBondCount = !b;
    }

    protected void ignoreAtomCount(boolean b) {
        checkAtomCount = !b;
    }

    protected void ignoreAtoms(boolean b) {
        checkAtoms = !b;
    }

    protected void ignoreBonds(boolean b) {
        checkBonds = !b;
    }

    protected void ignoreBondDirection(boolean b) {
        checkBondDirection = !b;
    }

    protected void ignoreProperties(boolean b) {
        checkProperties = !b;
    }

    protected void ignoreDoubleBondStereo(boolean b) {
        checkDBStereo = !b;
    }

    protected void ignoreParity(boolean b) {
        checkParity = !b;
    }

    protected void ignoreLigandOrder(boolean b) {
        checkLigandOrder = !b;
    }

    protected void ignoreLinkNode(boolean b) {
        checkLinkNode = !b;
    }

    protected void ignoreDocument(boolean b) {
        checkDocument = !b;
    }
 
    /**
     * Wraps diffStopFirst, so the collection never holds more than one entry. When the graphs
     * match it returns null, not an empty collection.
     */
    @Override
    public Collection<DifferenceObject> diff(MoleculeGraph mg1, MoleculeGraph mg2) {
        DifferenceObject simpleDiff = diffStopFirst(mg1, mg2);
        if (simpleDiff != null) {
            ArrayList<DifferenceObject> result = new ArrayList<DifferenceObject>();
            result.add(simpleDiff);
            return result;
        } else {
            return null;
        }
    }

    @Override	
    public DifferenceObject diffStopFirst(MoleculeGraph mg1, MoleculeGraph mg2) {
        DifferenceObject result = null;
        // A difference is reported whenever either graph is null, including when both are null.
        // The later checks dereference both graphs and need them to be non-null.
        if (mg1 == null || mg2 == null) {
            String mgStr1 = mg1 == null ? "null" : "not null";
            String mgStr2 = mg2 == null ? "null" : "not null";
            return new SimpleDifference("moleculegraph", mgStr1, mgStr2);
        } else {
            // The scalar checks run before the element-wise loops. Once the counts are confirmed
            // equal, the later loops can index mg2 with positions taken from mg1.
            if (checkName && !compareName(mg1, mg2))
                return new SimpleDifference(mg1, mg2, DifferUtils.getAttributeDifferenceString("molecule name", mg1.getName(), mg2.getName()));
            if (checkDimension && !compareDimension(mg1, mg2))
                return new SimpleDifference(mg1, mg2, DifferUtils.getAttributeDifferenceString("molecule dimension", mg1.getDim(), mg2.getDim()));
            if (checkBondCount && !compareBondCount(mg1, mg2))
                return new SimpleDifference(mg1, mg2, DifferUtils.getAttributeDifferenceString("number of bonds", mg1.getBondCount(), mg2.getBondCount()));
            if (checkAtomCount && !compareAtomCount(mg1, mg2))
                return new SimpleDifference(mg1, mg2, DifferUtils.getAttributeDifferenceString("number of atoms", mg1.getAtomCount(), mg2.getAtomCount()));
            // compareAtoms also compares each atom's bond indexes, but only while checkBonds is
            // on. The checkBonds flag therefore affects this step as well as the one below.
            if (checkAtoms) {
                result = compareAtoms(mg1, mg2);
                if (result != null)
                    return result;
            }
            if (checkBonds) {
                result = compareBonds(mg1, mg2);
                if (result != null)
                    return result;
            }
            if (checkProperties) {
                result = compareProperties(mg1, mg2);
                if (result != null)
                    return result;
            }
            // The flag passed as true is forwarded unchanged to getStereo2 for every bond.
            if (checkDBStereo) {
                result = compareDBStereo(mg1, mg2, true);
                if (result != null)
                    return result;
            }
            if (checkParity) {
                result = compareParity(mg1, mg2);
                if (result != null)
                    return result;
            }
            if (checkLigandOrder) {
                result = compareLigandOrder(mg1, mg2);
                if (result != null)
                    return result;
            }
            if (checkLinkNode) {
                result = compareLinkNodes(mg1, mg2);
                if (result != null)
                    return result;
            }
            if (checkDocument) {
                result = compareDocument(mg1, mg2);
                if (result != null)
                    return result;
            }
            return null;
        }
    }

    /**
     * Two graphs are equal exactly when no check in diffStopFirst finds a difference. Disabled
     * checks therefore widen what counts as equal.
     */
    @Override
    public boolean equals(MoleculeGraph mg1, MoleculeGraph mg2) {
        return diffStopFirst(mg1, mg2) == null;
    }

    /**
     * The document differ reports as a string. A null or empty string means no difference, and any
     * other text becomes the message of the returned difference.
     */
    private DifferenceObject compareDocument(MoleculeGraph mg1, MoleculeGraph mg2) {
        String differenceStr = getDocumentDiffer().diff(mg1.getDocument(), mg2.getDocument());
        if (differenceStr != null && !differenceStr.isEmpty()) {
            return new SimpleDifference(mg1.getDocument(), mg2.getDocument(), differenceStr);
        } else {
            return null;
        }
    }
    
    /**
     * Walks mg1's atom count and reads mg2 at the same positions. This relies on the earlier count
     * or atom checks having found equal atom counts.
     */
    private DifferenceObject compareLinkNodes(MoleculeGraph mg1, MoleculeGraph mg2) {
        for (int i = 0; i < mg1.getAtomCount(); i++) {
            MolAtom a1 = mg1.getAtom(i);
            MolAtom a2 = mg2.getAtom(i);
            boolean isLinkNode1 = a1.isLinkNode();
            boolean isLinkNode2 = a2.isLinkNode();
            // When both atoms are link nodes, their two outer ligands are compared as atom indexes
            // within their own graphs. For example, outer ligands at indexes 3 and 5 match only if
            // the other graph also gives 3 and 5.
            if (isLinkNode1 && isLinkNode2) {
                int outerIdx10 = getOuterLigandIdx(mg1, a1, 0);
                int outerIdx11 = getOuterLigandIdx(mg1, a1, 1);
                int outerIdx20 = getOuterLigandIdx(mg2, a2, 0);
                int outerIdx21 = getOuterLigandIdx(mg2, a2, 1);
                if (outerIdx10 != outerIdx20 || outerIdx11 != outerIdx21) {
                    return new SimpleDifference(a1, a2, DifferUtils.getAttributeDifferenceString("link nodes at atomindex (" + i + ")", outerIdx10, outerIdx20));
                } else if (outerIdx11 != outerIdx21) {
                    return new SimpleDifference(a1, a2, DifferUtils.getAttributeDifferenceString("link nodes at atomindex (" + i + ")", outerIdx11, outerIdx21));
                }
            } else if (isLinkNode1 ^ isLinkNode2) {
                // Exactly one of the two atoms is a link node, which is reported as a difference
                // even when the outer ligands need no comparison.
                return new SimpleDifference(a1, a2, DifferUtils.getAttributeDifferenceString("atoms, either atom isn't link node at atomindex (" + i + ")", isLinkNode1, isLinkNode2));
            }
        }
        return null;
    }

    /**
     * Returns -1 when the atom is not a link node or has no outer atom at the given slot.
     * Otherwise it converts the ligand to its position in the graph, so the result can be compared
     * across two graphs.
     */
    private static int getOuterLigandIdx(MoleculeGraph mg, MolAtom atom, int index) {
        if (!atom.isLinkNode()) return -1;
        int ligandIdx = atom.getLinkNodeOuterAtom(index);
        if (ligandIdx < 0) return -1;
        // getLinkNodeOuterAtom yields a position in the atom's ligand list, not a graph index. The
        // ligand is fetched first and then looked up in the graph.
        MolAtom ligand = atom.getLigand(ligandIdx);
        return mg.indexOf(ligand);
    }

    /**
     * Checks only positions where both atoms have atomic number 134. If only one atom has that
     * number, nothing is reported at that position.
     */
    private DifferenceObject compareLigandOrder(MoleculeGraph mg1, MoleculeGraph mg2) {
        for (int i = 0; i < mg1.getAtomCount(); i++) {
            MolAtom a1 = mg1.getAtom(i);
            MolAtom a2 = mg2.getAtom(i);
            if (a1.getAtno() == 134 && a2.getAtno() == 134) {
                if (a1.getBondCount() != a2.getBondCount()) {
                    return new SimpleDifference(a1, a2, DifferUtils.getAttributeDifferenceString("ligand order", a1.getBondCount(), a2.getBondCount()));
                }
                // Each ligand of a1 is mapped to its graph index in mg1, and the atom at that same
                // index in mg2 is taken as its counterpart. Their ligand orders on a1 and a2 must
                // then be equal.
                for (int j = 0; j < a1.getBondCount(); j++) {
                    MolAtom ligand = a1.getLigand(j);
                    int ligandIdx = mg1.indexOf(ligand);
                    int order = a1.getLigandOrder(ligand);
                    MolAtom ligand2 = mg2.getAtom(ligandIdx);
                    if (order != a2.getLigandOrder(ligand2)) {
                        return new SimpleDifference(a1, a2, DifferUtils.getAttributeDifferenceString("ligand order", a1, a2));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks run from cheapest to most detailed: property count, then key arrays, then each value.
     * The first mismatch ends the comparison.
     */
    private DifferenceObject compareProperties(MoleculeGraph mg1, MoleculeGraph mg2) {
        MPropertyContainer p1 = mg1.properties();
        MPropertyContainer p2 = mg2.properties();
        if (p1.size() != p2.size()) {
            return new SimpleDifference(mg1, mg2, DifferUtils.getAttributeDifferenceString("number of properties", p1.size(), p2.size()));
        }
        String[] keys1 = p1.getKeys();
        String[] keys2 = p2.getKeys();
        // Arrays.equals compares the key arrays element by element. The keys must therefore appear
        // in the same order in both containers, not just form the same set.
        if (!Arrays.equals(keys1, keys2)) {
            return new SimpleDifference(mg1, mg2, DifferUtils.getAttributeDifferenceString("property keys", Arrays.toString(keys1), Arrays.toString(keys2)));
        }
        for (String key : keys1) {
            MProp mprop1 = p1.get(key);
            MProp mprop2 = p2.get(key);
            // Properties holding molecules are compared structurally through
            // compareMoleculeProperties. All other properties rely on MProp.equals.
            if (mprop1 instanceof MMoleculeProp && mprop2 instanceof MMoleculeProp) {
                DifferenceObject diff = compareMoleculeProperties(mg1, mg2, mprop1, mprop2);
                if (diff != null) {
                    return new SimpleDifference(mg1, mg2, DifferUtils.getAttributeDifferenceString("molecule property values, difference in property molecules:\n" + diff, mprop1.getPropValue(), mprop2.getPropValue()));		
                }
            } else {
                if (!mprop1.equals(mprop2)) {
                    return new SimpleDifference(mg1, mg2, DifferUtils.getAttributeDifferenceString("property values", mprop1.getPropValue(), mprop2.getPropValue()));
                }
            }
        }
        return null;    	
    }

    /**
     * A property molecule that is the owning graph itself is handled by identity. Recursing into
     * it would call diffStopFirst on the same pair again and never end.
     */
    private DifferenceObject compareMoleculeProperties(MoleculeGraph mg1, MoleculeGraph mg2, MProp mprop1, MProp mprop2) {
        MoleculeGraph mol1 = (MoleculeGraph) mprop1.getPropValue();
        MoleculeGraph mol2 = (MoleculeGraph) mprop2.getPropValue();
        // Both properties must agree on self-reference. If one is self-referring and the other is
        // not, a difference is reported, and if both are, they count as equal.
        if (mol1 == mg1) {
            if (mol2 != mg2) {
                return new SimpleDifference(mg1, mg2, DifferUtils.getAttributeDifferenceString("self-reference molecule property values, in molecule 2 property is not self-referring", mprop1.getPropValue(), mprop2.getPropValue()));
            } else {
                return null;
            }
        } else {
            if (mol2 == mg2) {
                return new SimpleDifference(mg1, mg2, DifferUtils.getAttributeDifferenceString("self-reference molecule property values, in molecule 1 property is not self-referring", mprop1.getPropValue(), mprop2.getPropValue()));
            } else {
                // The nested molecules are compared by a freshly built default differ. The ignore
                // settings and sub-differs of this instance do not apply to them.
                Differ differ = SimpleDifferBuilder.createDefaultDiffer();
                DifferenceObject diff = differ.diffStopFirst(mol1, mol2);
                return diff;
            }
        }	
    }
        
    /**
     * Compares parity at each atom index of mg1. A mismatch is reported against the whole graphs,
     * without the atom index.
     */
    private DifferenceObject compareParity(MoleculeGraph mg1, MoleculeGraph mg2) {
        for (int i = 0; i < mg1.getAtomCount(); i++) {
            int p1 = mg1.getParity(i);
            int p2 = mg2.getParity(i);
            if (p1 != p2) {
                return new SimpleDifference(mg1, mg2, DifferUtils.getAttributeDifferenceString("molecule parity", p1, p2));
            }
        }
        return null;
    }

    /**
     * For each bond index, reads the stereo value through getStereo2 using that bond's own
     * getCTAtom1 and getCTAtom4 atoms in each graph. It relies on equal bond counts, since mg2 is
     * indexed by mg1's positions.
     */
    private DifferenceObject compareDBStereo(MoleculeGraph mg1, MoleculeGraph mg2, boolean grcheck) {
        for (int i = 0; i < mg1.getBondCount(); i++) {
            MolBond b1 = mg1.getBond(i);
            MolAtom a11 = b1.getCTAtom1();
            MolAtom a14 = b1.getCTAtom4();
            MolBond b2 = mg2.getBond(i);
            MolAtom a21 = b2.getCTAtom1();
            MolAtom a24 = b2.getCTAtom4();
            
            int ct1 = mg1.getStereo2(b1, a11, a14, grcheck);
            int ct2 = mg2.getStereo2(b2, a21, a24, grcheck);

            if (ct1 != ct2) {
                return new SimpleDifference(b1, b2, DifferUtils.getAttributeDifferenceString("bond stereo at bond (" + i + ")", ct1, ct2));
            }
        }
        return null;
    }
    
    private static boolean compareDimension(MoleculeGraph mg1, MoleculeGraph mg2) {
        return mg1.getDim() == mg2.getDim();
    }
    
    /**
     * When the counts differ, the first unmatched bond is reported. Otherwise bonds are compared
     * pairwise by index: end atoms first, then direction if enabled, then the bond differ.
     */
    private DifferenceObject compareBonds(MoleculeGraph mg1, MoleculeGraph mg2) {
        // atomCount in compareAtoms and bondCount here are the smaller of the two counts. For 5
        // and 7 bonds, bondCount is 5, the first branch is skipped, and the second reports mg2's
        // bond at index 5.
        int bondCount = mg1.getBondCount() < mg2.getBondCount() ? mg1.getBondCount() : mg2.getBondCount();
        
        if (bondCount < mg1.getBondCount()) {
            return new SimpleDifference(mg1.getBond(bondCount), null, DifferUtils.getAttributeDifferenceString("bonds", "not null", "null"));
        } else if (bondCount < mg2.getBondCount()) {
            return new SimpleDifference(null, mg2.getBond(bondCount), DifferUtils.getAttributeDifferenceString("bonds", "null", "not null"));
        } else {
            for (int i = 0; i < bondCount; i++) {
                MolBond b1 = mg1.getBond(i);
                MolBond b2 = mg2.getBond(i);

                // End atoms must match as graph indexes in either orientation. Direction is left
                // to the separate, optional check below.
                String diffResult = compareEndAtoms(mg1, mg2, b1, b2);
                if (diffResult != null && !diffResult.isEmpty()) return new SimpleDifference(b1, b2, diffResult);

                if (checkBondDirection && !compareBondDirection(mg1, mg2, b1, b2))
                    return new SimpleDifference(b1, b2, DifferUtils.getAttributeDifferenceString("bond direction", "(" + b1.getAtom1() + ", " + b1.getAtom2() + ")", "(" + b2.getAtom1() + ", " + b2.getAtom2() + ")"));
                
		diffResult = getBondDiffer().diff(b1, b2);
		if (diffResult != null && !diffResult.isEmpty())
                    return new SimpleDifference(b1, b2, diffResult);
            }
            return null;
        }
    }
    
    /**
     * Returns null when both bonds connect the same atom indexes in either orientation, so 1-3
     * matches 3-1. Otherwise it returns a text such as "1-3 != 1-4".
     */
    private static String compareEndAtoms(MoleculeGraph mg1, MoleculeGraph mg2, MolBond b1, MolBond b2) {
        MolAtom a11 = b1.getAtom1();
        MolAtom a12 = b1.getAtom2();
        MolAtom a21 = b2.getAtom1();
        MolAtom a22 = b2.getAtom2();
        int i11 = mg1.indexOf(a11);
        int i12 = mg1.indexOf(a12);
        int i21 = mg2.indexOf(a21);
        int i22 = mg2.indexOf(a22);
        if ((i11 == i21 && i12 == i22) ||
                (i11 == i22 && i12 == i21)) {
            return null;
        }
        return i11 + "-" + i12 + " != " + i21 + "-" + i22;
    }
    
    /**
     * Orientation matters here: 1-3 against 3-1 passes compareEndAtoms but fails this test.
     */
    private static boolean compareBondDirection(MoleculeGraph mg1, MoleculeGraph mg2, MolBond b1, MolBond b2) {
        if ((mg1.indexOf(b1.getAtom1()) == mg2.indexOf(b2.getAtom1())) &&
                (mg1.indexOf(b1.getAtom2()) == mg2.indexOf(b2.getAtom2()))) {
            return true;
        }
        return false;
    }
    
    /**
     * When atom counts differ, the first extra atom of the larger graph is reported. Otherwise
     * each index pair is checked with the atom differ and, if bonds are checked, by the indexes of
     * their bonds.
     */
    private DifferenceObject compareAtoms(MoleculeGraph mg1, MoleculeGraph mg2) {
        int atomCount = mg1.getAtomCount() < mg2.getAtomCount() ? mg1.getAtomCount() : mg2.getAtomCount();

        if (atomCount < mg1.getAtomCount()) {
            return new SimpleDifference(mg1.getAtom(atomCount), null, DifferUtils.getAttributeDifferenceString("atoms", "not null", "null"));
        } else if (atomCount < mg2.getAtomCount()) {
            return new SimpleDifference(null, mg2.getAtom(atomCount), DifferUtils.getAttributeDifferenceString("atoms", "null", "not null"));
        } else {
            for (int i = 0; i < atomCount; i++) {
                MolAtom a1 = mg1.getAtom(i);
                MolAtom a2 = mg2.getAtom(i);
                // A null or empty string from the atom differ means the atoms match. Any other
                // text is wrapped with the atom index.
                String diffResult = getAtomDiffer().diff(a1, a2);
                if (diffResult != null && !diffResult.isEmpty()) return new SimpleDifference(a1, a2, "Different atoms at index (" + i + "): " + diffResult);
                if (checkBonds) {
                    diffResult = compareBondIdxes(mg1, mg2, a1, a2);
                    if (diffResult != null && !diffResult.isEmpty()) return new SimpleDifference(a1, a2, "Different bond indexes on atom " + i + " " + diffResult);
                }
            }
            return null;
        }
    }
    
    /**
     * Converts each atom's bonds into bond indexes within its own graph. This lets the two arrays
     * be compared even though they hold bonds from different graphs.
     */
    private static String compareBondIdxes(MoleculeGraph mg1, MoleculeGraph mg2, MolAtom a1, MolAtom a2) {
        int[] bondIdxes1 = new int[a1.getBondCount()];
        for (int i = 0; i < a1.getBondCount(); i++) {
            bondIdxes1[i] = mg1.indexOf(a1.getBond(i));
        }
        int[] bondIdxes2 = new int[a2.getBondCount()];
        for (int i = 0; i < a2.getBondCount(); i++) {
            bondIdxes2[i] = mg2.indexOf(a2.getBond(i));
        }
        if (ArrayTools.compareArrays(bondIdxes1, bondIdxes2)) {
            return null;
        } else {
            return "[" + Arrays.toString(bondIdxes1) + "] != [" + Arrays.toString(bondIdxes2) + "]";
        }
    }
    
    private static boolean compareAtomCount(MoleculeGraph mg1, MoleculeGraph mg2) {
        return mg1.getAtomCount() == mg2.getAtomCount();
    }
    
    private static boolean compareBondCount(MoleculeGraph mg1, MoleculeGraph mg2) {
        return mg1.getBondCount() == mg2.getBondCount();
    }

    /**
     * Null-safe name comparison: two null names match, one null name is a difference, and
     * otherwise String.equals decides.
     */
    private static boolean compareName(MoleculeGraph mg1, MoleculeGraph mg2) {
        if (mg1.getName() == null && mg2.getName() == null)
            return true;
        else if (mg1.getName() == null || mg2.getName() == null)
            return false;
        else
            return mg1.getName().equals(mg2.getName());
    }
    
    protected void setSgroupDiffer(SgroupDiffer differ) {
    }

    /**
     * Replaces the atom differ used by compareAtoms. Passing null makes getAtomDiffer create a
     * default one on its next call.
     */
    protected void setAtomDiffer(AtomDiffer differ) {
        atomDiffer = differ;
    }
    
    protected void setBondDiffer(BondDiffer differ) {
        bondDiffer = differ;
    }
    
    protected void setMDocumentDiffer(MDocumentDiffer differ) {
        documentDiffer = differ;
    }
}
