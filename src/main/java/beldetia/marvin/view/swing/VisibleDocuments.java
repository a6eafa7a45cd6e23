package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;

/**
 * Represents a slice of the documents, one document for each record.
 */
public class VisibleDocuments {

    private int recordIndex;
    private MDocument[] documents;


    /**
     * Sets storage of documents.
     */
    public VisibleDocuments(int irec, MDocument[] docs) {
        recordIndex = irec;
        documents = docs;
    }

    /**
     * Gives back the index of first document (record).
     */
    public int getRecordIndex() {
        return recordIndex;
    }

    /**
     * Gives back number of documents.
     */
    public int getNumDocuments() {
        return documents.length;
    }

    /**
     * If true, returned object exists
     */
    public boolean isVisibleRecord(int irec) {
        // A record is visible when it falls in the half-open range starting at recordIndex; with
        // recordIndex 10 and 5 documents, records 10 to 14 qualify.
        return irec >= recordIndex && irec < recordIndex+documents.length;
    }

    /**
     * Stores black box document at given index.
     */
    public void store(int irec, MDocument doc) {
        // Indices outside the slice are silently ignored, so a store never grows or shifts the
        // array.
        if (irec >= recordIndex && irec < recordIndex+documents.length)
            documents[irec-recordIndex] = doc;
    }

    /**
     * Gives back black box document at given index.
     */
    public MDocument getMainDocument(int irec) {
        if (isVisibleRecord(irec))
            return documents[irec-recordIndex];

        // Records outside the slice give null, the same as a visible slot that was never stored.
        return null;
    }

    public String toString() {
        String s = super.toString();

        int i = s.lastIndexOf('.');
        StringBuilder sb = new StringBuilder(i>=0 ? s.substring(i+1): s);
        sb.append('[')
        .append(recordIndex)
        .append('-')
        .append(recordIndex+documents.length-1)
        .append(']');

        return sb.toString();
    }

}
