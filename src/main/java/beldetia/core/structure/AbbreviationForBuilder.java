/*
 * Molecule-level builder structure that also reports its attachment point count.
 */
package beldetia.core.structure;

public interface AbbreviationForBuilder<A> extends MoleculeForBuilder
{
    int getAttachmentPointCount();
}
