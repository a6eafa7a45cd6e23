/*
 * Finds axial and cis/trans stereo descriptors along chains of rigid parts that join two active
 * atoms. For each active atom, findActiveAtomPairs walks depth-first from rigid part to rigid part
 * (parts come from RigidPartDetection) and records every path that lands on another active atom. A
 * path with an even number of parts yields an AxialStereoDescriptor and an odd one a
 * CisTransStereoDescriptor, unless descriptorType rules that kind out. In iupac mode the paths are
 * first cut at ring rigid parts, and the cut points go to tetrahedral detection. Values come
 * either from double-bond flags (0D) or from coordinates, by carrying a ligand direction from the
 * first end of the path to the last and comparing it there.
 */
package beldetia.calculations.cip.recognizer;

import beldetia.common.util.IntVector;
import beldetia.struc.AxialStereoDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.CisTransStereoDescriptor;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolAtomUtil;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;
import beldetia.struc.util.moleculeutil.TopologyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;

class AXCTStereoDetection {

    /**
     * When true, paths are split at ring rigid parts before values are computed, and the atoms
     * between ring parts are sent to tetrahedral detection.
     */
    boolean iupac;
    MoleculeGraph molecule;
    BitSet activeAtoms;
    /**
     * Indexed by atom index; isLeavingAtomAllowed compares these values for the neighbours through
     * which a rigid part is entered.
     */
    int[] graphInvariants;
    /**
     * Computed once per instance in the constructors and shared by every path search.
     */
    RigidPart[] rigidParts;

    /**
     * Null means both axial and cis/trans descriptors are produced; AXIAL or CISTRANS suppresses
     * the other kind in calculateStereoValue.
     */
    CIPStereoDescriptorIface.CIPType descriptorType = null;

    /**
     * A walk from firstAtom over rigid parts: connectingRigidParts.get(i) leads to
     * connectingAtoms.get(i), so both lists always grow together and have the same size.
     */
    private static class Path {

        int firstAtom = -1;
        ArrayList<Integer> connectingAtoms = new ArrayList<Integer>();
        ArrayList<RigidPart> connectingRigidParts = new ArrayList<RigidPart>();

        /**
         * Copies both lists so a branch of the search can extend its own path without changing the
         * parent path that other branches still use.
         */
        Path(Path path) {
            connectingAtoms = new ArrayList<Integer>(path.connectingAtoms);
            firstAtom = path.firstAtom;
            connectingRigidParts = new ArrayList<RigidPart>(path.connectingRigidParts);
        }

        Path(int atomIndex) {
            super();
            firstAtom = atomIndex;
        }

        int lastAtom() {
            return (connectingAtoms.get(connectingAtoms.size() - 1));
        }

        /**
         * Picks entry size/2 - 1 of connectingAtoms; with two rigid parts that is
         * connectingAtoms.get(0), the atom between the first and second part.
         */
        int centerAtom() {
            return (connectingAtoms.get(connectingAtoms.size() / 2 - 1));
        }

        RigidPart firstRigidPart() {
            return (connectingRigidParts.get(0));
        }

        RigidPart lastRigidPart() {
            return (connectingRigidParts.get(connectingRigidParts.size() - 1));
        }

        /**
         * Compares by identity, so only the very same RigidPart instance counts as contained.
         */
        public boolean contains(RigidPart ring) {
            for (int i = 0; i < connectingRigidParts.size(); i++) {
                if (connectingRigidParts.get(i) == ring) {
                    return (true);
                }
            }
            return (false);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (RigidPart r : connectingRigidParts) {
                sb.append(r).append(",");
            }
            sb.append("]");
            return (sb.toString());
        }
    }

    public AXCTStereoDetection(MoleculeGraph molecule,
                               BitSet activeAtoms,
                               int[] graphInvariants,
                               boolean iupac) {
        super();
        this.molecule = molecule;
        this.activeAtoms = activeAtoms;
        this.graphInvariants = graphInvariants;
        this.rigidParts = RigidPartDetection.detectRigidParts(molecule);
        this.iupac = iupac;
    }

    public AXCTStereoDetection(MoleculeGraph molecule, BitSet activeAtoms, int[] graphInvariants, boolean iupac,
            CIPStereoDescriptorIface.CIPType type) {
        super();
        this.molecule = molecule;
        this.activeAtoms = activeAtoms;
        this.graphInvariants = graphInvariants;
        this.rigidParts = RigidPartDetection.detectRigidParts(molecule);
        this.iupac = iupac;
        // Any other type, including null, falls back to null, which means no restriction.
        this.descriptorType = (type == CIPStereoDescriptorIface.CIPType.AXIAL || type == CIPStereoDescriptorIface.CIPType.CISTRANS) ?
                type : null;
    }

