/*
 * Marker subtype adding nothing to StructureForBuilder beyond its atom count.
 */
package beldetia.core.structure;

public interface MarkushStructureForBuilder extends StructureForBuilder
{
}
