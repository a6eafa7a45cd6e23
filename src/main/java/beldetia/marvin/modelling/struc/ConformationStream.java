/*
 * Hands out the molecules that a MoleculeLoader reads, one each call, and returns null once the
 * loader has no more, which ends the stream.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.gui.MoleculeLoader;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.struc.Molecule;

/**
 * Conformations read from files.
 */
public class ConformationStream implements StructureStream {

    private final MoleculeLoader loader;

    public ConformationStream(MoleculeLoader loader) {
        this.loader = loader;
    }

    @Override
    public Molecule nextStructure() {
        return loader.hasNext() ? loader.next() : null;
    }
}