    /**
     * Each active atom starts its own search, so a pair of active atoms may be reached from either
     * end; every path found is passed on and the results go into the shared set.
     */
    public void calculateAXCTStereoDescriptors(HashSet<CIPStereoDescriptorIface> descriptors) {

        ArrayList<Path> pathList = null;

        for (int i = activeAtoms.nextSetBit(0); i >= 0; i = activeAtoms.nextSetBit(i + 1)) {

            // A fresh list per start atom keeps each atom's paths separate, so the split or value
            // step sees only paths that begin at i.
            pathList = new ArrayList<Path>();
            findActiveAtomPairs(i, pathList, new Path(i));
            if (pathList.size() > 0) {
                if (iupac) {
                    calculateStereoValueWithoutRigidParts(pathList, descriptors);
                } else {
                    calculateStereoValue(pathList, descriptors);
                }
            }
        }
    }

    /**
     * Cuts each path at ring rigid parts and at its end, keeping the runs of non-ring parts as
     * shorter paths. An atom where a ring part begins, or the path's first atom, is marked for
     * tetrahedral detection unless non-ring parts lead up to it. Example A-ring-B-X-C-Y-D with X
     * and Y non-ring: A is marked, the empty run from A is dropped, and B-X-C-Y-D is kept; D is
     * not marked because two non-ring parts precede it.
     */
    private void calculateStereoValueWithoutRigidParts(ArrayList<Path> pathList,
                                                       HashSet<CIPStereoDescriptorIface> descriptors) {

        Path newPath = null;
        TetrahedralStereoDetection tetrahedralStereoDetection = new TetrahedralStereoDetection();
        BitSet[] tetrahedralBitSets = {new BitSet(), new BitSet()};
        ArrayList<Path> separatedPaths = new ArrayList<Path>();

        for (Path path : pathList) {
            RigidPart ring;
            int a1;
            int consecutiveAxialBondCount = 0;
            newPath = null;
            // The loop runs one step past the last part; that step sees ring == null and closes
            // the run still open at the path end.
            for (int i = 0; i <= path.connectingRigidParts.size(); i++) {
                ring = (i < path.connectingRigidParts.size()) ? path.connectingRigidParts.get(i) : null;
                // a1 is the atom where part i starts: firstAtom for i == 0, else the atom reached
                // by part i - 1.
                a1 = (i == 0)
                        ? path.firstAtom
                        : path.connectingAtoms.get(i - 1);
                if (newPath == null) {
                    newPath = new Path(a1);
                }
                if (ring == null || ring instanceof RingRigidPart) {
                    // A zero count means a1 follows a ring part or is the path start, so it sits
                    // between rings rather than on an axis.
                    if (consecutiveAxialBondCount == 0) {
                        tetrahedralBitSets[0].set(a1);
                    }
                    // A run that collected no non-ring part is dropped.
                    if (newPath.connectingRigidParts.size() > 0) {
                        separatedPaths.add(newPath);
                    }
                    newPath = null;
                    consecutiveAxialBondCount = 0;
                } else {
                    newPath.connectingAtoms.add(path.connectingAtoms.get(i));
                    newPath.connectingRigidParts.add(ring);
                    consecutiveAxialBondCount++;
                }
            }
        }
        // Only the marked atoms in tetrahedralBitSets[0] are filled; the set at index 1 stays
        // empty.
        tetrahedralStereoDetection.calculateTetrahedralDescriptors(tetrahedralBitSets[1], tetrahedralBitSets[0],
                                                                   molecule, descriptors);
        calculateStereoValue(separatedPaths, descriptors);
    }

    /**
     * For each path, takes the ligands of both end atoms outside the end rigid parts, requires
     * both ends to qualify as stereo centres, and then picks the descriptor kind by the parity of
     * the part count.
     */
    private void calculateStereoValue(ArrayList<Path> pathList,
                                      HashSet<CIPStereoDescriptorIface> descriptors) {

        CIPStereoDescriptorIface descriptor = null;
        int[] ligands1;
        int[] ligands2;
        StereoActivePart sap1;
        StereoActivePart sap2;

        for (Path path : pathList) {
            descriptor = null;
            ligands1 = getStereoActivePartLigands(path.firstAtom, path.firstRigidPart(), molecule);
            ligands2 = getStereoActivePartLigands(path.lastAtom(), path.lastRigidPart(), molecule);
            if (isAXCTStereoCenter(path.firstAtom, ligands1)
                && isAXCTStereoCenter(path.lastAtom(), ligands2)) {
                sap1 = new StereoActivePart(path.firstAtom, ligands1);
                sap2 = new StereoActivePart(path.lastAtom(), ligands2);
                // Example: two parts (an axis through two units) give an axial descriptor; one or
                // three parts give cis/trans.
                if ((path.connectingRigidParts.size() % 2) == 0) {
                    if (descriptorType != CIPStereoDescriptorIface.CIPType.CISTRANS) {
                        descriptor = new AxialStereoDescriptor(calculateAxialValue(path, molecule, sap1, sap2),
                                                               path.centerAtom(), sap1, sap2);
                    }
                } else {
                    if (descriptorType != CIPStereoDescriptorIface.CIPType.AXIAL) {
                        descriptor = new CisTransStereoDescriptor(calculateCisTransValue(path, molecule, sap1, sap2),
                                                                  sap1, sap2);
                    }
                }
                if (descriptor != null) {
                    descriptors.add(descriptor);
                }
            }
        }
    }

