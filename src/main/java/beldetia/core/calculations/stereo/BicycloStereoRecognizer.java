package beldetia.core.calculations.stereo;

import beldetia.common.util.IntVector;
import beldetia.core.util.GeomUtil;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Recognizes stereo descriptors of ligands on bicyclo ring systems.
 */
public class BicycloStereoRecognizer {
    private static Logger logger = Logger.getLogger(BicycloStereoRecognizer.class.getName());

    private class BicycloSystem {
        //index of the rings within the sssr structure
        int buildingSSSRIdx1 = -1;
        int buildingSSSRIdx2 = -1;
        
        //the index of the bridgehead atoms
        int bridgeHead1 = -1;
        int bridgeHead2 = -1;
        
        //the atom indexes of the ring system without the bridgehead atoms
        BitSet systemWithoutBridgehead = null;
        
        //the atoms of the system that may carry a stereo descriptor
        BitSet activeRingAtomIdxes = null;
        
        private boolean contains(int index){
            return systemWithoutBridgehead.get(index) || bridgeHead1 == index || bridgeHead2 == index;
        }
        
        @Override
        public String toString(){
            return "rings: " + buildingSSSRIdx1 + " " + buildingSSSRIdx2
            + "\t atoms: " + systemWithoutBridgehead + " " + bridgeHead1 + " " + bridgeHead2 + "\t active: " + activeRingAtomIdxes;
        }
        
        /**
         * 
         * @param ringIndex
         * @return the other ring index of this system, or -1 if ringIndex is not part of it
         */
        public int getOtherRingIndex(int ringIndex){
            // This returns -1 when ringIndex belongs to neither ring of the system.
            return ringIndex==buildingSSSRIdx1 ? buildingSSSRIdx2 : (ringIndex == buildingSSSRIdx2 ? buildingSSSRIdx1 : -1);
        }
    }
    
    /**
     * These are the stereo values stored in descriptors; isSameStereoClass tests the literal 6 for
     * TO_EB.
     */
    private static final int TO_HB = 4;
    private static final int TO_LB = 5;
    private static final int TO_EB = 6;
   
    
    
    private MoleculeGraph molecule = null;

    
    //graph invariants of the atoms
    private int[] grinvs = null;
    
    //sssr in bitset
    private BitSet[] sssrSet = null;
    
    //descriptors to be returned
    private HashMap<Integer, BicycloStereoDescriptor[]> descriptors = null;


    
    //temporary data containers
    
    //temp array to hold information till ring systems are known
    private ArrayList<BicycloSystem> ringSystem = null;
    
    
    public void calculateDescriptors(MoleculeGraph mg){
        molecule = mg.getGraphUnion();
        
        //grinv is needed
        grinvs = new int[molecule.getAtomCount()];
        molecule.getGrinv(grinvs, 2);
       
        // The result is rebuilt on every call, so the getters reflect only the last molecule
        // passed in.
        descriptors = new HashMap<Integer, BicycloStereoDescriptor[]>();
        
        
        // Below 2D the descriptors already stored on the atoms are returned, and no ring search
        // runs.
        if(molecule.getDim() < 2){
            //get 0D stereo
            getDescriptors0D();
            return;
        }
        
        
        findBicycloRings();
       
        // With no bicyclo systems, descriptors stays empty but non-null.
        if(ringSystem.size()==0){
            return;
        }
        
        int[][] ctab = molecule.getCtab();
        for (int i = 0; i < ringSystem.size(); i++) {
            BicycloSystem system = ringSystem.get(i);
            evaluateRingSystem(ctab, system);
        }
        
    
    }
    
    private void findBicycloRings(){
        ringSystem = new ArrayList<BicycloSystem>();
        
        int ac = molecule.getAtomCount();
        //sssr
        int[][] sssr = molecule.getSSSR();
        int l = sssr.length;
        //getting sssr as bitset
        sssrSet = getSSSRSet(ac, sssr);
        
        //identify bicyclo systems
        for (int i = 0; i < l; i++) {
            for (int j = i + 1; j < l; j++) {
                checkRingPair(i, j);
            }
        }
        
        //log the found ring systems
        for(BicycloSystem bs : ringSystem){
            logger.finer(bs.toString());
        }
        
        logger.finer("deleting");
        //get rid of adamantanes
        removeAdamantaneLikeStructures();
       
        for(BicycloSystem bs : ringSystem){
            logger.finer(bs.toString());
        }
        logger.finer("================");
    }

    /**
     * We have found all the bicyclo systems.
     * Find adamantane-like structures: two systems sharing a ring whose
     * other rings also share a third system; these three systems are removed.
     */
    private void removeAdamantaneLikeStructures() {
        //rings belonging to n bicyclosystems
        Map<Integer, List<BicycloSystem> > systemsOnRing = buildSystemToRingMap();
        
        
        //For each ring
        for(Map.Entry<Integer, List<BicycloSystem>> e : systemsOnRing.entrySet()){
            List<BicycloSystem> possibleAdamantaneSystems = e.getValue();
            
            //if only 2 systems share a ring, they might be "part" of an adamantane like structure
            if(possibleAdamantaneSystems.size()==2){
                //these are the "other" rings of the 2 adamantane like systems
                BicycloSystem bicycloSystem1 = possibleAdamantaneSystems.get(0);
                // List.remove matches by identity because BicycloSystem does not override equals.
                // Removing a system already gone is a no-op, and the map is not updated by these
                // removals.
                Integer ringIndex = e.getKey();
                int otherRingIndexInSystem1 = bicycloSystem1.getOtherRingIndex(ringIndex.intValue());
                BicycloSystem bicycloSystem2 = possibleAdamantaneSystems.get(1);
                int otherRingIndexInSystem2 = bicycloSystem2.getOtherRingIndex(ringIndex.intValue());
                
                //the systems containing both other rings
                List<BicycloSystem> otherSystems1 = systemsOnRing.get(otherRingIndexInSystem1);
                List<BicycloSystem> intersection = new ArrayList<BicycloSystem> (otherSystems1);               
                List<BicycloSystem> otherSystems2 = systemsOnRing.get(otherRingIndexInSystem2);
                intersection.retainAll(otherSystems2);
                
                //the middle system
                if(intersection.size()==1 && !haveSameBridgeHeads(intersection.get(0),bicycloSystem1,bicycloSystem2)){
                    //remove all three systems
                    ringSystem.remove(intersection.get(0));
                    ringSystem.remove(bicycloSystem1);
                    ringSystem.remove(bicycloSystem2);   
                }
            }
        }
    }

