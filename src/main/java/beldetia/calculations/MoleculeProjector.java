/*
 * Computes the area of a single-fragment molecule's XY projection, with each atom drawn as a disc
 * (default van der Waals radii), together with the radius of a circle that contains the
 * projection. It does this in three orientations: the input orientation, then two views after
 * recentring and rotating the molecule, which differ by a cyclic swap of axes. run drives the
 * work, calling calculateArea once per orientation and storing each area as reported by
 * ProjectionArea and each radius as left in the radius field. calculateArea traces the outer
 * boundary of the overlapping discs to find the atoms on it, then grows a containing circle from
 * circles that touch three atoms, found with calculateCircle and calculateBestCircle. The molecule
 * m, radii, radius, valid and minimalMode (which records the current axis permutation) are shared
 * state, and the getters run the calculation lazily.
 */
package beldetia.calculations;

import beldetia.common.util.IntVector;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.DoubleIntQuickSort;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

/** Calculates the area of the projection of a molecule. */
class MoleculeProjector implements Runnable{

    /* The molecule */
    private Molecule m = null;

    /* Minimal or maximal mode? */
    private boolean minimalMode = true;

    /* Minimal and maximal areas */
    private double minimalArea = 0;
    /**
     * minimalProjection and maximalProjection are clones of m taken in run after recentring and
     * rotation; the maximal one is also axis-permuted.
     */
    private Molecule minimalProjection = null;
    private double maximalArea = 0;
    private Molecule maximalProjection = null;
    /**
     * Area of the XY projection before run moves m, as reported by ProjectionArea.
     */
    private double originalArea = 0;
    private double minimalRadius = 0;
    private double maximalRadius = 0;

    /* Containing circle's radius */
    protected double radius = 0;
    /**
     * radius as left by the first calculateArea in run, before the molecule is recentred.
     */
    private double origRadius = 0;


    /* Is the molecule and the configuration valid? */
    private boolean valid = false;

    /* The atomic radii, if NULL, it assumes the default vanderwaals radius */
    private double[] radii = null;

    /* a very small number */
    private double small = 1e-6;

    /* basic constructor */
    public MoleculeProjector(){
    }

    /* pre-filling constructor */
    public MoleculeProjector(Molecule m){
	// setM throws on multi-fragment input, so this constructor does too.
	setM(m);
    }

    /* returns the angle (rad) between two vectors */
    private double getAngle(double x1, double y1, double x2, double y2){
	// normize
	double d1 = Math.sqrt(x1*x1 + y1*y1),
	    d2 = Math.sqrt(x2*x2 + y2*y2);
	
	// cos and sin are the normalised dot and cross products, so atan2 gives the signed
	// counterclockwise turn from the first vector to the second; e.g. (1,0) to (0,1) gives π/2,
	// and (0,1) to (1,0) gives -π/2. A zero-length vector makes both values NaN.
	double cos = (x1*x2 + y1*y2)/(d1*d2),
	    sin = (-y1*x2 + x1*y2)/(d1*d2);

	double alpha = Math.atan2(sin, cos);
	// Lifts negative turns into [0, 2π), e.g. -π/2 becomes 3π/2, so that the band trace can pick
	// the smallest counterclockwise turn.
	if(alpha < 0)
	    alpha += 2*Math.PI;
	return alpha;
    }

