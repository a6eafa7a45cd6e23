/*
 * Stores molecules as Snapshots in a hash set, so membership depends on Snapshot equality and hash
 * code rather than on object identity; every molecule passes through the preprocessor first.
 */
package beldetia.calculations.topology;

import beldetia.struc.Molecule;

import java.util.HashSet;
import java.util.Set;

public class MolSnapshotBag {

    protected Set<Snapshot> snapshots;
    protected final Preprocessor<Molecule> preprocessor;
    
    public MolSnapshotBag() {
        this(new DefaultPreprocessor());
    }
    
    public MolSnapshotBag(Preprocessor<Molecule> preprocessor) {
        this.snapshots = new HashSet<Snapshot>();
        this.preprocessor = preprocessor;
    }
    
    /**
     * False when an equal snapshot is already in the set.
     */
    public boolean add(Molecule molecule) {
        return snapshots.add(createSnapshot(molecule));
    }

    public boolean contains(Molecule molecule) {
        return snapshots.contains(createSnapshot(molecule));
    }
    
    protected Snapshot createSnapshot(Molecule molecule) {
        return new Snapshot(preprocessor.preprocess(molecule));
    }
}
