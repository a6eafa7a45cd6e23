/*
 * Works out where a new atom should go when the user branches from an existing atom, and builds a
 * two-atom "flying" fragment from a copy of that atom's position to the new point. It then lets
 * BondSM finish the drawing. In 2D the position depends on the atom's bond count: a first bond, a
 * zigzag or straight chain continuation, or the bisector of a gap between bonds. In 3D, terminal
 * ligands are taken out, spread again over new directions and put back. Static helpers keep
 * R-group attachment point orders and MAssigner orders consistent when atoms or document objects
 * are removed.
 */
package beldetia.marvin.sketch.modules;

import beldetia.core.calculations.AtomBranchCoords;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondContainer;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.actions.template.BondType;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.sketch.util.validation.BondDrawing;
import beldetia.marvin.util.CleanUtil;
import beldetia.math.discrete.CombinationIterator;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.iterator.IteratorFactory;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.util.Iterator;
import java.util.List;

/**
 * Instances are tied to one editor, which supplies the molecule, the dragged piece and the target
 * for the flying fragment; branchedLigandAdded carries state from one branch call to the next.
 */
public class AtomActions {

    private MolEditor editor = null;

    /**
     * Set by addBranchedLigand and never set back to false in this class. After one branched
     * ligand is placed, joinAtomToMol stops moving the editor pointer for every later call on this
     * instance.
     */
    private boolean branchedLigandAdded = false;

    public AtomActions(final MolEditor editor){
        this.editor = editor;
    }

    /**
     * Default overload for a single bond with no modifier keys, so Shift can never flip the side
     * of the new atom.
     */
    public int branch(final MolAtom atom, final ToolOwner toolOwner,
            final Component dialogParent) {
        final int defaultModifiers = 0; // 0 - no keys are pressed
        final int defaultBondType   = BondType.SINGLE.getValue();
        return branch(atom, toolOwner, dialogParent, defaultBondType, defaultModifiers);
    }

    /**
     * The coordinate computation and fragment building run under the molecule lock, since the 3D
     * path removes and re-adds atoms of the live molecule. BondSM runs after the lock is released.
     * Returns 1 when endBondOrChainDrawing reports true, otherwise 0.
     */
    public int branch(final MolAtom atom, final ToolOwner toolOwner,
            final Component dialogParent, final int bondType, final int modifiers){

        final Molecule mol = editor.getMol();
        synchronized (mol.getLock()) {
            // Coordinates must exist before createNewAtom, because the new atom is placed at them
            // immediately.
            final DPoint3 newAtomCoordinates = getNewAtomCoordinates(atom, bondType, modifiers);
            final MolAtom newAtom = createNewAtom(newAtomCoordinates);
            joinAtomToMol(atom, newAtom);
        }
        if (new BondSM(editor, toolOwner, BondSM.createBond(0)).endBondOrChainDrawing(dialogParent)) {
            return 1;
        }
        return 0;
    }

    /**
     * The original atom is not put into the fragment. Only a fresh MolAtom at its location is
     * used, joined to newAtom by the editor's last bond. The flying bond gets a clone of the
     * fragment, while the current fragment wraps the same instance that holds the checked bond.
     */
    private void joinAtomToMol(final MolAtom atom, final MolAtom newAtom) {

        final MolAtom cloneAtom = new MolAtom(0);
        cloneAtom.setLocation( atom.getLocation() );
        final MolBond bond = editor.getLastBond(cloneAtom, newAtom);
        final Molecule mcf = new Molecule(null, bond);
        mcf.add(cloneAtom);
        mcf.add(newAtom);

        // The overlap check and its rotation only run for 2D drawing.
        if (!is3D()) {
            checkCoveredBond(bond);
        }

        editor.setFlyingBondMol( mcf.clone() );
        editor.setCurfrag( new MDocument(mcf) );
        if (!branchedLigandAdded) {
            editor.setPointerPos( newAtom.getLocation() );
        }
    }