    /** Calculates the area of the projection in the XY plane,
     * sets the radius of the corresponding containing circle. */
    protected double calculateArea(){
	// Works on the current XY coordinates of m, with one disc per atom; both the result and the
	// radius field describe that orientation, so run reads radius before the next call. With zero
	// atoms it returns 0 and leaves radius as it was.
	double area = 0;
	int nP = m.getAtomCount();
	if(nP == 0)
	    return 0;

	int[][] orders = new int[4][nP];
	int[][] reverse = new int[4][nP];
	double[][] edges = new double[4][nP];
	for(int i = 0; i < nP; i++){
	    for(int j = 0; j < orders.length; j++)
		orders[j][i] = i;
	    /* west, south, east, north */
	    MolAtom a = m.getAtom(i);
	    // getRadii() fills the radii field on first use, so the later direct reads of radii do not
	    // see null.
	    edges[0][i] = a.getX()-getRadii()[i];
	    edges[1][i] = a.getY()-getRadii()[i];
	    edges[2][i] = a.getX()+getRadii()[i];
	    edges[3][i] = a.getY()+getRadii()[i];
	}
	// Each edge list is sorted together with its row of orders, so afterwards edges[k][p] belongs
	// to atom orders[k][p], not to atom p; reverse maps an atom back to its position in each
	// sorted row.
	for(int i = 0; i < edges.length; i++){
	    DoubleIntQuickSort dqs =
		new DoubleIntQuickSort(1, edges[i], orders[i]);
	    dqs.qsort();
	}
	/* reverse table */
	for(int i = 0; i < nP; i++)
	    for(int j = 0; j < 4; j++)
		reverse[j][orders[j][i]] = i;
	
	/* first ordering is w -> e */
	/* overlapped pairs appended here */
	BitSet overlapFlags = new BitSet();
	Vector<int[]> overlapPairs = new Vector<int[]>();
	for(int i = 0; i < orders[0].length; i++){
	    overlapFlags.clear();
	    int indx = orders[0][i];
	    double ELimit = m.getAtom(indx).getX()+radii[indx];
	    double SLimit = m.getAtom(indx).getY()-radii[indx];
	    double NLimit = m.getAtom(indx).getY()+radii[indx];
	    // Sweep in west-edge order: every later atom whose west edge is not east of indx's east
	    // edge is a candidate, and since west edges are sorted, the first atom beyond ELimit ends
	    // the scan.
	    for(int j = i+1;
		j < orders[0].length && edges[0][j] <= ELimit;
		j++)
		overlapFlags.set(orders[0][j]);
	    for(int iTest = overlapFlags.nextSetBit(0);
		iTest >= 0;
		iTest = overlapFlags.nextSetBit(iTest+1)){
		// Candidates with no y overlap are dropped first, then those whose circles have no
		// crossing point (apart, nested or concentric); each pair is stored once, with the atom of
		// smaller west edge first.
		if(edges[1][reverse[1][iTest]] > NLimit ||
		   edges[3][reverse[3][iTest]] < SLimit){
		    overlapFlags.clear(iTest);
		} else if(calculateCrossSections(indx, iTest) == null){
		    overlapFlags.clear(iTest);
		}
	    }
	    for(int iTest = overlapFlags.nextSetBit(0);
		iTest >= 0;
		iTest = overlapFlags.nextSetBit(iTest+1)){
		int[] pair = new int[]{indx, iTest};
		overlapPairs.addElement(pair);
	    }
	}

	// single circle
	if(overlapPairs.size() == 0){
	    // When no pair of circles crosses, the result is the single disc of the atom with the
	    // smallest west edge, and ProjectionArea is not consulted.
	    int iC = orders[0][0];
	    radius = radii[iC];
	    area = radius*radius*Math.PI;
	    return area;
	}

	// port overlap pairs
	int[][] oPairs = new int[overlapPairs.size()][];
	overlapPairs.toArray(oPairs);

	// adjacency table
	int[] nOverlap = new int[nP];
	// Degrees are counted first to size each row, then nOverlap is zeroed and reused as a fill
	// cursor; e.g. pairs {0,1} and {1,2} give degrees 1,2,1 and oTab[1] = {0,2}.
	for(int i = 0; i < oPairs.length; i++){
	    nOverlap[oPairs[i][0]]++;
	    nOverlap[oPairs[i][1]]++;
	}
	int[][] oTab = new int[nP][];
	for(int i = 0; i < nOverlap.length; i++)
	    oTab[i] = new int[nOverlap[i]];
	Arrays.fill(nOverlap, 0);
	for(int i = 0; i < oPairs.length; i++){
	    int i0 = oPairs[i][0];
	    int i1 = oPairs[i][1];
	    oTab[i0][nOverlap[i0]] = i1;
	    nOverlap[i0]++;
	    oTab[i1][nOverlap[i1]] = i0;
	    nOverlap[i1]++;
	}

	// area cycling over the surrounding circles

	boolean finished = false;

	Vector<double[][]> around = new Vector<double[][]>();
	IntVector aroundIndeces = new IntVector();
	double surround[][] = new double[2][2];

	// starting the surrounding "rubber band", the western point
	surround[0][0] = edges[0][0];
	// The band starts at the westernmost point of the disc with the smallest west edge; each band
	// entry is {crossing point, centre of the circle the boundary follows from that point}.
	surround[0][1] = m.getAtom(orders[0][0]).getY();
	surround[1][0] = m.getAtom(orders[0][0]).getX();
	surround[1][1] = m.getAtom(orders[0][0]).getY();
	around.addElement(surround);
	aroundIndeces.add(orders[0][0]);
	
	BitSet surroundingAtoms = new BitSet(nP);

	if(oPairs.length == 0){
	    double r = radii[orders[0][0]];
	    area = r*r*Math.PI;
	    surroundingAtoms.set(orders[0][0]);
	} else {
	
	    double[] lastCX = null;
	    // Each step turns counterclockwise around the current circle from its entry point and
	    // takes the first crossing point with any overlapping neighbour; the boundary then
	    // continues on that neighbour's circle.
	    do {
		surround = new double[2][];
		
		// access to the last node
		double[] refCrossSection =
		    around.elementAt(around.size()-1)[0];
		
		double[] refCenter =
		    around.elementAt(around.size()-1)[1];
		
		int refIndex = aroundIndeces.get(aroundIndeces.size()-1);
		
		// reference vector
		double[] refVector = {
		    refCrossSection[0]-refCenter[0],
		    refCrossSection[1]-refCenter[1]
		};
		
		// test the cross sections for minimal angles
		int bestIdx = -1;
		double bestAngle = 2*Math.PI;
		
		for(int i = 0; i < oTab[refIndex].length; i++){
		    
		    int testIdx = oTab[refIndex][i];
		    
		    double cx = m.getAtom(testIdx).getX(),
			cy = m.getAtom(testIdx).getY();
		    double[] testCenter = new double[]{cx, cy};
		    
		    // every crosssection possibility
		    double[][] crosses =
			calculateCrossSections(refIndex, testIdx);
		    
		    for(int j = 0; j < crosses.length; j++){
			
			// testing vector
			double[] testVector = new double[]{
			    crosses[j][0] - refCenter[0],
			    crosses[j][1] - refCenter[1]
			};
			
			// angle test
			if((refVector[0] != testVector[0] ||
			    refVector[1] != testVector[1])){
			    
			    double alpha = getAngle(refVector[0],
						    refVector[1],
						    testVector[0],
						    testVector[1]);
			    
			    double d = 1.0;
			    // A turn near zero is the entry point itself, so it is pushed to 2π and loses to
			    // any real crossing; because the test is <=, a later candidate wins a tie.
			    if(alpha < 0.00001)
				alpha = 2*Math.PI;
			    if(alpha <= bestAngle){
				surround[0] = crosses[j];
				double c[] = {cx, cy};
				surround[1] = c;
				bestIdx = testIdx;
				bestAngle = alpha;
			    }
			}
		    }
		}
		
		if(bestIdx == -1)
		    throw
			new UnsupportedOperationException("Internal error "+
							  "in "+
							  "MoleculeProjection"+
							  ".calculateArea");
		// is it finished?
		if(lastCX == null)
		    lastCX = surround[0]; // starter
		else {
		    // The first chosen crossing is remembered, and the trace closes when a step returns
		    // within 1e-4 of it (squared distance below 1e-8).
		    double d = ((lastCX[0] - surround[0][0])*
				(lastCX[0] - surround[0][0]) +
				(lastCX[1] - surround[0][1])*
				(lastCX[1] - surround[0][1]));
		    finished = d < 1e-8;
		}
		
		if(finished){
		    // On closing, the western start entry is dropped, so around holds the closed cycle of
		    // crossing points, beginning with the first one.
		    around.removeElementAt(0);
		    aroundIndeces.remove(0);
		} else {
		    around.addElement(surround);
		    aroundIndeces.add(bestIdx);
		}
	    } while(!finished);

	    double[] p0 = null;
	    double yMax = edges[3][edges[3].length-1];
	    for(int i = 0; i < around.size(); i++){
		// Every atom whose circle carries a piece of the band is marked, and only these atoms are
		// considered for the containing circle.
		surroundingAtoms.set(aroundIndeces.get(i));
		
		double[] p1 = around.elementAt(i)[0],
		    c = around.elementAt(i)[1],
		    p2 = around.elementAt((i+1)%
							around.size())[0];
		
		double[] v1 = {p1[0] - c[0], p1[1] - c[1]},
		    v2 = {p2[0] - c[0], p2[1] - c[1]};
		
		// Inside this loop, m names a local double array that hides the molecule field.
		double r = getRadii()[ aroundIndeces.get(i) ],
		    m[] = {p1[1] - p2[1], p2[0] - p1[0]},
		    // at is the area between the circle and the linear
		    // cross section
		    at = Math.sqrt((p1[0] - p2[0])*(p1[0] - p2[0]) +
				   (p1[1] - p2[1])*(p1[1] - p2[1])) *
		    Math.sqrt(m[0]*m[0] + m[1]*m[1]) /2,
		    // alpha is the angle
		    alpha = getAngle(v1[0], v1[1], v2[0], v2[1]),
		    // ac is the circle segment
		    ac = r*r*Math.PI *
		    getAngle(v1[0], v1[1], v2[0], v2[1]) / (2*Math.PI);
		
		boolean concave = alpha > Math.PI;
		if(!concave)
		    at = -at;
		
		area += ac + at;

		// area as trapézes
		double atr = (yMax-Math.max(p1[1], p2[1]))*Math.abs(p1[0]-p2[0]) +
		    Math.abs((p1[0] - p2[0])*(p1[1] - p2[1]))/2;
		if(m[1] < 0)
		    atr = -atr;
		
		area += atr;
	    }
	}

	// searching the containing circle.

	int maxI = -1, maxJ = -1;
	double maxD = 0;
	double[] origo = {0,0};

	// Among band atoms, the pair with the largest span ri + rj + centre distance, counted only
	// when the first lies west of the second, seeds the circle; origo's x starts midway between
	// the pair's outer x extremes.
	for(int i = surroundingAtoms.nextSetBit(0);
	    i >= 0;
	    i = surroundingAtoms.nextSetBit(i+1)){
	    double[] pi =
		{m.getAtom(i).getX(),
		 m.getAtom(i).getY()};
	    for(int j = surroundingAtoms.nextSetBit(i+1);
		j >= 0;
		j = surroundingAtoms.nextSetBit(j+1)){
		double[] pj =
		    {m.getAtom(j).getX(),
		     m.getAtom(j).getY()};
		double d0 = Math.sqrt(d2(pi, pj));
		double d = radii[i]+radii[j]+d0;
		if(d > maxD &&
		   pi[0] < pj[0]){
		    maxI = i;
		    maxJ = j;

		    origo[0] = (pi[0]-radii[maxI] + (pj[0]+radii[maxJ]))/2;
		    // origo's y is set only when the first atom also lies south of the second.
		    if(pi[1] < pj[1])
			origo[1] = (pi[1]-radii[maxI] + (pj[1]+radii[maxJ]))/2;
		    maxD = d;
		}
	    }

	    // This refinement sits inside the loop over i, so it runs again from the widest pair found
	    // so far after each atom.
	    IntVector iv = new IntVector();
	    iv.add(maxI);
	    iv.add(maxJ);
	    // The starting radius is half the widest span; e.g. radii 1 and 1 with centres 4 apart
	    // give 6/2 = 3.
	    radius = maxD/2;
	    int n;
	    // Each pass finds the band atom reaching furthest beyond radius + 1e-6 from origo, adds it
	    // to iv if new, and with three or more circles takes calculateBestCircle's result; a null
	    // result keeps the previous circle. The loop stops once a pass adds nothing.
	    do {
		double maxR = radius+1e-6;
		n = iv.size();

		int maxL = -1;
		for(int ii = surroundingAtoms.nextSetBit(0);
		    ii >= 0;
		    ii = surroundingAtoms.nextSetBit(ii+1)){
		    double[] p =
			{m.getAtom(ii).getX(),
			 m.getAtom(ii).getY()};
		    double d = Math.sqrt(d2(p,origo))+radii[ii];
		    if(d > maxR){
			maxL = ii;
			maxR = d;
		    }
		}
		if(maxL >= 0){
		    
		    boolean contains = false;
		    for(int ii = 0; ii < iv.size(); ii++){
			contains = iv.get(ii) == maxL;
			if(contains)
			    break;
		    }
		    if(!contains)
			iv.add(maxL);
		    
		    double[] circle = null;
		    int[] idx = iv.toArray();
		    if(idx.length > 2)
			circle = calculateBestCircle(idx);
		    if(circle != null){
			origo[0] = circle[0];
			origo[1] = circle[1];
			radius = circle[2];
		    }
		}
	    } while(iv.size() > n);
	}

	// The area returned is the one ProjectionArea reports for the current coordinates of m, while
	// radius keeps the value found above.
	ProjectionArea pa = new ProjectionArea(m);
	double areaNew = pa.getArea();
	area = areaNew;
	return area;
    }

