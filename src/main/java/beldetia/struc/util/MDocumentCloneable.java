package beldetia.struc.util;

import beldetia.struc.MDocument;

/**
 * This interface is an extended version of the {@link Cloneable} interface of the Java SE,
 * by which the object can be cloned not just in normal cloning situations, but also
 * when we want to clone the object within the context of an MDocument.
 */
public interface MDocumentCloneable extends Cloneable {
    /**
     * Clones the object just like the {@code clone()} method of the {@link Cloneable} does.
     * @return the clone
     */
    MDocumentCloneable clone();

    /**
     * Updates the references of this object from the old document to the new one.
     * @param oldMDoc the original document
     * @param mdoc the new document
     */
    void updateReferences(MDocument oldMDoc, MDocument mdoc);
}