    /**
     * Makes one pass: the rotated position is not checked again against other bonds.
     */
    private void checkCoveredBond(final MolBond bond) {
        final MolAtom a1 = bond.getAtom1();
        final MolAtom a2 = bond.getAtom2();
        final MolBond coveredBond = findNearestBond(editor.getMol().getBondArray(), bond);
        if (coveredBond!=null) {
            // The new bond lies on top of an existing one, within 0.01 on both ends in either
            // order, so it is turned by 120 degrees. Atom2 is moved to the result, atom1 stays.
            final float[] next = GeomUtil.getNextDirection(a1.getLocation(), a2.getLocation(), 1, 1, 2*Math.PI/3);
            a2.setX( next[0] );
            a2.setY( next[1] );
        }
    }

    /**
     * When the user is dragging a single atom, the new atom is a clone of it, so it takes that
     * element; otherwise a plain new MolAtom(0) is used.
     */
    private MolAtom createNewAtom(final DPoint3 newAtomCoordinates) {
        MolAtom newAtom = null;
        if (isPieceAnAtom()) {
            newAtom = editor.getPiece().getAtom(0).clone();
        } else {
            newAtom = new MolAtom(0);
        }
        newAtom.setLocation( newAtomCoordinates );
        return newAtom;
    }

    DPoint3 getNewAtomCoordinates(final MolAtom atom, final int bondType, final int modifiers) {
        if (is3D()) {
            return getNewAtom3D(atom, bondType);
        } else {
            return getNewAtom2D(atom, bondType, modifiers);
        }
    }

    /**
     * Get the dimension of molecule or transform in 3D.
     */
    private boolean is3D() {
        return editor.getMol().getDim() == 3 || editor.isTransform3D();
    }

    /**
     * Zero bonds: step along +x. One bond: zigzag when canCreateBrokenBond allows it, otherwise a
     * straight extension. Two or more bonds: use the bisector of the chosen angular gap.
     */
    private DPoint3 getNewAtom2D(final MolAtom currentAtom, final int bondType, final int modifiers){
        switch(currentAtom.getBondCount()) {
        case 0:{
            return addFirstBond(currentAtom, bondType);
        }
        case 1:{
            // Example: the existing bond is single and the piece is a single bond, so the product
            // is 1 and the chain zigzags. A double bond on carbon with a double-bond piece gives a
            // straight, linear continuation.
            if (canCreateBrokenBond(currentAtom)) {
                return incrementChain(currentAtom, bondType, modifiers);
            } else {
                return addStraightLigand(currentAtom, bondType);
            }
        }
        default:{
            return addBranchedLigand(currentAtom, bondType, modifiers);
        }
        }
    }

