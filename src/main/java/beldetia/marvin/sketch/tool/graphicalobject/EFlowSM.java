/*
 * Drives the sketcher tool that draws electron flow arrows from atoms, bonded atom pairs or
 * electrons to atoms or atom pairs. Before a start point exists, the pointable atoms, bonds and
 * pairs come from the valid-source validators; once a start is set, they come from the valid-sink
 * validators for the start atom or its bond. While the pointer moves, the recorded positions steer
 * which side the arc bends to. createLine and initLine then build the final MEFlow, lengthen short
 * arcs, set the end skips and carry over the electron container indices held on the prototype
 * eflow.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MElectron;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.util.EFlowPlacementValidators;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Electron flow sketcher model.</p>
 */
public class EFlowSM extends LineSM
{

	/**
	 * Weights handed to the atom-pair hit collector; EFlow1SM overrides them.
	 */
	public static final double[] DEFAULT_ATOM_PAIR_LOCATION_WEIGHTS
		= new double[]{0.25, 0.75};

	private static final long serialVersionUID = 7628926124658632381L;
	/**
	 * Prototype flow, the same object as getMObject(). The electron count and the base container
	 * indices are read from it.
	 */
	private transient MEFlow eflow = null;
	/**
	 * Pointer positions recorded since the start point was set, with the start as the first entry.
	 * It is null whenever there is no start, which turns off arc steering.
	 */
	private transient List<DPoint3> positions = null;

	public EFlowSM(MolEditor mde, ToolOwner owner, int electroncount, PaintSettings ps,
            MolPainterTransformations molTFormations)
    {
        super(mde, owner, (new MEFlow(electroncount)), false, ps, molTFormations);
        
        eflow = (MEFlow)getMObject();
		eflow.setArrowWidth(1, .4);
		eflow.setArrowLength(1, .5);
    }

    protected TargetCollector[] getHitTargetCollectors()
    {
        TargetCollector collectors[] = super.getHitTargetCollectors();
        TargetCollector retval[] = new TargetCollector[collectors.length + 1];
        System.arraycopy(collectors, 0, retval, 0, collectors.length);
        // Adds an atom-pair collector built from the current source atoms, which stay null until a
        // start point is set.
        retval[collectors.length] = Collectors.atomPairCollector(getAtomPairLocationWeights(), getSourceAtoms());
        return retval;
    }

	public MEFlow getEFlow()
	{
		return eflow;
	}

	protected void setStartPoint(MPoint startPoint)
	{
		super.setStartPoint(startPoint);

		if (startPoint != null) {
			positions = new ArrayList<DPoint3>();
			positions.add(startPoint.getLocation());

			double angle = getPolyline().getArcAngle();

			// Each new start resets the arc to 120 degrees on its current side; a zero angle
			// counts as positive.
			getPolyline().setArcAngle((angle >= 0) ? 120.0 : -120.0);
		} else {
			positions = null;
		}
	}

	public boolean pointerMove(int modifiers, MouseEvent ev)
	{
		if (positions != null) {
			updatePosition();
		}

		return super.pointerMove(modifiers, ev);
	}

	public boolean pointerDrag(int modifiers, MouseEvent ev){
		if (positions != null) {
			updatePosition();
		}

		return super.pointerDrag(modifiers, ev);
	}