    private boolean haveSameBridgeHeads(BicycloSystem bicycloSystem, BicycloSystem bicycloSystem1, BicycloSystem bicycloSystem2) {
        return haveSameBridgeHeads(bicycloSystem, bicycloSystem1) && haveSameBridgeHeads(bicycloSystem, bicycloSystem2);
    }

    private boolean haveSameBridgeHeads(BicycloSystem bs1, BicycloSystem bs2) {
        // The bridgehead pair is compared without regard to order.
        return (bs1.bridgeHead1 == bs2.bridgeHead1 && bs1.bridgeHead2 == bs2.bridgeHead2) ||
                (bs1.bridgeHead1 == bs2.bridgeHead2 && bs1.bridgeHead2 == bs2.bridgeHead1);
    }

    private Map<Integer, List<BicycloSystem>> buildSystemToRingMap() {
        Map<Integer, List<BicycloSystem> > systemsOnRing = new HashMap<Integer, List<BicycloSystem>>();
        for(BicycloSystem s : ringSystem){
            addToRingMap(systemsOnRing, s, s.buildingSSSRIdx1);
            addToRingMap(systemsOnRing, s, s.buildingSSSRIdx2);
        }
        return systemsOnRing;
    }

    private void addToRingMap(Map<Integer, List<BicycloSystem>> systemsOnRing, BicycloSystem s, int buildingSSSRIdx) {
        List<BicycloSystem> array = systemsOnRing.get(buildingSSSRIdx);
        if(array==null){
            array = new ArrayList<BicycloSystem>();
            systemsOnRing.put(buildingSSSRIdx, array);
        }
        array.add(s);
    }

    private void checkRingPair(int i, int j) {
        BitSet ring1 = sssrSet[i];
        BitSet ring2 = sssrSet[j];
        // The xor holds the atoms lying in only one ring, the two larger bridges. The and holds
        // the shared atoms, both bridgeheads included. In norbornane the two five-membered SSSR
        // rings share 3 atoms and the xor holds 4, so the pair qualifies. Rings fused along a
        // single bond share only 2 atoms and are skipped.
        BitSet twoLargestBridge = (BitSet)ring1.clone();
        BitSet smallestBridge = (BitSet)ring1.clone();
        
        //xor
        twoLargestBridge.xor(ring2);
        
        //intersection
        smallestBridge.and(ring2);
        
        //more than 2 shared atoms and fewer than 8 atoms in the two larger bridges
        if (smallestBridge.cardinality() > 2 && twoLargestBridge.cardinality() < 8) {
            //found a bicyclo system!!
            BicycloSystem system = new BicycloSystem();
            system.buildingSSSRIdx1 = i;
            system.buildingSSSRIdx2 = j;
            // - get the atoms minus bridgeheads
            system.systemWithoutBridgehead = setSystemWithoutBridgeHead(ring1, ring2, system,
                    twoLargestBridge, smallestBridge);
            // - find the atoms by local criterion that can have stereo
            system.activeRingAtomIdxes = checkLigands(system);
            
            ringSystem.add(system);
        }
    }

    private static BitSet[] getSSSRSet(int ac, int[][] sssr) {
        int l = sssr.length;
        BitSet[] sssrSet = new BitSet[l];
        for (int i = 0; i < l; i++) {
            int[] r = sssr[i];
            int rl = r.length;
            BitSet s = new BitSet(ac);
            for (int j = 0; j < rl; j++) {
                s.set(r[j]);
            }
            sssrSet[i] = s;
        }
        return sssrSet;
    }

