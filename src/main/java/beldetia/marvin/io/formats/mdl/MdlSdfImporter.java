/*
 * SDfile import options with the same settings as the molfile importer; only the builder's build
 * and the "sdf" format annotation differ.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.Format;

@Format(name="sdf")
public class MdlSdfImporter extends MdlMolImporter {

    public abstract static class Builder<T extends Builder<T>> extends MdlMolImporter.Builder<T> {

        @Override
        public MdlSdfImporter build() {
            return new MdlSdfImporter(this);
        }
    }

    private static class Builder2 extends Builder<Builder2> {

        @Override
        public Builder2 self() {
            return this;
        }
    }
    
    public static Builder<?> builder() {
        return new Builder2();
    }

    protected MdlSdfImporter(Builder<?> builder) {
        super(builder);
    }

    /**
     * Uses defaults: all flags off and no bond scale chosen.
     */
    public MdlSdfImporter() {
        this(builder());
    }
}
