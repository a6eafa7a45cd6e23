package beldetia.struc;
import beldetia.core.calculations.Aromata;
import beldetia.core.calculations.valencecheck.MoleculeWithValence;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.util.BondTable;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import com.beldetia.common.annotations.PublicAPI;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A MoleculeGraph object stores all fundamental characteristics
 * of a molecular structure.
 */
@PublicAPI
public class MoleculeGraph implements MoleculeForBuilder, Incomplecule, MTransformable, StereoConstants, Serializable, MoleculeWithValence<MolAtom> {

    protected transient MoleculeGraph superGraph;
    protected transient MoleculeGraph parentGraph;
    protected transient MolAtom[] theAtoms;
    protected transient int atomCount;
    protected transient MolBond[] theBonds;
    protected transient int bondCount;
    protected transient double orix;
    protected transient double oriy;
    protected transient double oriz;
    private transient int flags = 34;
    protected transient long grinvCC;
    protected transient int[][] ctab;
    protected transient BondTable btab;
    public transient MoleculeGraphGearch gearch;

    /**
     * Auxiliary module for parity calculation or recalculation.
     */
    private transient beldetia.core.calculations.Parity parityModule;
    private transient Aromata aromataModule;
    private transient int[] lonePairCounts;
    private transient long lonePairCountsGrinvCC;
    private transient int[] explicitLonePairCounts;
    protected transient MPropertyContainer propertyContainer;

    /**
     * If false, local parities cannot be set.
     */
    protected transient boolean useOnlyFirstAtomInStereoCalculation = true;
    private ValenceCheckOptions valenceCheckOptions = ValenceCheckOptions.DEFAULT;

    /**
     * Calculates the minimal box enclosing the atoms.
     *
     * @return an array of two points: 0 = minimum corner, 1 = maximum corner.
     */
    public DPoint3[] getEnclosingCube() {
        // Precondition: at least one atom; with zero atoms getAtom(0) fails. Both corners start as
        // copies of the first atom's location so the input points are never modified.
        DPoint3[] s = new DPoint3[2];
        DPoint3 p = getAtom(0).getLocation();

        s[0] = new DPoint3(p);
        s[1] = new DPoint3(p);
        for (int i = 1; i < getAtomCount(); i++) {
            p = getAtom(i).getLocation();

            s[0].x = (p.x < s[0].x ? p.x : s[0].x);
            s[0].y = (p.y < s[0].y ? p.y : s[0].y);
            s[0].z = (p.z < s[0].z ? p.z : s[0].z);
            s[1].x = (p.x > s[1].x ? p.x : s[1].x);
            s[1].y = (p.y > s[1].y ? p.y : s[1].y);
            s[1].z = (p.z > s[1].z ? p.z : s[1].z);
        }
        return s;
    }

    /**
     * Fills m with the clone of its contents.<br>
     * Old data in m may be overwritten.
     *
     * @param m must be the newly created MoleculeGraph.
     */
    public void clonecopy(MoleculeGraph m) {
        // A top-level graph becomes its own superGraph in the clone; subgraphs keep the superGraph
        // the clone was constructed with.
        if (parentGraph == null) {
            m.superGraph = m;
            m.parentGraph = null;
        }
        m.useOnlyFirstAtomInStereoCalculation = useOnlyFirstAtomInStereoCalculation;

        // atoms, edges and global stereochemical info
        boolean xbondFound = clonecopyMoleculeGraphWithoutSgroups(null, theBonds, bondCount, m);

        // other arrays
        if (ctab != null && !xbondFound) {
            m.ctab = new int[ctab.length][];
            for (int i = 0; i < ctab.length; i++) {
                m.ctab[i] = new int[ctab[i].length];
                System.arraycopy(ctab[i], 0, m.ctab[i], 0, ctab[i].length);
            }
        }
        if (btab != null && !xbondFound)
            m.btab = BondTable.cloneBondTable(btab);
        if (gearch != null && !xbondFound)
            m.gearch = gearch.cloneMoleculeGraphGearch(m, xbondFound);
        m.grinvCC = grinvCC;
        m.orix = orix;
        m.oriy = oriy;
        m.oriz = oriz;

        // clone property container
        // clonePropertyContainer handles MProps that refer to the original mol
        // but not those in other nodes, so we have to fix them again
        Set<MProp> xprops = new HashSet<MProp>();
        for (Iterator<MProp> it = propertyContainer.getPropList().iterator(); it.hasNext(); ) {
            MProp p = (MProp) it.next();
            if (isSelfReference(p))
                xprops.add(p);
        }
        m.propertyContainer = propertyContainer.clonePropertyContainer(xprops);
        for (Iterator<MProp> it = xprops.iterator(); it.hasNext(); ) {
            MProp p = (MProp) it.next();
            m.fixSelfReferringProperty(p);
        }
        // The copied container must refer to the clone, not to this molecule.
        m.propertyContainer.molecule = m;

        // fix clones' connection atoms at any chosen attachment bonds
        SuperatomSgroupUtil.fixClonedAttachmentBonds(this, m);
    }

