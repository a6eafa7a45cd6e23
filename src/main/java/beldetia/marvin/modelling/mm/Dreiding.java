package beldetia.marvin.modelling.mm;

/**
 * A force field in the way of DREIDING: harmonic bond stretching and a 12-6 Lennard-Jones van der
 * Waals term, with the generic parameter rules of {@link ForceField}.
 */
public class Dreiding extends ForceField {

    @Override
    protected double stretch(double dr, double k, double[] d) {
        d[0] = k * dr;
        return 0.5 * k * dr * dr;
    }

    @Override
    protected double vdw(double r, double r0, double d0, double[] d) {
        // The distance is clamped at 0.3 r0 so the energy stays finite as r goes to 0. Below that
        // point the energy is constant and the force is 0.
        double q = r0 / Math.max(r, 0.3 * r0);
        double q6 = q * q * q * q * q * q;
        // dE/dr = 12 d0/r (q^6 - q^12), which is zero at r = r0, where E = -d0.
        d[0] = r < 0.3 * r0 ? 0 : 12 * d0 / r * (q6 - q6 * q6);
        return d0 * (q6 * q6 - 2 * q6);
    }
}
