package beldetia.marvin.paint.internal.converters;

import beldetia.struc.MolBond;

/**
 * Converter of CC unit values to angstroms (the C-C bond is 1.54 angstroms long).
 */
public class CCUnitToAngstromConverter extends AbstractUnitConverter {

    private static CCUnitToAngstromConverter INSTANCE;

    private CCUnitToAngstromConverter() {
        // One CC unit is MolBond.CCLENGTH angstroms. The name is the angstrom sign.
        super(MolBond.CCLENGTH, "\u00c5");
    }

    public static CCUnitToAngstromConverter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CCUnitToAngstromConverter();
        }
        return INSTANCE;
    }
}