    private BitSet setSystemWithoutBridgeHead(BitSet s1,
            BitSet s2, BicycloSystem system, BitSet twoLargestBridge,
            BitSet smallestBridge) {
        BitSet systemWithoutBridgeHead = new BitSet();
        //union of the two bitsets
        systemWithoutBridgeHead.or(s1);
        systemWithoutBridgeHead.or(s2);
        
        int[][] ctab = molecule.getCtab();
        int bridgeheadCount = 0;
        for(int i=smallestBridge.nextSetBit(0); i>=0; i=smallestBridge.nextSetBit(i+1)) {
            //we know the common ring atom
            //find the atom at the borders sssr1 sssr2 -> bridgehead atom
            int[] an = ctab[i];
            
            //find bridgehead atoms
            for(int j=0; j<an.length; j++){
                int lidx = an[j];
                // A shared atom with a neighbour lying in exactly one ring is where the bridges
                // meet, so it is taken as a bridgehead.
                if(!smallestBridge.get(lidx) && twoLargestBridge.get(lidx)){
                    //found border
                    if(bridgeheadCount > 2){                        
                        //this not bicyclo!!
                        throw new RuntimeException("More than two bridgehead found");
                    }
                    //remove from system
                    systemWithoutBridgeHead.clear(i);
                    if(bridgeheadCount==1){
                        system.bridgeHead1 = i;
                    }else{
                        system.bridgeHead2 = i;
                    }
                    bridgeheadCount++;
                    // The break counts each shared atom at most once, however many border
                    // neighbours it has.
                    break;
                }
            }
        }
        return systemWithoutBridgeHead;
    }
    
    
    /**
     * Finds the non-bridgehead atoms of the system having 3 or 4 bonds, no double bond
     * and two outer ligands with different graph invariants.
     * @param system
     */
    private BitSet checkLigands(BicycloSystem system) {
        BitSet s = system.systemWithoutBridgehead;
        //active atoms in the system
        BitSet idxes = new BitSet(s.cardinality());
        
        for(int i=s.nextSetBit(0); i>=0; i=s.nextSetBit(i+1)){
            MolAtom a = molecule.getAtom(i);
            // Only explicit bonds are counted here, so implicit hydrogens do not lift an atom into
            // the three-or-four range.
            int bc = a.getBondCount();
            //three or four bonds
            if(bc > 2 && bc < 5){
                // Both start at MIN_VALUE. With one outer heavy ligand, grinv2 stays MIN_VALUE, so
                // the atom counts as active; with no outer heavy ligand they stay equal and it
                // does not. A third outer ligand would overwrite grinv2.
                int grinv1 = Integer.MIN_VALUE;
                int grinv2 = Integer.MIN_VALUE;
                boolean first = true;

                boolean doubleBond = false;
                for(int j=0; j<bc; j++){
                    //do we have double bond?
                    if(a.getBond(j).getType()==MolBond.DOUBLE){
                        doubleBond = true;
                    }
                    
                    MolAtom ligand = a.getLigand(j);
                    if(!ligand.isPlainHydrogen()){
                        int ligandIndex = molecule.indexOf(ligand);
                        if(!system.contains(ligandIndex)){
                            if(first){
                                grinv1 = grinvs[ligandIndex];
                                first=false;
                            }else{
                                grinv2 = grinvs[ligandIndex];
                            }
                        }                            
                    }
                }
                if(!doubleBond){
                    if(grinv1!=grinv2){
                        idxes.set(i);
                    }
                }
            }
        }
        return idxes;
    }
    
    
    private void evaluateRingSystem(int[][] ctab, BicycloSystem system) {
        //vectors from the bridgehead center to the bridges
        DPoint3[] bridgeVector = new DPoint3[3];
        
        int r1 = system.buildingSSSRIdx1; 
        int r2 = system.buildingSSSRIdx2;
        BitSet ring1 = sssrSet[r1];
        BitSet ring2 = sssrSet[r2];

        //bridgeheads
        int bh1 = system.bridgeHead1;
        int bh2 = system.bridgeHead2;

        //all the ring atoms in the system
        BitSet ringSystemSet = new BitSet();
        ringSystemSet.or(ring1);
        ringSystemSet.or(ring2);
        
        //get the bridge atoms
        BitSet[] bridgeSet = calcBridgeSet(bh1, bh2, ring1, ring2);
        
        //get center of mass of the bridgehead atoms
        DPoint3 center = calcCM(bh1, bh2);

        //get the bridge vectors
        for (int j = 0; j < bridgeVector.length; j++) {
            //vector linking the CM of the bridgehead with CM of pop
            bridgeVector[j] = calcCM(bridgeSet[j]);
            bridgeVector[j].subtract(center);
        }

        //order pops by their highest atom index, 0 - highest
        orderPopsAccordingToNum(bridgeSet, bridgeVector);
        
        //contains the atoms of the bicyclo system
        MolAtom[][] bridgeAtoms = fillBridgeAtoms(bridgeSet);
        
        //check valid pops
        boolean[] validBridge = checkValidBridges(bridgeSet, bh1, bh2, bridgeVector);

        //if 3D calculate the plane equations
        double[][] planeEqParams = molecule.getDim()>2 ? calculatePlaneEquations(bridgeVector, center, bh1) : new double[3][];
        
        //go through all active ligand atoms according to system criterion
        BitSet idxes = system.activeRingAtomIdxes;
        // Each active atom is evaluated against all its outer heavy ligands in calcFromCoords.
        for(int idx=idxes.nextSetBit(0); idx>=0; idx=idxes.nextSetBit(idx+1)) {
            // - launch the calculation
            calcFromCoords(validBridge, bridgeAtoms, bridgeSet, bridgeVector, idx, ctab[idx], ringSystemSet, planeEqParams);
        }
    }

    private double[][] calculatePlaneEquations(DPoint3[] bridgeVector, DPoint3 center, int bh1) {
        double[][] planeEQs = new double[bridgeVector.length][];
        for(int i=0; i<planeEQs.length; i++){
            DPoint3 p1 = molecule.getAtom(bh1).getLocation();
            p1.subtract(center);
            DPoint3 p3 = bridgeVector[i];
            
            // Each bridge gets the plane through both bridgeheads and its bridge vector. The
            // bridgeheads lie opposite each other around the center, so the plane passes through
            // the center (d is 0) and its normal is the cross product of p1 and the bridge vector.
            DPoint3 normal = DPoint3.cross(p1, p3);
            double d = 0;
            double a = normal.x;
            double b = normal.y;
            double c = normal.z;
            double[] eq = {a,b,c,d};
            planeEQs[i] = eq;
        }
        return planeEQs;
    }
    
    private void getDescriptors0D(){
        //we can populate the molatoms
        for(int i=0; i<molecule.getAtomCount(); i++){
            MolAtom a = molecule.getAtom(i);
            BicycloStereoDescriptor[] v = a.getBicycloStereo();
            if(v!=null){
                // The stored arrays are put in as they are, without copying.
                descriptors.put(i,v);
            }
        }
    }
    
