package beldetia.struc.interfaces.chemicalgraph.builder;

/**
 * Setter for valence properties, with a check for whether any are present.
 */
public interface ValencePropertySetter {
    /**
     * The value is a plain int code, stored per index i.
     */
    void setValenceProperty(int i, int valenceProperty);
    /**
     * Reflects only the values set so far, so ask after the setters.
     */
    boolean hasValenceProperty();
}