    /**
     * An end qualifies with one or two ligands outside its rigid part, or with any implicit
     * hydrogen; a neutral nitrogen that is not an imine nitrogen must also be rigid.
     */
    private boolean isAXCTStereoCenter(int centerAtomIndex, int[] ligandIndexes) {

        MolAtom a = molecule.getAtom(centerAtomIndex);
        boolean goodNitrogen = true;
        // a neutral non-imine nitrogen only counts when it is rigid
        if (a.getAtno() == 7
                && a.getCharge() == 0
                && !TopologyUtil.isImineN(a)) {
            goodNitrogen = TopologyUtil.isRigidN(a);
        }

        return (goodNitrogen
                && ((ligandIndexes.length > 0 && ligandIndexes.length < 3)
                || a.getImplicitHcount() > 0));
    }

    /**
     * True if some ligand bond has bits under mask 0x30 set as seen from the centre and that bond
     * starts at the centre atom.
     */
    private boolean hasWedge(StereoActivePart sap, MoleculeGraph m) {
        int[] ligands;
        MolAtom center;
        MolAtom other;
        MolBond b;

        ligands = sap.getLigands();
        center = m.getAtom(sap.getStereoActiveAtom());
        for (int i = 0; i < ligands.length; i++) {
            other = m.getAtom(ligands[i]);
            b = center.getBondTo(other);
            if (((b.getStereo1(center) & 0x30) != 0)
                && center.equals(b.getAtom1())) {
                return true;
            }
        }
        return false;
    }

    /**
     * In 0D, or in 2D with no wedge at either end, the axis cannot be oriented, so the result is
     * UNKNOWN before any coordinates are read.
     */
    public CIPStereoDescriptorIface.CIPValue.AxialStereoValue calculateAxialValue(Path path, MoleculeGraph m, StereoActivePart sap1, StereoActivePart sap2) {
        if (m.getDim() == 0 || (m.getDim() == 2 && !hasWedge(sap1, m) && !hasWedge(sap2, m))) {
            return (CIPStereoDescriptorIface.CIPValue.AxialStereoValue.UNKNOWN);
        }

        if (isWigglyByBondStereo(path, m, sap1, sap2)) {
            return CIPStereoDescriptorIface.CIPValue.AxialStereoValue.WIGGLY;
        }

        // The frame holds p[0] as the carried ligand point beyond the axis, p[1] as the far axis
        // end next to the last atom, p[2] as the last atom and p[3] as its chosen ligand.
        DPoint3[] p = getReferenceFrameCoords(path, m, sap1, sap2);
        DPoint3 axisToFront = p[3];
        axisToFront.subtract(p[2]);
        // subtract changes the point it is called on, so p[0] has to be reduced by p[1] before
        // p[1] itself is turned into the axis vector.
        DPoint3 axisToBack = p[0];
        axisToBack.subtract(p[1]);
        DPoint3 axisFrontToAxisBack = p[1];
        axisFrontToAxisBack.subtract(p[2]);

        return StereoCalculations.calculateValue(axisToFront, axisToBack, axisFrontToAxisBack);
    }


    private boolean isWigglyByBondStereo(Path path, MoleculeGraph m, StereoActivePart sap1, StereoActivePart sap2) {
        return (hasWiggly(sap1, m)
                || hasWiggly(sap2, m)
                || hasCisTransDoubleBond(m, path));
    }


    /**
     * Walks the path part by part; for each part whose two ends share a direct double bond, flag
     * value 192 (the value calcCisTransStereoIn0D maps to WIGGLY) makes the whole path wiggly.
     */
    private boolean hasCisTransDoubleBond(MoleculeGraph m, Path path) {

        MolBond bond = null;
        int a1 = path.firstAtom;
        int a2;
        int stereoValue;

        for (RigidPart rigidPart : path.connectingRigidParts) {
            a2 = rigidPart.getOppositeAtom(a1);
            bond = getConnectingDoubleBond(m, a1, a2);
            if (bond != null) {
                stereoValue = bond.getFlags() & 0x1c0;
                if (stereoValue == 192) {
                    return true;
                }
            }
            // The end reached by this part is the start of the next part.
            a1 = a2;
        }
        return false;
    }


