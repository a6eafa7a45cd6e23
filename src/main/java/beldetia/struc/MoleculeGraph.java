package beldetia.struc;
import beldetia.core.calculations.Aromata;
import beldetia.core.calculations.valencecheck.MoleculeWithValence;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.util.BondTable;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.graph.chemicalgraph.ChemicalGraph;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.LoggingUtil;
import beldetia.util.iterator.IteratorFactory;

import com.beldetia.common.annotations.PublicAPI;
import java.io.Serializable;
import java.util.List;
import java.util.logging.Logger;

/**
 * A molecule graph holding atoms and the bonds between them.
 *
 * @see MolAtom
 * @see MolBond
 */
@PublicAPI
public class MoleculeGraph implements
                        MoleculeForBuilder,
                        Incomplecule,
                        MTransformable,
                        StereoConstants,
                        Serializable,
                        MoleculeWithValence<MolAtom> {

    private static final Logger LOGGER = LoggingUtil.getLogger(MoleculeGraph.class);

    private static final long serialVersionUID = -2053719583816270190L;

    // Default capacity of the atom and bond buffers.
    protected static final int INITIAL_CAPACITY = 32;


    /********************** Aromatization methods ***********************/
    public static final int AROM_BASIC            = 0x0001;

    public static final int AROM_GENERAL          = 0x0002;

    public static final int AROM_LOOSE            = 0x0003;

    public static final int AROM_SUBSTRUCTURE     = 0x0004;

    public static final int AROM_AMBIGUOUS        = 0x0005;

    public static final int AROM_CHUCKEL          = 0x0006;


    /********************** Dearomatize constants ***********************/
    public static final int DEAROM_GENERAL = 0x0000;
    public static final int DEAROM_HUCKELCHECK = 0x0001;

    public static final int DEAROM_HUCKELCHECK_EX = 0x0002;


    public static final String INVALID_LINKNODE_MESSAGE = "Link node cannot be created from the specified configuration!";

    transient private MDocument theDocument;

    /********************* The dimension mask **************************/
    protected static final int DIM_MASK = 0x00000003;


    /***************** Flag constants for all fields *******************/
    private static final int ABS_STEREO_FLAG = 0x00000004;

    private static final int MULTICHIRAL_FLAG = 0x00000008;

    protected static final int AUTO_UNGROUP = 0x00000010;

    /**
     * Valence check enabled flag.
     */
    protected static final int VALENCE_CHECK = 0x00000020;

    @Deprecated
    protected static final int VALENCE_CHECK_AMBIGUOUS = 0x00000040;


    /******** cleaning requests for atom and bond remove methods ********/
    public static final int RMCLEANUP_NONE = 0x00000000;

    protected static final int RMCLEANUP_FIXCOMPONENT = 0x00000020;

    /**
     * All cleanup options except RMCLEANUP_FIXCOMPONENT and
     * RM_RECALCULATE_BICYCLO_STEREO_INFO_AFTER_REMOVING_ALL_BONDS.
     */
    public static final int RMCLEANUP_ALL = 0xFFFFFF5F;

    /**
     * When an atom is removed, resets the link node settings of its ligands
     * and, for a removed hydrogen, increases the implicit hydrogen count of
     * its neighbour.
     */
    public static final int RMCLEANUP_EDGES = 0x00000001;

    public static final int CACHE_REMOVE_ALL = 0x00000000;

    public static final int CACHE_REMOVE_CACHEMEMORY = 0x00000001;

    public static final int RMCLEANUP_STEREO  = 0x00000002;

    public static final int RMCLEANUP_MOBJECT = 0x00000004;


    /**
     * If this flag is set, a removed atom is also removed from the parent document.
     */
    public static final int RMCLEANUP_PARENTDOC = 0x00000040;

    private static final int RM_RECALCULATE_BICYCLO_STEREO_INFO_AFTER_REMOVING_ALL_BONDS = 0x00000080;

    /********************* graph invariant flags ***********************/
    public static final int GRINV_NOHYDROGEN =  0x00000001;

    public static final int GRINV_STEREO =      0x00000002;

    public static final int GRINV_DONT_STORE =  0x00000008;

    public static final int GRINV_USEMAPS =     0x00000020;

    public static final int GRINV_OLDSTEREO =   0x00000004;

    public static final int GRINV_VALUE_OPTIONS = 0x00000027;


    /********************** cache removal flags ************************/

    /**
     * Use this to remove only the cached grinv module.
     */
    public static final int CACHE_REMOVE_GRINVMODULE = 0x00000002;

    /**
     * Use this to remove only the Aromata module.
     */
    public static final int CACHE_REMOVE_AROMATAMODULE = 0x00000008;

    /**
     * Use this to remove only the SSSR module.
     */
    public static final int CACHE_REMOVE_SSSRMODULE = 0x00000010;

    /**
     * Use this to remove only the ctab and btab
     */
    public static final int CACHE_REMOVE_TABS = 0x00000020;

    /**
     * Use this to remove the parity module
     */
    public static final int CACHE_REMOVE_PARITYMODULE = 0x00000004;


    public static final int MIN_RING_SIZE_FOR_TRANS_DB = 8;

    public static final int OMIT_POSTCLEAN = 0x00004000;


    /************************ Fragmentation types ***********************/

    public static final int FRAG_BASIC                  = 0;

    public static final int FRAG_KEEPING_MULTICENTERS   = 1;

    public static final int FRAG_KEEPING_SGROUPS        = 2;

    /**
     * The number of fragmentation types.
     */
    public static final int FRAG_TYPE_COUNT             = 3;

    /**
     * The topmost graph of the hierarchy; this graph itself if it has no parent.
     */
    protected transient MoleculeGraph superGraph;

    /**
     * The parent graph, null iff this graph is not a subgraph of another.
     */
    protected transient MoleculeGraph parentGraph;

    /**
     * The array of atoms defined in this MoleculeGraph. indexOf(atom) returns
     * the index of atom in this array.
     */
    protected transient MolAtom[] theAtoms;

    /**
     * Number of atoms defined for this MoleculeGraph. Atoms are in the
     * theAtoms array from 0 to atomCount - 1. The rest of the array is empty.
     */
    protected transient int atomCount;
    /**
     * The array of bonds defined in this MoleculeGraph.
     */
    protected transient MolBond[] theBonds;

    /**
     * Number of bonds defined for this MoleculeGraph. Bonds are in the
     * theBonds array from 0 to bondCount - 1. The rest of the array is empty.
     */
    protected transient int bondCount;

    /*
     * Location of this MoleculeGraph.
     */
    protected transient double orix, oriy, oriz;

    /*************** Molecule flags ***************/

    /**
     * Molecule flags: the dimension (DIM_MASK bits), absolute stereo,
     * valence check and others. Initially 2D with valence check enabled.
     */
    private transient int flags = VALENCE_CHECK | 2;

    /********************************************************
     * The following fields are calculated-cached fields     *
     ********************************************************/

    /**
     * Change counter of the graph invariants.
     */
    protected transient long grinvCC;

    /**
     * Topology change counter.
     */
    transient long grTopologyCC;

    protected transient List<Object[]> cacheMemory;

    /**
     * Cached connection table.
     */
    protected transient int[] ctab[];

    /**
     * Cached bond table.
     */
    protected transient BondTable btab;

    public transient MoleculeGraphGearch gearch;

    /**
     * Parity module of the molecule.
     */
    transient private beldetia.core.calculations.Parity parityModule;

    /**
     * Aromata module of the molecule.
     */
    transient private Aromata aromataModule;

    /**
     * The list of lone pair counts for each MolAtom.
     */
    transient private int[] lonePairCounts;

    /**
     * The grinv change counter at the last refresh of the lone pair counts.
     */
    transient private long lonePairCountsGrinvCC;

    /**
     * The list of explicit lone pair counts for each MolAtom.
     */
    transient private int[] explicitLonePairCounts;

    protected transient MPropertyContainer propertyContainer;

    protected transient boolean useOnlyFirstAtomInStereoCalculation = true;

    /**
     * Records if the structure has a bicyclo stereo structure
     */
    boolean hasBicycloStereo;


    /********************************************************
     * Implementation details ...                           *
     ********************************************************/

    private transient Smolecule theSmolecule;


    private ValenceCheckOptions valenceCheckOptions = ValenceCheckOptions.DEFAULT;

    /**
     * Iterator Factory implementation to be used in this molecule.
     */
    transient IteratorFactory factory;

    private FragmentTracker fragmentTracker;

    /**
     * Creates a molecule graph from the given chemical graph.
     */

    MoleculeGraph(ChemicalGraph chemicalGraph){
        // Valence checking is off while atoms and bonds are half wired, so no check runs on
        // partial data; it is turned back on as the last step.
        setValenceCheckEnabled(false);

        // Clears the dimension bits, so a graph built this way starts as 0D rather than the
        // default 2D.
        setFlags(getFlags() & ~DIM_MASK);

        // creating the property container
        propertyContainer = new MPropertyContainer();

        // creating and storing nodes
        theAtoms = new MolAtom[chemicalGraph.getNodeCount()];
        // Counts equal the array lengths, so these buffers start full with no spare capacity.
        atomCount = theAtoms.length;

        theBonds = new MolBond[chemicalGraph.getConnectionCount()];
        bondCount = theBonds.length;

        if (chemicalGraph.isAbsoluteStereo()){
            setAbsStereo(true);
        }

        for (int i = 0; i < theAtoms.length; i ++){

            MolAtom atom = new MolAtom(chemicalGraph.getAtomicNumber(i));
            atom.parentGraph = this;
            atom.index = i;

            atom.setImplicitHcount(chemicalGraph.getImplicitHCount(i));
            atom.setCharge(chemicalGraph.getCharge(i));
            atom.setRadicalValue(chemicalGraph.getRadical(i));
            atom.setValenceProp(chemicalGraph.getValenceProperty(i));


            atom.setStereoGroupType(chemicalGraph.getEnhancedStereoGroupType(i).ordinal());
            int stereoGroupNumber = chemicalGraph.getEnhancedStereoGroupNumber(i);
            if(stereoGroupNumber > 0) {
                atom.setStereoGroupNumber(stereoGroupNumber);
            }

            Parity localParity = chemicalGraph.getLocalParity(i);
            if (localParity.type() != ParityType.NONE){
                // Only the low three atom flag bits (mask 7) hold the parity; other flags are
                // kept.
                atom.setFlags(localParity.value().getInt(), 7);
            }

            atom.setMassno(chemicalGraph.getIsotope(i));

            theAtoms[i] = atom;
        }

        for (int i = 0; i < theBonds.length; i ++){
            MolBond bond =  new MolBond(
                                            theAtoms[chemicalGraph.getEndPoint1(i)],
                                            theAtoms[chemicalGraph.getEndPoint2(i)],
                                            chemicalGraph.getBondType(i).ordinal());
            bond.setParent(this);
            bond.index = i;
            theBonds[i] = bond;
        }

        // Each atom's bond list is built only after every bond object exists, because the
        // connection indexes refer into theBonds.
        for (int i = 0; i < theAtoms.length; i ++){
            int[] bondIndexes = chemicalGraph.getConnectionIndexes(i);

            theAtoms[i].bondCount = bondIndexes.length;
            theAtoms[i].theBonds = new MolBond[bondIndexes.length];

            int j = 0;
            for (int bondIndex : bondIndexes) {
                theAtoms[i].theBonds[j++] = theBonds[bondIndex];
            }
        }

        for (int i = 0; i < theBonds.length; i ++){
           // Mask 48 (0x30) limits the single bond stereo to those two flag bits.
           theBonds[i].setFlags(chemicalGraph.getSingleBondStereo(i).getInt(), 48);
           // Needs the finished atom bond lists, since the cis/trans reference atoms are found
           // through the neighbours.
           setDoubleBondStereo(chemicalGraph, i);
        }
        setValenceCheckEnabled(true);
    }

    private void setDoubleBondStereo(ChemicalGraph chemicalGraph, int bondIndex) {
        MolBond bond = theBonds[bondIndex];
        MolAtom ligandAtom1 = bond.getCTAtom1();
        MolAtom ligandAtom4 = bond.getCTAtom4();

        // Only bonds with both reference ligands get double bond stereo; otherwise nothing is set.
        if (ligandAtom1 != null && ligandAtom4 != null) {
            int ligand1 = indexOf(ligandAtom1);
            int ligand4 = indexOf(ligandAtom4);
            int globalStereo = chemicalGraph.getGlobalDoubleBondStereo(bondIndex, ligand1, ligand4).getInt();

            if (globalStereo != 0) {
                bond.setStereo2Flags(bond.getCTAtom1(), bond.getCTAtom4(), globalStereo);
            }

            // The local value is applied after the global one, so a nonzero local stereo overrides
            // it.
            int localStereo = chemicalGraph.getLocalDoubleBondStereo(bondIndex, ligand1, ligand4).getInt();
            if (localStereo != 0) {
                bond.setStereo2Flags(bond.getCTAtom1(), bond.getCTAtom4(), localStereo);
            }
        }
    }

    /**
     * Creates an empty graph with the given initial buffer capacities. If parent
     * is not null, the new graph becomes its child and takes its location,
     * otherwise the new graph is a topmost graph.
     *
     * @param parent the parent graph or null
     * @param originalAtomCount initial capacity of the atom buffer
     * @param originalBondCount initial capacity of the bond buffer
     */
    public MoleculeGraph(MoleculeGraph parent, int originalAtomCount, int originalBondCount){
        theAtoms = new MolAtom[originalAtomCount];
        theBonds = new MolBond[originalBondCount];
        atomCount = 0;
        bondCount = 0;

        if (parent != null){
            // A child shares its parent's topmost graph, so getLock returns the same object for
            // the whole hierarchy.
            this.superGraph = parent.superGraph;
            this.parentGraph = parent;
        }else{
            this.superGraph = this;
            this.parentGraph = null;
        }

        // taking the location of the parent
        if (parent != null){
            // Note that propertyContainer is still null when setLocation runs here.
            setLocation(parent.getLocation());
        }

        // creating the property container
        propertyContainer = new MPropertyContainer();
        propertyContainer.molecule = this;
    }


    /**
     * Creates a new molecule.
     */
    public MoleculeGraph(){
        this(null, INITIAL_CAPACITY, INITIAL_CAPACITY);
    }

    /********************************************************
     *                                                      *
     *              Atom & bond container methods           *
     *                                                      *
     ********************************************************/

    /**
     * Get the parent of this MoleculeGraph.
     *
     * @return  the parent, if this molecule is a subgraph of another,
     *          or <code>null</code> if  the parent doesn't exist.
     */
    public final MoleculeGraph getParent(){
        return parentGraph;
    }

    /**
     * Get the topmost parent of this MoleculeGraph. If this MoleculeGraph has
     * no parent, this MoleculeGraph will be returned.
     */
    public final MoleculeGraph getForefather(){
        return superGraph;
    }

    /**
     * Returns the object to synchronize on for the whole graph hierarchy.
     */
    public final Object getLock(){
        return superGraph;
    }

    /**
     * Add a new atom into this MoleculeGraph.
     *
     * @param atom the new MolAtom.
     */
    public void add(MolAtom atom){
        addAtom0(atom);
        resetCtab();
    }

    /**
     * Add a new bond into this MoleculeGraph. The bond is also added to its
     * atoms, which are valence checked if needed.
     *
     * @param bond the bond.
     * @see #add(MolAtom atom)
     */
    public void add(final MolBond bond){
        final MolAtom ma1 = bond.getAtom1();
        final MolAtom ma2 = bond.getAtom2();

        // Each atom learns the bond before the bond enters the buffer; the return values tell
        // whether a valence check is needed.
        final boolean checkNeeded1 = ma1.add(bond);    // bond-neighbour relation
        final boolean checkNeeded2 = ma2.add(bond);

        addBond0(bond);

        // Valence is checked only when both atoms have the same non-null parent graph.
        boolean sameParent = ma1.getParent() == ma2.getParent() && ma1.getParent() != null;
        if (sameParent && checkNeeded1){
            ma1.valenceCheck();
        }
        if (sameParent && checkNeeded2){
            ma2.valenceCheck();
        }
        resetCtab();
    }


    /**
     * Add a new bond into this MoleculeGraph.
     * @param bond the bond.
     * @param checkParallel If true, throws an exception if a parallel bond already exists
     *        between the two atoms (unless one of them is an SgroupAtom).
     * @see #add(MolAtom atom)
     */
    public void add(final MolBond bond, final boolean checkParallel){
        final MolAtom ma1 = bond.getAtom1();
        final MolAtom ma2 = bond.getAtom2();

        // Parallel bonds touching an SgroupAtom are allowed even when checking is requested.
        if (checkParallel && !(ma1 instanceof SgroupAtom) && !(ma2 instanceof SgroupAtom) && isBondParallelWith(bond)) {
            throw new IllegalArgumentException("Parallel bonds between MolAtoms aren't supported.");
        }
        add(bond);
    }

    /**
     * Adds the atom to the buffer and sets its parent and index.
     *
     * @param atom : the new atom
     */
    protected void addAtom0(MolAtom atom){
        // 1. adding the atom itself
        final int i = addAtomWithoutChangingIt(atom);

        // 2. coordinating the atom
        atom.parentGraph = this;
        atom.index = i;

        // 3. recording bicyclo stereo
        hasBicycloStereo |= atom.getBicycloStereo() != null;
    }


    /**
     * Same as {@link #addAtom0(MolAtom)}; the flag is ignored.
     *
     * @param atom the added atom
     */
    void addAtom0(MolAtom atom, boolean lg) {
        addAtom0(atom);
    }

    /**
     * Adds the specified atom to the buffer without setting its parent and index.
     * An SgroupAtom is inserted before the first leaving group atom of its
     * attachment points that is in this graph; any other atom goes to the end.
     *
     * @param atom the added atom
     * @return the index of the added atom
     */
    protected int addAtomWithoutChangingIt(MolAtom atom){
        if (atom instanceof SgroupAtom) {
            final SgroupAtom sga = (SgroupAtom)atom;

            // Starting at atomCount means no leaving group atom was found in this graph, and the
            // atom is appended as usual.
            int min = atomCount;
            for (final AttachmentPoint ap : sga.getSgroup().getAttachmentPoints()) {
                if (ap.getLeavingGroupAtom() != null
                        && indexOf(ap.getLeavingGroupAtom()) < min && indexOf(ap.getLeavingGroupAtom()) != -1) {
                    min = indexOf(ap.getLeavingGroupAtom());
                }
            }
            if (min < atomCount){
                insertNullAtoms(min, 1);
                replaceNullWithAtom(min, atom);
                return min;
            }
        }
        return addSimpleAtomWithoutChangingIt(atom);
    }

    protected int addSimpleAtomWithoutChangingIt(MolAtom atom) {
        final int i = atomCount;

        if (i >= theAtoms.length){
            // Growth to 2 * (i + 1) also works for a buffer of capacity 0; for example, a full
            // buffer of 32 grows to 66.
            final MolAtom[] newAtoms = new MolAtom[2 * (i + 1)];
            System.arraycopy(theAtoms, 0, newAtoms, 0, i);
            theAtoms = newAtoms;
        }
        theAtoms[i] = atom;
        atomCount ++;

        return i;
    }

    /**
     * Adds the specified atom to this molecule.
     *
     * @param atom the new atom
     */
    protected void addAtomToFragment(MolAtom atom) {
        add(atom);
    }


    /**
     * Adds the specified bond to the end of the current buffer.
     * No cleanup is done here!!!
     */
    protected void addBond0(MolBond bond){
        final int i = addBondWithoutChangingIt(bond);
        bond.setParent(this);
        bond.setIndex(i);
    }

    /**
     * Adds the specified bond to a buffer without any otherwise extra
     * modification. The parent graph and the index inside the buffer is
     * not set.
     */
    protected final int addBondWithoutChangingIt(MolBond bond){
        int i = this.bondCount;

        if (i >= theBonds.length){
            // Same growth rule as the atom buffer: 2 * (bondCount + 1) slots.
            MolBond[] newBonds = new MolBond[2 * (i + 1)];
            System.arraycopy(theBonds, 0, newBonds, 0, i);
            theBonds = newBonds;
        }
        theBonds[i] = bond;
        bondCount ++;

        return i;
    }

    /**
     * Drops the unused cell of the atom and bond buffers from the molecule.
     */
    public void pack(){
        // Every kept atom also packs its own buffers; the bonds are only trimmed to bondCount.
        int n = atomCount;
        MolAtom[] newAtoms = new MolAtom[n];
        System.arraycopy(theAtoms, 0, newAtoms, 0, n);
        theAtoms = newAtoms;
        for (int i = 0; i < n; i++)
        {
            theAtoms[i].pack();
        }
        n = bondCount;
        MolBond[] newBonds = new MolBond[n];
        System.arraycopy(theBonds, 0, newBonds, 0, n);
        theBonds = newBonds;
    }

    /**
     * Removes an atom from this MoleculeGraph.
     *
     * @param atom       the atom to remove
     */
    public void removeAtom(MolAtom atom){
        removeAtom(atom, RMCLEANUP_ALL);
    }

    /**
     * Removes the atom situated at the specified position in the
     * MolAtom buffer.
     *
     * @param index      the index of the atom to remove
     */
    public void removeAtom(int index){
        removeAtom(index, RMCLEANUP_ALL);
    }

    /**
     * Removes a bond from this Molecule.
     *
     * @param bond       the bond to remove
     */
    public void removeBond(MolBond bond){
        removeBond(bond, RMCLEANUP_ALL);
    }

    /**
     * Removes a bond from this MoleculeGraph at the specified position in the
     * MolBond buffer.
     *
     * @param id       index of the bond to remove
     */
    public void removeBond(int id){
        removeBond(id, RMCLEANUP_ALL);
    }

    /**
     * Removes all bonds from this MoleculeGraph.
     */
    public void removeAllBonds(){
        // The buffer is replaced rather than cleared, so any held reference to the old array no
        // longer sees changes.
        this.theBonds = new MolBond[INITIAL_CAPACITY];
        this.bondCount = 0;

        for (int i = atomCount - 1; i >= 0; i--){
            MolAtom a = theAtoms[i];
            a.removeAllBonds();
        }
        resetCtab();
    }

    /**
     * Removes all bonds and atoms from this MoleculeGraph.
     * An empty MoleculeGraph is produced by this operation.
     */
    public void removeAll(){
        // Only atoms whose parent is this graph lose their parent link; atoms owned by another
        // graph keep theirs.
        for (int i = 0; i < atomCount; i ++){
            if (theAtoms[i].parentGraph == this){
                theAtoms[i].parentGraph = null;
            }
        }

        atomCount = 0;
        bondCount = 0;
        theAtoms = new MolAtom[INITIAL_CAPACITY];
        theBonds = new MolBond[INITIAL_CAPACITY];

        resetCtab();
    }


    /**
     * Returns the document containing this molecule.
     */
    public MDocument getDocument(){
        MDocument doc = theDocument;
        if (doc == null) {
            final MoleculeGraph p = getParent();
            if (p != null) {
                // The request is routed up to the parent, which may give a child its own document.
                doc = p.getDocumentForChild(this);
            }
        }
        return doc;
    }

    /**
     * Sets the document of this MoleculeGraph.
     */
    void setDocument(MDocument doc){
        theDocument = doc;
    }

    /**
     * Returns the document of this graph or of the nearest ancestor that has one,
     * or null if there is none.
     */
    protected MDocument getParentDocument(){
        MDocument doc = theDocument;
        MoleculeGraph p = this;
        // Walks up the ancestors until one with a document is found; it returns null at the top.
        while (doc == null) {
            p = p.getParent();
            if (p == null) {
                return null;
            }
            doc = p.theDocument;
        }
        return doc;
    }

    /**
     * Asks for the document linked to the molecule object provided in the
     * parameter g.
     */
    protected MDocument getDocumentForChild(MoleculeGraph g){
        if (g == this){
            return theDocument;
        }

        MoleculeGraph p = getParent();
        if (p != null){
            return p.getDocumentForChild(g);
        }else return theDocument;
   }

    /********************************************************
     *                                                      *
     *                   Molecule interface                 *
     *                                                      *
     ********************************************************/

    /**
     * {@inheritDoc }
     */
    @Override
    public final Smolecule smol(){
        Smolecule m = theSmolecule;
        if (m == null){
            // Created lazily and cached; it is not synchronized, so two threads may each create
            // one.
            theSmolecule = m = createSmolecule();
        }
        return m;
    }

    /**
     *  Creates the Smolecule view of this graph.
     */
    protected final Smolecule createSmolecule(){
        return new MySmolecule();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDim(int d){
        // Only 0, 2 and 3 are accepted; 1 is rejected even though it fits DIM_MASK.
        if (d != 0 && d != 2 && d != 3)
        {
            throw new IllegalArgumentException("Unknown molecule dimension in setDim: "+d);
        }
        if (getDim() != d){
            // Switching to 0D freezes the geometric stereo into bond and atom flags, since no
            // coordinates will be left to compute it from later. An empty graph or one with no
            // bonds has nothing to freeze.
            if (d == 0 && getBondCount() > 0 && getAtomCount() > 0){
                btab = getBondTable();
                ctab = getCtab();
                for (int i = 0; i < getBondCount(); i++){
                    MolBond b = getBond(i);
                    int f = 0;
                    if (MolBond.CAN_BE_CTDOUBLE[b.getType()]){
                        // Keeps only the double bond stereo bits (0x1c0); 0xc0 set means the
                        // stereo is already marked and the bond is left unchanged.
                        f = b.getFlags()&0x1c0;
                        if ((f&0xc0) != 0xc0)
                        {
                            int index1 = indexOf(b.getAtom1());
                            int index2 = indexOf(b.getAtom2());

                            if (canBeCTAtom(index1, ctab[index1], btab, index2, false)
                                && canBeCTAtom(index2, ctab[index2], btab, index1, false))
                            {
                                if (getDim() != 0) {
                                    if (   MolBondUtil.hasBondWigglyNeighbour(b)
                                        || MolBondUtil.isDegenerateCTBond(b, this))
                                    {
                                        // A wiggly neighbour or a degenerate bond gets both bits
                                        // of 0xc0 set instead of a computed cis/trans value.
                                        f = 0xc0;
                                    }
                                    else    // normal CTBond
                                    {
                                        // The computed cis/trans value replaces the two low bits
                                        // while bit 0x100 of the old flags is kept.
                                        f = b.calcStereo2() | f & 0x100;
                                    }
                                }
                            }
                            else if (getDim() == 0) {
                                f = 0;
                            }
                        }
                        b.setFlags(f, 0x1c0);
                    }
                }
                // getDim() still returns the old dimension here because the new one is only stored
                // at the end of the method.
                if (getDim() != 0) {
                    for (int i = 0; i < getAtomCount(); i ++) {
                        final MolAtom atom = getAtom(i);
                        final int bc = atom.getBondCount();

                        if (!surelyNoParity(atom, atom.getAtno(), bc, atom.getImplicitHcount())) {
                            final int parity = getLocalParity(i);
                            atom.setFlags(parity, 7);
                        }
                        else {
                            // Atoms with exactly two double bonds keep a computed parity even
                            // though surelyNoParity rules them out; every other such atom has its
                            // parity bits cleared.
                            if (bc == 2){
                                boolean dbbonly = true;
                                for (int j = 0; j < bc; j ++){
                                    final MolBond b = atom.getBond(j);
                                    if (b.getType() != MolBond.DOUBLE){
                                        dbbonly = false;
                                        break;
                                    }
                                }
                                if (dbbonly){
                                    final int parity = getLocalParity(i);
                                    atom.setFlags(parity, 7);
                                }
                                else {
                                    atom.setFlags(0, 7);
                                }
                            }
                            else {
                                atom.setFlags(0, 7);
                            }
                        }
                    }
                }
            }
        }
        // Replaces only the two dimension bits; the other flags such as absolute stereo and
        // valence check stay as they were.
        setFlags(getFlags() & ~DIM_MASK | (d & DIM_MASK));
        resetGrinvInParents();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDim(){
        return getFlags()&DIM_MASK;
    }

    /**
     * Returns the flags of this molecule.
     */
    public int getFlags(){
        return this.flags;
    }

    /**
     * Sets the flags of this molecule.
     */
    protected void setFlags(int f){
        this.flags = f;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAbsStereo(){
        return (getFlags() & ABS_STEREO_FLAG) != 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAbsStereo(boolean c){
        int f = getFlags();
        setFlags(c ? f | ABS_STEREO_FLAG : f & ~ABS_STEREO_FLAG);
    }

    /********************************************************
     *                                                      *
     *              Structure edit support methods          *
     *                                                      *
     ********************************************************/

    /**
     * Clears the whole MoleculeGraph: detaches the atoms of the graph union from
     * their attach parent Sgroups, drops all atoms and bonds and clears the caches.
     *
     * @see #removeAll()
     * @see #removeAtom(MolAtom atom)
     * @see #removeBond(MolBond bond)
     * @see #removeAtom(MolAtom atom, int cleanupFlag)
     * @see #removeBond(MolBond bond, int cleanupFlag)
     */
    public void clear(){
	    final MoleculeGraph gu = getGraphUnion();

	    // Sgroup links are cleared across the whole graph union before the atoms of this graph are
	    // dropped.
	    for (int i = 0; i < gu.getAtomCount(); i++) {
	        gu.getAtom(i).setAttachParentSgroup(null);
	    }

        this.theAtoms = new MolAtom[INITIAL_CAPACITY];
        this.atomCount = 0;

        // Atoms must be dropped first; clearForImport itself resets only bonds, caches, the
        // location and the dimension.
        clearForImport(null);
    }

    /**
     * Drops all bonds, clears the cached data and resets the location and
     * the dimension (to 2D).
     *
     * @see #clear
     */
    public void clearForImport(String format){
        this.theBonds = new MolBond[INITIAL_CAPACITY];
        this.bondCount = 0;

        this.ctab = (int[][])null;
        this.btab = null;
        if (gearch != null) {
            this.gearch.clearResults();
        }
        // Raising the change counter makes later readers see the cached invariants as out of date.
        incGrinvCC();
        orix = 0.0;
        oriy = 0.0;
        oriz = 0.0;

        // Resets only the dimension bits, to 2.
        setFlags(2, DIM_MASK);

        aromataModule = null;
        lonePairCounts = null;
        lonePairCountsGrinvCC = 0L;
        explicitLonePairCounts = null;
    }

    /**
     * Removes the specified atom from this MoleculeGraph
     * according to the cleanup flags.
     * <p>
     * If the atom is not present in the MoleculeGraph nothing happens.
     * </p>
     *
     * @param atom          the atom to be removed
     * @param cleanupFlags  the cleanup flags
     *
     * @see #removeAtom(MolAtom atom)
     */
    public void removeAtom(MolAtom atom, int cleanupFlags){
        final int i = indexOf(atom);
        // An atom outside this graph is ignored silently; the index form removeAtom(int, int) has
        // no such check.
        if (i < 0){
            return;
        }
        removeAtom0(i, cleanupFlags);
    }

    /**
     * Removes the atom at the specified index according to the cleanup flags.
     *
     * @param i the index of the atom to remove
     * @param cleanupFlags the cleanup flags
     * @see #removeAtom(MolAtom atom, int cleanupFlags)
     */
    public void removeAtom(int i, int cleanupFlags){
        removeAtom0(i, cleanupFlags);
    }

    /**
     * Remove atom from a MoleculeGraph.
     *
     * @param i the index of the removed atom
     * @param cleanupFlags the cleanup flags
     * @see #RMCLEANUP_ALL
     * @see #removeAtom(MolAtom atom, int cleanupFlags)
     */
    private void removeAtom0(int i, int cleanupFlags){
        // The atom is fetched before removal because the document cleanup below still needs it
        // after it has left the buffer.
        MolAtom a = getAtom(i);

        if ((cleanupFlags & RMCLEANUP_EDGES) != 0) {
            for (int j = 0; j < a.getBondCount(); ++j){
                MolAtom ligand = a.getLigand(j);
                // A ligand is reset only when both of its link node outer atoms are set and one of
                // them points back to the removed atom; its repetition range then becomes exactly
                // 1..1 and both outer atoms become -1.
                if (ligand.getLinkNodeOuterAtom(0) != -1 && ligand.getLinkNodeOuterAtom(1) != -1 &&
                     (ligand.getLigand(ligand.getLinkNodeOuterAtom(0)) == a || ligand.getLigand(ligand.getLinkNodeOuterAtom(1)) == a)) {
                     if (ligand.getMinRepetitions() != 1 || ligand.getMaxRepetitions() != 1) {
                         ligand.setMaxRepetitions(1);
                         ligand.setMinRepetitions(1);
                     }
                     ligand.setLinkNodeOuterAtom(0, -1);
                     ligand.setLinkNodeOuterAtom(1, -1);
                }
            }
        }

        // Only a hydrogen with at least one bond is handled here; its first ligand is read before
        // removal because the atom's bonds are gone afterwards.
        if (a.isPlainHydrogen() && a.getBondCount() != 0) {
            final MolAtom neib = a.getLigand(0);
            final int iHcount = neib.getImplicitHcount();

            // Below 3D the hydrogen goes through removeH, in 3D it is removed like any other atom;
            // both paths still restore the neighbour's implicit hydrogen count below when
            // RMCLEANUP_EDGES is set.
            if (getDim() < 3) {
                removeH(i, cleanupFlags);
            }
            else {
                removeAtom00(i, cleanupFlags);
            }
            if ((cleanupFlags & RMCLEANUP_EDGES)!=0) {
                // Uses the count read before removal, so the neighbour ends with exactly one more
                // implicit hydrogen than it had, whatever the removal itself did to that count.
                neib.setImplicitHcount(iHcount + 1);
            }
        }
        else {
            removeAtom00(i, cleanupFlags);
        }

        // The document is looked up through the nearest ancestor that has one, so removal from a
        // subgraph also reaches the top document when RMCLEANUP_PARENTDOC is set.
        MDocument doc = getParentDocument();
        if (doc != null && (cleanupFlags & RMCLEANUP_PARENTDOC) != 0){
            doc.removeAtom(a, cleanupFlags);
        }
    }
}
