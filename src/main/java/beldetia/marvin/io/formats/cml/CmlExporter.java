/*
 * Exports molecules as CML text through a builder whose one added option, useAtomArray, sits on
 * top of the shared CML/MRV options; exportToString and createWriter both pass this object's
 * toString() as the format string to the export code.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.CloseableWriter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.MolExporter;
import beldetia.formats.MoleculeWriter;
import beldetia.formats.TextExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.Writer;

@Format(name = "cml")
public final class CmlExporter extends CmlMrvCommonExportOptions implements TextExporter<Molecule> {

    /**
     * False unless the builder's useAtomArray() was called.
     */
    @FormatOption(name = "useAtomArray", description = "Use atom array in export."
                                                       + " This is a more compact form storing only x, y coordinates",
            string = "A", order = 1)
    private final boolean useAtomArray;

    @Override
    public String exportToString(Molecule molecule) throws IOException {
        return MolExporter.exportToFormat(molecule, toString());
    }

    public CloseableWriter<Molecule> createWriter(Writer w) throws IOException {
        return (CloseableWriter) new MoleculeWriter(w, toString());
    }

    public CmlExporter() {
        this(builder());
    }

    /**
     * Copies the builder's settings into this immutable exporter.
     */
    protected CmlExporter(AbstractBuilder<?> builder) {
        super(builder);
        this.useAtomArray = builder.useAtomArray;
    }

    public boolean isAtomArrayUsed() {
        return useAtomArray;
    }

    /**
     * Each call gives a fresh builder, and each build() makes a new exporter.
     */
    public static AbstractBuilder<?> builder() {
        return new CmlExportOptionsBuilder();
    }

    private static class CmlExportOptionsBuilder extends AbstractBuilder<CmlExportOptionsBuilder> {

        @Override
        protected CmlExportOptionsBuilder self() {
            return this;
        }
    }

    public static abstract class AbstractBuilder<T extends AbstractBuilder<T>> extends CmlMrvCommonExportOptions.AbstractCommonBuilder<T> {

        /**
         * Only ever switched on, never back off, by this builder.
         */
        private boolean useAtomArray = false;

        public T useAtomArray() {
            this.useAtomArray = true;
            return this.self();
        }

        @Override
        public CmlExporter build() {
            return new CmlExporter(this);
        }

    }
}
