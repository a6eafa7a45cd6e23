package beldetia.core.builders;

import beldetia.core.structure.AbbreviationForBuilder;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.struc.BondType;
import beldetia.struc.SgroupType;

/**
 * Molecule builder.
 */
public interface MoleculeBuilder<A, B> {
    /**
     * Creates the atom builder of the molecule builder.
     * 
     * @return Atom builder.
     */
    AtomBuilder<A> createAtomBuilder();

    /**
     * Creates the new bond builder of the molecule builder.
     * 
     * @param leftAtom
     *            Left atom.
     * @param rightAtom
     *            Right atom.
     * @return New bond builder.
     */
    BondBuilder<B> createBondBuilder(A leftAtom, A rightAtom);

    /**
     * Creates an order specified bond builder of the molecule builder.
     * 
     * @param leftAtom
     *            Left atom.
     * @param rightAtom
     *            Right atom.
     * @param order
     *            Bond order.
     * @return New bond builder.
     */
    BondBuilder<B> createBondBuilder(A leftAtom, A rightAtom, int order);

    /**
     * Creates an attachment point specified bond builder of the molecule builder.
     * 
     * @param leftAtom
     *            Left atom.
     * @param leftAttachmentPoint
     *            Left attachment point of the left atom.
     * @param rightAtom
     *            Right atom.
     * @param rightAttachmentPoint
     *            Right attachment point of the right atom.
     * @return Bond builder.
     */
    BondBuilder<B> createBondBuilder(A leftAtom, int leftAttachmentPoint, A rightAtom, int rightAttachmentPoint);    /**
     * Creates the abbreviation atom builder of the molecule builder.
     * 
     * @param abbreviationForBuilder
     *            Abbreviation.
     * @return Abbreviation atom builder
     */
    AbbreviationAtomBuilder<A> createAbbrevAtomBuilder(AbbreviationForBuilder<A> abbreviationForBuilder);

    /**
     * Returns an expanded abbreviation builder.
     * Use this when the size of the abbreviation builder is larger than one atom. 
     * 
     * @return Expanded abbreviation builder.
     */
    ExpandedAbbreviationBuilder<A, B> createExpandedAbbreviationBuilder();

    /**
     * Returns an expanded amino acid builder.
     * Use this when the size of the abbreviation builder is larger than one atom.
     * @return Expanded amino acid builder.
     */
    ExpandedAbbreviationBuilder<A, B> createExpandedAminoAcidBuilder();

    /**
     * Creates an specific Sgroup builder of the molecule builder.
     * 
     * @param sgroupType
     *            Type of Sgroup. 
     * @return SgroupBuilder
     */
    SgroupBuilder<A, B> createSgroupBuilder(SgroupType sgroupType);

    /**
     * Creates the new molecule.
     * 
     * @return MoleculeForBuilder.
     */
    MoleculeForBuilder construct();

    /**
     * Creates a new attached data builder 
     * to be used in the construction of an Sgroup entity.
     * 
     * @return AttachedDataBuilder
     */
    AttachedDataBuilder<A> createAttachedDataBuilder();

    /**
     * Sets the name of the built molecule. 
     * 
     * @param name
     *            Name of the built molecule.
     */
    void setName(String name);

    /**
     * Used in RGroup definition. Sets the connection order of the rgroup builder.
     * 
     * @param rgroupIdxAtom
     *            Atom defining the RGroup (from the built molecule).
     * @param order
     *            Ligand order (with respect to the linked atom's neighbourhoods). 
     * @param linkAtom
     *            Atom to link to the rgroup atom (from the built molecule).
     */
    void setLigandOrder(A rgroupIdxAtom, int order, A linkAtom);

    /**
     * Adds the new RGroup attachment point to the (MolAtom) builder. 
     * The MolAtom of AttachedAtom is used internally as R atom for the Rgroup definitions.
     * 
     * @param atom
     *            Atom to be added.
     * @param order
     *            The order of the ligand (of the atom) to be used as attachment point. 
     * @param bondType
     *            The bond type of the bond used as attachment point for the atom.
     */
    void addRgroupAttachmentPoint(A atom, int order, BondType bondType);

    /**
     * Sets the enhanced stereo property of the builder.
     * 
     * @param useEnhancedStereo New enhanced stereo property of the builder.
     */
    void setEnhancedStereo(boolean useEnhancedStereo);
}