    /**
     * The first end's ligand direction is moved along the path to the last end, where the frame is
     * built, so both ligands are compared in the same place.
     */
    private DPoint3[] getReferenceFrameCoords(Path path, MoleculeGraph m, StereoActivePart sap1, StereoActivePart sap2) {
        DPoint3 v = getLigandVector(m, sap1);
        translateLigandToOtherEnd(m, path, v);
        return generateReferenceCoords(m, path, sap1, sap2, v);
    }

    private DPoint3[] generateReferenceCoords(MoleculeGraph m, Path path, StereoActivePart sapStart, StereoActivePart sapEnd, DPoint3 v) {
        DPoint3[] p = new DPoint3[4];
        int maxLigandIdx;
        int referenceSapAtom = sapEnd.getStereoActiveAtom();

        // p[1] is the other end of the last part's axis, seen from the last atom.
        p[1] = path.lastRigidPart().getAxisOtherEndLocation(referenceSapAtom);
        p[2] = m.getAtom(referenceSapAtom).getLocation();
        // Cloned so that adding v does not move p[1].
        p[0] = p[1].clone();
        p[0].add(v);

        int[] ligands = sapEnd.getLigands();
        // With no ligand, p[3] starts at the atom itself; in 3D it is moved in the implicit
        // hydrogen direction, in 2D only its z is set from any wedge, with -1 meaning no ligand
        // bond.
        if (ligands.length == 0) {
            p[3] = p[2].clone();
            if (m.getDim() == 3) {
                addImplicitHcoord(p[3], m.getAtom(sapEnd.getStereoActiveAtom()));
            } else {
                convertWedges(-1, p[3], sapEnd, m);
            }
        } else {
            // The ligand chosen by StereoCalculations.getMaxValue gives p[3]; its wedge sets its z
            // in 2D.
            maxLigandIdx = StereoCalculations.getMaxValue(sapEnd.getLigands());
            p[3] = m.getAtom(maxLigandIdx).getLocation();
            convertWedges(maxLigandIdx, p[3], sapEnd, m);
        }
        return p;
    }

    private void translateLigandToOtherEnd(MoleculeGraph mol, Path path, DPoint3 v) {
        int dim = mol.getDim();
        if (dim == 3) {
            translateLigandToOtherEnd3D(path, v);
        } else {
            translateLigandToOtherEnd2D(mol, path, v);
        }
    }

    /**
     * Turns v in the plane by the angle between the axis at the first end (first atom to its axis
     * end) and the axis at the last end (axis end to last atom). Example: first axis along +x and
     * last along +y give a quarter turn about z. When the sine of the angle is at most 1e-5 v is
     * left as is.
     */
    private void translateLigandToOtherEnd2D(MoleculeGraph mol, Path path, DPoint3 v) {

        DPoint3 v1 = path.firstRigidPart().getAxisOtherEndLocation(path.firstAtom);
        v1.subtract(mol.getAtom(path.firstAtom).getLocation());
        DPoint3 v2 = mol.getAtom(path.lastAtom()).getLocation();
        v2.subtract(path.lastRigidPart().getAxisOtherEndLocation(path.lastAtom()));
        Double angle = v1.angle3D(v2);
        double epsilon = 0.00001;
        if (Math.sin(angle) > epsilon) {
            CTransform3D transformation = new CTransform3D();
            transformation.setRotation(0, 0, 1, angle);
            transformation.transform(v);
        }
    }

    /*
     * Moves the vector along the path, rigid part by rigid part.
     */
    private void translateLigandToOtherEnd3D(Path path, DPoint3 v) {
        int fromAtomIdx = path.firstAtom;
        int toAtomIdx;
        // Each part moves v from its entry atom to its exit atom, so the parts must be applied in
        // path order.
        for (RigidPart rigidPart : path.connectingRigidParts) {
            toAtomIdx = rigidPart.getOppositeAtom(fromAtomIdx);
            rigidPart.transform(v, fromAtomIdx, toAtomIdx);
            fromAtomIdx = toAtomIdx;
        }
    }


    /**
     * True if some ligand bond has stereo value 48 as seen from the centre and starts at the
     * centre atom.
     */
    private boolean hasWiggly(StereoActivePart sap, MoleculeGraph m) {
        int[] ligands;
        MolAtom center;
        MolAtom other;
        MolBond b;

        ligands = sap.getLigands();
        center = m.getAtom(sap.getStereoActiveAtom());
        for (int i = 0; i < ligands.length; i++) {
            other = m.getAtom(ligands[i]);
            b = center.getBondTo(other);
            if ((b.getStereo1(center) == 48) && center.equals(b.getAtom1())) {
                return (true);
            }
        }
        return (false);
    }