    /**
     * In 3D, or in 2D if all bridge vectors are more than PI/2 apart, every
     * bridge is valid; otherwise the wedges at the bridgeheads decide.
     * 
     * @param s
     * @param bh2
     * @param bh1
     * @param sv
     * @return
     */
    private boolean[] checkValidBridges(BitSet[] s, int bh2, int bh1, DPoint3[] sv) {
        if (molecule.getDim() > 2) {
            return new boolean[] { true, true, true };
        }
        
        //here with 2D
        if (allAngleLargerThanHalfPI(sv)) {
            return new boolean[] { true, true, true };
        } else {
            return checkBridgeheadWedges(s, bh1, bh2, sv);
        }
    }

    /**
     * We try to decide which bridge is the central one that will serve as stereo
     * reference just based on wedge information.
     * 
     * if we fail here we fail in assigning stereocentre to this bicyclo system
     * 
     * @param bridgeSet
     * @param bh1
     * @param bh2
     * @param bridgeVectors
     * @return
     */
    private boolean[] checkBridgeheadWedges(BitSet[] bridgeSet, int bh1, int bh2, DPoint3[] bridgeVectors) {
        int[][] ctab = molecule.getCtab();
        /**
         * 0: way up
         * 1: way down
         * 2: no wedge
         */
        //information about the wedge atoms
        IntVector[] wInfo = new IntVector[3];
        //the bridge indexes connected with a way-up bond
        wInfo[0] = new IntVector();
        //the bridge indexes connected with a way-down bond
        wInfo[1] = new IntVector();
        //the bridge indexes connected without wedge
        wInfo[2] = new IntVector();
        
        //is there any wedge bonds
        //start from the bridgehead 1
        int[] an = ctab[bh1];
        MolAtom a = molecule.getAtom(bh1);
        
        checkBridgeheadLigands(bridgeSet, wInfo, an, a);

        //a conflicting wedge at the second bridgehead invalidates every bridge
        an = ctab[bh2];
        a = molecule.getAtom(bh2);        

        // The return value of the first bridgehead's check is not used; only a false from this
        // second call stops the evaluation.
        if(!checkBridgeheadLigands(bridgeSet, wInfo, an, a)){
            return new boolean[]{false,false,false};
        }
        
        
        //no wedges: try to find the central bridge from the layout
        if(wInfo[0].size()+wInfo[1].size()==0){
            double distance01 = bridgeVectors[0].distance2D(bridgeVectors[1]);
            double distance02 = bridgeVectors[0].distance2D(bridgeVectors[2]);
            double distance12 = bridgeVectors[1].distance2D(bridgeVectors[2]);
            //the bridge opposite to the largest distance
            //will be the central bridge
            int centralBridgeIdx;
            ArrayList<MolBond> centralBridgeBonds; 
            ArrayList<MolBond> otherBridge1Bonds;
            ArrayList<MolBond> otherBridge2Bonds;
            if(distance12>=distance01 && distance12>=distance02){
                //central bridge: 0th bridge
                centralBridgeIdx = 0;
                //get bonds of central bridge
                centralBridgeBonds = calculateBridgeBonds(bh1, bh2, bridgeSet[0]);
                otherBridge1Bonds = calculateBridgeBonds(bh1, bh2, bridgeSet[1]);
                otherBridge2Bonds = calculateBridgeBonds(bh1, bh2, bridgeSet[2]);
            }else if(distance02>=distance01 && distance02>=distance12){
                //central bridge: 1st bridge
                centralBridgeIdx = 1;
                //get bonds of central bridge
                centralBridgeBonds = calculateBridgeBonds(bh1, bh2, bridgeSet[1]);
                otherBridge1Bonds = calculateBridgeBonds(bh1, bh2, bridgeSet[0]);
                otherBridge2Bonds = calculateBridgeBonds(bh1, bh2, bridgeSet[2]);
            }else{
                //central bridge is the 2nd bridge
                centralBridgeIdx = 2;
                //get bonds of central bridge
                centralBridgeBonds = calculateBridgeBonds(bh1, bh2, bridgeSet[2]);
                otherBridge1Bonds = calculateBridgeBonds(bh1, bh2, bridgeSet[0]);
                otherBridge2Bonds = calculateBridgeBonds(bh1, bh2, bridgeSet[1]);
            }
            
            if(!hasCrossingBonds(centralBridgeBonds, otherBridge1Bonds) &&
                    !hasCrossingBonds(otherBridge1Bonds, otherBridge2Bonds) &&
                    !hasCrossingBonds(centralBridgeBonds, otherBridge2Bonds)){
                wInfo[0].add(centralBridgeIdx);
            }
        }
        
        //fill in remaining
        fillNoWedges(wInfo);
        
        //one bridge up, one down and one without wedge -> ambiguous
        if((wInfo[0].size()==1 && wInfo[1].size()==1 && wInfo[2].size()==1)){
            return new boolean[]{false,false,false};
        }
        
        // The first category holding exactly one bridge wins, checked as up, then down, then
        // unwedged. For example, two bridges wedged up and one plain gives up size 2 and none size
        // 1, so the plain bridge becomes the only valid one.
        for(int i=0; i<wInfo.length; i++){
            IntVector wBIdx = wInfo[i];
            if(wBIdx.size()==1){
                //we point to a specific bridge
                boolean[] v = new boolean[]{false,false,false};
                //if stereo is of the plane side: true
                v[wBIdx.get(0)] = true;
                //this becomes the bridge reference
                bridgeVectors[wBIdx.get(0)] = minus(molecule.getAtom(bh1), molecule.getAtom(bh2));
                return v;
            }
        }
      
        //we cannot point
        IntVector wBIdx = wInfo[2];
        if(wBIdx.size()==3){
            //without wedge we can check
            return validateBridgeVectors(bridgeVectors);
        }
        
        //default
        return new boolean[]{false,false,false};
    }

