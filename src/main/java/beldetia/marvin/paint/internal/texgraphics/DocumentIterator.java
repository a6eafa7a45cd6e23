/*
 * Wraps ElementIterator as a cursor: the constructor loads the first element, and null in current
 * marks the end. Callers check hasNext, read getElement, then call next.
 */
package beldetia.marvin.paint.internal.texgraphics;

import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyledDocument;

/**
 * Walks all elements of a styled document in document order, depth first.
 */
class DocumentIterator {

    private final ElementIterator iterator;
    private Element current;

    DocumentIterator(StyledDocument document) {
        iterator = new ElementIterator(document);
        current = iterator.first();
    }

    boolean hasNext() {
        return current != null;
    }

    Element getElement() {
        return current;
    }

    void next() {
        current = iterator.next();
    }
}
