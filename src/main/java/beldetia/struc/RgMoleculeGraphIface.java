package beldetia.struc;

/**
 * Read access to the R-groups of a molecule graph. R-groups are addressed two ways: by index, from
 * 0 to getRgroupCount() minus 1, and by ID, the R-group number. getRgroupId and findRgroupIndex
 * convert between the two and return -1 when there is no match. Methods named by atom return -1
 * for atoms outside any R-group.
 */
public interface RgMoleculeGraphIface {

    /**
     * @return The rootG of this RgMolecule. Null if none.
     */
    MoleculeGraph getRootG();

    /**
     * @return The number of RGroups in the molecule.
     */
    int getRgroupCount();

    /**
     * @param rgroupIndex Rgroup index
     * @return The number of members for the specified RGroup index
     */
    int getRgroupMemberCount(int rgroupIndex);

    /**
     * @param rgroupIndex Rgroup index
     * @param rgroupMemberIndex index of the member within the Rgroup
     * @return The graph of the specified Rgroup member.
     */
    MoleculeGraph getRgroupMemberG(int rgroupIndex, int rgroupMemberIndex);

    /**
     * @param rgroupIndex Rgroup index
     * @return The Rgroup ID associated with the index, or -1 if index is out of range.
     */
    int getRgroupId(int rgroupIndex);

    /**
     * @param rgroupId Rgroup ID
     * @return The Rgroup index associated with the ID, or -1 if index is doesn't exist.
     */
    int findRgroupIndex(int rgroupId);

    /**
     * @param rgroupIndex Rgroup index
     * @return The Rgroup logic associated with the RGroup instance.
     */
    int getRlogic(int rgroupIndex);

    /**
     * @param rgroupIndex Rgroup index
     * @return The Rgroup logic range associated with the RGroup instance. Null, if there isn't one specified.
     */
    String getRlogicRange(int rgroupIndex);

    /**
     * @param rgatom Rgroup atom
     * @return The Rgroup ID for an atom, or -1 if the atom is on no Rgroup.
     */
    int rgroupIdOf(MolAtom rgatom);

    /**
     * @param rgatom Rgroup atom
     * @return The Rgroup index for an atom, or -1 if the atom is on no Rgroup.
     */
    int rgroupIndexOf(MolAtom rgatom);

    /**
     * @param member RgroupAtom
     * @return the RgroupMember ID for an atom, or -1 if the atom is not a RgroupAtom.
     */
    long getRgroupMemberID(MolAtom member);

    /**
     * @param memberID The combination of RgroupIndex and corresponding RgroupAtom index (= RgroupAtom + 1) where
     *                 RgroupAtom index = MolAtom index in the root graph or -1 in case of the Rgroup attachment atom.
     * @return Returns with RgroupIndex from the memberID
     */
    int getRgroupIndex(long memberID);

    /**
     * @param memberId the combination of RgroupIndex and corresponding RgroupAtom index (= RgroupAtom + 1) where
     *                 RgroupAtom index = MolAtom index in the root graph or -1 in case of the Rgroup attachment atom.
     * @return  Returns with RgroupAtom index from the memberID (= MolAtom index in the root graph or -1 in case of
     *               the Rgroup attachment atom).
     */
    int getRgroupMemberIndex(long memberId);

    /**
     * Cleanup possible null instances of a specified rgroupMember graph in the array "rgroupMembers". The
     * list might be containing null instances of molecule graphs caused by removing atoms from r-group members. The
     * cleanUpRemovedRgroupMember will remove null instances from the list of specified molecule graphs.
     *
     * @param rgroupMember    the molecule graph corresponding to an r-group member
     * @param rgroupIndex     the r-group index, where the cleanup is performed
     */
    void cleanupRemovedRgroupMember(MoleculeGraph rgroupMember, int rgroupIndex);

    /**
     * @param rgroupIndex Rgroup index
     * @return The display label of the specified Rgroup.
     */
    String getRgroupDisplayLabel(int rgroupIndex);

    /**
     * Gets the id of an r-group from a bridging r-group.
     *
     * @param bridgeId r-group bridge id
     * @return the id of the r-group belonging to the bridge
     */
    int getRgroupId(RgroupBridgeId bridgeId);

}