    // distances (in square length units) between two atoms.
    private double d2(int i, int j){
	// Squared centre distance of atoms i and j in the XY plane; callers take the square root where
	// they need a length.
	double xi = m.getAtom(i).getX(),
	    yi = m.getAtom(i).getY(),
	    xj = m.getAtom(j).getX(),
	    yj = m.getAtom(j).getY();

	return (xi-xj)*(xi-xj)+(yi-yj)*(yi-yj);
    }

    /**
     * Sums over the shared leading coordinates only, so a circle {x, y, r} compared with a point
     * {x, y} uses just x and y.
     */
    private double d2(double[] p1, double[] p2){
	double l2 = 0;
	for(int i = 0; i < Math.min(p1.length, p2.length); i++){
	    double d = p2[i] - p1[i];
	    l2 += d*d;
	}
	return l2;
    }

    /** big job: returns a best (min area) circle from a tentative vector
     * of circle indeces */
    private double[] calculateBestCircle(int[] idx){
	// Tries every triple of circles in idx (e.g. 10 triples for five circles) and keeps the
	// smallest solution that covers every circle in idx within 1e-6; returns null if no triple
	// qualifies.
	double[] circle = null;
	double[] bestCircle = null;
	int[] bestIdx = new int[3];
	double rMin = Double.POSITIVE_INFINITY;

	for(int i = 0; i < idx.length; i++){
	    for(int j = i+1; j < idx.length; j++){
		for(int k = j+1; k < idx.length; k++){
		    // three circles-one circle
		    try {
			circle = calculateCircle(idx[i], idx[j], idx[k]);
		    } catch(Exception e){
			// An exception from calculateCircle ends the whole search and returns the circle from
			// the previous triple, or null on the first triple.
			return circle;
		    }
		    // r is the tolerance-widened radius used only in the covering test; rMin compares raw
		    // radii.
		    double r = circle[2]+1e-6;
		    if(circle[2] < rMin){
			// the new circle is smaller, let's test it
			boolean circleOK = true;
			for(int l = 0; l < idx.length; l++){
			    double[] p =
				{m.getAtom(idx[l]).getX(),
				 m.getAtom(idx[l]).getY()};
			    if(Math.sqrt(d2(circle, p))+radii[idx[l]] > r){
				circleOK = false;
				break;
			    }
			}
			if(circleOK){
			    bestIdx[0] = idx[i];
			    bestIdx[1] = idx[j];
			    bestIdx[2] = idx[k];
			    bestCircle = circle;
			    rMin = circle[2];
			}
		    }
		}
	    }
	}
	return bestCircle;
    }

