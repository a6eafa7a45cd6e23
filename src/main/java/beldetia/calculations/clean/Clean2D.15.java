package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * <code>Clean2D</code> is responsible for the 2D coordinate calculation.
 *
 */
public class Clean2D implements StereoConstants {
    private static int debugLevel = 0;
    private static int errorLevel = 0;
    private int[][] ctab;

    /**
     * Arranges multicenter groups of a RgMolecule.
     * @param m the RgMolecule
     * @return true for success
     */
    private static boolean arrangeMultiCenter(RgMolecule m){
        // The root is arranged first. The first failure stops the walk, leaving later R-group
        // members unchanged.
        if (!arrangeMultiCenter(m.getRoot())) {
            return false;
        }
        for (int i=0, l=m.getRgroupCount(); i<l; i++){
            for(int j=0, rgm=m.getRgroupMemberCount(i); j<rgm; j++){
                if (!arrangeMultiCenter(m.getRgroupMember(i,j))){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Arranges multicenter groups of a molecule.
     * @param molecule the molecule
     * @return true for success
     */
    private static boolean arrangeMultiCenter(Molecule molecule) {
        if (debugLevel>0) System.err.println("arrangeMultiCenter molecule ");
        // expand collapsed superatom parents of sgroups of type 14
        ArrayList<Sgroup> expandedParents = new ArrayList<Sgroup>();
        // Parents are expanded so that the sgroup atoms belong to the molecule graph. Both return
        // paths below contract them again.
        for(int i = 0; i < molecule.getSgroupCount(); i++) {
            Sgroup s = molecule.getSgroup(i);
            if (s.getType() == 14) {
                Sgroup parent = s.getParentSgroup();
                if (parent != null && parent.getType() == 0 && ((SuperatomSgroup)parent).getXState() == 2) {
                    ((SuperatomSgroup)parent).expand(0);
                    expandedParents.add(parent);
                }
            }
        }

        MoleculeGraph[] frags = molecule.findBasicFrags(SelectionMolecule.class);
        int fragCount = frags.length;
        // atomidx to fragid mapping: fragid at idx is the basic fragment to which the atom belongs
        int atomCount = molecule.getAtomCount();
        // Taken after expansion, so expanded atoms are covered. Any atom not in a fragment keeps
        // fragment id 0.
        int[] fragsID = new int[atomCount];
        for(int i = 0; i < fragCount; i++){
            MoleculeGraph fragment = frags[i];
            for(int j = fragment.getAtomCount()-1; j >= 0; j--){
                MolAtom n = fragment.getAtom(j);
                int idx = molecule.indexOf(n);
                fragsID[idx] = i;
            }
        }
        // we create a molecule graph connecting the basic fragments
        // atoms of this frag graph are the basic fragments
        // the aim is to find foci for the basic fragments which are
        // not yet handled by multicenter groups in order
        // to create their coordinates
        Molecule moleculeOverFragments = new Molecule();
        for(int i = 0; i < fragCount; i++){
            // One placeholder atom per basic fragment, so super-graph atom index i is fragment
            // index i. fragsID, frags and the BitSet all rely on this.
            MolAtom atom = new MolAtom(136);
            moleculeOverFragments.add(atom);
        }
        boolean bondsadded = false;
        // add bonds between fragments which are connected by multicenter sgroups
        for(int i = 0; i < molecule.getSgroupCount(); i++){
            Sgroup sg = molecule.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                MulticenterSgroup mulCenterSg = (MulticenterSgroup)sg;
                MolAtom centralAtom = mulCenterSg.getCentralAtom();
                int centralAtomIdx = molecule.indexOf(centralAtom);
                // A central atom indexed at or beyond atomCount has no fragment id. It is only
                // placed at the sgroup graph's calcCenter, with its Z kept.
                if(centralAtomIdx < atomCount){
                    int fragIDOfCentralAtom = fragsID[centralAtomIdx];
                    MolAtom frag1 = moleculeOverFragments.getAtom(fragIDOfCentralAtom);

                    for(int j = mulCenterSg.getAtomCount()-1; j >= 0; j--){
                        MolAtom atom = mulCenterSg.getAtom(j);
                        int fragIDOfAtom = fragsID[molecule.indexOf(atom)];
                        MolAtom frag2 = moleculeOverFragments.getAtom(fragIDOfAtom);

                        // Only one bond is added per fragment pair, so a super atom's bond count
                        // is the number of distinct fragments linked to it. That count ranks the
                        // fragments below.
                        if(!hasBondBetween(frag1, frag2)){
                            MolBond bond = new MolBond(frag1,frag2,1);
                            moleculeOverFragments.add(bond);
                            bondsadded = true;
                        }
                    }
                }
                else{
                    //we don't know automatically where the central atoms of metal multicenter sgroups
                    //should be located.  so just set the central atom at the point of mass center of the fragment 
                    DPoint3 center = mulCenterSg.getSgroupGraph().calcCenter();
                    centralAtom.setXYZ(center.x, center.y, centralAtom.getZ());
                }
            }
        }
        // Without links between fragments the super graph is not cleaned and nothing is
        // rearranged. The expanded parents are still contracted.
        if (bondsadded) {
            //Try to use flat arrangement for fragments
            Cleaner.clean(moleculeOverFragments, 2, null);

            // fragments handled by mulitcenter sgroups
            BitSet hasMulticenterSgroup = new BitSet(fragCount);
            for(int i = 0; i < molecule.getSgroupCount(); i++){
                Sgroup sg = molecule.getSgroup(i);
                if (sg instanceof MulticenterSgroup) {
                    int sgAtomCount = sg.getAtomCount();
                    for(int j = 0; j < sgAtomCount; j++){
                        MolAtom atom = sg.getAtom(j);
                        int idx = molecule.indexOf(atom);
                        hasMulticenterSgroup.set(fragsID[idx]);
                    }
                }
            }

            // We take todo fragments one by one, starting on the one with the most connections
            int fixAround = -1;
            // This stays true through arrangeMcSgFragmentAround calls. It is switched off only
            // after the first arrangeCentralAtomFragsAround, so that step lengthens bonds once.
            boolean needBondIncrease = true;
            // Each round picks the unvisited fragment with most links and marks it. The loop ends
            // when locateFirstFragment finds no atom with Z other than 2.
            while( (fixAround = locateFirstFragment(moleculeOverFragments,frags,hasMulticenterSgroup)) >=0){
                // The Z coordinate of a super-graph atom is the visited mark. A value of 2 means
                // the fragment is placed, and every search skips it. Fragment atoms are reset to Z
                // = 0 at the end.
                moleculeOverFragments.getAtom(fixAround).setZ(2);
                while (fixAround >=0){
                    // if todo fragment have multi atoms, matchg atoms together
                    if (hasMulticenterAtom(frags[fixAround])){
                        arrangeMcSgFragmentAround(frags, moleculeOverFragments, fixAround, molecule, fragsID, needBondIncrease);
                    }
                    // if todo fragment has connection with a central atom of a multurcentergroup
                    else if ((hasMulticenterSgroup.get(fixAround))){
                        arrangeCentralAtomFragsAround(frags, moleculeOverFragments, fixAround, molecule, fragsID, needBondIncrease);
                        needBondIncrease = false;
                    }
                    fixAround = locateNextFragToFixAround(fixAround, moleculeOverFragments, frags);
                }
            }
            //correc the central coordinates of multicenter sgroups
            for(int i = 0; i < molecule.getSgroupCount(); i++){
                Sgroup sg = molecule.getSgroup(i);
                if (sg instanceof MulticenterSgroup) {
                    MulticenterSgroup mulCenterSg = (MulticenterSgroup)sg;
                    MolAtom centralAtom = mulCenterSg.getCentralAtom();
                    int centralAtomIdx = molecule.indexOf(centralAtom);
                    if(centralAtomIdx < atomCount){
                        // This is set whenever the group has an atom, so n > 0 and the division
                        // below cannot be by zero.
                        boolean hasMultiInOneFrag = false;
                        double[] massCenter = new double[2];
                        int n = 0;
                        for(int j = mulCenterSg.getAtomCount()-1; j >= 0; j--){
                            MolAtom groupAtom = mulCenterSg.getAtom(j);
                            hasMultiInOneFrag = true;
                            massCenter[0] += groupAtom.getX();
                            massCenter[1] += groupAtom.getY();
                            n++;
                        }
                        if(hasMultiInOneFrag){
                            centralAtom.setXYZ(massCenter[0]/n,massCenter[1]/n,centralAtom.getZ());
                        }
                    }
                }
            }
            // revert z changes
            for(int i = 0; i < fragCount; i++){
                setZ(frags[i], 0);
            }
            // contract the expanded parent sgroups
            for (Sgroup sgroup : expandedParents) {
                ((SuperatomSgroup)sgroup).contract(0);
            }
            // Reports failure when checkMolCollapsion finds collapsed atoms.
            return !checkMolCollapsion(molecule);
        } else {
            // contract the expanded parent sgroups
            for (Sgroup sgroup : expandedParents) {
                ((SuperatomSgroup) sgroup).contract(0);
            }
        }
        return true;
    }

    /**
     * Returns the unvisited super atom with the most bonds. Ties go to the first one in
     * hasMulticenterSgroup. Returns -1 when all are visited.
     */
    private static int locateFirstFragment(MoleculeGraph superGraph, MoleculeGraph[] f, BitSet hasMulticenterSgroup){
        int maxConn = -1;
        int fixAround = -1;
        boolean hasMulticenterSg = false;
        int atomCount = superGraph.getAtomCount();
        for (int i=0; i<atomCount; i++){
            MolAtom atom = superGraph.getAtom(i);
            if (atom.getZ() != 2){
                if ( atom.getBondCount()>maxConn){
                    maxConn = atom.getBondCount();
                    hasMulticenterSg = hasMulticenterSgroup.get(i);
                    fixAround = i;
                }
                else if(atom.getBondCount()==maxConn){
                    if(!hasMulticenterSg){
                        if(hasMulticenterSgroup.get(i)){
                            hasMulticenterSg = hasMulticenterSgroup.get(i);
                            fixAround = i;
                        }
                    }
                }
            }
        }
        return fixAround;
    }

    private static boolean hasMulticenterAtom(MoleculeGraph m){
        for (int i= m.getAtomCount()-1; i>=0; i--){
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 137) return true;
        }
        return false;
    }

    /**
     * Returns an unvisited neighbour of idx, preferring the one whose fragment has fewer atoms, or
     * -1 when none qualifies.
     */
    private static int locateNextFragToFixAround(int idx, MoleculeGraph m, MoleculeGraph[] f){
        MolAtom atom = m.getAtom(idx);
        int fixAround = -1;
        int maxConn = 0;
        int bondCount = atom.getBondCount();
        for(int i = 0; i < bondCount; i++){
            MolAtom n = atom.getLigand(i);
            int atomIdx = m.indexOf(n);
            if(n.getZ() != 2){
                if (n.getBondCount() > maxConn){
                    maxConn = atom.getBondCount();
                    if (fixAround<0 || f[fixAround].getAtomCount() > f[atomIdx].getAtomCount()){
                        fixAround = atomIdx;
                    }
                }
            }
        }
        return fixAround;
    }

    /**
     * Places every unvisited neighbour fragment against the fixed one and marks it, so each is
     * placed only once.
     */
    private static void arrangeMcSgFragmentAround(MoleculeGraph[] fragments, MoleculeGraph superGraph, int fixedID, Molecule m, int[] fragsID, boolean needBondIncrease){
        if(needBondIncrease){
            increaseCoordBondLength(fragments[fixedID], 0.5);
        }
        MolAtom startAtom = superGraph.getAtom(fixedID);
        int bondCount = startAtom.getBondCount();
        for(int i = 0; i < bondCount; i++){
            MolAtom ligand = startAtom.getLigand(i);
            int fId = superGraph.indexOf(ligand);
            if(ligand.getZ() != 2){
                fixMcSgFrag(fId,fixedID,fragments,m,fragsID);
                ligand.setZ(2);
            }
        }
    }

    /**
     * Collects atoms of the fixed fragment with atomic number 137 that connectToFrag links to the
     * fragment being moved, with the matching sgroup index.
     */
    private static void fixMcSgFrag(int id_toFix, int id_fixed, MoleculeGraph[] fragments,Molecule m,int[] fragsID){
        CTransform3D T = new CTransform3D();
        MoleculeGraph fragTofix = fragments[id_toFix];
        MoleculeGraph fixedFrag = fragments[id_fixed];
        // fixed atom
        int fc = fixedFrag.getAtomCount();
        IntVector cIdx = new IntVector();
        IntVector mcsgIdx = new IntVector();
        for (int i=0; i<fc; i++){
            MolAtom a = fixedFrag.getAtom(i);
            int mcsg = -1;
            if (a.getAtno() == 137 && (mcsg = connectToFrag(a, id_toFix,m,fragsID)) >= 0){
                cIdx.add(i);
                mcsgIdx.add(mcsg);
            }
        }
        int l = mcsgIdx.size();
        if (l==1){
            int centerIdx = cIdx.get(0);
            MolAtom a = fixedFrag.getAtom(centerIdx);
            int mcsgIndex = mcsgIdx.get(0);
            MulticenterSgroup mcsg = (MulticenterSgroup)m.getSgroup(mcsgIndex);
            double[] cm = calcCM(mcsg);
            // Puts the sgroup's calcCM on atom a. The rotation below then turns around that same
            // point.
            T.setTranslation(a.getX()-cm[0], a.getY()-cm[1], 0);
            fragTofix.transform(T);
            if(a.getBondCount() > 1 && mcsg.getAtomCount() > 1){
                DPoint3 o = new DPoint3(a.getX(), a.getY(), 0 );
                int ctab[][] = fixedFrag.getCtab();
                // One pair per bonded neighbour of the center atom, each paired with the same
                // sgroup index, for getDist.
                IntVector lIdx = new IntVector(ctab[centerIdx]);
                IntVector mcIdx = new IntVector();
                for (int i=0; i<lIdx.size(); i++){
                    mcIdx.add(mcsgIndex);
                }
                double fi = 0;
                if (fragTofix.getAtomCount() == 2){
                    double s_tofix = slope(fragTofix.getAtomArray());
                    double s_fixed = slope(fixedFrag.getAtomArray());
                    // The cosine of the angle between two lines with slopes s1 and s2. Subtracting
                    // PI/2 makes them perpendicular; for s1 = s2 = 0, fi = -PI/2.
                    fi = Math.acos( (1+s_tofix*s_fixed)/( Math.sqrt(1+s_tofix*s_tofix)*Math.sqrt(1+s_fixed*s_fixed)) );
                    fi -= Math.PI/2;
                }else{
                    //rotate 360/n step
                    int n = 10;
                    int min_angle = rotateToMinDist(fragTofix,o,n,mcIdx,lIdx,T,fixedFrag,m);
                    fi = 2*Math.PI/n*(min_angle+1);
                }
                T.setRotation(0,0,1,fi);
                T.setRotationCenter(o);
                fragTofix.transform(T);
            }
        } else if (l>1){
            // Case with several matched centers: align their mean with the mean of the sgroup
            // centers, then rotate in 10 degree steps.
            double[] cm_c = new double[2]; // center of the fixed coordinate
            for (int i=0; i<l; i++){
                MolAtom a = fixedFrag.getAtom(cIdx.get(i));
                cm_c[0] += a.getX();
                cm_c[1] += a.getY();
            }
            cm_c[0] /= l;
            cm_c[1] /= l;
            double[] cm_g = new double[2];
            double[][] cm_s = new double[l][2];
            for (int i=0; i<l; i++){
                MulticenterSgroup mcsg = (MulticenterSgroup)m.getSgroup(mcsgIdx.get(i));
                cm_s[i] = calcCM(mcsg);
                cm_g[0] += cm_s[i][0];
                cm_g[1] += cm_s[i][1];
            }
            cm_g[0] /= l;
            cm_g[1] /= l;
            //move to center of the fixed frag
            T.setTranslation(cm_c[0]-cm_g[0],cm_c[1]-cm_g[1],0);
            fragTofix.transform(T);
            //rotate to minimum distances between matching centers
            DPoint3 o = new DPoint3(cm_c[0],cm_c[1],0);
            int n = 36; //rotate in 36 steps
            int min_angle = rotateToMinDist(fragTofix,o,n,mcsgIdx,cIdx,T,fixedFrag,m);
            T.setRotation(0,0,1,2*Math.PI/n*(min_angle+1));
            T.setRotationCenter(o);
            fragTofix.transform(T);
            //move matching centers to the same position
            for(int i=0; i<l; i++){
                MulticenterSgroup mcsg = (MulticenterSgroup)m.getSgroup(mcsgIdx.get(i));
                cm_s[i] = calcCM(mcsg);
                MolAtom a = fixedFrag.getAtom(cIdx.get(i));
                a.setXYZ(cm_s[i][0],cm_s[i][1],a.getZ());
            }
        } else if (errorLevel == 1){
            System.err.println("Some unexpected situation during multicenter arrangement");
        }
    }

    /**
     * Keeps the earliest step on ties, since the comparison is strict. T is overwritten with the
     * step rotation.
     */
    private static int rotateToMinDist(MoleculeGraph f, DPoint3 o, int n, IntVector mcsgIdx,IntVector cIdx, CTransform3D T, MoleculeGraph fixed, Molecule m){
        int min_angle = 0;
        double dist_min = Double.MAX_VALUE;
        T.setIdentity();
        T.setRotation(0, 0, 1, 2*Math.PI/n);
        T.setRotationCenter(o);
        // After the loop the fragment has turned n steps of 2*PI/n, a full circle, so it is back
        // where it started. The returned i therefore means i+1 steps; with n = 36 and i = 4 the
        // caller rotates by 5 * 10 = 50 degrees.
        for (int i=0; i<n; i++){
            f.transform(T);
            double d = getDist(mcsgIdx,m,cIdx,fixed);
            if (d<dist_min){
                dist_min = d;
                min_angle = i;
            }
        }
        return min_angle;
    }

    private static void arrangeCentralAtomFragsAround(MoleculeGraph[] fragments, MoleculeGraph superGraph, int fixedID, Molecule molecule, int[] fragsID, boolean needBondIncrease){
        CTransform3D T = new CTransform3D();
        IntVector mcSgroupIndices = new IntVector();
        // collect the indices of all multicenter sgroups of the molecule
        for(int i = 0; i < molecule.getSgroupCount(); i++){
            Sgroup sg = molecule.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                int sgAtomCount = sg.getAtomCount();
                for(int j = 0; j < sgAtomCount; j++){
                    // This adds i once, as soon as the sgroup has one atom, so multicenter sgroups
                    // with no atoms never enter the arrangement.
                    if(!mcSgroupIndices.contains(i)){
                        mcSgroupIndices.add(i);
                    }
                }
            }
        }

        int mcSgroupCount = mcSgroupIndices.size();
        // Group ids start at 1; 0 means the sgroup has not joined a group yet. The size of a group
        // is counted at the slot of the sgroup that opened or was matched.
        int[] groups = new int[mcSgroupCount]; // groups of multicenters which match the same direction
        int[] groupc = new int[mcSgroupCount+1]; // groups counter, number of members in a group
        int[] centralAtoms = new int[mcSgroupCount]; //central atom indices of multicenter sgroups
        int[] fragIdx = new int[mcSgroupCount];// multicenter to fragment mapping: fragIdx[multicentersgroup] = molecule fragment in which it is the central atoms

        int n = 0;
        for(int i = 0; i < mcSgroupCount; i++){
            MulticenterSgroup mulCenterSgroup = (MulticenterSgroup)molecule.getSgroup(mcSgroupIndices.get(i));
            //1. preposition it close to the centraltom (put its centerofmass ont he centralatom)
            double[] massCenter = calcCM(mulCenterSgroup);
            MolAtom centralAtom = mulCenterSgroup.getCentralAtom();
            int idx = molecule.indexOf(centralAtom);
            centralAtoms[i] = idx;
            int id_toFix = fragsID[idx];
            fragIdx[i] = id_toFix;
            MoleculeGraph fragTofix = fragments[id_toFix];
            //2. if needed, increase foci lengths in this fragment
            if(needBondIncrease){
                increaseCoordBondLength(fragTofix, 0.5);
            }
            T.setIdentity();
            // Shifts the whole fragment by calcCM minus the central atom, so the central atom
            // lands on the group's calcCM.
            T.setTranslation(massCenter[0]-centralAtom.getX(), massCenter[1]-centralAtom.getY(), 0 );
            fragTofix.transform(T);

            // find equal directions, group them
            for(int j = 0; j < i; j++){
                // actual sgroup has a group already
                MolAtom atom = molecule.getAtom(centralAtoms[j]);
                double d2 = dist2(centralAtom,atom);
                // Compares dist2 of the already moved central atoms. A value below 0.154 means the
                // two point the same way and share a group.
                if ( d2<0.154 ){
                    groups[i] = groups[j];
                    groupc[j]++;
                    break;
                }
            }
            if (groups[i] == 0){
                n++;
                // actual sgroup belongs to a new group
                groups[i] = n;
                groupc[i]++;
            }
            // 3. if it has atomlist is greater than 0
            if(centralAtom.getBondCount() > 0){
                // 3a. calculate the needed angle of fragment (the direction of its atom list)
                double fi = calcNeededAngle(mulCenterSgroup, massCenter);
                // 3b. caldulate the actial angle of the central atom
                DPoint3 centralAtomLoc = centralAtom.getLocation();
                MolAtom ligand = centralAtom.getLigand(0);
                double fi_0 = centralAtomLoc.angle2D(ligand.getX() , ligand.getY());
                // 3c. rotate the fragment by actiàl angle - needed agngle around central atom
                T.setIdentity();
                // Turns the fragment about the central atom so that the direction to its first
                // ligand becomes the needed angle fi.
                T.setRotation(0,0,1,fi-fi_0);
                T.setRotationCenter(centralAtomLoc);
                fragTofix.transform(T);
            }
            superGraph.getAtom(id_toFix).setZ(2);
        }
        // 4. if multiple multigeoup are pointed to smiler direction, add extra rotation int he right/left side's fragment
        for(int i = 0; i < mcSgroupCount; i++){
            int count = groupc[i];
            if(count > 1){
                int g = groups[i];
                double dfi = 0;
                if (count%2 == 1){
                    // Here n is reused as the member counter within the group, no longer the group
                    // count.
                    n = 1;    //we are at 90 degree. correction must be in the other direction
                }else{
                    n = 0;
                    dfi = Math.PI/8; //fine tune needed;
                }
                for(int j = i; j < mcSgroupCount; j++){
                    if(g == groups[j]){
                        MolAtom centralAtom = molecule.getAtom(centralAtoms[j]);
                        // 4a move to the first ligand a little 
                        if(centralAtom.getBondCount() > 0){
                            DPoint3 centralAtomLocation = centralAtom.getLocation();
                            MolAtom ligand = centralAtom.getLigand(0);
                            MoleculeGraph fragTofix = fragments[fragIdx[j]];
                            T.setIdentity();
                            // Moves the fragment a quarter of the way toward the central atom's
                            // first ligand before the spreading rotation.
                            T.setTranslation((ligand.getX() - centralAtom.getX())/4, (ligand.getY() - centralAtom.getY())/4,0);
                            fragTofix.transform(T);

                            // 4b rotate it to right angle 
                            int pm = n%2 == 0 ? 1 : -1;
                            // Integer n/2 with alternating sign spreads the members. For an odd
                            // count, n starts at 1, giving 0, +45 and -45 degrees. For an even
                            // count, n starts at 0, giving +22.5, -22.5, +67.5 and -67.5 degrees.
                            T.setRotation(0, 0, 1, pm*(n/2)*Math.PI/4 + pm*dfi);
                            T.setRotationCenter(centralAtomLocation);
                            fragTofix.transform(T);

                            // 4c. remove it from the group
                            groupc[j] = 0;
                            n++;
                        }
                    }
                }
            }
            groupc[i] = 0;
        }
        // 5. if fragment have 2 or more multicenter and removed atomlist point to the right direction, rotate around the first atom
        for(int i = 0; i < mcSgroupCount; i++){
            int fid = fragIdx[i];

            boolean fragHasMoreConnection = false;
            for(int j = i+1; j < mcSgroupCount; j++){
                if(fragIdx[j] == fid){
                    fragHasMoreConnection = true;
                    break;
                }
            }
            if(fragHasMoreConnection){
                MoleculeGraph attached = fragments[fid];
                MoleculeGraph fixed = fragments[fixedID];

                // Arguments are swapped relative to other calls: the fixed fragment is moved
                // against fragment fid.
                fixMcSgFrag(fixedID,fid,fragments,molecule,fragsID);
                boolean alreadyFixed = true;
                for(MolBond bond : superGraph.getAtom(fid).getBondArray()){
                    if(bond.getOtherAtom(superGraph.getAtom(fid)).getZ() != 2){
                        alreadyFixed = false;
                        break;
                    }
                }
                if(!alreadyFixed){
                    MolAtom a0 = fixed.getAtom(0);
                    MolAtom a1 = fixed.getAtomCount() > 1 ? fixed.getAtom(1) : null;

                    DPoint3 p0 = a0.getLocation();
                    DPoint3 p1 = (a1 != null ? a1.getLocation() : null);

                    //move a0 to p0
                    T.setIdentity();
                    T.setTranslation(a0.getX()-p0.x, a0.getY()-p0.y, 0);
                    fixed.transform(T);
                    attached.transform(T);
                    //rotate around a0 to match p1
                    if(a1 != null){
                        double fi = p0.angle2D(p1.x, p1.y) - p0.angle2D(a1.getX(), a1.getY());
                        T.setRotation(0,0,1,fi);
                        T.setRotationCenter(p0);
                        fixed.transform(T);
                        attached.transform(T);
                    }
                }
            }
        }
    }

    /**
     * For fewer than 3 atoms, returns the angle from the mean of outside ligands toward cm.
     * Otherwise it returns the angle from cm toward the mean of atoms having at least two ligands
     * inside the sgroup. Returns 0 when the points are within dist2 0.077.
     */
    private static double calcNeededAngle(MulticenterSgroup m, double[] cm){
        int ac = m.getAtomCount();
        if (ac < 3){
            double[] cm2 = new double[2];
            int n = 0;
            for (int j=0; j<m.getAtomCount(); j++){
                MolAtom a = m.getAtom(j);
                for (int i=0; i<a.getBondCount(); i++){
                    MolAtom l = a.getLigand(i);
                    if (!m.hasAtom(l)){
                        cm2[0] += l.getX();
                        cm2[1] += l.getY();
                        n++;
                    }
                }
            }
            cm2[0] /= n;
            cm2[1] /= n;
            if ( dist2(cm,cm2) < 0.077 ){
                return 0;   // The atom is very close to sthe center of its neighbours
            }
            DPoint3 o = new DPoint3(cm2[0],cm2[1],0);
            return o.angle2D(cm[0], cm[1]);
        }
        else{
            double[] cm2 = new double[2];
            int n = 0;
            for (int i=0; i<ac; i++){
                MolAtom a = m.getAtom(i);
                int nn = 0;
                // Counting stops at two, since only "more than one" matters.
                for (int j=0; j<a.getBondCount() && nn < 2; j++){
                    MolAtom l = a.getLigand(j);
                    if (m.hasAtom(l)){
                        nn++;
                    }
                }
                if (nn>1){
                    n++;
                    cm2[0] += a.getX();
                    cm2[1] += a.getY();
                }
            }
            cm2[0] /= n;
            cm2[1] /= n;
            if ( dist2(cm, cm2) < 0.077 ) return 0;   // The atom is very close to sthe center of its neighbours
            DPoint3 o = new DPoint3(cm[0],cm[1],0);
            return o.angle2D(cm2[0], cm2[1]);
        }
    }

}