	private void updatePosition()
	{
		// Every move or drag event adds one sample. The list is only replaced when the start point
		// changes.
		positions.add(editor.getPointerPos());

		int n = positions.size();

		// Needs at least one sample between the start and the latest position.
		if (n < 3) {
			return;
		}

		DPoint3 p1 = positions.get(0);
		DPoint3 p2 = positions.get(n - 1);

		double x3 = (p1.x + p2.x) / 2.0;
		double y3 = (p1.y + p2.y) / 2.0;
		double z3 = (p1.z + p2.z) / 2.0;

		double r12 = p1.distance(p2);

		// With the pointer back on the start there is no direction to measure against.
		if (r12 < 1e-9) {
			return;
		}

		double e12x = (p2.x - p1.x) / r12;
		double e12y = (p2.y - p1.y) / r12;
		double e12z = (p2.z - p1.z) / r12;

		DPoint3 closest = null;
		double closestD = Double.MAX_VALUE;

		for (int i = 1; i < n - 1; ++i) {
			DPoint3 p = positions.get(i);

			// Each offset component from the midpoint is scaled by the matching component of the
			// unit direction. With direction (1, 0, 0), d is just |p.x - x3|, so the sample whose
			// x is nearest the midpoint's x wins.
			double dx3 = (p.x - x3) * e12x;
			double dy3 = (p.y - y3) * e12y;
			double dz3 = (p.z - z3) * e12z;

			double d = Math.sqrt(dx3 * dx3 + dy3 * dy3 + dz3 * dz3);

			if (closest == null || d < closestD) {
				closest = p;
				closestD = d;
			}
		}

		double angle = calcCentralAngle(p1, closest, p2);

		// Zero means the three points were collinear, so the current side is kept.
		if (angle == 0.0) {
			return;
		}

		getPolyline().setArcAngle((angle > 0) ? 150.0 : -150.0);
	}

	/**
	 * Finds the circle through the three points in the x-y plane, ignoring z, and returns the
	 * signed angle swept from p3 back to p1 through p2. Example: p1 (1, 0), p2 (0, 1) and p3 (-1,
	 * 0) give centre (0, 0), with phi values 0, pi/2 and pi, angle21 3pi/2 and angle31 pi, so the
	 * result is pi - 2pi = -pi.
	 */
	private double calcCentralAngle(DPoint3 p1, DPoint3 p2, DPoint3 p3)
	{
		double r1sq = p1.x * p1.x + p1.y * p1.y;
		double r2sq = p2.x * p2.x + p2.y * p2.y;
		double r3sq = p3.x * p3.x + p3.y * p3.y;

		double a = (r3sq - r1sq) * (p2.y - p1.y) - (r2sq - r1sq) * (p3.y - p1.y);
		// b is twice the cross product of p3-p1 and p2-p1. A value near zero means the points are
		// collinear and have no finite centre.
		double b = 2.0 * ((p3.x - p1.x) * (p2.y - p1.y) - (p3.y - p1.y) * (p2.x - p1.x));

		if (Math.abs(b) < 1e-9) {
			return 0.0;
		}

		double x = a / b;
		double y;
		double y12 = p2.y - p1.y;
		double y13 = p3.y - p1.y;

		// Solves for the centre's y using whichever point's y differs most from p1, to avoid
		// dividing by a tiny difference.
		if (Math.abs(y12) > Math.abs(y13)) {
			y = (r2sq - r1sq - 2.0 * (p2.x - p1.x) * x) / (2.0 * y12);
		} else {
			y = (r3sq - r1sq - 2.0 * (p3.x - p1.x) * x) / (2.0 * y13);
		}

		double phi1 = Math.atan2(p1.y - y, p1.x - x);
		double phi2 = Math.atan2(p2.y - y, p2.x - x);
		double phi3 = Math.atan2(p3.y - y, p3.x - x);

		double angle21 = phi1 - phi2;

		if (angle21 < 0) {
			angle21 += Math.PI * 2.0;
		}

		double angle31 = phi1 - phi3;

		if (angle31 < 0) {
			angle31 += Math.PI * 2.0;
		}

		// If p2 lies inside the counterclockwise sweep from p3 to p1, the angle is returned as
		// positive; otherwise the clockwise sweep is returned as a negative value.
		return (angle21 < angle31) ? angle31 : angle31 - Math.PI * 2.0;
	}

	public double getPointedAtomPairMinDstRatio()
	{
		// EFlow1SM raises this to 0.6.
		return 0.3;
	}

	public MolAtom[] getPointableAtoms(Molecule mol)
	{
		MolAtom[] sourceAtoms = getSourceAtoms();

		// With no start yet, atoms that may act as sources are offered. After that, the method
		// offers sinks valid for the start pair's bond, or else for the single start atom.
		if (sourceAtoms == null) {
			return EFlowPlacementValidators.getValidSourceAtoms(mol);
		}

		if (sourceAtoms.length == 2) {
			return EFlowPlacementValidators.getValidSinkAtoms(
				mol, sourceAtoms[0].getBondTo(sourceAtoms[1])
			);
		}

		return EFlowPlacementValidators.getValidSinkAtoms(mol, sourceAtoms[0]);
	}

