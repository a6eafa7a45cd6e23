package beldetia.marvin.io.formats.name;

import beldetia.formats.AbstractTextImporter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.ImportOptions;
import beldetia.formats.TextImporter;
import beldetia.struc.Molecule;

import java.io.File;

/**
 * Settings are turned into the name option string by toString().
 */
@Format(name = "name", separator = ",")
public class NameImporter extends AbstractTextImporter implements ImportOptions, TextImporter<Molecule> {

    public static class Builder {

        private boolean systematicNames;

        private boolean elementNames;

        private boolean ionSyntax;

        private boolean groups;

        private File dictionaryPath;

        private boolean ocrCorrection;

        private Builder() {
        }

        /**
         * Disables Conversion of systematic names.
         *
         * @return this builder
         */
        public Builder disableSystematicNameConversion() {
            systematicNames = false;
            return this;
        }

        /**
         * Enables Conversion of systematic names.
         *
         * @return this builder
         */
        public Builder enableSystematicNameConversion() {
            systematicNames = true;
            return this;
        }

        /**
         * Disables Conversion of the name of chemical elements, for instance carbon, sodium.
         *
         * @return this builder
         */
        public Builder disableElementNameConversion() {
            elementNames = false;
            return this;
        }

        /**
         * Enables Conversion of the name of chemical elements, for instance carbon, sodium.
         *
         * @return this builder
         */
        public Builder enableElementNameConversion() {
            elementNames = true;
            return this;
        }

        /**
         * Disables Conversion of ion syntax, for instance "Ca2+".
         *
         * @return this builder
         */
        public Builder disableIonSyntaxConversion() {
            ionSyntax = false;
            return this;
        }

        /**
         * Enables Conversion of ion syntax, for instance "Ca2+".
         *
         * @return this builder
         */
        public Builder enableIonSyntaxConversion() {
            ionSyntax = true;
            return this;
        }

        /**
         * Disables Conversion of groups and fragments, such as "oxo" or
         * "methyl".
         *
         * @return this builder
         */
        public Builder disableGroupConversion() {
            groups = false;
            return this;
        }

        /**
         * Enables Conversion of groups and fragments, such as "oxo" or
         * "methyl".
         *
         * @return this builder
         */
        public Builder enableGroupConversion() {
            groups = true;
            return this;
        }

        /**
         * The dictionary file.
         *
         * @return this builder
         */
        public Builder dictionaryPath(File path) {
            dictionaryPath = path;
            return this;
        }

        /**
         * Converts names containig OCR (optical character recognition) error.
         *
         * @return this builder
         */
        public Builder ocrCorrection() {
            ocrCorrection = true;
            return this;
        }

        /**
         * Creates the {@link NameImporter}.
         *
         * @return the NameImporter
         */
        public NameImporter build() {
            return new NameImporter(this);
        }

        /**
         * With defaults all four conversions are on; OCR correction and the dictionary stay off.
         */
        private Builder(boolean defaults) {
            if (defaults) {
                enableSystematicNameConversion();
                enableElementNameConversion();
                enableIonSyntaxConversion();
                enableGroupConversion();
            }
        }
    }

    @FormatOption(
            name = "ocrCorrection",
            description = "Converts names containig OCR (optical character recognition) error.",
            string = "", order = 1
    )
    private final boolean ocrCorrection;

    @FormatOption(
            name = "convertOnlySystematicNames",
            description = "Convert only systematic names.",
            string = "", order = 2
    )
    private boolean convertOnlySystematicNames;

    @FormatOption(
            name = "disableSystematicNames",
            description = "Disable conversion of systematic names.",
            string = "", order = 3
    )
    private final boolean systematicNames;

    @FormatOption(
            name = "disableElementNames",
            description = "Disable conversion of the name of chemical elements, for instance carbon, sodium",
            string = "", order = 4
    )
    private final boolean elementNames;

    @FormatOption(
            name = "disableIonSyntax",
            description = "Disable conversion of ion syntax, for instance \"Ca2+\".",
            string = "", order = 5
    )
    private final boolean ionSyntax;

    @FormatOption(
            name = "disableGroups",
            description = "Disable conversion of groups and fragments, such as \"oxo\" or \"methyl\".",
            string = "", order = 6
    )
    private final boolean groups;

    @FormatOption(
            name = "dictionaryPath",
            description = "Specify the location of the custom dictionary.",
            string = "", order = 7
    )
    private final File dictionaryPath;

    /**
     * Creates an empty option builder.
     *
     * <p>When all options are enables, the result is the same as the options
     * that are built by static {@link NameImporter#defaults() } method, using
     * the same builder. To set the options in other way the other methods have
     * to be used, for example {@link Builder#enableGroupConversion() } method,
     * then the {@link Builder#build() } .
     */
    public static Builder builder() {
        // All flags start false, so toString() will write every disable option until the matching
        // enable methods are called.
        return new Builder(false);
    }

    /**
     * Creates an option builder with defaults.
     *
     * <p>Default options: all detections are enabled. Dictionary path is not
     * set.
     */
    public static Builder defaults() {
        return new Builder(true);
    }

    protected NameImporter(Builder builder) {
        this.systematicNames = builder.systematicNames;
        this.elementNames = builder.elementNames;
        this.ionSyntax = builder.ionSyntax;
        this.groups = builder.groups;
        this.dictionaryPath = builder.dictionaryPath;
        this.ocrCorrection = builder.ocrCorrection;
    }

    public NameImporter() {
        this(defaults());
    }

    public boolean isOcrCorrectionUsed() {
        return ocrCorrection;
    }

    public boolean areSystematicNamesConverted() {
        return systematicNames;
    }

    public boolean areElementNamesConverted() {
        return elementNames;
    }

    public boolean isIonSyntaxConverted() {
        return ionSyntax;
    }

    public boolean areGroupsConverted() {
        return groups;
    }

    public File getDictionaryPath() {
        return dictionaryPath;
    }

    @Override
    public String toString() {

        // A bare "name" gets ':' before the options; otherwise ',' continues the options already
        // written.
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        if (sb.toString().equals("name")) {
            sb.append(':');
        } else {
            sb.append(',');
        }
        if (ocrCorrection) {
            sb.append("ocrCorrection,");
        }
        if (!systematicNames) {
            sb.append("-systematic,");
        }
        if (!elementNames) {
            sb.append("-elements,");
        }
        if (!ionSyntax) {
            sb.append("-ions,");
        }
        if (!groups) {
            sb.append("-groups,");
        }
        if (dictionaryPath != null) {
            sb.append("dict=").append(dictionaryPath.toString()).append(',');
        }
        // Drops the final ',' or ':'; with nothing added, "name:" becomes just "name" again.
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

}