    /** Calculates the cross sections of two circles in the XY plane.
     * Returns <code>null</code> if there are no cross sections. */
    private double[][] calculateCrossSections(int i, int j){
	double r1 = radii[i], r2 = radii[j];
	double x1 = m.getAtom(i).getX(),
	    x2 = m.getAtom(j).getX(),
	    y1 = m.getAtom(i).getY(),
	    y2 = m.getAtom(j).getY();
	
	double[] dVec = {x2-x1, y2-y1};
	double d2 = dVec[0]*dVec[0]+dVec[1]*dVec[1];
	
	double d = Math.sqrt(d2);
	// Centres closer than small are treated as coincident and yield no crossing.
	if(d < small)
	    return null;
	// sc is the fraction of the centre distance from atom i to the chord midpoint, (d² + r1² -
	// r2²)/(2d²), and res is half the chord; e.g. radii 1 and 1 with centres (0,0) and (1,0) give
	// sc = 0.5, res² = 0.75 and points (0.5, ±0.866).
	double sc = .5+(r1*r1-r2*r2)/(2*d2);
	double res2 = r1*r1-sc*sc*d2;
	// A negative res² means the circles are apart or one lies inside the other.
	if(res2 < 0)
	    return null; // no crossing for that
	
	double res = Math.sqrt(res2);

	// Unit normal to the centre line, which places the two points on either side of it.
	double[] perpU = {-dVec[1]/d, dVec[0]/d};
	
	// Exactly zero gives the single touching point.
	if(res == 0){
	    double[][] cs = {{x1+dVec[0]*sc, y1+dVec[1]*sc}};
	    return cs;
	} else {
	    double[][] cs = {
		{x1+dVec[0]*sc+res*perpU[0],
		 y1+dVec[1]*sc+res*perpU[1]},
		{x1+dVec[0]*sc-res*perpU[0],
		 y1+dVec[1]*sc-res*perpU[1]}
	    };
	    return cs;
	}
    }

