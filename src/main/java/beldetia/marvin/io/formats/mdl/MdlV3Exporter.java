/*
 * Holds the settings for exporting in the V3 mol format, adding a choice of enhanced stereo
 * conversion and a maximum float precision switch. A builder with a recursive generic type
 * collects the choices, and the protected constructor copies them into final fields. Getters
 * expose those fields, and the public no-argument constructor gives the defaults. The nested enum
 * pairs each conversion mode with a short option code.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;

@Format(name = "mol")
public class MdlV3Exporter extends MdlExporter {

    @FormatOption(name = "V3", description = "V3 format forced", string = "V3", order = 1)
    private final static boolean V3_FORMAT = true;

    /*
     * Tells how stereo is converted. 
     */
    public enum EnhancedStereoConversion {

        /*
         * We don't do stereo conversion
         */
        NO_CONVERSION(""),

        /*
         * Converts to enhanced stereo based on the chiral flag.
         */
        FROM_CHIRAL_FLAG("ec"),
        
        /*
         * We assume absolute stereo chemistry.
         */
        FROM_ABS_STEREO("ea");

        /**
         * Option code for the mode; toString returns it instead of the constant name, so
         * FROM_ABS_STEREO prints as ea.
         */
        private String string;

        EnhancedStereoConversion(String string) {
            this.string = string;
        }

        @Override
        public String toString() {
            return string;
        }
    }

    /**
     * Declared with order 2, after the V3 flag; through the builder it defaults to NO_CONVERSION.
     */
    @FormatOption(name = "enhancedStereoConversion", description 
            = "Convert to enhanced stereo based on chiral flag or assuming absolute stereo chemistry.", 
            string = "%s", order = 2)
    private final EnhancedStereoConversion enhancedStereoConversion;

    @FormatOption(name = "isMaximumFloatPrecision", description
            = "Write floating point numbers with maximum precision.", 
            string = "P", order = 3)
    private final boolean isMaximumFloatPrecision;

    /**
     * Defaults are NO_CONVERSION and normal precision; maximumFloatPrecision can only switch
     * precision on, while a conversion mode can be replaced by any value.
     */
    public static abstract class 
        Builder<T extends Builder<T>> extends MdlExporter.Builder<T> {

        private boolean isMaximumFloatPrecision = false;
        private EnhancedStereoConversion enhancedStereoConversion = EnhancedStereoConversion.NO_CONVERSION;

        public T maximumFloatPrecision() {
            isMaximumFloatPrecision = true;
            return self();
        }
        
        /**
         * The last call wins, and the value is stored as given with no check, so null passes
         * through to the exporter.
         */
        public T enhancedStereoConversion(EnhancedStereoConversion conversion) {
            this.enhancedStereoConversion = conversion;
            return self();
        }

        @Override
        public MdlV3Exporter build() {
            return new MdlV3Exporter(this);
        }
    }
    
    private static class SelfBuilder 
        extends MdlV3Exporter.Builder<SelfBuilder> {
        
        @Override
        public SelfBuilder self() {
            return this;
        }
    }
    
    /**
     * Builds from an untouched builder: no stereo conversion, no maximum precision, plus whatever
     * defaults the parent builder has.
     */
    public MdlV3Exporter() {
        this(builder());
    }

    public static Builder<?> builder() {
        return new MdlV3Exporter.SelfBuilder();
    }

    /**
     * The parent constructor takes the same builder first, then the two V3 settings are copied, so
     * later changes to the builder do not reach this exporter.
     */
    protected MdlV3Exporter(Builder<?> builder) {
        super(builder);
        this.isMaximumFloatPrecision = builder.isMaximumFloatPrecision;
        this.enhancedStereoConversion = builder.enhancedStereoConversion;
    }
    
    public boolean isMaximumFloatPrecision() {
        return isMaximumFloatPrecision;
    }

    public EnhancedStereoConversion getEnhancedStereoConversion() {
        return enhancedStereoConversion;
    }
}
