package beldetia.marvin.sketch.swing.modules.periodic;

/**
 * Builder creating a molecule from the given alias string.
 */
public class AliasBuilder extends AbstractCustomPropertyBuilder {

    /**
     * Alias atoms are built with atom type 0.
     */
    protected int getAtomType() {
        return 0;
    }

}
