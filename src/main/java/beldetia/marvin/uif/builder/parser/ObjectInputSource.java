package beldetia.marvin.uif.builder.parser;

import org.xml.sax.InputSource;

/**
 * Input source carrying the in-memory object that an {@link ObjectReader} turns into SAX events.
 */
class ObjectInputSource extends InputSource {

    /**
     * No byte or character stream is set, so the reader takes its input from this object.
     */
    private final Object object;

    public ObjectInputSource(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
