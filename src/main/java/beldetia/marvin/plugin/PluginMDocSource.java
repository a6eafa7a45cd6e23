package beldetia.marvin.plugin;

import beldetia.marvin.io.MDocSource;
import beldetia.struc.MDocument;

import java.util.Iterator;

/**
 * Document source over the structures of a plugin result (conformers, tautomers, frames ...):
 * the iterator gives the documents, maxCount is their number.
 */
public class PluginMDocSource extends MDocSource {

    private final Iterator<Object> iterator;
    private final int maxCount;
    private int count = 0;

    public PluginMDocSource(Iterator<Object> iterator, int maxCount) {
        this.iterator = iterator;
        this.maxCount = maxCount;
    }

    /**
     * A null element ends the source just as the end of the iterator does; every other element
     * must be an MDocument.
     */
    public MDocument nextDoc() {
        if (!iterator.hasNext()) {
            return null;
        }
        Object next = iterator.next();
        if (next == null) {
            return null;
        }
        // Only documents handed out are counted.
        count++;
        return (MDocument) next;
    }

    public int getRecordCount() {
        return count;
    }

    public int getRecordCountMax() {
        return maxCount;
    }

    /**
     * The estimate is the given maximum, not the number read so far.
     */
    public int estimateNumRecords() {
        return maxCount;
    }
}
