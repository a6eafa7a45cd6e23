/*
 * Builds a SingleBond, with a shape calculator chosen for the bond, for single bonds and for
 * aromatic bonds whose aromatic-ring-bond property is true.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.SingleBond;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculatorSelector;
import beldetia.struc.MolBond;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

class SingleBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        Object aromaticProperty = bond.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_AROMATIC_RING_BOND.toString());
        // Needs both a non-null and a true value; aromatic bonds without the property are left to
        // the aromatic factory, and a non-Boolean value throws ClassCastException on the cast.
        boolean isSupportedAromatic = bond.getType() == MolBond.AROMATIC && aromaticProperty != null && ((boolean) aromaticProperty);
        return bond.getType() == MolBond.SINGLE || isSupportedAromatic;
    }


    @Override
    public BondRepresentation newInstance(MolBond bond, BondConfigurer configuration) {
        ShapeCalculator calculator = ShapeCalculatorSelector.getInstance().selectCalculatorFor(bond);
        return new SingleBond(bond, configuration, calculator);
    }
}
