package beldetia.core.util.differ;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares {@link beldetia.struc.Molecule} instances.
 *
 */
class MoleculeDiffer extends MoleculeGraphDiffer {

    private boolean[] ignoreSgroupTypes;
    private boolean ignoreSgroupCount;
    private boolean ignoreSgroups;
    private boolean ignoreSgroupGraph;
    private boolean ignoreSgroupExpansionState;
    private boolean ignoreSuperatom;

    private SgroupDiffer sgroupDiffer;

    private boolean ignoreComment;
    private boolean ignoreInputFormat;


    /**
     * Default constructor
     */
    MoleculeDiffer() {
        super();
        // Indexed directly by Sgroup.getType(), so every type value must be below 16 or
        // findNotIgnoredSgroups and ignoreSgroups(int, boolean) throw
        // ArrayIndexOutOfBoundsException.
        this.ignoreSgroupTypes = new boolean[16];
        this.ignoreSgroupCount = false;
        this.ignoreSgroups = false;
        this.ignoreSgroupGraph = false;
        this.ignoreSgroupExpansionState = false;
        this.ignoreSuperatom = false;

        this.sgroupDiffer = null;

        this.ignoreComment = false;
        this.ignoreInputFormat = false;

        for (int i = 0; i < this.ignoreSgroupTypes.length; i++) {
            this.ignoreSgroupTypes[i] = false;
        }
    }


    /**
     * Copy constructor
     */
    protected MoleculeDiffer(MoleculeDiffer differ) {
        super(differ);
        // The copy constructor does not copy sgroupDiffer, so a copy always starts with a lazily
        // created DefaultSgroupDiffer unless setSgroupDiffer is called on it.
        this.ignoreSgroupTypes = new boolean[16];
        this.ignoreSgroupCount = differ.ignoreSgroupCount;
        this.ignoreSgroups = differ.ignoreSgroups;
        this.ignoreInputFormat = differ.ignoreInputFormat;
        this.ignoreComment = differ.ignoreComment;
        this.ignoreSgroupExpansionState = differ.ignoreSgroupExpansionState;
        this.ignoreSgroupGraph = differ.ignoreSgroupGraph;
        this.ignoreSuperatom = differ.ignoreSuperatom;
        // The type flags are copied into a fresh array so changing ignored types on the copy never
        // affects the source differ.
        System.arraycopy(differ.ignoreSgroupTypes, 0, this.ignoreSgroupTypes, 0, differ.ignoreSgroupTypes.length);
    }


