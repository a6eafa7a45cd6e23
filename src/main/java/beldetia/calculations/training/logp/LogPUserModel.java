/*
 * Extends the default logP atom-typing model with extra descriptor slots: charged-oxygen ids for
 * certain fragments, a hydrogen-bond count and zwitterion pair counts. getDescriptors first runs
 * the inherited typing, then writes the structural slots into the same array using the parent's
 * ionizer. A static descriptors table records a source for each descriptor index. Atom-level
 * entries keep the first atom and molecule that set them, while structural entries are overwritten
 * by the latest molecule. Because the table is static, every instance writes to the same array.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.pka.Ionizer;
import beldetia.struc.Molecule;

import java.util.List;

public class LogPUserModel extends LogPDefaultModel {

    /**
     * Links a descriptor index to a source: the atom index, or -1 for molecule-level structural
     * slots, and the molecule it came from.
     */
    public static class Descriptor {

        public int atomIndex;
        public Molecule molecule;

        public Descriptor(int index, Molecule mol) {
            this.atomIndex = index;
            this.molecule = mol;
        }
    }

    /**
     * Indexed by descriptor number and shared by every LogPUserModel; this class never resets it,
     * so entries persist across molecules.
     */
    public static Descriptor[] descriptors = new Descriptor[300];

    private static final int HBondDescriptor = 140;
    private static final int[] zwitterIonDescriptors = {141, 142, 143, 144, 145, 146, 147, 148};

    @Override
    protected double setDescriptor(int atom, double[] descriptor) {
        double x = super.setDescriptor(atom, descriptor);
        // The parent's return value is used as the index, and -1 or below means no descriptor was
        // assigned. Only the first atom seen for each index is recorded.
        if (x > -1 && descriptors[(int) x] == null)
            descriptors[(int) x] = new Descriptor(atom, mol);
        return x;
    }

    @Override
    public double[] getDescriptors(Molecule data, boolean addPrimerData, Ionizer ionizer) {
        final double[] result = super.getDescriptors(data, addPrimerData, ionizer);
        // An empty result means the parent produced no descriptors, so slots 140 to 148 are left
        // unwritten.
        if (result.length > 0) {
            setStructuraldescriptors(result, getMolecule(data));
        }
        return result;
    }

    @Override
    protected int getNPlusR4NitrogenID(int atom, List<Integer> atomContributions) {
        // UNKNOWN is captured before the parent call. If it was false and actualAtom is charged,
        // it is forced back to false even if the parent set it.
        boolean isUnkown = UNKNOWN;
        int id = super.getNPlusR4NitrogenID(atom, atomContributions);
        if (isCharged(actualAtom) && !isUnkown) {
            UNKNOWN = false;
        }
        return id;
    }

    @Override
    protected int getChargedNPlusR4NitrogenID() {
        // Fragment 9 maps the charged nitrogen to id 101; other fragments use the inherited id.
        switch (fragmentId) {
            case 9:
                return 101;
            default:
                return super.getChargedNPlusR4NitrogenID();
        }
    }

    @Override
    protected int getSP3NitrogenID(int atom, List<Integer> atomContributions) {
        boolean isUnkown = UNKNOWN;
        int id = super.getSP3NitrogenID(atom, atomContributions);
        if (isCharged(actualAtom) && !isUnkown) {
            UNKNOWN = false;
        }
        return id;
    }

    @Override
    protected int get1OxigenID(int atom, List<Integer> atomContributions) {
        // For a charged atom in fragment 1 or 50, the id is added to atomContributions and
        // returned without calling the parent. Any other case falls through to the inherited
        // typing, and the two overrides below follow the same pattern.
        if (isCharged(atom)) {
            switch (fragmentId) {
                case 1:
                    atomContributions.add(175);
                    return 175;
                case 50:
                    atomContributions.add(176);
                    return 176;
                default:
            }
        }
        return super.get1OxigenID(atom, atomContributions);
    }

    @Override
    protected int get2OxigenID(int atom, List<Integer> atomContributions) {
        if (isCharged(atom)) {
            switch (fragmentId) {
                case 217:
                case 222:
                    atomContributions.add(174);
                    return 174;
                default:
            }
        }
        return super.get2OxigenID(atom, atomContributions);
    }

    @Override
    protected int get3OxigenID(int atom, List<Integer> atomContributions) {
        if (isCharged(atom)) {
            switch (fragmentId) {
                case 3:
                    atomContributions.add(172);
                    return 172;
                case 8:
                case 13:
                case 18:
                    atomContributions.add(173);
                    return 173;
                default:
            }
        }
        return super.get3OxigenID(atom, atomContributions);
    }

    @Override
    protected boolean isZwitterion(Molecule mol) {
        // Returns false for every molecule; zwitterion pairs are counted by
        // setZwitterIonDescriptors instead.
        return false;
    }


    private void setStructuraldescriptors(double[] result, Molecule molecule) {
        // Slot 140 takes the ionizer's hydrogen-bond count for this molecule, and the molecule is
        // stored as its source only when that count is non-zero.
        result[HBondDescriptor] = ionizer.getlogPHBondCount();
        setZwitterIonDescriptors(molecule, result);
        if (result[HBondDescriptor] != 0) {
            descriptors[HBondDescriptor] = new Descriptor(-1, molecule);
        }
    }

    private void setZwitterIonDescriptors(Molecule molecule, double[] result) {
        LogPUtil.IonicDescriptor ions = new LogPUtil.IonicDescriptor(molecule, ionizer);
        // The branches are tested in order, and only the first matching pairing is recorded. For
        // example, aliKation 1 with both aliAnion_CO and aliAnion_O positive fills only slot 141.
        int descriptorIndex = -1;
        int anionCount = 0;
        int kationCount = 0;
        if (ions.aliKation > 0 && ions.aliAnion_CO > 0) {
            descriptorIndex = 0;
            anionCount = ions.aliAnion_CO;
            kationCount = ions.aliKation;
        } else if (ions.aliAnion_CO > 0 && ions.araKation > 0) {
            descriptorIndex = 1;
            anionCount = ions.aliAnion_CO;
            kationCount = ions.araKation;
        } else if (ions.aliKation > 0 && ions.aliAnion_O > 0) {
            descriptorIndex = 2;
            anionCount = ions.aliAnion_O;
            kationCount = ions.aliKation;
        } else if (ions.araKation > 0 && ions.aliAnion_XOOO > 0) {
            descriptorIndex = 3;
            anionCount = ions.aliAnion_XOOO;
            kationCount = ions.araKation;
        } else if (ions.aliKation > 0 && ions.aliAnion_XOOO > 0) {
            descriptorIndex = 4;
            anionCount = ions.aliAnion_XOOO;
            kationCount = ions.aliKation;
        } else if (ions.aliKation > 0 && ions.aliAnion_S > 0) {
            descriptorIndex = 5;
            anionCount = ions.aliAnion_S;
            kationCount = ions.aliKation;
        } else if (ions.aliKation > 0 && ions.aliAnion_N > 0) {
            descriptorIndex = 6;
            anionCount = ions.aliAnion_N;
            kationCount = ions.aliKation;
        } else if (ions.aliKation > 0 && ions.aliAnion_C > 0) {
            descriptorIndex = 7;
            anionCount = ions.aliAnion_C;
            kationCount = ions.aliKation;
        }
        if (descriptorIndex > -1) {
            // The slot value is the number of complete pairs, so 2 anions and 3 cations give 2.
            // When no branch matched, the zwitterion slots keep whatever the parent wrote.
            result[zwitterIonDescriptors[descriptorIndex]] = Math.min(anionCount, kationCount);
            descriptors[zwitterIonDescriptors[descriptorIndex]] = new Descriptor(-1, molecule);
        }
    }

}
