/*
 * Wraps one molecule atom for label placement. Location, ligand, charge and bond-weight queries go
 * straight to the atom, and bond-shape questions go to a MolAtomQueries built in the constructor.
 * getBondWeights and getPlacementForAttach turn the atom's bond weights into a fixed-length offset
 * for attaching something beside the atom. sprout adds a new atom and a bond to the parent
 * molecule. Equality and hash code depend on atomic number and location, which lets instances
 * serve as keys in LabelRegister.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.position.ChargeAtomLabelPositionCalculator;
import beldetia.marvin.sketch.hit.ChargePO;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class LabelingSubject {

    private final MolAtom atom;

    private final MolAtomQueries molAtomQueries;

    public LabelingSubject(final MolAtom atom) {
        this.atom = atom;
        // MolAtomQueries rejects a null atom, so constructing with null throws.
        molAtomQueries = new MolAtomQueries(atom);
    }

    public DPoint3 getLocation() {
        return atom.getLocation();
    }

    public MolAtom[] getLigands() {
        return atom.getLigands();
    }

    public boolean hasOnlyBoldLigandsAround() {
        return molAtomQueries.hasOnlyBoldLigandsAround();
    }

    public boolean hasWiderBondStart(MolAtom atom) {
        return molAtomQueries.hasWiderBondStart(atom);
    }

    public boolean isBondWiderThanSingle(MolAtom ligandAtom) {
        return molAtomQueries.isBondWiderThanSingle(ligandAtom);
    }

    public void bondWeights(double[] bondWeights, CTransform3D transformMatrix) {
        atom.bondweights(bondWeights, transformMatrix);
    }

    public boolean hasCharge() {
        return atom.hasCharge();
    }

    public boolean isChargeAngleSet() {
        return atom.isChargeAngleSet();
    }

    public double getChargeAngle() {
        return atom.getChargeAngle();
    }

    public ChargePO getChargeAsPointedObject(ChargeAtomLabelPositionCalculator calculator) {
        return new ChargePO(atom, calculator);
    }

    public void sprout(MolAtom other) {
        // Uses bond flags value 1 when none are given.
        sprout(other, 1);
    }

    public boolean hasWiderLigandAround(double angleAsDegree) {
        return molAtomQueries.hasWiderLigandAround(angleAsDegree);
    }

    public void sprout(MolAtom other, int bondFlags) {
        // The parent must be a Molecule or the cast throws ClassCastException.
        Molecule mol = (Molecule) atom.getParent();
        // The atom is added before the bond that references it.
        mol.add(other);
        mol.add(new MolBond(atom, other, bondFlags));
    }

    public DPoint3 getPlacementForAttach(DPoint3 atomPoint,
                                         CTransform3D transformMatrix,
                                         double scale)
    {
        double[] bondWeights = this.getBondWeights(transformMatrix, scale);

        // Only x and y are shifted; z keeps the atom point's own value.
        double x = atomPoint.x + bondWeights[0];
        double y = atomPoint.y + bondWeights[1];
        double z = atomPoint.z;

        return new DPoint3(x, y, z);
    }

    public double[] getBondWeights(CTransform3D transformMatrix, double scale) {

        double[] bondWeights = new double[3];
        this.bondWeights(bondWeights, transformMatrix);

        // Length of the weight vector.
        double r = Math.sqrt(
                bondWeights[0] * bondWeights[0] +
                        bondWeights[1] * bondWeights[1] +
                        bondWeights[2] * bondWeights[2]);
        // Near-zero weights give no usable direction, so the offset falls back to half the scale
        // along negative y.
        if (r <= 0.001) {
            bondWeights[0] = 0;
            bondWeights[1] = -0.5 * scale;
            bondWeights[2] = 0;

        } else {
            // Rescales to length 0.5·scale and reverses the direction: weights (3, 4, 0) with
            // scale 10 give r = 5, c = −1 and the offset (−3, −4, 0).
            double c = -0.5 * scale / r;
            bondWeights[0] *= c;
            bondWeights[1] *= c;
            bondWeights[2] *= c;
        }

        return bondWeights;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LabelingSubject)) return false;

        LabelingSubject that = (LabelingSubject) o;

        if (atom == null) {
            return that.atom == null;
        } else {
            // Two distinct atom objects with the same atomic number at equal locations compare
            // equal.
            if (atom.getAtno() != that.atom.getAtno()) {
                return false;
            } else {
                return atom.getLocation().equals(that.atom.getLocation());
            }
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two properties as equals, so equal subjects hash alike.
        int result = 7 + atom.getAtno();
        result = 31 * result + atom.getLocation().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "LabelingSubject{" +
                "atom=" + atom +
                '}';
    }
}