    /** function solving the containing circle problem. */
    private double[] calculateCircle(int i1, int i2, int i3){
	// Finds a circle that encloses and touches three atom circles. All three are shrunk by the
	// smallest radius so the first becomes a point; inversion around that point turns the wanted
	// circle into a line touching the other two images; the touching points are inverted back; and
	// the circle through them is widened again by r1.
	double r1 = radii[i1],
	    r2 = radii[i2],
	    r3 = radii[i3];
	// Swaps until r1 <= r2 <= r3, keeping each index with its radius; e.g. radii 3,2,1 become
	// 1,2,3 after two passes.
	while(!(r1 <= r2 && r2 <= r3)){
	    if(r1 > r2){
		double rr = r1; int ii = i1; r1 = r2; i1 = i2; r2 = rr; i2 = ii;
	    }
	    if(r2 > r3){
		double rr = r3; int ii = i3; r3 = r2; i3 = i2; r2 = rr; i2 = ii;
	    }
	}
	r2 -= r1;
	r3 -= r1;

	double x1 = m.getAtom(i1).getX(),
	    y1 = m.getAtom(i1).getY(),
	    x2 = m.getAtom(i2).getX(),
	    y2 = m.getAtom(i2).getY(),
	    x3 = m.getAtom(i3).getX(),
	    y3 = m.getAtom(i3).getY();

	// inversion centre
	double rinv2 = d2(i1, i2);

	// The inversion radius squared is the squared distance to the second centre.
	double d12 = Math.sqrt(rinv2),
	    d13 = Math.sqrt(d2(i1, i3));
	
	double[] u12 = {(x2-x1)/d12, (y2-y1)/d12},
	    u13 = {(x3-x1)/d13, (y3-y1)/d13};

	// The two points of circle 3 on the line through point 1 and centre 3 invert to opposite ends
	// of a diameter of its image, so their midpoint and half their distance give the image's
	// centre and radius.
	double[] cPlus = {x3+u13[0]*r3, y3+u13[1]*r3},
	    cMinus = {x3-u13[0]*r3, y3-u13[1]*r3};
	double[] c3Plus = cInvert(x1, y1, rinv2, cPlus[0], cPlus[1]),
	    c3Minus = cInvert(x1, y1, rinv2, cMinus[0], cMinus[1]);
	// radius and centre of inverterd circle
	double ri3 = Math.sqrt(d2(c3Plus, c3Minus))/2;
	double[] c3 = {(c3Plus[0]+c3Minus[0])/2,
		       (c3Plus[1]+c3Minus[1])/2};
	
	// cPlus and cMinus are reused in the same way for circle 2.
	cPlus[0] = x2+u12[0]*r2;
	cPlus[1] = y2+u12[1]*r2;
	cMinus[0] = x2-u12[0]*r2;
	cMinus[1] = y2-u12[1]*r2;

	double[] c2Plus = cInvert(x1, y1, rinv2, cPlus[0], cPlus[1]),
	    c2Minus = cInvert(x1, y1, rinv2, cMinus[0], cMinus[1]);
	double ri2 = Math.sqrt(d2(c2Plus, c2Minus))/2;
	// radius and centre of inverterd circle
	double[] c2 = {(c2Plus[0]+c2Minus[0])/2,
		       (c2Plus[1]+c2Minus[1])/2};

	double[] t2, t3, pi2, pi3;
	// Makes the circle 3 image the larger one, swapping centres, radii and indices together.
	if(ri3 < ri2){
	    double rr = r3; int ii = i3; r3 = r2; i3 = i2; r2 = rr; i2 = ii;
	    double[] cc = c3; c3 = c2; c2 = cc;
	    rr = ri3; ri3 = ri2; ri2 = rr;
	}

	// Reducing the larger image radius by the smaller turns the common touching line into a
	// tangent from point c2 to a circle of radius ri3 around c3.
	ri3 -= ri2;
	if(ri3 > 0){ // there is an extension needed
	    // the three circle problems

	    double d = Math.sqrt(d2(c3, c2)),
		l = Math.sqrt(d*d-ri3*ri3),
		m = ri3*l*d/(d*d),
		a = l*m/ri3;
	    // l is the tangent length, m is the touching point's distance from the centre line (a
	    // local double hiding the molecule field), and a = l²/d is its foot's distance from c2;
	    // aVec runs along c2→c3 with length a, and mVec is perpendicular with length m.
	    double[] aVec = {(c3[0]-c2[0])*a/d, (c3[1]-c2[1])*a/d};
	    double[] mVec = {-aVec[1]*m/a, aVec[0]*m/a};
	    double[] pp = {c2[0]+aVec[0], c2[1]+aVec[1]};
	    
	    // pi3 and pp are the same array, so the updates to pp below also move pi3.
	    pi3 = pp;
	    // mVec is turned to the side of the foot point that faces point 1, which picks one of the
	    // two tangents.
	    if((pi3[0]-x1)*mVec[0]+
	       (pi3[1]-y1)*mVec[1]>0){
		mVec[0] *= -1;
		mVec[1] *= -1;
	    }
	    pp[0] += mVec[0];
	    pp[1] += mVec[1];
	    
	    // sv runs from c3 to the touching point, rescaled to length ri2; shifting both c2 and the
	    // touching point by it moves the tangent outward by ri2, onto both image circles.
	    double[] sv =
		{(pp[0]-c3[0])*ri2/ri3,
		 (pp[1]-c3[1])*ri2/ri3};
	    pi3[0] = pp[0]+sv[0];
	    pi3[1] = pp[1]+sv[1];

	    pi2 = new double[2];
	    pi2[0] = c2[0]+sv[0];
	    pi2[1] = c2[1]+sv[1];
	} else {
	    // With equal image radii, the centres themselves are passed on.
	    pi2 = c2;
	    pi3 = c3;
	}

	// Inverting back maps these points onto the shrunk solution, whose circle also passes through
	// centre 1.
	t2 = cInvert(x1, y1, rinv2, pi2[0], pi2[1]);
	t3 = cInvert(x1, y1, rinv2, pi3[0], pi3[1]);
	double[] t1 = {x1, y1}; // inverted centre

	double[] circle = calculateCircle(t1,t2,t3);
	// Undoes the initial shrink by r1.
	circle[2] += r1;
	
	return circle;
    }

