package beldetia.calculations.cip;

import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import com.google.common.primitives.Ints;

import java.util.ArrayList;

/**
 * This class represents a Molecule Graph but where the atoms can be either real or phantom.
 */
final class DigraphMolecule {
    private final MoleculeGraph molecule;
    private final int[][] ligandIndexes;  // ligands of Molecule Graph atoms, only considering phantom atoms
    private CIPObject[] phantomAtoms; // contains the phantom atoms attached to the real atoms, added so they can be retrieved by index
    private int[] originalAtomIndexes; // contains the original index a phantom atom corresponds to
    private static final int[] EMPTY_ARRAY = new int[0];

    /**
     * Builder class for the DigraphMolecule
     */
    public static class DigraphMoleculeBuilder {
        private final DoubleVector[] weights;
        private final IntVector[] originalAtomIndexes;
        private final DigraphMolecule digraphMolecule;

        private DigraphMoleculeBuilder(MoleculeGraph molecule) {
            digraphMolecule = new DigraphMolecule(molecule);
            weights = new DoubleVector[molecule.getAtomCount()];
            originalAtomIndexes = new IntVector[molecule.getAtomCount()];
        }

        /**
         * Add a phantom atom to a real atom
         *
         * @param ligandIndex      ligand it gets attached to
         * @param originalAtomIndex index of the original atom if exists
         * @param weight weight of the phantom atom
         */
        public void addPhantomAtom(int ligandIndex, int originalAtomIndex, double weight) {
            if (weights[ligandIndex] == null) {
                weights[ligandIndex] = new DoubleVector();
                originalAtomIndexes[ligandIndex] = new IntVector();
            }

            weights[ligandIndex].add(weight);
            originalAtomIndexes[ligandIndex].add(originalAtomIndex);
        }

        /**
         * add a phantom atom with no original corresponding atom
         * @param ligandIndex index of the real atom
         * @param weight weight of the phantom atom
         */
        public void addPhantomAtom(int ligandIndex, double weight){
            // -1 marks a phantom with no original atom, matching getOriginalAtomIndex for real
            // atoms.
            addPhantomAtom(ligandIndex,-1,weight);
        }

        /**
         * Remove all phantom ligands of the given atom
         *
         * @param atomIndex index of the atom whose ligands should be removed
         */
        public void removeConnectedPhantomAtoms(int atomIndex) {
            // Clearing both vectors together keeps weights and original indexes the same length
            // per atom, which build relies on.
            weights[atomIndex] = null;
            originalAtomIndexes[atomIndex] = null;
        }

        /**
         * build the DigraphMolecule object
         *
         * @return built DigraphMolecule
         */
        public DigraphMolecule build() {
            ArrayList<CIPObject> phantomAtomList = new ArrayList<>();
            IntVector originalAtomIndexList = new IntVector();

            for (int i = 0; i < weights.length; i++) {
                // Phantom atoms are numbered after all real atoms, in the order of their owning
                // real atom; e.g. with 5 real atoms and 2 phantoms already added, the next phantom
                // gets index 7.
                final int previousSize = digraphMolecule.molecule.getAtomCount() + phantomAtomList.size();

                // Appended in the same atom order as the phantom objects below, so position k in
                // originalAtomIndexes belongs to phantom index atomCount + k.
                if (originalAtomIndexes[i] != null) {
                    originalAtomIndexList.addAll(originalAtomIndexes[i]);
                }

                if (weights[i] != null) {
                    // Each real atom with phantoms gets its own consecutive block of phantom
                    // indexes.
                    digraphMolecule.ligandIndexes[i] = new int[weights[i].size()];

                    for (int j = 0; j < digraphMolecule.ligandIndexes[i].length; j++) {
                        final CIPObject object = new CIPObject(previousSize + j);
                        object.setWeight(weights[i].get(j));
                        object.setPhantom(true);
                        phantomAtomList.add(object);
                        digraphMolecule.ligandIndexes[i][j] = previousSize + j;
                    }
                } else {
                    // Atoms without phantoms share one empty array so getLigands can concatenate
                    // without a null check.
                    digraphMolecule.ligandIndexes[i] = DigraphMolecule.EMPTY_ARRAY;
                }
            }

            digraphMolecule.phantomAtoms = new CIPObject[phantomAtomList.size()];
            phantomAtomList.toArray(digraphMolecule.phantomAtoms);
            digraphMolecule.originalAtomIndexes = originalAtomIndexList.toArray();

            return digraphMolecule;
        }
    }

    /***
     * private constructor, used for the builder
     * @param molecule the underlying molecule graph
     */
    private DigraphMolecule(MoleculeGraph molecule) {
        this.molecule = molecule;
        ligandIndexes = new int[molecule.getAtomCount()][];
    }

    public static DigraphMoleculeBuilder builder(MoleculeGraph molecule) {
        return new DigraphMoleculeBuilder(molecule);
    }

    /**
     * get the ligand indexes of the specified atom
     *
     * @param atomIndex the index of the atom for which the ligand indexes are required
     * @return the list of ligand indexes
     */
    public int[] getLigands(int atomIndex) {
        // Phantom atoms have no ligands of their own.
        if (atomIndex >= molecule.getAtomCount()) {
            return EMPTY_ARRAY;
        }

        // Real neighbours come first, followed by the phantom ligands of this atom.
        return Ints.concat(molecule.getCtab()[atomIndex], ligandIndexes[atomIndex]);
    }

    /**
     * get the object representation for the atom being at atomIndex position.
     * This can represent: real atom
     * phantom atom
     *
     * @param atomIndex index of atom to dereference
     * @return the atoms
     */
    public CIPObject getObject(int atomIndex) {
        if (atomIndex >= molecule.getAtomCount()) {
            // Phantom objects are stored once and returned as the same instance; real atoms get a
            // fresh object on each call.
            return phantomAtoms[atomIndex - molecule.getAtomCount()];
        } else {
            CIPObject object = new CIPObject(atomIndex);
            MolAtom atom = molecule.getAtom(atomIndex);
            object.setWeight(atom.getAtno());
            object.setMassNo(atom.getMassno());
            object.setHydrogenCount(this.getHydrogenCount(atom));

            return object;
        }
    }


    private int getHydrogenCount(MolAtom atom) {
        int h = atom.getImplicitHcount();

        for (MolAtom ligand : atom.getLigands()) {
            // Only explicit hydrogens with no mass number set are counted, so isotopic hydrogens
            // stay separate atoms.
            if (ligand.getAtno() == 1 && ligand.getMassno() == 0) {
                h += 1;
            }
        }

        return h;
    }

    /**
     * Get the original atom index that was used to create the phantom atom
     *
     * @param atomIndex index of the phantom atom
     * @return the original atom if exsists
     */
    public int getOriginalAtomIndex(int atomIndex) {
        // Real atoms have no original, so they report -1 just like phantoms created without one.
        if (atomIndex < molecule.getAtomCount()) {
            return -1;
        }

        return originalAtomIndexes[atomIndex - molecule.getAtomCount()];
    }
}
