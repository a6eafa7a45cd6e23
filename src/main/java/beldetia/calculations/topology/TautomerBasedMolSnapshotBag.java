package beldetia.calculations.topology;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.LinkedList;
import java.util.List;

public class TautomerBasedMolSnapshotBag {

	protected List<Snapshot> snapshots;
	protected final Preprocessor<Molecule> preprocessor;
	protected List<Integer> multiplicities;
    /**
     * This field belongs to each bag and holds the chirality of that bag's base molecule.
     */
    private int[] chiralData;
    private final Molecule baseMolecule;
	
	class TautomerBasedAtomDescriptor extends DefaultAtomDescriptor {
	    @Override
	    protected int getChirality(MolAtom atom) {
	        // Atoms with fewer than four neighbours, counting implicit hydrogens, get chirality 0.
	        if (atom.getBondCount() + atom.getImplicitHcount() < 4) {
	            return 0;
	        } else {
	            if (chiralData != null) {
	                // Chirality is read by index from the base molecule, so atom indices in the
	                // preprocessed molecule must line up with those of the base molecule.
	                return chiralData[atom.getParent().indexOf(atom)];
	            } else {
	                return super.getChirality(atom);
	            }
	        }
	    }
	}
	
    public TautomerBasedMolSnapshotBag(Molecule molecule, Preprocessor<Molecule> preprocessor) {
        this.snapshots = new LinkedList<Snapshot>();
        this.multiplicities = new LinkedList<Integer>();
        this.preprocessor = preprocessor;
        this.baseMolecule = molecule;
        setChiralData(baseMolecule);
    }

    public TautomerBasedMolSnapshotBag(Molecule molecule) {
        this(molecule, new DefaultPreprocessor());
    }

    /**
     * Adds the molecule if it is not yet in the bag, otherwise increases its
     * multiplicity. In both case returns with 2 numbers : 0.: index of the mol;
     * 1.: multiplicity of the mol
     * 
     * @param molecule
     *            the molecule to be added to or counted in the bag
     * @return the index and multiplicity of the mol
     */
    public int[] add(Molecule molecule) {
        Snapshot snapshot = createSnapshot(molecule);
        // The list lookup is a linear scan that runs a full graph match for each stored snapshot.
        int index = snapshots.indexOf(snapshot);
        if (index < 0) {
            snapshots.add(snapshot);
            multiplicities.add(Integer.valueOf(1));
            return new int[] { snapshots.size() - 1, 1 };
        } else {
            // Index and multiplicity are stored in parallel lists, so they always share the same
            // position.
            int multipicity = multiplicities.get(index) + 1;
            multiplicities.set(index, multipicity);
            return new int[] { index, multipicity };
        }
    }

    public int indexOf(Molecule molecule) {
        Snapshot snapshot = createSnapshot(molecule);
        int index = snapshots.indexOf(snapshot);
        return index;
    }

    protected Snapshot createSnapshot(Molecule molecule) {
        return new Snapshot(preprocessor.preprocess(molecule),
                new TautomerBasedAtomDescriptor(), new DefaultBondDescriptor());
    }

    /**
     * Chirality is taken from the base molecule before any preprocessing.
     */
    private void setChiralData(Molecule molecule) {
        chiralData = new int[molecule.getAtomCount()];
        for (int i = 0; i < chiralData.length; i++) {
            chiralData[i] = molecule.getChirality(i);
        }
    }    
}
