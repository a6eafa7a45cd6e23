package beldetia.calculations.clean;
import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import com.beldetia.search.sss.SssSearchOptions;
import com.beldetia.search.sss.SubstructureSearch;
import java.util.BitSet;

/**
 * <p>Functions for calculating two dimensional molecular structures.</p>
 */

public class Clean2D implements StereoConstants {

    private static int debugLevel=0; // default: no debugging messages

    private static boolean matchTarget(Molecule m, Molecule target, BitSet cb, BitSet clc, int Debug){
	if(Debug>8) System.err.println("Match target start ");
	int[] map = null;
	int clcl = clc==null?0:clc.cardinality();
	int ac = m.getAtomCount();

	// we don't check atom, bond type or charge matching
    	SssSearchOptions options = new SssSearchOptions.Builder().atomTypeMatching(false).bondTypeMatching(false).chargeMatching(false).build();
	SubstructureSearch sss = new SubstructureSearch(options);
	sss.setQuery(m);
	sss.setTarget(target);
	int[] mapWithCT = null;
	// The first hit that passes both the cis-trans check and the perimeter ligand count wins.
	// Otherwise the last hit that passed only the cis-trans check is used. The method returns
	// false only when no hit passes cisTransMatch.
	while ( sss.hasNextHit() )
	{
	    if(Debug>8) System.err.println("Try  match ");
	    map = sss.nextHit();
	    if (cisTransMatch(m, target, map, cb)){
		// The hit is copied because the perimeter test may reject it and a later hit may be
		// rejected by cisTransMatch.
		mapWithCT = mapWithCT==null?new int[ac]:mapWithCT; // create an array to be returned 
		System.arraycopy(map, 0, mapWithCT, 0, ac);
		if(clcl==0 || ligandConnectionsAtPerimeter(target, map, clc)==clcl){
		    if(Debug>7) System.err.println("Match target found");
		    setCoordinates(m, target, map);
		    return true;
		}
	    }
	}
	if(mapWithCT != null){ // matched with cis-trans but number of ligands at perimeter is not correct
	    setCoordinates(m, target, mapWithCT);
	    return true;
	}
	if(Debug>8) System.err.println("Match target not found");
	return false;

    }
    private static void setCoordinates(Molecule query, Molecule target, int[] map){
	int ac = query.getAtomCount();
	for(int i=0; i<ac; i++){
	    MolAtom qa = query.getAtom(i);
	    MolAtom ta = target.getAtom(map[i]);	
	    qa.setLocation(ta.getLocation());
	}
    }
    private static boolean cisTransMatch(MoleculeGraph query, MoleculeGraph target, int[] map, BitSet cb){
    
	// This aromatizes the query in place before the bond types are read.
	query.aromatize();
	BondTable btab_t = target.getBondTable();
	int bc = query.getBondCount();
	int id[] = new int[4];
	for(int i=0; i<bc; i++){
	    MolBond b = query.getBond(i);
	    id[1] = query.indexOf(b.getAtom1());
	    id[2] = query.indexOf(b.getAtom2());
	    if(b.getType()==2){

		int f = b.getFlags() & 0xc0;
		if(f != 0){
		
		    id[0] = query.indexOf(b.getCTAtom1());
		    id[3] = query.indexOf(b.getCTAtom4());
		
		    double c[][] = new double[4][2];
		    for(int j=0; j<4; j++){
			MolAtom a = target.getAtom(map[id[j]]);
			c[j][0] = a.getX();
			c[j][1] = a.getY();
		    }
		    int stereo = getStereo2(c[0], c[1], c[2], c[3]);
		    if(f != stereo) return false;
		}
	    }
	    // Every bond set in cb must not cross another target bond and must come out with stereo
	    // 128, the value setupRingCisTransInfo records into cb_f. cb must not be null.
	    if(cb.get(i)){
		int t_bidx = btab_t.getBondIndex(map[id[1]], map[id[2]]);
		if(bondCross(target.getBond(t_bidx), target)) return false;
	    
		id[0] = query.indexOf(b.getCTAtom1());
		id[3] = query.indexOf(b.getCTAtom4());
		double c[][] = new double[4][2];
		for(int j=0; j<4; j++){
		    MolAtom a = target.getAtom(map[id[j]]);
		    c[j][0] = a.getX();
		    c[j][1] = a.getY();
		}
	    
		int stereo = getStereo2(c[0], c[1], c[2], c[3]);
		if(stereo != 128) return false;
	    }
	}
	return true;
    }