    /**
     * A bridge is valid if the other two bridge vectors lie clearly
     * on opposite sides of it.
     * 
     * @param bridgeVectors
     * @return
     */
    private boolean[] validateBridgeVectors(DPoint3[] bridgeVectors) {
        double threshold = 0.087;
        
        boolean[] isValidBricge = {false,false,false};
        
        for (int i = 0; i < 3; i++) {
            int n = (i + 1) % 3;
            int nn = (i + 2) % 3;            
            //both determinants must be significant and of different sign
            double d1 = getDeterminant(bridgeVectors[i], bridgeVectors[n]);
            
            // The 2D cross products are not normalized, so the 0.087 cutoff depends on the
            // coordinate scale. A bridge is valid only if both others lie clearly on opposite
            // sides of its line.
            if(!(Math.abs(d1) < threshold)){
                double d2 = getDeterminant(bridgeVectors[i], bridgeVectors[nn]);
                if ((!(Math.abs(d2) < threshold)) && d1 * d2 < 0) {
                    isValidBricge[i]=true;
                }
            }
        }
        return isValidBricge;
    }

    /**
     * 
     * add the remaining bridges that do not have wedges
     * of course here we assume that wedge and hash have no mixed presence in bicyclo system 
     * 
     * @param wInfo
     */
    private static void fillNoWedges(IntVector[] wInfo) {
        for (int i = 0; i < 3; i++) {
            // A bridge without up or down wedges lands in the third list.
            if (!wInfo[0].contains(i) && !wInfo[1].contains(i)) {
                //no wedge
                wInfo[2].add(i);
            }
        }
    }

    /**
     * Use local information to decide which bond goes to which pop
     * and whether it is up or down
     * 
     * @param bridgeSet
     * @param wInfo - where we store our output
     * @param an
     * @param bridgehead
     * @return false if found wedge problem
     */
    private boolean checkBridgeheadLigands(BitSet[] bridgeSet, IntVector[] wInfo,
            int[] an, MolAtom bridgehead) {
        for (int i = 0; i < an.length; i++) {
            // Bond i is taken as the bond to an[i], so the ctab row must list neighbours in the
            // atom's bond order.
            MolBond b = bridgehead.getBond(i);
            // Bits 0x30 of the flags hold the wedge: 16 is taken as up, 32 as down, and 48 is
            // treated as wavy in calcFromCoords.
            int f = b.getFlags() & 0x30;
            
            int bridgeIdx = -1;
            //the ligand links to which bridge
            int ligandIdx = an[i];
            if (bridgeSet[0].get(ligandIdx)) {
                bridgeIdx = 0;
            } else if (bridgeSet[1].get(ligandIdx)) {
                bridgeIdx = 1;
            } else if (bridgeSet[2].get(ligandIdx)) {
                bridgeIdx = 2;
            }
        
            if (bridgeIdx >= 0) {
                // A bridge reached by both an up and a down wedge returns false, and the lists
                // keep no duplicates.
                if (f == 16) {
                    //already way down: problem
                    if (wInfo[1].contains(bridgeIdx)) {
                        return false;
                    }
                    //not yet added to the way-up ones?
                    if (!wInfo[0].contains(bridgeIdx)) {
                        wInfo[0].add(bridgeIdx);
                    }
                } else if (f == 32) {
                    //already way up: problem
                    if (wInfo[0].contains(bridgeIdx)) {
                        return false;
                    }
                    //not yet added to the way-down ones?
                    if (!wInfo[1].contains(bridgeIdx)) {
                        wInfo[1].add(bridgeIdx);
                    }
                }
            }
        }
        return true;
    }
    
    
    /**
     * we suppose that we have 2D molecule
     * @param bonds1
     * @param bonds2
     * @return
     */
    private boolean hasCrossingBonds(ArrayList<MolBond> bonds1,
            ArrayList<MolBond> bonds2) {
        // Bonds sharing an atom always meet there, so they are excluded before the crossing test.
        for(MolBond molBond1 : bonds1){
            for(MolBond molBond2 : bonds2){
                if(!GeomUtil.hasCommonAtom(molBond1, molBond2) && GeomUtil.crossing(molBond1, molBond2)){
                    return true;
                }
            }
        }
        return false;
    }

    private ArrayList<MolBond> calculateBridgeBonds(int bridgeHead1, int bridgeHead2, BitSet centralBridgeAtoms) {
        // The two slots on top of the bridge's own atoms hold the bridgeheads, so bonds from the
        // bridgeheads into the bridge are included.
        MolAtom[] atoms = new MolAtom[centralBridgeAtoms.cardinality()+2];
        int n=0;
        atoms[n++] = molecule.getAtom(bridgeHead1);
        atoms[n++] = molecule.getAtom(bridgeHead2);
        for(int j=centralBridgeAtoms.nextSetBit(0); j>=0; j=centralBridgeAtoms.nextSetBit(j+1)) {
            atoms[n++] = molecule.getAtom(j);
        }
        
        return getAllBonds(atoms);
    }

