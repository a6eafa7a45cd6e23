/*
 * Accepts a bond when both atoms carry the temporary object "atomicNumberFlag" equal to 135,
 * unless the bond is bold or has any bit of mask 0x3f0 set, and wraps it in a TemporalPeptideBond.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.TemporalPeptideBond;
import beldetia.struc.MolBond;

class TemporalPeptideBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        if (bond.isBold() || (bond.getFlags() & 0x3f0) > 0) return false;
        // The null check keeps the equals calls below from throwing; they compare with a boxed
        // Integer 135, so a value of another numeric type does not match.
        if (bond.getAtom1().getTemporaryObject("atomicNumberFlag") == null || bond.getAtom2().getTemporaryObject("atomicNumberFlag") == null) return false; 
        return bond.getAtom1().getTemporaryObject("atomicNumberFlag").equals(135)
                && bond.getAtom2().getTemporaryObject("atomicNumberFlag").equals(135);
    }

    @Override
    public BondRepresentation newInstance(MolBond bond, BondConfigurer configuration) {
        return new TemporalPeptideBond(bond, configuration);
    }
}