    /**
     * Fills g with the clone of the subgraph described by node indeces given in array iatoms.<br>
     * Old data in g may be overwritten.
     * <p/>
     * Only the bonds between the given atoms are cloned.
     *
     * @param iatoms array of atom node indeces.
     * @param g      must be the newly created MoleculeGraph.
     */
    public void clonecopy(final int[] iatoms, final MoleculeGraph g) {
        clonecopyMoleculeGraphWithoutSgroups(iatoms, null, 0, g);
    }

    /**
     * Fills graph with the clone of the subgraph described by node indeces cnodes.
     * If cnodes is null, the entire molecule is copied.<br>
     * Old data in graph may be overwritten.
     * <p/>
     * This procedures handles edges in two ways:<ul>
     * <li>If cedges is null:
     * <br>the bonds between the selected atoms are cloned.
     * <li>If cedges is not null:
     * <br>only the edges described by array cedges and number of edges nb
     * are cloned.</ul>
     *
     * @return true if an atom had a bond that was not cloned
     */
    protected boolean clonecopyMoleculeGraphWithoutSgroups(final int[] cnodes, MolBond[] cedges, int nb, final MoleculeGraph graph) {
        // atoms
        graph.atomCount = 0;
        // The atom count is reset first so addAtom0 fills the new array from index 0.
        int na = cloneAtoms(cnodes, graph);

        // edges
        if (cedges == null) {
            // With cnodes null the whole atom array is used, and na equals atomCount.
            MolAtom[] w = toAtomArray(cnodes);
            List<MolBond> tmp = getBondList(w, na);
            nb = tmp.size();
            tmp.toArray(cedges = new MolBond[nb]);
        }
        graph.theBonds = new MolBond[nb];
        graph.bondCount = 0;
        for (int i = 0; i < nb; i++) {
            MolBond edge = cedges[i];
            MolBond newBond = (MolBond) edge.clone();
            graph.addBond0(newBond);
        }

        //clone bicyclo stereo info
        if (cnodes != null) {
            cloneBicycloStereoInformation(cnodes, graph);
        } else {
            cloneBicycloStereoInformation(graph);
        }

        // fixing atom-bond references
        boolean xbondFound = false;
        if (cnodes != null) {
            for (int i = 0; i < na; i++) {
                MolAtom a0 = theAtoms[cnodes[i]];
                MolAtom a = graph.theAtoms[i];
                xbondFound |= fixAtomBondRefs(a0, a, graph, cedges, nb);
            }
        } else {
            for (int i = 0; i < na; i++) {
                MolAtom a0 = theAtoms[i];
                MolAtom a = graph.theAtoms[i];
                xbondFound |= fixAtomBondRefs(a0, a, graph, cedges, nb);
            }
        }

        // other arrays
        graph.ctab = (int[][]) null;
        graph.btab = null;
        graph.incGrinvCC();
        if (graph.gearch != null)
            graph.gearch.setGrinvOptions(0);
        graph.orix = orix;
        graph.oriy = oriy;
        graph.oriz = oriz;
        graph.flags = flags;
        graph.parityModule = null;
        graph.aromataModule = null;
        graph.lonePairCounts = null;
        graph.lonePairCountsGrinvCC = 0;
        graph.explicitLonePairCounts = null;

        if (graph.propertyContainer != null)
            graph.propertyContainer.molecule = graph;

        graph.setValenceCheckOptions(valenceCheckOptions);

        return xbondFound;
    }

