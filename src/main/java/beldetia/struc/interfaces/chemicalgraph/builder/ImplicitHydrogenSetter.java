/*
 * Declares a per-index implicit hydrogen count setter and a boolean hasImplicitHydrogens query.
 */
package beldetia.struc.interfaces.chemicalgraph.builder;

public interface ImplicitHydrogenSetter {
    void setImplicitHydrogenCount(int i, int count);
    boolean hasImplicitHydrogens();
}
