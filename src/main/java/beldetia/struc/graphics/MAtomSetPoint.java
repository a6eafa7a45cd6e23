/*
 * Represents a point whose location is derived from a set of atoms: the mean of their coordinates,
 * or a weighted mean when weights are set. Each member atom is wrapped in a MultiFaceAtom, which
 * keeps alternative atoms standing for the same position and resolves them to the first one still
 * placed in a graph. Such alternatives include an atom inside a superatom S-group together with
 * that group's attach atom or superatom. getLocation reads coordinates through those visible
 * faces, and setLocation moves every visible atom by the same offset. All state is transient and
 * is written by writeObject and read by readObject under a version byte, with the weights kept
 * next to their cached sum.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.common.annotations.PublicAPI;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The "centroid point" of a set of atoms. The coordinates are the weighted
 * average coordinates of the supporting atoms.
 *
 */
@PublicAPI
public class MAtomSetPoint extends MPoint {

    /**
     * Holds one member of the set as a list of faces, atoms that can stand for it as S-groups
     * contract or expand; faces are compared by identity.
     */
    static class MultiFaceAtom implements Externalizable {

        private static final long serialVersionUID = 386032604029320936L;

        private transient List<MolAtom> faces;

        /**
         * Externalizable needs this public no-argument constructor; readExternal then fills in the
         * faces.
         */
        public MultiFaceAtom() {
            faces = new ArrayList<MolAtom>(2);
        }

        /**
         * An atom in a superatom S-group gets two faces, itself and the group's attach atom; any
         * other atom gets just itself.
         */
        public MultiFaceAtom(final MolAtom a) {
            SuperatomSgroup sg = getSgroupOf(a);
            if (sg != null) {
                initSgroupAtom(a, sg);
            } else {
                faces = new ArrayList<MolAtom>(1);
                faces.add(a);
            }
        }

        /**
         * Copies the list, so face changes on this instance leave the source list untouched; the
         * atoms themselves are shared.
         */
        public MultiFaceAtom(final List<MolAtom> faces) {
            this.faces = new ArrayList<MolAtom>(faces.size());
            this.faces.addAll(faces);
        }

        /**
         * Returns the first face still held by a parent graph. When none is, it falls back to the
         * S-group atom of a contracted group and appends that atom to the faces so the set keeps
         * following it. With no such atom it throws RuntimeException.
         */
        public MolAtom getVisible() {
            for (MolAtom atom : faces) {
                if (atom.getParent() != null) {
                    return atom;
                }
            }
            MolAtom enclosingSuperAtom = checkIfAnyFaceIsInAContractedSGroup();
            if (enclosingSuperAtom != null) {
                faces.add(enclosingSuperAtom);
                return enclosingSuperAtom;
            }

            throw new RuntimeException("MultiFaceAtom does not have any visible face");
        }

        /**
         * For the first face with an attach-parent S-group, scans that group's parent molecule for
         * the SgroupAtom whose group is that same object, and returns null if none matches.
         */
        private MolAtom checkIfAnyFaceIsInAContractedSGroup() {
            for (MolAtom atom : faces) {
                if (atom.getAttachParentSgroup() != null) {
                    Molecule sgMol = atom.getAttachParentSgroup().getParentMolecule();
                    for (int j = 0; j < sgMol.getAtomCount(); j++) {
                        if (sgMol.getAtom(j) instanceof SgroupAtom && ((SgroupAtom) sgMol.getAtom(j)).getSgroup() == atom.getAttachParentSgroup()) {
                            return sgMol.getAtom(j);
                        }
                    }
                }
            }

            return null;
        }

