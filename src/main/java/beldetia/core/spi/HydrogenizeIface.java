/*
 * Declares hydrogen and lone pair handling on a molecule graph: adding or removing hydrogen atoms,
 * optionally only on given atoms and with an int mode, adding or removing lone pairs, and hydr3d,
 * which returns atoms for a parent atom from a geometry type and bond length.
 */
package beldetia.core.spi;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.List;

public interface HydrogenizeIface
{
    boolean addHAtoms(MoleculeGraph mol, MolAtom[] atoms);

    boolean addHAtoms(MoleculeGraph mol);

    boolean addHAtoms(MoleculeGraph mol, MolAtom[] atoms, int mode);

    boolean removeHAtoms(MoleculeGraph mol, MolAtom[] atoms, int mode);

    boolean removeHAtoms(MoleculeGraph mol, MolAtom[] atoms, int bondMode, boolean removeMapped);

    boolean addLonePairs(MoleculeGraph mol, MolAtom[] atoms);

    boolean removeLonePairs(MoleculeGraph mol);

    List<MolAtom> hydr3d(int atomNum, MoleculeGraph mol, MolAtom parentAtom, int geometryType, double bondLength);

}
