package beldetia.core.structure;

public interface StructureForBuilder
{
    /**
     *  Determine the number of atoms in the <code>Graph</code> structure.
     *
     *  @return number of atoms
     */
    int getAtomCount();
}
