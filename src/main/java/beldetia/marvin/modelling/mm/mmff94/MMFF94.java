package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.ForceField;

/**
 * A compact force field with the functional forms of MMFF94: bond stretching with the cubic and
 * quartic terms (cs = -2 1/A) and the buffered 14-7 van der Waals term. The parameters come from
 * the generic rules of {@link ForceField}, not from the MMFF94 parameter tables.
 */
public class MMFF94 extends ForceField {

    /**
     * Cubic stretch constant in 1/A; with a negative value the energy softens as a bond lengthens.
     */
    private static final double CS = -2;

    @Override
    protected double stretch(double dr, double k, double[] d) {
        // f is the MMFF94 polynomial factor. For dr = 0.1 A: f = 1 - 0.2 + 7/12 * 4 * 0.01 =
        // 0.8233.
        double f = 1 + CS * dr + 7.0 / 12 * CS * CS * dr * dr;
        // Product rule on 0.5 k dr^2 f, where df/ddr = CS + 7/6 CS^2 dr.
        d[0] = k * dr * f + 0.5 * k * dr * dr * (CS + 7.0 / 6 * CS * CS * dr);
        return 0.5 * k * dr * dr * f;
    }

    @Override
    protected double vdw(double r, double r0, double d0, double[] d) {
        // Buffered 14-7 term. At r = r0, a = 1 and b = 1.12/1.12 - 2 = -1, so the energy is -d0 at
        // the minimum.
        double a = 1.07 * r0 / (r + 0.07 * r0);
        double a7 = Math.pow(a, 7);
        double r7 = Math.pow(r, 7);
        double s7 = Math.pow(r0, 7);
        double den = r7 + 0.12 * s7;
        double b = 1.12 * s7 / den - 2;
        // d(a^7)/dr = 7 a^6 * da/dr, and da/dr = -a / (r + 0.07 r0).
        double da = -7 * a7 / (r + 0.07 * r0);
        double db = -1.12 * s7 * 7 * Math.pow(r, 6) / (den * den);
        d[0] = d0 * (da * b + a7 * db);
        return d0 * a7 * b;
    }
}