    //overridden method
    public DifferenceObject diffStopFirst(MoleculeGraph mg1, MoleculeGraph mg2) {
        // Checked before any comparison, so a differ with this flag set fails on every call, even
        // for identical molecules.
        if (this.ignoreSgroupExpansionState) {
            throw new RuntimeException("Ignore S-group expansion state is not implemented yet.");
        }

        // The inherited graph comparison runs first; the Molecule-specific checks only see pairs
        // the base differ already found equal.
        DifferenceObject result = super.diffStopFirst(mg1, mg2);
        if (result != null) {
            return result;
        }

        // Reached only when the base comparison passed, so a Molecule compared with a plain
        // MoleculeGraph is reported as a data type difference instead of failing on the casts
        // below.
        if (!(mg1 instanceof Molecule && mg2 instanceof Molecule)) {
            final String mg1Str = (mg1 instanceof Molecule ? "Molecule" : "not Molecule");
            final String mg2Str = (mg2 instanceof Molecule ? "Molecule" : "not Molecule");
            return new SimpleDifference(mg1, mg2, DifferUtils.getAttributeDifferenceString("data type", mg1Str, mg2Str));
        }

        Molecule m1 = (Molecule)mg1;
        Molecule m2 = (Molecule)mg2;
        if (!this.ignoreComment) {
            result = compareComment(m1, m2);
            if (result != null) {
                return result;
            }
        }
        if (!this.ignoreInputFormat) {
            result = compareInputFormat(m1, m2);
            if (result != null) {
                return result;
            }
        }

        // Ignoring the count also skips the per-S-group comparison, because compareSgroups pairs
        // S-groups by index and needs equal-length arrays.
        if (!this.ignoreSgroupCount) {
            Sgroup[] sgroups1 = findNotIgnoredSgroups(m1);
            Sgroup[] sgroups2 = findNotIgnoredSgroups(m2);
            // Ignored types are filtered out before counting, so molecules with 3 and 5 S-groups
            // are equal here when the 2 extra ones are of an ignored type.
            if (sgroups1.length != sgroups2.length) {
                return new SimpleDifference(m1, m2, DifferUtils.getAttributeDifferenceString("not ignored S-group count",
                        sgroups1.length, sgroups2.length));
            }
            if (!this.ignoreSgroups) {
                result = compareSgroups(sgroups1, sgroups2);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }


    private DifferenceObject compareInputFormat(Molecule m1, Molecule m2) {
        if (m1.getInputFormat() == null && m2.getInputFormat() == null) {
            return null;
        }
        // Exactly one side is null; handled separately so equals is never called on a null format.
        if ((m1.getInputFormat() == null && m2.getInputFormat() != null) ||
                (m1.getInputFormat() != null && m2.getInputFormat() == null)) {
            return new SimpleDifference(m1, m2, DifferUtils.getAttributeDifferenceString("input format",
                    m1.getInputFormat(), m2.getInputFormat()));
        }
        if (!m1.getInputFormat().equals(m2.getInputFormat())) {
            return new SimpleDifference(m1, m2, DifferUtils.getAttributeDifferenceString("input format",
                    m1.getInputFormat(), m2.getInputFormat()));
        }
        return null;
    }


    /**
     * If this flag is true then only the input format of the two {@link beldetia.struc.Molecule}s
     * will not be compared. The input format is returned by
     * {@link beldetia.struc.Molecule#getInputFormat()}.
     */
    protected void ignoreInputFormat(boolean ignore) {
        this.ignoreInputFormat = ignore;
    }
    

    private DifferenceObject compareComment(Molecule m1, Molecule m2) {
        if (m1.getComment() == null && m2.getComment() == null) {
            return null;
        }
        // Exactly one side is null; handled separately so equals is never called on a null
        // comment.
        if ((m1.getComment() == null && m2.getComment() != null) ||
                (m1.getComment() != null && m2.getComment() == null)) {
            return new SimpleDifference(m1, m2, DifferUtils.getAttributeDifferenceString("comment",
                    m1.getComment(), m2.getComment()));
        }
        if (!m1.getComment().equals(m2.getComment())) {
            return new SimpleDifference(m1, m2, DifferUtils.getAttributeDifferenceString("comment",
                    m1.getComment(), m2.getComment()));
        }
        return null;
    }


    /**
     * If this flag is true then only the comments of the two {@link beldetia.struc.Molecule}s
     * will not be compared (see {@link beldetia.struc.Molecule#getComment()}.
     */
    protected void ignoreComment(boolean ignore) {
        this.ignoreComment = ignore;
    }

    
    /**
     * Keeps the S-groups in their index order in the molecule, which is the order compareSgroups
     * pairs them in.
     */
    private Sgroup[] findNotIgnoredSgroups(Molecule m) {
        List<Sgroup> sgroups = new ArrayList<Sgroup>();
        for (int i = 0; i < m.getSgroupCount(); i++) {
            if (!this.ignoreSgroupTypes[m.getSgroup(i).getType()]) {
                sgroups.add(m.getSgroup(i));
            }
        }
        return sgroups.toArray(new Sgroup[sgroups.size()]);
    }


    private DifferenceObject compareSgroups(Sgroup[] sgroups1, Sgroup[] sgroups2) {
        String resultStr;
        DifferenceObject result;
        Sgroup sg1;
        Sgroup sg2;

        // S-groups are paired by position, so the same S-groups in a different order are reported
        // as a difference.
        for (int i = 0; i < sgroups1.length; i++) {
            sg1 = sgroups1[i];
            sg2 = sgroups2[i];

            resultStr = getSgroupDiffer().diff(sg1, sg2);
            // Both null and an empty string from the S-group differ mean no difference.
            if (resultStr != null && !resultStr.isEmpty()) {
                return new SimpleDifference(sg1, sg2, resultStr);
            }
            if (!this.ignoreSgroupGraph) {
                result = compareSgroupGraph(sg1, sg2);
                if (result != null) {
                    return result;
                }
            }
            // The superatom check runs only when both S-groups are superatoms; a superatom paired
            // with another type is left to the S-group differ.
            if (!this.ignoreSuperatom && sg1 instanceof SuperatomSgroup && sg2 instanceof SuperatomSgroup) {
                result = compareSuperatom((SuperatomSgroup)sg1, (SuperatomSgroup)sg2);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }


    /**
     * If this flag is true then only the {@link beldetia.struc.Sgroup}s of the two {@link beldetia.struc.Molecule}s
     * will not be compared. The not ignored {@link beldetia.struc.Sgroup}s are compared only when the number of not ignored
     * {@link beldetia.struc.Sgroup}s is the same in the two {@link beldetia.struc.Molecule}s.
     * You can ignore S-groups of a given type by {@link MoleculeDiffer#ignoreSgroups(int, boolean)}, this kind of ignored
     * S-groups will not be included in number count.
     */
    protected void ignoreSgroups(boolean ignore) {
        this.ignoreSgroups = ignore;
        // Turning the flag on marks every type as ignored, so findNotIgnoredSgroups returns empty
        // arrays and the count check passes. Turning it off leaves the type flags as they were.
        if (ignore) {
            for (int i = 0; i < this.ignoreSgroupTypes.length; i++) {
                this.ignoreSgroupTypes[i] = true;
            }
        }
    }


    /**
     * Ignore {@link Sgroup}s with given type.
     * @param sgroupType The type of {@link Sgroup} to be ignored.
     * @see MoleculeDiffer#ignoreSgroups(boolean)
     */
    protected void ignoreSgroups(int sgroupType, boolean ignore) {
        this.ignoreSgroupTypes[sgroupType] = ignore;
        // Un-ignoring any single type clears the global flag so S-groups of that type are compared
        // again.
        if (!ignore) {
            this.ignoreSgroups = false;
        }
    }


    /**
     * If this flag is true then only the number of {@link beldetia.struc.Sgroup}s
     * of the two {@link beldetia.struc.Molecule}s will not be compared.
     */
    protected void ignoreSgroupCount(boolean ignore) {
        this.ignoreSgroupCount = ignore;
    }


    private DifferenceObject compareSgroupGraph(Sgroup sgroup1, Sgroup sgroup2) {
        // Contracted superatom S-groups, and S-groups nested in one, are compared with the full
        // inherited molecule graph comparison instead of the plain atom and bond array checks
        // below.
        if (hasContractedSuperatomAncestor(sgroup1) && hasContractedSuperatomAncestor(sgroup2)) {
            //both lie within contracted superatoms, so their graphs are compared as molecule graphs
            DifferenceObject diffObj = super.diffStopFirst(sgroup1.getSgroupGraph(), sgroup2.getSgroupGraph());
            if (diffObj != null) {
                return diffObj;
            }
            return null;
        }

        String difference;
        MoleculeGraph graph1 = sgroup1.getSgroupGraph();
        MoleculeGraph graph2 = sgroup2.getSgroupGraph();

        MolAtom[] atoms1 = graph1.getAtomArray();
        MolAtom[] atoms2 = graph2.getAtomArray();
        // The whole S-group is reported as the difference, not the individual atom or bond.
        difference = SgroupAtomBondDiffer.compareAtomArrays(atoms1, atoms2, "S-group atoms");
        if (difference != null) {
            return new SimpleDifference(sgroup1, sgroup2, difference);
        }

        MolBond[] bonds1 = graph1.getBondArray();
        MolBond[] bonds2 = graph2.getBondArray();
        difference = SgroupAtomBondDiffer.compareBondArrays(bonds1, bonds2, "S-group bonds");
        if (difference != null) {
            return new SimpleDifference(sgroup1, sgroup2, difference);
        }

        return null;
    }


    /**
     * Walks up the parent chain, including the S-group itself, until a contracted superatom is
     * found or no parent remains.
     */
    private boolean hasContractedSuperatomAncestor(Sgroup sgroup) {
        Sgroup actGroup = sgroup;
        while (actGroup != null) {
            if (actGroup instanceof SuperatomSgroup && ((SuperatomSgroup)actGroup).isContracted()) {
                return true;
            }
            actGroup = actGroup.getParentSgroup();
        }
        return false;
    }


    /**
     * If this flag is true then only the S-group graphs of the {@link beldetia.struc.Sgroup}s
     * of the two {@link beldetia.struc.Molecule}s will not be compared.
     */
    protected void ignoreSgroupGraph(boolean ignore) {
        this.ignoreSgroupGraph = ignore;
    }


    private DifferenceObject compareSuperatom(SuperatomSgroup sgroup1, SuperatomSgroup sgroup2) {
        String difference;
        // Expanded superatoms go through the configured atom differ, collapsed ones through the
        // S-group atom comparison.
        if (sgroup1.isExpanded() && sgroup2.isExpanded()) {
            //if both superatom Sgroup are expanded then compare their superatoms with the atom differ
            difference = atomDiffer.diff(sgroup1.getSuperAtom(), sgroup2.getSuperAtom());
            if (difference != null && !difference.isEmpty()) {
                return new SimpleDifference(sgroup1.getSuperAtom(), sgroup2.getSuperAtom(), difference);
            }
        } else if (!sgroup1.isExpanded() && !sgroup2.isExpanded()) {
            //if both superatom Sgroup are collapsed, then compare their superatoms as S-group atoms
            difference = SgroupAtomBondDiffer.compareAtoms(sgroup1.getSuperAtom(), sgroup2.getSuperAtom(), "superatom S-group superatom");
            if (difference != null && !difference.isEmpty()) {
                return new SimpleDifference(sgroup1.getSuperAtom(), sgroup2.getSuperAtom(), difference);
            }
        } else {
            // A mixed expansion state is expected to have been reported already by the S-group
            // differ, so reaching this branch is treated as an error rather than a difference.
            throw new RuntimeException("Superatom S-groups are in different expansion state which must have been recognized earlier.");
        }
        return null;
    }


    /**
     * If this flag is true then only the superatoms of the {@link beldetia.struc.sgroup.SuperatomSgroup}s
     * of the two {@link beldetia.struc.Molecule}s will not be compared.
     */
    protected void ignoreSuperatom(boolean ignore) {
        this.ignoreSuperatom = ignore;
    }


    //overridden method
    protected void setSgroupDiffer(SgroupDiffer differ) {
        this.sgroupDiffer = differ;
    }


    /**
     * Created lazily so a differ built with the default constructor, or copied, always has an
     * S-group differ when compareSgroups runs.
     */
    protected SgroupDiffer getSgroupDiffer() {
        if (this.sgroupDiffer == null) {
            this.sgroupDiffer = new DefaultSgroupDiffer();
        }
        return this.sgroupDiffer;
    }

}