    private static int ligandConnectionsAtPerimeter(Molecule m, int[] map, BitSet clc) {
	BitSet envelope = buildEnvelopePolygonIndexes(m);
	int n=0;
	// Counts the clc atoms whose mapped target atom lies on the envelope.
	for(int i=clc.nextSetBit(0); i>=0; i=clc.nextSetBit(i+1)){
	    if(envelope.get(map[i])) n++;
	}
	return n;
    }

    private static BitSet buildEnvelopePolygonIndexes(Molecule m){
	int ac = m.getAtomCount();
	BitSet p = new BitSet(ac);
	// find left most atom
	double minX = Double.MAX_VALUE;
	int minIdx = 0;
	MolAtom a;
	for(int i=0; i<ac; i++){
	    a = m.getAtom(i);
	    if(a.getX()<minX){
		minX = a.getX();
		minIdx = i;
	    }
	}
	// The leftmost atom is the start of the perimeter walk. The walk stops as soon as it reaches
	// an atom already in p.
	p.set(minIdx);
	MolAtom ref = m.getAtom(minIdx);
	int l = ref.getBondCount();
	// find smallest y-coord ligand
	double minY = Double.MAX_VALUE;
	MolAtom center = null;
	for(int i=0; i<l; i++){
	    a = ref.getLigand(i);
	    if(a.getY()<minY){
		minY = a.getY();
		center = a;
	    }
	}
	int nextIdx = -1;
	do {
	    MolAtom next = ligandWithSmallestAngle(center, ref);
	    nextIdx = m.indexOf(next);
	    int centerIdx = m.indexOf(center);
	    p.set(centerIdx);
	    ref = center;
	    center = next;
	} while(!p.get(nextIdx));
	return p;
    }
    private static MolAtom ligandWithSmallestAngle(MolAtom c, MolAtom ref){
	int l = c.getBondCount();
	DPoint3 center = c.getLocation();
	double refAngle = center.angle2D(ref.getX(), ref.getY());
	double minAngle = Double.MAX_VALUE;
	MolAtom a, ret=null;
	for(int i=0; i<l; i++){
	    a = c.getLigand(i);
	    // Returns null when ref is the only ligand of c.
	    if(a!=ref){
		double phy = center.angle2D(a.getX(), a.getY())-refAngle;
		if(phy<minAngle){
		    minAngle = phy;
		    ret = a;
		}
	    }
	}
	return ret;
    }

    private static void connectToFixedSystem(double[] c, MoleculeGraph m, BitSet ringA, BitSet fixedRingAtoms){
	if(debugLevel>4) System.err.println("connect to system ");
	if(debugLevel>4) System.err.println("ring atoms "+ringA+" fixed atoms "+fixedRingAtoms+" coordintates "+c.length);
	BitSet cs = (BitSet)ringA.clone();
	cs.and(fixedRingAtoms);
	int cn = cs.cardinality();
	// One shared atom means a spiro junction. Otherwise only the first two shared atoms are used
	// as the fused bond.
	if(cn == 1){ // spiro
	    int idx = cs.nextSetBit(0);
	    attachAsSpiro(idx, c, ringA, m);
	}
	else{ // the rings are connected with a bond
	    int idx1 = cs.nextSetBit(0);
	    int idx2 = cs.nextSetBit(idx1+1);
	    if(debugLevel>4) System.err.println(idx1+"-"+idx2+" common atoms");
	    attachWOB(idx1, idx2, c, ringA, fixedRingAtoms, false, m, debugLevel);
	}
	int n=0;
	MolAtom a;
	// c must hold the ring atoms in the set-bit order of ringA, the order in which they are
	// written back here.
	for(int i=ringA.nextSetBit(0); i>=0; i=ringA.nextSetBit(i+1)){
	    a = m.getAtom(i);
	    // The z value 2.0 marks an atom as placed; attachAsSpiro counts only ligands with z equal
	    // to 2.0 when it turns the next ring away from them.
	    a.setXYZ(c[n*2], c[n*2+1], 2.0);
	    n++;
	    fixedRingAtoms.set(i);
	}
    }

