/*
 * Represents an atom under the pointer and paints its hover marker. paintMarker first resolves the
 * atom's owning molecule. If the document's main graph is an RgMolecule, it then highlights the
 * R-group molecules for the atom's R-group index, fills a circle around the atom, and finally
 * delegates to SgroupPO for the smallest S-group containing the atom. equals and hashCode depend
 * only on the atom, so two instances for the same atom compare equal.
 */
package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.RgroupPainter;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

public class AtomPO extends PointedObject {
    private final transient MolAtom atom;

    public AtomPO(MolAtom atom) {
        this.atom = atom;
    }

    public MolAtom getAtom() {
        return atom;
    }

    @Override
    public MolAtom getContainedObject() {
        return atom;
    }

    @Override
    public MPoint getContainedObjectMPointerPos() {
        // Wraps the single atom in an MAtomSetPoint, so the pointer position is derived from that
        // atom.
        MolAtom[] atoms = new MolAtom[1];
        atoms[0] = atom;
        return new MAtomSetPoint(atoms);
    }

    @Override
    public void paintMarker(Graphics2D graphics2D, MolPainterCommon common, MolPainterTransformations transformations, MDocument doc) {
        MoleculeGraph parent = getParent(atom);
        // An atom without an owning molecule gets no marker at all.
        if (parent == null) {
            return;
        }
        // Painted before the atom circle, so the circle is drawn on top of the R-group highlight.
        highlightRgroupMolecule(graphics2D, common, transformations, doc);
        // Radius scales with the view: at a transform scale of 20 the radius is 6.16 and the
        // ellipse is 12.32 wide, centred on the transformed atom location.
        double r = 0.308 * transformations.getTransformScale();
        Point2D transformedLocation = transformations.transform(atom.getLocation());
        double width = 2.0 * r;
        double height = 2 * r;
        graphics2D.fill(new Ellipse2D.Double(transformedLocation.getX() - r, transformedLocation.getY() - r, width, height));
        // The parent is cast to Molecule, so this path requires the owning graph to be a Molecule;
        // a null result means no S-group gets marked.
        Sgroup extraSgroup = ((Molecule) parent).findSmallestSgroupContaining(atom);
        if (extraSgroup != null) {
            SgroupPO sgroupPO = new SgroupPO(extraSgroup);
            sgroupPO.paintMarker(graphics2D, common, transformations, doc);
        }
    }

    /**
     * S-group atoms report their owner through the S-group's parent molecule, and all other atoms
     * use their own parent.
     */
    private MoleculeGraph getParent(MolAtom atom) {
        if (atom instanceof SgroupAtom) {
            return ((SgroupAtom) atom).getSgroup().getParentMolecule();
        }
        return atom.getParent();
    }

    /**
     * Returns null when the atom has no parent, the parent has no document, or the document's main
     * graph isn't an RgMolecule.
     */
    public RgMolecule getRgMolecule() {
        RgMolecule rgMolecule = null;
        MoleculeGraph parent = getParent(atom);
        if (parent == null) {
            return null;
        }
        MDocument mDocument = parent.getDocument();
        if (mDocument != null) {
            MoleculeGraph mainMoleculeGraph = mDocument.getMainMoleculeGraph();
            if (mainMoleculeGraph instanceof RgMolecule) {
                rgMolecule = (RgMolecule) mainMoleculeGraph;
            }
        }
        return rgMolecule;
    }

    /**
     * Package-private so BondPO can reuse it. It paints nothing unless the atom's R-group index is
     * non-negative and that index yields at least one molecule.
     */
    void highlightRgroupMolecule(Graphics2D graphics2D, MolPainterCommon common, MolPainterTransformations transformations, MDocument doc) {
        RgMolecule rgMolecule = getRgMolecule();
        if (rgMolecule == null) {
            return;
        }
        int rgroupIndexOfAtom = rgMolecule.rgroupIndexOf(atom);
        if (rgroupIndexOfAtom >= 0) {
            java.util.List<MoleculeGraph> pointedRgroupMolecule = RgroupPainter.getRgroupMoleculeList(rgMolecule, rgroupIndexOfAtom);
            if (!pointedRgroupMolecule.isEmpty()) {
                RgroupPO rgroupPO = createRgroupPO(pointedRgroupMolecule);
                rgroupPO.paintMarker(graphics2D, common, transformations, doc);
            }
        }
    }

    /**
     * Kept as a separate factory so a subclass in the package can supply a different RgroupPO.
     */
    RgroupPO createRgroupPO(java.util.List<MoleculeGraph> pointedRgroupMolecule) {
        return new RgroupPO(pointedRgroupMolecule);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AtomPO atomPO = (AtomPO) o;

        return atom != null ? atom.equals(atomPO.atom) : atomPO.atom == null;
    }

    @Override
    public int hashCode() {
        return atom != null ? atom.hashCode() : 0;
    }
}