    public MolBond[] getPointableBonds(Molecule mol)
    {
        MolAtom sourceAtoms[] = getSourceAtoms();
        if(sourceAtoms == null)
            return EFlowPlacementValidators.getValidSourceBonds(mol);
        if(sourceAtoms.length == 2)
            return EFlowPlacementValidators.getValidSinkBonds(mol, sourceAtoms[0].getBondTo(sourceAtoms[1]));
        else
            return EFlowPlacementValidators.getValidSinkBonds(mol, sourceAtoms[0]);
    }

	public boolean canPointToAtomPair()
	{
		return (getStartPoint() != null);
	}

	public double[] getAtomPairLocationWeights()
	{
		return DEFAULT_ATOM_PAIR_LOCATION_WEIGHTS;
	}

	public MolAtom[][] getPointableAtomPairs(Molecule mol)
	{
		MolAtom[] sourceAtoms = getSourceAtoms();

		if (sourceAtoms == null) {
			return EFlowPlacementValidators.getValidSourceAtomPairs(mol);
		}

		if (sourceAtoms.length == 2) {
			return EFlowPlacementValidators.getValidSinkAtomPairs(
				mol, sourceAtoms[0].getBondTo(sourceAtoms[1])
			);
		}

		return EFlowPlacementValidators.getValidSinkAtomPairs(mol, sourceAtoms[0]);
	}

	private MolAtom[] getSourceAtoms()
	{
		// The cast relies on the start point being an MAtomSetPoint, which isValidStartPoint
		// demands.
		MAtomSetPoint p = (MAtomSetPoint)getStartPoint();
		return (p != null) ? p.getAtoms() : null;
	}

	protected MPolyline createLine(MPoint p1, MPoint p2)
	{
		MEFlow proto = getEFlow();
		MEFlow l = new MEFlow(p1, p2, proto.getNumElectrons());
        // An electron start ties the flow to its container when canBeConnected allows it. The
        // container's position among its atom's containers and the electron's index are stored on
        // both the prototype and the new line. The container is then marked full for a
        // multi-electron flow, or only that electron is marked occupied.
        if(p1 instanceof MElectron){
            MElectronContainer container = MElectronContainer.getContainerOfMelectron((MElectron)p1);
            if (container != null && canBeConnected(l, container, (MElectron)p1)){
                eflow.setBaseElectronContainerIndex(MElectronContainer.collectMElectronContainersOfAtom(container.getAtom()).indexOf(container));
                eflow.setBaseElectronIndexInContainer(container.indexOf((MElectron)p1));
                polyline = eflow;
                l.setBaseElectronContainerIndex(MElectronContainer.collectMElectronContainersOfAtom(container.getAtom()).indexOf(container));
                l.setBaseElectronIndexInContainer(container.indexOf((MElectron)p1));
                if(l.getNumElectrons() >1){
                    container.setContainerFull();
                }else{
                    container.setOccupied((MElectron)p1);
                }
            }
        }
		initLine(l);
        return l;
    }

	private boolean canBeConnected(MEFlow l, MElectronContainer container, MElectron electron) {
		if(l.getNumElectrons() > 1){
			// A multi-electron flow needs exactly that many free electrons; for example, a
			// two-electron flow fails on a container with one or three free electrons.
			return container.getFreeElectronCount() == l.getNumElectrons();
		}else{
			return container.isFree(electron);
		}
	}

    protected MPolyline createLineBetween(DPoint3 p1, DPoint3 p2)
    {
        MEFlow temp = new MEFlow(new MPoint(p1), new MPoint(p2),eflow.getNumElectrons());
        // Temporary line between raw points, carrying over the prototype's properties.
        eflow.copyProperties(temp);
        return temp;
    }

