/*
 * Declares a per-index lookup of the implicit hydrogen count as an int.
 */
package beldetia.struc.interfaces.chemicalgraph;

public interface StructureWithImplicitH {
    int getImplicitHCount(int i);
}