    protected int cloneAtoms(int[] cnodes, MoleculeGraph graph) {
        int na;
        if (cnodes != null) {
            na = cnodes.length;
            graph.theAtoms = new MolAtom[na];
            for (int i = 0; i < na; i++) {
                MolAtom atom = theAtoms[cnodes[i]];
                // Leaving group atoms are copied into a plain MolAtom, so the clone holds an
                // ordinary atom with the same attributes.
                if (atom instanceof LeavingGroupAtom) {
                    MolAtom newAtom= new MolAtom(atom.getAtno(), atom.xCoordinate, atom.yCoordinate, atom.zCoordinate);
                    newAtom.set(atom);
                    graph.addAtom0(newAtom);
                } else {
                    graph.addAtom0((MolAtom) atom.clone());
                }
            }
        } else {
            na = atomCount;
            graph.theAtoms = new MolAtom[na];
            for (int i = 0; i < na; i++) {
                MolAtom atom = theAtoms[i];
                if (atom instanceof LeavingGroupAtom) {
                    MolAtom lgAtom = new MolAtom(atom.getAtno(), atom.xCoordinate, atom.yCoordinate, atom.zCoordinate);
                    lgAtom.set(atom);
                    graph.addAtom0(lgAtom);
                } else {
                    graph.addAtom0((MolAtom) atom.clone());
                }
            }
        }
        return na;
    }

    private void cloneBicycloStereoInformation(int[] atomIndexes, MoleculeGraph targetGraph) {
        // Stereo descriptors are cloned only when the selected atoms belong to another parent; an
        // empty selection clones nothing.
        if (atomIndexes.length != 0 && theAtoms[atomIndexes[0]].getParent() != this) {
            for (int i = 0; i < targetGraph.atomCount; i++) {
                if (theAtoms[atomIndexes[i]].getBicycloStereo() != null) {
                    cloneStereoDescriptors(theAtoms[atomIndexes[i]], targetGraph.theAtoms[i], targetGraph);
                }
            }
        }
    }

    private void cloneBicycloStereoInformation(MoleculeGraph targetGraph) {
        // Reverse of the partial case: descriptors are cloned only when the atoms belong to this
        // graph, and a null or empty atom array is skipped.
        if (theAtoms != null && theAtoms.length > 0 && theAtoms[0] != null && theAtoms[0].getParent() == this) {
            for (int i = 0; i < targetGraph.atomCount; i++) {
                if (theAtoms[i].getBicycloStereo() != null) {
                    cloneStereoDescriptors(theAtoms[i], targetGraph.theAtoms[i], targetGraph);
                }
            }
        }
    }

    private boolean fixAtomBondRefs(MolAtom a0, MolAtom a, MoleculeGraph graph, MolBond[] cedges, int nb) {
        MolBond[] bonds = getBonds(a0);
        a.theBonds = new MolBond[bonds.length];
        a.bondCount = bonds.length;
        for (int j = bonds.length - 1; j >= 0; j--) {
            MolBond b0 = bonds[j];
            int k = -1;
            //fast solution if we clone every bond
            if (cedges == theBonds && nb == bondCount) {
                k = indexOf(b0);
            } else {
                // A result of -1 means the bond leads outside the cloned atom set; its slot stays
                // null and is compacted away below.
                k = findInArray(cedges, null, nb, b0);
            }
            if (k >= 0) {
                MolBond b = graph.theBonds[k];
                /* Either end of the cloned bond may refer to the original atom,
                 * so both are checked.
                 */
                a.theBonds[j] = b;
                if (b.getAtom1() == a0) b.setAtom1(a);
                if (b.getAtom2() == a0) b.setAtom2(a);
            }
        }

        /* Possibly removing null-s.
        */
        boolean xbondFound = false;
        // Walking backwards keeps the indices of not yet visited slots stable while later entries
        // are shifted down over a null slot.
        for (int j = bonds.length - 1; j >= 0; j--) {
            if (a.theBonds[j] == null) {
                xbondFound = true;
                for (int i = j + 1; i < a.bondCount; i++)
                    a.theBonds[i - 1] = a.theBonds[i];
                // Each removal shrinks bondCount by one and clears the freed tail slot; for bonds
                // [b0,null,b2] the result is [b0,b2] with bondCount 2.
                a.theBonds[--a.bondCount] = null;
            }
        }
        return xbondFound;
    }

    private void cloneStereoDescriptors(MolAtom sourceAtom, MolAtom targetAtom, MoleculeGraph targetGraph) {
        BicycloStereoDescriptor[] descriptors = sourceAtom.getBicycloStereo();
        if (descriptors != null) {
            BicycloStereoDescriptor[] clonedDescriptors = new BicycloStereoDescriptor[descriptors.length];
            for (int i = 0; i < clonedDescriptors.length; i++) {
                // Descriptor atoms are mapped by their index in this graph, so they must lie
                // inside the cloned range or getAtom fails.
                clonedDescriptors[i] = new BicycloStereoDescriptor(
                        targetGraph.getAtom(indexOf(descriptors[i].getConnectionAtom())),
                        descriptors[i].getStereoValue(),
                        findTargetAtoms(descriptors[i].bridge1, targetGraph),
                        findTargetAtoms(descriptors[i].bridge2, targetGraph));
            }
            targetAtom.setBicycloStereo(clonedDescriptors);
        }
    }

