/*
 * Compares two R-group molecules and returns the first difference found, or null when none is
 * found. The inherited molecule check runs first; then both inputs must be RgMolecules, their root
 * structures are compared through a lazily built StructureDiffer, and, unless R-groups are
 * ignored, each R-group's member count, members, Rlogic and Rlogic range are compared in index
 * order before the R-group bridge ID lists. Every check returns at the first mismatch, so later
 * attributes are not examined once one differs. The root comparison and the member comparisons
 * share the structure differ held in the differ field.
 */
package beldetia.core.util.differ;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import java.util.List;

class RgMoleculeDiffer extends MoleculeDiffer {

    /**
     * When false, diffStopFirst stops after the root comparison and skips compareRgroups entirely;
     * ignoreRgroups sets it to the inverse of its argument.
     */
    private boolean checkRgroups = true;
    /**
     * Structure comparer used for the root and for R-group members; null until it is set
     * explicitly or built on the first call to getStructureDiffer.
     */
    private StructureDiffer differ = null;

    RgMoleculeDiffer () {
    }

    /**
     * Copies the checkRgroups flag along with the base state; the structure differ is not copied,
     * so the copy starts with null and builds its own on first use unless one is set.
     */
    protected RgMoleculeDiffer (RgMoleculeDiffer differ) {
        super(differ);
        checkRgroups = differ.checkRgroups;
    }

    void setStructureDiffer (StructureDiffer d) {
        differ = d;
    }

    /**
     * Builds the default differ from the inherited atom, bond and Sgroup differs with SAME_CLASS
     * direction once, then returns the cached instance; a differ set earlier through
     * setStructureDiffer is returned as is.
     */
    StructureDiffer getStructureDiffer () {
        if (differ == null) {
            differ = new StructureDiffer(getAtomDiffer(),
                                         getBondDiffer(),
                                         getSgroupDiffer(),
                                         StructureDiffer.ComparisonDirection.SAME_CLASS);
        }
        return differ;
    }

    void ignoreRgroups(boolean b) {
        checkRgroups = !b;
    }

    @Override
    public DifferenceObject diffStopFirst(MoleculeGraph mg1, MoleculeGraph mg2) {
        // A difference from the inherited comparison is returned unchanged, so the R-group
        // specific checks run only on inputs that already match there.
        DifferenceObject result = super.diffStopFirst(mg1, mg2);
        if (result != null) {
            return result;
        }

        if ((mg1 instanceof RgMolecule) && (mg2 instanceof RgMolecule)) {
            RgMolecule m1 = (RgMolecule) mg1;
            RgMolecule m2 = (RgMolecule) mg2;
            //Diff root molecules
            result = getStructureDiffer().diffStopFirst(m1.getRoot(), m2.getRoot());
            if (result != null) {
                // The root's difference text is embedded in a new difference that refers to the
                // whole R-group molecules rather than the roots.
                return new SimpleDifference(m1,
                                            m2,
                                            "Different root molecule: " + result.toString());
            }
            //Diff Rgroups
            if (checkRgroups) {
                result = compareRgroups(m1, m2);
                if (result != null) {
                    return result;
                }
            }
        } else {
            // Reached when at least one side is not an RgMolecule; the message labels each side,
            // for example RgMolecule versus not RgMolecule.
            String mg1Str = ((mg1 instanceof RgMolecule) ? "RgMolecule" : "not RgMolecule");
            String mg2Str = ((mg2 instanceof RgMolecule) ? "RgMolecule" : "not RgMolecule");
            return new SimpleDifference(mg1, mg2,
                    DifferUtils.getAttributeDifferenceString("data type", mg1Str, mg2Str));
        }
        return null;
    }

