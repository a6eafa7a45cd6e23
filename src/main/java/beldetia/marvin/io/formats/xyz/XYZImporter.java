/*
 * Holds the options of the "xyz" format importer: a bond-length cut-off factor, maximum connection
 * counts per element, and whether bond types should be guessed. Instances are built through a
 * self-typed Builder whose defaults are 1.12, an empty map and false; the no-argument constructor
 * uses those defaults. The option strings "f%s", "{%s%s,}" and "b" follow the 'f',
 * element-letter-plus-digits and 'b' syntax that BondsFromCoords.parseOption accepts. The
 * constructor copies the builder's map and the getter returns a fresh copy, so later builder calls
 * or edits to a returned map do not change an importer.
 */
package beldetia.marvin.io.formats.xyz;

import beldetia.formats.AbstractTextImporter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.ImportOptions;
import beldetia.formats.TextImporter;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;

@Format(name = "xyz")
public class XYZImporter extends AbstractTextImporter implements ImportOptions, TextImporter<Molecule> {

    @FormatOption(
            name = "bondLengthCutOff",
            description = "Bond length cut-off. Two atoms can be connected if they are closer than the sum of "
                    + "their covalent radii times the cut-off value. Default: 1.12",
            string = "f%s",
            order = 0)
    private final double cutOff;

    @FormatOption(
            name = "connectionOrder",
            description = "Set maximum number of connections for element Z.\nExample: \"{f1.4,C4,H1}\". "
                    + "This setting increases the cut-off value, but does not let Carbons to have more than 4 "
                    + "connections, and Hydrogen atoms to have more than 1 connection.",
            string = "{%s%s,}",
            order = 1)
    private final Map<String, Integer> connectionMap;

    @FormatOption(
            name = "guessBonds",
            description = "Try to guess bond types, atom charges and implicit Hydrogen atoms from atom distances "
                    + "and valence rules.\nWarning: This is an experimental feature since Gaussian Cube files "
                    + "do not contain bond information.",
            string = "b",
            order = 2)
    private final boolean guessBonds;

    /**
     * The recursive type parameter lets subclass builders chain their own setters; self() supplies
     * the concrete builder from each setter.
     */
    public abstract static class Builder<T extends Builder<T>> {

        private double cutOff = 1.12;

        private HashMap<String, Integer> connectionMap = new HashMap<>();

        private boolean guessBonds = false;

        protected abstract T self();

        public XYZImporter build() {
            return new XYZImporter(this);
        }

        public T bondCutOff(double cutOff) {
            this.cutOff = cutOff;
            return self();
        }

        /**
         * A later call for the same element replaces the earlier limit.
         */
        public T addMaximumConnectionRestrictionForElement(String element, int maxConnections) {
            this.connectionMap.put(element, maxConnections);
            return self();
        }

        /**
         * A null map, or an entry with a null value, throws NullPointerException while being
         * added.
         */
        public T addMaximumConnectionRestrictionsForElements(Map<String, Integer> map) {
            for (Map.Entry<String, Integer> e : map.entrySet()) {
                addMaximumConnectionRestrictionForElement(e.getKey(), e.getValue());
            }
            return self();
        }

        public T guessBonds() {
            this.guessBonds = true;
            return self();
        }

    }

    /**
     * Closes the builder's type recursion so that builder() can return a usable instance.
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

    public XYZImporter() {
        this(builder());
    }

    /**
     * Reads the builder's private fields directly and copies the map, so the importer's map is
     * independent of the builder's.
     */
    protected XYZImporter(Builder builder) {
        this.cutOff = builder.cutOff;
        this.connectionMap = new HashMap<>(builder.connectionMap);
        this.guessBonds = builder.guessBonds;
    }

    public double getCutOff() {
        return this.cutOff;
    }

    public Map<String, Integer> getMaxConnectionsOfElements() {
        return new HashMap<>(this.connectionMap);
    }

    public boolean isGuessBonds() {
        return this.guessBonds;
    }

}
