package beldetia.calculations.clean;

import java.io.IOException;
import java.io.InputStream;

/**
 * Creates a MoleculeIterator for one template format; implementations are found with
 * java.util.ServiceLoader and name their format with {@link TemplateType}.
 */
public interface MoleculeIteratorFactory {

    /**
     * Gives an iterator over the stream's molecules in the format named by the class's
     * TemplateType.
     */
    MoleculeIterator createIterator(InputStream is) throws IOException;
}
