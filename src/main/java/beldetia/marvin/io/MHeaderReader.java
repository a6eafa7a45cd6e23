package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * A record reader of an XML format whose document header (declaration, root element and
 * document properties) is kept apart from the records.
 */
public interface MHeaderReader {

    /**
     * The declaration and the root element come from the document header, never from a record.
     */
    String getXmlDeclarationHeader();

    String getRootElement();

    /**
     * Properties of the whole document, or null if there are none.
     */
    MPropertyContainer getMarvinProperties();
}