    private MolAtom[] findTargetAtoms(MolAtom[] sourceAtoms, MoleculeGraph targetGraph) {
        // A null bridge stays null in the clone.
        MolAtom[] targetAtoms = sourceAtoms != null ? new MolAtom[sourceAtoms.length] : null;
        if (sourceAtoms != null)
            for (int j = 0; j < sourceAtoms.length; j++) {
                targetAtoms[j] = targetGraph.getAtom(indexOf(sourceAtoms[j]));
            }
        return targetAtoms;
    }

    protected MolBond[] getBonds(MolAtom atom) {
        MolBond[] bonds = new MolBond[atom.getBondCount()];
        for (int i = 0; i < bonds.length; i++)
            bonds[i] = atom.getBond(i);
        return bonds;
    }

    protected static final int findInArray(
            Object[] array, int[] indices, int n, Object o) {
        // With indices given, the returned value is the position within indices, not within array.
        if (indices == null) {
            for (int i = 0; i < n; i++)
                if (array[i] == o) return i;
        } else {
            for (int i = 0; i < n; i++)
                if (array[indices[i]] == o) return i;
        }
        return -1;
    }

    private MolAtom[] toAtomArray(int[] cnodes) {
        if (cnodes == null) {
            return theAtoms;
        }
        final int na = cnodes.length;
        MolAtom[] w = new MolAtom[na];
        for (int i = 0; i < na; i++)
            w[i] = theAtoms[cnodes[i]];
        return w;
    }

    /**
     * Clones graph, the least possible amount: atoms, bonds and other data are shared.
     */
    @Deprecated
    public void clonelesscopy(MoleculeGraph graph) {
        // Atoms, bonds, tables and modules are shared with this graph; changing one object changes
        // both, and the property container is moved to graph.
        if (parentGraph == null)
            graph.superGraph = graph;
        // atoms, edges and global stereochemical info
        graph.theAtoms = new MolAtom[atomCount];
        graph.atomCount = atomCount;
        System.arraycopy(theAtoms, 0, graph.theAtoms, 0, atomCount);
        graph.theBonds = new MolBond[bondCount];
        graph.bondCount = bondCount;
        System.arraycopy(theBonds, 0, graph.theBonds, 0, bondCount);

        // other arrays
        graph.ctab = ctab;
        graph.btab = btab;
        if (gearch != null) {
            graph.regenGearch();
            gearch.clonelesscopy(graph.gearch);
        }
        graph.grinvCC = grinvCC;
        graph.orix = orix;
        graph.oriy = oriy;
        graph.oriz = oriz;
        graph.flags = flags;
        graph.parityModule = parityModule;
        graph.aromataModule = aromataModule;

        // Lone pair caches are reset rather than shared, so graph computes its own.
        graph.lonePairCounts = null;
        graph.lonePairCountsGrinvCC = 0;
        graph.explicitLonePairCounts = null;

        graph.propertyContainer = propertyContainer;
        graph.propertyContainer.molecule = graph;
    }

    public final boolean hasSelfReferringProperty() {
        for (MProp p : propertyContainer.getPropList()) {
            if (isSelfReference(p))
                return true;
        }
        return false;
    }

    public boolean isSelfReference(MProp p) {
        // Identity comparison; an equal but distinct molecule does not count.
        return p.getPropValue() == this;
    }

    /**
     * Returns false here; subclasses that hold self-referring properties re-point them.
     */
    protected boolean fixSelfReferringProperty(MProp prop) {
        return false;
    }

    @Override
    public String toString() {
        String s = super.toString();
        int i = s.lastIndexOf('.');
        StringBuilder sb = new StringBuilder(i >= 0 ? s.substring(i + 1) : s);
        int na = atomCount;
        int nb = bondCount;
        sb.append('[');
        // A single bare atom prints itself; otherwise counts like "3a,2b" are printed, with the
        // trailing comma cut off.
        if (na == 1 && nb == 0) {
            sb.append(getAtom(0));
            sb.append(",");
        } else {
            boolean empty = true;
            if (na != 0) {
                sb.append(na);
                sb.append("a,");
                empty = false;
            }
            if (nb != 0) {
                sb.append(nb);
                sb.append("b,");
                empty = false;
            }
            if (!empty)
                sb.setLength(sb.length() - 1);
            sb.append(",");
        }
        sb.append(getLocation());
        sb.append(']');
        return sb.toString();
    }

