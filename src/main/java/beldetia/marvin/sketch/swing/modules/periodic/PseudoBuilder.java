/*
 * Custom-property builder that always uses atom type 136.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

public class PseudoBuilder extends AbstractCustomPropertyBuilder {

    @Override
    protected int getAtomType() {
        return 136;
    }
    
}