    /** circle through three points */
    private double[] calculateCircle(double[] p1, double[] p2, double[] p3){
	// Intersects the perpendicular bisectors of p1p2 and p1p3; e.g. p1=(0,0), p2=(2,0), p3=(0,2)
	// give x = -4/-4 = 1, y = 1 from the second bisector, and r = √2. Collinear points make the
	// denominator zero.
	double x1 = (p1[0]+p2[0])/2,
	    y1 = (p1[1]+p2[1])/2;
	double x2 = (p1[0]+p3[0])/2,
	    y2 = (p1[1]+p3[1])/2;
	double dx1 = p1[1]-p2[1],
	    dy1 = p2[0]-p1[0],
	    dx2 = p1[1]-p3[1],
	    dy2 = p3[0]-p1[0];
	double x = (dx1*dx2*(y2-y1)+x1*dx2*dy1-x2*dx1*dy2)/(dx2*dy1-dx1*dy2);
	double y;
	// y is taken from the bisector with the larger dx, so the division is not by a near-zero
	// value.
	if(dx1*dx1 > dx2*dx2)
	    y = y1+(x-x1)/dx1*dy1;
	else
	    y = y2+(x-x2)/dx2*dy2;
	double[] c = {x, y};
	double r = Math.sqrt(d2(c, p1));
	// circle has three elements: x, y, r.
	double[] circle = {x, y, r};
	return circle;
    }

    /** inversion at (c1, c2) centre with ri2 squared radius */
    private double[] cInvert(double c1, double c2, double ri2, double x, double y){
	// Moves a point at distance L from the centre to distance ri2/L along the same ray; e.g.
	// centre (0,0) and ri2 = 4 send (1,0) to (4,0). A point at the centre divides by zero.
	double[] v = {x-c1, y-c2};
	double l2 = v[0]*v[0]+v[1]*v[1];
	v[0] = c1+v[0]*ri2/l2;
	v[1] = c2+v[1]*ri2/l2;
	return v;
    }

    /** runs a projection rotation/minimisation, sets minimal and
     * maximal areas and projections */
    public void run(){

        // Each call recentres and rotates m again and leaves it in the rotated frame; valid is set
        // below, so the getters call run at most once per setM or setRadii.
        originalArea = calculateArea();

 	// The stored original area is ProjectionArea's value; calculateArea runs first for the radius
 	// it leaves.
 	ProjectionArea pa = new ProjectionArea(m);
	originalArea = pa.getArea();
	origRadius = radius;

	// weighted centre
	double cx = 0, cy = 0, cz = 0;
	double sumWeight = 0;
	// Centre weighted by r², so larger discs pull harder; the molecule is then shifted so that
	// this centre is at the origin.
	for(int i = 0; i < m.getAtomCount(); i++){
	    double weight = getRadii()[i]*getRadii()[i];
	    cx += m.getAtom(i).getX()*weight;
	    cy += m.getAtom(i).getY()*weight;
	    cz += m.getAtom(i).getZ()*weight;
	    sumWeight += weight;
	}
	cx /= sumWeight;
	cy /= sumWeight;
	cz /= sumWeight;
	for(int i = 0; i < m.getAtomCount(); i++){
	    m.getAtom(i).setX(m.getAtom(i).getX()-cx);
	    m.getAtom(i).setY(m.getAtom(i).getY()-cy);
	    m.getAtom(i).setZ(m.getAtom(i).getZ()-cz);
	}

	/* rotate the molecule around the three axis */
	BitSet matrixType = new BitSet();
	matrixType.set(2);
	matrixType.set(1);
	JLinAlg.Matrix s = new JLinAlg.Matrix(3,3,matrixType);
	for(int i = 0; i < m.getAtomCount(); i++){
	    double weight = getRadii()[i]*getRadii()[i];
	    double x = m.getAtom(i).getX()*weight;
	    double y = m.getAtom(i).getY()*weight;
	    double z = m.getAtom(i).getZ()*weight;
	    // Only the lower triangle is accumulated, from coordinates each multiplied by r².
	    s.setElement(0,0,s.getElement(0,0)+x*x);
	    s.setElement(1,0,s.getElement(1,0)+y*x);
	    s.setElement(1,1,s.getElement(1,1)+y*y);
	    s.setElement(2,0,s.getElement(2,0)+z*x);
	    s.setElement(2,1,s.getElement(2,1)+z*y);
	    s.setElement(2,2,s.getElement(2,2)+z*z);
	}

	s.diagonalize(0,0);

	for(int i = 0; i < m.getAtomCount(); i++){
	    double[] xyz = new double[3];
	    xyz[0] = m.getAtom(i).getX();
	    xyz[1] = m.getAtom(i).getY();
	    xyz[2] = m.getAtom(i).getZ();
	    // Each atom is replaced by s.aREV times its coordinates, as left by diagonalize.
	    double[] trxyz = JLinAlg.mVMultiply(s.aREV, xyz);
	    m.getAtom(i).setX(trxyz[0]);
	    m.getAtom(i).setY(trxyz[1]);
	    m.getAtom(i).setZ(trxyz[2]);
	}

	boolean minimal = isMinimalMode();
	valid = true;
	// setMinimalMode permutes axes only when the mode changes, so this call leaves m alone if the
	// mode was already true; the minimal projection is the XY view of the rotated frame.
	setMinimalMode(true);
	minimalArea = calculateArea();
	minimalProjection = m.cloneMolecule();
	pa.setM(minimalProjection);
	minimalArea = pa.getArea();
	minimalRadius = radius;
	
	// Switching to false cycles the axes (x,y,z) to (y,z,x), which gives a different XY view for
	// the maximal projection.
	setMinimalMode(false);
	maximalArea = calculateArea();
	
	maximalProjection = m.cloneMolecule();
	maximalRadius = radius;
	pa.setM(maximalProjection);
	maximalArea = pa.getArea();
	
	// Restoring the caller's mode permutes back if needed, so m ends in the frame that matches
	// minimalMode.
	setMinimalMode(minimal);
    }

