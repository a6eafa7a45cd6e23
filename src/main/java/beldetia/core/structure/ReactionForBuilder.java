/*
 * Marker subtype of RootStructureForBuilder with no members of its own.
 */
package beldetia.core.structure;

public interface ReactionForBuilder extends RootStructureForBuilder
{
}
