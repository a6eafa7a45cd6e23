/*
 * Returns a new DefaultSequence on each call, so every sequence starts empty with its own
 * molecule.
 */
package beldetia.struc;

import beldetia.core.structure.Sequence;
import beldetia.core.structure.SequenceFactory;
import beldetia.struc.sgroup.SuperatomSgroup;

public class DefaultSequenceFactory implements SequenceFactory<Molecule, SuperatomSgroup> {
    @Override
    public Sequence<Molecule, SuperatomSgroup> createSequence() {
        return new DefaultSequence();
    }
}
