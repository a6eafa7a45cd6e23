/*
 * Exports molecules in cdx binary form. createWriter wraps the output stream in a MoleculeWriter
 * whose options string is this exporter's toString(). Options come from the GeneralExportOptions
 * builder chain: builder() returns a default builder, build() creates the exporter, and the
 * no-argument constructor uses those defaults.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.formats.BinaryExporter;
import beldetia.formats.CloseableWriter;
import beldetia.formats.Format;
import beldetia.formats.GeneralExportOptions;
import beldetia.formats.MoleculeWriter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;

@Format(name = "cdx")
public class CdxExporter
        extends GeneralExportOptions
        implements BinaryExporter<Molecule> {

    @Override
    public CloseableWriter<Molecule> createWriter(
            OutputStream stream) throws IOException {
        return (CloseableWriter) new MoleculeWriter(stream, toString());
    }

    /**
     * Self-typed so that inherited option setters keep returning the concrete builder type.
     */
    public static abstract class Builder<T extends Builder<T>>
            extends GeneralExportOptions.Builder<T> {

        @Override
        public CdxExporter build() {
            return new CdxExporter(this);
        }
    }

    private static class DefaultBuilder extends Builder<DefaultBuilder> {

        @Override
        public DefaultBuilder self() {
            return this;
        }
    }

    public static Builder<?> builder() {
        return new DefaultBuilder();
    }

    protected CdxExporter(Builder<?> builder) {
        super((GeneralExportOptions.Builder) builder);
    }

    public CdxExporter() {
        this(builder());
    }
}
