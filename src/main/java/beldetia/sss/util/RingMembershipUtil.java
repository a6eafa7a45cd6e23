package beldetia.sss.util;

import beldetia.common.util.TernaryBoolean;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.util.rgmol.RgMolRingClassifier;
import com.beldetia.search.util.rgmol.RgMolRingClassifierFactory;

/**
 * Utility class for calculating ring memberships of atoms and bonds based on molecular graph topology and (optionally)
 * on query properties and homology groups.
 *
 * <p>This class is a wrapper over a {@link com.beldetia.search.util.rgmol.RgMolRingClassifier rg mol ring
 * classifier} which is created and run when this object is constructed.</p>
 *
 * <p>Using graph topology only, the query is trivially implemented. This implementation is applied if the related options are disabled.
 * If query properties are considered, a cyclic atom is found in the following cases:</p>
 * <ul>
 * <li>If 'R', 'rb' or 'r' queries are specified (i.e. ring membership is requested)</li>
 * <li>If at least one bond of the atom is flagged as a ring bond query.</li>
 * </ul>
 *
 */
public class RingMembershipUtil {

    /** Whether query properties are considered. **/
    private boolean checkQueryProperties;
    /** Whether homology group aliases are considered. **/
    private boolean checkHomologies;
    private RgMolRingClassifier classifier;

    private int[][] ctab;

    public RingMembershipUtil(Molecule mol, boolean checkHomologies, boolean checkQueryProperties) {
        this.checkHomologies = checkHomologies;
        this.checkQueryProperties = checkQueryProperties;
        this.classifier = RgMolRingClassifierFactory.createClassifierAndClassify(mol);
        // Bonds are read in ctab order, which assumes that atom.getBond(k) links to
        // ctab[atomIdx][k].
        this.ctab = mol.getGraphUnion().getCtab();
    }

    public TernaryBoolean isRingAtom(MolAtom atom, int atomIdx) {
        // Topology sets the base result. Query properties can only raise it to TRUE, while
        // homologies can then override it in either direction.
        TernaryBoolean result = isRingAtomByTopology(atom, atomIdx);
        if (checkQueryProperties) {
            result = checkQueryProperties(result, atom);
        }
        if (checkHomologies) {
            result = checkHomologies(result, atom.getAliasstr());
        }
        return result;
    }

    public TernaryBoolean isRingBond(MolBond bond, int atomIdx1,int atomIdx2) {
        TernaryBoolean result = isRingBondByTopology(bond, atomIdx1,atomIdx2);
        if (checkQueryProperties) {
            // The flag bits 0xc00 equal to 1024 mark a ring bond query; any such bond forces TRUE.
            if ((bond.getFlags() & 0xc00) == 1024) {
                result = TernaryBoolean.TRUE;
            }
        }
        return result;
    }

    /**
     * Gets the number of ring bonds connected to the given atom. The result is calculated according to {@link
     * RingMembershipUtil}'s configuration.
     *
     * @param atom query atom
     * @param atomIdx index of the query atom
     * @return number of ring bonds attached to the query atom
     */
    public int getNumberOfRingBonds(MolAtom atom,int atomIdx) {
        int ringBondCountTopology = getRingBondCountTopology(atom,atomIdx);
        int ringBondCountAtomic = 0;
        if (checkQueryProperties) {
            ringBondCountAtomic = getRingAtomCountFromProperties(atom);
        }
        // Takes the larger of the topological count and the count implied by query properties.
        return Math.max(ringBondCountTopology, ringBondCountAtomic);
    }

    private TernaryBoolean isRingAtomByTopology(MolAtom atom,int origIdx) {
        return this.classifier.getRingMembershipOfAtom(origIdx);
    }

    private TernaryBoolean checkQueryProperties(TernaryBoolean cyclic, MolAtom atom) {
        // A result that is already certainly cyclic is left as it is.
        if (cyclic.canBeFalse()) {
            // An "r" value of 2 or less does not imply a ring; only values above 2 do.
            if (atom.getQPropAsInt("R") > 0 || atom.getQPropAsInt("rb") > 0 || atom.getQPropAsInt("r") > 2) {
                return TernaryBoolean.TRUE;
            }
            for (int k = 0; k < atom.getBondCount(); k++) {
                if ((atom.getBond(k).getFlags() & 0xc00) == 1024) {
                    return TernaryBoolean.TRUE;
                }
            }
        }
        return cyclic;
    }

    private TernaryBoolean checkHomologies(TernaryBoolean cyclic, String aliasStr) {
        if (aliasStr != null && aliasStr.length() > 0) {
            if (HomologyUtil.isCyclicHomology(aliasStr)) {
                return TernaryBoolean.TRUE;
            } else if (HomologyGroup.UNKNOWN.is(aliasStr)) {
                return TernaryBoolean.UNKNOWN;
            } else if (cyclic == TernaryBoolean.TRUE) {
                if (HomologyGroup.ALKYL.is(aliasStr) || HomologyGroup.ALKENYL.is(aliasStr) || HomologyGroup.ALKYNYL.is(
                        aliasStr) || HomologyGroup.CARBON_TREE.is(aliasStr)) {
                    return TernaryBoolean.UNKNOWN;
                }
            }
        }
        return cyclic;
    }

    private TernaryBoolean isRingBondByTopology(MolBond bond,int orig_index1,int orig_index2) {
        return this.classifier.getRingMembershipOfBond(orig_index1, orig_index2);
    }

    private int getRingBondCountTopology(MolAtom atom,int atomIdx) {
        int ringBondCount = 0;
        for (int k = 0; k < ctab[atomIdx].length; k++) {
            MolBond bond = atom.getBond(k);
            int neighborIdx = ctab[atomIdx][k];
            if (isRingBond(bond,atomIdx,neighborIdx).isTrue()) {
                ringBondCount++;
            }
        }
        return ringBondCount;
    }

    private int getRingAtomCountFromProperties(MolAtom atom) {
        int rb = atom.getQPropAsInt("rb");
        // Query properties are checked in a fixed order: "rb" gives the exact count, "R" implies 2
        // or 0, and "r" above 2 implies 2. A value of -1 means the property is absent.
        if (rb > -1) {
            return rb;
        }
        int R = atom.getQPropAsInt("R");
        if (R > -1) {
            return R > 0 ? 2 : 0;
        }
        int r = atom.getQPropAsInt("r");
        if (r > 2) {
            return 2;
        }
        return 0;
    }
}
