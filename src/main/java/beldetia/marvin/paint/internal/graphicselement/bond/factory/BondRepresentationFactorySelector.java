/*
 * Maps a bond to its drawing. createBondShape walks a fixed, ordered list of factories and lets
 * the first whose test passes build the representation. Temporal peptide, single, aromatic,
 * double-line and triple-line bonds are tried in that order. A last factory draws any other bond
 * as one line through the shape calculator chosen for it.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.DoubleBond;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.SingleBond;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.TripleBond;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculatorSelector;
import beldetia.marvin.paint.internal.util.BondTypeUtil;
import beldetia.struc.MolBond;

import java.util.Arrays;
import java.util.List;

/**
 * Chooses the representation of a bond: the first factory that supports the bond creates it.
 */
public final class BondRepresentationFactorySelector {

    /** Any bond type not taken by an earlier factory is drawn as one line. */
    private static final BondRepresentationFactory OTHER_SINGLE_LINE_FACTORY = new BondRepresentationFactory() {
        @Override
        public boolean isSupported(MolBond bond) {
            // Accepting every bond makes this the catch-all, so it must stay last in FACTORIES or
            // the factories after it are never reached.
            return true;
        }

        @Override
        public BondRepresentation newInstance(MolBond bond, BondConfigurer configuration) {
            return createSingleLine(bond, configuration);
        }
    };

    /**
     * Order matters: a bond that several factories accept is built by the earliest one, so moving
     * an entry changes how such bonds are drawn.
     */
    private static final List<BondRepresentationFactory> FACTORIES = Arrays.asList(
            new TemporalPeptideBondFactory(),
            new SingleBondFactory(),
            new AromaticBondFactory(),
            new BondRepresentationFactory() {
                @Override
                public boolean isSupported(MolBond bond) {
                    return BondTypeUtil.isDoubleLine(bond);
                }

                @Override
                public BondRepresentation newInstance(MolBond bond, BondConfigurer configuration) {
                    return new DoubleBond(bond, configuration);
                }
            },
            new BondRepresentationFactory() {
                @Override
                public boolean isSupported(MolBond bond) {
                    return BondTypeUtil.isTripleLine(bond);
                }

                @Override
                public BondRepresentation newInstance(MolBond bond, BondConfigurer configuration) {
                    return new TripleBond(bond, configuration);
                }
            },
            OTHER_SINGLE_LINE_FACTORY);

    private BondRepresentationFactorySelector() {
    }

    public static BondRepresentation createBondShape(MolBond bond, BondConfigurer configuration) {
        for (BondRepresentationFactory factory : FACTORIES) {
            if (factory.isSupported(bond)) {
                return factory.newInstance(bond, configuration);
            }
        }
        // Not reached while the catch-all factory ends the list, since it accepts every bond.
        return null;
    }

    /**
     * A bond of an aromatic ring drawn with a circle is a single line; the circle is painted for
     * the ring.
     */
    public static BondRepresentation createBondShapeForAromaticRingBond(MolBond bond, BondConfigurer configuration) {
        // Takes the same single-line path as the catch-all, without going through the factory
        // list.
        return createSingleLine(bond, configuration);
    }

    private static BondRepresentation createSingleLine(MolBond bond, BondConfigurer configuration) {
        // The line's form comes from the calculator ShapeCalculatorSelector picks for this bond;
        // SingleBond then adds dashes or an arrow head by bond type.
        return new SingleBond(bond, configuration, ShapeCalculatorSelector.getInstance().selectCalculatorFor(bond));
    }
}
