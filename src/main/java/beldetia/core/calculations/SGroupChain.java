package beldetia.core.calculations;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * A sequence of superatom S-groups linked through their attachment points, read left to right and
 * possibly split into parallel lanes.
 */
public interface SGroupChain {

    /**
     * Checks whether the given S-group is one of the groups in this chain.
     */
    boolean containsSgroup(Sgroup sgroup);

    /**
     * Checks whether the given S-group atom belongs to a group in this chain.
     */
    boolean isInChain(SgroupAtom atom);

    /**
     * Gives back the bond that causes the cycle if isCyclic() is true. If
     * isCyclic() is false then null will be returned.
     */
    MolBond getCyclicBond();

    /**
     * Returns true if the chain is cyclic, false otherwise. Cyclic means that
     * the first element of the chain is bound to the last one theoreticly.
     */
    boolean isCyclic();

    /**
     * Returns true if the chain is acyclic, false otherwise. Acyclic means that
     * the first element of the chain is not bound to the last one theoreticly.
     */
    boolean isACyclic();

    /**
     * Returns -1 if the chain is cyclic (and the given atom could not be
     * interpreted as the start of the chain) or gets the superatom group's
     * order if chain is acyclic or the given atom's order if the chain is
     * cyclic. Order means starting order from left to right.
     */
    int getOrder(SgroupAtom atom);

    /**
     * The given transform is applied to all elements of the chain.
     */
    void setTransform(CTransform3D transform);

    /**
     * Returns the left end superatom. If the chain is cyclic and getOrder on
     * the object returns with anything greater than -1 then the chain can be
     * cyclic.
     */
    SuperatomSgroup getLeftEnd();

    /**
     * Returns the right end superatom. If the chain is cyclic and getOrder on
     * the object returns with anything greater than -1 then the chain can be
     * cyclic.
     */
    SuperatomSgroup getRightEnd();

    /**
     * Returns the size of the chain.
     */
    int getSize();

    /**
     * Returns true if the left end and right end of the chain are connected by
     * two points only.
     */
    boolean isRealChain();

    /**
     * Returns the index of the lane which contains the given superatom
     * group. If the superatom group is not in the chain then -1
     * will be returned.
     */
    int getLaneIndexOfSgroup(Sgroup sgroup);

    /**
     * Returns true if sgroup_1 is in the same lane then sgroup_2.
     */
    boolean isInSameLane(Sgroup sgroup_1, Sgroup sgroup_2);

    /**
     * Returns the count of lanes.
     */
    int getLaneCount();

    /**
     * Returns lane 'index'. More lanes are possible if superatom groups have
     * two or more attachment points.
     */
    SGroupChain getLane(int index);

}
