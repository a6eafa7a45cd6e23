package beldetia.naming.document;

import org.xml.sax.Locator;

/**
 * A locator that also tells the character offset of the text just reported in the document, so
 * hits can be placed in the text.
 */
public interface ExtendedLocator extends Locator {

    /** The offset of the end of the text last reported. */
    int getCharacterOffsetEnd();

    /** A locator that tells the start offset too. */
    interface ExtendedLocator2 extends ExtendedLocator {

        /**
         * The offset where the text last reported begins, the counterpart of
         * getCharacterOffsetEnd.
         */
        int getCharacterOffsetStart();
    }
}
