/*
 * Collects residues of type R through add, exposing structure M and residue count.
 */
package beldetia.core.structure;

public interface Sequence<M, R>
{
    void add(R residue);

    M getStructure();

    int getResidueCount();
}
