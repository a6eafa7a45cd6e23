package beldetia.naming.n2s.util;

/**
 * A name converter that can also tell, without converting, whether it knows a text as a name;
 * the name format recognizer asks the registered converters that implement it.
 */
public interface FormatRecognizer {

    /**
     * True if the text is known as a name; no conversion is done.
     */
    boolean recognize(String name);
}
