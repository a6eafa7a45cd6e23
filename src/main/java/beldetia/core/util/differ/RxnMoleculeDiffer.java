/*
 * Compares two reaction molecules and returns the first difference found, or null. After the
 * inherited molecule check, both inputs must be RxnMolecules; their components are compared for
 * each component type 0, 1 and 2, count first and then each component by position through a lazily
 * built StructureDiffer. Unless disabled, the reaction arrows are compared last. Each step returns
 * at its first mismatch.
 */
package beldetia.core.util.differ;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MRArrow;

class RxnMoleculeDiffer extends MoleculeDiffer {

    /**
     * Holds the inverse of the argument to ignoreReactionArrow; when false the arrow comparison is
     * skipped.
     */
    private boolean checkReactionArrow = true;
    private StructureDiffer differ;

    RxnMoleculeDiffer() {
    }

    /**
     * Copies the arrow flag and base state but not the structure differ, which the copy then
     * builds lazily.
     */
    protected RxnMoleculeDiffer(RxnMoleculeDiffer differ) {
        super(differ);
        checkReactionArrow = differ.checkReactionArrow;
    }

    /**
     * Starts with the given structure differ; a null argument leaves creation to
     * getStructureDiffer.
     */
    RxnMoleculeDiffer(StructureDiffer d) {
        differ = d;
    }

    protected void setStructureDiffer(StructureDiffer sdiffer) {
        differ = sdiffer;
    }

    /**
     * Creates a SAME_CLASS differ from the inherited atom, bond and Sgroup differs on first use
     * and caches it in the field for later calls.
     */
    protected StructureDiffer getStructureDiffer() {
        if (differ == null) {
            differ = new StructureDiffer(getAtomDiffer(),
                                         getBondDiffer(),
                                         getSgroupDiffer(),
                                         StructureDiffer.ComparisonDirection.SAME_CLASS);
        }
        return differ;
    }

    protected void ignoreReactionArrow(boolean b) {
        checkReactionArrow = !b;
    }

    @Override
    public DifferenceObject diffStopFirst(MoleculeGraph mg1, MoleculeGraph mg2) {
        DifferenceObject result = super.diffStopFirst(mg1, mg2);
        if (result != null) {
            return result;
        }

        if ((mg1 instanceof RxnMolecule) && (mg2 instanceof RxnMolecule)) {
            RxnMolecule m1 = (RxnMolecule) mg1;
            RxnMolecule m2 = (RxnMolecule) mg2;
            //Diff sub structures
            result = compareSubStructures(m1, m2);
            if (result != null) {
                return result;
            }

            if (checkReactionArrow) {
                result = compareReactionArrow(m1, m2);
                if (result != null) {
                    return result;
                }
            }
            return null;
        } else {
            // Reached when at least one side is not an RxnMolecule; each side is labeled in the
            // data type message.
            String mg1Str = ((mg1 instanceof RxnMolecule) ? "RxnMolecule" : "not RxnMolecule");
            String mg2Str = ((mg2 instanceof RxnMolecule) ? "RxnMolecule" : "not RxnMolecule");
            return new SimpleDifference(mg1, mg2,
                DifferUtils.getAttributeDifferenceString("data type", mg1Str, mg2Str));
        }
    }

    /**
     * Compares reaction arrows between two RxnMolecules
     *
     * @param m1 - the first RxnMolecule
     * @param m2 - the second RxnMolecule
     *
     * @return A SimpleDifference if there was any different reaction arrow objects, null o.w.
     */
    private DifferenceObject compareReactionArrow(RxnMolecule m1, RxnMolecule m2) {
        MRArrow arrow1 = m1.getReactionArrow(false);
        MRArrow arrow2 = m2.getReactionArrow(false);

        // No arrow on either side counts as equal; when both sides have an arrow,
        // MObjectDifferFactory compares them and a non-null result marks a difference.
        if (arrow1 == null && arrow2 == null) {
            return null;
        } else if (arrow1 != null && arrow2 != null) {
            String difference = new MObjectDifferFactory().diff(arrow1, arrow2);
            if (difference != null) {
                return new SimpleDifference(m1,
                                            m2,
                                            "Different reaction arrows: " + difference);
            } else {
                return null;
            }
        } else {
            // Exactly one arrow is null here, so the message reads null versus not null in one
            // order or the other.
            String arrow1Str = ((arrow1 == null) ? "null" : "not null");
            String arrow2Str = ((arrow2 == null) ? "null" : "not null");
            return new SimpleDifference(m1,
                                        m2,
                                        DifferUtils.getAttributeDifferenceString("reaction arrows",
                                                                                arrow1Str,
                                                                                arrow2Str));
        }
    }

    /**
     * Compares the components of each of the three component types between two RxnMolecules
     *
     * @param m1 - the first RxnMolecule
     * @param m2 - the second RxnMolecule
     *
     * @return A SimpleDifference if there was any different components compared with StructureDiffer, null o.w.
     */
    private DifferenceObject compareSubStructures(RxnMolecule m1, RxnMolecule m2) {
        for (int type = 0; type < 3; type++) {
            // Comparing counts first keeps getComponent within range for the second molecule.
            if (m1.getComponentCount(type) != m2.getComponentCount(type)) {
                return new SimpleDifference(m1,
                                            m2,
                                            DifferUtils.getAttributeDifferenceString("component count at " + type,
                                                                                        m1.getComponentCount(type),
                                                                                        m2.getComponentCount(type)));
            }
            for (int i = 0; i < m1.getComponentCount(type); i++) {
                Molecule mol1 = m1.getComponent(type, i);
                Molecule mol2 = m2.getComponent(type, i);
                DifferenceObject result = getStructureDiffer().diffStopFirst(mol1, mol2);
                if (result != null) {
                    // This difference refers to the two component molecules rather than the
                    // reactions, and its index is the position i within the current type.
                    return new SimpleDifference(mol1,
                                                mol2,
                                                "Different substructures at component index (" + i + "): " + result.toString());
                }
            }
        }
        return null;
    }
}