    private static ArrayList<MolBond> getAllBonds(MolAtom[] atoms) {
        ArrayList<MolBond> result = new ArrayList<MolBond>();
        
        if(atoms!=null && atoms.length>1){
            //go through all atoms
            for(int i=0; i<atoms.length; i++){
                MolAtom atom = atoms[i];
                //go through all partner
                for(int j=i+1; j<atoms.length; j++){
                    // A pair is visited once because j starts after i.
                    MolBond bond = atom.getBondTo(atoms[j]);
                    if(null!=bond){
                        result.add(bond);
                    }
                }
            }
        }        
        return result;
    }

    
    private static boolean allAngleLargerThanHalfPI(DPoint3[] sv) {
        double halfPI = Math.PI / 2;
        DPoint3 o = new DPoint3(0,0,0);
        // Three vectors give three pairs, and any pair at or below PI/2 returns false.
        for (int i=0; i< sv.length; i++) {
            DPoint3 v1= sv[i];
            for(int j=i+1; j<sv.length; j++){
                DPoint3 v2 = sv[j];
                double angle = GeomUtil.calculateAngle(v1, v2, o);
                if (angle <= halfPI) {
                    return false;
                }
            }
        }
        return true;
    }

    private MolAtom[][] fillBridgeAtoms(BitSet[] s) {
        MolAtom[][] bridgeAtoms = new MolAtom[s.length][];
        for (int i = 0; i < s.length; i++) {
            BitSet set = s[i];
            MolAtom[] atoms = new MolAtom[set.cardinality()];
            int n = 0;
            for (int j=set.nextSetBit(0); j>=0; j=set.nextSetBit(j+1)) {                
                MolAtom a = molecule.getAtom(j);
                atoms[n++] = a;
            }
            bridgeAtoms[i] = atoms;
        }
        return bridgeAtoms;
    }
    
    
    /**
     * set: 0 -> atoms only in ring1
     * set: 1 -> atoms only in ring2
     * set: 2 -> shared atoms without the bridgeheads
     * @param bh1
     * @param bh2
     * @param ring1
     * @param ring2
     * @return
     */
    private static BitSet[] calcBridgeSet(int bh1, int bh2, BitSet ring1, BitSet ring2) {
        // s[0] ends as ring1 minus ring2 and s[1] as ring2 minus ring1. For ring1 {1,2,3,4,7},
        // ring2 {1,4,5,6,7} and bridgeheads 1 and 4, this gives s[0] {2,3}, s[1] {5,6} and s[2]
        // {7}.
        BitSet[] s = new BitSet[3];
        s[0] = (BitSet)ring1.clone();
        s[1] = (BitSet)ring2.clone();
        s[2] = new BitSet();
        
        //ring1 U ring2
        s[0].or(s[1]);
        
        //ring2 U s[0]
        s[1].or(s[0]);
        s[0].xor(ring2);
        s[1].xor(ring1);
        
        //intersection of the rings
        s[2].or(ring1);
        s[2].and(ring2);
        
        //remove bridgeheads
        s[2].clear(bh1);
        s[2].clear(bh2);
        
        return s;
    }
    
    
    /**
     * calculate distance vector
     * @param a
     * @param ca
     * @return
     */
    private static DPoint3 minus(MolAtom a, MolAtom ca) {
        return new DPoint3(a.getX() - ca.getX(), a.getY() - ca.getY(), a.getZ() - ca.getZ());
    }

    /**
     * calculate center of mass
     * @param s
     * @return
     */
    private DPoint3 calcCM(BitSet s) {
        DPoint3 v = new DPoint3();
        MolAtom a;
        int l = 0;        
        for (int i=s.nextSetBit(0); i>=0; i=s.nextSetBit(i+1)) {
            a = molecule.getAtom(i);      
            v.x += a.getX();
            v.y += a.getY();
            v.z += a.getZ();
            ++l;
        }
        // An empty set gives 0/0, so every component becomes NaN.
        v.x /= l;
        v.y /= l;
        v.z /= l;
        return v;
    }

    /**
     * calculate the CM of the 2 bridgeheads
     * @param bh1
     * @param bh2
     * @return
     */
    private DPoint3 calcCM(int bh1, int bh2) {
        DPoint3 center = new DPoint3();
        MolAtom bha1 = molecule.getAtom(bh1);
        MolAtom bha2 = molecule.getAtom(bh2);
        center.x=(bha1.getX()+bha2.getX())/2;
        center.y=(bha1.getY()+bha2.getY())/2;
        center.z=(bha1.getZ()+bha2.getZ())/2;
        return center;
    }

    /**
     * Orders the pops and their vectors by the highest atom index of the pop,
     * index 0 gets the highest, index 2 the lowest.
     * 
     * @param s
     * @param sv
     */
    private void orderPopsAccordingToNum(BitSet[] s, DPoint3[] sv) {
        int[] maxVal = new int[3];
        
        maxVal[0] = s[0].length();
        maxVal[1] = s[1].length();
        maxVal[2] = s[2].length();

        // Keys are BitSet.length(), the highest set index plus one, and the bridges are disjoint
        // and non-empty, so no key repeats. A repeated key would overwrite an entry and leave a
        // slot unsorted. With bridges {2,3}, {5,6} and {7}, the keys are 4, 7 and 8, and after the
        // loop index 0 holds {7}, index 1 holds {5,6} and index 2 holds {2,3}.
        TreeMap<Integer, Object[]> sorter = new TreeMap<Integer, Object[]>();

        for (int i = 0; i < maxVal.length; i++) {
            sorter.put(Integer.valueOf(maxVal[i]), new Object[] { s[i], sv[i] });
        }
        
        Collection<Object[]> sortedV = sorter.values();
        
        // TreeMap yields ascending keys, so filling from index 2 downward puts the highest atom
        // index at 0. Vectors travel with their sets, keeping bridgeSet[i] and bridgeVector[i]
        // paired.
        int n = 2;
        for(Object[] o : sortedV){
            s[n] = (BitSet)o[0];
            sv[n] = (DPoint3)o[1];
            --n;
        }
    }
    
