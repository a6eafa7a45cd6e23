package beldetia.core.builders;

import beldetia.core.structure.MarkushStructureForBuilder;

/**
 * Markush structure builder.
 */
public interface MarkushStructureBuilder<A, B> {
    /**
     * Returns the RGroup builder of the Markush structure builder.
     * 
     * @param rgroup RGroup id.
     * @return MoleculeBuilder.
     */
    MoleculeBuilder<A, B> createRgroupMemberBuilder(int rgroup);

    /**
     * Sets the range of the RGroup.
     * 
     * @param rgroup
     *            RGroup id.
     * @param rlogicRange
     *            String describing the range of the RGroup.
     */
    void setRLogicRange(int rgroup, String rlogicRange);

    /**
     * Creates a combinatorial rule definition in the Markush structure.
     * 
     * @param rgroup RGroup id. 
     * @param ruleId Id of the rule.
     * @param flag Truth value of the rule.
     */
    void setRLogic(int rgroup, int ruleId, boolean flag);

    /**
     * Creates the new Markush structure.
     * 
     * @return New Markush structure.
     */
    MarkushStructureForBuilder construct();

    /**
     * Sets the name of the Markush structure builder.
     * 
     * @param name 
     *            Name of the Markush structure builder.
     */
    void setName(String name);
}
