/*
 * Keeps a series of molecule frames plus an index that picks the current frame. Point count, point
 * lookup and distance use only the current frame. Transforming, selecting, atom lookup and atom
 * removal apply to every frame, so the frames stay consistent with one another. The copy
 * constructor and clone both copy each molecule, so a copy never shares frames with its source.
 * Custom serialization stores the frames but not the current frame index.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents an animated series of similar molecules.
 * 
 */
public class MMoleculeMovie extends MObject {

    private static final long serialVersionUID = 6476041884742537582L;

    private transient int currentFrameIndex = 0;
    private transient Molecule[] molecules;

    public MMoleculeMovie(final Molecule[] molecules) {
        super(null, null, null);
        // A null or empty argument becomes a single empty molecule, so the constructors never
        // leave the array empty and the current frame at index 0 always exists.
        if (molecules == null || molecules.length == 0) {
            this.molecules = new Molecule[1];
            this.molecules[0] = new Molecule();
        } else {
            final int n = molecules.length;
            this.molecules = new Molecule[n];
            // Only the array is copied here; the Molecule objects themselves are shared with the
            // caller.
            System.arraycopy(molecules, 0, this.molecules, 0, n);
        }
    }

    protected MMoleculeMovie(final MMoleculeMovie other) {
        super(other);

        this.currentFrameIndex = other.currentFrameIndex;
        int n = other.molecules.length;
        molecules = new Molecule[n];
        for (int i = 0; i < n; i++) {
            molecules[i] = other.molecules[i].clone();
        }
    }

    public int getMoleculeCount() {
        return molecules.length;
    }

    public Molecule getMolecule(final int idx) {
        return molecules[idx];
    }

    public Molecule[] getMolecules() {
        Molecule[] mols = new Molecule[molecules.length];
        System.arraycopy(molecules, 0, mols, 0, mols.length);
        return mols;
    }

    public int getCurrentFrameIndex() {
        return this.currentFrameIndex;
    }

    /**
     * The index is stored unchecked. It must lie in 0..getMoleculeCount()-1, or later
     * current-frame lookups throw ArrayIndexOutOfBoundsException.
     */
    public void setCurrentFrameIndex(int idx) {
        this.currentFrameIndex = idx;
    }

    public Molecule getCurrentMolecule() {
        return molecules[currentFrameIndex];
    }

    @Override
    public MMoleculeMovie clone() {
        final MMoleculeMovie clone = (MMoleculeMovie)super.clone();
        clone.currentFrameIndex = this.currentFrameIndex;
        final int n = this.molecules.length;
        clone.molecules = new Molecule[n];
        for (int i = 0; i < n; i++) {
            clone.molecules[i] = this.molecules[i].clone();
        }
        return clone;
    }

    @Override
    public boolean isEmpty() {
        // A movie with two or more frames is never empty, even if every frame has no atoms; only a
        // single empty frame counts.
        return molecules.length == 1 && molecules[0].isEmpty();
    }

    @Override
    public int getPointCount() {
        return molecules[currentFrameIndex].getAtomCount();
    }

    @Override
    public MPoint getPoint(final int idx) {
        Molecule curM = molecules[currentFrameIndex];
        // A new MPoint wrapping the atom's location is built on every call.
        return new MPoint(curM.getAtom(idx).getLocation());
    }

    @Override
    public boolean containsAtom(final MolAtom atom) {
        for (int i = 0; i < molecules.length; i++) {
            if (molecules[i].contains(atom)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void transform(final CTransform3D src1, final int action, final CTransform3D trot) {
        for (int i = 0; i < molecules.length; i++) {
            // Only src1 is applied; action and trot are ignored, and every frame gets the same
            // transform.
            molecules[i].transform(src1);
        }
    }

    @Override
    public void calcCenter(final DPoint3 p, final CTransform3D trot) {
        // average of the molecule centers
        DPoint3 p1 = new DPoint3(0, 0, 0);
        final int n = molecules.length;
        for (int i = 0; i < n; i++) {
            // Each molecule's center is added into p, and the sum is then divided by the frame
            // count, so p must start at the origin. For example, centers x=2 and x=4 give p.x=3.
            molecules[i].calcCenter(p1);
            p.x += p1.x;
            p.y += p1.y;
            p.z += p1.z;
        }
        p.x /= n;
        p.y /= n;
        p.z /= n;
        if (trot != null) {
            // The averaged center is in model coordinates until trot, if given, maps it into view
            // coordinates.
            trot.transform(p);
        }
    }

    @Override
    public double distanceFrom(final double x, final double y, final CTransform3D trot) {
        return MChemicalStruct.distanceFrom(molecules[currentFrameIndex], x, y, trot);
    }

    @Override
    public void setSelected(final boolean selected) {
        super.setSelected(selected);
        for (int i = 0; i < molecules.length; i++) {
            // Selection is pushed to every frame, not just the current one, so switching frames
            // keeps the selection state.
            MChemicalStruct.setSelected(molecules[i], selected);
        }
    }

    public boolean hasSelection() {
        for (int i = 0; i < molecules.length; i++) {
            if (MChemicalStruct.hasSelection(molecules[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void unselectContents() {
        for (int i = 0; i < molecules.length; i++) {
            MChemicalStruct.setSelected(molecules[i], false);
        }
    }

    @Override
    public void removeAtom(MolAtom ma) {
        for (int i = 0; i < getMoleculeCount(); i++) {
            getMolecule(i).removeAtom(ma);
        }
    }

    /**
     * Serialize this object.
     */
    private void writeObject(final ObjectOutputStream oos) throws IOException {
        // The layout is one version byte, the frame count, then each molecule. readObject must
        // read in the same order.
        oos.writeByte(0); // serial version 1 byte
        oos.writeInt(molecules.length);
        for (int i = 0; i < molecules.length; i++) {
            oos.writeObject(molecules[i]);
        }
    }

    /**
     * Deserialize this object.
     */
    private void readObject(final ObjectInputStream ois) throws ClassNotFoundException, IOException {

        // read the serial version
        final int version = ois.readByte();
        // Only version 0 is understood; a higher byte rejects the stream.
        if (version > 0) {
            throw new IOException("Cannot deserialize molecule animation with " + "future version (" + version + ")");
        }

        // currentFrameIndex is not part of the stream, so a deserialized movie does not keep the
        // frame it was showing.
        int n = ois.readInt();
        this.molecules = new Molecule[n];
        for (int i = 0; i < n; i++) {
            this.molecules[i] = (Molecule)ois.readObject();
        }
    }


}
