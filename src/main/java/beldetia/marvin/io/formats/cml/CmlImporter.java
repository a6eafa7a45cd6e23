package beldetia.marvin.io.formats.cml;

import beldetia.formats.AbstractTextImporter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.ImportOptions;
import beldetia.formats.TextImporter;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Importer for the "cml" format; its only configurable state is the set of features handed to the
 * XML DocumentBuilderFactory.
 */
@Format(name = "cml")
public class CmlImporter extends AbstractTextImporter implements ImportOptions, TextImporter<Molecule> {

    @FormatOption(string = "{%s#%s;}",
            description = "Options for the DocumentBuilderFactory of the importer.",
            name = "docBuilderFactoryOptions",
            order = 1)
    private final Map<Object, Boolean> docBuilderFactoryOptions;

    /**
     * Shares the builder's map rather than copying it, so later calls on the same builder also
     * change this importer's options.
     */
    protected CmlImporter(Builder<?> builder) {
        this.docBuilderFactoryOptions = builder.docBuilderFactoryOptions;
    }

    /**
     * Self-typed builder so subclasses can chain the add methods and still get their own builder
     * type back from self().
     */
    public static abstract class Builder<T extends Builder<T>> {

        private final Map<Object, Boolean> docBuilderFactoryOptions = new HashMap<Object, Boolean>();

        protected abstract T self();

        /**
         * Adds the specified attribute to the DocumentBuilderFactory used when parsing CML docs.
         * <br/>If the same attribute is added multiple times, it's value will be the last one set.
         *
         * @param attribute the attribute to set.
         * @param value     of the boolean attribute.
         */
        public T addDocBuilderFactoryAttribute(Object attribute, boolean value) {
            // Map semantics: a repeated attribute keeps only the last value; a null attribute is
            // stored like any other key.
            docBuilderFactoryOptions.put(attribute, value);
            return self();
        }

        /**
         * Adds the specified attributes to the DocumentBuilderFactory used when parsing CML docs.
         * <br/>If the same attribute is added multiple times, it's value will be the last one set.
         *
         * @param attributes defined as key-value pairs. See {@link #addDocBuilderFactoryAttribute(Object, boolean)}.
         */
        public T addDocBuilderFactoryAttributes(Map<Object, Boolean> attributes) {
            docBuilderFactoryOptions.putAll(attributes);
            return self();
        }

        public CmlImporter build() {
            return new CmlImporter(this);
        }
    }

    /**
     * A builder to create {@link CmlImporter} instances.
     */
    private static class CmlBuilder extends Builder<CmlBuilder> {
        @Override
        public CmlBuilder self() {
            return this;
        }
    }

    /**
     * Each call returns a new builder with an empty option map.
     */
    public static Builder<?> builder() {
        return new CmlBuilder();
    }

    /**
     * Creates a default {@link CmlImporter} instance.
     */
    public CmlImporter() {
        // A default importer has no factory options.
        this(builder());
    }

    /*================ GETTERS ================*/

    public Map<Object, Boolean> getDocBuilderFactoryOptions() {
        // Read-only view; callers cannot alter the options, but changes made through the builder
        // still show through.
        return Collections.unmodifiableMap(this.docBuilderFactoryOptions);
    }

}
