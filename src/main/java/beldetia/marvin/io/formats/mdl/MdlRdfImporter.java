/*
 * Molfile import options extended for RDfiles by one flag for molecule-type data fields. The
 * builder subclass adds that flag and builds this class; every other option comes from
 * MdlMolImporter.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;

@Format(name="rdf")
public class MdlRdfImporter extends MdlMolImporter {

    public abstract static class Builder<T extends Builder<T>> extends MdlMolImporter.Builder<T> {

        private boolean convertMoleculeDataFields;

        public T convertMoleculeDataFields() {
            this.convertMoleculeDataFields = true;
            return self();
        }

        /**
         * Overriding build makes chained calls produce an MdlRdfImporter rather than the parent
         * type.
         */
        @Override
        public MdlRdfImporter build() {
            return new MdlRdfImporter(this);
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

    
    @FormatOption(name = "convertMoleculeDataFields", order = 1,
        string = "nomolp",
        description = "Reads molecule type data fields ($DTYPE "
            + "$MFMT and $RFMT in RDfiles) as strings instead of Molecule objects.")
    private final boolean convertMoleculeDataFields;

    /**
     * super copies the inherited molfile options first, and then the extra flag is taken.
     */
    protected MdlRdfImporter(Builder<?> builder) {
        super(builder);
        this.convertMoleculeDataFields = builder.convertMoleculeDataFields;
    }

    public MdlRdfImporter() {
        this(builder());
    }
    
    /**
     * Reports the flag set by convertMoleculeDataFields; it is false by default.
     */
    public boolean areMoleculeDataFieldsConverted() {
        return convertMoleculeDataFields;
    }    

}
