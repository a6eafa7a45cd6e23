package beldetia.marvin.io.image.exporter;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.marvin.io.image.ImageExporter;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Chemical PNG (Portable Network Graphic) file exporter.
 */
@PublicAPI
@Format(name = "png", separator = ",")
public class PngExporter extends ImageExporter {

    /**
     * toString returns the bit count, not the constant name. For example, RGBColors prints as "24"
     * and BlackWhite as "1".
     */
    public enum BitPixelValues {

        BlackWhite("1"),
        BlackWhiteGray("2"),
        BaseColor16("4"),
        BaseColor256("8"),
        RGBColors("24"),
        RGBColorsWithAlphaChannel("32");

        private String value;

        BitPixelValues(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Null when the builder never set it, and getBitPixelValue then returns null.
     */
    @FormatOption(name = "bitPixelValue", description = "Set the bit/pixel value", string = "b%s", order = 1)
    private BitPixelValues bitPixelValue;

    @FormatOption(
            name = "No source",
            description = "Omits saving of molecule source into image as comment.",
            string = "nosource",
            order = 2)
    private boolean noSource;

    /**
     * Creates a new builder for the png exporter.
     *
     * @return the builder
     */
    public static Builder<?> builder() {
        return new PngBuilder();
    }

    /**
     * Creates a png exporter with default setup.
     */
    public PngExporter() {
        this(builder());
    }

    /**
     * Both options are copied once, so later builder calls do not affect this exporter.
     */
    protected PngExporter(Builder<?> builder) {
        super(builder);

        this.noSource = builder.noSource;
        this.bitPixelValue = builder.bitPixelValue;
    }

    /**
     * Returns the bit/pixel value
     *
     * @return The bit/pixel value of the output png picture.
     */
    public BitPixelValues getBitPixelValue() {
        return bitPixelValue;
    }

    /**
     * Omits saving of molecule source into image as comment.
     *
     * @return true if molecule source won't be saved, false otherwise
     */
    public boolean isNoSource() {
        return noSource;
    }

    public static abstract class Builder<T extends Builder<T>> extends ImageExporter.Builder<T> {

        private boolean noSource;
        private BitPixelValues bitPixelValue;

        /**
         * Sets the bit/pixel value
         *
         * @param bitPixelValues the bit/pixel value
         * @return the builder
         */
        public T setBitPixelValue(BitPixelValues bitPixelValues) {
            // Passing null clears a previously chosen value.
            this.bitPixelValue = bitPixelValues;
            return self();
        }

        /**
         * Omits saving of molecule source into image as comment.
         *
         * @return the builder
         */
        public T setNoSource() {
            // No builder method resets this flag once it is set.
            this.noSource = true;
            return self();
        }

        @Override
        public PngExporter build() {
            return new PngExporter(this);
        }
    }

    /**
     * A private concrete builder that binds T to itself, so builder() can return Builder<?>.
     */
    private static class PngBuilder extends Builder<PngBuilder> {

        @Override
        public PngBuilder self() {
            return this;
        }
    }
}
