/*
 * Holds the settings for exporting in the V2 mol format. A builder with a recursive generic type
 * collects two boolean switches, and the protected constructor copies them into final fields.
 * Getters and toString expose those fields afterwards. Settings are fixed once the object is
 * built, so a different setting needs a new builder.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;

@Format(name = "mol")

public class MdlV2Exporter extends MdlExporter {

    /**
     * Constant whose annotation declares the forced V2 option with option string V2; its value is
     * always true.
     */
    @FormatOption(name = "V2", description = "V2 format forced", string = "V2", order = 1)
    private final static boolean V2_FORMAT = true;

    @FormatOption(name = "isChiralFlagForAbsStereo", description 
            = "Write CHIRAL flag if there are only ABS " +
            "      enhanced stereo labels in the molecule.", string = "cc", 
            order = 1)
    private final boolean isChiralFlagForAbsStereo;

    private final boolean isCompressed;

    /**
     * The self-referential type parameter lets chained calls, including those inherited from the
     * parent builder, return the concrete builder type; both switches start false and can only be
     * turned on.
     */
    public static abstract class Builder<T extends Builder<T>> 
        extends MdlExporter.Builder<T> {
    
        private boolean isChiralFlagForAbsStereo = false;
        private boolean isCompressed = false;
    
        public T chiralFlagForAbsStereo() {
            isChiralFlagForAbsStereo = true;
            return self();
        }
    
        public T compress() {
            isCompressed = true;
            return self();
        }
    
        @Override
        public MdlV2Exporter build() {
            return new MdlV2Exporter(this);
        }
    }
    
    /**
     * Concrete builder whose self() returns itself, which closes the recursive generic so
     * builder() can return a usable instance.
     */
    private static class SelfBuilder extends Builder<SelfBuilder> {
        @Override
        public SelfBuilder self() {
            return this;
        }
    }
    
    public static Builder<?> builder() {
        return new MdlV2Exporter.SelfBuilder();
    }
    
    protected MdlV2Exporter(Builder<?> builder) {
        super(builder);
        this.isChiralFlagForAbsStereo = builder.isChiralFlagForAbsStereo;
        this.isCompressed = builder.isCompressed;
    }

    public boolean isChiralFlagForAbsStereo() {
        return isChiralFlagForAbsStereo;
    }

    /**
     * Builds from an untouched builder, so both switches are false.
     */
    public MdlV2Exporter() {
        this(builder());
    }

    public boolean isCompressed() {
        return isCompressed;
    }

    /**
     * Compressed exporters put cs in front of the parent's text; for example, parent text X
     * becomes csX.
     */
    @Override
    public String toString() {
        return isCompressed ? "cs" + super.toString() : super.toString();
    }
}