    protected void initLine(MPolyline mp)
    {
        double a = mp.getArcAngle();
        super.initLine(mp);
        // Keeps the magnitude of the angle set before super.initLine, multiplied by the sign of
        // the angle that super.initLine leaves.
        mp.setArcAngle(a * Math.signum(mp.getArcAngle()));
        CTransform3D trot;
        trot = editor.getPainter().getTransformations().getViewTransform();
        double angle = Math.abs(mp.getArcAngle());
        double sgn = Math.signum(mp.getArcAngle());
        double l = mp.getArcRadius(trot)*Math.abs((angle*Math.PI)/180);
        // Arc length is the radius times the angle in radians. While it is under 2, the gap to 360
        // shrinks by 10%, so 150 degrees becomes 171 and then 189.9.
        while (l < 2) {
            angle = 360. - ((360.-angle)*0.9);
            mp.setArcAngle(sgn * angle);
            l = mp.getArcRadius(trot)*Math.abs((angle*Math.PI)/180);
        }
        setSkips(mp);
        // Copies the prototype's container indices, which createLine may have set.
        if(mp instanceof MEFlow){
            ((MEFlow)mp).setBaseElectronContainerIndex(eflow.getBaseElectronContainerIndex());
            ((MEFlow)mp).setBaseElectronIndexInContainer(eflow.getBaseElectronIndexInContainer());
        }
    }

    private void setSkips(MPolyline line){
        for (int i = 0; i < 2; i++) {
            setSkipsForBeginOrEndPoint(line, i);
        }
    }

    /**
     * Sets the skip of the begin or the end point of the line.
     *
     * @param line the line
     * @param i 0 for the begin point, otherwise the end point
     */
    private void setSkipsForBeginOrEndPoint(MPolyline line, int i){
        boolean lonePairsAndRadicalsOn = checkLonePairsAndRadicalsAreOn(line);
        // End points on a sink atom showing lone pairs or radicals pull back further, to 0.85 or
        // 0.9; otherwise both ends use 0.25.
        double askip = (i != 0) && lonePairsAndRadicalsOn ? 0.85 : 0.25;
        double bskip = (i != 0) && lonePairsAndRadicalsOn ? 0.9 : 0.25;

        MPoint p = line.getPointRef(i, null);
        if (p instanceof MAtomSetPoint){
            MolAtom[] atoms = ((MAtomSetPoint)p).getAtoms();
            // Single-atom points take askip and pair points take bskip. A base point takes askip
            // at the start and bskip at the end.
            line.setSkip(i, atoms.length == 1 ? askip : bskip);
        } else if ((Object) p instanceof MEFlowBasePoint){
            line.setSkip(i, i == 0 ? askip : bskip);
        }
    }

    /**
     * Return true if we are supposed to draw the special skip values due to
     * partially overlapping lone pairs and radicals on the sink atom.
     */
    private boolean checkLonePairsAndRadicalsAreOn(MPolyline line){
        // Checks the sink atom's temporary objects for lone pair or radical coordinates.
        if (line instanceof MEFlow
                && ((MEFlow)line).sinkIsAtom()
                && (null != ((MEFlow)line).getSinkAtom().getTemporaryObject("lonePairCoords") || null != ((MEFlow)line).getSinkAtom().getTemporaryObject("radicalCoords"))){
            return true;
        }
        return false;
    }

    protected boolean isValidStartPoint(MPoint p)
    {
        
		if (!(p instanceof MAtomSetPoint)) {
			return false;
		}

		MAtomSetPoint pp = (MAtomSetPoint)p;
		MolAtom[] atoms = pp.getAtoms();
        
		// A start pair must be bonded and pass isAcceptableAtomPair. Any count other than one or
		// two atoms is refused, and a single atom must lie outside an R-group definition.
		if (atoms.length == 2) {
			if (atoms[0].isBoundTo(atoms[1])) {
				return isAcceptableAtomPair(atoms[0], atoms[1]);
			}

			return false;
		}

		return (atoms.length == 1) && !atomIsPartOfRgroupDefinition(atoms[0]);
    }

    protected boolean isValidEndPoint(MPoint p)
    {
        if(!(p instanceof MAtomSetPoint))
            return false;
        MAtomSetPoint pp = (MAtomSetPoint)p;
        MolAtom atoms[] = pp.getAtoms();
        // Unlike the start, an end pair need not be bonded.
        if(atoms.length == 2)
            return isAcceptableAtomPair(atoms[0], atoms[1]);
        else
            return atoms.length == 1 && !atomIsPartOfRgroupDefinition(atoms[0]);
    }

