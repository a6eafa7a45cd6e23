/*
 * Declares a per-index lookup that returns an int valence property value.
 */
package beldetia.struc.interfaces.chemicalgraph;

public interface StructureWithValenceProperty {
    int getValenceProperty(int i);
}
