package beldetia.core.builders.graphical;

import beldetia.core.builders.StructureBuilderFactory;

/**
 * Graphical structure builder factory.
 *
 */
public interface GraphicalStructureBuilderFactory<A, B> extends StructureBuilderFactory<A, B>{
    /**
     * Creates a graphical document builder.
     * @return Document builder.
     */
    DocumentBuilder<A, B> createDocumentBuilder();
}
