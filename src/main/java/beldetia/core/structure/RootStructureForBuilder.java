/*
 * Marker subtype of StructureForBuilder, shared supertype of MoleculeForBuilder and
 * ReactionForBuilder.
 */
package beldetia.core.structure;

public interface RootStructureForBuilder extends StructureForBuilder
{
}
