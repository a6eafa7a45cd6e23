/*
 * Exports objects of type T as text, either to a string or to a closeable writer.
 */
package beldetia.formats;

import java.io.IOException;
import java.io.Writer;

/**
 * Exporter of a text format.
 */
public interface TextExporter<T> {

    String exportToString(T object) throws IOException;

    CloseableWriter<T> createWriter(Writer writer) throws IOException;
}
