package beldetia.marvin.io.image.exporter;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.marvin.io.image.ImageExporter;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Chemical JPEG (Joint Photographic Experts Group) file exporter.
 */
@PublicAPI
@Format(name = "jpeg", separator = ",")
public class JpegExporter extends ImageExporter {

    /**
     * Kept as text so that null means "never set"; getQuality then reports 90.
     */
    @FormatOption(
            name = "quality",
            description = "Quality (0-100). Default: 90",
            string = "Q%s",
            order = 1)
    private String quality;

    @FormatOption(
            name = "No source",
            description = "Omits saving of molecule source into image as comment.",
            string = "nosource",
            order = 2)
    private boolean noSource;

    /**
     * Creates a new builder for the jpeg exporter.
     *
     * @return the builder
     */
    public static Builder<?> builder() {
        // JpegBuilder only binds the self type; subclasses of the exporter supply their own
        // Builder subclass instead.
        return new JpegBuilder();
    }

    /**
     * Creates a jpeg exporter with default setup.
     */
    public JpegExporter() {
        this(builder());
    }

    /**
     * Options are copied once at construction, so later changes to the builder do not affect this
     * exporter.
     */
    protected JpegExporter(Builder<?> builder) {
        super(builder);

        this.quality = builder.quality;
        this.noSource = builder.noSource;
    }

    /**
     * Returns the quality of the output picture.
     *
     * @return The quality of the output jpg picture, 90 if not set.
     */
    public int getQuality() {
        // Null falls back to 90. Any other value came from setQuality, so it is always a decimal
        // integer and parses.
        return quality == null ? 90 : Integer.valueOf(quality);
    }

    /**
     * Omits saving of the molecule source into the image as comment.
     *
     * @return true if molecule source won't be saved, false otherwise
     */
    public boolean isNoSource() {
        return noSource;
    }

    public static abstract class Builder<T extends Builder<T>> extends ImageExporter.Builder<T> {

        private String quality;
        private boolean noSource;

        /**
         * Sets the quality of the exported jpeg file
         *
         * @param quality the quality (0-100)
         * @return the builder
         */
        public T setQuality(int quality) {
            // Stored as decimal text, e.g. 75 becomes "75". The 0-100 range is not checked here.
            this.quality = Integer.valueOf(quality).toString();
            return self();
        }

        /**
         * Omits saving of molecule source into image as comment.
         *
         * @return the builder
         */
        public T setNoSource() {
            // No builder method resets this flag, so once set it stays set for every exporter
            // built.
            this.noSource = true;
            return self();
        }

        @Override
        public JpegExporter build() {
            return new JpegExporter(this);
        }
    }

    private static class JpegBuilder extends Builder<JpegBuilder> {

        @Override
        public JpegBuilder self() {
            return this;
        }
    }
}