    /**
     * 
     * @param validBridge
     * @param bridgeAtoms
     * @param bridgeSets
     * @param bridgeVectors 
     * @param idx
     * @param an
     * @param ringSystem 
     * @param planeEqParams 
     */
    private void calcFromCoords(boolean[] validBridge, MolAtom[][] bridgeAtoms, BitSet[] bridgeSets, DPoint3[] bridgeVectors, int idx, int[] an, BitSet ringSystem, double[][] planeEqParams) {
        MolAtom connectionAtom = molecule.getAtom(idx);
    
        for(int i=0; i<an.length; i++){
            int lIdx = an[i];
            MolAtom ligand = molecule.getAtom(lIdx);
            //ignore ring atoms and hydrogen
            if(ringSystem.get(lIdx) || ligand.isPlainHydrogen()){
                continue;
            }
            MolBond b = connectionAtom.getBond(i);
            //on 2D
            boolean wavy = (b.getFlags() & 0x30) == 48;
            //get bond vector from center to ligand
            //pointing from center
            DPoint3 bondVector = minus(ligand,connectionAtom);
       
            int value = 0; 
            MolAtom[] r1 = null;
            MolAtom[] r2 = null;
            
            // The atom is compared against another bridge's vector: bridge 0 against bridge 1, and
            // bridges 1 and 2 against bridge 0. r1 is always the bridge with the higher atom
            // index, since index 0 holds the highest after ordering.
            if(bridgeSets[0].get(idx)){
                r1 = bridgeAtoms[1];
                r2 = bridgeAtoms[2];
                value = calculateStereoValue(validBridge[0], wavy, bridgeVectors[0], bridgeVectors[1], bondVector, planeEqParams[0]);
                
            }else if(bridgeSets[1].get(idx)){
                r1 = bridgeAtoms[0];
                r2 = bridgeAtoms[2];
                value = calculateStereoValue(validBridge[1], wavy, bridgeVectors[1], bridgeVectors[0], bondVector, planeEqParams[1]);
                
            }else{
                r1 = bridgeAtoms[0];
                r2 = bridgeAtoms[1];
                value = calculateStereoValue(validBridge[2], wavy, bridgeVectors[2], bridgeVectors[0], bondVector, planeEqParams[2]);
            }
            
            // A value of 0 means the side could not be decided, and no descriptor is stored.
            if(value!=0){
                BicycloStereoDescriptor d = new BicycloStereoDescriptor(connectionAtom, value, r1, r2);
                //store the descriptor at the ligand index
                BicycloStereoDescriptor[] val = descriptors.get(lIdx);
                val = addStereoDescriptor(d,val);
                descriptors.put(lIdx, val);
            }
        }
    }
    
    

    private int calculateStereoValue(boolean validBranch, boolean wavy, DPoint3 connectedBridge, DPoint3 higherBridge, DPoint3 bondVector, double[] eqParams) {
        //2D: based on cross product signs, 3D: based on sides of the plane
        return molecule.getDim() == 2 ? calculateStereoValue2D(validBranch, connectedBridge, higherBridge, wavy, bondVector) :
            calculateStereoValue3D(eqParams, wavy, bondVector, higherBridge);
    }

    
    /**
     * 
     * @param eqParams - [a,b,c,d] params defining the plane by equation a*x + b*y + c*z +d = 0
     * @param wavy
     * @param bondVector
     * @param higherBridge
     * @return
     */
    private static int calculateStereoValue3D(double[] eqParams, boolean wavy, DPoint3 bondVector, DPoint3 higherBridge) {
        if(wavy){
            return TO_EB;
        }
        
        //get distance from plane
        boolean pos = distanceFromPlane(bondVector, eqParams) > 0;
        boolean pos1 = distanceFromPlane(higherBridge, eqParams) > 0;
        
        //xor decides which value is taken
        return pos ^ pos1 ? TO_LB : TO_HB;
    }
    
    
    /**
     * calculate signed distance of point p3 from plane with parameters eqParams
     * 
     * a * x + b * y + c * z + d = 0
     * 
     * @param p3
     * @param eqParams
     */
    private static double distanceFromPlane(DPoint3 p3, double[] eqParams) {
        return eqParams[0]*p3.x+eqParams[1]*p3.y+eqParams[2]*p3.z+eqParams[3];
    }

    private int calculateStereoValue2D(boolean validBridge,
            DPoint3 connectedBridge, DPoint3 higherBridge, boolean wavy,
            DPoint3 bondVector) {

        /** ~10 degrees   Math.PI / 18 */
        double angle_threshold = 0.17453293;
        
        if(wavy){
            return TO_EB;
        }

        if (validBridge) {
            //ignore bonds almost parallel to the connected bridge
            double angle = getAngle(bondVector, connectedBridge);
            // getAngle lies in [0, PI]; bonds within about 10 degrees of the bridge give 0. A
            // zero-length vector gives NaN, the comparison is false, and the result is also 0.
            if (angle > angle_threshold) {
                //different signs -> lower bridge side
                boolean pos =getAngleSign(bondVector, connectedBridge) >0;
                boolean pos1 = getAngleSign(higherBridge, connectedBridge) > 0;
                return pos ^ pos1 ? TO_LB : TO_HB;
            }
        }
        return 0;
    }

    
    
    
    
    
    /////////////////////////////////// output methods ////////////////////////

