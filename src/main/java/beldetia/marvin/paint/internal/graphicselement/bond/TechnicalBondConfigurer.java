/*
 * Configures bonds exactly like BondConfigurer except that every bond gets the common wire
 * thickness, so thicknesses stored per bond set in the document never affect line width or hash
 * width.
 */
package beldetia.marvin.paint.internal.graphicselement.bond;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolBond;

public class TechnicalBondConfigurer extends BondConfigurer {

    public TechnicalBondConfigurer(double painterScale, 
            MolPainterCommon common, 
            GraphicalPointCalculator transformer, 
            FontSettings fontSettings, 
            ColorCollection colors,
            FogCalculator fogCalculator) {
        super(painterScale, common, transformer, fontSettings, colors, fogCalculator);
    }
    
    /**
     * Skips the parent's document and bond-set lookup entirely, so getLineWidth and getHashWidth
     * see one uniform thickness for all bonds.
     */
    @Override
    protected double getWireThickness(MolBond bond) {
        return common.getWireThickness();
    }
}
