package beldetia.core.calculations;

import beldetia.core.util.AtomDistanceMeasure;
import beldetia.core.util.GeomUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SuperatomSgroupCoords
{
    private class SgroupTransformationResult
    {
        /** Nearest non bonded distance **/
        private final AtomDistanceMeasure atomDistanceMeasure;

		/** Transformation that was applied to the sgroup graph **/
        private final CTransform3D transformation;

        SgroupTransformationResult(AtomDistanceMeasure measure, CTransform3D transformation)
        {
            this.atomDistanceMeasure = measure;
            this.transformation = transformation;
        }

        /**
         * @return transformation
         */
        CTransform3D getTransformation()
        {
            return transformation;
        }
        
        AtomDistanceMeasure getAtomDistanceMeasure()
        {
            return atomDistanceMeasure;
        }
    }


    protected MoleculeGraph molecule = null;
    protected MolBond[] sgroupBonds = null;
    protected List<Double> sgroupBondLength = null;
    protected MoleculeGraph sgroupGraph = null;

    private int options = 0;

    private SelectionMolecule otherSgroup = null;

    // Number of rotations tried in one step of the minor rotations and the angle between them (20 degrees).
    private static final int MAX_ROTATION_TRY = 3;
	private static final double ROTATION_TRY_ANGLE = 0.3490658503988659;

    public void setMolecule(MoleculeGraph molecule)
    {
        this.molecule = molecule;
    }


    public void setSgroupGraph(MoleculeGraph molecule)
    {
        sgroupGraph = molecule;
    }

    

    public void setSgroupBonds(MolBond[] bonds)
    {
        sgroupBonds = bonds;
    }

    public void setOptions(int options)
    {
        this.options = options;
        // option 1 implies option 8
        if ((this.options & 1) != 0)
            this.options |= 8;
    }

    public void setOtherSgroup(SelectionMolecule molecule)
    {
        otherSgroup = molecule;
    }


    public void setSgroupBondLength(List<Double> sgroupBondLength)
    {
        this.sgroupBondLength = sgroupBondLength;
    }


    /**
     * If the contracted Sgroup has no connection to other atoms, the formula
     * will be drawn at the geometric barycenter of _all_ atoms of the
     * contracted formula.
     *
     * If it is only one connection, we shift the contracted formula
     * so that it will be _exactly_ on the bound attachment point.
     *
     * If we have at least two connections, we place the contracted
     * formula to the barycenter of all bound attachment points.
     *
     * If there is not exactly one connection, after placing the contracted
     * Sgroup, translate the parts which are bonded to it and
     * reposition the fragments bonded to it by two bonds.
     *
     * @param sgroup Sgroup
     */
    public void contract(Sgroup sgroup)
    {
        SgroupAtom sa = ((SuperatomSgroup)sgroup).getSuperAtom();

        // With one connection the superatom takes the exact location of the bound attachment atom,
        // and neighbouring parts are left unmoved.
        if (sgroupBonds.length == 1)
        {
			SuperatomSgroup sg = sa.getSgroup();

			List<AttachmentPoint> boundAttachmentPoints = new ArrayList<AttachmentPoint>();
			SuperatomSgroupUtil.getBoundAttachmentPointsFromAllDepth(sg, Arrays.asList(sgroupBonds), boundAttachmentPoints);
			sa.setLocation(boundAttachmentPoints.get(0).getAtom().getLocation());
        }
		else
        {
            if (sgroupBonds.length == 0)
            {
                // there is no connection to other atoms
			    sa.setLocation(sgroupGraph.calcCenter());
            }
		    else
            {
			    SuperatomSgroup sg = sa.getSgroup();
			    DPoint3 center = getBoundAttachmentPointCenter(sg);
			    sa.setLocation(center);
            }

		    translateAndSkipAtomsContract(sa);
        }
    }

    protected void translateAndSkipAtomsContract(SgroupAtom sa)
    {
		// look for unconnected parts

        List<MolBond> skipped = translateUnconnectedParts(sa); // translate unconnected parts (if any), and find pairs
        // of bonds to rotate about

		int[] fragIds = molecule.getFragIds(1);
        // Only fragments reached by exactly two skipped bonds are repositioned. A fragment reached
        // by three or more bonds stays in place.
        for (int j1 = skipped.size() - 1; j1 >= 0; j1--)
        {
            MolBond b1 = skipped.get(j1);
            MolAtom a1 = b1.getOtherAtom(sa);
            int i1 = molecule.indexOf(a1);
            int id1 = fragIds[i1];

            MolBond b2 = null;
            int n = 1;
            int j2 = -1;

            for (int k = j1 - 1; k >= 0; k--)
            {
                MolBond b = skipped.get(k);
                MolAtom a = b.getOtherAtom(sa);
                int i = molecule.indexOf(a);
                int id = fragIds[i];
				if (id1 == id)
                {
					b2 = b;

                    j2 = k;
                    n++;
                }
            }

			if (n == 2)
            {
                contract2ConnectedAtoms(sa, b1, b2);

                // j2 < j1, so removing j1 first leaves index j2 unchanged. Together with the loop
                // decrement, j1-- moves past both removed entries.
                skipped.remove(j1);
                skipped.remove(j2);
                j1--;
            }
        }
    }

    /**
	 * Returns with the center of all bound attachment points of the superatom sg, or the
     * center of the sgroup graph if there is no bound attachment point.
     *
     * @param sg SuperatomSgroup
     * @return DPoint3
     */
    protected DPoint3 getBoundAttachmentPointCenter(SuperatomSgroup sg)
    {
		    // We check all the following nodes, but actually we would need to check only those superatom sgroups,
			// which are connected to the processed one
            List<AttachmentPoint> boundAttachPoints = new ArrayList<AttachmentPoint>();
            SuperatomSgroupUtil.getBoundAttachmentPointsFromAllDepth(sg, Arrays.asList(sgroupBonds), boundAttachPoints);

            // no attachment point
            return boundAttachPoints.isEmpty() ? sgroupGraph.calcCenter() : calculateLocationCenter(boundAttachPoints);
    }

    /**
     * Calculates the center of all the bound attachment points.
     *
     * @param boundAttachPoints the bound attachment points
     * @return the center of their atoms' locations
     */
	protected DPoint3 calculateLocationCenter(List<AttachmentPoint> boundAttachPoints)
    {
		DPoint3 center = new DPoint3();
        int numOfBoundAPs = 0;

        for (AttachmentPoint ap : boundAttachPoints)
		{
            center.add(ap.getAtom().getLocation());
			numOfBoundAPs++;
        }

		// An empty list divides by zero and gives NaN. getBoundAttachmentPointCenter checks for
		// emptiness before calling this.
		center.x /= numOfBoundAPs;
        center.y /= numOfBoundAPs;
        center.z /= numOfBoundAPs;
        return center;
    }

    /**
     * <ul>
     * <li>If we have only one connection to other atoms, the Sgroup is placed
     *     on the connection point and rotated around it so that it
     *     avoids the other structures.</li>
     * <li>If we have more connections, the Sgroup is placed so that the centre
     *     of its bound attachment points will be on the sgroup atom's location.</li>
     * </ul>
     *
     * @param sa SgroupAtom
     */
    public void expand(SgroupAtom sa)
    {
        if (sgroupBonds.length == 1)
            transformSgroupWithOneConnection(sa);
		else
            transformSgroupWithMoreConnections(sa);
    }

    /**
     * Performs a transformation on the sgroup data that has one connection. This includes
     * a rotation and its mirror image.
     *
     * @param sa The sgroup atom.
     */
    private void transformSgroupWithOneConnection(SgroupAtom sa)
    {
        //not connection side, atom related to the bond
        MolAtom a = getAtomInSgroup(sgroupBonds[0], sa);
        DPoint3 p = a.getLocation();
        DPoint3 psg = sa.getLocation();

        // translation from main structure into sgroup coordinate system
        CTransform3D translation = new CTransform3D();
		translation.setTranslation(psg.x - p.x, psg.y - p.y, psg.z - p.z);

        sgroupGraph.transform(translation);
        if (otherSgroup != null)
			otherSgroup.transform(translation);

		// The attach atom now sits on the superatom location, so later rotations use that point as
		// their centre.
		p.x = psg.x;
        p.y = psg.y;
        p.z = psg.z;

        MolAtom aa = sgroupBonds[0].getOtherAtom(a);

        // angle of the connecting bond
        double alpha = p.angle2D(aa.getX(), aa.getY());

        // angle of the atom's largest angle
        double[] largest = GeomUtil.getLargestBondAngle2D(a);
        // beta is the bisector of the largest free angle at a, so rotating by alpha - beta points
        // that gap toward the connecting bond.
        double beta = largest[0] + largest[1] / 2;


        int nb = a.getBondCount();

        double phi = alpha - beta;
        CTransform3D rotation = new CTransform3D();

        // When option 8 is set, the first rotation is used without any distance check, and
        // coordinates are never saved or restored.
        if ((options & 8) != 0)
        {
            rotation = GeomUtil.getRotation(phi, p);
            sgroupGraph.transform(rotation);
            if (otherSgroup != null)
                otherSgroup.transform(rotation);
        } else if (nb == 1)
        {
			// With a single bond in the group, the group is turned a further 60° away from the
			// straight-line direction.
			phi -= Math.PI / 3;  // 60 degrees
            rotation = GeomUtil.getRotation(phi, p);

            AtomDistanceMeasure measure = performRotation(rotation);

            if (otherSgroup != null)
                otherSgroup.transform(rotation);

            if (!measure.isDistanceBigEnough())
				tryMinorRotations(measure, p);
        }
        else
        {
            findPositionWithSeveralBonds(phi, p, alpha, largest[1], nb); 
       }
    }

    private void findPositionWithSeveralBonds(final double rotationAngle, final DPoint3 rotationCenter, final double actualBondAngle, final double largestBondAngle, final int bondCount)
    {
        SgroupTransformationResult sgroupTransformation = null;

        if (isBondAnglesSimilar(largestBondAngle, bondCount))
            sgroupTransformation = findBestRotation(rotationAngle, rotationCenter, bondCount, 2 * Math.PI / bondCount);
        else
        {
            CTransform3D rotation = GeomUtil.getRotation(rotationAngle, rotationCenter);
            AtomDistanceMeasure measure = performRotation(rotation);

            sgroupTransformation = new SgroupTransformationResult(measure, rotation);
        }

        if (otherSgroup != null)
            otherSgroup.transform(sgroupTransformation.getTransformation());

        AtomDistanceMeasure measure = sgroupTransformation.getAtomDistanceMeasure();

        if (!measure.isDistanceBigEnough())
        {
            // The coordinates and bond flags are saved before mirroring, so that a worse mirror
            // image can be undone completely, wedges included.
            double[] savedcoords = createSavedCoordsArray(sgroupGraph);
            int[] savedbflags = createSavedBondFlagsArray(sgroupGraph);
            saveCoords(sgroupGraph, savedcoords);
            saveBondFlags(sgroupGraph, savedbflags);

            CTransform3D mirrorRotation = GeomUtil.getMirrorRotation(actualBondAngle, rotationCenter);
            AtomDistanceMeasure mirrorMeasure = performRotation(mirrorRotation);

            if (measure.isBiggerDistance(mirrorMeasure))  // we should get back from mirror position
            {
                restoreCoords(sgroupGraph, savedcoords);
                restoreBondFlags(sgroupGraph, savedbflags);
            }

            else
            {
                measure = mirrorMeasure;
                // Mirroring inverts the drawn stereo, so up and down wedges are swapped to keep
                // the same configuration.
                flipUpDownWedges(sgroupGraph);
                if (otherSgroup != null)
                {
                    otherSgroup.transform(mirrorRotation);
                    flipUpDownWedges(otherSgroup);
                }
            }

            if (!measure.isDistanceBigEnough())
				tryMinorRotations(measure, rotationCenter);
        }
    }


    private boolean isBondAnglesSimilar(final double largestBondAngle, final int bondCount)
    {
        double averageBondAngle = 2 * Math.PI/ bondCount;
        // A set of bond angles counts as similar when the largest one is within 10% of the even
        // split. For 3 bonds the even split is 2π/3 ≈ 2.094 rad, so the largest angle must fall
        // within ±0.209 rad of it.
        return Math.abs(largestBondAngle - averageBondAngle) < 0.1 * averageBondAngle;
    }

    private AtomDistanceMeasure performRotation(CTransform3D rotation)
    {
        sgroupGraph.transform(rotation);
        return GeomUtil.calcAtomDistanceMeasure(molecule, sgroupGraph, sgroupBonds); 
    }

    private void tryMinorRotations(AtomDistanceMeasure measure, final DPoint3 rotationCenter)
    {
        double[] savedcoords = createSavedCoordsArray(sgroupGraph);
        saveCoords(sgroupGraph, savedcoords);

        final double rotationSpanInOneTrial = Math.PI / 3;
		double rotationStart = 0.0;
        AtomDistanceMeasure bestMeasure = AtomDistanceMeasure.createWorstMeasure();

        SgroupTransformationResult sgroupTransformation = null;
        CTransform3D bestTransformation = null;

        // The six 60° start angles, each with three tries 20° apart (MAX_ROTATION_TRY,
        // ROTATION_TRY_ANGLE), cover the full circle in 20° steps. Coordinates are restored before
        // each start, so every rotation is measured from the same saved pose.
        for (rotationStart = 0.0; !measure.isDistanceBigEnough() && rotationStart < 2 * Math.PI; rotationStart += rotationSpanInOneTrial)
        {
            restoreCoords(sgroupGraph, savedcoords);
            sgroupTransformation = findBestRotation(rotationStart, rotationCenter, MAX_ROTATION_TRY, ROTATION_TRY_ANGLE);
            measure = sgroupTransformation.getAtomDistanceMeasure();

            if (measure.isBiggerDistance(bestMeasure))
                {
                bestMeasure = measure;
                bestTransformation = sgroupTransformation.getTransformation();
                };
            }

        // If the loop stops early, the rotation that was good enough is already applied and stays.
        // Only when all starts were used is the pose rebuilt from the saved coordinates plus the
        // best rotation found.
        if (rotationStart >= 2 * Math.PI)  // every rotation is tried in this case, so we have to rotate by best to get the locations back
        {
            restoreCoords(sgroupGraph, savedcoords);
            sgroupGraph.transform(bestTransformation);        // getting back to the optimal position
        }

        if (otherSgroup != null && bestTransformation != null)
            otherSgroup.transform(bestTransformation);
    }

    private SgroupTransformationResult findBestRotation(final double startingRotationAngle, final DPoint3 rotationCenter, final int tryCount, final double angleShift)
    {
        double[] savedcoords = createSavedCoordsArray(sgroupGraph);
        saveCoords(sgroupGraph, savedcoords);

        AtomDistanceMeasure bestMeasure = AtomDistanceMeasure.createWorstMeasure();
        AtomDistanceMeasure measure;
        double phi = startingRotationAngle;

        CTransform3D t = new CTransform3D();
        CTransform3D finalTransformation = new CTransform3D();

        t.setIdentity();

        for (int i = 0; i < tryCount; ++i)
        {
            // Coordinates are restored after each try, so every rotation angle is measured from
            // the pose on entry, not added to the previous try.
            t = GeomUtil.getRotation(phi, rotationCenter);
            measure = performRotation(t);
            if (measure.isBiggerDistance(bestMeasure))
            {
                finalTransformation.set(t);
                bestMeasure = measure;
            }

            restoreCoords(sgroupGraph, savedcoords);
            phi += angleShift;
        }

        // If no try beats bestMeasure, finalTransformation stays the identity set by its
        // constructor, and the group stays where it was on entry.
        sgroupGraph.transform(finalTransformation); // positioning the best one now

        return new SgroupTransformationResult(bestMeasure, finalTransformation);
    }


    private void flipUpDownWedges(MoleculeGraph sgg)
    /* mirrors up/down bonds to each other */
    {
        int f;

        for (MolBond b : sgg.bonds())
        {
            f = b.getFlags() & 0x30;
            if (f == 16)
                b.setFlags(32, 0x30);
            else if (f == 32)
                b.setFlags(16, 0x30);
        }
    }

    /**
     * Rotates the Sgroup if it has two connections, then translates it so that the centre
     * of its bound attachment points will be on the location of the sgroup atom.
     * Finally the parts bonded to the Sgroup are translated and the fragments
     * bonded to it by two bonds are repositioned.
     *
     * @param sa The sgroup atom.
     */
    private void transformSgroupWithMoreConnections(SgroupAtom sa)
    {
        CTransform3D t = new CTransform3D();
        // The rotation is applied first, so the attachment point centre is measured in the rotated
        // pose before the translation moves it onto the superatom.
        rotateGroup(sa, t);

		DPoint3 center = getBoundAttachmentPointCenter(sa.getSgroup());
        DPoint3 origin = sa.getLocation();

        // add displacement vector to all atoms of the contracted formula

		double dx = origin.x - center.x;
        double dy = origin.y - center.y;
        double dz = origin.z - center.z;

		// t is reused from rotateGroup, so it is reset before it is turned into a pure
		// translation.
		t.setIdentity();
        t.setTranslation(dx, dy, dz);
		sgroupGraph.transform(t);

		translateAndSkipAtomExpand(sa);
    }

    protected void translateAndSkipAtomExpand(SgroupAtom sa)
    {
        List<MolBond> skipped = translateUnconnectedParts(sa); // look for unconnected parts and translate them
        // if any, return with pairs of bonds to rotate
        // about
        int[] fragIds = molecule.getFragIds(1);
        for (int j1 = skipped.size() - 1; j1 >= 0; j1--)
        {
            MolBond b1 = skipped.get(j1);
            MolAtom aa1 = b1.getAtom1();
            MolAtom a1 = b1.getAtom2();

            // After the swap, a1 is the atom outside the sgroup graph and aa1 is the one inside
            // it. The same holds for a and aa below.
            if (sgroupGraph.contains(a1))
            {
                MolAtom tmp = a1;
                a1 = aa1;
                aa1 = tmp;
            }

            int i1 = molecule.indexOf(a1);
            int id1 = fragIds[i1];

            MolAtom aa2 = null;
            MolBond b2 = null;
            int n = 1;
            int j2 = -1;

            for (int k = j1 - 1; k >= 0; k--)
            {
                MolBond b = skipped.get(k);
                MolAtom aa = b.getAtom1();
                MolAtom a = b.getAtom2();

                if (sgroupGraph.contains(a))
                {
                    MolAtom tmp = a;
                    a = aa;
                    aa = tmp;
                }

                int i = molecule.indexOf(a);
                int id = fragIds[i];
                if (id1 == id)
                {
                    aa2 = aa;
                    b2 = b;

                    j2 = k;
                    n++;
                }
            }

            if (n == 2)
            {
                // aa1 and aa2 are the sgroup-side atoms here, so inside expand2ConnectedAtoms a1
                // and a2 are the outer atoms. The fragment that moves is the one containing a1.
                expand2ConnectedAtoms(aa1, b1, aa2, b2);

                skipped.remove(j1);
                skipped.remove(j2);
                j1--;
            }
        }
    }

    /**
     * Rotates the group if it has exactly two connections.
     *
     * @param sa The sgroup atom.
     * @param t The transforamtion.
     */
    protected void rotateGroup(SgroupAtom sa, CTransform3D t)
    {
        if (sgroupBonds.length == 2)
            rotate(sa, t);
    }

    /**
     * Rotates the sgroup graph around its center so that the direction between the
     * two connecting atoms inside the group matches the direction between the two
     * atoms outside the group.
     *
     * @param sa The super atom.
     * @param t The transformation instance.
     */
    protected void rotate(SgroupAtom sa, CTransform3D t)
    {
        final MolAtom oneAtom1 = getAtomInSgroup(sgroupBonds[0], sa);
        final MolAtom otherAtom1 = sgroupBonds[0].getOtherAtom(oneAtom1);
        final MolAtom oneAtom2 = getAtomInSgroup(sgroupBonds[1], sa);
        final MolAtom otherAtom2 = sgroupBonds[1].getOtherAtom(oneAtom2);

        final DPoint3 oneAtom1P = oneAtom1.getLocation();
        final DPoint3 otherAtom1P = otherAtom1.getLocation();

        final double alpha = otherAtom1P.angle2D(otherAtom2.getX(), otherAtom2.getY());
        final double beta = oneAtom1P.angle2D(oneAtom2.getX(), oneAtom2.getY());
        final double newAngle = alpha - beta;

        t.setRotation(0, 0, 1, (newAngle));
        // The rotation is about the z axis through the group's centre, and only the xy angles are
        // compared.
        t.setRotationCenter(sgroupGraph.calcCenter());

        sgroupGraph.transform(t);
    }


	public void expandSgroups(SgroupAtom sa)
    {
        if (sgroupBonds.length == 1)
            transformSgroupWithOneConnection(sa);
    }

    public void expand(SuperatomSgroup sgroup)
    {
        expand(sgroup.getSuperAtom());
    }

    /**
     * Repositions the fragment which is bonded to the expanded Sgroup by two bonds.
     * Besides the initial position, the two solutions of the equations for the
     * desired lengths of the two bonds are tried, and the least bad position is kept.
     *
     * @param aa1 Attached atom.
     * @param b1 First connecting bond to a superatom atom.
     * @param aa2 Second attached atom.
     * @param b2 Second connecting bond to a superatom atom.
     */
    private void expand2ConnectedAtoms(MolAtom aa1, MolBond b1, MolAtom aa2, MolBond b2)
    {
        /* we put aa1, aa2 parent atoms and a1, a2 group atoms */
        MolAtom a1 = b1.getOtherAtom(aa1);
        MolAtom a2 = b2.getOtherAtom(aa2);
        DPoint3 pa1 = aa1.getLocation();
        DPoint3 pa2 = aa2.getLocation();
        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();

        double dx1a1 = p1.x - pa1.x;
        double dy1a1 = p1.y - pa1.y;
        double dz1a1 = p1.z - pa1.z;

        double dx2a2 = p2.x - pa2.x;
        double dy2a2 = p2.y - pa2.y;
        double dz2a2 = p2.z - pa2.z;

        double dr1a1sq = dx1a1 * dx1a1 + dy1a1 * dy1a1 + dz1a1 * dz1a1;
        double dr2a2sq = dx2a2 * dx2a2 + dy2a2 * dy2a2 + dz2a2 * dz2a2;

        double R1 = MolBond.desiredLength(b1.getAtom1().getAtno(), b1.getAtom2().getAtno(), b1.getType(),
                molecule.getDim());
        double R2 = MolBond.desiredLength(b2.getAtom1().getAtno(), b2.getAtom2().getAtno(), b2.getType(),
                molecule.getDim());

        // The code solves for a translation t of the outer fragment such that |p1 + t - pa1| = R1
        // and |p2 + t - pa2| = R2. Subtracting the two equations gives the linear relation a =
        // bx*tx + by*ty. The z component of t is taken as 0.
        double a = R1 * R1 - R2 * R2 - dr1a1sq + dr2a2sq;
        double bx = 2 * (dx1a1 - dx2a2);
        double by = 2 * (dy1a1 - dy2a2);
        // ty is later computed as (a - bx*tx)/by, so a zero by cannot be handled.
        if (by == 0)
            return;

        // Substituting ty into the first equation gives the quadratic c2*tx² + c1*tx + c0 = 0, and
        // d is its discriminant.
        double c0 = by * by * (R1 * R1 - dr1a1sq) - a * a - 2 * by * a * dy1a1;
        double c1 = 2 * (a * bx - by * by * dx1a1 + bx * by * dy1a1);
        double c2 = -bx * bx - by * by;
        double d = c1 * c1 - 4 * c0 * c2;

        // This equals (1.54e-6)², i.e. 1.54 scaled down by 1e6 and then squared.
        double eps2 = 2.3716e-12;

        SelectionMolecule g = new SelectionMolecule();
        molecule.findFrag(molecule.indexOf(a1), 1, g);

        double[] badness = new double[1];
        badness[0] = Double.MAX_VALUE;

        double[] savedcoords = createSavedCoordsArray(g);

        /* the initial position */
        tryNewPosition(badness, new DPoint3(0, 0, 0), g, null, savedcoords);

        if ((options & 8) != 0)
            return;

        // A negative or near-zero discriminant means the two bond lengths cannot both be met. A
        // near-zero c2 would make the division below blow up. In either case only the initial
        // position is kept.
        if (d < eps2 * eps2 * eps2 || Math.abs(c2) <= eps2)
            return;

        d = Math.sqrt(d);
        double dx = (-c1 - d) / (2 * c2);

        // try both solutions
        DPoint3 testdr = new DPoint3(dx, (a - bx * dx) / by, 0);
        boolean moved = tryNewPosition(badness, testdr, g, null, savedcoords);

        dx = (-c1 + d) / (2 * c2);
        testdr = moved ? new DPoint3(dx - testdr.x, (a - bx * dx) / by - testdr.y, 0)
                : new DPoint3(dx, (a - bx * dx) / by, 0);
        tryNewPosition(badness, testdr, g, null, savedcoords);
    }

    /**
     * Translates the fragments which are bonded to the Sgroup by only one bond,
     * so that they are placed at about 1.54 from the connecting atom, in the
     * direction they had from the sgroup atom.
     *
     * @param sa The super atom.
     * @return The bonds leading to fragments which are bonded to the Sgroup by more bonds.
     */
    protected List<MolBond> translateUnconnectedParts(SgroupAtom sa)
    {
        List<MolBond> skipped = findBondsToSameFragment(sa);

        // look for unconnected parts and translate them
        if (skipped.size() != sgroupBonds.length)
        {
            DPoint3 groupAtomP = sa.getLocation();

            //the distances will be kept, so a translation is enough
			CTransform3D t = new CTransform3D();

            for (int i = 0; i < sgroupBonds.length; ++i)
            {
                MolBond b = sgroupBonds[i];
                if (!skipped.contains(b))
                {
                    MolAtom oneAtom = getAtomInSgroup(b, sa);
                    MolAtom otherAtom = b.getOtherAtom(oneAtom);
                    DPoint3 oneAtomP = oneAtom.getLocation();
                    DPoint3 otherAtomP = otherAtom.getLocation();

                    SelectionMolecule g = new SelectionMolecule();
                    molecule.findFrag(molecule.indexOf(otherAtom), 1, g);

                    double dx = otherAtomP.x - groupAtomP.x;
                    double dy = otherAtomP.y - groupAtomP.y;
                    double dz = otherAtomP.z - groupAtomP.z;
                    double dr = Math.sqrt(dx * dx + dy * dy + dz * dz);

                    // The value is squared and then compared with dr itself, not dr², so the
                    // threshold is about 2.37e-6.
                    double epsilon = 0.0015400000000000001;
                    epsilon *= epsilon;

                    if (dr > epsilon)
                    {
						// With v = other - groupAtom, the translation v*q + (oneAtom - groupAtom)
						// moves the outer atom to oneAtom + v*1.54/dr. It therefore ends up 1.54
						// from oneAtom, in the direction it had from the group atom. For example,
						// dr = 3.08 gives q = -0.5.
						double q = 1.54 / dr - 1;

						dx *= q;
						dy *= q;
						dz *= q;
						dx += oneAtomP.x - groupAtomP.x;
						dy += oneAtomP.y - groupAtomP.y;
						dz += oneAtomP.z - groupAtomP.z;

						t.setTranslation(dx, dy, dz);
                        g.transform(t);
                    }

                }
            }
        }
        return skipped;
    }

    /**
     * Extracts the Sgroup bonds whose outer atoms are in the same fragment
     * as the outer atom of another Sgroup bond.
     *
     * @param sa The sgroup atom.
     * @return The bonds connected to the same fragments.
     */
    protected List<MolBond> findBondsToSameFragment(SgroupAtom sa)
    {
        int[] fragIds = molecule.getFragIds(1);

        List<MolBond> skipped = new ArrayList<MolBond>();

        for (int i = 0; i < sgroupBonds.length; ++i)
        {
            MolBond b1 = sgroupBonds[i];
            MolAtom aa1 = getAtomInSgroup(b1, sa);
            MolAtom a1 = b1.getOtherAtom(aa1);
            int i1 = molecule.indexOf(a1);

            for (int j = i + 1; j < sgroupBonds.length; ++j)
            {
                MolBond b2 = sgroupBonds[j];
                MolAtom aa2 = getAtomInSgroup(b2, sa);
                MolAtom a2 = b2.getOtherAtom(aa2);
                int i2 = molecule.indexOf(a2);

                // A bond whose outer atom shares a fragment with any later bond's outer atom is
                // added once. The result keeps the order of sgroupBonds.
                if (fragIds[i1] == fragIds[i2])
                {
                    if (!skipped.contains(b1))
                        skipped.add(b1);
                    if (!skipped.contains(b2))
                        skipped.add(b2);
                }
            }
        }
        return skipped;
    }

	/**
     * Repositions the fragment bonded to the contracted sgroup by two bonds.
     *
     * @param sa Sgroup atom.
     * @param b1 First bond.
     * @param b2 Second bond.
     */
    private void contract2ConnectedAtoms(SgroupAtom sa, MolBond b1, MolBond b2)
    {
        SuperatomSgroup sg = sa.getSgroup();

        MolAtom aa1 = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sg, b1).getAtom();
        MolAtom aa2 = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sg, b2).getAtom();
        MolAtom a1 = b1.getOtherAtom(sa);
        MolAtom a2 = b2.getOtherAtom(sa);

        SelectionMolecule g = new SelectionMolecule();
        molecule.findFrag(molecule.indexOf(a1), 1, g);

        DPoint3 p1 = aa1.getLocation();
        DPoint3 p2 = aa2.getLocation();

        // current position of the group atom
        DPoint3 pos = sa.getLocation();
        DPoint3 testpos = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);

        /* now try some fixed places */
        /* the initial position */
        double[] badness = new double[1];
        badness[0] = Double.MAX_VALUE;

		double[] savedcoords = createSavedCoordsArray(g);

        tryNewPosition(badness, minus(pos, testpos), g, sa, savedcoords);

        if ((options & 8) != 0)
            return;

        a1.getLocation(p1);
        a2.getLocation(p2);
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double dz = p2.z - p1.z;

        double dr = Math.sqrt(dx * dx + dy * dy + dz * dz);

        /* put the group atom around the middle */
        DPoint3 q0 = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);

        testpos = q0;

        // The places below are measured from this pose, so a kept move is subtracted from them.
        DPoint3 kept = tryNewPosition(badness, minus(pos, testpos), g, sa, savedcoords) ? minus(pos, testpos) : new DPoint3(0, 0, 0);

        /* make a small circle around */
        double rxy = Math.sqrt(dx * dx + dy * dy);

        // (ex, ey) is the unit vector perpendicular to a1→a2 in the xy plane.
        double ex = -dy / rxy;
        double ey = dx / rxy;

        if ((dr / 2) < 1.54) /* otherwise we need the large eq */
        {
            // 2.3716 is 1.54². The two candidate points are 1.54 from both a1 and a2, on either
            // side of their midpoint. For example, dr = 2 gives r = sqrt(2.3716 - 1) ≈ 1.171.
            double r = Math.sqrt(2.3716 - dr * dr / 4);

            testpos = new DPoint3(q0.x + ex * r, q0.y + ey * r, q0.z);

            if (tryNewPosition(badness, minus(minus(pos, testpos), kept), g, sa, savedcoords))
                kept = minus(pos, testpos);

            testpos = new DPoint3(q0.x - ex * r, q0.y - ey * r, q0.z);
            tryNewPosition(badness, minus(minus(pos, testpos), kept), g, sa, savedcoords);
        }
    }

    /**
     * badness holds the best value so far and is updated in place. The move is kept only if it
     * lowers badness, and is undone otherwise. When option 8 is set, every move is kept.
     */
    private boolean tryNewPosition(double[] badness, DPoint3 dr, SelectionMolecule g, SgroupAtom sa, double[] savedcoords)
    /* tries a new position, if it is better returns true
*/
    {
        saveCoords(g, savedcoords);

        CTransform3D t = new CTransform3D();
        t.setTranslation(dr.x, dr.y, dr.z);

        g.transform(t);

        if ((options & 8) != 0)
            return true;

        double b = GeomUtil.calcBadness(molecule, g, sa, sgroupBonds);

        if (b < badness[0])
        {
            badness[0] = b;
            return true;
        }
        else
        {
            restoreCoords(g, savedcoords);
            return false;
        }
    }

    /**
     * Retrieves the end of the bond which is the sgroup atom or belongs to the sgroup graph.
     *
     * @param bond the bond
     * @param sa the sgroup atom
     * @return the atom on the sgroup side of the bond, or null if there is none
     */
    protected MolAtom getAtomInSgroup(MolBond bond, SgroupAtom sa)
    {
        MolAtom a1 = bond.getAtom1();
        MolAtom a2 = bond.getAtom2();

        // The superatom itself counts as the sgroup side, which is checked before membership in
        // the expanded graph.
        if (a1 == sa || a2 == sa)
            return sa;
        else
        {
            if (sgroupGraph.contains(a1))
                return a1;
            else if (sgroupGraph.contains(a2))
                return a2;
        }
        return null;
    }

    private static DPoint3 minus(DPoint3 p, DPoint3 q)
    {
        return new DPoint3(p.x - q.x, p.y - q.y, p.z - q.z);
    }

    private double[] createSavedCoordsArray(MoleculeGraph g)
    {
        // With option 8 set, no buffer is made, and saveCoords and restoreCoords do nothing with
        // the null.
        return (options & 8) == 0 ? GeomUtil.createSavedCoordsArray(g) : null;
    }

    private void saveCoords(MoleculeGraph g, double[] coords)
    {
        if ((options & 8) == 0)
        {
            GeomUtil.saveCoords(g, coords);
        }
    }


    private void restoreCoords(MoleculeGraph g, double[] coords)
    {
        if ((options & 8) == 0)
        {
            GeomUtil.restoreCoords(g, coords);
        }
    }


    private int[] createSavedBondFlagsArray(MoleculeGraph g)
    {
        // The bond flags are saved by index, so the bond count and order must not change between
        // save and restore.
        if ((options & 8) == 0)
        {
            int nb = g.getBondCount();
            return new int[nb];
        }
        else
            return null;
    }


    private void saveBondFlags(MoleculeGraph g, int[] bflags)
    {
        if ((options & 8) == 0)
        {
            int nb = g.getBondCount();
            for (int i = 0; i < nb; i++)
            {
                bflags[i] = g.getBond(i).getFlags();
            }
        }
    }


    private void restoreBondFlags(MoleculeGraph g, int[] bflags)
    {
        if ((options & 8) == 0)
        {
            int nb = g.getBondCount();
            for (int i = 0; i < nb; i++)
            {
                 g.getBond(i).setFlags(bflags[i]);
            }
        }
    }
}