        public boolean contains(final MolAtom a) {
            for (MolAtom atom : faces) {
                if (atom == a) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Swaps one face in place and keeps the companion attach atom in step. Leaving an S-group
         * atom replaces or drops its attach atom, and moving from a plain atom to an S-group atom
         * appends the new group's attach atom. If List.indexOf does not find the original, nothing
         * changes.
         */
        public void replace(final MolAtom orig, final MolAtom replacement) {
            int i;
            if ((i = faces.indexOf(orig)) >= 0) {
                faces.set(i, replacement);

                if (orig instanceof SgroupAtom) {
                    MolAtom attachAtom = findAttachAtom(((SgroupAtom) orig).getSgroup());
                    if (replacement instanceof SgroupAtom) {
                        replace(attachAtom, findAttachAtom(((SgroupAtom) replacement).getSgroup()));
                    } else {
                        faces.remove(attachAtom);
                    }
                } else {
                    if (replacement instanceof SgroupAtom) {
                        faces.add(findAttachAtom(((SgroupAtom) replacement).getSgroup()));
                    }
                }
            }
        }

        /**
         * Ignores order: the two are equal when sizes match and every face here occurs, by
         * identity, among the other's faces, so faces [a, b] and [b, a] are equal.
         */
        public boolean equals(final MultiFaceAtom other) {
            if (faces.size() == other.faces.size()) {
                for (MolAtom myAtom : faces) {
                    boolean found = false;
                    for (MolAtom otherAtom : other.faces) {
                        if (otherAtom == myAtom) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        return false;
                    }
                }
            } else {
                return false;
            }
            return true;
        }

        /**
         * A constant keeps hashing consistent with the order-insensitive equals.
         */
        @Override
        public int hashCode() {
            return 0; 
        }

        @Override
        public boolean equals(Object o) {
            return (o == this) ||
                    (o != null && o instanceof MultiFaceAtom && equals((MultiFaceAtom) o));
        }

        private void initSgroupAtom(final MolAtom a, final SuperatomSgroup sgroupOfAtom) {
            faces = new ArrayList<MolAtom>(2);
            faces.add(a);
            faces.add(findAttachAtom(sgroupOfAtom));
        }

        /**
         * For a contracted group uses the group's attach atom, or its first atom when it reports
         * none; for an expanded group uses the superatom.
         */
        private MolAtom findAttachAtom(final SuperatomSgroup ssg) {
            MolAtom attachAtom;
            if (ssg.isContracted()) {
                attachAtom = ssg.findAttachAtom();
                if (attachAtom == null) {
                    attachAtom = ssg.getAtom(0);
                }
            } else {
                attachAtom = ssg.getSuperAtom();
            }
            return attachAtom;
        }

        /**
         * Only an atom whose parent is a Molecule can be found in a superatom S-group; anything
         * else yields null.
         */
        private static SuperatomSgroup getSgroupOf(final MolAtom a) {
            MoleculeGraph g = a.getParent();
            if (g instanceof Molecule) {
                Molecule m = (Molecule) g;
                Sgroup sg = m.findSgroupOf(a);
                if (sg instanceof SuperatomSgroup) {
                    return (SuperatomSgroup) sg;
                }
            }
            return null;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // version 0: face count, then the face atoms
            out.writeByte(0);
            // The face count is stored in a single byte.
            out.writeByte((byte) faces.size());
            for (MolAtom atom : faces) {
                out.writeObject(atom);
            }
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // Versions newer than 0 are refused with IOException.
            int version = in.readByte();
            if (version > 0) {
                throw new IOException("Cannot deserialize MultiFacePoint object with future version (" + version + ")");
            }

            byte n = in.readByte();
            faces = new ArrayList<MolAtom>(n);
            for (int i = 0; i < n; ++i) {
                faces.add((MolAtom) in.readObject());
            }

        }

        /**
         * Stricter than getVisible: a face counts only when it is non-null, sits in a parent graph
         * and is found in a document, and the contracted-group fallback is not tried.
         */
        public boolean hasVisible() {
            for (MolAtom atom : faces) {
                if (atom != null && atom.getParent() != null
                        && MDocumentUtil.getDocumentOfAtom(atom) != null) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Appends the group's superatom as another face, so the entry follows the atom into that
         * group.
         */
        public void connectToSgroup(SuperatomSgroup sg) {
            faces.add(sg.getSuperAtom());
        }
    }
    private static final long serialVersionUID = 5932389976054063500L;
    /**
     * One entry per set member, aligned index by index with weights.
     */
    private transient MultiFaceAtom[] atoms;
    /**
     * Null means unweighted; otherwise entry i weighs atoms[i], and indexes past the end of the
     * array count as zero.
     */
    private transient double[] weights = null;
    /**
     * Sum of the weights, recomputed whenever the weights change so that getLocation can
     * normalise.
     */
    private transient double sumWeights = 0;

    /**
     * Instantiates a new MAtomSetPoint.
     */
    public MAtomSetPoint() {
        super(0, 0, 0);
        atoms = new MultiFaceAtom[0];
    }

    /**
     * Instantiates a new MAtomSetPoint that follows the given atoms.
     * 
     */
    public MAtomSetPoint(final MolAtom[] a) {
        super(0, 0, 0);
        setAtoms(a);
    }

    /**
     * Copy constructor.
     * 
     */
    public MAtomSetPoint(final MAtomSetPoint source) {
        // Each entry is rebuilt from the source's faces, so face changes on the copy stay
        // separate; the weights are copied too.
        super(source);
        atoms = new MultiFaceAtom[source.atoms.length];
        for (int i = 0; i < atoms.length; ++i) {
            atoms[i] = new MultiFaceAtom(source.atoms[i].faces);
        }
        setWeights(source.weights);
    }

    /**
     * Entries are compared pairwise in order, and then the parent's equality decides.
     */
    public boolean equals(Object o) {
        if (o instanceof MAtomSetPoint) {
            final MAtomSetPoint masp = (MAtomSetPoint) o;
            if (atoms.length != masp.atoms.length) {
                return false;
            } else {
                for (int i = 0; i < atoms.length; ++i) {
                    if (!atoms[i].equals(masp.atoms[i])) {
                        return false;
                    }
                }
                return super.equals(o);
            }
        }
        return false;
    }

    public MAtomSetPoint clone() {
        MAtomSetPoint clone = (MAtomSetPoint) super.clone();
        // The shallow clone would share entries; fresh ones keep getVisible and replace on the
        // clone from altering the original's faces.
        clone.atoms = new MultiFaceAtom[this.atoms.length];
        for (int i = 0; i < atoms.length; ++i) {
            clone.atoms[i] = new MultiFaceAtom(this.atoms[i].faces);
        }
        clone.setWeights(this.weights);
        return clone;
    }

    /**
     * Sets the atoms.
     *
     */
    public void setAtoms(final MolAtom[] newAtoms) {
        // The weights are left as they are, so existing weights still apply by index to the new
        // atoms.
        atoms = new MultiFaceAtom[newAtoms.length];
        for (int i = 0; i < newAtoms.length; ++i) {
            atoms[i] = new MultiFaceAtom(newAtoms[i]);
        }
    }

    /**
     * Returns the atom set as a MolAtom array.
     */
    public MolAtom[] getAtoms() {
        MolAtom[] result = new MolAtom[atoms.length];
        for (int i = 0; i < result.length; ++i) {
            // Throws RuntimeException when an entry has no visible face, and may append a fallback
            // face to it.
            result[i] = atoms[i].getVisible();
        }
        return result;
    }

    /**
     * Returns true if the atom set contains the given atom, false otherwise
     */
    public boolean containsAtom(final MolAtom atom) {
        for (int i = 0; i < atoms.length; ++i) {
            // Matches any face, not only the visible one.
            if (atoms[i].contains(atom)) {
                return true;
            }
        }

        return false;
    }

    public void connectToSgroupOfAtom(SuperatomSgroup sg, MolAtom atom) {
        // Every entry holding the atom gets the group's superatom as an extra face.
        for (int i = 0; i < atoms.length; ++i) {
            if (atoms[i].contains(atom)) {
                atoms[i].connectToSgroup(sg);
            }
        }
    }

    public void replaceAtom(MolAtom orig, MolAtom replacement) {
        for (int i = 0; i < atoms.length; ++i) {
            atoms[i].replace(orig, replacement);
        }
    }

    /**
     * Calculates the "location" of the object.
     *
     * @param location the point that receives the location
     * @param trot rotation applied to the result, or null
     */
    public void getLocation(DPoint3 location, CTransform3D trot) {
        double x = 0, y = 0, z = 0;
        double[] ww = weights;
        // Weighted mean: entry i contributes ww[i]/sumWeights. With weights {1, 3} and atoms at x
        // 0 and 4, the result is 0*0.25 + 4*0.75 = 3. This branch calls getVisible on every entry,
        // so an entry with no visible face throws.
        if (ww != null) {
            for (int i = 0; i < atoms.length; ++i) {
                MolAtom a = atoms[i].getVisible();
                double w = (i < ww.length ? (ww[i] / sumWeights) : 0);
                x += w * a.getX();
                y += w * a.getY();
                z += w * a.getZ();
            }
        } else {
            // Unweighted mean over the entries that have a visible face. Atoms at x 0 and 4 give
            // 2, and with none counted the point stays at (0, 0, 0).
            int countedAtoms = 0;
            for (int i = 0; i < atoms.length; ++i) {
                if (atoms[i].hasVisible()) {
                    ++countedAtoms;
                    final MolAtom a = atoms[i].getVisible();
                    x += a.getX();
                    y += a.getY();
                    z += a.getZ();
                }
            }
            if (countedAtoms > 0) {
                x /= countedAtoms;
                y /= countedAtoms;
                z /= countedAtoms;
            }
        }
        location.x = x;
        location.y = y;
        location.z = z;
        // The rotation is applied after averaging.
        if (trot != null) {
            trot.transform(location);
        }
    }

    public void setLocation(DPoint3 p, CTransform3D trot) {
        double dx, dy, dz;
        DPoint3 myloc = getLocation(null);
        // Works on a copy so the caller's point is unchanged, then maps it through the inverse
        // rotation into the atoms' own coordinates.
        DPoint3 point = new DPoint3(p);
        CTransform3D tinvrot;
        if (trot != null) {
            tinvrot = new CTransform3D(trot);
            tinvrot.invert();
            tinvrot.transform(point);
        }
        // Every visible atom moves by the same offset, which moves the mean by that offset too.
        // With centroid (1, 1, 0) and target (3, 1, 0), each atom shifts 2 along x.
        dx = point.x - myloc.x;
        dy = point.y - myloc.y;
        dz = point.z - myloc.z;
        for (int i = 0; i < atoms.length; ++i) {
            MolAtom a = atoms[i].getVisible();
            a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ() + dz);
        }
    }

    /**
     * Ignores the index and returns a copy of this point.
     */
    public MPoint getPoint(int i) {
        return new MAtomSetPoint(this);
    }

    /**
     * Returns a copy, so callers can change the weights only through setWeights, which keeps
     * sumWeights in step.
     */
    public double[] getWeights() {
        double[] w = weights;
        if (w != null) {
            double[] w2 = new double[w.length];
            System.arraycopy(w, 0, w2, 0, w.length);
            return w2;
        } else {
            return null;
        }
    }

    /**
     * Copies the array and recomputes sumWeights; null switches back to the plain mean.
     */
    public void setWeights(double[] newWeights) {
        if (newWeights != null) {
            double sum = 0;
            this.weights = new double[newWeights.length];
            System.arraycopy(newWeights, 0, this.weights, 0, newWeights.length);
            for (int i = 0; i < newWeights.length; ++i) {
                sum += newWeights[i];
            }
            sumWeights = sum;
        } else {
            this.weights = null;
            sumWeights = 0;
        }
    }

    /**
     * Ignores transforms, because the location follows the atoms; moving it means moving them, as
     * setLocation does.
     */
    public void transform(CTransform3D t, int opts, CTransform3D trot) {
    }

    public boolean isTransformable() {
        return false;
    }

    /**
     * Looks up each visible atom in every MChemicalStruct of the document. Checking continues
     * after a miss, so when invec is non-null every missing atom is collected into it without
     * duplicates.
     */
    public boolean checkValidity(MDocument doc, Collection<MolAtom> invec) {
        boolean ret = true;
        for (int i = 0; i < atoms.length; ++i) {
            boolean found = false;
            MolAtom a = atoms[i].getVisible();
            MObject mo;
            for (int j = 0; j < doc.getObjectCount() && !found; ++j) {
                mo = doc.getObject(j);
                found = (mo instanceof MChemicalStruct && mo.containsAtom(a));
            }
            if (!found) {
                if (invec != null && !invec.contains(a)) {
                    invec.add(a);
                }
                ret = false;
            }
        }
        return ret;
    }

    public void finishCloning(MDocument olddoc, MDocument newdoc) {
        for (int i = 0; i < atoms.length; ++i) {
            // Maps by position: the visible atom's index in the old document's graph union picks
            // the atom at that index in the new one. Entries not found there keep their old faces.
            MoleculeGraph m = olddoc.getMChemicalStruct().getMoleculeGraph().getGraphUnion();
            int oldDocIndex = m.indexOf(atoms[i].getVisible());
            if (oldDocIndex >= 0) {
                m = newdoc.getMChemicalStruct().getMoleculeGraph().getGraphUnion();
                // A new entry re-derives any superatom face from the new atom.
                atoms[i] = new MultiFaceAtom(m.getAtom(oldDocIndex));
            }
        }
    }

    // Serialization methods
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // version 2: flags, atom count, atoms, then the weights if present
        oos.writeByte(2);
        // Bit 0 of the flag byte marks that weights follow the atoms.
        byte f = (weights != null ? (byte) 1 : 0);
        oos.writeByte(f);
        oos.writeInt(atoms.length);
        for (int i = 0; i < atoms.length; ++i) {
            oos.writeObject(atoms[i]);
        }
        if ((f & 1) != 0) {
            int n = weights.length;
            oos.writeInt(n);
            for (int i = 0; i < n; ++i) {
                oos.writeDouble(weights[i]);
            }
        }
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Versions 0 to 2 can be read. Version 0 stored bare atoms, version 1 stored entries
        // without flags and therefore no weights, and version 2 adds the flag byte.
        if (version > 2) {
            throw new IOException("Cannot deserialize point object with future version (" + version + ")");
        }

        byte f = 0;
        if (version >= 2) {
            f = ois.readByte();
        }

        int n = ois.readInt();
        atoms = new MultiFaceAtom[n];
        for (int i = 0; i < n; ++i) {
            if (version == 0) {
                atoms[i] = new MultiFaceAtom((MolAtom) ois.readObject());
            } else {
                atoms[i] = (MultiFaceAtom) ois.readObject();
            }
        }
        // sumWeights is recomputed from the values read rather than stored in the stream.
        if ((f & 1) != 0) {
            n = ois.readInt();
            double[] w = new double[n];
            double sum = 0;
            for (int i = 0; i < n; ++i) {
                w[i] = ois.readDouble();
                sum += w[i];
            }
            weights = w;
            sumWeights = sum;
        } else {
            weights = null;
            sumWeights = 0;
        }
    }

    protected MolAtom[] getAtomArray() {
        // Gathers every non-null face of every entry, hidden ones included; the set drops
        // duplicates and leaves the order unspecified.
        final Set<MolAtom> allAtoms = new HashSet<MolAtom>();
        for (final MultiFaceAtom mfa : atoms) {
            if (mfa != null) {
                for (final MolAtom ma : mfa.faces) {
                    if (ma != null) {
                        allAtoms.add(ma);
                    }
                }
            }
        }

        return allAtoms.toArray(new MolAtom[0]);
    }    

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        // Shows the entry count and the faces of at most the first two entries.
        builder.append("[").append(atoms.length).append(":");
        if (atoms.length > 0) {
            appendAtoms(builder, atoms[0].faces);
            if (atoms.length > 1) {
                appendAtoms(builder, atoms[1].faces);
            }
        }
        builder.append("]");
        return builder.toString();
    }

    private void appendAtoms(StringBuilder builder, List<MolAtom> faces) {
        builder.append("[");
        for (MolAtom atom : faces) {
            builder.append(atom.toString());
            builder.append(",");
        }
        // Drops the comma after the last face.
        builder.delete(builder.length() - 1, builder.length());
        builder.append("]");
    }
}