    private static boolean attachAsSpiro(int idx, double[] c, BitSet s, MoleculeGraph m){
	CTransform3D T = new CTransform3D();
	MolAtom a = m.getAtom(idx);
	// move the ring to the atom position
	int ref = numberOfSetBitUntil(s, idx);
	T.setTranslation(a.getX() - c[2*ref], a.getY() - c[2*ref+1], 0);
	transform(c, T);
	// find the rotation parameters
	double[] cm = calcCM(c);
	// collect the ligands of the atom, which are not part of this ring
	double[] cml = new double[2];
	int n = 0;
	for(int i = a.getBondCount()-1; i>=0; i--){
	    MolAtom ligand = a.getLigand(i);
	    if(ligand.getZ() == 2.0){
		cml[0] += ligand.getX();
		cml[1] += ligand.getY();
		n++;
	    }
	}
	cml[0] /= n;
	cml[1] /= n;
	// set the parameter of the rotation: rotate ring around the connection
	// atom by pi+x, where x is the angle between the rotation center, the
	// ring CM and the position of the other ligands
	DPoint3 o = a.getLocation();
	// Worked example: if the placed ligands' average lies at angle 0 from o and the ring centre at
	// pi/2, phi is pi/2, which turns the centre to pi, opposite the ligands. If no ligand is
	// placed, n is 0 and cml becomes NaN.
	double phi = o.angle2D(cml[0], cml[1])+Math.PI - o.angle2D(cm[0], cm[1]);
	T.setIdentity();
									
	T.setRotation(0.0, 0.0, 1.0, phi);
	T.setRotationCenter(o);
	transform(c, T);
									
	return true;
    }
 	
    /**
     * Attach a new ring to a fixed system with one bond.
     * The current implementation checks only whether the actual ring is
     * set on the side
     */
    private static boolean attachWOB(int idx1, int idx2, double[] c, BitSet ringA, BitSet fixedA, boolean sameside, MoleculeGraph m, int debugLevel){
	CTransform3D T = new CTransform3D();
	MolAtom a1 = m.getAtom(idx1);
	// move the ring to the atom position
	int ref1 = numberOfSetBitUntil(ringA,idx1);
	T.setTranslation(a1.getX() - c[2*ref1], a1.getY() - c[2*ref1+1], 0);
	transform(c, T);
	DPoint3 o = a1.getLocation();
	// find the rotation parameters
	MolAtom a2 = m.getAtom(idx2);
	int ref2 = numberOfSetBitUntil(ringA,idx2);
	// Turns the ring about idx1 so that its copy of idx2 points the same way as the fixed idx2.
	// Only the direction is matched, not the distance.
	double phi = o.angle2D(a2.getX(), a2.getY()) - o.angle2D(c[2*ref2], c[2*ref2+1]);
	T.setIdentity();
									
	T.setRotation(0.0, 0.0, 1.0, phi);
	T.setRotationCenter(o);
	transform(c, T);
	double[] rco=new double[fixedA.cardinality()*2];
	int n = 0;
	for(int i=fixedA.nextSetBit(0); i>=0; i=fixedA.nextSetBit(i+1)){
	    MolAtom a = m.getAtom(i);
	    rco[n*2] = a.getX();
	    rco[n*2+1] = a.getY();
	    n++;
	}
	double p[] = {c[2*ref1], c[2*ref1+1], c[2*ref2], c[2*ref2+1]};
	boolean cmAway = isCentOfMassAway(p[0], p[1], p[2], p[3], c, rco);
	// The only caller passes sameside false, so the ring is mirrored across the shared bond
	// whenever isCentOfMassAway returns false.
	if(!(sameside ^ cmAway)){ // source says different, target says the same
	    if(debugLevel>4) System.err.println("Setup ring at the other side ");
	    mirrorCoords(p[0], p[1], p[2], p[3], c);
	}
	return true;
    }

