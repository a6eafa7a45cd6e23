/*
 * Registers the "pdf" format, with comma-separated options, as a public image exporter built
 * through a self-typed builder; it adds no options of its own.
 */
package beldetia.marvin.io.formats.vectgraphics;

import beldetia.formats.Format;
import beldetia.marvin.io.image.ImageExporter;

import com.beldetia.common.annotations.PublicAPI;

@Format(name = "pdf", separator = ",")
@PublicAPI
public class PdfExporter extends ImageExporter {
    /**
     * T lets the chained setters inherited from ImageExporter.Builder return the concrete builder
     * type.
     */
    public static abstract class Builder<T extends Builder<T>> extends ImageExporter.Builder<T> {

        @Override
        public PdfExporter build() {
            return new PdfExporter(this);
        }

    }

    private static class PdfBuilder extends Builder<PdfBuilder> {

        @Override
        public PdfBuilder self() {
            return this;
        }

    }

    public static Builder<?> builder() {
        return new PdfBuilder();
    }

    protected PdfExporter(Builder<?> builder) {
        super(builder);
    }

    public PdfExporter() {
        // Uses a fresh builder, so no options are set.
        this(builder());
    }
}