    /**
     * Collects neighbours that are not in the given rigid part, scanning bonds from last to first,
     * so the array is in reverse bond order. Example: an atom bonded to one atom of the part and
     * to two outside atoms gives two ligands.
     */
    private int[] getStereoActivePartLigands(int index, RigidPart rigidPart, MoleculeGraph molecule) {

        MolAtom atom = molecule.getAtom(index);
        IntVector atoms = new IntVector(4);
        for (int i = atom.getBondCount() - 1; i > -1; i--) {
            if (!rigidPart.containsAtom(molecule.indexOf(atom.getLigand(i)))) {
                atoms.add(molecule.indexOf(atom.getLigand(i)));
            }
        }
        return (atoms.toArray());
    }

    private CIPStereoDescriptorIface.CIPValue.CisTransStereoValue calculateCisTransValue(Path path, MoleculeGraph m,
                                                                                         StereoActivePart sap1, StereoActivePart sap2) {
        // The wiggly check comes first, so wiggly bond stereo wins over the dimension.
        if (isWigglyByBondStereo(path, m, sap1, sap2)) {
            return (CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.WIGGLY);
        } else if (m.getDim() == 0) {
            return (calcCisTransStereoIn0D(m, sap1, sap2));
        } else {
            return (calcCisTransStereoIn2or3D(path, m, sap1, sap2));
        }
    }

    /**
     * Coordinates decide only when wedges and ligand positions are unambiguous; otherwise the
     * result is UNKNOWN.
     */
    private CIPStereoDescriptorIface.CIPValue.CisTransStereoValue calcCisTransStereoIn2or3D(Path path, MoleculeGraph m, StereoActivePart sap1, StereoActivePart sap2) {
        if (isUndeterminableCisTrans(m, path, sap1, sap2)) {
            return (CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.UNKNOWN);
        }
        DPoint3[] p = getReferenceFrameCoords(path, m, sap1, sap2);
        return (calcCisTransStereoFromCoordinates(p[0], p[1], p[2], p[3]));
    }

    /**
     * The wedge check applies only to 2D; the ligand position check applies at both ends in any
     * dimension.
     */
    private static boolean isUndeterminableCisTrans(MoleculeGraph m, Path path, StereoActivePart sap1, StereoActivePart sap2) {
        return (m.getDim() == 2 && hasUndefinedWedges(m, sap1, sap2))
                || hasUndefinedLigandPositions(m, path.firstRigidPart(), sap1)
                || hasUndefinedLigandPositions(m, path.lastRigidPart(), sap2);
    }

    /**
     * Undefined if either end has inconsistent wedges, or if just one of the two ends has a wedge.
     */
    private static boolean hasUndefinedWedges(MoleculeGraph m, StereoActivePart sap1, StereoActivePart sap2) {
        return !isConsistentWedges(m, sap1)
                || !isConsistentWedges(m, sap2)
                || hasWedge(m.getAtom(sap1.getStereoActiveAtom())) !=
                hasWedge(m.getAtom(sap2.getStereoActiveAtom()));
    }

    /**
     * The first bond found with stereo value 16 or 32 decides: true only if that bond starts at
     * this atom, and later bonds are not looked at.
     */
    private static boolean hasWedge(MolAtom stereoActiveAtom) {
        for (MolAtom ligand : stereoActiveAtom.ligands()) {
            MolBond bond = stereoActiveAtom.getBondTo(ligand);
            int bondStereo = bond.getStereo1(stereoActiveAtom);
            if (bondStereo == 16 ||
                    bondStereo == 32) {
                return bond.getAtom1() == stereoActiveAtom;
            }
        }
        return false;
    }


    /**
     * Checks that exactly one wedge starts at the center atom.
     */
    private static boolean hasOneWedge(MolAtom stereoActiveAtom) {
        boolean oneWedgeFound = false;
        int boundStereo;
        // Only 16 or 32 bonds that start at this atom count; the second such bond returns false at
        // once, and none gives false.
        for (MolBond bound : stereoActiveAtom.getBondArray()) {
            boundStereo = bound.getStereo1(stereoActiveAtom);
            if (boundStereo == 16
                    || boundStereo == 32) {
                if (bound.getAtom1().equals(stereoActiveAtom)) {
                    if (oneWedgeFound) {
                        return false;
                    }
                    oneWedgeFound = true;
                }
            }
        }
        return oneWedgeFound;
    }

