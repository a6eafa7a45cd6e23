/*
 * Registers the "svg" format with two boolean options, nosource and headless. Each is turned on by
 * its option string or by the matching builder method. Both are copied into final fields when the
 * exporter is built and read through the getters.
 */
package beldetia.marvin.io.formats.vectgraphics;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.marvin.io.image.ImageExporter;

import com.beldetia.common.annotations.PublicAPI;

@Format(name = "svg", separator = ",")
@PublicAPI
public class SvgExporter extends ImageExporter {
    /**
     * Links the option string "nosource" to this field; order 1 lists it before headless.
     */
    @FormatOption(
            name = "nosource",
            description = "Omit saving source to the image",
            string = "nosource",
            order = 1
    )
    private final boolean nosource;

    @FormatOption(
            name = "headless",
            description = "Generate svg without xml headers.",
            string = "headless",
            order = 2
    )
    private final boolean headless;

    public static abstract class Builder<T extends Builder<T>> extends ImageExporter.Builder<T> {
        /**
         * Both flags start false; the builder can only turn them on.
         */
        private boolean nosource = false;
        private boolean headless = false;

        public T noSource() {
            this.nosource = true;
            return self();
        }

        public T headless() {
            this.headless = true;
            return self();
        }

        @Override
        public SvgExporter build() {
            return new SvgExporter(this);
        }

    }

    private static class SvgBuilder extends Builder<SvgBuilder> {

        @Override
        public SvgBuilder self() {
            return this;
        }

    }

    public static Builder<?> builder() {
        return new SvgBuilder();
    }

    protected SvgExporter(Builder<?> builder) {
        super(builder);
        // Copied once, so later calls on the same builder do not change an exporter that was
        // already built.
        this.nosource = builder.nosource;
        this.headless = builder.headless;
    }

    public boolean isNoSource() {
        return nosource;
    }

    public boolean isHeadless() {
        return headless;
    }

    public SvgExporter() {
        // Uses a fresh builder, so both flags stay false.
        this(builder());
    }
}