    /** Returns the molecule. */
    public Molecule getM(){
	return m;
    }

    /** Sets the molecule. Throws <code>UnsupportedOperationException</code>
     * if contains more than one fragments. */
    public void setM(Molecule m){
	// A multi-fragment molecule is rejected before any state changes; the stored molecule is what
	// m.cloneMolecule() returns, and radii is reset so that getRadii refills it for the new atoms.
	if(m.getFragCount(1) > 1)
	    throw
		new UnsupportedOperationException("Molecule contains "+
						  "multiple fragments "+
						  "in MoleculeProjector.");
	this.m = m.cloneMolecule();
	valid = false;
	radii = null;
    }

    /** Is it minimal or maximal projection? */
    public boolean isMinimalMode(){
	return minimalMode;
    }

    /** Sets the minimal mode. */
    public void setMinimalMode(boolean minimalMode){
	// The two permutations are inverses, so toggling twice returns every atom to its earlier
	// coordinates.
	if(minimalMode != this.minimalMode){
	    this.minimalMode = minimalMode;
	    if(minimalMode){
		for(int i = 0; i < m.getAtomCount(); i++){
		    double[] xyz = new double[3]; // x, y, z
		    xyz[0] = m.getAtom(i).getX();
		    xyz[1] = m.getAtom(i).getY();
		    xyz[2] = m.getAtom(i).getZ();
		    // xyz -> zxy;
		    m.getAtom(i).setX(xyz[2]);
		    m.getAtom(i).setY(xyz[0]);
		    m.getAtom(i).setZ(xyz[1]);
		}
	    } else {
		for(int i = 0; i < m.getAtomCount(); i++){
		    double[] xyz = new double[3]; // x, y, z
		    xyz[0] = m.getAtom(i).getX();
		    xyz[1] = m.getAtom(i).getY();
		    xyz[2] = m.getAtom(i).getZ();
		    // xyz -> yzx
		    m.getAtom(i).setX(xyz[1]);
		    m.getAtom(i).setY(xyz[2]);
		    m.getAtom(i).setZ(xyz[0]);
		}
	    }
	}
    }

    /** Returns the minimal projection area, run if necessary. */
    public double getMinimalArea(){
	// Calling run moves m; later getters return stored values until setM or setRadii clears valid.
	if(!isValid())
	    run();
	return minimalArea;
    }

    /** Returns the maximal projection area, run if necessary. */
    public double getMaximalArea(){
	if(!isValid())
	    run();
	return maximalArea;
    }

    /** Returns the projection area in the original orientation, run if necessary. */
    public double getArea(){
        if(!isValid())
            run();
        return originalArea;
    }


    /** Returns the minimal containing circle radius, run if necessary. */
    public double getMinimalRadius(){
	// Runs through getMinimalArea, which calls run.
	if(!isValid())
	    getMinimalArea();
	return minimalRadius;
    }

    /** Returns the maximal containing circle radius, run if
	necessary. */
    public double getMaximalRadius(){
	if(!isValid())
	    getMaximalArea();
	return maximalRadius;
    }

    /** Returns the containing circle radius in the original orientation,
	run if necessary. */
    public double getRadius(){
	       if(!isValid())
	    run();
	       return origRadius;
    }


    /** Returns if the current molecule and configs are valid. */
    public boolean isValid(){
	return valid;
    }

    /** Gets the atom radii, if <code>null</code> and m is known, will
     * be filled by default van der Waals radii. */
    public double[] getRadii(){
	// Filled lazily with van der Waals radii by atomic number, and the array itself is returned,
	// so a caller's edits change later results without clearing valid.
	if(m == null) return null;
	if(radii == null){
	    radii = new double[m.getAtomCount()];
	    for(int i = 0; i < radii.length; i++)
		radii[i] = PeriodicSystem.getVanDerWaalsRadius(m.getAtom(i).getAtno());
	}
	return radii;
    }

    /** Sets the atom radii, *! it sets the reference not the copy ! */
    public void setRadii(double[] radii){
	// The array needs one entry per atom, since calculateArea indexes it by atom.
	this.valid = false;
	this.radii = radii;
    }

    /**
     * Scales in place, so an array given to setRadii changes too; e.g. 2.0 with sc 1.1 becomes
     * 2.2.
     */
    public void scaleRadii(double sc){
	radii = getRadii();
	valid = false;
	for(int i = 0; i < radii.length; i++)
	    radii[i] *= sc;
    }

    /** A very small length for numerical issues. */
    public double getSmall(){
	return small;
    }

    /**
     * Only calculateCrossSections reads it, as the centre distance below which two circles have no
     * crossing; setting it does not clear valid.
     */
    public void setSmall(double small){
	this.small = small;
    }