    /**
     * Changes the live molecule. Every terminal ligand (a neighbour with exactly one bond) is
     * removed and later re-added with a new MolBond that carries only the saved flags. Its
     * location is reset unless the candidate directions failed.
     */
    private DPoint3 getNewAtom3D(final MolAtom atom, final int bondType) {

        final double bondLength = getBondLength(atom, bondType);
        final int implicitHcount = atom.getImplicitHcount();
        final Molecule mol = editor.getMol();

        // Counts terminal neighbours first so the parallel arrays can be sized exactly before they
        // are filled in the second loop.
        int numOfBranches = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getLigand(i).getBondCount()==1) numOfBranches++;
        }
        int[] bondFlags = new int[numOfBranches];
        MolAtom[] ligands = new MolAtom[numOfBranches];
        double[] lengths = new double[numOfBranches];
        int j=0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond b = atom.getBond(i);
            MolAtom a = b.getOtherAtom(atom);
            if (a.getBondCount() == 1) {
                bondFlags[j] = b.getFlags();
                ligands[j] = a;
                lengths[j] = b.getLength();
                j++;
            }
        }
        // Removal happens before branchCoords3d and the subset scoring, so both see the atom
        // without its terminal ligands.
        for (MolAtom a : ligands) {
            mol.removeAtom(a);
        }

        // At least one direction is reserved for the new atom. With an implicit H count of 3 and 2
        // terminal ligands, 5 directions are requested.
        int nNew = (implicitHcount>0) ? implicitHcount : 1;

        DPoint3[] coordinates = AtomBranchCoords.branchCoords3d(atom, ligands.length+nNew, 1.0);


        //this checks if the 1.0 distant point is lying on the central point:
        boolean failed = false;
        DPoint3 atomLocation = atom.getLocation();
        // If any candidate coincides with the atom itself, the directions are treated as unusable
        // and the x-offset fallback below is used.
        for (int i = 0; i < coordinates.length && !failed; i++) {
            if (coordinates[i].equals(atomLocation)) {
                failed = true;
            }
        }


        // Keeps one point per ligand plus one for the new atom. k = ligands.length+1 never exceeds
        // the ligands.length+nNew points requested, because nNew is at least 1. Example: 5
        // candidates, k = 3, so all 10 subsets are scored.
        coordinates = chooseBestCombination(mol, coordinates, ligands.length+1);


        // Ligand i gets coordinates[i], and the new atom takes the slot right after the ligands.
        // On failure the ligands keep their old positions but are still re-added and re-bonded.
        for (int i = 0; i < ligands.length; i++) {
            if (!failed) {
                DPoint3 point = reset3DCoordinateForLigand(coordinates[i], atomLocation, lengths[i]);
                ligands[i].setLocation( point );
            }
            mol.add(ligands[i]);
            mol.add(new MolBond(atom, ligands[i], bondFlags[i]));
        }

        DPoint3 newPoint = null;
        if (failed) {   //let the new coordinate to be X+bond length
            newPoint = new DPoint3(atomLocation);
            newPoint.x = newPoint.x + bondLength;
        } else {
            newPoint = reset3DCoordinateForLigand(coordinates[ligands.length], atomLocation, bondLength);
        }
        return newPoint;

    }

    /**
     * Scales the center-to-candidate offset by bondLength without normalizing it. The result lies
     * at bondLength only when the candidate sat at distance 1.0, as requested from branchCoords3d.
     * Example: center (0,0,0), candidate (0,1,0), length 1.5 gives (0,1.5,0).
     */
    private DPoint3 reset3DCoordinateForLigand(DPoint3 ligandCoordiante, DPoint3 centralCoordinate, double bondLength) {
        DPoint3 tempPoint = new DPoint3(ligandCoordiante);
        tempPoint.subtract(centralCoordinate);
        tempPoint.scale(bondLength);

        DPoint3 newCoordinate = new DPoint3(centralCoordinate);
        newCoordinate.add(tempPoint);
        return newCoordinate;
    }

    /**
     * Add a branched ligand to the given atom
     * @param atom
     * @return the coordinates of the new atom
     */
    private DPoint3 addBranchedLigand(final MolAtom atom, final int bondType, final int modifiers) {
        // Holding Shift sets alternate to -1, which puts the atom on the opposite side of the atom
        // from the chosen bisector.
        final int alternate = isShiftPressed(modifiers)? -1 : 1;
        final double bondLength = getBondLength(atom, bondType);
        final double angle = findBestAngle(atom);
        DPoint3 newAtom = atom.getLocation();
        newAtom.x = newAtom.x + alternate * bondLength * Math.cos(angle);
        newAtom.y = newAtom.y + alternate * bondLength * Math.sin(angle);
        // Recorded so joinAtomToMol leaves the pointer unmoved from now on.
        branchedLigandAdded = true;
        return newAtom;
    }


    /**
     * Row 1 of the table holds the bond indices used for angles, and row 0 holds the branched
     * bonds, replaced by null when empty. The gaps between bond angles are sorted along with the
     * angles. Example: a gap of width π starting at π/2 gives phi = π/2 + π/2 = π.
     */
    private double findBestAngle(final MolAtom atom) {

        final int[][] bondTable = AtomUtil.bondIndices(atom);
        final int[] bondIndexes = bondTable[1];
        final int[] branchedBonds = (bondTable[0].length > 0) ? bondTable[0]  : null;
        final double[] angles = GeomUtil.bondAngles(atom, bondIndexes);

        final double[] diffs = GeomUtil.calcAngleDiffs(angles, bondIndexes, branchedBonds);
        GeomUtil.sortDiffs(diffs, angles, bondIndexes, branchedBonds);

        // By default the last gap in the sorted order is used. Only with exactly three bonds and
        // regular gaps does the choice move to detDesBondIndex, or to index 0 when there are no
        // branched bonds.
        int desBondIndex = bondIndexes.length - 1;
        if (bondIndexes.length==3) {
            if (DrawingUtil.regular(diffs)) {
                desBondIndex =  (branchedBonds != null && branchedBonds.length > 0) ?
                        DrawingUtil.detDesBondIndex(angles, branchedBonds) : 0;
            }
        }

        final double phi = (diffs[desBondIndex]/2) + angles[desBondIndex];
        return phi;
    }

    /**
     * Determine whether a bond should be drawn broken or not.
     * @param atom
     * @return true if the sketcher supposed to draw the new bond broken
     */
    private boolean canCreateBrokenBond(final MolAtom atom) {
        // Despite the wording, true means incrementChain draws a zigzag, while false leads to a
        // straight continuation in getNewAtom2D.
        final int numberOfBonds = atom.getBondCount();
        final int atomicNumber = atom.getAtno();
        if (numberOfBonds == 0) //by default regular bond
                                // that is the user can draw a single atom!
        {
            return false;
        }

        int bondType1 =  atom.getBond(0).getType();
        int bondType2 = -1;
        // bondType2 stays -1 unless the dragged piece is a bond. So when the piece is an atom or
        // nothing, this returns false and the chain is extended straight.
        final Molecule piece = editor.getPiece();
        if (piece!=null && MoleculeDrawingUtil.isBond(piece )) {
            bondType2 = piece.getBond(0).getType();
        }

        // normalize the bond types: 6, 5 and 0 count as 1, 7 counts as 2
        if ( bondType1 == 6 || bondType1 == 5 || bondType1 == 0 ) { bondType1 = 1; }
        else if ( bondType1 == 7 ) { bondType1 = 2; }

        if ( bondType2 == 6 || bondType2 == 5 || bondType2 == 0 ) { bondType2 = 1; }
        else if ( bondType2 == 7 ) { bondType2 = 2; }


        // After normalizing, the products 1 (single+single) and 2 (single+double in either order)
        // give a zigzag. Double+double zigzags only on atoms outside group 14. Any type 3 makes a
        // product of 3 or more, so it stays straight.
        boolean broken = false;
        //there is a previous bond too:
        if (bondType2>0 &&
                (bondType1 * bondType2 == 1 || bondType1 * bondType2 == 2 ||
                        ( (bondType1 == bondType2) && (bondType1==2) && (!isCarbonGroupElement(atomicNumber) ) )) )  {

            broken = true;
        }
        return broken;

    }

    /**
     *
     * @param atomicNumber
     * @return true if atomicNumber is elment of group 14 of the IUPAC periodictable.
     */
    private static boolean isCarbonGroupElement(final int atomicNumber) {
        return (atomicNumber == 6 || atomicNumber == 14 || atomicNumber == 32 ||
                atomicNumber == 50 || atomicNumber == 82);
    }

    /**
     * The first bond always goes along +x, keeping y and z of the atom.
     */
    private DPoint3 addFirstBond(final MolAtom atom, final int bondType) {
         final double bondLength = getBondLength(atom, bondType);
         return (new DPoint3(atom.getX()+bondLength, atom.getY(), atom.getZ()));
    }

    /**
     * Add a non-branched ligand.
     * @param atom
     * @return the coordinates of the new atom
     */
    private DPoint3 addStraightLigand(final MolAtom atom, final int bondType) {
        final double bondLength = getBondLength(atom, bondType);
        final MolAtom ligand = atom.getLigand(0);
        DPoint3 direction = new DPoint3(atom.getLocation());
        direction.subtract(ligand.getLocation());
        direction = getNewUnitVector( direction );
        direction.scale(bondLength);
        DPoint3 newAtom = new DPoint3(atom.getLocation());
        newAtom.add( direction );
        return newAtom;
    }

    /**
     * Returns the first bond whose two ends both lie within 0.01 of the given bond's ends, in
     * either pairing, or null when none does.
     */
    private static MolBond findNearestBond(final MolBond[] bondArray, final MolBond bond) {
        final DPoint3 dap1 = bond.getAtom1().getLocation();
        final DPoint3 dap2 = bond.getAtom2().getLocation();
        for (final MolBond element : bondArray) {
            if (dap1.distance(element.getAtom1().getLocation()) < 0.01 &&
                    dap2.distance(element.getAtom2().getLocation()) < 0.01) {
                return element;
            }
            if (dap1.distance(element.getAtom2().getLocation()) < 0.01 &&
                    dap2.distance(element.getAtom1().getLocation()) < 0.01) {
                return element;
            }
        }
        return null;
    }

    /**
     * Tries every k-subset of the n candidates exhaustively and keeps the one with the largest
     * summed score. max starts at -1 while sums of squares are at least 0, so the first subset
     * always replaces the initial best copy.
     */
    private static DPoint3[] chooseBestCombination(final Molecule mol, final DPoint3[] orig, final int k) {
        final int n = orig.length;
        final DPoint3[] coords = new DPoint3[k];
        final DPoint3[] best = new DPoint3[k];
        for (int i = 0; i < k; i++) {
            best[i] = orig[i];
        }
        double max = -1;
        CombinationIterator it = new CombinationIterator(n, k);
        while (it.hasNext()) {
            final int[] comb = it.next();
            for (int j=0; j < coords.length; j++) {
                coords[j] = orig[comb[j]];
            }
            final double w = sumDistanceSquare(mol, coords);
            if (w > max) {
                System.arraycopy(coords, 0, best, 0, k);
                max = w;
            }
        }
        return best;
    }

    /**
     * Each point is scored against the graph union of the whole molecule, including any fragments,
     * and the per-point scores are added.
     */
    private static double sumDistanceSquare(final Molecule mol, final DPoint3[] points) {
        final MoleculeGraph umol = mol.getGraphUnion();
        double sum = 0.0;
        for (final DPoint3 point : points) {
            sum += CleanUtil.sumDistanceSquare(umol, point);
        }
        return sum;
    }


    /**
     * Calculate the coordinates of the new atom in case of a chain.
     * @param atom the atom to continue the chain from
     * @return  the coordinates of the new atom
     */
    private DPoint3 incrementChain(final MolAtom atom, final int bondType, final int modifiers) {
        final int alternate = isShiftPressed(modifiers)? -1 : 1;
         MolAtom a0 = atom;

         // bond between a0 and a1
         MolBond b1 = a0.getBond(0);
         // second atom
         MolAtom a1 = b1.getOtherAtom(a0);
         // other bond on 'a1'
         MolBond b2 = a1.getBond(0);
         // ligandcount of a1
         int nb1 = a1.getBondCount();

         final double bondLength = getBondLength(atom, bondType);

         final DPoint3 newPoint;
         // ligand count of a1 is greater than 1, two coordinates are needed
         if (nb1 > 1) {
             // make sure b2 is not the a0-a1 bond
             if (b2 == b1) {
                b2 = a1.getBond(1);
             }

             // the other atom of a1
             final MolAtom a2 = b2.getOtherAtom(a1);

             newPoint = getBranchNewPoint(a0, a1, a2, bondLength, alternate);
         } else {
             // 2D coordinates of new atom in a one-ligand chain
             newPoint = getBranchNewPoint(a0, a1, bondLength, alternate);
         }
         return newPoint;
    }

    /**
     * @param a0  atom before a1
     * @param a1  neighbour of a0
     * @param alternate -1 or 1
     * @return the new point to make a 120 degree zig-zag
     */
    private DPoint3 getBranchNewPoint(final MolAtom a0, final MolAtom a1, final double bondLength, final int alternate) {
         // the a01 difference unit-vector
        final DPoint3 p01 = getNewUnitVector(subtractToNew(a0.getLocation(), a1.getLocation()));

        final double a = 0.5 * bondLength;
        final double b = alternate * Math.sqrt(0.75) * bondLength;
        final double x = a * p01.x + b * p01.y;
        final double y = -b * p01.x + a * p01.y;
        // z is only scaled, not rotated, so the rotation acts in the xy plane.
        final double z = bondLength * p01.z;
        final DPoint3 result = new DPoint3(x, y, z);
        result.add(a0.getLocation());
        return result;
     }

     /**
      * @param a0
      * @param a1
      * @param a2
      * @param alternate -1 or 1
      * @param bondLength
      * @return coordinate of a new atom
      */
     private DPoint3 getBranchNewPoint(final MolAtom a0, final MolAtom a1, final MolAtom a2, final double bondLength, final int alternate) {
        final DPoint3 p01 = getNewUnitVector(subtractToNew(a0.getLocation(), a1.getLocation()));
        DPoint3 p12 = subtractToNew(a1.getLocation(), a2.getLocation());

        // calculate p12-(p01,p12)*p01/l01^2
        p12.subtract(p01);
        // Subtracting c·p01 removes the component along p01. The earlier subtraction of p01 only
        // changes that same component, so the result is the perpendicular part of a1−a2.
        final double c = dotProduct(p01, p12);
        final DPoint3 p01C = new DPoint3(p01);
        p01C.scale(c);

        p12.subtract(p01C);
        final double l12 = Math.sqrt(p12.lengthSquare());
        // if the chain is straight, use a perpendicular direction
        final double epsilon = 0.01;
        // Near-zero length means a2, a1 and a0 are collinear, so no side is defined and the
        // xy-plane normal of p01 is used instead.
        if ( l12 < epsilon)
        {
          p12.x = -p01.y;
          p12.y = p01.x;
          p12.z = 0.0;
        }
        else
        {
          p12 = getNewUnitVector(p12);
        }

        final double q = alternate * Math.sqrt(0.75) * bondLength;
        final double q01 = 0.5 * bondLength;
        final DPoint3 result = new DPoint3();
         p01.scale(q01);
         p12.scale(q);
         result.add(p01);
         result.add(p12);
         result.add(a0.getLocation());
         return result;
      }


    private double getBondLength(final MolAtom atom, final int bondType) {
        // The length depends on the atom's element, the dragged atom's element (carbon by
        // default), the bond type and the editor's dimension.
        return MolBond.desiredLength(/*atom1atno*/ atom.getAtno(), getPieceAtomicNum(), bondType, editor.getMolDim() );
    }

    /**
     * @return the atomic number of the atom which is currently dragged by the user
     * or 6 if nothing is dragged
     */
    private int getPieceAtomicNum() {
        if (isPieceAnAtom()) {
            return editor.getPiece().getAtom(0).getAtno();
        }
        return 6;
    }

    private boolean isPieceAnAtom() {
        final Molecule piece = editor.getPiece();
        return (piece != null && MoleculeDrawingUtil.isAtom(piece));
    }



    private boolean isShiftPressed(final int modifiers) {
        // Tests only the Shift bit, so other keys held at the same time do not matter.
        return ((modifiers & InputEvent.SHIFT_MASK) != 0);
    }

    /**
     * @return A new point which is the subtraction of "subtractThis" from "subtractFrom".
     */
    private static DPoint3 subtractToNew(final DPoint3 subtractFrom, final DPoint3 subtractThis)
    {
      final DPoint3 newPoint = new DPoint3(subtractFrom);
      newPoint.subtract(subtractThis);
      return newPoint;
    }

    /**
     * Get the unit vector of the given vector as a new vector.
     * @param v
     * @return New vector
     */
    private static DPoint3 getNewUnitVector(final DPoint3 v)
    {
      final DPoint3 vNew = new DPoint3(v);
      final double l = Math.sqrt(vNew.lengthSquare());
      // For a zero-length vector l is 0, so the factor is infinite and the components become NaN.
      vNew.scale(1/l);
      return vNew;
    }

    /**
     * @param v1
     * @param v2
     * @return The dot product ("(v1,v2)") of 2 vectors.
     */
    private static double dotProduct(final DPoint3 v1, final DPoint3 v2)
    {
      return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
    }

    /**
     * Adds a new R-group attachment point to the given atom.
     * @param atom
     */
    public static void addRgroupAttachment(final MolAtom atom) {
        // Nothing happens unless BondDrawing allows a bond from this atom.
        if (BondDrawing.isAllowedFrom(atom)) {
            final MoleculeGraph mol = atom.getParent();
            // The new point takes the next free order in the fragment. If orders 1 and 2 already
            // exist, it gets 3; if there are none, it gets 1.
            final int order = AtomActions.getMaxRgroupAttachmentPointOrderInFragment(atom);
            final MolAtom a = atom.addRgroupAttachmentPoint(order + 1, 1);
            // Local aromatic checking is switched off only when valence checking is enabled, but
            // valenceCheck runs in either case.
            if (mol.isValenceCheckEnabled()) {
                final ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
                builder.setLocalAromaticChecking(false);
                mol.setValenceCheckOptions(builder.build());
            }
            mol.valenceCheck();
            CleanUtil.setBestLigandPosition(atom, a);
        }
    }

    /**
     * Returns 0 when the fragment has no attachment points, and also when the atom has no parent,
     * since the fragment is then empty.
     */
    public static int getMaxRgroupAttachmentPointOrderInFragment(final MolAtom atom) {
        int order = 0;
        for (final MolAtom a : findFragmentFromAtom(atom).getAtomArray()) {
            if (a.getRgroupAttachmentPointOrder() > order) {
                order = a.getRgroupAttachmentPointOrder();
            }
        }
        return order;
    }

    /**
     * Gives an empty SelectionMolecule if the atom has no parent or is not found in it.
     */
    public static SelectionMolecule findFragmentFromAtom(final MolAtom atom) {
        final MoleculeGraph mol = atom.getParent();
        final SelectionMolecule selMol = new SelectionMolecule();
        if (mol != null) {
            final int index = mol.indexOf(atom);
            if (index != -1) {
                mol.findFrag( mol.indexOf(atom), 0, selMol);
            }
        }
        return selMol;
    }

    /**
     * Must run while the point is still in its molecule, because the fragment is found through its
     * parent. Example: orders 1, 2, 3 with 2 being removed turns 3 into 2 and closes the gap.
     */
    public static void updateAttachmentPointOrder(final MolAtom a) {
        final MoleculeGraph mol = a.getParent();
        if (a.getRgroupAttachmentPointOrder()>0 && mol instanceof Molecule) {
            final int order = a.getRgroupAttachmentPointOrder();
            final IteratorFactory factory = new IteratorFactory((Molecule) mol) {
                @Override
                public boolean isExcludedAtom(final MolAtom atom) {
                    // Only atoms with atomic number 138 or a nonzero attachment order are visited.
                    return (atom.getAtno() != 138) && atom.getRgroupAttachmentPointOrder() == 0;
                }
            };
            final IteratorFactory.AtomIterator iterator = factory.createAtomIterator();
            final SelectionMolecule frag = AtomActions.findFragmentFromAtom(a);
            while (iterator.hasNext()) {
                final MolAtom atom = iterator.next();
                if (frag.contains(atom) && atom.getRgroupAttachmentPointOrder() > order) {
                    atom.setRgroupAttachmentPointOrder(atom.getRgroupAttachmentPointOrder()-1);
                }
            }
        }
    }

    /**
     * Runs over every neighbour of the deleted atom, removing those that qualify as attachment
     * points.
     */
    public static void removeRgroupAttachmentPointOnAtomDeletion(final MolAtom a, final EditorContext context) {
        for (final MolAtom atom : a.getLigands()) {
            removeAttachmentPoint(atom, context);
        }
    }

    /**
     * Remove an attachment point.
     * @param atom
     */
    public static void removeAttachmentPoint(final MolAtom atom, final EditorContext context) {
        // Points that are in the current selection are left alone here. The order update happens
        // before removal so the fragment can still be found.
        if (atom.getAtno() == 138 &&
                !context.getSelection().getMainMoleculeGraph().contains(atom)) {
            AtomActions.updateAttachmentPointOrder(atom);
            AtomActions.removeAtom(context.getDocument() , atom);
        }

    }

    /**
     * Electron containers and object references are cleared before the atom leaves the document.
     */
    public static void removeAtom(final MDocument doc, final MolAtom atom) {
        AtomActions.removeMElectronContainersOfAtom(atom, doc);
        AtomActions.updateAtomObjects(atom, doc);
        doc.removeAtom(atom);
    }



    private static void removeMElectronContainersOfAtom(final MolAtom atom, final MDocument doc) {
        final List<MElectronContainer> containers = MElectronContainer.collectMElectronContainersOfAtom(atom);
        for (final MElectronContainer container : containers) {
            doc.removeObject(container);
        }
    }

    private static void updateAtomObjects(final MolAtom a, final MDocument doc) {
        // Walks the objects from last to first. After removeAtom, an MAssigner that still reports
        // the atom triggers renumbering of the other assigners.
        for (int i = doc.getObjectCount() - 1; i >= 0; --i) {
            final MObject o = doc.getObject(i);
            o.removeAtom(a);
            if (o.containsAtom(a) && o instanceof MAssigner) {
                updateObjects(o, doc);
            }
       }
        AtomActions.removeAtomFromAminoAcidBonds(a, doc);
    }

    private static void removeAtomFromAminoAcidBonds(final MolAtom a, final MDocument doc) {
        final SgroupBondContainer bondContainer = SgroupBondUtil.initBondContainerFromDocument(doc);
        if (bondContainer != null) {
            bondContainer.removeAtom(a);
        }
    }

    /**
     * Every other assigner with an order above the removed one, and above 1, moves down by one.
     * Example: orders 1, 2, 3 with 2 removed turns 3 into 2.
     */
    private static void updateObjects(final MObject obj, final MDocument doc) {
        if (obj instanceof MAssigner) {
            final Iterator<MObject> iterator = doc.getAllObjects().iterator();
            while (iterator.hasNext()) {
                final MObject object = iterator.next();
                if (object instanceof MAssigner) {
                    final MAssigner assigner = (MAssigner) object;
                if (assigner != obj && assigner.getOrder() > 1 &&
                        assigner.getOrder() > ((MAssigner)obj).getOrder()) {
                    assigner.setOrder(assigner.getOrder()-1);
                }}
            }
        }
    }

    public static void removeObject(final MObject o, final EditorContext context) {
        final MDocument doc = context.getDocument();
        MObject obj = o;
        // Electrons are released from the flow that was picked, before it may be swapped for its
        // container below.
        if (obj instanceof MEFlow) {
            ((MEFlow)obj).releaseBaseMElectrons();
        }
        // An internally selectable part is replaced by its container. The exception is a container
        // whose class name mentions MPolyline and that is not an arrow, in which case the part
        // itself is removed.
        if (o.isInternalSelectable()) {
            final MObject co = o.getContainerMObject(context.getDocument());
            if (!co.getClass().getName().contains("MPolyline") || ((MPolyline)co).isArrow()) {
                obj = co;
            }
        }
        Sgroup sg = null;
        final Molecule molecule = context.getContainedMolecule();
        // The Sgroup is looked up while the bracket is still in the document.
        if (obj instanceof MBracket) {
            sg = SgroupUtilShadow.findContainingSgroup((MBracket)obj, molecule);
        }
        doc.removeObject(obj);
        context.getSelection().removeObject(obj);
        AtomActions.updateObjects(obj, doc);
        // For a removed bracket, an SRU first loses its star atoms. Empty DATA child groups are
        // then ungrouped, and finally the group itself.
        if (sg != null) {
            if (sg.getSgroupType() == SgroupType.SRU) {
                ((RepeatingUnitSgroup)sg).removeStarAtoms();
            }
            for (int i=0; i < sg.getChildSgroupCount(); i++) {
                if (sg.getChildSgroup(i).getSgroupType() == SgroupType.DATA &&
                        sg.getChildSgroup(i).isEmpty()) {
                    molecule.ungroupSgroup(sg.getChildSgroup(i), 0);
                }
            }
            molecule.ungroupSgroup(sg, 0);
        }
        // may destroy reaction
        if (RxnMolecule.getReaction(molecule) != null && obj instanceof MRArrow) {
            RxnActions.restoreNonReactionIfPossible(context);
            RxnActions.rebuildReaction(context.getContainedMolecule());
            RxnActions.simplifyToMolecule(context);
        }
    }
}
