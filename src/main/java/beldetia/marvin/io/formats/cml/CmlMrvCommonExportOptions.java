/*
 * Holds the export settings shared by two XML-based exporters: pretty printing, coordinate decimal
 * places, keeping zero-dimensional parity and skipping unexportable properties. Each value is
 * copied once from a self-typed builder into a final field, so an options object never changes
 * after construction. The FormatOption annotations tie each field to its short option code, and
 * the C code takes the accuracy number.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.FormatOption;
import beldetia.formats.GeneralExportOptions;

public abstract class CmlMrvCommonExportOptions extends GeneralExportOptions {

    @FormatOption(string = "P",
            description = "Create human readable output with new xml elements in new lines and indentation for embedded elements",
            name = "prettyPrint",
            order = 1)
    private final boolean prettyPrint;

    @FormatOption(string = "C%s",
            description = "The accuracy of the exported coordinates",
            name = "coordinateAccuracy",
            order = 2)
    private final int coordinateAccuracy;

   @FormatOption(string = "D",
            description = "Zero dimensional molecules with parity information will be kept 0D having their parity exported explicitly",
            name = "export0DParityWithoutClean",
            order = 3)
    private final boolean export0DParityWithoutClean;

    @FormatOption(string = "I",
            description = "Ignore unexportable molecular properties",
            name = "ignoreUnexportableProperties",
            order = 4)
    private final boolean ignoreUnexportableProperties;


    /**
     * Reads the builder's fields directly, so the builder must be fully configured before a
     * subclass constructor passes it here; later builder calls do not affect this object.
     */
    protected CmlMrvCommonExportOptions(AbstractCommonBuilder<?> builder) {
        super(builder);
        this.prettyPrint = builder.prettyPrint;
        this.coordinateAccuracy = builder.coordinateAccuracy;
        this.export0DParityWithoutClean = builder.export0DParityWithoutClean;
        this.ignoreUnexportableProperties = builder.ignoreUnexportableProperties;
    }

    public boolean isPrettyPrinted() {
        return prettyPrint;
    }

    public int getCoordinateAccuracy() {
        return coordinateAccuracy;
    }

    public boolean is0DParityExportedWithoutClean() {
        return export0DParityWithoutClean;
    }

    public boolean areUnexportablePropertiesIgnored() {
        return ignoreUnexportableProperties;
    }

    /**
     * The recursive type parameter lets each setter return the concrete subclass builder through
     * self(), so calls chain without casts. Flags default to off and the accuracy to 0, which is
     * kept when coordinateAccuracy is never called.
     */
    abstract static class AbstractCommonBuilder<T extends AbstractCommonBuilder<T>> extends GeneralExportOptions.Builder<T> {

        private boolean prettyPrint = false;
        private int coordinateAccuracy = 0;
        private boolean export0DParityWithoutClean = false;
        private boolean ignoreUnexportableProperties = false;
        private boolean writeBOM = false;


        /**
         * Multiple-line output which is humanreadable.
         *
         * @return {@code this}
         */
        public T prettyPrint() {
            prettyPrint = true;
            return self();
        }


        /**
         * Number of digits after the decimal point of coordinates
         *
         * @param numOfDecimals 1 - 9
         * @return {@code this}
         * @throws IllegalArgumentException when parameter's value isn't from 0 (exclusive) to 9
         */
        public T coordinateAccuracy(int numOfDecimals) throws IllegalArgumentException {
            // Rejects values outside 1 through 9 before storing, so for example 0 or 10 throws and
            // leaves the previous accuracy in place.
            if (numOfDecimals < 1 || numOfDecimals > 9) {
                throw new IllegalArgumentException("The parameter's value should be" +
                        " in the 0 (exclusive) - 9 (inclusive) range");
            }
            coordinateAccuracy = numOfDecimals;
            return self();
        }

        /**
         * Zero dimensional molecules with parity information can be kept 0D having their parity
         * exported explicitly
         *
         * @return {@code this}
         */
        public T export0DParityWithoutClean() {
            export0DParityWithoutClean = true;
            return self();
        }

        /**
         * Like the other flag setters this only switches the option on; there is no way to turn it
         * back off on the same builder.
         */
        public T ignoreUnexportableProperties() {
            ignoreUnexportableProperties = true;
            return self();
        }

    }
}