    private static double[] singleRingCoordinate(MoleculeGraph m, int[] sr, BitSet cb,
					 BondTable btab,
					 BitSet cb_f, BitSet tb_f, int Debug){
						 
	int l = sr.length;
	boolean aromaticRing = true;
	// The ring cis-trans sets are derived only when the caller passes neither one.
	if(cb_f==null && tb_f==null){
	    cb_f = new BitSet();
	    tb_f = new BitSet();
	    setupRingCisTransInfo(m, sr, btab, l, cb_f, tb_f);
	}
	// Because the ring is cyclic, the pairs (second, third) cover every ring bond once. Any bond
	// not of type 4 makes the ring non-aromatic.
	for(int i=0; i<l; i++){
	    int second = sr[(i+1)%l];
	    int third = sr[(i+2)%l];
	    int b_idx = btab.getBondIndex(second, third);
	    MolBond b = m.getBond(b_idx);
	    if(b.getType()!=4) aromaticRing=false;
	}
	if(Debug>1) System.err.println("\tsingleRingCoordinate ring count "+l+" aromatic "+aromaticRing);
	if(aromaticRing){
	    double c[] = new double[sr.length*2];
	    idealPolygon(c);
	    if(Debug>2) System.err.println("\tIdealpolygon format "+(c!=null));
	    return c;
	}
	else if(l==10){
	    double c[] = new double[2*l]; // 2 coordinates for each atom
	    if(Debug>2) System.err.println("\t RingSize 10 ");
			
	    CTransform3D T = new CTransform3D();
	    initHEXAGON(HEXAGON);	
	    // copy the double hexagon to the polygon representation
	    for(int i=0; i<4; i++){
		c[2*i] = HEXAGON[i].x;
		c[2*i+1] = HEXAGON[i].y;
	    }
	    c[16] = HEXAGON[4].x;
	    c[17] = HEXAGON[4].y;
	    c[18] = HEXAGON[5].x;
	    c[19] = HEXAGON[5].y;
	    // transpose the second ring
	    T.setTranslation(HEXAGON[4].x, 0, 0);
	    transform(HEXAGON, T);
	    for(int i=2; i<6; i++){
		c[2*(i+2)] = HEXAGON[i].x;
		c[2*(i+2)+1] = HEXAGON[i].y;
	    }
	    BitSet cidx = convertBondToAtomIndex(cb, m);
	    boolean success = transformCoordinateAccordingToCisTrans(sr, c, null, null, cb_f, tb_f, cidx, btab, Debug);
	    if(Debug>2) System.err.println("\t ringSize 10  "+success);
	    // If the cis-trans transform fails, the plain polygon is used.
	    if(success) return c;
	}
	else if(l>10){
	    if(isCrownEther(m, sr)){
		double[] c = crownEther(m, sr);
		if(c!=null) return c;
	    }
	    else if((l-10)%2==0){
		// Worked example: l=14 gives x=4, and l=13 at line 346 gives (13-9)/2+2, also 4. A null
		// result falls back to polygon.
		int x = (l-10)/2;
		x += 2;
		double c[] = ringDoubleRowForm(m, sr, x, cb, cb_f, tb_f, btab, Debug);
		if(Debug>2) System.err.println("\tEVEN double row format "+(c!=null?"set":"not successfull"));
		if(c!=null) return c;
	    }
	    else{
		int x = (l-9)/2;
		x += 2;
		double c[] = ringDoubleRowForm(m, sr, x, cb, cb_f, tb_f, btab, Debug);
		if(Debug>2) System.err.println("\tODD double row format "+(c!=null?"set":"not successfull"));
		if(c!=null) return c;
	    }
	}

	return polygon(sr, cb, null, cb_f, tb_f, btab, Debug);
    }
    private static void setupRingCisTransInfo(MoleculeGraph m, int[] sr, BondTable btab, int l, BitSet cb_f, BitSet tb_f){
	for(int i=0; i<l; i++){
	    int first = sr[i];
	    int second = sr[(i+1)%l];
	    int third = sr[(i+2)%l];
	    int fourth = sr[(i+3)%l];
	    int b_idx = btab.getBondIndex(second, third);
	    MolBond b = m.getBond(b_idx);
	    if(b.getType()==2){
		int s = b.getFlags() & 0x1c0;
		if(s == 128 || s == 64){
		    MolAtom a1 = m.getAtom(first);
		    MolAtom a4 = m.getAtom(fourth);
		    // This re-expresses the flag relative to the ring neighbours first and fourth, so that
		    // cb_f and tb_f describe the ring path itself. The results are keyed by bond index.
		    s = b.transformCT(a1, a4, s);
		    if(s == 64){
			tb_f.set(b_idx);
		    }
		    else if(s == 128){
			cb_f.set(b_idx);
		    }
		}
	    }
	}
    }
    private static double[] crownEther(MoleculeGraph m, int[] sr){
	int length = sr.length;
	double[] coords = new double[length*2];
	int firstCC=-1;
	for(int i=0; i<sr.length-1; i++){
	    if(m.getAtom(sr[i]).getAtno()==6 && m.getAtom(sr[i+1]).getAtno()==6){
		firstCC=i;
		break;
	    }
	}
	// Without two adjacent carbons (the wrap pair last-first is not checked), the caller falls
	// back to another layout.
	if(firstCC<0) return null;
	coords[firstCC] = 0.0;
	coords[firstCC+1] = 0.0;
	coords[firstCC+2] = 1.54; // bondlength
	coords[firstCC+3] = 0.0;
	DPoint3 c1 = new DPoint3();
	DPoint3 c2 = new DPoint3();
	CTransform3D T = new CTransform3D();
	for(int i=firstCC+2; i<length+firstCC+1; i++){ // ring is closed
	    int p = (i-2)%length;
	    int h = (i-1)%length;
	    int n = i%length;
	    c1.x = coords[2*p];
	    c1.y = coords[2*p+1];
	    c2.x = coords[2*h];
	    c2.y = coords[2*h+1];
	    double fi = 0;
	    // Per repeating unit of three atoms, two turns are -2pi/3 and one is pi/3+6pi/length, for
	    // example 5pi/6 when length is 12.
	    switch((i-firstCC-2)%3){
	    case 0:
				
	    case 2:
		fi = -Math.PI*2/3;
		break;
	    case 1:
		fi = Math.PI/3+6*Math.PI/length;
		break;
	    }
	    T.setIdentity();
	    T.setRotation(0.0, 0.0, 1.0, fi);
	    T.setRotationCenter(c2);
	    T.transform(c1);
	    coords[2*n] = c1.x;
	    coords[2*n+1] = c1.y;
	}
	return coords;
    }
    private static int getShiftedIndexInArray(int[] sr, int shift, int i){
	return (i+shift)%sr.length;
    }
    // rings of at least 12 atoms built from repeating hetero atom - C - C units
    private static boolean isCrownEther(MoleculeGraph m, int ring[]){
	// Needs at least 12 atoms and a multiple of 3. Counting starts at the first non-carbon, and
	// every later non-carbon must follow exactly two carbons. A 12-ring thus needs 4 non-carbons
	// and 8 carbons.
	if(ring.length>11 && ring.length%3==0){
	    int firstO = getIndexoOfFirstNonCarbon(m, ring);
	    if(firstO<0) return false;
	    int cCount=0, oCount=0, cChainLength=0, oChainLength=0;
	    for(int i=0; i<ring.length; i++){
		int index = getShiftedIndexInArray(ring, i, firstO);
		if(m.getAtom(ring[index]).getAtno()==6){
		    cCount++;
		    cChainLength++;
		    if(oChainLength>1) return false;
		    oChainLength=0;
		}
		else{
		    if(cChainLength==2 || i==0){
			cChainLength=0;
			oCount++;
		    }
		    else return false;
		}
	    }
	    return oCount*2 == cCount;
	}
	return false;
    }
    // find the index of the first non-carbon atom among the first 4 ring atoms
    private static int getIndexoOfFirstNonCarbon(MoleculeGraph m, int[] ring){
	// Reads four ring entries; isCrownEther only calls this for rings longer than 11.
	for(int i=0; i<4; i++){
	    if(m.getAtom(ring[i]).getAtno()!=6){
		return i;
	    }
	}
	return -1;
    }
    /**
     * Converts a set of bond indexes to the set of the indexes of their end atoms.
     */
    private static BitSet convertBondToAtomIndex(BitSet b, MoleculeGraph m){
	    // A null bond set gives null, not an empty set.
	    if(b==null) return null;
	    BitSet convexAtomIdx = new BitSet(m.getAtomCount());
	    for(int i=b.nextSetBit(0); i>=0; i=b.nextSetBit(i+1)){
		MolBond e = m.getBond(i);
		MolAtom node = e.getAtom1();
		convexAtomIdx.set(m.indexOf(node));
		node = e.getAtom2();
		convexAtomIdx.set(m.indexOf(node));
	    }
	return convexAtomIdx;
    }

