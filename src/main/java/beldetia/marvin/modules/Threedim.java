package beldetia.marvin.modules;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class for sorting objects according to their 3D depths.
 */
public class Threedim {
    private final static int INDEX_NBITS = 31;
    private final static long INDEX_MASK = 0x7fffffff;
    /**
     * The masks keep 31 bits of depth and 31 bits of index. Positions within the index bits must
     * stay unique, so there can be at most about 2^31 objects.
     */
    private final static long Z_MASK = 0x7fffffff;
    // offset that shifts z values into the positive range
    private final static double Z_MIN = -1.0737418245E09;

    /**
     * Sorts molecule objects according to their 3D depths.
     * 
     * @param mol molecule which the object list is related to
     * @param screenCoords screen coordinates of MolAtoms 
     * @param objs objects to be sorted
     * @param tscr 3D transformation to the screen
     * @return the object array sorted by increasing Z depths
     */
    public static List<Object> zsort(MoleculeGraph mol, DPoint3[] screenCoords, List<Object> objs, CTransform3D tscr) {
        // we sort long values: the depth is stored in the high bits,
        // the object index in the low 31 bits
        long[] ranks = new long[objs.size()];
        int nobjs = objs.size();

        for (int i = 0; i < nobjs; i++) {
            Object obj = objs.get(i);

            if (obj instanceof MolAtom) {
                ranks[i] = getMolAtomRank(mol, screenCoords, i, obj);
            } else if (obj instanceof MolBond || obj instanceof MolAtom[]) {
                MolAtom a1 = null;
                MolAtom a2 = null;

                if (obj instanceof MolBond) {
                    MolBond b = (MolBond) obj;
                    a1 = b.getAtom1();
                    a2 = b.getAtom2();
                } else {
                    MolAtom[] atoms = (MolAtom[]) obj;
                    a1 = atoms[0];
                    a2 = atoms[1];
                }
                ranks[i] = getMolBondRank(mol, screenCoords, i, a1, a2);
            } else if (obj instanceof MObject) {
                ranks[i] = getMObjRank(tscr, i, obj);
            } else {
                // any other object is treated as a molecule graph
                ranks[i] = getMolGraphRank(tscr, i, obj);
            }
        }

        // Sorting on depth first and then on the index in the low bits gives a stable order for
        // objects of equal depth.
        Arrays.sort(ranks);

        // rearrange to corresponding ranks
        List<Object> zobjtmp = new ArrayList<Object>(nobjs);

        for (int i = 0; i < nobjs; i++) {
            // The low 31 bits recover the original position in the list.
            zobjtmp.add(objs.get((int) (ranks[i] & INDEX_MASK)));
        }
        return zobjtmp;
    }

    private static long getMolGraphRank(CTransform3D tscr, int i, Object obj) {
        DPoint3 pscr = new DPoint3();
        MoleculeGraph molg = (MoleculeGraph) obj;
        molg.calcCenter(pscr);
        tscr.transform(pscr);
        long iz = (long) (pscr.z - Z_MIN) & Z_MASK; // prev too high values to long
        // The depth is shifted by 32, which leaves bit 31 zero. At the same integer depth, graphs
        // and atoms sort before MObjects and bonds, whose bit 31 is 1.
        return iz << 32 | i;
    }

    private static long getMObjRank(CTransform3D tscr, int i, Object obj) {
        DPoint3 pscr = new DPoint3();
        MObject mo = (MObject) obj;
        mo.calcCenter(pscr, tscr);

        // we have to adjust zmin 
        long iz = (long) (pscr.z - Z_MIN) & Z_MASK; // prev too high values to long

        // set the bit below the depth so it comes after atoms of the same depth
        return (((iz << 1) | 0x1) << INDEX_NBITS) | i;
    }

    private static long getMolBondRank(MoleculeGraph mol, DPoint3[] screenCoords, int i, MolAtom a1, MolAtom a2) {
        // bond -> average of atoms z
        int nz = 0;
        double z = 0;

        // A null end atom is skipped. With both atoms null the depth is 0.
        if (a1 != null) {
            DPoint3 p1 = screenCoords[mol.indexOf(a1)];
            z += p1.z;
            nz++;
        }
        if (a2 != null) {
            DPoint3 p2 = screenCoords[mol.indexOf(a2)];
            z += p2.z;
            nz++;
        }
        if (nz != 0) {
            z /= nz;
        }
        // we have to adjust zmin 
        long iz = (long) (z - Z_MIN) & Z_MASK; // prev too high values to long

        // set the bit below the depth so it comes after atoms of the same depth
        return (((iz << 1) | 0x1) << INDEX_NBITS) | i;
    }

    private static long getMolAtomRank(MoleculeGraph mol, DPoint3[] screenCoords, int i, Object obj) {
        MolAtom a = (MolAtom) obj;
        DPoint3 p = screenCoords[mol.indexOf(a)];
        long iz = (long) (p.z - Z_MIN) & Z_MASK; // prev too high values to long
        return iz << 32 | i;
    }
}