    /**
     * Compares R-groups between two RgMolecules
     *
     * @param m1 - the first RgMolecule
     * @param m2 - the second RgMolecule
     *
     * @return A SimpleDifference if there was any different attribute, null o.w.
     */
    private DifferenceObject compareRgroups(RgMolecule m1, RgMolecule m2) {
        // A count mismatch is reported before any per-index access, which keeps the loop below
        // from indexing past the end of the smaller molecule's R-groups.
        if (m1.getRgroupCount() != m2.getRgroupCount()) {
            return new SimpleDifference(m1,
                                        m2,
                                        DifferUtils.getAttributeDifferenceString("Rgroup count",
                                                                                m1.getRgroupCount(),
                                                                                m2.getRgroupCount()));
        }

        for (int i = 0; i < m1.getRgroupCount(); i++) {
            if (m1.getRgroupMemberCount(i) != m2.getRgroupMemberCount(i)) {
                return new SimpleDifference(m1,
                                            m2,
                                            DifferUtils.getAttributeDifferenceString("Rgroup member count",
                                                                                    m1.getRgroupMemberCount(i),
                                                                                    m2.getRgroupMemberCount(i)));
            }
            // Members are paired by position j, so the same members in a different order count as
            // a difference.
            for (int j = 0; j < m1.getRgroupMemberCount(i); j++) {
                Molecule rg1 = m1.getRgroupMember(i, j);
                Molecule rg2 = m2.getRgroupMember(i, j);
                // Uses the field directly; it is non-null here because diffStopFirst called
                // getStructureDiffer before reaching compareRgroups.
                DifferenceObject result = differ.diffStopFirst(rg1, rg2);
                if (result != null) {
                    return new SimpleDifference(m1,
                                                m2,
                                                "Different Rgroup member(" + j + ") at index (" + i + "): " + result.toString());
                }
            }
            if (m1.getRlogic(i) != m2.getRlogic(i)) {
                return new SimpleDifference(m1,
                                            m2,
                                            DifferUtils.getAttributeDifferenceString("Rlogic at index (" + i + "): ",
                                                                                    m1.getRlogic(i),
                                                                                    m2.getRlogic(i)));
            }

            String m1RlogicRange = m1.getRlogicRange(i);
            String m2RlogicRange = m2.getRlogicRange(i);
            // Two null ranges are treated as equal and fall through; when only one side is null,
            // the message shows null and not null in place of the values.
            if (m1RlogicRange != null && m2RlogicRange != null) {
                if (!m1.getRlogicRange(i).equals(m2.getRlogicRange(i))) {
                    return new SimpleDifference(m1,
                                                m2,
                                                DifferUtils.getAttributeDifferenceString("Rlogic range at index (" + i + "): ",
                                                                                        m1.getRlogicRange(i),
                                                                                        m2.getRlogicRange(i)));
                }
            } else if (m1RlogicRange == null && m2RlogicRange != null) {
                return new SimpleDifference(m1,
                                            m2,
                                            DifferUtils.getAttributeDifferenceString("Rlogic range at index (" + i + "): ",
                                                                                    "null",
                                                                                    "not null"));
            } else if (m1RlogicRange != null && m2RlogicRange == null) {
                return new SimpleDifference(m1,
                                            m2,
                                            DifferUtils.getAttributeDifferenceString("Rlogic range at index (" + i + "): ",
                                                                                    "not null",
                                                                                    "null"));
            }
        }

        // Bridges are compared only after every R-group index has matched.
        return compareRgroupBridges(m1, m2);
    }

    private DifferenceObject compareRgroupBridges(RgMolecule m1, RgMolecule m2) {
        List<RgroupBridgeId> rgroupBridges1 = m1.getRgroupBridgeIds();
        List<RgroupBridgeId> rgroupBridges2 = m2.getRgroupBridgeIds();

        // The size check gives a count-specific message; equal sizes go on to List.equals, which
        // compares the IDs pairwise in list order using RgroupBridgeId equality.
        if (rgroupBridges1.size() != rgroupBridges2.size()) {
            return new SimpleDifference(m1,
                                        m2,
                                        DifferUtils.getAttributeDifferenceString("rgroup bridge count",
                                                                                rgroupBridges1.size(),
                                                                                rgroupBridges2.size()));
        }

        if (!rgroupBridges1.equals(rgroupBridges2)) {
            return new SimpleDifference(m1,
                                        m2,
                                        "Different rgroup bridge ID list.");
        }
        return null;
    }
}
