/*
 * Export options for the mol, sdf and rdf formats. They are built through a self-typed builder
 * that adds format, bond-length scaling and an omit-clean flag to the general export options.
 * toString puts the chosen format name over the start of the inherited option string. That string
 * is then passed to MolExporter or MoleculeWriter, which do the export. The bond scale is kept as
 * text: null means not set, "0" forces keeping lengths, and any other number is a rescale factor.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.CloseableWriter;
import beldetia.formats.FormatOption;
import beldetia.formats.GeneralExportOptions;
import beldetia.formats.MolExporter;
import beldetia.formats.MoleculeWriter;
import beldetia.formats.TextExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.Writer;

@beldetia.formats.Format(name = "mol")
public class MdlExporter extends GeneralExportOptions implements TextExporter<Molecule> {

    public static enum Format {
        MOL("mol"),
        SDF("sdf"),
        RDF("rdf");
        
        private final String formatString;

        private Format(String formatString) {
            this.formatString = formatString;
        }
        
        public String toString() {
            return formatString;
        }
    }
    
    /**
     * Subclasses supply self() so chained setters return the concrete builder type. format starts
     * as MOL and omitClean0D as false.
     */
    public abstract static class Builder<T extends Builder<T>> extends GeneralExportOptions.Builder<T> {

        private String bondLengthScale; // a double value or "0" to keep bond lengths
        private boolean omitClean0D = false;
        private MdlExporter.Format format = MdlExporter.Format.MOL;

        public T format(MdlExporter.Format format) {
            this.format = format;
            return self();
        }


        public T rescaleBondLength(double scaleFactor) {
            // This stores Double.toString output, so 1.54 gives "1.54". Passing 0 gives "0.0",
            // which is not "0", so isBondLengthKeepingForced stays false. isBondLengthRescaled is
            // also false, because the parsed value is zero.
            bondLengthScale = Double.valueOf(scaleFactor).toString();
            return self();
        }

        public T keepBondLength() {
            bondLengthScale = "0";
            return self();
        }
            
        public T omitCleanIn0Dimension() {
            omitClean0D = true;
            return self();
        }

        @Override
        public MdlExporter build() {
            return new MdlExporter(this);
        }
    }

    /**
     * This is the concrete builder that builder() returns, so callers can set options without
     * subclassing.
     */
    private static class SelfBuilder extends Builder<SelfBuilder> {

        @Override
        public SelfBuilder self() {
            return this;
        }
    }

    public static Builder<?> builder() {
        return new SelfBuilder();
    }

    @FormatOption(name = "bondLengthScale", order = 1,
        string = "b%s",
        description = "Set the C-C bond length used in the molfile. The molecule file is supposed to store "
            + "coordinates in 1.54\u00c5/XXX units. Marvin uses \u00c5 units internally, thus coordinates "
            + "are rescaled by factor 1.54/XXX at import if XXX is a nonzero number. If XXX = 0, then coordinates "
            + "are not rescaled (default for 3D molfiles). If XXX = A, then coordinates are rescaled to transform "
            + "the molfile's average C-C bond length to 1.54 \u00c5 (default for 2D V2 molfiles). "
            + "Examples: \"caffeine.mol{b0}\" or \"caffeine.mol{b1.54}\" (bond lengths are in angstroms), "
            + "\"caffeine.mol{b0.825}\" (bond lengths are in ISISDraw's units), \"caffeine-V3.mol{bA}\" "
            + "(forces average bond length calculation for V3 molfile).")
    private final String bondLengthScale; // a double value or "0" to keep bond lengths

    @FormatOption(name = "omitClean0D", order = 2,
        string = "omitClean0D",
        description = "Omits the clean operation while exporting 0D molecules into ctfile format with V2 compatibility "
            + "which is the default. This clean was introduced in 5.4 because the ctfile format cannot contain stereo "
            + "information without coordinates.\n"
            + "Example: \"mol:omitClean0D\""
            )
    private final boolean omitClean0D;

    private final Format format;

    /**
     * Exports a single Molecule to a string representation of the format specified by the options of this object.
     */
    @Override
    public String exportToString(Molecule molecule) throws IOException {
        // The option string from toString tells MolExporter which format and options to write.
        return MolExporter.exportToFormat(molecule, this.toString());
    }
    
    public CloseableWriter<Molecule> createWriter(Writer writer) throws IOException {
        return (CloseableWriter<Molecule>) new MoleculeWriter(writer, this.toString());
    }

    /**
     * Constructor used by the Builder.
     */
    protected MdlExporter(Builder<?> builder) {
        super(builder);
        this.bondLengthScale = builder.bondLengthScale;
        this.omitClean0D = builder.omitClean0D;
        this.format = builder.format;
    }

    /**
     * Uses the builder defaults: MOL format, no bond scaling and cleaning not omitted.
     */
    public MdlExporter() {
        this(builder());
    }

    public Format getFormat() {
        return format;
    }

    public String getBondLengthRescale() {
        return bondLengthScale;
    }

    /**
     * Throws IllegalStateException for null, non-numeric or zero text, so check
     * isBondLengthRescaled first. For example "1.54" returns 1.54, while "0" throws.
     */
    public double getBondLengthRescaleValue() throws IllegalStateException {
        if (bondLengthScale == null) {
            throw new IllegalStateException("Bond length rescaling by an exact value is not set.");
        }
        try {
            double value = Double.parseDouble(bondLengthScale);
            if (value == 0) {
                throw new IllegalStateException("Bond length is set to be kept as is.");
            }
            return value;
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Bond length rescaling by an exact value is not set.", e);
        } 
    }

    public boolean isBondLengthKeepingForced() {
        return ("0".equals(bondLengthScale));
    }

    /**
     * True only for text that parses to a nonzero number; null and unparsable text give false.
     */
    public boolean isBondLengthRescaled() {
        if (bondLengthScale == null) {
            return false;
        }
        try {
            return Double.parseDouble(bondLengthScale) != 0;
        } catch (NumberFormatException e) {
            return false;
        } 
    }

    public boolean isCleanIn0DimensionOmitted() {
        return omitClean0D;
    }

    @Override
    public String toString() {
        String formatString = format.toString();
        // The first formatString.length() characters of the inherited string are swapped for the
        // format name, so SDF overwrites the first three. The inherited string must be at least
        // that long, or substring throws.
        return formatString + super.toString().substring(formatString.length());
    }
}