    private String debugLine = "";

    private void debug(double a){
	debugLine += "\t"+debugPrintout.formatNumber(7, 4, a);
    }

    private void debug(double[] v){
	for(int i = 0; i < v.length; i++)
	    debugLine += "\t"+debugPrintout.formatNumber(7,4,v[i]);
    }

    private void debug(int i){
	debugLine += "\t"+i;
    }

    private void debug(int[] iv){
	for(int j = 0; j < iv.length; j++)
	    debugLine += "\t"+iv[j];
    }

    private void debug(String s){
	debugLine += s;
    }

    private void printDebug(){
	System.err.println(debugLine);
	debugLine = "";
    }

    private double degree(double rad){
	return rad/Math.PI*180;
    }

    /**
     * Each argument is a file name, or - for standard input. Every molecule read is written as SD
     * three times: the working copy before run, then the minimal and the maximal projection with
     * projectionarea and projectionradius properties. One projector is reused, and setM replaces
     * its molecule for each input.
     */
    public static void main(String[] args){
	String usage = "Usage:\n\t... MoleculeProjector [-h] filename(s)\n\n"+
	    "Parameters:\n"+
	    "\t-h: This help\n";
	boolean useGui = false;
	
	String inputName;

	MoleculeProjector mp = new MoleculeProjector(); // empty constructor
	ProjectionArea pa = null;

	// With no arguments, only the usage text is printed.
	if(args.length == 0)
	    System.err.println(usage);

	for(int i = 0; i < args.length; i++){

	    inputName = args[i];
	    
	    // help
	    if(inputName.equals("-h")){
		// -h exits at once, even after earlier files have been processed.
		System.err.println(usage);
		System.exit(0);
	    }

	    try {
		System.err.println("Reading file: "+inputName);
		
		MolImporter mi = null;
		if(!inputName.equals("-"))
		    mi = new MolImporter(inputName);
		else // stdin
		    mi = new MolImporter(System.in);
		Molecule m = null;
		    
		int counter = 0;
		while( (m = mi.read()) != null){
                    long time = System.currentTimeMillis();
		    counter++;
		    System.err.println("Processing molecule #"+
				       counter+" of "+inputName);

		    // MoleculeProjector
		    try {
			// A multi-fragment molecule makes setM throw; it is reported and skipped.
			mp.setM(m);
			pa = new ProjectionArea(m);
		    } catch(Exception e){
			e.printStackTrace();
			continue; // skip it!
		    }
		    pa.getArea();
		    String areaString = null, radiusString = null;
		    // SD output per molecule: the working copy, then the minimal and maximal projections.
		    // Each projection carries its area and radius as properties.
		    System.out.print(MolExporter.exportToFormat(mp.getM(), "sdf"));

		    // run is called directly, so the getters below return stored values without running
		    // again.
		    mp.run();
                    System.err.println("Original orientation, XY projection:");
		    String label;
		    label =
			"Area: "+
			debugPrintout.formatNumber(8, 2, mp.getArea())+
			" Angstrom^2";
		    System.err.println(label);
		    label = "Radius: "+debugPrintout.formatNumber(8, 2, mp.getRadius())+
			" Angstrom";
		    System.err.println(label);
		    areaString =
			debugPrintout.formatNumber(8, 2, mp.getMinimalArea());
		    mp.getMinimalProjection().setProperty("projectionarea",
					  areaString);
		    radiusString =
			debugPrintout.formatNumber(8,2,mp.getMinimalRadius());
		    mp.getMinimalProjection().setProperty("projectionradius",
					  radiusString);
		    System.err.println("Minimal projection:");
		    label =
                        "Area: "+
                        debugPrintout.formatNumber(8, 2, mp.getMinimalArea())+
			" Angstrom^2";
		    System.err.println(label);
		    label = "Radius: "+debugPrintout.formatNumber(8, 2, mp.getMinimalRadius())+
			" Angstrom";
		    System.err.println(label);
			
		    System.out.print(MolExporter.exportToFormat(mp.getMinimalProjection(), "sdf"));
		    
		    areaString = debugPrintout.formatNumber(8, 2, mp.getMaximalArea());
		    mp.getMaximalProjection().setProperty("projectionarea",
					  areaString);
		    radiusString =
			debugPrintout.formatNumber(8,2,mp.getMaximalRadius());
		    mp.getMaximalProjection().setProperty("projectionradius",
					  radiusString);
		    System.err.println("Maximal projection:");
		    label =
                        "Area: "+
                        debugPrintout.formatNumber(8, 2, mp.getMaximalArea())+
			" Angstrom^2";
		    System.err.println(label);
		    label = "Radius: "+debugPrintout.formatNumber(8, 2, mp.getMaximalRadius())+
			" Angstrom";
		    System.err.println(label);
		    
		    System.out.print(MolExporter.exportToFormat(mp.getMaximalProjection(), "sdf"));

		    long elapsed = System.currentTimeMillis()-time;
		    System.err.println("Elapsed time (ms): "+elapsed);
		}
	    } catch(MolFormatException e){
		// A format or I/O error ends only the current file; the loop goes on to the next argument.
		e.printStackTrace();
	    } catch(IOException e){
		e.printStackTrace();
	    }
	}
    }

    /** Returns the minimal projection. */
    public Molecule getMinimalProjection(){
	// Returns the clone taken in run; main sets properties directly on it.
	if(!isValid())
	    getMinimalArea();
	return minimalProjection;
    }

    /** Returns the maximal projection. */
    public Molecule getMaximalProjection(){
	if(!isValid())
	    getMaximalArea();
	return maximalProjection;
    }
}
