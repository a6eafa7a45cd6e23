/*
 * Registers the "emf" format, with comma-separated options, as a public image exporter built
 * through a self-typed builder; it adds no options of its own.
 */
package beldetia.marvin.io.formats.vectgraphics;

import beldetia.formats.Format;
import beldetia.marvin.io.image.ImageExporter;

import com.beldetia.common.annotations.PublicAPI;

@Format(name = "emf", separator = ",")
@PublicAPI
public class EmfExporter extends ImageExporter {
    /**
     * T lets the chained setters inherited from ImageExporter.Builder return the concrete builder
     * type.
     */
    public static abstract class Builder<T extends Builder<T>> extends ImageExporter.Builder<T> {

        @Override
        public EmfExporter build() {
            return new EmfExporter(this);
        }

    }

    private static class EmfBuilder extends Builder<EmfBuilder> {

        @Override
        public EmfBuilder self() {
            return this;
        }

    }

    public static Builder<?> builder() {
        return new EmfBuilder();
    }

    protected EmfExporter(Builder<?> builder) {
        super(builder);
    }

    public EmfExporter() {
        // Uses a fresh builder, so no options are set.
        this(builder());
    }
}
