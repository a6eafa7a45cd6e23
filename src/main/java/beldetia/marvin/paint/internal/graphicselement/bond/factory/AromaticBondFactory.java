/*
 * Claims aromatic bonds whose aromatic-ring-bond property is absent or false and builds an
 * AromaticBond with a shape calculator chosen for that bond. Aromatic bonds with the property set
 * to true go to the single-bond factory instead, so the two checks split aromatic bonds between
 * them.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.AromaticBond;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculatorSelector;
import beldetia.struc.MolBond;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

class AromaticBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        Object aromatic = bond.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_AROMATIC_RING_BOND.toString());
        // The cast assumes the property holds a Boolean; any other type throws ClassCastException.
        return bond.getType() == MolBond.AROMATIC && (aromatic == null || !(boolean) aromatic);
    }

    @Override
    public BondRepresentation newInstance(MolBond bond, BondConfigurer configuration) {
        ShapeCalculator calculator = ShapeCalculatorSelector.getInstance().selectCalculatorFor(bond);
        return new AromaticBond(bond, configuration, calculator);
    }
}
