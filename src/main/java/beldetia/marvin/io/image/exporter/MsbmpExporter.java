package beldetia.marvin.io.image.exporter;

import beldetia.formats.Format;
import beldetia.marvin.io.image.ImageExporter;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Chemical BMP (Microsoft Bitmap) file exporter.
 */
@PublicAPI
@Format(name = "msbmp", separator = ",")
public class MsbmpExporter extends ImageExporter {

    /**
     * Creates a new builder for the bmp exporter.
     *
     * @return the builder
     */
    public static Builder<?> builder() {
        return new MsbmpBuilder();
    }

    /**
     * Creates a bmp exporter with default setup.
     */
    public MsbmpExporter() {
        this(builder());
    }

    protected MsbmpExporter(Builder<?> builder) {
        super(builder);
    }

    /**
     * Adds no options of its own; it exists so build() returns an MsbmpExporter and subclasses can
     * keep the self type.
     */
    public static abstract class Builder<T extends Builder<T>> extends ImageExporter.Builder<T> {

        @Override
        public MsbmpExporter build() {
            return new MsbmpExporter(this);
        }
    }

    /**
     * A private concrete builder that binds T to itself, so builder() can return Builder<?>.
     */
    private static class MsbmpBuilder extends Builder<MsbmpBuilder> {

        @Override
        public MsbmpBuilder self() {
            return this;
        }
    }
}
