/*
 * Describes name export as immutable settings built by a self-typed builder. It exposes predicates
 * over them and hands its toString() text as the format string to MoleculeWriter and MolExporter.
 * The NameFormat strings match tokens that NameExport.parseOption recognises, such as "t",
 * "common", "all", "cas#" and "source". An unset timeout reads back as 20 seconds.
 */
package beldetia.marvin.io.formats.name;

import beldetia.formats.CloseableWriter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.GeneralExportOptions;
import beldetia.formats.MolExporter;
import beldetia.formats.MoleculeWriter;
import beldetia.formats.TextExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.Writer;

@Format(name = "name", separator = ",")
public class NameExporter extends GeneralExportOptions implements TextExporter<Molecule> {

    /**
     * Each constant carries the option text its toString returns, so a format is expressed as the
     * tokens the exporter parses.
     */
    public static enum NameFormat {

        /**
         * An empty token adds no option, so export keeps the IUPAC defaults that NameExport.open
         * sets.
         */
        IUPAC(""),
        TRADITIONAL("t"),
        COMMON("common"),
        /**
         * Two comma-separated tokens, setting both the common and all flags in NameExport.
         */
        COMMON_ALL("common,all"),
        CAS_REGISTRY_NUMBER("cas#"),
        SOURCE("source");

        private final String string;

        private NameFormat(final String string) {
            this.string = string;
        }

        @Override
        public String toString() {
            return string;
        }
    }

    @FormatOption(
            name = "Name format",
            description = "Name format to export. Available formats: traditional name, common name, all common name, cas number.",
            string = "%s", order = 1
    )
    private final NameFormat nameFormat;

    @FormatOption(
        name = "ascii",
        description = "Use only ASCII characters to encode the name.",
        string = "ascii", order = 2
    )
    private final boolean ascii;

    /**
     * Returned by getTimeOut whenever no timeout was set on the builder.
     */
    private static final int DEFAULT_TIMEOUT = 20;

    @FormatOption(
        name = "Time out",
        description = "Use at most N seconds for the name to be computed. The default timeout"
                + " is currently 20 seconds (which should normally be reached exceptionally,"
                + " for very large structures). A value of 0 means no timeout. ",
        string = "timeout=%s", order = 3
    )
    private final String timeout;

    @Override
    @SuppressWarnings("unchecked")
    public CloseableWriter<Molecule> createWriter(Writer writer) throws IOException {
        // The exporter's own string form is the format description the writer receives.
        return (CloseableWriter<Molecule>) new MoleculeWriter(writer, toString());
    }

    /**
     * T is the concrete builder type, so the chained setters inherited from
     * GeneralExportOptions.Builder and those below keep returning the subclass.
     */
    public static abstract class Builder<T extends Builder<T>> extends GeneralExportOptions.Builder<T> {

        /**
         * Builder defaults are IUPAC format, no ASCII restriction and no timeout.
         */
        private NameFormat nameFormat = NameFormat.IUPAC;
        private boolean ascii = false;
        private String timeout;

        public T nameFormat(NameFormat nameFormat)  {
            this.nameFormat = nameFormat;
            return self();
        }

        public T ASCII() {
            this.ascii = true;
            return self();
        }

        public T timeOut(int timeout) {
            // Stored in decimal form, so timeOut(45) keeps "45" and getTimeOut later parses back
            // 45.
            this.timeout = Integer.valueOf(timeout).toString();
            return self();
        }

        @Override
        public NameExporter build() {
            return new NameExporter(this);
        }
    }

    /**
     * Closes the recursive generic by returning itself from self(), giving builder() a concrete
     * instance.
     */
    private static class NameBuilder extends Builder<NameBuilder> {

        @Override
        public NameBuilder self() {
            return this;
        }
    }

    public static Builder<?> builder() {
        return new NameBuilder();
    }

    protected NameExporter(Builder<?> builder) {
        super(builder);
        this.nameFormat = builder.nameFormat;
        this.ascii = builder.ascii;
        this.timeout = builder.timeout;
    }

    public NameExporter() {
        // The no-argument instance carries the builder defaults.
        this(builder());
    }

    public boolean isTraditionalName() {
        return nameFormat == NameFormat.TRADITIONAL;
    }

    public boolean isCommonName() {
        return nameFormat == NameFormat.COMMON;
    }

    public boolean isAllCommonName() {
        return nameFormat == NameFormat.COMMON_ALL;
    }

    public boolean isCASNumber() {
        return nameFormat == NameFormat.CAS_REGISTRY_NUMBER;
    }

    public boolean isSource() {
        return nameFormat == NameFormat.SOURCE;
    }

    public boolean isASCII() {
        return ascii;
    }

    public NameFormat getNameFormat() {
        return nameFormat;
    }

    public int getTimeOut() {
        // Null means the builder never received a timeout; any stored value came from an int, so
        // parsing it back succeeds.
        if (timeout == null) {
            return DEFAULT_TIMEOUT;
        }
        return Integer.parseInt(timeout);
    }

    @Override
    public String exportToString(Molecule molecule) throws IOException {
        // Exports through the same format string that createWriter uses, so both paths apply
        // identical options.
        return MolExporter.exportToFormat(molecule, toString());
    }
}