    public static BicycloStereoDescriptor[] addStereoDescriptor(BicycloStereoDescriptor d, BicycloStereoDescriptor[] val) {
        if (val == null) {
            //no descriptors yet
            val = new BicycloStereoDescriptor[] { d };
        } else {
            //there are already descriptors
            int l = val.length;
            // A new array is returned each time and the passed array is not modified; null gives a
            // one-element array.
            BicycloStereoDescriptor[] tmp = new BicycloStereoDescriptor[l + 1];
            System.arraycopy(val, 0, tmp, 0, l);
            tmp[l] = d;
            val = tmp;
        }
        return val;
    }
    
    public static boolean isSameStereoClass(BicycloStereoDescriptor d, int[] map) {
        // 6 equals TO_EB, and wavy descriptors always match.
        if (d.getStereoValue() == 6) {
            return true;
        }
        int[] bridge1 = d.getHighBridgeAtomIndexes();
        int[] bridge2 = d.getLowBridgeAtomIndexes();
    
        // The class holds when the highest mapped index of the high bridge is at least that of the
        // low bridge; high {3,7} against low {5} gives 7 >= 5, so true. Both bridge arrays must be
        // non-empty because getHighest reads b[0].
        int highest1 = getHighest(bridge1, map);
        int highest2 = getHighest(bridge2, map);

        // lexical sort
        if (highest1 < highest2) {
            return false;
        }
        return true;
    }
    
    private static int getHighest(int[] b, int[] m) {
        int h = m[b[0]];
        for (int i = 1; i < b.length; i++) {
            int next = m[b[i]];
            if (next > h) {
                h = next;
            }
        }
        return h;
    }
    
    /**
     * result in rad
     * @param v1
     * @param v2
     * @return
     */
    private static double getAngle(DPoint3 v1, DPoint3 v2) {
        // rad
        double dp = v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
        double v1l = getLength(v1);
        double v2l = getLength(v2);
        return Math.acos(dp / (v1l * v2l));
    }
    
    private static int getAngleSign(DPoint3 v1, DPoint3 v2) {
        return (int) Math.signum(getDeterminant(v1, v2));
    }

    private static double getDeterminant(DPoint3 v1, DPoint3 v2) {
        return (v1.x * v2.y) - (v1.y * v2.x);
    }
    
    private static double getLength(DPoint3 v1) {
        return Math.sqrt(v1.x * v1.x + v1.y * v1.y + v1.z * v1.z);        
    }
    
    
    /**
     *  getDescriptors - the descriptors that are not symmetric
     *  @return HashMap<Integer,BicycloStereoDescriptor[]> where the key is the
     *      atom idx
     */
    public HashMap<Integer, BicycloStereoDescriptor[]> getDescriptors(){
        // This must follow calculateDescriptors, which sets molecule and descriptors.
        HashMap<Integer, BicycloStereoDescriptor[]> globaldesc = new HashMap<Integer, BicycloStereoDescriptor[]>();
        //only nonsymmetrical descriptors
        addNonSymmetrical(globaldesc);
        return globaldesc;
    }
    
    /** globally nonsymmetrical descriptors
     * @param globalDescriptors */
    private void addNonSymmetrical(HashMap<Integer, BicycloStereoDescriptor[]> globalDescriptors) {
        // This recomputes the invariants with the same argument as calculateDescriptors.
        int[] grinv = new int[molecule.getAtomCount()];
        molecule.getGrinv(grinv, 2);

        Set<Integer> k = descriptors.keySet();
        Iterator<Integer> iter = k.iterator();
        while(iter.hasNext()){
            Integer key = iter.next();
        
            //return only nonsymmetrical descriptors
            BicycloStereoDescriptor[] v = descriptors.get(key);
            ArrayList<BicycloStereoDescriptor> nonSymmetricDescr = new ArrayList<BicycloStereoDescriptor>();
            for (int i = 0; i < v.length; i++) {
                BicycloStereoDescriptor desc = v[i];
                if (!isSymmetric(desc, grinv)) {
                    nonSymmetricDescr.add(desc);
                }
            }
            // A key whose descriptors are all symmetric is left out of the result.
            if (nonSymmetricDescr.size() > 0) {
                BicycloStereoDescriptor[] nonSymmetricDescArray = new BicycloStereoDescriptor[nonSymmetricDescr.size()]; 
                nonSymmetricDescr.toArray(nonSymmetricDescArray);
                globalDescriptors.put(key, nonSymmetricDescArray);
            }
        }
    }
    
    /**
     * Checks whether the high and low bridges have the same graph invariants.
     * @param d
     * @param grinv
     * @return
     */
    private static boolean isSymmetric(BicycloStereoDescriptor d, int[] grinv) {
        int[] r1 = d.getHighBridgeAtomIndexes();
        int[] r2 = d.getLowBridgeAtomIndexes();
        
        if (r1.length != r2.length) {
            return false;
        }
        BitSet s1 = new BitSet();
        BitSet s2 = new BitSet();
        
        // Grinv values are compared as sets, so repeats within a bridge collapse. High {4,4}
        // against low {4,4} is symmetric, while {4,4} against {4,9} is not. The length check comes
        // first.
        for (int i = 0; i < r1.length; i++) {
            int idx = r1[i];
            s1.set(grinv[idx]);
        }
        
        for (int i = 0; i < r2.length; i++) {
            int idx = r2[i];    
            s2.set(grinv[idx]);
        }
        
        boolean b = s1.equals(s2);
                
        return b;
    }
    
    
    /** all descriptors found, including the symmetric ones */
    public HashMap<Integer, BicycloStereoDescriptor[]> getLocalDescriptors() {
        // This returns the live map, so changes by the caller show in later getDescriptors calls.
        return descriptors;
    }

   
}