    private static double[] polygon(int[] r, BitSet cb, BitSet tb,
		     BitSet cb_f, BitSet tb_f, BondTable btab,
		     int Debug){
	int l = r.length;
	double[] c = new double[2*l]; // 2 coordinates for each atom
	BitSet cisb=new BitSet();
	BitSet transb=new BitSet();
	
	if(cb!=null) cisb.or(cb);
	if(cb_f!=null) cisb.or(cb_f);
	if(tb!=null) transb.or(tb);
	if(tb_f!=null) transb.or(tb_f);
	
	if(Debug>3) System.err.println("makeFromIdealPolygon l "+l);
	if(Debug>3) System.err.println("trans "+transb.toString());
	idealPolygon(c);
	// check if the ring is without preset trans information 
	if(transb.cardinality()==0){
	    return c;
	}
	else{
	    // Rings above 64 atoms keep the plain polygon and ignore the trans marks.
	    if(l>64){
		System.err.println("64 limit reached in 2d clean");
		return c;
	    }
	    double c1[] = new double[2];
	    double c2[] = new double[2];
	    double c3[] = new double[2];
	    double c4[] = new double[2];
	    int k;
	    for(int i=0; i<l; i++){
		int p = r[(i-1+l)%l];
		int h = r[i];
		int n = r[(i+1)%l];
		int nn = r[(i+2)%l];
		k = (i-1+l)%l;
		c1[0] = c[k*2];
		c1[1] = c[k*2+1];
		k = i;
		c2[0] = c[k*2];
		c2[1] = c[k*2+1];
		k = (i+1)%l;
		c3[0] = c[k*2];
		c3[1] = c[k*2+1];
		k = (i+2)%l;
		c4[0] = c[k*2];
		c4[1] = c[k*2+1];
				
		int b_idx = btab.getBondIndex(h, n);
				
		int s = getStereo2(c1, c2, c3, c4);
		// A trans-marked bond (h,n) that is not already 64 gets one end atom reflected across the
		// line through that atom's two ring neighbours. Neighbouring trans bonds take precedence
		// over cis bonds in choosing which end. c is changed in place, so later bonds see the
		// flipped atom.
		if(transb.get(b_idx) && s!=64){ // write only
							    // the desired
							    // trans bond
		    int p_idx=-1;
		    int bn_idx = btab.getBondIndex(n, nn);
		    int bp_idx = btab.getBondIndex(p, h);
		    if(transb.get(bn_idx))
			p_idx = i+1;
		    else if(transb.get(bp_idx))
			p_idx = i;
		    else if(cisb.get(bn_idx))
			p_idx = i;
		    else if(cisb.get(bp_idx))
			p_idx = i+1;
		    else{
			p_idx = i;
		    }
		    p = r[(p_idx - 1 +l)%l];
		    h = r[(p_idx)%l];
		    n = r[(p_idx + 1)%l];
					
		    double[] selected = new double[2];
		    k = (p_idx)%l;
		    selected[0] = c[k*2];
		    selected[1] = c[k*2+1];
		    double[] c_c = new double[4];
		    k = (p_idx - 1 +l)%l;
		    c_c[0] = c[k*2];
		    c_c[1] = c[k*2+1];
		    k = (p_idx + 1)%l;
		    c_c[2] = c[k*2];
		    c_c[3] = c[k*2+1];
		    mirrorCoords(c_c[0], c_c[1], c_c[2], c_c[3], selected);
		    k = (p_idx)%l;
		    c[k*2] = selected[0];
		    c[k*2+1] = selected[1];
		}
	    }
	    return c;
	}
    }
    /** 
     * Fills c with the coordinates of a regular polygon of c.length/2 vertices.
     */
    private static void idealPolygon(double[] c){
	int l = c.length/2;
	CTransform3D T = new CTransform3D();
	// This is the interior angle of a regular l-gon, for example 2pi/3 for l=6. Each new atom is
	// the atom two back rotated by it around the previous atom. c needs room for at least two
	// atoms.
	double fi = Math.PI - 2 * Math.PI / l;
	// set up first two atoms of the ring
	c[0] = 0;
	c[1] = 0;
	c[2] = 0;
	c[3] = 1.54; // bondlength
	DPoint3 c1 = new DPoint3();
	DPoint3 c2 = new DPoint3();
	// set up the rest of the ring
	for(int i=2; i<l; i++){
	    int p = i-2;
	    int h = i-1;
	    int n = i;
			
	    c1.x = c[2*p];
	    c1.y = c[2*p+1];
	    c2.x = c[2*h];
	    c2.y = c[2*h+1];
	    T.setIdentity();
	    T.setRotation(0.0, 0.0, 1.0, fi);
	    T.setRotationCenter(c2);
	    T.transform(c1);
	    c[2*n] = c1.x;
	    c[2*n+1] = c1.y;
	}
    }

}