    @Override
    public MoleculeGraph clone() {
        // A top-level graph passes null so the clone becomes its own supergraph.
        MoleculeGraph m = new MoleculeGraph(superGraph == this ? null : superGraph,
                atomCount, bondCount);
        clonecopy(m);
        return m;
    }

    /**
     * Returns the parity type of an atom:
     * <br><i>0</i> no parity (hydrogen or other neighbour count)
     * <br><i>1</i> atom with three or four neighbours
     * <br><i>2</i> atom with two double bonds (allene type)
     *
     * @param idx the index of the atom under investigation.
     * @return the parity type value.
     */
    public int getParityType(final int idx) {
        MolAtom a = getAtom(idx);
        final int atno = a.getAtno();

        // Hydrogen never carries parity. Two bonds give allene type only if both are double; for
        // example C=C=C returns 2.
        if (atno == 1) return 0;
        final int ec = a.getBondCount();

        if (ec == 2) {
            for (int i = 0; i < ec; i++) {
                if (a.getBond(i).getType() != 2)
                    return 0;
            }
            return 2;
        }
        if (ec == 3 || ec == 4) return 1;
        return 0;
    }

    /**
     * Returns the parity of atom i.
     * See static constants PARITY_* for possible return values.
     *
     * @param i the index of the atom under investigation.
     */
    public int getParity(final int i) {
        // Creation and refresh of the shared parity module are serialized; the final lookup runs
        // outside the lock.
        synchronized (this) {
            if (parityModule == null) {
                parityModule = new beldetia.core.calculations.Parity();
                parityModule.setMolecule(this);
            }
            if (isParityRecalculationNeeded()) {
                parityModule.setMolecule(this);
            }
        }
        return parityModule.getParity(getAtom(i));
    }

    /**
     * Returns the local parity of atom i.
     * Returns 0 if no local parity can be determined.
     *
     * @param i the index of the atom under investigation.
     */
    public int getLocalParity(final int i) {
        final int type = getParityType(i);
        return getLocalParity(i, type);
    }

    /**
     * Faster than version without already calculated type (parity type).
     */
    private int getLocalParity(final int i, int type) {
        MolAtom atom = getAtom(i);

        if (type == 1) {
            final int atno = atom.getAtno();
            final int bondCount = atom.getBondCount();
            final int impH = atom.getImplicitHcount();

            // Early exit before scanning ligands: more than one implicit H, or three bonds with no
            // implicit H on atoms other than S, P or an N with bond sum 6.
            if (surelyNoParity(atom, atno, bondCount, impH))return 0;

            int expH = 0;
            // Sulfur and phosphorus centers accept at most two double bonds, each to N, O, S or P.
            final boolean centerS = atno == 16 || atno == 15;
            int doublebonds = 0;
            int updownsingles = 0;

            for (int j = bondCount - 1; j >= 0; j--) {
                MolAtom ligand = atom.getLigand(j);
                final int ligandAtno = ligand.getAtno();
                // Only hydrogens with mass number 0 count as explicit H; isotopes such as
                // deuterium do not.
                if (ligandAtno == 1 && ligand.getMassno() == 0)
                    expH++;

                MolBond bond = atom.getBond(j);
                int b = bond.getType();
                if (b == 2) {
                    doublebonds++;
                    final boolean ligandSTypical = ligandAtno == 7 || ligandAtno == 8 || ligandAtno == 16 || ligandAtno == 15;
                    if (centerS && (doublebonds > 2 || !ligandSTypical))
                        return 0; // S hypervalency not supported
                } else if (b > 2) {
                    return 0;
                }
                b = bond.getFlags();

                // both up and down bits set: either wedge
                if ((b & 0x30) == 0x30 && bond.getAtom1() == atom)
                    return 3;
                if ((b & 0x30) != 0)
                    updownsingles++;
            }

            // Three-coordinate neutral atoms with no double bond and no H are not stereocenters
            // unless in group 15.
            if (bondCount < 4 && doublebonds == 0 &&
                    atom.getImplicitHcount() == 0 &&
                    atom.getCharge() == 0 &&
                    PeriodicSystem.getColumn(atno) != 15) {
                return 0;
            } else if (getDim() == 2 && updownsingles == 0) {
                return 0;
            } else if (impH > 1 || (impH + expH > 2)) {
                // only 0 or 1 H, else it is undefined
                return 0;
            } else if (getDim() == 0) {
                // Without coordinates the parity is taken from the low three atom flag bits.
                return getAtom(i).getFlags() & 7;
            } else if (getExplicitLonePairCount(i) > 1) {
                return 0; // too many lone pairs
            } else {
                int p = beldetia.core.calculations.Parity.getLocalParity(this, atom, type);
                // An either result from the calculation is reported as no local parity.
                return p == 3 ? 0 : p;
            }
        } else if (type == 2) {
            int p = beldetia.core.calculations.Parity.getLocalParity(this, atom, type);
            return p;
        } else
            return 0;
    }

