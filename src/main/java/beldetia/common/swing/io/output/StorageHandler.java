/*
 * Declares read access to a set of molecules under two numbering schemes, relative positions
 * within a selection and absolute positions in the underlying source, with an iterator for each.
 */
package beldetia.common.swing.io.output;

import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Iterator;

public interface StorageHandler extends Iterable<Molecule> {

    public int size();

    public int[] getIndices();

    public MDocument getRelativeDocument(int idx) throws MDocStorage.RecordUnavailableException, IOException;

    public MDocument getAbsoulteDocument(int idx) throws MDocStorage.RecordUnavailableException, IOException;

    @Override
    public Iterator<Molecule> iterator();

    public Iterator<Molecule> absoluteIterator();

}