    /**
     * More than one bond into the rigid part (bond count minus ligand count above 1) is the
     * tighter case: one ligand needs exactly one wedge starting here, and two ligands need
     * different stereo values. Otherwise two ligands only fail when both carry the same 16 or 32
     * value, e.g. both 16.
     */
    private static boolean isConsistentWedges(MoleculeGraph m, StereoActivePart sap) {
        MolAtom stereoAtom = m.getAtom(sap.getStereoActiveAtom());
        int[] ligands = sap.getLigands();
        if (stereoAtom.getBondCount() - ligands.length > 1) {
            if (ligands.length == 1) {
                return hasOneWedge(stereoAtom);
            } else if (ligands.length == 2) {
                int bond1Stereo =
                        m.getAtom(ligands[0]).getBondTo(stereoAtom).getStereo1(stereoAtom);
                int bond2Stereo =
                        m.getAtom(ligands[1]).getBondTo(stereoAtom).getStereo1(stereoAtom);
                return bond1Stereo != bond2Stereo;
            }
        }else if (ligands.length == 2) {
            int bond1Stereo = m.getAtom(ligands[0]).getBondTo(stereoAtom).getStereo1(stereoAtom);
            int bond2Stereo = m.getAtom(ligands[1]).getBondTo(stereoAtom).getStereo1(stereoAtom);
            return bond1Stereo != bond2Stereo ||
                    (bond1Stereo != 16 &&
                            bond1Stereo != 32);
        }
        return true;    // Bonds without wedge always match ..
    }