    private boolean surelyNoParity(MolAtom atom, final int atno, final int bondCount, final int impH) {
        return impH > 1
                || // only 0 or 1 H, else it is undefined
                bondCount == 3 && impH == 0
                        && atno != 16 && atno != 15
                        && (atno != PeriodicSystem.N || atom.twicesumbonds(true, false) != 6);
    }

    /**
     * Sets/clears the parity of an atom.
     *
     * @param i the index of the atom under investigation.
     * @param p the parity value.
     * @return false on failure (e.g. parity is not applicable for the atom)
     */
    public boolean setParity(final int i, final int p) {
        if (parityModule == null) {
            parityModule = new beldetia.core.calculations.Parity();
        }
        parityModule.setMolecule(this);
        return parityModule.setParity(i, p);
    }

    /**
     * Sets the parities of all atoms.
     *
     * @param p an array of parities for all atoms.
     */
    public boolean setParity(final int[] p) {
        return setParity(p, true);
    }

    /**
     * Sets the parities of all atoms.
     *
     * @param p an array of parities for all atoms.
     */
    public boolean setParity(final int[] p, boolean useActualWedges) {
        if (parityModule == null) {
            parityModule = new beldetia.core.calculations.Parity();
        }
        int dim = getDim();
        // For 2D or 0D molecules above 100 atoms, an all-zero parity array just clears parity info
        // instead of running the full setter.
        if (dim < 3 &&
                getAtomCount() > 100) {
            // shortcut for large molecules when all parities are 0
            boolean allZero = true;
            for (int i = p.length - 1; i >= 0; i--) {
                if (p[i] != 0) {
                    allZero = false;
                    break;
                }
            }
            if (allZero) {
                beldetia.core.calculations.Parity.clearParityInfo(this);
                return true;
            }
        }
        parityModule.setMolecule(this);
        return parityModule.setParity(p, useActualWedges);
    }

    /**
     * Sets local parity info for the atoms.
     *
     * @param useActualWedges if true, a used wedge is kept on its place
     * @return true on success.
     * @see #getLocalParity(int)
     */
    public boolean setLocalParity(int[] p, boolean useActualWedges) {
        return setLocalParity(null, p, useActualWedges);
    }

    public boolean setLocalParity(int[] idxes, int[] p, boolean useActualWedges) {
        // Local parities are rejected when more than the first atom is used in stereo calculation.
        if (!useOnlyFirstAtomInStereoCalculation) {
            return false;
        }
        return beldetia.core.calculations.Parity.setLocalParity(this, idxes, p, useActualWedges);
    }

    /**
     * Returns the chirality of atom under index i.
     * <br>See static constants CHIRALITY_* for possible return values.
     * Returns 0 for molecules with less than four atoms.
     *
     * @return the chirality type of atom under index i.
     */
    public int getChirality(final int i) {
        // Fewer than four atoms cannot form a chiral center, so 0 is returned without running
        // parity.
        if (getAtomCount() < 4) return 0;

        // Unlike getParity, the chirality lookup stays inside the lock.
        synchronized (this) {
            if (parityModule == null) {
                parityModule = new beldetia.core.calculations.Parity();
                parityModule.setMolecule(this);
            }
            if (isParityRecalculationNeeded()) {
                parityModule.setMolecule(this);
            }
            return parityModule.getChirality(getAtom(i));
        }
    }

    /**
     * Sets the chirality of atoms having indexes as keys.
     *
     * @return false on failure (e.g. parity is not applicable for the atom)
     */
    public boolean setChirality(Map<Integer, Integer> chiralities) {
        if (parityModule == null) {
            parityModule = new beldetia.core.calculations.Parity();
        }
        parityModule.setMolecule(this);
        return parityModule.setChirality(chiralities);
    }

}
