/*
 * The selector calls isSupported first and calls newInstance only for a bond that passed it.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.struc.MolBond;

/**
 * Creates the representation of the bonds it supports.
 */
public interface BondRepresentationFactory {

    boolean isSupported(MolBond bond);

    BondRepresentation newInstance(MolBond bond, BondConfigurer configuration);
}