    /**
     * Only checked when the end has no wedge. A single ligand in line with the atom and its axis
     * end, or two ligands that the coordinate test finds CIS or UNKNOWN against the line from the
     * atom to its axis end, leave the ligand positions undefined.
     */
    private static boolean hasUndefinedLigandPositions(MoleculeGraph m, 
                                                       RigidPart rigidPart, 
                                                       StereoActivePart sap) {
        MolAtom stereoAtom = m.getAtom(sap.getStereoActiveAtom());
        if (!hasWedge(stereoAtom)) {
            int[] ligands = sap.getLigands();
            if (ligands.length == 1) {
                MolAtom ligand = m.getAtom(ligands[0]);
                return DPoint3.isCollinear(ligand.getLocation(), 
                                           stereoAtom.getLocation(), 
                                           rigidPart.getAxisOtherEndLocation(sap.getStereoActiveAtom()));
            } else if (ligands.length == 2) {
                MolAtom ligand1 = m.getAtom(ligands[0]);
                MolAtom ligand2 = m.getAtom(ligands[1]);
                CIPStereoDescriptorIface.CIPValue.CisTransStereoValue stereo = calcCisTransStereoFromCoordinates(ligand1.getLocation(),
                        stereoAtom.getLocation(), rigidPart.getAxisOtherEndLocation(sap.getStereoActiveAtom()),
                        ligand2.getLocation());
                // CIS here means both ligands lie on the same side of that line.
                if (stereo == CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.CIS ||
                        stereo == CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.UNKNOWN) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Without coordinates, the value comes from the flags of a double bond directly between the
     * two end atoms; any other link gives UNKNOWN.
     */
    private CIPStereoDescriptorIface.CIPValue.CisTransStereoValue calcCisTransStereoIn0D(MoleculeGraph mol,
                                                                                         StereoActivePart sap1,
                                                                                         StereoActivePart sap2) {
        MolBond bond = getConnectingDoubleBond(mol, sap1.getStereoActiveAtom(), sap2.getStereoActiveAtom());
        if (bond == null) {
            return (CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.UNKNOWN);
        } else {
            int atom1Index;
            int atom2Index;

            // The bond's reference atoms are swapped when the bond starts at the second end, so
            // atom1Index always belongs to sap1's side.
            if (bond.getAtom1() == mol.getAtom(sap1.getStereoActiveAtom())) {
                atom1Index = mol.indexOf(bond.getCTAtom1());
                atom2Index = mol.indexOf(bond.getCTAtom4());
            } else {
                atom1Index = mol.indexOf(bond.getCTAtom4());
                atom2Index = mol.indexOf(bond.getCTAtom1());
            }

            int[] ligands = sap1.getLigands();
            Arrays.sort(ligands);
            int maxLigandIndex1 = (ligands.length > 0) ? ligands[ligands.length - 1] : -1;
            ligands = sap2.getLigands();
            Arrays.sort(ligands);
            int maxLigandIndex2 = (ligands.length > 0) ? ligands[ligands.length - 1] : -1;

            // inversion is true when exactly one reference atom differs from its end's
            // highest-index ligand. Example: sap1 ligands {3,7}, sap2 {9}, references 3 and 9: 3
            // is not 7 but 9 is 9, so inversion is true and flag 64 gives CIS.
            boolean inversion = (atom1Index == maxLigandIndex1) != (atom2Index == maxLigandIndex2);

            int stereoValue = bond.getFlags() & 0x1c0;
            switch (stereoValue) {
                case 64:
                    return inversion ? CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.CIS
                                     : CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.TRANS;
                case 128:
                    return inversion ? CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.TRANS
                                     : CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.CIS;
                case 192:
                    return (CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.WIGGLY);
                default:
                    return (CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.UNKNOWN);
            }
        }
    }

    /**
     * Returns null both when no bond joins the atoms and when the bond is not of type 2.
     */
    private MolBond getConnectingDoubleBond(MoleculeGraph mol, int endAtom1, int endAtom2) {
        MolAtom atom1 = mol.getAtom(endAtom1);
        MolAtom atom2 = mol.getAtom(endAtom2);
        MolBond bond = atom1.getBondTo(atom2);
        return (bond == null) ? null : ((bond.getType() == 2) ? bond : null);
    }


    /**
     * Gives the direction from the centre to the ligand chosen by StereoCalculations.getMaxValue;
     * with no ligands it is the zero vector, plus the implicit hydrogen direction in 3D.
     */
    private DPoint3 getLigandVector(MoleculeGraph m, StereoActivePart sap) {
        MolAtom center;
        int centerAtomIdx = sap.getStereoActiveAtom();
        center = m.getAtom(centerAtomIdx);

        int ligandIdx = -1;
        DPoint3 v;
        int[] SAPligands = sap.getLigands();
        if (SAPligands.length == 0) {
            v = new DPoint3();
            if (m.getDim() == 3) {
                addImplicitHcoord(v, center);
            }
        } else {
            ligandIdx = StereoCalculations.getMaxValue(sap.getLigands());
            v = m.getAtom(ligandIdx).getLocation();
            v.subtract(center.getLocation());
        }
        // ligandIdx stays -1 when there is no ligand, which convertWedges passes on as a null
        // bond.
        convertWedges(ligandIdx, v, sap, m);
        return v;
    }


    /**
     * Only 2D input is changed; 3D coordinates already carry depth.
     */
    private void convertWedges(int ligandIdx, DPoint3 v, StereoActivePart sap, MoleculeGraph m) {
        if (m.getDim() == 2) {
            MolAtom center = m.getAtom(sap.getStereoActiveAtom());
            MolAtom ligand = null;
            MolBond b = null;
            if (ligandIdx >= 0) {
                ligand = m.getAtom(ligandIdx);
                b = center.getBondTo(ligand);
            }
            int f = StereoCalculations.convertWedge(center, b, false);
            // wedge up lifts the point above the plane, wedge down below it
            if (f == 16) {
                v.z = 10;
            } else if (f == 32) {
                v.z = -10;
            }
        }
    }


    /**
     * Adds the direction from the centroid of all neighbours to the centre atom. Example:
     * neighbours at (1,0,0) and (-1,1,0) around (0,0,0) have centroid (0,0.5,0), so (0,-0.5,0) is
     * added.
     */
    private void addImplicitHcoord(DPoint3 v, MolAtom centerAtom) {
        DPoint3 c = new DPoint3();
        DPoint3 v1;
        int bc = centerAtom.getBondCount();
        for (int i = 0; i < bc; i++) {
            v1 = centerAtom.getLigand(i).getLocation();
            c.add(v1);
        }
        c.x /= bc;
        c.y /= bc;
        c.z /= bc;
        DPoint3 center = centerAtom.getLocation();
        center.subtract(c);
        v.add(center);
    }


    /**
     * Depth-first search: each allowed part containing the current atom extends a copy of the path
     * to the part's opposite atom. A path is recorded whenever it reaches an active atom, and the
     * search goes on past it, so longer paths through that atom are found too.
     */
    private void findActiveAtomPairs(int incomingAtomIndex, ArrayList<Path> validPathList, Path incomingPath) {

        ArrayList<RigidPart> leavingParts = getNextRigidParts(incomingAtomIndex, incomingPath);
        if (leavingParts.size() > 0) {
            int oppositeLeaving;
            Path newPath;
            for (RigidPart part : leavingParts) {
                oppositeLeaving = part.getOppositeAtom(incomingAtomIndex);
                // -1 from getOppositeAtom means the part has no opposite atom to go to; the atom
                // check keeps a path from visiting the same connecting atom twice.
                if ((oppositeLeaving != -1)
                        && hasAllowedDoubleBondCount(incomingAtomIndex)
                        && isLeavingAtomAllowed(incomingAtomIndex, part)
                        && this.isLeavingPartAllowed(incomingPath, part)
                        && !incomingPath.connectingAtoms.contains(oppositeLeaving)) {

                    newPath = new Path(incomingPath);
                    newPath.connectingAtoms.add(oppositeLeaving);
                    newPath.connectingRigidParts.add(part);
                    if (activeAtoms.get(oppositeLeaving)) {
                        validPathList.add(newPath);
                    }
                    this.findActiveAtomPairs(oppositeLeaving, validPathList, newPath);
                }
            }
        }
    }

    /**
     * An atom with three or more double bonds cannot be left.
     */
    private boolean hasAllowedDoubleBondCount(int incomingAtomIndex) {
        int doubleBondCount = MolAtomUtil.getBondCountWithType(molecule.getAtom(incomingAtomIndex), 2);
        return (doubleBondCount < 3);
    }

    /**
     * Allowed only if the neighbours entered through bonds of the part all share one graph
     * invariant, e.g. two ring neighbours with invariants 5 and 5 pass, 5 and 6 fail; none at all
     * also fails.
     */
    private boolean isLeavingAtomAllowed(int incomingAtomIndex, RigidPart part) {
        MolAtom incomingAtom = molecule.getAtom(incomingAtomIndex);
        HashSet<Integer> set = new HashSet<Integer>();
        for (MolAtom ligand : incomingAtom.getLigands()) {
            int ligandIndex = molecule.indexOf(ligand);
            if (part.containsAtom(ligandIndex) && part.containsBond(molecule.indexOf(incomingAtom.getBondTo(ligand)))) {
                set.add(graphInvariants[ligandIndex]);
            }
        }
        return (set.size() == 1);
    }


    /**
     * A part sharing a bond with the part just used is refused, so the walk cannot step between
     * overlapping parts.
     */
    private boolean isLeavingPartAllowed(Path incomingPath, RigidPart part) {
        if ((incomingPath.connectingRigidParts.size() > 0) && part.hasCommonBond(incomingPath.lastRigidPart())) {
            return (false);
        }
        return (true);
    }

    /**
     * Parts already on the path are skipped, which together with the atom check in
     * findActiveAtomPairs ends the recursion.
     */
    private ArrayList<RigidPart> getNextRigidParts(int atomIndex, Path incomingPath) {

        ArrayList<RigidPart> containingParts = new ArrayList<RigidPart>();
        for (RigidPart part : rigidParts) {
            if (!incomingPath.contains(part) && part.containsAtom(atomIndex)) {
                containingParts.add(part);
            }
        }
        return (containingParts);
    }

    /**
     * Calculates CIS/TRANS from atom coordinates for the arrangement
     * Atom1  Atom2\___/Atom3  Atom4.
     * Returns UNKNOWN if the double bond is virtually straight or two atoms coincide.
     * @param atom1 3D coordinate of first atom 
     * @param atom2 3D coordinate of second atom 
     * @param atom3 3D coordinate of third atom 
     * @param atom4 3D coordinate of fourth atom 
     * @return TRANS, CIS or UNKNOWN; <code>null</code> if any coordinate is missing
     */
    public static CIPStereoDescriptorIface.CIPValue.CisTransStereoValue calcCisTransStereoFromCoordinates(
            DPoint3 atom1, DPoint3 atom2, DPoint3 atom3, DPoint3 atom4) {

        if (atom1 == null || atom2 == null || atom3 == null || atom4 == null) {
            return (null);
        }
        if (atom1.equals(atom2) || atom3.equals(atom4)) {
            //if atom 1 and atom2 coincide OR two atom4 and atom3 coincide, we can not determine CIS/TRANS
            return (CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.UNKNOWN);
        }

        /*get vectors from atom2 to atom1, from atom2 to atom3 and from atom3 to atom4*/
        DPoint3 vector1to2 = DPoint3.subtract(atom1, atom2);
        // With a = atom1 - atom2, m = atom3 - atom2 and b = atom4 - atom3, the scalar products
        // below give eval = (a·m)(m·b) - (a·b)(m·m), which equals (a×m)·(m×b), so its sign
        // compares the two ligands across the axis m.
        DPoint3 vectorMid = DPoint3.subtract(atom3, atom2);
        DPoint3 vector3to4 = DPoint3.subtract(atom4, atom3);

        double crossProduct13 = DPoint3.scalar(vector1to2, vectorMid);
        double crossProduct14 = DPoint3.scalar(vector1to2, vector3to4);
        double crossProduct33 = vectorMid.lengthSquare();
        double crossProduct34 = DPoint3.scalar(vectorMid, vector3to4);

        
        // Example: atom2 (0,0,0), atom3 (1,0,0), atom1 (0,1,0), atom4 (1,-1,0) give a·m = 0, m·b =
        // 0, a·b = -1, m·m = 1, so eval = 1 and the result is TRANS.
        double eval = (crossProduct13 * crossProduct34) - (crossProduct14 * crossProduct33);
        double epsilon = 5.77e-5;
        // eval squared and blimit both grow with |a|²|m|⁴|b|², so the straightness test does not
        // depend on bond lengths; the example above gives eval² = 1 against blimit = 1.
        double blimit = (crossProduct33*crossProduct33) * vector1to2.lengthSquare() * vector3to4.lengthSquare();
        //if doublebond is effectively straight return unknown
        if (eval*eval < (blimit*epsilon)) {
            return CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.UNKNOWN;
        }
        
        return (eval > 0.0) ? CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.TRANS : CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.CIS;
    }
}
