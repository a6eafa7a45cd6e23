/*
 * Import options for MDL molfiles, set once through a self-typed builder and then read through
 * getters. The sdf and rdf importers extend both this class and its builder. Each option field
 * carries a FormatOption annotation with its name, order and short option string. The bond scale
 * is stored as text: a number is an explicit factor, "0" keeps coordinates, "A" rescales to the
 * average bond length, and null means none was chosen.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.AbstractTextImporter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.ImportOptions;
import beldetia.formats.TextImporter;
import beldetia.struc.Molecule;

@Format(name="mol")
public class MdlMolImporter extends AbstractTextImporter implements ImportOptions, TextImporter<Molecule> {

    /**
     * Each setter only switches an option on or sets the scale, then returns self() so calls chain
     * in any order. Unset flags stay false and the scale stays null. When several scale setters
     * are called, only the last one counts.
     */
    public abstract static class Builder<T extends Builder<T>> {

        private boolean expandAllSgroups;
        private boolean ungroupAllSgroups;
        private boolean skipBeldetiaInformation;
        private String bondLengthScale; // a double value, "0" to keep or "A" to rescale to average
        private boolean convertZAtoms;
        private boolean skipAtomValue;

        protected abstract T self();

        public T expandAllSgroups() {
            this.expandAllSgroups = true;
            return self();
        }
        
        public T ungroupAllSgroups() {
            this.ungroupAllSgroups = true;
             return self();
        }
        
        public T skipBeldetiaInformation() {
            this.skipBeldetiaInformation = true;
             return self();
        }
                
        public T rescaleBondLength(double scaleFactor) {
            // rescaleBondLength(0.825) stores "0.825". rescaleBondLength(0) stores "0.0", which
            // isBondLengthKeepingForced does not treat as "0".
            bondLengthScale = Double.valueOf(scaleFactor).toString();
            return self();
        }

        public T keepBondLength() {
            bondLengthScale = "0";
            return self();
        }

        public T rescaleBondLengthToCXN() {
            bondLengthScale = "A";
            return self();
        }


        public T convertZAtoms() {
            convertZAtoms = true;
            return self();
        }

        public T skipAtomValue() {
            this.skipAtomValue = true;
            return self();
        }

        /**
         * Copies the current builder values into a new importer whose fields are final, so later
         * builder calls do not change it.
         */
        public MdlMolImporter build() {
            return new MdlMolImporter(this);
        }
    }

    /**
     * This is the concrete builder returned by builder(); it only supplies self().
     */
    private static class Builder2 extends Builder<Builder2> {

        @Override
        public Builder2 self() {
            return this;
        }
    }
    
    public static Builder<?> builder() {
        return new Builder2();
    }
    
    @FormatOption(name = "expandAllSgroups", order = 1,
        string = "Xsg",
        description = "Expand all s-groups.")
    private final boolean expandAllSgroups;
        
    @FormatOption(name = "ungroupAllSgroups", order = 2,
        string = "Usg",
        description = "Ungroup all s-groups.")
    private final boolean ungroupAllSgroups;

    
    @FormatOption(name = "skipBeldetiaInformation", order = 4,
        string = "skipMMRV",
        description = "Neglect BeldeTia/Marvin specific lines in the properties block. Such lines "
            + "are in the following format: M  MRV ... They should be skipped if the file is "
            + "converted with non-BeldeTia software, which preserved them but made them invalid, "
            + "e.g. by changing the total number of atoms and bonds.")
    private final boolean skipBeldetiaInformation;

    @FormatOption(name = "bondLengthScale", order = 7,
        string = "b%s",
        description = "Set the C-C bond length used in the molfile. The molecule file is supposed to store "
            + "coordinates in 1.54\u00c5/XXX units. Marvin uses \u00c5 units internally, thus coordinates "
            + "are rescaled by factor 1.54/XXX at import if XXX is a nonzero number. If XXX = 0, then coordinates "
            + "are not rescaled (default for 3D molfiles). If XXX = A, then coordinates are rescaled to transform "
            + "the molfile's average C-C bond length to 1.54 \u00c5 (default for 2D V2 molfiles). "
            + "Examples: \"caffeine.mol{b0}\" or \"caffeine.mol{b1.54}\" (bond lengths are in angstroms), "
            + "\"caffeine.mol{b0.825}\" (bond lengths are in ISISDraw's units), \"caffeine-V3.mol{bA}\" "
            + "(forces average bond length calculation for V3 molfile).")
    private final String bondLengthScale; // a double value, "0" to keep or "A" to rescale to average
    
    @FormatOption(name = "convertZAtoms", order = 8,
        string = "z",
        description = "Carbon atoms with \"Z\" as alias string are converted to r-group attachment points.")
    private final boolean convertZAtoms;
    
    @FormatOption(name = "skipAtomValue", order = 9,
        string = "skipAtomValue",
        description = "Disables the import of \"Atom values\" from the given file.")
    private final boolean skipAtomValue;

    /**
     * Subclass constructors pass their own builder here, and the shared options are copied once.
     */
    protected MdlMolImporter(Builder<?> builder) {
        this.expandAllSgroups = builder.expandAllSgroups;
        this.ungroupAllSgroups = builder.ungroupAllSgroups;
        this.skipBeldetiaInformation = builder.skipBeldetiaInformation;
        this.bondLengthScale = builder.bondLengthScale;
        this.convertZAtoms = builder.convertZAtoms;
        this.skipAtomValue = builder.skipAtomValue;
    }

    public MdlMolImporter() {
        this(builder());
    }
    
    public boolean areAllSgroupsExpanded() {
        return expandAllSgroups;
    }    

    public boolean areAllSgroupsUngrouped() {
        return ungroupAllSgroups;
    }    

    public boolean isBeldetiaInformationSkipped() {
        return skipBeldetiaInformation;
    }    

    public String getBondLengthRescale() {
        return bondLengthScale;
    }

    /**
     * Throws IllegalStateException for null, "A" or other non-numeric text, and for any zero value
     * such as "0" or "0.0". For example "1.54" returns 1.54.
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
     * True only for exactly "A". Case matters, so "a" counts as neither this nor a numeric factor.
     */
    public boolean isBondLengthRescaleToCXNForced() {
        return ("A".equals(bondLengthScale));
    }

    /**
     * False for null, "A" and "0", and true for "1.54". Only a parsable nonzero factor counts.
     */
    public boolean isBondLengthRescaledByDouble() {
        if (bondLengthScale == null) {
            return false;
        }
        try {
            return Double.parseDouble(bondLengthScale) != 0;
        } catch (NumberFormatException e) {
            return false;
        } 
    }

    public boolean areZAtomsConverted() {
        return convertZAtoms;
    }

    public boolean isAtomValueSkipped() {
        return this.skipAtomValue;
    }

}
