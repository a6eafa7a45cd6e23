/*
 * Empty marker interface; implementers need to provide no members.
 */
package beldetia.core.structure;

public interface DocumentForBuilder
{
}