    private boolean atomIsPartOfRgroupDefinition(MolAtom atom) {
		MoleculeGraph m = atom.getParent();

		// Climbs to the root molecule graph; only an RgMolecule root is checked for R-group
		// membership.
		while ((m != null) && (m.getParent() != null)) {
			m = m.getParent();
		}

		if ((m != null) && (m instanceof RgMolecule)) {
			return ((RgMolecule)m).rgroupIndexOf(atom) >= 0;
		}

		return false;
    }

    protected void calculatePointedObjects(double x, double y)
    {
        if(startPoint != null)
            return;
        double dist[] = new double[1];
        pointedMObject = findObjectAt(x, y, dist);
        // Containers with fewer than two points or fewer than two free electrons are skipped
        // outright.
        if(pointedMObject instanceof MElectronContainer
                && ((((MElectronContainer)pointedMObject).getPointRefCount()) < 2 
                || ((MElectronContainer)pointedMObject).getFreeElectronCount() < 2)){
            pointedMObject = null;
            return;
        }
        if(pointedMObject != null && dist[0] != 0.0D)
        {
            MObject object = getPointedPointOfMObject(pointedMObject, x, y);
            if(object instanceof MElectron)
            {
                pointedMObjectParent = pointedMObject;
                pointedMObject = object;
                MElectronContainer mc = (MElectronContainer)pointedMObjectParent;
                // Flags every point of the container, not only the electron that was hit.
                for(int i = 0; i < mc.getPointRefCount(); i++) {
                	mc.getPointRef(i, null).setPointed(true);
                }
            }
        }
        // Don't point on EC-s beside which there are no enough appropriate free electrons
        if((pointedMObject instanceof MElectronContainer && !((MElectronContainer)pointedMObject).isContainerFree())
                || (pointedMObjectParent instanceof MElectronContainer && !((MElectronContainer)pointedMObjectParent).isContainerFree())) {
            pointedMObject = null;
            pointedMObjectParent = null;
        }
    }

    private static boolean isAcceptableAtomPair(MolAtom a1, MolAtom a2)
    {
        Sgroup sg1 = getSgroupContaining(a1);
        Sgroup sg2 = getSgroupContaining(a2);
        // Atoms in the same S-group, or both in none, always pass.
        if(sg1 == sg2) // both null or same group
            return true;
        if(sg1 != null)
        {
            // When the groups differ, a1's group must be a superatom whose attach atom is a1.
            if(!(sg1 instanceof SuperatomSgroup))
                return false;
            SuperatomSgroup ssg = (SuperatomSgroup)sg1;
            MolAtom aa = ssg.findAttachAtom();
            if(aa != a1)
                return false;
        }
        if(sg2 != null && (sg2 instanceof SuperatomSgroup))
        {
            SuperatomSgroup ssg = (SuperatomSgroup)sg2;
            MolAtom aa = ssg.findAttachAtom();
            if(aa != a2)
                return false;
        }
        boolean acceptable = true;
        // Each superatom atom must also be among that group's bound attach atoms.
        if(sg1 != null && (sg1 instanceof SuperatomSgroup))
            acceptable &= Arrays.asList(((SuperatomSgroup)sg1).getBoundAttachAtoms()).contains(a1);
        if(sg2 != null && (sg2 instanceof SuperatomSgroup))
            acceptable &= Arrays.asList(((SuperatomSgroup)sg2).getBoundAttachAtoms()).contains(a2);
        return acceptable;
    }

    private static Sgroup getSgroupContaining(MolAtom a)
    {
        // An atom without a parent has no group; otherwise the parent is cast to Molecule.
        return a.getParent() == null ? null : ((Molecule)a.getParent()).findSgroupContaining(a);
    }

	private void writeObject(ObjectOutputStream outputStream) throws IOException
	{
		// Only a version byte is written, and readObject rejects any version above 0.
		outputStream.writeByte(0); // serialization version
	}

	private void readObject(ObjectInputStream inputStream) throws IOException
	{
		int version = inputStream.readByte(); 

		if (version > 0) {
			throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
		}
	}
}
