/*
 * Models an arrowed polyline that links atom sets and carries an integer order alongside the
 * parent's points. Both public constructors set arrow width 0.3 and length 0.5 at index 1. The
 * copy constructor, clone and copyProperties each carry the order over.
 */
package beldetia.struc.graphics;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.util.ArrayList;

public class MAssigner extends MPolyline {

    private int order;

    public MAssigner(MPoint p1, MPoint p2) {
        super(p1, p2);
        order = 0;
        setArrowWidth(1, 0.3);
        setArrowLength(1, 0.5);
    }

    public MAssigner() {
        order = 0;
        setArrowWidth(1, 0.3);
        setArrowLength(1, 0.5);
    }

    protected MAssigner(MAssigner other) {
        super(other);
        this.order = other.order;
    }

    @Override
    public MAssigner clone() {
        MAssigner clone = (MAssigner) super.clone();
        clone.order = this.order;
        return clone;
    }

    public void setOrder(int i) {
        order = i;
    }

    public int getOrder() {
        return order;
    }

    public MolAtom[] getAssignedAtoms() {
        ArrayList<MolAtom> list = new ArrayList<MolAtom>();
        MPoint p;
        // Walks the points in order and collects the atoms from every MAtomSetPoint, skipping
        // other points. Duplicates are kept, and getAtoms throws if an entry has no visible atom.
        for (int i = 0; i < getPointCount(); i++) {
            p = getPoint(i);
            if (p instanceof MAtomSetPoint) {
                MolAtom[] atoms = ((MAtomSetPoint) p).getAtoms();
                for (int j = 0; j < atoms.length; j++) {
                    list.add(atoms[j]);
                }
            }
        }
        MolAtom[] atomArray = new MolAtom[list.size()];
        list.toArray(atomArray);
        return atomArray;
    }

    public void copyProperties(MAssigner target) {
        super.copyProperties(target);
        target.order = order;
    }
}
