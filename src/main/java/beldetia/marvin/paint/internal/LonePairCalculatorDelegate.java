/*
 * Forwards lone pair and radical calculation for one atom to LonePairCalculator's static method,
 * passing along the MolPainter given at construction as the painter argument.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.modules.LonePairCalculator;
import beldetia.struc.MolAtom;

import java.awt.Graphics2D;
import java.awt.geom.Area;

class LonePairCalculatorDelegate {

    private final MolPainter molPainter;

    LonePairCalculatorDelegate(MolPainter molPainter) {
        this.molPainter = molPainter;
    }

    void calculateLonePairsAndRadicals(Graphics2D g, MolAtom a, int lp, boolean implh, Area atomLabelArea, Area chargeSign) {
        LonePairCalculator.calculateLonePairsAndRadicals(g, a, molPainter, lp, implh, atomLabelArea, chargeSign);
    }
}
