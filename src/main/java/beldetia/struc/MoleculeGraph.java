package beldetia.struc;
import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.common.util.MProgressMonitor;
import beldetia.core.calculations.Aromata;
import beldetia.core.calculations.CHuckelAromatization;
import beldetia.core.calculations.DearomatizePlus;
import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.core.calculations.LonePairCounter;
import beldetia.core.calculations.ValenceCheck;
import beldetia.core.calculations.stereo.BicycloStereoRecognizer;
import beldetia.core.calculations.valencecheck.MoleculeWithValence;
import beldetia.core.calculations.valencecheck.Valence;
import beldetia.core.calculations.valencecheck.ValenceCalculator;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.core.calculations.valencecheck.ValenceCollection;
import beldetia.core.calculations.valencecheck.ValenceException;
import beldetia.core.spi.HydrogenizeIface;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.util.BondTable;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.graph.chemicalgraph.ChemicalGraph;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.stereo.EZConfiguration;
import beldetia.struc.util.moleculeutil.MoleculeGraphUtil;
import beldetia.util.LoggingUtil;
import beldetia.util.iterator.IteratorFactory;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;
import com.google.common.collect.UnmodifiableIterator;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.RandomAccess;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A molecule graph holding atoms and the bonds between them; the base class of molecule objects
 * ({@link Molecule}).
 * Holds all information which depends only on the content and not on the representation or
 * context (except for local transformations): the atoms, the bonds and their coordinates.
 * It is called "Graph" because it is sufficient to represent a mathematical graph or subgraph.
 *
 * @see MolAtom
 * @see MolBond
 */
@PublicAPI
@SuppressWarnings("checkstyle:InterfaceIsType")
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
     * the index of atom in this array. Might also contain atoms not pointed to by any bonds.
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

    /** Temporary cache memory. */
    protected transient List<Object[]> cacheMemory;

    /**
     * Cached connection table.
     */
    protected transient int[] ctab[];

    /**
     * Cached bond table.
     */
    protected transient BondTable btab;

    /**
     * Gearch is the general graph search engine.
     */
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

    /**
     * Whether only the first atom is used in stereo calculations; true by default.
     * If false, local parities cannot be set.
     */
    protected transient boolean useOnlyFirstAtomInStereoCalculation = true;

    /**
     * Records if the structure has a bicyclo stereo structure
     */
    boolean hasBicycloStereo;


    /********************************************************
     * Implementation details ...                           *
     ********************************************************/

    /** A small molecule counterpart (cache). */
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
    public boolean isAbsStereo(){
        return (getFlags() & ABS_STEREO_FLAG) != 0;
    }

    /**
     * {@inheritDoc}
     */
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

    ////////////////////////////////////////////////////////////////////////////
    //                        modification of graph topology
    ////////////////////////////////////////////////////////////////////////////

    private void removeAtom00(int i, int cleanupFlags) {
        // Removes atom i from the atom array, detaches it from this graph if this graph owns it,
        // then removes its bonds. Flag 0x80 is passed on to every removeBond call, and bicyclo
        // stereo is recalculated once at the end only when the caller set that flag.
        MolAtom a = theAtoms[i];
        MolBond[] v = a.theBonds;
        // Shift the later atoms down by one. Example: with 5 atoms and i = 1, atomCount becomes 4,
        // slots 2..4 move to 1..3, and slot 4 is cleared.
        atomCount--;
        for (int j = i + 1; j <= atomCount; j++) {
            theAtoms[j - 1] = theAtoms[j];
        }
        theAtoms[atomCount] = null;
        // Only an atom owned by this graph is detached. An atom that belongs to a different parent
        // keeps its parent and index.
        if (a.getParent() == this) {
            removeAtomFromAllBicycloStereo(a);
            a.parentGraph = null;
            a.index = 0;

        }
        // Atoms that moved down one slot get their cached index decremented, but only when this
        // graph owns them. This loop starts at atomCount - 1 and stops at i, so the last shifted
        // atom is the first one adjusted.
        for (int j = atomCount - 1; j >= i; j--) {
            MolAtom aa = getAtom(j);
            if (aa != null && aa.getParent() == this) {
                aa.index--;
            }
        }
        // The bonds are removed backwards because removeBond shrinks the atom's bond list. The
        // array v was taken before removal starts, so entries stay reachable while the count
        // drops.
        for (int j = a.bondCount - 1; j >= 0; j--) {
            removeBond(v[j], cleanupFlags | 0x80);
        }
        // Atom indices have shifted, so any cached connection table, bond table or search result
        // is now stale.
        resetCtab();

        if (hasBicycloStereo && (cleanupFlags & 0x80) != 0) {
            recalculateBicycloStereoRelatedInfo();
        }
    }

    /**
     * Removes atom a from every bicyclo stereo descriptor, then recomputes hasBicycloStereo from
     * the atoms that remain. The flag drops to false when no atom still holds bicyclo stereo.
     */
    private void removeAtomFromAllBicycloStereo(MolAtom a) {
        if (hasBicycloStereo) {
            hasBicycloStereo = false;
            for (int i = 0; i < atomCount; i++) {
                if (theAtoms[i] != null) {
                    theAtoms[i].removeBicycloStereoContainingAtom(a);
                    hasBicycloStereo = hasBicycloStereo || (theAtoms[i].getBicycloStereo() != null);
                }
            }
        }
    }

    /**
     * Puts atom into slot i. The replaced atom loses this graph as its parent, and if this graph
     * owned it, it is also removed from the parent document. If the old atom still occurs at
     * another index afterwards, it is re-attached to this graph.
     */
    protected void setAtom0(int i, MolAtom atom) {
        MolAtom old = getAtom(i);
        MoleculeGraph p = old != null ? old.getParent() : null;
        // Old is detached before replaceNullWithAtom runs. Its earlier parent was saved in p, so
        // the document check below still knows whether this graph owned it.
        if (old != atom && old != null && old.getParent() == this) {
            old.parentGraph = null;
        }
        replaceNullWithAtom(i, atom);
        if (p == this && atom != old) {
            MDocument doc = getParentDocument();
            if (doc != null) {
                doc.removeAtom(old, 0);
            }
        }
        // An atom stored at more than one index must keep this graph as its parent. Otherwise its
        // remaining slot would belong to a graph it no longer points to.
        if (old != null && indexOf(old) != -1) {
            old.parentGraph = this;
        }
    }

    /**
     * Sets a bond at a given index in the array. <p/>
     *
     * This method will not take care that the replaced bond has an old or not
     * up-to-date SetSeq. Therefore the SetSeq should be set all the time when
     * the method is used.
     *
     * @deprecated
     *
     * @param i the index of the new bond
     * @param b the bond to be set
     *
     * @see beldetia.struc.MoleculeGraph#setAtomSetSeqs
     * @see beldetia.struc.MoleculeGraph#setBondSetSeqs
     */
    @Deprecated
    public void setBond(int i, MolBond b) {
        // The implicit hydrogen counts are saved here and restored at the end. Re-adding bonds and
        // running the valence check could otherwise change them.
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        int h1 = a1.getNonQueryImplicitHcount();
        int h2 = a2.getNonQueryImplicitHcount();
        MolBond old = theBonds[i];
        // A different but equal bond object takes over old's entries in the atoms' bond lists.
        // This keeps the atoms from pointing at a bond that is no longer in the bond array.
        if (b != old && b.equals(old)) {
            for (int j = 0; j < atomCount; j++) {
                MolAtom a = theAtoms[j];
                for (int k = 0; k < a.getBondCount(); k++) {
                    if (a.getBond(k) == old) {
                        a.theBonds[k] = b;
                        break;
                    }
                }
            }
        }
        theBonds[i] = b;
        b.setParent(this);
        b.setIndex(i);
        // If old still occurs elsewhere in the bond array, its index is set to that position so it
        // stays consistent.
        for (int j = 0; j < bondCount; j++) {
            if (theBonds[j] == old) {
                old.setIndex(j);
                break;
            }
        }
        // add returns true when the atom wants a valence check after the new bond is attached.
        boolean valenceCheck = b.getAtom1().add(b);
        if (valenceCheck) {
            b.getAtom1().valenceCheck();
        }
        valenceCheck = b.getAtom2().add(b);
        if (valenceCheck) {
            b.getAtom2().valenceCheck();
        }
        resetCtab();
        a1.setNonQueryImplicitHcount(h1);
        a2.setNonQueryImplicitHcount(h2);
    }


    /**
     * Replaces a bond with another one in the graph.
     * Nothing happens if the old bond is not in the graph.
     *
     * @param oldb the bond to be replaced
     * @param newb the new bond
     * @deprecated
     */
    @Deprecated
    public void replaceBond(MolBond oldb, MolBond newb) {
        // indexOf returns a negative value when oldb is absent, and in that case nothing is
        // changed.
        int i = indexOf(oldb);
        if (i >= 0) {
            setBond(i, newb);
        }
    }

    /**
     * Sets atom-SetSeqs for all atoms in this and in the ctab-parents.
     * Goes on recursively in the ctab already involving graph.
     */
    public final void setAtomSetSeqs(int id) {
        // Works on the graph union, so the atoms of the parent connection tables are also covered.
        // The id is written to every atom there.
        MoleculeGraph u = getGraphUnion();
        for (int i = u.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = u.getAtom(i);
            a.setSetSeq(id);
        }
    }


    /**
     * Sets bond-SetSeqs for all bonds in this and in the ctab-parents.
     * Goes on recursively in the ctab already involving graph.
     */
    public final void setBondSetSeqs(int id) {
        MoleculeGraph u = getGraphUnion();
        for (int i = u.getBondCount() - 1; i >= 0; i--) {
            MolBond b = u.getBond(i);
            b.setSetSeq(id);
        }
    }
    ////////////////////////////////////////////////////////////////////////////
    //                                 GRINV
    ////////////////////////////////////////////////////////////////////////////

    /**
     * creates a canonical identifier (GRINV) for the chemical graph.
     * @param gi an array of at least getAtomCount() integers;
     *        gi[i] will be the canonical index for the i-th atom (gi[i]-th
     *        atom is the index-th one).
     * @return the identifier for the chemical graph
     */
    public int getGrinv(int[] gi) {
        // The search engine is created lazily on the first GRINV request.
        if (gearch == null) {
            regenGearch();
        }
        return gearch.getGrinv(gi, gearch.getGrinvOptions());
    }

    /**
     * creates a canonical identifier (GRINV) for the chemical graph.
     * @deprecated use getGrinv(int[],int) instead
     * @param gi an array of at least getAtomCount() integers;
     *        gi[i] will be the canonical index for the i-th atom (gi[i]-th
     *        atom is the index-th one).
     * @param uniqueFlag if true, then the resulting GRINV for isotonoucly
     *        identical structures is not state dependent, even in the case of background
     *        symmetry.
     * @return the identifier for the chemical graph
     */
    @Deprecated
    public int getGrinv(int[] gi, boolean uniqueFlag) {
        // true maps to option value 4 and false to 0.
        return getGrinv(gi, uniqueFlag ? 4 : 0);
    }

    /**
     * creates a canonical identifier (GRINV) for the chemical graph.
     * @param gi an array of at least <CODE>getAtomCount()</CODE> integers;
     *        gi[i] will be the canonical index for the i-th atom (gi[i]-th
     *        atom is the index-th one).
     * @param options the GRINV calculation options
     * @return the identifier for the chemical graph
     */
    public int getGrinv(int[] gi, int options) {
        int r;
        if (gearch == null) {
            regenGearch();
        }
        r = gearch.getGrinv(gi, options);

        return r;
    }

    /**
     * The method calculates and returns GRINV value of the
     * incoming structure, from which all <code>M:H</code>
     * elements are dehydrogenized during the method call.
     * The array elements at the <code>M:H</code> atoms' indices are
     * filled with constant -1. <p>
     *
     * The structure is not changed during the method call.
     *
     * @param gi the array of the indices
     */
    public int calcDehydrogenizedGrinv(int[] gi) {
        // Hydrogen atoms with mass number 0 are left out. Every other atom, including isotopic
        // hydrogen, keeps its canonical index.
        MoleculeGraph m = createDehydrogenizedReadOnlyGraph();
        int[] gi0 = new int[m.getAtomCount()];
        int n = m.getGrinv(gi0);
        // j moves forward only for atoms that are kept, so gi0 is read in step with the order of
        // the reduced graph. The loop relies on createDehydrogenizedReadOnlyGraph adding the atoms
        // in the same order.
        for (int i = 0, j = 0; i < getAtomCount(); i++) {

            MolAtom a = getAtom(i);
            gi[i] = a.getAtno() == 1 && a.getMassno() == 0
                     ? -1
                     : gi0[j++];
        }
        return n;
    }

    /**
     * The atom and bond objects are shared, not copied. The "WithoutChanging" adders are used so
     * the source structure is left untouched.
     */
    protected MoleculeGraph createDehydrogenizedReadOnlyGraph() {
        MoleculeGraph m = new MoleculeGraph();
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (a.getAtno() != 1 || a.getMassno() != 0) {
                m.addAtomWithoutChangingIt(a);
            }
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            // A bond is kept only when neither of its endpoints was dropped.
            if ((a1.getAtno() != 1 || a1.getMassno() != 0) && (a2.getAtno() != 1 || a2.getMassno() != 0)) {
                m.addBondWithoutChangingIt(b);
            }
        }
        return m;
    }

    /**
     * return the grinv array, without duplication
     * (the result is not a standalone copy)
     */
    protected int[] getGrinv() {
        if (gearch == null) {
            regenGearch();
        }
        // Returns the engine's internal array, so callers must not modify it.
        return gearch.getGrinv();
    }

    /**
     * returns the GRINV calculation-checkcode of the graph.
     */
    public final long getGrinvCC() {
        return grinvCC;
    }


    /**
     * sets the GRINV calculation-checkcode of the graph
     *  (only useful in rare cases )
     */
    protected final void setGrinvCC(long g) {
        grinvCC = g;
    }

    /**
     * increases the grinv calculation checkcode, to ensure that the grinv array
     * is recalculated next time.
     */
    protected final void incGrinvCC() {
        // The cached GRINV result is dropped along with bumping the counter, so the next request
        // recomputes it.
        if (gearch != null) {
            gearch.resetGrinv();
        }
        grinvCC++;
    }

    /**
     * increases the grinv calculation checkcode, to ensure that the grinv array
     * is recalculated next time.
     * @param isSSSRReset it the grinc calc. reset was caused by SSSR recalculation
     */
    protected final void incGrinvCC(boolean isSSSRReset) {
        if (gearch != null) {
            gearch.resetGrinv(isSSSRReset);
        }
        grinvCC++;
    }

    /**
     * increases the grinv calculation-checkcode without resetting
     * any result
     */
    public final void incGrinvCCOnly() {
        grinvCC++;
    }

    /**
     * Invalidates the connection table, the bond table and the search results
     * of this graph and of all its parent graphs.
     */
    protected void resetCtab() {
        // The walk follows parentGraph all the way to the root. A parent's tables cover this
        // graph's atoms too, so they must be invalidated as well.
        MoleculeGraph p = this;
        do {
            p.ctab = (int[][]) null;
            p.btab = null;
            MoleculeGraphGearch mgg = p.gearch;
            if (mgg != null) {
                mgg.clearResults();
            }
            p.incGrinvCC();
            p.grTopologyCC++;
            p = p.parentGraph;
        } while (p != null);
    }

    /**
     * Increments the GRINV calculation count on the
     * current molecule graph and on all of it's super graphs.
     */
    protected final void resetGrinvInParents() {
        // This walk follows getParent(), not the parentGraph field that resetCtab uses.
        MoleculeGraph p = this;
        do {
            p.incGrinvCC();
            p = p.getParent();
        } while (p != null);
    }

    /**
     * regenerate the ctab
     */
    protected void regenCtab() {
        // tmp is sized for the worst case of atomCount neighbours per atom. Each row is then
        // trimmed to the k real neighbours.
        int[][] newCtab = new int[atomCount][];
        int[] tmp = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = theAtoms[i];
            int k = 0;
            int numOfBonds = MoleculeUtil.getBondCount(atom);
            for (int j = 0; j < numOfBonds; j++) {
                MolBond bond = MoleculeUtil.getBond(atom, j);
                MolAtom otherAtom = bond.getOtherAtom(atom);

                // An atom owned by this graph carries a cached index. A foreign atom is looked up
                // instead, and it is skipped when findAtom returns a negative value.
                int indexOfOtherAtom = (otherAtom.getParent() == this) ? otherAtom.index : findAtom(otherAtom);
                if (indexOfOtherAtom >= 0) {
                    // A neighbour is listed only when the bond that joins them also belongs to
                    // this graph.
                    int indexOfBond = (bond.getParent() == this) ? bond.getIndex() : findBond(bond);
                    if (indexOfBond >= 0) {
                        tmp[k++] = indexOfOtherAtom;
                    }
                }
            }
            newCtab[i] = new int[k];
            System.arraycopy(tmp, 0, newCtab[i], 0, k);
        }
        ctab = newCtab;
    }

    /**
     * regenerate the btab
     */
    protected void regenBtab() {
        BondTable newBtab = BondTable.createBondTable(atomCount, bondCount);
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = theAtoms[i];
            int numOfBonds = MoleculeUtil.getBondCount(atom);
            for (int j = 0; j < numOfBonds; j++) {
                MolBond bond = MoleculeUtil.getBond(atom, j);
                MolAtom otherAtom = bond.getOtherAtom(atom);
                int indexOfOtherAtom = (otherAtom.getParent() == this) ? otherAtom.index : findAtom(otherAtom);
                if (indexOfOtherAtom >= 0) {
                    // Every bond is seen from both of its endpoints. The index already stored from
                    // the other side is reused before the bond is looked up.
                    int indexOfBond = newBtab.getBondIndex(indexOfOtherAtom, i);
                    // first attempt to find the bond in the new BondTable
                    if (indexOfBond < 0) {
                        indexOfBond = (bond.getParent() == this) ? bond.getIndex() : findBond(bond);
                    }
                    // if we don't have yet, then look in the molecule
                    if (indexOfBond>=0) {
                        newBtab.setBondIndex(i, indexOfOtherAtom, indexOfBond);
                    }
                }
            }
        }
        btab = newBtab;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    //                              H-atoms
    //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Adds explicit hydrogens to all atoms of the molecule.
     *
     * @see #addExplicitHydrogens(int, MolAtom[])
     */
    @Deprecated
    public boolean addExplicitHydrogens(int f) {
        return addExplicitHydrogens(f, null);
    }

    /**
     * Adds explicit hydrogens to the given atoms, or to all atoms if
     * <code>atoms</code> is <code>null</code>.
     *
     * @return <code>true</code> if some hydrogenizing was done
     */
    @Deprecated
    public boolean addExplicitHydrogens(int f, MolAtom[] atoms) {
        HydrogenizeIface hydrogenize = null;
        try {
            // The hydrogenize implementation is loaded as a module at run time. If it cannot be
            // loaded, the method does nothing and returns false.
            hydrogenize = (HydrogenizeIface) MarvinModule.load("beldetia.calculations.hydrogenize.HydrogenizeUtil");
        } catch (SecurityException sex) {
            throw sex;
        }
        if (hydrogenize != null) {
            return hydrogenize.addHAtoms(this, atoms, f);
        } else {
            return false;
        }
    }

    /**
     * Adds explicit hydrogens or makes them implicit.
     *
     * @param add <code>true</code> to add explicit hydrogens, <code>false</code> to implicitize them
     */
    @Deprecated
    public boolean hydrogenize(boolean add) {
        // Option value 33 is passed as the implicitize flags.
        return add ? addExplicitHydrogens(0, null) : implicitizeHydrogens0(33, null, true);
    }

    /**
     * Adds explicit lone pairs to the molecule.
     */
    @Deprecated
    public void addExplicitLonePairs() {
        HydrogenizeIface hydrogenize = null;
        try {
            hydrogenize = (HydrogenizeIface) MarvinModule.load("beldetia.calculations.hydrogenize.HydrogenizeUtil");
        } catch (SecurityException sex) {
            throw sex;
        }
        if (hydrogenize != null) {
            hydrogenize.addLonePairs(this, null);
        }
    }

    /**
     * Removes explicit lone pairs from the molecule.
     */
    @Deprecated
    public void removeExplicitLonePairs() {
        HydrogenizeIface hydrogenize = null;
        try {
            hydrogenize = (HydrogenizeIface) MarvinModule.load("beldetia.calculations.hydrogenize.HydrogenizeUtil");
        } catch (SecurityException sex) {
            throw sex;
        }
        if (hydrogenize != null) {
            hydrogenize.removeLonePairs(this);
        }
    }

    /**
     * Makes explicit hydrogens of the molecule implicit.
     */
    @Deprecated
    public final void implicitizeHydrogens(int f) {
        implicitizeHydrogens(f, null);
    }

    @Deprecated
    public void implicitizeHydrogens(int f, MolAtom[] atoms) {
        implicitizeHydrogens(f, atoms, true);
    }

    @Deprecated
    public void implicitizeHydrogens(int f, MolAtom[] atoms, boolean check) {
        implicitizeHydrogens0(f, atoms, check);
    }

    @Deprecated
    protected boolean implicitizeHydrogens0(int f, MolAtom[] atoms, boolean check) {
        HydrogenizeIface hydrogenize = null;
        try {
            hydrogenize = (HydrogenizeIface) MarvinModule.load("beldetia.calculations.hydrogenize.HydrogenizeUtil");
        } catch (SecurityException sex) {
            throw sex;
        }
        if (hydrogenize != null) {
            return hydrogenize.removeHAtoms(this, atoms, f, check);
        } else {
            return false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    //                              Fusion
    //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Adds the atoms and bonds of the other MoleculeGraph to this molecule.
     * @param graph the other molecular graph
     * @param check if <code>indexOf</code> should be used for collecting common atoms and bonds
     * @see #fuse
     */
    public void fuse(MoleculeGraph graph, boolean check) {
        fuse0(graph, check);
    }

    /**
     * Adds the atoms and bonds of the other MoleculeGraph to this molecule.
     * @param graph the other molecular graph
     * @see #fuse(MoleculeGraph,boolean)
     */
    public final void fuse(MoleculeGraph graph) {
        fuse(graph, true);
    }

    /**
     * The custom fuse functionality implemented here.
     */
    protected void fuse0(MoleculeGraph g, boolean check) {
        // Dimension is updated before any atoms arrive, because isEmpty() is checked inside
        // updateDim.
        updateDim(g);
        int na = atomCount;
        int nb = bondCount;
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom node = g.getAtom(i);
            // When check is false, every atom is appended, even one that is already present.
            int j = (check) ? indexOf(node) : -1;
            if (j < 0) {
                addAtom0(node, false);
            } else {
                // An atom that is already present is re-pointed to this graph and to its existing
                // index.
                node.parentGraph = this;
                node.index = j;
            }
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond edge = g.getBond(i);
            int edgeIndex = (check) ? indexOf(edge) : -1;
            if (edgeIndex < 0) {
                addBond0(edge);
                // addBond0 may leave the bond owned by another graph. Endpoints are linked only
                // when this graph took ownership.
                if (edge.getParent() == this) {
                    // Now add the edge to its endpoits
                    // There is a change that a part of the bond
                    // (one atom) does not belong to the molecule.
                    // For example "split" bonds which are disconnected.
                    boolean checkAtom1 = false;
                    boolean checkAtom2 = false;
                    MolAtom atom1 = edge.getAtom1();
                    // The bond is attached only to endpoints that belong here and do not already
                    // list it. The valence checks wait until both endpoints are linked.
                    if (atom1.getParent() == this && atom1.indexOf(edge) < 0 && contains(atom1)) {
                        checkAtom1 = atom1.add(edge);
                    }
                    MolAtom atom2 = edge.getAtom2();
                    if (atom2.getParent() == this && atom2.indexOf(edge) < 0 && contains(atom2)) {
                        checkAtom2 = atom2.add(edge);
                    }
                    if (checkAtom1) {
                        atom1.valenceCheck();
                    }
                    if (checkAtom2) {
                        atom2.valenceCheck();
                    }
                }
            } else {
                edge.setParent(this);
                edge.setIndex(edgeIndex);
            }
        }

        // The tables are reset only when something was actually added.
        if (atomCount != na || bondCount != nb) {
            resetCtab();
        }
        updateTracker(g);
    }


    ////////////////////////////////////////////////////////////////////////////
    //                        deprecated properties
    ////////////////////////////////////////////////////////////////////////////

    /**
     * tries to check internal consistency, calls MoleculeUtil.checkConsistency().
     */
    @Deprecated
    public void checkConsistency() {
        MoleculeUtil.checkConsistency(this);
    }

    /**
     * tries to check that every atom knows all its bonds, and vice versa.
     */
    protected void checkBondConsistency() {
        // Every bond has two endpoints, so a consistent graph's atoms list 2 * bondCount bonds in
        // total.
        int bc = 0;
        boolean[] bondConsistencyArray = new boolean[getBondCount()];

        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            for (int j = 0; j < a.getBondCount(); ++j) {
                MolBond b = a.getBond(j);
                int k = indexOf(b);
                if (k < 0) {
                    throw new RuntimeException(
                            new Exception("structure does not contain " + b));
                }
                bondConsistencyArray[k] = true;
            }
            bc += a.getBondCount();
        }
        if (bc != 2 * getBondCount()) {
            throw new RuntimeException(
                    new Exception("bond count is inconsistent"));
        }

        for (int i = 0; i < bondConsistencyArray.length; ++i) {
            if (!bondConsistencyArray[i]) {
                MolBond b = getBond(i);
                throw new RuntimeException(
                        new Exception("bond " + i + " = " + b + " is not known by any atom"));
            }
        }

        for (int i = 0; i < getBondCount(); ++i) {
            MolBond b = getBond(i);
            if (b.getAtom1() == b.getAtom2()) {
                throw new RuntimeException(
                        new Exception("bond " + i + " = " + b
                        + " connects atom " + b.getAtom1()
                        + " with itself"));
            }
            if (indexOf(b.getAtom1()) < 0) {
                throw new RuntimeException(
                        new Exception("structure does not contain the first endpoint of bond " + i + " = " + b + " (" + b.getAtom1() + ")"));
            }
            if (indexOf(b.getAtom2()) < 0) {
                throw new RuntimeException(
                        new Exception("structure does not contain the second endpoint of bond " + i + " = " + b + " (" + b.getAtom2() + ")"));
            }
        }

        // This pairwise scan costs O(n squared) in the number of bonds.
        MolBond[] array = getBondArray();
        for (MolBond bond1 : array) {
            for (MolBond bond2 : array) {
                if (bond1 != bond2 && MolBondUtil.equals(bond1, bond2)) {
                    throw new RuntimeException("Parallel bond detected between atoms: " + indexOf(bond1.getAtom1()) + " and " + indexOf(bond1.getAtom2()));
                }
            }
        }
    }

    /**
     * ensures that the dim property of the graph has the highest possible value
     * (it has no effect if m.getDim() < this.getDim())
     */
    protected final void updateDim(MoleculeGraph m) {
        // An empty graph takes on the other graph's dimension and absolute-stereo flag. A
        // non-empty graph only ever raises its dimension.
        int d = m.getDim();
        if (isEmpty()) {
            setDim(d);
            setAbsStereo(m.isAbsStereo());
        } else if (d > getDim()) {
            setDim(d);
        }
    }


    /**
     * Merges two atoms into one.
     *
     * @param replacementAtom Atom to preserve
     * @param origAtom Atom to replace
     *
     * @deprecated  for internal use only
     */
    @Deprecated
    public void mergeAtoms(MolAtom replacementAtom, MolAtom origAtom) {
        // Merging an atom with itself is a no-op.
        if (replacementAtom == origAtom) {
            return;
        }

        //Save the bonds of linknodes prior to merging
        MolBond outer0 = null, outer1 = null;
        int maxRep = 0, minRep = 0;
        // The link-node outer bonds and repetition counts are saved before merging, because
        // removing and re-adding bonds would invalidate them. If both atoms are link nodes,
        // origAtom's settings win.
        if (replacementAtom.isLinkNode()) {
            outer0 = replacementAtom.getBond(replacementAtom.getLinkNodeOuterAtom(0));
            outer1 = replacementAtom.getBond(replacementAtom.getLinkNodeOuterAtom(1));
            minRep = replacementAtom.getMinRepetitions();
            maxRep = replacementAtom.getMaxRepetitions();
        }
        if (origAtom.isLinkNode()) {
            outer0 = origAtom.getBond(origAtom.getLinkNodeOuterAtom(0));
            outer1 = origAtom.getBond(origAtom.getLinkNodeOuterAtom(1));
            minRep = origAtom.getMinRepetitions();
            maxRep = origAtom.getMaxRepetitions();
        }

        // Replace the atom in graphics objects first
        MDocument doc = getDocument();
        if (doc == null && getParent() != null && getParent() instanceof RxnMolecule) {
            doc = getParent().getDocument();
        }
        if (doc != null) {
            doc.replaceAtomInGraphicsObjects(origAtom, replacementAtom);
        }

        // Switch the bonds from origAtom to replacementAtom
        int origAtomIndex = -1;
        // The loop runs backwards because bonds can be removed from origAtom.theBonds while it
        // iterates.
        for (int i = origAtom.bondCount - 1; i >= 0; i--) {
            MolBond bond = origAtom.theBonds[i];

            // The bond's index is taken before rewiring, so the self-loop branch below can still
            // remove it by position.
            int molecularBondIndex = indexOf(bond);
            if (bond.getAtom1() == origAtom) {
                bond.setAtom1(replacementAtom);
            } else {
                bond.setAtom2(replacementAtom);
            }

            // search for the bond in replacementAtom
            int bondIndex = -1;

            for (int bi = 0; bi < replacementAtom.bondCount; bi++) {
                if (MolBondUtil.equals(replacementAtom.theBonds[bi], bond)) {
                    bondIndex = bi;
                    break;
                }
            }

            // After rewiring, a bond that joined the two merged atoms would connect
            // replacementAtom to itself, so it is dropped.
            if (bond.getAtom1() == replacementAtom && bond.getAtom2() == replacementAtom) {
                if (molecularBondIndex >= 0) {
                    removeBond(molecularBondIndex);
                } else if (bondIndex >= 0) {
                    replacementAtom.removeBond(bondIndex);
                }
            } else {
                // A parallel bond already exists. overridesAtMerge decides which one survives, and
                // after the swap, bond always holds the winner.
                if (bondIndex >= 0) {    // only one of them will be added to the new atom and the other will be removed completely
                    MolBond duplicateBond = replacementAtom.theBonds[bondIndex];

                    if (bond.overridesAtMerge(duplicateBond)) {
                        // the incoming bond (bond from origAtom) that succeeds in the competition
                        replacementAtom.theBonds[bondIndex] = bond;
                    } else {
                        MolBond tmp = duplicateBond;
                        duplicateBond = bond;
                        bond = tmp;
                    }
                    removeBond(duplicateBond);
                    removeBond(bond);

                    // then insert the bond that succeeded in the competition 
                    add(bond);
                } else {
                    if (contains(replacementAtom)) {
                        if (contains(bond)) {
                            boolean valenceCheck = replacementAtom.add(bond);
                            if (valenceCheck) {
                                replacementAtom.valenceCheck();
                            }
                        } else {
                            add(bond);
                        }
                    } else {
                        // When replacementAtom is not in this graph, the bond is only prepended to
                        // its own list.
                        replacementAtom.insertBond(0, bond);
                    }
                }
            }
        }

        // All of origAtom's bonds have now been moved, so its list is cleared before the atom
        // leaves the graph.
        origAtom.removeAllBonds();
        origAtomIndex = indexOf(origAtom);
        if (origAtomIndex >= 0) {
            // If replacementAtom is already present, origAtom's slot is removed. Otherwise
            // replacementAtom takes that slot, keeping the atom order.
            if (contains(replacementAtom)) {
                removeAtom(origAtomIndex);
            } else {
                setAtom(origAtomIndex, replacementAtom);
            }
        } else {
            removeAtom(origAtom);
            if (!contains(replacementAtom)) {
                add(replacementAtom);
            }
        }
        // This makes sure every bond of the merged atom is registered in the graph.
        for (int i = 0; i < replacementAtom.bondCount; i++) {
            MolBond e = replacementAtom.theBonds[i];
            if (!contains(e)) {
                add(e);
            }
        }
        resetCtab();

        // The link-node outer bonds are restored only when both of them survived the merge on
        // replacementAtom.
        if (outer0 != null) {
            int i0 = replacementAtom.indexOf(outer0);
            int i1 = replacementAtom.indexOf(outer1);
            if (i0 != -1 && i1 != -1) {
                MolAtom ma = replacementAtom;

                ma.setLinkNodeOuterAtom(0, i0);
                ma.setLinkNodeOuterAtom(1, i1);
                ma.setMinRepetitions(minRep);
                ma.setMaxRepetitions(maxRep);
            }
        }
    }

    /**
     *  Does a molecule graph contain atoms which have error with the valence check?
     */
    public boolean hasValenceError() {
        MoleculeGraph mg = getGraphUnion();
        for (int i=0; i < mg.getAtomCount(); i++) {
            MolAtom a = mg.getAtom(i);
            if (a.hasValenceError()) {
                return true;
            }
        }
        
        return false;
    }

    public void valenceCheck() {
        if (!isValenceCheckEnabled()) {
            return;
        }

        ValenceCalculator vc = new ValenceCalculator();
        
        // A selection is checked as one unit by the calculator. Other graphs delegate to each atom
        // of the graph union.
        if (this instanceof SelectionMolecule) {
            
            try {
                ValenceCollection<MolAtom> vcoll = 
                        vc.calculateFreeValenceElectronCount(this);
                    
                for (MolAtom atom : vcoll.getContainedAtoms()) {
                    
                    //this condition checks if atom has implicitH in query mode 
                    if (atom.getQPropAsInt("h") > -1 ||
                        atom.getQPropAsInt("H") > -1) {
                        
                            atom.setImplicitHcount(0);
                            
                    } else {
                            atom.setImplicitHBasedOnValence(vcoll.getValence(atom));
                        }
                }
            }catch (ValenceException ve) {
                // The checked ValenceException is wrapped so this method can keep its unchecked
                // signature.
                throw new RuntimeException(ve);
            }

        } else {
            
            MoleculeGraph gu = getGraphUnion();
        
            for (int i = 0; i < gu.getAtomCount(); i++) {
                gu.getAtom(i).valenceCheck();
            }
        }
        
        
    }
    
    /**
     * Checks if the molecule contains bonds of aromatic type
     * 
     * @return isAromatic
     */
    private boolean isAromatic() {
    	boolean isAromatic = false;
    	
    	for (int i = 0; i < getBondCount(); i++) {
    		if (getBond(i).getType() == 4) {
    			isAromatic = true;
    			break;
            }
        }
    	return isAromatic;
    }

    /**
     * Does valence checking if the valence check flag is set.
     * If the list is null, the whole graph is checked, otherwise only the atoms in the list.
     *
     * @param v List of MolAtoms the valence check is done on.
     */
    public void valenceCheck(List<MolAtom> v) {
        // 0x20 is the valence-check bit of flags, which starts set through its initial value 34.
        // When the bit is clear, nothing happens, even for an explicit atom list.
        if ((flags&0x20)!=0) {
            if (v == null) {
                valenceCheck();
            } else {
                for (MolAtom a : v) {
                    a.valenceCheck();
                }
            }
        }
    }

    /**
     * Checks if the atom properties have valid values.
     * @param v atoms to check, or null for all atoms of this graph
     */
    public void qpropCheck(List<MolAtom> v) {
        if (v==null) {
            for (int i=0; i<atomCount; ++i) {
                MolAtom a = theAtoms[i];
                a.qpropCheck();
            }
        } else {
            for (int i=0; i<v.size(); ++i) {
                MolAtom a = v.get(i);
                a.qpropCheck();
            }
        }
    }   

    /**
     * @return if two graphs are similar.
     * A pair of MolAtoms (ai,aj) are similar iff their properties and and their
     * atom neighborhoods (including bonds and atoms) are similar.
     * Does not handle symmetry.
     */
    public boolean isSimilarTo(MoleculeGraph g) {
        MoleculeGraph u = getGraphUnion();
        g = g.getGraphUnion();
        if (u.getAtomCount() != g.getAtomCount() || u.getBondCount() != g.getBondCount()) {
            return false;
        }
        
        final int[]   gi      = u.getGrinv();
        final int[]   gj      = g.getGrinv();
        final int[][] unionCtab = u.getCtab();
        final int[][] ctabg = g.getCtab();
        
        boolean[] visited = new boolean[gj.length];
        MolAtom ai,aj;
        int j;
        // Greedy matching: each atom of this union is paired with the first unmatched atom of g
        // that has the same invariant. A pair that passes the invariant test but fails the
        // property test ends the search with false; no other candidate is tried.
        for (int i = 0; i < gi.length; ++i) {
            ai = u.getAtom(i);
            for (j = 0; j < gj.length; ++j) {
                if (visited[j] || gj[j] != gi[i]) {
                    continue;
                }
                if (!testGraphInvEqualityInNeighbors(unionCtab[i], gi, ctabg[j], gj)){
                    return false;
                }
                aj = g.getAtom(j);
                if (!aj.haveEqualProperties(ai) || !aj.haveSimilarBonds(ai)) {
                    return false;
                }
                visited[j] = true;
                break;
            }
            // No unmatched atom of g had this atom's invariant.
            if (j == gj.length) {
                return false;
            }
        }
        return true;
    }

    /* Checks whether the neighbors of two atoms can be paired by equal graph invariants. */
    private static boolean testGraphInvEqualityInNeighbors(int[] ctabi, int[] gi, int[] ctabj, int[] gj) {
        int n = ctabi.length;
        if (ctabj.length != n) return false;
        boolean[] visited = new boolean[n];
        int k = 0;
        for (int i = 0; i < n; ++i) {
            int g = gj[ctabj[i]];
            for (int j = 0; j < n; ++j) {
                if (visited[j] || gi[ctabi[j]] != g) continue;
                visited[j] = true;
                ++k;
                break;
            }
        }
        return k == n;
    }

    /**
     * Decides whether this component is an atom or not.<br>
     * @deprecated do not use any more.
     */
    @Deprecated
    public boolean isAtom() {
        return getAtomCount()==1;
    }

    /**
     * Decides whether this component is a bond or not.<br>
     * @deprecated do not use any more.
     */
    @Deprecated
    public boolean isBond() {
        if (getBondCount()==1) {
            if (getAtomCount()==0) {
                //incomplecule contains only the bond but not the atoms
                return true;
            }
            if (getAtomCount()==2) {
                MolAtom a1 = getAtom(0);
                MolAtom a2 = getAtom(1);
                int z1 = a1.getAtno();
                int z2 = a2.getAtno();
                MolAtom[] atoms = { a1, a2 };
                // A two-atom graph counts as a bond only when both atoms are the same element,
                // number 0 or 6, with no implicit H and no query properties.
                if (z1==z2 && (z1==0||z1==6) && !(hasImplicitH(atoms)) && !(hasQueryProperties(atoms))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Deprecated
    private boolean hasImplicitH(MolAtom[] atoms) {
    	for (MolAtom atom : atoms) {
            if (atom.getImplicitHcount() > 0) {
                return true;
            }
        }
        return false;
    }

    @Deprecated
    private boolean hasQueryProperties(MolAtom[] atoms) {
        for (MolAtom atom : atoms) {
            if (atom.hasQProps()) {
                return true;
            }
        }
        return false;
    }

    /**
     * returns true if the set of atoms in this connected component forms a ring.
     */
    @Deprecated
    public boolean isRing() {
        int[][] localCtab = getCtab();
        int n = localCtab.length;
        // A ring needs at least three atoms, each with exactly two neighbors in the ctab.
        if (n < 3)  {
            return false;
        }
        for (int i = 0; i < n; ++i) {
            if (localCtab[i].length != 2)  {
                return false;
            }
        }
        int k = 0;
        boolean[] visited = new boolean[n];
        visited[0] = true;
        // Walks from atom 0, always to an unvisited neighbor. If every atom is reached, the graph
        // is one cycle and not several.
        for (int i = 1; i < n; ++i) {
            for (int j = 0; j < 2; ++j) {
                int k2 = localCtab[k][j];
                if (!visited[k2]) {
                    k = k2;
                    visited[k] = true;
                    break;
                }
            }
        }
        for (int i = 0; i < n; ++i) {
            if (!visited[i]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Checks if the molecule is symmetric.
     * 
     * @return If the molecule is symmetric, <code>true</code>; in other case <code>false</code>
     */
    public boolean isSymmetric() {
        int g[] = getGrinv();
        // True when all graph invariants are equal. It is also true for an empty graph.
        for (int i = 1; i < g.length; ++i) {
            if (g[i] != g[0]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the name of the molecule, if any.
     * Overrides Incomplecule
     *
     * @return The name of the molecule. If the molecule does not have a name,
     * an empty String is returned.
     */
    @Override
    public String getName() {
        return "";
    }

    @Override
    public MPropertyContainer properties() {
       return propertyContainer;
    }

    /**
     * Call this method to recalculate Molecule properties depend on coordinates.
     */
    public void revalidateCoordDependentProps() {
        properties().revalidateCoordDependents();
    }
    

    /****************************************************************
    /                   Atom-related methods                        /
    /***************************************************************/

    /**
     * Returns the number of atoms with a defined coordinate (e.g. real atoms), or the homologue of this methods of
     * attached structures (i.e. Fragments).
     *
     * @see Fragment
     * @return The number of atoms a defined position of atoms.
     */
    @Override
    public int getAtomCount() {
        return atomCount;
    }

    public int getAtomCount(int atomicNumber) {
        int m = 0;
        for (int i = 0; i < atomCount; ++i) {
            if (theAtoms[i].getAtno() == atomicNumber) {
                ++m;
            }
        }
        return m;
    }

    /**
     * This method returns the number of bonds connecting atoms of this graph that has
     * a defined coordinate.
     *
     * @see Fragment
     * @return The number of associated bonds witch atoms with a defined coordinate.
     */
    @Override
    public int getBondCount() {
        return bondCount;
    }

    /**
     * Returns the total formal charge of the molecule or fragment.
     *
     * @return the total formal charge.
     */
    public int getFormalCharge() {
        int totalCharge=0;
        for (int i=0; i<getAtomCount(); i++) {
            totalCharge += getAtom(i).getCharge();
        }
        return totalCharge;
    }

    /**
     * Returns the total charge of this object.
     *
     * @return the total charge.
     * At the moment, it is the same as <code>getFormalCharge()</code>
     */
    public int getTotalCharge() {
        return getFormalCharge();
    }

    /**
     * This property is used by Atom to get the integer identifier of the frame
     * of its parent. It can be an atom (if the atom is the child of a fragment)
     * or itself (either if it is a molecule, or a child of that). All cases are
     * checked by <code>isRealAtomParent</code>.
     */
    protected boolean isRealAtomParent() {
        return true;
    }

    /**
     * returns an atom from the refered atoms array (including atoms of the subgraphs!).
     * See reference type for details.<br>
     * Built-in graph methods.
     * @param n index of the atom in the C table order inside this Graph.
     * @return the requested atom
     */
    public MolAtom getAtom(int n) {
        // Only the upper bound is checked here. A negative index fails in the array access itself.
        if (n >= atomCount) {
            throw new ArrayIndexOutOfBoundsException(n);
        }
        return theAtoms[n];
    }


    /**
     * returns a bond.
     * See reference type for details.<br>
     * Built-in method.
     * @param n index of the bond inside this Graph and C table
     * @return the requested bond
     */
    public MolBond getBond(int n) {
        if (n >= bondCount) {
            throw new ArrayIndexOutOfBoundsException(n);
        }
        return theBonds[n];
    }


    /**
     * Sets an atom from the array of referred atoms by itsi ndex in the order of the C table
     * of original Molecule,
     *
     * @param i index of the atom inside this Graph in the C table
     * @param atom the atom to set on the selected place.
     * @deprecated
     */
    @Deprecated
    public void setAtom(int i, MolAtom atom) {
    	setAtom0(i,atom);
    	resetCtab();
    }

    /**
     * Inserts an atom into the array of referred atoms at the given index in the order of the C table
     * of original Molecule,
     *
     * @param i index of the atom inside this Graph in the C table
     * @param atom the atom to insert on the selected place.
     * @deprecated
     */
    @Deprecated
    public final void insertAtom(int i, MolAtom atom) {
    	insertNullAtoms(i,1);
    	setAtom(i,atom);
    }

    /**
     * Inserts null atoms to the refered atoms array.
     */
    protected void insertNullAtoms(int i, int count) {
    	if (count < 0) {
            throw new IllegalArgumentException("cannot insert "+count+" atoms");
        }
        if (count == 0) {
            return;
        }
    	// The array grows only to the exact new size, so each insert past capacity copies the
    	// whole array.
    	if (atomCount + count > theAtoms.length) {
            MolAtom[] newAtoms = new MolAtom[atomCount + count];
            System.arraycopy(theAtoms, 0, newAtoms, 0, i);
            System.arraycopy(theAtoms, i, newAtoms, i + count, atomCount - i);
            theAtoms = newAtoms;
    	} else {
            System.arraycopy(theAtoms, i, theAtoms, i + count, atomCount - i);
            for (int j = i; j < i + count; ++j) {
                theAtoms[j] = null;
            }
    	}
    	atomCount += count;
    	// Atoms owned by this graph keep their own index, so every shifted atom gets count added.
    	// Atoms with another parent are left alone.
    	for (int j = i + count; j < atomCount; ++j) {
            MolAtom a = getAtom(j);
            if (a!=null) {
                if (a.getParent() == this) {
                    a.index += count;
                }
            }
    	}
    	resetCtab();
    }

    /**
     * Inserts a bond into the array of bonds at the given index.
     *
     * @param i index of the bond inside this MolGraph
     * @param bond the bond to insert on the selected place.
     * @deprecated
     */
    @Deprecated
    public final void insertBond(int i, MolBond bond) {
    	insertNullBonds(i,1);
    	setBond(i, bond);
    }

    /**
     * Inserts a bond keeping the order given by a MolBond array.
     * This method tries to find a predecessor of e in the order array which is
     * in this graph, and inserts e just after that predecessor.
     * If no such predecessor can be found, e is inserted to the beginning.
     * If e is not in the order array, it is simply added.
     *
     * @param e bond
     * @param order a bond array
     */
    public void insertBondInOrder(MolBond e, MolBond[] order) {
        int pos = -1;
    	for (int i = 0; i < order.length; ++i) {
            if (e == order[i]) {
                pos = i;
                break;
            }
        }
    	// A bond missing from order is appended. Otherwise it goes right after its nearest earlier
    	// neighbor in order that is already here, or at index 0 if there is none.
    	if (pos < 0) {
            this.add(e);
            return;
        }

    	while (pos > 0) {
            MolBond e1 = order[--pos];
            int i = indexOf(e1);
            if (i >= 0) {
                insertBond(i + 1, e);
                return;
            }
    	}
    	insertBond(0, e);
    }

    /** Inserts null bonds to the refered bonds array. */
    protected void insertNullBonds(int i, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("cannot insert "+count+" bonds");
        }
        if (count == 0) {
            return;
        }
        if (bondCount + count > theBonds.length) {
            MolBond[] newBonds = new MolBond[bondCount + count];
            System.arraycopy(theBonds, 0, newBonds, 0, i);
            System.arraycopy(theBonds, i, newBonds, i + count, bondCount - i);
            theBonds = newBonds;
        } else {
            System.arraycopy(theBonds, i, theBonds, i + count, bondCount - i);
            for (int j = i; j < i + count; ++j) {
                theBonds[j] = null;
            }
        }
        bondCount += count;
        for (int j = i + count; j < bondCount; ++j) {
            MolBond b = getBond(j);
            if (b!=null) {
                if (b.getParent() == this) {
                    b.index += count;
                }
            }
        }
        resetCtab();
    }


    /** Sorts the bonds by their positions in the given array (simple bubble sort).
     * */

    public void sortBondsAccordingTo(MolBond[] order) {
        boolean changed = false;
        MolBond ei = null;
        int ig;
        // Selection-style swap sort. Bonds missing from order get MAX_VALUE, so they sort last.
        // Owned bonds get their index updated with each swap.
        for (int i = 0; i < bondCount; ++i) {
            ei = theBonds[i];
            ig = getIndex(order, ei);
            for (int j = i + 1; j < bondCount; ++j) {
                MolBond ej = theBonds[j];
                int jg = getIndex(order, ej);
                if (ig > jg) {
                    theBonds[i] = ej;
                    theBonds[j] = ei;
                    if (ej.getParent() == this) {
                        ej.setIndex(i);
                    }
                    if (ei.getParent() == this) {
                        ei.setIndex(j);
                    }
                    ei = ej;
                    ig = jg;
                    changed = true;
                }
            }
        }
        // The ctab is reset only when the order changed.
        if (changed) {
            resetCtab();
        }
    }


    private int getIndex(MolBond[] bondArray, MolBond bond) {
        int index = Integer.MAX_VALUE;
        for (int i = 0; i < bondArray.length; ++i) {
            if (bond.equals(bondArray[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    public MolAtom[] getAtomArray() {
        MoleculeGraph u = getGraphUnion();
        MolAtom[] arr = new MolAtom[u.getAtomCount()];
        // A copy sized to the count, so trailing spare capacity is not exposed.
        System.arraycopy(u.theAtoms, 0, arr, 0, arr.length);
        return arr;
    }

    public MolBond[] getBondArray() {
        MoleculeGraph u = getGraphUnion();
        MolBond[] arr = new MolBond[u.getBondCount()];
        System.arraycopy(u.theBonds, 0, arr, 0, arr.length);
        return arr;
    }

    private List<MolBond> getBondList(MolAtom[] atoms, int na) {
        List<MolBond> tmp = new ArrayList<MolBond>();

        MolAtom atom1,atom2;
        MolBond edge;
        for (int i = 0; i < na; ++i) {
            atom1 = atoms[i];
            MolBond[] v = getBonds(atom1);
            for (int j = 0; j < v.length; j++) {
                edge = v[j];
                if (!tmp.contains(edge)) {
                    atom2 = edge.getOtherAtom(atom1);
                    // Keeps only bonds whose both ends are among the first na atoms; each bond is
                    // added once.
                    if (findInArray(atoms, null,na,atom2) >= 0) {
                        tmp.add(edge);
                    }
                }
            }
        }
        return tmp;
    }

    //------------------------------------------------------------
    //                  geometrical center
    //


    /**
     * Calculates a point which can be considered as the geometrical center
     * of the molecule (the average of the atom coordinates),
     * and places this inside a <code>DPoint3</code> object.
     * Without atoms, the origo of this graph is used.
     *
     * @param p container for the result (the center)
     */
    public void calcCenter(DPoint3 p) {
        double x = 0;
        double y = 0;
        double z = 0;
        MoleculeGraph u = getGraphUnion();
        int n = u.getAtomCount();
        MolAtom a;
        for (int i = 0; i < n; i++) {
            a = u.getAtom(i);
            x += a.xCoordinate;
            y += a.yCoordinate;
            z += a.zCoordinate;
        }
        // With no atoms, the graph origin stands in for the center.
        if (n !=0) {
            p.x = x / n;
            p.y = y / n;
            p.z = z / n;
        } else {
            p.x = orix;
            p.y = oriy;
            p.z = oriz;
        }
    }

    public DPoint3 calcOutRect() {
        final DPoint3 c = new DPoint3();
        calcOutRect(c);
        return c;
    }

    public void calcOutRect(DPoint3 p) {
        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;
        double zmin = Double.MAX_VALUE;
        double zmax = -Double.MAX_VALUE;

        MolAtom atom;
        double x,y,z;
        // With no atoms, the extents stay at ±MAX_VALUE, and the size comes out negative infinity.
        for (int i = getAtomCount() - 1; i >= 0; --i) {
            atom = getAtom(i);
            x = atom.getX();
            xmin = Math.min(x,xmin);
            xmax = Math.max(x,xmax);
            y = atom.getY();
            ymin = Math.min(y,ymin);
            ymax = Math.max(y,ymax);
            z = atom.getZ();
            zmin = Math.min(z,zmin);
            zmax = Math.max(z,zmax);
        }
        p.x = xmax - xmin;
        p.y = ymax - ymin;
        p.z = zmax - zmin;
    }

    public DPoint3 calcOutRectCenter() {
        final DPoint3 c = new DPoint3();
        calcOutRectCenter(c);
        return c;
    }

    public void calcOutRectCenter(DPoint3 p) {
        // The first atom visited is the last one and seeds the min and max. With no atoms, p is
        // left untouched.
        double xMin = 0,xMax = 0,yMin = 0,yMax = 0,zMin = 0,zMax = 0;
        MolAtom a;
        for (int i = getAtomCount() - 1; i >= 0; --i) {
            a = getAtom(i);
            if (i == getAtomCount() - 1) {
                xMin = xMax  = a.getX();
                yMin = yMax  = a.getY();
                zMin = zMax  = a.getZ();
            } else {
                if (a.getX() < xMin) {
                    xMin = a.getX();
                }
                if (a.getX() > xMax) {
                    xMax = a.getX();
                }
                if (a.getY() < yMin) {
                    yMin = a.getY();
                }
                if (a.getY() > yMax) {
                    yMax = a.getY();
                }
                if (a.getZ() < zMin) {
                    zMin = a.getZ();
                }
                if (a.getZ() > zMax) {
                    zMax = a.getZ();
                }
            }
            // The midpoint is rewritten on every pass, so the final value reflects all atoms.
            p.x = (xMax + xMin) / 2;
            p.y = (yMax + yMin) / 2;
            p.z = (zMax + zMin) / 2;
        }
    }

    public DPoint3 calcCenter() {
        final DPoint3 c = new DPoint3();
        calcCenter(c);
        return c;
    }

    public double calcWidth() {
        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;

        MolAtom atom;
        double x;
        for (int i = getAtomCount() - 1; i >= 0; --i) {
            atom = getAtom(i);
            x = atom.getX();
            xmin = Math.min(x,xmin);
            xmax = Math.max(x,xmax);
        }
        return xmax - xmin;
    }

    public double calcHeight() {
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;

        MolAtom atom;
        double y;
        for (int i = getAtomCount() - 1; i >= 0; --i) {
            atom = getAtom(i);
            y = atom.getY();
            ymin = Math.min(y,ymin);
            ymax = Math.max(y,ymax);
        }
        return ymax - ymin;
    }

    /**
     * @param atno1 atomic number of atoms.
     * @param atno2 atomic number of atoms.
     * @param type type of the bond.
     * @return desired length of bond between atoms with atomic numbers and of the given type.
     * @deprecated Use static functionality in MolBond
     */
    @Deprecated
    public double getDesiredLength(int atno1, int atno2, int type) {
        return MolBond.desiredLength(atno1, atno2, type, getDim());
    }

    @Deprecated
    public double getDesiredLength(MolBond b) {
        final MolAtom a1 = b.getAtom1();
        final MolAtom a2 = b.getAtom2();
        if (a1 == null || a2 == null)  {
        	return 0;
        }
        return MolBond.desiredLength(a1.getAtno(), a2.getAtno(), b.getType(), getDim());
    }
    
    /**
     * Returns the median of the bond lengths, each scaled by 1.54 / desired length;
     * carbon-carbon bonds are counted with weight 4.
     * The length returned is currently valid to the greatest extent for a graph containing a single atom or bond,
     * and <b>very</b> questionable in all other cases.
     * @return somewhat more or less descriptive length of this graph
     */
    public double bondlength() {
        // With no bonds, or with dimension 0, there are no usable coordinates, so a typical carbon
        // bond length is returned.
        final int nb = bondCount;
        if (nb==0 || getDim()==0) {
            return 1.54;    // approximately a carbon bond
        }
        // Room for four entries per bond, the most one C-C bond can add.
        final double[] blens = new double[4*nb];
        int nl = 0;
        double l, d;
        int a1, a2, t;
        int i, j, jnext;
        MolBond b;
        boolean isCC;
        for (i=0; i<nb; ++i) {
            b   = theBonds[i];
            a1  = b.getAtom1().getAtno();
            a2  = b.getAtom2().getAtno();
            t   = b.getType();
            l   = b.getLength();
            // Zero-length bonds are left out of the median, so nl can stay 0 when every bond has
            // zero length.
            if (l != 0) {
                d   = MolBond.desiredLength( a1, a2, t, getDim() );
                l  *= 1.54/d;
                blens[nl] = l;
                isCC= a1==6 && a2==6;
                if (isCC) {
                    blens[nl+1] = l;
                    blens[nl+2] = l;
                    blens[nl+3] = l;
                }
                // Insertion sort: the new value, plus its three copies for C-C, is slid in ahead
                // of the first larger entry, so blens[0..nl) stays ascending.
                j = 0;
                while (j < nl) {
                    if (!(l < blens[j])) {
                        ++j;
                        continue;
                    }
                    // A C-C value takes four slots, so the tail moves by four.
                    jnext =  isCC ? j+4 : j+1;
                    System.arraycopy(blens, j, blens, jnext, nl-j);
                    blens[j] = l;
                    if (isCC) {
                        blens[j+1] = l;
                        blens[j+2] = l;
                        blens[j+3] = l;
                    }
                    break;
                }
                if (isCC) {
                    nl +=4;
                } else {
                    ++nl;
                }
            }
        }
        // Even count: mean of the two middle entries. Odd count: the middle entry. When nl is 0
        // this returns blens[0], which is 0.
        int k = (nl>>1);
        return ((nl&1)==0 && k>0) ? (blens[k-1]+blens[k])/2 : blens[k];
    }

    /**
     * Get the origo according to this graph instance.
     * The aplication of the method is recommended
     * only when there is no MolAtoms in the graph.
     * (This origo belongs to the MolGraph represented by this instance)
     */
    public DPoint3 getLocation() {
        return new DPoint3(orix,oriy,oriz);
    }


    /**
     * Sets the origo of this instance.
     * The origo is a 3D point. The X and Y coordinates of this point is the location of this instance.
     * Z coordinate is the third dimension according to this point. Z coordinate is a visual parameter.
     * This parameter is used only in 3D visualisation.
     */
    public void setLocation(DPoint3 o) {
    	orix = o.x;
    	oriy = o.y;
    	oriz = o.z;
    }

    /**
     * Moves the shape (all atoms and the graph too) to the given point.
     */
    public void moveTo(DPoint3 o) {
        CTransform3D t = new CTransform3D();
        // Translates by the offset from the current origin, so the origin ends at o.
        t.setTranslation(o.x - orix, o.y - oriy, o.z - oriz);
        transform(t);
    }

    /**
     * Transforms a molecule by a transformation.
     */
    @Override
    public void transform(CTransform3D t) {
        // A negative 2D determinant means a mirror, so the invariants of the parents are reset.
        transform(t, t.determinant2D() < 0);
    }

    /**
     * Transforms the origo, the atoms and the properties; wedge directions are
     * swapped if the z axis is mirrored.
     * If incg is true, the graph invariants of the parents are reset.
     */
    public void transform(CTransform3D t, boolean incg) {
        // A 3D transform raises a planar graph to 3D before coordinates change.
        if (getDim() < 3 && t.is3d()) {
            setDim(3);
        }
        DPoint3 p = getLocation();
        t.transform(p);
        orix = p.x;
        oriy = p.y;
        oriz = p.z;
        for (int i = 0; i < atomCount; ++i) {
            MolAtom a = theAtoms[i];
            a.transform(t, incg);
        }
        // A negative m22 flips the z axis, so wedge up (16) and wedge down (32) are swapped within
        // mask 0x30.
        if (t.m22 < 0) {
            for (int i = 0; i < bondCount; ++i) {
                MolBond b = theBonds[i];
                int f = b.getFlags();
                if ((f & 0x30) == 16) {
                    b.setFlags(32, 48);
                } else if ((f & 0x30) == 32) {
                    b.setFlags(16, 48);
                }
            }
        }
        
        // Properties are transformed after the atoms and the origin, so coordinate-dependent
        // values follow the new positions.
        propertyContainer.transform(t);
        
        if(incg) {
            resetGrinvInParents();
        }
    }

    /*  Use it with care!
     * CTransform3D methods SHOULD be used instead
    */
    public DPoint3[] getPoints() {
        DPoint3[] p = new DPoint3[atomCount];
        for (int i = 0; i < p.length; ++i) {
            p[i] = theAtoms[i].getLocation();
        }
        return p;
    }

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
            MProp p = it.next();
            if (isSelfReference(p))
                xprops.add(p);
        }
        m.propertyContainer = propertyContainer.clonePropertyContainer(xprops);
        for (Iterator<MProp> it = xprops.iterator(); it.hasNext(); ) {
            MProp p = it.next();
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
                    graph.addAtom0(atom.clone());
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
                    graph.addAtom0(atom.clone());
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
            } else if (impH > 1 || (impH + expH > 1)) {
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

	/**
	 * Sets the chirality of an atom.
	 * @param i the index of the atom
	 * @param c the new chirality value
	 * @return true when stereo at an atom is modified
	 */
	public boolean setChirality(int i, int c) {
		// these values are treated as no chirality
		if (c == 24 || c == 3) {
			c = 0;
		}
		if (c != 0 && c != 8 && c != 16) {
			return false;
		}
		if (parityModule == null) {
			parityModule = new beldetia.core.calculations.Parity();
		}
		// The molecule is rebound on every call, so the parity module sees the current atoms.
		parityModule.setMolecule(this);
		return parityModule.setChirality(getAtom(i), c);
	}

	/**
	 * Retrieves the cis/trans stereo of the double bond between atoms i2 and i3
	 * with respect to the ligands i1 and i4.
	 * @param i1 the index of the ligand atom on the i2 side
	 * @param i2 the index of the first double bond atom
	 * @param i3 the index of the second double bond atom
	 * @param i4 the index of the ligand atom on the i3 side
	 * @see #getStereo2(MolBond,MolAtom,int,int,MolAtom)
	 */
	public int getStereo2(int i1, int i2, int i3, int i4) {
		int i = getBondTable().getBondIndex(i2, i3);
		if (i >= 0) {
			MolBond b = getBond(i);
			if (MolBond.CAN_BE_CTDOUBLE[b.getType()] ||
					b.isConjugated()) {
				MolAtom a1 = getAtom(i1);
				MolAtom a4 = getAtom(i4);
				// The ligands are passed in bond orientation. When atom1 is i3, the sides are
				// swapped so the result still refers to i1 and i4.
				if (b.getAtom1() == getAtom(i3)) {
					return getStereo2(b, a4, i3, i2, a1);
				} else {
					return getStereo2(b, a1, i2, i3, a4);
				}
			}
		}
		return 0;
	}

	/**
	 * Retrieves the cis/trans stereo of the double bond between atoms i2 and i3
	 * with respect to the ligands a1 and a4.
	 * @param a1 the ligand atom on the i2 side
	 * @param i2 the index of the first double bond atom
	 * @param i3 the index of the second double bond atom
	 * @param a4 the ligand atom on the i3 side
	 * @see #getStereo2(MolBond,MolAtom,int,int,MolAtom)
	 */
	public int getStereo2(MolAtom a1, int i2, int i3, MolAtom a4) {
		int i = getBondTable().getBondIndex(i2, i3);
		if (i >= 0) {
			MolBond b = getBond(i);
			if (MolBond.CAN_BE_CTDOUBLE[b.getType()] ||
					b.isConjugated()) {
				if (b.getAtom1() == getAtom(i3)) {
					return getStereo2(b, a4, i3, i2, a1);
				} else {
					return getStereo2(b, a1, i2, i3, a4);
				}
			}
		}
		return 0;
	}

	public int getStereo2(MolBond b, MolAtom a1, MolAtom a4) {
		return getStereo2(b, a1, a4, false);
	}

	/**
	 * Retrieves the CT or E/Z stereo for a neighbour pair of atoms of a double bond.
	 * @param b the double bond
	 * @param a1 a ligand atom of the double bond
	 * @param a4 a ligand atom on the other side of the double bond
	 * @param grcheck check graph invariants of the ligands
	 * @return the stereo flags, or 0 if no stereo is possible
	 * @see #getStereo2(int,int,int,int)
	 */

	public int getStereo2(MolBond b, MolAtom a1, MolAtom a4, boolean grcheck) {
		if (a1 != null && a4 != null) {
			if (MolBond.CAN_BE_CTDOUBLE[b.getType()] || b.isConjugated()) {
				MolAtom a2 = b.getAtom1();
				MolAtom a3 = b.getAtom2();
				int i2 = indexOf(a2);
				int i3 = indexOf(a3);
				// If a1 is attached to the second atom of the bond, the ligands are swapped so
				// that a1 stays on the i2 side.
				if (a1.isBoundTo(a3) && a4.isBoundTo(a2)) {
					return getStereo2(b, a4, i2, i3, a1, grcheck);
				} else {
					return getStereo2(b, a1, i2, i3, a4, grcheck);
				}
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Computes the E/Z configuration of a molecule around one of its bonds, with
	 * {@link #getStereo2(MolBond)}.
	 * @param bond a double bond
	 * @return the E/Z or CT configuration
	 */
	@Deprecated
	public EZConfiguration getEZStereo(MolBond bond) {
		return EZConfiguration.forIntValue(getStereo2(bond));
	}

	/**
	 * Retrieves the CT or E/Z stereo of a double bond, computed by the parity module.
	 * @param b the bond
	 * @return the stereo flags, or 0 if the bond cannot have CT stereo
	 */
	@Deprecated
	public int getStereo2(MolBond b) {
		// Creating and refreshing the shared parity module is serialized on this molecule.
		synchronized (this) {
			// Fewer than three bonds cannot form a CT arrangement, so such graphs return 0 without
			// creating the parity module.
			if (getBondCount() < 3 || !canBeCT(indexOf(b.getAtom1()),
					indexOf(b.getAtom2()), true)) {
				return 0;
			} else if (parityModule == null) {
				parityModule = new beldetia.core.calculations.Parity();
				parityModule.setMolecule(this);
			}
			if (isParityRecalculationNeeded()) {
				parityModule.setMolecule(this);
			}
			return parityModule.getCTStereoforBond(b);
		}
	}

	/**
	 * Retrieves the CT or E/Z stereo for a neighbour pair of atoms of a double bond.
	 * Relay function of {@link #getStereo2(MolBond,MolAtom,int,int,MolAtom,boolean)}.
	 * @param b a double bond
	 * @param a1 the ligand atom on the i2 side
	 * @param i2 the index of the first double bond atom
	 * @param i3 the index of the second double bond atom
	 * @param a4 the ligand atom on the i3 side
	 * @return same as getStereo2(MolBond,MolAtom,MolAtom,boolean)
	 */
	protected final int getStereo2(MolBond b, MolAtom a1, int i2, int i3, MolAtom a4) {
		return getStereo2(b, a1, i2, i3, a4, false);
	}

	/**
	 * Attempts to retrieve stereo info from a pair of atoms on the two sides of a double bond.
	 * @param b the double bond
	 * @param a1 the ligand atom on the i2 side
	 * @param i2 the index of the first double bond atom
	 * @param i3 the index of the second double bond atom
	 * @param a4 the ligand atom on the i3 side
	 * @param grcheck check graph invariants of the ligands
	 * @return same as getStereo2(MolBond,MolAtom,MolAtom,boolean)
	 */
	protected final int getStereo2(MolBond b, MolAtom a1, int i2, int i3, MolAtom a4, boolean grcheck) {
		int stereoFlags = b.getFlags();
		if (!MolBond.CAN_BE_CTDOUBLE[stereoFlags & 0xf] && !b.isConjugated()) {
			return 0;
		}
		// Keep only the stereo bits (0x1c0). The low four bits held the bond type checked just
		// above.
		stereoFlags = stereoFlags & 0x1c0;
		// With coordinates, stereo is computed geometrically. For 0D graphs, it is derived from
		// the stored CT flags relative to a1 and a4.
		if (getDim() != 0) {
			if (canBeCT(i2, i3, grcheck) && indexOf(a1) >= 0 && indexOf(a4) >= 0) {
				int bi1 = getBondTable().getBondIndex(indexOf(a1), i2);
				int bi3 = getBondTable().getBondIndex(i3, indexOf(a4));
				// Both ligand bonds must exist and be of a type that can flank a CT double bond.
				// Otherwise there is no stereo.
				if (bi1 >= 0 && bi3 >= 0 && MolBond.CAN_BE_CTSINGLE[getBond(bi1).getType()] && MolBond.CAN_BE_CTSINGLE[getBond(bi3).getType()]) {
					if ((stereoFlags & 0xc0) == 192) { //ambiguous stereotype is set
						return stereoFlags;
					}
					int stereo;
					// A wiggly neighbour bond, or a degenerate geometry with no coordinate (type
					// 9) bond on either end, gives the ambiguous value 192.
					if (MolBondUtil.hasBondWigglyNeighbour(b) ||
							(MolBondUtil.isDegenerateCTBond(b, this) && !hasCoordinateBond(b))) {
						stereo = 192;
					} else {
						stereo = b.calcStereo2(a1, a4);
					}
					// The 0x100 bit of the stored flags is carried into the computed result.
					return stereo | stereoFlags & 0x100;
				}
			}
			return 0;
		} else {
			stereoFlags = b.transformCT(a1, a4, stereoFlags);
			if (stereoFlags == 0) {
				// When no stereo flags are stored on a bond that can be CT, the result is
				// ambiguous (192), not zero.
				return canBeCT(i2, i3, grcheck) ? 192 : 0;
			} else {
				return (canBeCT(i2, i3, grcheck)) ? stereoFlags : 0;
			}
		}
	}

	private static boolean hasCoordinateBond(MolBond b) {
		return MolAtomUtil.hasBondWithType(b.getAtom1(), 9) ||
				MolAtomUtil.hasBondWithType(b.getAtom2(), 9);
	}

	protected void removeBond(MolBond bond, int cleanupFlags) {
		int n = bondCount;
		for (int i = 0; i < n; i++) {
			if (theBonds[i] == bond) {
				removeBond0(i, cleanupFlags);
				return;
			}
		}
	}

	protected void removeBond(int i, int cleanupFlags) {
		removeBond0(i, cleanupFlags);
	}

	private void removeBond0(int i, int cleanupFlags) {
		MolBond e = theBonds[i];
		bondCount--;
		// Shift the tail of the array one slot left over the removed bond. bondCount is
		// decremented first, so the copy length is the number of bonds after i. For example, 5
		// bonds with i = 1 copies 3 entries from index 2.
		System.arraycopy(theBonds, i + 1, theBonds, i, bondCount - i);
		theBonds[bondCount] = null;

		if (e.getParent() == this) {
			e.setParent(null);
		}
		// Bonds that moved down one slot have their stored index lowered to match. Bonds owned by
		// another parent keep their index.
		for (int j = bondCount - 1; j >= i; j--) {
			MolBond ee = getBond(j);
			if (ee != null && ee.getParent() == this) {
				ee.setIndex(ee.getIndex() - 1);
			}
		}

		if ((cleanupFlags & 1) != 0) {
			cleanUpEdge(e);
		}

		// Connection and bond tables are derived from theBonds, so they are invalidated after
		// every removal.
		resetCtab();

		// Bicyclo descriptors are rebuilt only when edge cleanup ran (bit 1) and bit 0x80 does not
		// suppress it.
		if (hasBicycloStereo && (cleanupFlags & 1) != 0 && (cleanupFlags & 0x80) == 0) {
			recalculateBicycloStereoRelatedInfo();
		}
	}

	private void recalculateBicycloStereoRelatedInfo() {
		final BicycloStereoRecognizer bicycloRecognizer = new BicycloStereoRecognizer();
		bicycloRecognizer.calculateDescriptors(this);
		HashMap<Integer, BicycloStereoDescriptor[]> bicycloDescriptors = bicycloRecognizer.getDescriptors();
		hasBicycloStereo = !bicycloDescriptors.isEmpty();

		for (int atomId = 0; atomId < atomCount; atomId++) {
			BicycloStereoDescriptor[] currentDescriptor = bicycloDescriptors.get(atomId);
			theAtoms[atomId].setBicycloStereo(currentDescriptor);
		}
	}

	private void cleanUpEdge(MolBond e) {
		MolAtom atom1 = e.getAtom1();
		MolAtom atom2 = e.getAtom2();

		if (atom1 != null) {
			resetParity(atom1, e);
		}

		if (atom2 != null) {
			resetParity(atom2, e);
		}
	}

	private void resetParity(MolAtom atom, MolBond bond) {
		int indexOfAtom = indexOf(atom);
		int parityType = -1;

		// Parity type is read before the bond is detached, because it depends on the atom's
		// current ligands. It is read only for 0D graphs where the atom belongs to this graph.
		// Otherwise it stays -1 and the flags are left alone.
		if (getDim() == 0 && indexOfAtom > -1) {
			parityType = getParityType(indexOfAtom);
		}
		atom.removeBond(bond);
		// Type 1 parity is recomputed from the remaining ligands. Type 2 parity is cleared in the
		// low three flag bits.
		if (parityType == 1) {
			int localParity = getLocalParity(indexOfAtom, parityType);
			atom.setFlags(localParity, 7);
		} else if (parityType == 2) {
			atom.setFlags(0, 7);
		}
	}

	/**
	 * Removes an atom; for a hydrogen with a single ligand, the CT stereo of an
	 * adjacent double bond and the parity of the ligand are kept consistent.
	 * @param i the index of the atom
	 * @param cleanupFlags the cleanup flags
	 */
	private void removeH(int i, int cleanupFlags) {
		final MolAtom atom = getAtom(i);
		if ((cleanupFlags & 2) != 0 && atom.getBondCount() == 1) {
			final MolAtom otherAtom = atom.getLigand(0);
			final MolBond bond = atom.getBond(0);
			int otherIndex = indexOf(otherAtom);
			if (otherIndex < 0) {
				removeAtom00(i, cleanupFlags);
				return;
			}

			// Parity of the ligand is captured before removal so it can be restored on the 2D
			// graph afterwards.
			final int parity = (otherAtom instanceof SgroupAtom) ? 0 : getParity(otherIndex);
			int x = (parity & 3);
			boolean parityIsSet = (x == 1 || x == 2);

			MolAtom a2 = otherAtom;
			MolAtom a1 = null;
			MolAtom a4 = null;

			MolBond otherBond = null;
			int stereo2 = 0;
			// Only a ligand with exactly three bonds is scanned for one marked CT double bond. The
			// loop stops at the first match.
			if (a2.getBondCount() == 3) {
				for (int k = 0; k < otherAtom.getBondCount() && otherBond == null; k++) {
					MolBond b = a2.getBond(k);
					if (b == bond) {
						continue;
					}
					stereo2 = b.getFlags() & 0x1c0;
					x = (stereo2 & 0xc0);
					MolAtom a3 = b.getOtherAtom(a2);
					// Only a definite CT value (64 or 128) on a bond whose far atom has at least
					// two bonds is adjusted. Ambiguous (192) and unset values pass through.
					if ((x == 128 || x == 64)
							&& a3.getBondCount() >= 2) {
						otherBond = b;
						a1 = otherBond.getCTAtom1();
						a4 = otherBond.getCTAtom4();
						if (a1 == atom || a4 == atom) {
							// the removed atom is a CT reference atom, so the CT stereo is flipped
							stereo2 ^= 0xc0;
							otherBond.setStereo2Flags(a1, a4, stereo2);
						}
					}
				}
			}
			removeAtom00(i, cleanupFlags);
			// The index is refetched because removing atom i shifts the indices of later atoms.
			otherIndex = indexOf(otherAtom);
			if (getDim() == 2) {
				// Parity is restored only when the ligand still has three bonds and its previous
				// parity was 1 or 2.
				if (parityIsSet && otherAtom.getBondCount() == 3) {
					setParity(otherIndex, parity);
				}
			}
		} else {
			removeAtom00(i, cleanupFlags);
		}
	}

	/**
	 * Rebuilds the bond array from the atoms' bond lists and then invalidates the tables.
	 */
	public void regenBonds() {
		List<MolBond> bondList = getBondList(theAtoms, atomCount);
		theBonds = new MolBond[bondList.size()];
		bondCount = 0;
		for (int i = 0; i < bondList.size(); i++) {
			MolBond e = bondList.get(i);
			addBond0(e);
		}
		resetCtab();
	}

	/**
	 * Detaches every bond of the atom from its ligands and nulls its array slots, leaving gaps.
	 * removeIsolatedAtoms and removeIsolatedBonds compact them later.
	 */
	protected void isolate(MolAtom node) {
		// Iterate backwards because each removal shrinks the ligand's bond list.
		for (int i = node.getBondCount() - 1; i >= 0; i--) {
			MolBond edge = node.getBond(i);
			MolAtom ligand = edge.getOtherAtom(node);
			ligand.removeBond(edge);
			theBonds[edge.index] = null;
			edge.index = -1;
		}
		theAtoms[node.index] = null;
		node.index = -1;
		node.theBonds = null;
	}

	protected void isolate(MolBond edge) {
		MolAtom atom1 = edge.getAtom1();
		MolAtom atom2 = edge.getAtom2();

		if (atom1 != null) {
			atom1.removeBond(edge);
		}
		if (atom2 != null) {
			atom2.removeBond(edge);
		}
		theBonds[edge.index] = null;
		edge.index = -1;
	}

	/**
	 * Compacts the non-null atoms to the front, renumbers their indices, and clears the tail.
	 */
	protected void removeIsolatedAtoms() {
		int k = -1;
		for (int i = 0; i < atomCount; i++) {
			if (theAtoms[i] != null) {
				k++;
				theAtoms[k] = theAtoms[i];
				theAtoms[k].index = k;
			}
		}
		for (int i = k + 1; i < atomCount; i++) {
			theAtoms[i] = null;
		}
		atomCount = k + 1;
	}

	/**
	 * Compacts the non-null bonds to the front, renumbers their indices, and clears the tail.
	 */
	protected void removeIsolatedBonds() {
		int k = -1;
		for (int i = 0; i < bondCount; i++) {
			if (theBonds[i] != null) {
				k++;
				theBonds[k] = theBonds[i];
				theBonds[k].index = k;
			}
		}
		for (int i = k + 1; i < bondCount; i++) {
			theBonds[i] = null;
		}
		bondCount = k + 1;
	}

	public boolean canBeCT(int i2, int i3) {
		return canBeCT(i2, i3, true);
	}

	/**
	 * Finds out whether there is any chance to store CT stereo info of a double bond.
	 * @param i2 atom index
	 * @param i3 a neighbour of i2
	 * @param grcheck check graph invariants of the ligands
	 * @return true if the bond can have CT stereo
	 */
	public boolean canBeCT(int i2, int i3, boolean grcheck) {
		btab = getBondTable();
		int k = btab.getBondIndex(i2, i3);
		if (k >= 0) {
			MolBond b = getBond(k);
			// Conjugated bonds are accepted without checking their ligands.
			if (b.isConjugated()) {
				return true;
			}

			int t = b.getType();
			if (!MolBond.CAN_BE_CTDOUBLE[t]) {
				return false;
			}

			ctab = getCtab();

			if (!canBeCTAtom(i2, ctab[i2], btab, i3, grcheck)) {
				return false;
			}
			if (!canBeCTAtom(i3, ctab[i3], btab, i2, grcheck)) {
				return false;
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param bond the double bond
	 */
	public boolean canBeCT(MolBond bond) {
		return canBeCT(indexOf(bond.getAtom1()), indexOf(bond.getAtom2()), true);
	}

	/**
	 * Checks the ligands of one end of a possible CT double bond.
	 *
	 * @param i2 the index of the double bond atom
	 * @param an the indices of the neighbours of atom i2
	 * @param bt the bond table
	 * @param i3 the index of the other double bond atom
	 * @param grchk if true, ligands with equal graph invariants make CT impossible
	 * @return true if this end allows CT stereo
	 */
	private boolean canBeCTAtom(int i2, int[] an, BondTable bt, int i3, boolean grchk) {
		int n = 0, nh = 0;
		for (int i = 0; i < an.length; i++) {
			int an1 = an[i];
			// The other double bond atom is skipped. Any ligand bond that is not single-like or
			// type 9 rules out CT at this end.
			if (an1 != i3) {
				int t = getBond(bt.getBondIndex(i2, an1)).getType();
				if (MolBond.CAN_BE_CTSINGLE[t] || t == 9) {
					n++;
					MolAtom a = getAtom(an1);
					if (a.isPlainHydrogen()) {
						nh++;
					}
				} else {
					return false;
				}
			}
		}

		// An end whose ligands are all plain hydrogens allows CT only when grchk is off and there
		// are one or two of them. With no ligands at all (n = 0), it is rejected.
		if (n == nh) {
			// only hydrogen ligands
			return grchk || (n != 1 && n != 2) ? false : true;
		}

		// A single heavy ligand is treated like two, since the implicit side still distinguishes
		// the two positions.
		if (n == 1) {
			n = 2;
		}
		if (n == 2) {
			if (grchk) {
				// Graph invariants are computed for all atoms. Two ligands with equal invariants
				// make the end symmetric, so CT is impossible.
				int[] grinv = new int[getAtomCount()];
				getGrinv(grinv, 3);

				for (int i = 1; i < an.length; i++) {
					int an1 = an[i];
					if (an1 != i3) {
						for (int j = 0; j < i; j++) {
							int an2 = an[j];
							if (an2 != i3) {
								if (grinv[an1] == grinv[an2]) {
									// equivalent ligands
									return false;
								}
							}
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the lone pair count of an atom computed by {@link LonePairCounter}.
	 * @param i the index of the atom
	 * @return the lone pair count
	 */
	@Deprecated
	public int getLonePairCount(int i) {
		// The cached counts are reused only while the graph-change counter is unchanged since they
		// were computed.
		if(lonePairCounts == null || grinvCC != lonePairCountsGrinvCC) {
			callLonePairCounter();
		}
		return lonePairCounts[i];
	}

	private void callLonePairCounter() {
		final LonePairCounter counter = new LonePairCounter();
		lonePairCounts = counter.getLonePairCount(this);
		explicitLonePairCounts = counter.getExplicitLonePairCount(this);
		lonePairCountsGrinvCC = grinvCC;
	}

	@Deprecated
	public int getExplicitLonePairCount(int i) {
		if(explicitLonePairCounts == null) {
			setExistingLPCount();
		}
		// An index beyond the cached array means atoms were added, so the counts are rebuilt
		// before reading.
		if(i < explicitLonePairCounts.length) {
			return explicitLonePairCounts[i];
		}
		else
		{
			setExistingLPCount();
			return explicitLonePairCounts[i];
		}
	}

	/**
	 * Counts the explicit lone pair ligands of each atom.
	 */
	private void setExistingLPCount() {
		// Counts cover every atom of the graph union, so the array length follows the union's atom
		// count.
		final MoleculeGraph union = getGraphUnion();
		explicitLonePairCounts = new int[union.getAtomCount()];
		for (int i = 0; i < explicitLonePairCounts.length; i++) {
			final MolAtom atom = union.getAtom(i);
			for (int j = 0; j < atom.getBondCount(); j++) {
				// Ligands with atomic number 130 are counted as explicit lone pairs.
				if (atom.getLigand(j).getAtno() == 130) {
					explicitLonePairCounts[i]++;
				}
			}
		}
	}

	/**
	 * Aromatizes or dearomatizes the molecule.
	 * @param aromatic true to aromatize, false to dearomatize
	 */
	public void aromatize(boolean aromatic) throws SecurityException {
		if (aromatic) {
			aromatize();
		} else {
			dearomatize();
		}
	}

	public final void aromatize() {
		aromatize(2);
	}

	public boolean dearomatize() {
		return dearomatize(0);
	}

	/**
	 * Dearomatizes the molecule.
	 *
	 * @param method the dearomatization method; 1 and 2 only perform a Huckel check,
	 * and 2 throws if it fails
	 * @return true on success
	 */
	public boolean dearomatize(int method) {
		DearomatizePlus dearomatizer = new DearomatizePlus();
		boolean success;
		if (method == 1 ||
				method == 2) {
			success = dearomatizer.huckelCheck(this);

			// Method 2 throws when the Huckel check fails. Method 1 returns false instead.
			if (method == 2 && !success) {
				throw new RuntimeException("Not Aromatic");
			}

		} else {
			success = dearomatizer.dearomatize(this);
		}
		return success;
	}

	/**
	 * Aromatizes the molecule.
	 * @param method the aromatization method
	 * @see Aromata
	 */
	public void aromatize(int method) {
		aromatize(method, true);
	}

	public void aromatize(int method, boolean checkAmbiguity) {
		// Method 6 copies the bond types from a Huckel-aromatized copy, index by index. Valence
		// checking is switched off during the copy and switched back on afterwards.
		if (method == 6) {
			CHuckelAromatization huckelAromatization = new CHuckelAromatization();
			MoleculeGraph aromaticmol = huckelAromatization.aromatize(this);
			setValenceCheckEnabled(false);

			for (int i = 0; i < getBondCount(); i++) {
				getBond(i).setType(aromaticmol.getBond(i).getType());
			}
			setValenceCheckEnabled(true);
			return;
		}
		if (aromataModule == null) {
			aromataModule = new Aromata();
		}
		aromataModule.setAmbiguousGeneralAromatization(checkAmbiguity);
		if (method == 2) { //general
			// Methods 1 to 3 rerun only when the grinv counter has changed since the last run of
			// that same method.
			if (!isGrinvCCValid() || aromataModule.getGeneralGrinvCC() != grinvCC) {
				aromataModule.setMol(this);
				aromataModule.generalAromatize();
				aromataModule.setGeneralGrinvCC(grinvCC);
			}
		} else if (method == 1) { //basic
			if (!isGrinvCCValid() || aromataModule.getBasicGrinvCC() != grinvCC) {
				aromataModule.setMol(this);
				aromataModule.basicAromatize();
				aromataModule.setBasicGrinvCC(grinvCC);
			}
		} else if (method == 3) { //MDL
			if (!isGrinvCCValid() || aromataModule.getMDLGrinvCC() != grinvCC) {
				aromataModule.setMol(this);
				aromataModule.mdlAromatize();
				aromataModule.setMDLGrinvCC(grinvCC);
			}
		} else if (method == 4) { //substructure search
			aromataModule.setMol(this);
			aromataModule.substrAromatize();
		} else if (method == 5) { //ambiguous
			aromataModule.setMol(this);
			aromataModule.ambigAromatize();
		} else {
			throw new IllegalArgumentException("Unknown aromatization method " + method);
		}
	}

	/**
	 * Sets the hybridization state of each atom from its element, query bonds,
	 * aromatic bonds and the number of double and triple bonds.
	 */
	public void calcHybridization() {
        MolAtom a;
        int connNum;
		for (int i = 0; i < getAtomCount(); i++) {
			a = getAtom(i);
			// Atoms with atomic number up to 2 are always set to state 1, whatever their bonds.
			if (a.getAtno() <= 2) {
				a.setHybridizationState(1);
				continue;
			}
			if (a.hasQueryBonds()) {
				a.setHybridizationState(0);
			} else if (a.hasAromaticBond()) {
				a.setHybridizationState(3);
			} else {
				// Starting from 4, each double bond removes one and each triple bond removes two.
				// For example, one triple bond gives 2 and one double bond gives 3. Values outside
				// 2 to 4 give state 0.
				connNum = 4;
				for (int j = 0; j < a.getBondCount(); j++) {
					int bondType = a.getBond(j).getType();
					if (bondType == 2) {
						connNum -= 1;
					}
					if (bondType == 3) {
						connNum -= 2;
					}
				}
				switch (connNum) {
					case 2:
						a.setHybridizationState(2);
						break;
					case 3:
						a.setHybridizationState(3);
						break;
					case 4:
						a.setHybridizationState(4);
						break;
					default:
						a.setHybridizationState(0);
						break;
				}
			}
		}
	}

	/**
	 * returns the formula of the molecule
	 */
	public String getFormula() {
		ElementalAnalysisCalc elemanal = new ElementalAnalysisCalc();
		elemanal.setMolecule(this);
		return elemanal.formula();
	}

	/**
	 * returns the mass of the molecule
	 */
	public double getMass() {
		ElementalAnalysisCalc elemanal = new ElementalAnalysisCalc();
		elemanal.setMolecule(this);
		return elemanal.mass();
	}

	/**
	 * returns the exact mass of the molecule
	 */
	public double getExactMass() {
		ElementalAnalysisCalc elemanal = new ElementalAnalysisCalc();
		elemanal.setMolecule(this);
		return elemanal.exactMass();
	}

	/*
	 * Copies the origin and the flags to the given graph.
	 */
	protected void makeItSimilar(MoleculeGraph g) {
		g.orix = orix;
		g.oriy = oriy;
		g.oriz = oriz;
		// Only the origin and flags are copied, not atoms or bonds.
		g.flags = flags;
	}


	public MoleculeGraph newInstance() {
		MoleculeGraph m = new MoleculeGraph();
		makeItSimilar(m);
		return m;
	}

	public MoleculeGraph getGraphUnion() {
		return this;
	}

/*************************************************************
* Returns the index(position, order) of the atom. (-1 if absent)
*/

public int indexOf(MolAtom a) {
	// Fast path: an atom owned by this graph knows its own index; atoms owned elsewhere are
	// searched for in the atom array.
	if (a.getParent() == this)
		return a.index;
	return findAtom(a);
}

/*************************************************************
* Returns the index(position, order) of the bond. (-1 if absent)
*/

public int indexOf(MolBond bond) {
	if (bond.getParent() == this)
		return bond.getIndex();
	return findBond(bond);
}

/*************************************************************
* Returns the index(position, order) of the atom. (-1 if absent)
* This method should NOT be used directly!
*/

protected final int findAtom(MolAtom a) {
	return findInArray(theAtoms, null, atomCount, a);
}

/*************************************************************
* Returns the index(position, order) of the bond. (-1 if absent)
* This method should NOT be used directly!
*/

protected final int findBond(MolBond b) {
	for (int i = 0; i < bondCount; i++)
		if (theBonds[i].equals(b)) return i;
	return -1;
}

/*************************************************************
* Returns true if the molecule contains the atom.
*/

public boolean contains(MolAtom a) { return indexOf(a) != -1; }

/*************************************************************
* Returns true if the molecule contains the bond.
*/

public boolean contains(MolBond b) { return indexOf(b) != -1; }

/*************************************************************
* Returns true if the molecule contains the molecule
*/

public boolean contains(MoleculeGraph m) {
	// Compares against the union of the other graph's subgraphs; an empty graph is never
	// considered contained, even though no atom failed the check.
	m = m.getGraphUnion();
	for (int i = 0, n = m.getAtomCount(); i < n; i++)
		if (indexOf(m.getAtom(i)) < 0) return false;
	return m.getAtomCount() != 0;
}

/*************************************************************
 * Checks if the molecule is empty. That is, if the molecule
 * does not contain any atoms or bonds.
 */

public boolean isEmpty() {
	return getAtomCount() == 0 && getBondCount() == 0;
}

/*************************************************************
* Returns the substructures in the molecule.
*/

public final MoleculeGraph[] getSubGraphs() {
	MoleculeGraph[] m = new MoleculeGraph[getSubGraphCount()];
	getSubGraphs(m,0);
	return m;
}

/*************************************************************
* Returns the number of immediate subgraphs.
*/

protected int getSubGraphCount() { return 1; }

protected void getSubGraphs(MoleculeGraph[] m,int off) { m[off] = this; }

protected void addAtomsAndBondsTo(MoleculeGraph s) {
	// Uses this graph's own arrays directly, so subclasses with other storage must override it.
	for (int i = 0; i < getAtomCount(); i++) s.add(theAtoms[i]);
	for (int i = 0; i < getBondCount(); i++) s.add(theBonds[i]);
}

/*************************************************************
* Adds the atoms and bonds of this graph to the given selection.
*/
protected void fillSelectionMolecule(SelectionMolecule s) {
	addAtomsAndBondsTo(s);
}

/*************************************************************
* Returns true if the whole molecule has explicit lonepairs
*
* @deprecated
*/
@Deprecated
public boolean hasExplicitLonePairs() {
	// 130 is the atomic number used here for lone pair pseudo-atoms; sumConservedQuantities skips
	// the same value.
	MoleculeGraph m = getGraphUnion();
	for (int i = 0; i < m.getAtomCount(); i++)
		if(m.getAtom(i).getAtno() == 130) return true;
	return false;
}

/*************************************************************
* Returns true if at least one atom implies at least one hydrogen
*/
public boolean hasImplicitH() {
	for (int x = 0; x < getAtomCount(); x++) if (getAtom(x).getImplicitHcount() > 0) return true;
	return false;
}


/*************************************************************
* Returns true if at least one atom has an atom set property
*/
public boolean hasAtomSet() {
	for (int i = 0; i < getAtomCount(); i++) if (getAtom(i).getSetSeq() != 0) return true;
	return false;
}


/*************************************************************
* Returns true if at least one bond has a set property
*/
public boolean hasBondSet() {
	for (int i = 0; i < getBondCount(); i++) if (getBond(i).getSetSeq() != 0) return true;
	return false;
}


/*************************************************************
* Returns true if at least one atom has an extra label
*/
public boolean hasExtraLabelSet() {
	boolean hasSet = false;
	// The loop stops at the first atom with a non-null extra label.
	for (int i = 0; i < getAtomCount() && !hasSet; i++) {
		hasSet = getAtom(i).getExtraLabel() != null;
	}
	return hasSet;
}


/**
 * @deprecated
 */
@Deprecated
public boolean clean(int dim,String ao) { return clean(dim,ao,null); }

/****************************************************************
 * @deprecated
 */
@Deprecated
public boolean partialClean(Molecule[] tmp,String ao) {
	return clean(2, ao);
}

/*************************************************************
* Performs a partial clean of the molecule
*
* @param tmp Template
* @param amap Hash between the atoms of this molecule and the atoms of the template
* @param ao Atom options (clean2d)
*
* @return true on success
*
* @see beldetia.calculations.clean.CleanerUtil
* @deprecated
*/

@Deprecated
public boolean partialClean(MoleculeGraph tmp,int[] amap,String ao) {
	beldetia.core.spi.CleanerIface cleaner = null;
	try {
		// The finally block returns whenever a cleaner was loaded, so any exception other than
		// SecurityException thrown after loading is swallowed by that return; if loading fails
		// with no exception, false is returned.
		cleaner = (beldetia.core.spi.CleanerIface) beldetia.marvin.util.MarvinModule.load("beldetia.calculations.clean.CleanerUtil");
	} catch (SecurityException sex) {
		throw sex;
	} finally {
		if (cleaner != null)
			return cleaner.partialClean(this,tmp,amap,ao);
	}

	return false;
}

/*************************************************************
* @deprecated
*/
@Deprecated
public boolean partialClean(int dim,int[] list,String ao) {
	beldetia.core.spi.CleanerIface cleaner = null;
	try {
		cleaner = (beldetia.core.spi.CleanerIface) beldetia.marvin.util.MarvinModule.load("beldetia.calculations.clean.CleanerUtil");
	} catch (SecurityException sex) {
		throw sex;
	} finally {
		if (cleaner != null)
			return cleaner.partialClean(this,dim,list,ao);
	}

	return false;
}

/*****************************************************************
 * @deprecated
 */
@Deprecated
public boolean clean(int dim,String ao,MProgressMonitor pmon) {
	beldetia.core.spi.CleanerIface cleaner = null;
	try {
		cleaner = (beldetia.core.spi.CleanerIface) beldetia.marvin.util.MarvinModule.load("beldetia.calculations.clean.CleanerUtil");
	} catch (SecurityException sex) {
		throw sex;
	} finally {
		if (cleaner != null)
			return cleaner.clean(this,dim,ao,pmon);
	}

	return false;
}

public boolean stereoClean() {
	// In 2D the parity module is created lazily and rebound to this molecule whenever its change
	// counter no longer matches, so resetParity works on current data.
	if (getDim() == 2) {
        if (parityModule == null) {
            parityModule = new beldetia.core.calculations.Parity();
            parityModule.setMolecule(this);
        }
        if (isParityRecalculationNeeded())
        {
        	parityModule.setMolecule(this);
		}
		return parityModule.resetParity();
	} else if (getDim() == 3) {
		// reset bond flags 0x30 on every bond that does not have both of them
		for (int i = getBondCount() - 1; i >= 0; i--) {
			MolBond b = getBond(i);
			// 48 equals 0x30; a bond keeps its flags only when both bits are set, otherwise both
			// bits are cleared.
			if ((b.getFlags() & 0x30) != 48)
				b.setFlags(0, 48);
		}
		return true;
	}
	return false;
}

protected boolean isGrinvCCValid() { return true; }

/**** from SSSR ****/

public int[][][] getAromaticAndAliphaticRings(int atype, boolean sssrOnly, boolean allowlsb_reset, int bigRingSizeLimit, int timeLimit) {
    if (aromataModule == null) {
        aromataModule = new Aromata();
    }

    aromataModule.setMol(this);
    aromataModule.aromatize(allowlsb_reset, sssrOnly, bigRingSizeLimit, timeLimit, atype, true);
    return aromataModule.getRings();
}

/*******************************************************
* Returns the set of substructures in the molecule.
*/

private MoleculeGraph[] getSubstructures() {
	// Groups this graph's atoms by parent graph and counts how many atoms of each parent appear
	// here.
	ArrayList<MoleculeGraph> v = new ArrayList<MoleculeGraph>();
	IntVector c = new IntVector();
	for (int i = 0, n = getAtomCount(); i < n; i++) {
		MolAtom a = getAtom(i);
		MoleculeGraph s = a.getParent();
		int j = v.indexOf(s);
		if (j == -1) {
			v.add(s);
			c.add(1);
		} else c.set(j,c.get(j) + 1);
	}

	Hashtable<MoleculeGraph,SelectionMolecule> m = null;
	for (int i = v.size() - 1; i >= 0; i--) {
		// A parent that has more atoms than appear here is only partly included, so it is replaced
		// by a SelectionMolecule holding just the included atoms.
		if (v.get(i).getAtomCount() > c.get(i)) {
			if (m == null) m = new Hashtable<MoleculeGraph,SelectionMolecule>();
			SelectionMolecule mm = new SelectionMolecule();
			m.put(v.get(i),mm);
			v.set(i,mm);
		}
	}

	if (m != null) {
		for (int i = 0, n = getAtomCount(); i < n; i++) {
			MolAtom a = getAtom(i);
			SelectionMolecule mm = m.get(a.getParent());
			if (mm != null) {
				mm.add(a);
				for (int j = a.getBondCount() - 1; j >= 0; j--) {
					MolBond b = a.getBond(j);
					// A bond is added only after both end atoms are in the selection; because
					// atoms are added in order, each such bond is reached from its later atom.
					if (mm.indexOf(b.getOtherAtom(a)) != -1) mm.add(b);
				}
			}
		}
	}

	return v.toArray(new MoleculeGraph[v.size()]);
}

/********************************************************************
* Returns the SSSR in [ringcount ][ringindices]
*
*/
public final int[][] getSSSR() {
	// Ring data is computed lazily; gearch is created on the first ring query and reused until
	// cleared.
	if (gearch == null) regenGearch();
	return gearch.getSSSR();
}

/********************************************************************
* Returns the CSSR in [ringcount ][ringindices]
*/
public final int[][] getCSSR() {
	if (gearch == null) regenGearch();
	return gearch.getCSSR();
}

/********************************************************************
* Returns the SSSR in [ringcount ][bondsindices]
*/
public final int[][] getSSSRBonds() {
	if (gearch == null) regenGearch();
	return gearch.getSSSRBonds();
}

/********************************************************************
* Returns the SSSR indexes for the atoms
*/
public int[][] getSSSRIdxesForAtoms() {
	if (gearch == null) regenGearch();
	return gearch.getSSSRIdxesForAtoms();
}


/********************************************************************
* Returns the CSSR indexes for the atoms
*/
public int[][] getCSSRIdxesForAtoms() {
	if (gearch == null) regenGearch();
	return gearch.getCSSRIdxesForAtoms();
}


/********************************************************************
* Returns a set of bonds, that are included in SSSR
*/
public BitSet getSSSRBondSet() {
	if (gearch == null) regenGearch();
	return gearch.getSSSRBondSet();
}

/********************************************************************
* Returns the SSSR bonds as bit sets, one for each ring
*/
public final BitSet[] getSSSRBondsAsBitSet() {
	if (gearch == null) regenGearch();
	return gearch.getSSSRBondsAsBitSet();
}


/********************************************************************
* Return SSSR bond set as a long array.
*/

@Deprecated
public long[] getSSSRBondSetInLong() {
	if (gearch == null) regenGearch();
	return gearch.getSSSRBondSetInLong();
}

/********************************************************************
* Returns the smallest ring size for the indexes
*/
public int[] getSmallestRingSizeForIdx() {
	if (gearch == null) regenGearch();
	return gearch.getSmallestRingSizeForIdx();
}

/********************************************************************
* Tells if a bond is ring bond, or not.
*/
public boolean isRingBond(int idx) {
	if (gearch == null) regenGearch();
	return gearch.isRingBond(idx);
}


/**
 * Gets the connection table of the molecule with the hydrogens as counters for
 * every atom. The connection table contains the bond orders of the bonds.
 *
 * @see beldetia.struc.util.moleculeutil.MoleculeGraphUtil#createCHTable
 * @deprecated use {@link beldetia.struc.util.moleculeutil.MoleculeGraphUtil#createCHTable(MoleculeGraph)} instead
 */
@Deprecated
@SubjectToRemoval(date = RemovalDate.JAN_01_2022)
public int[][] createCHtab() {
	return MoleculeGraphUtil.createCHTable(this);
}


/********************************************************************
* Returns the number of implicit hydrogens for the molecule
*/
public int getImplicitHcount() {
	int hcount = 0;
	for (int i = getAtomCount() - 1; i >= 0; i--) hcount += getAtom(i).getImplicitHcount();
	return hcount;
}

/********************************************************************
* Returns the number of explicit hydrogens for the molecule
*/
public int getExplicitHcount() {
	int hcount = 0;
	for (int i = getAtomCount() - 1; i >= 0; i--)
		if (getAtom(i).getAtno() == 1)
			hcount++;
	return hcount;
}


//*************************************************************************

public MolAtom findAtomClone(MolAtom a) {
	if (a == null) return null;
	
	DPoint3	pa = a.getLocation();
	DPoint3	paa = new DPoint3(0, 0, 0);

	List<MolAtom> v = new ArrayList<MolAtom>();
	MoleculeGraph	umol = getGraphUnion();

	/* searching */

	for (int i = 0; i < umol.getAtomCount(); i++) {
		MolAtom aa = umol.getAtom(i);

		// Identity wins immediately; otherwise a clone must match on properties and exact
		// location.
		if (aa == a) return a;
		if (aa.haveEqualProperties(a)) {
			aa.getLocation(paa);

			if (paa.equals(pa)) v.add(aa);
		}
	}

	// Bond similarity is used only to break ties; if zero or several candidates remain, null is
	// returned because the clone is ambiguous.
	if (v.size() == 1) return v.get(0);

	for (int i = v.size() -1; i >= 0; i--) {
		MolAtom aa = v.get(i);

		if (!aa.haveSimilarBonds(a)) {
			v.remove(i);
		}
	}

	if (v.size() == 1) return v.get(0);

	return null;
}

public boolean isValidLinkNode(int linkAtomIdx, int outer1, int outer2) {
	// Outer indexes are ligand positions on the link atom, not atom indexes; -1 means no outer was
	// chosen.
	if (outer1==-1 || outer2==-1) return false;
	MolAtom linkAtom = getAtom(linkAtomIdx);
	int[] outAtomIdx = new	int[2];
	outAtomIdx[0]=indexOf(linkAtom.getLigand(outer1));
	outAtomIdx[1]=indexOf(linkAtom.getLigand(outer2));
	// With exactly two bonds both neighbours are outers, so there is nothing inside to check.
	if (linkAtom.getBondCount() == outAtomIdx.length) return true;
	int[] inAtomIdx = new int[linkAtom.getBondCount()-outAtomIdx.length];
    {
        int i=0;
        for (int j=0;j<linkAtom.getBondCount();j++) 
            {
                int ligand = indexOf(linkAtom.getLigand(j));
		if (!ArrayTools.contains(outAtomIdx, ligand)) 
                    {
			inAtomIdx[i]=ligand;i++;
                    }
            }
    }
    int[][] sssr = getSSSR();
    if(sssr==null) {
        return true;
	}
    // The node is rejected if any inner neighbour shares an SSSR ring with an outer neighbour.
    for(int i=0;i<inAtomIdx.length;i++) 
        {
            int inAtom = inAtomIdx[i];
            for(int j=0;j<outAtomIdx.length;j++) 
                { 
                    int outAtom = outAtomIdx[j];
                    for(int k=0;k<sssr.length;k++) 
                        {
                            int[] ring = sssr[k];
                            if (ArrayTools.contains(ring, inAtom) && ArrayTools.contains(ring, outAtom)) 
                                return false;
                        }
                }	
        }
    return true;
}

public void setLinkNodeDefaultOuters(MolAtom atom) {
	int bc = atom.getBondCount();
	// A two-bond atom uses the atom's own defaults; otherwise the first valid pair in
	// lexicographic order is chosen, for example (0,1) before (0,2).
	if (bc==2) {
		atom.setLinkNodeDefaultOuters();
		return;
	}
	boolean found = false;
	int[] outers = new	int[2];
	int linkAtomIdx = indexOf(atom);
// The loop counters live in the outers array, so after the labelled break it holds the pair found.
loop:	for (outers[0] = 0; outers[0] < bc; outers[0]++) {
		for (outers[1] = outers[0]+1; outers[1] < bc; outers[1]++) {
			if (isValidLinkNode(linkAtomIdx, outers[0], outers[1])) {
				found = true;
				break loop;
			}
		}
	}
	if (found) {
		atom.setLinkNodeOuterAtom(0,outers[0]);
		atom.setLinkNodeOuterAtom(1,outers[1]);
	} else {
		throw new IllegalArgumentException("Link node cannot be created from the specified configuration!");
	}
}

public double[] getVisibleCoords(MolAtom ma) {
	return new double[] {ma.getX(),ma.getY(),ma.getZ()};
}

protected Object[] saveCache(int n) {
	// Slots 0 to 6 hold this class's cache fields and slots 7 to 9 are unused here; subclasses
	// pass n to get room for their own entries after index 9.
	Object[]	x = new Object[10+n];

	x[0] = Long.valueOf(getGrinvCC());
	x[1] = ctab;
	x[2] = btab;

	x[3] = (gearch != null)?gearch.saveCache():null;
	
	x[4] = lonePairCounts;
	// Autoboxed to Long, which is why restoreCache casts it back to Long.
	x[5] = lonePairCountsGrinvCC;
	x[6] = explicitLonePairCounts;
	
	if (cacheMemory == null) cacheMemory = new ArrayList<Object[]>();

	cacheMemory.add(x);

	return x;
}

protected Object[] restoreCache(int n) {
	if (cacheMemory == null) {
		return null;
	}

	int	k = cacheMemory.size();

	if (k == 0) {
		return null;
	}

	// Pops the most recent snapshot, so saveCache and restoreCache calls must nest like a stack; a
	// snapshot is discarded even when it no longer matches.
	Object[]	x = cacheMemory.remove(k - 1);
	long	g_stored = ((Long) x[0]).longValue();
	long	g_now = getGrinvCC();

	// Restores only when no graph change happened since the save; otherwise the current caches are
	// kept and null is returned so the caller knows nothing was restored.
	if (g_stored == g_now) {
		ctab = (int[][]) x[1];
		btab = (BondTable) x[2];

		// Slot 3 holds the gearch snapshot; when it is null the gearch is dropped instead of
		// restored.
		if (x[3] != null) {
			gearch.restoreCache(x[3]);
		}
	else gearch = null;
		
		lonePairCounts = (int[]) x[4];
		lonePairCountsGrinvCC = ((Long) x[5]).longValue();
		explicitLonePairCounts = (int[]) x[6];

		return x;
	}

	return null;
}

/***************************************************************
 * Returns true if the multichiral flag of the molecule is set.
 */
public boolean isMultiChiral() {
    // Bit 8 of the molecule flags is the multichiral flag.
    return 0 < (getFlags() & 8);
}

public void adjustMultiChiralFlag() {
    int	atomCnt = this.getAtomCount();
	int	chiralCount = 0;
    
    // stops as soon as more than one chiral atom is found
    for (int atomIdx = 0; atomIdx < atomCnt && chiralCount<=1; atomIdx++)
        {
            if (this.getParity(atomIdx) != 0) ++chiralCount;
        }
    if (chiralCount>1) 
        {
            this.setFlags(this.getFlags() | 8);
        }
    return;
}

/**
 * Check if re-calculation of {@link MoleculeGraph} 
 * parity is required.
 */
private final boolean isParityRecalculationNeeded() {
    if (parityModule == null)
        return true;
    
    long parityGrinvCC = this.parityModule.getGrinvCC();
    // A stored counter of zero means parity was never computed, so it always forces a
    // recalculation.
    if (parityGrinvCC == 0 || parityGrinvCC != this.grinvCC)
        return true;
    
    return false;
}

/**
 * @deprecated use {@code "instanceof Molecule"} instead.
 * @return {@code true} if the represented molecule is instance of {@code "beldetia.struc.Molecule"},
 * {@code false} otherwise.
 */
@Deprecated
public boolean isMolecule() {
	return (this instanceof Molecule);
}

/*************************************************************
* Returns true if the molecule contains any query atom or query bond
* @return {@code true} if query, {@code false} otherwise
*/
public boolean isQuery() {
	MolAtom atom;
	for (int x = 0; x < atomCount; x++) {
		atom = theAtoms[x];
		if (atom.isQuery()) {
			return true;
		}
	}
	
	MolBond bond;
	for (int i = 0; i < bondCount; i++) {
		bond = theBonds[i];
		if (bond.isQuery()) {
			return true;
		}
	}
	return false;
}


public void clearCachedInfo(int options) {
	MoleculeGraph p = getParent();

	// Invalidation goes up to the parent first, so cached data derived from this graph is dropped
	// there too.
	if (p != null) p.clearCachedInfo(options);
	if (gearch != null)	gearch.clear(options);

	// Options of zero clear everything; otherwise bits 4, 8 and 0x20 select parity, aromaticity
	// and the connection and bond tables.
	if (options == 0 || (options & 4) != 0) parityModule = null;
	if (options == 0 || (options & 8) != 0) aromataModule = null;
	if (options == 0 || (options & 0x20) != 0) { ctab = null; btab = null; }
	if (options == 0) {
		theSmolecule = null;
		gearch = null;
		cacheMemory = null;
		lonePairCounts = null;
		explicitLonePairCounts = null;
	}
}


/**
 * @deprecated
 */
@Deprecated
public boolean arrangeComponents() {
	return GeomUtil.arrangeComponents(this,true,true);
}


/**
 * Sets the options of the rings and invariant calculations.
 *
 * @param i bitset of the options
 */
public void setGrinvOptions(int i) {
	if (gearch == null) regenGearch();
	gearch.setGrinvOptions(i);
}


/**
 * Returns the actual options of the rings and invariant calculations.
 */
public int getGrinvOptions() {
	// Returns zero without creating gearch when no ring calculation has happened yet.
	return (gearch != null)?gearch.getGrinvOptions():0;
}


public void useOnlyFirstAtomInStereoCalculation(boolean f)
{
	useOnlyFirstAtomInStereoCalculation = f;
	
	// Changing the stereo mode bumps the change counter, so parity computed under the old setting
	// is seen as stale.
	incGrinvCC();
}

public boolean isOnlyFirstAtomInStereoCalculation()
{
	return useOnlyFirstAtomInStereoCalculation;
}

	protected void sumConservedQuantities(MolAtom a,int[] buffer,int sign) {
		int atno = a.getAtno();
		// For atomic number 134 only the atom count and slot 136 change; charge and hydrogen
		// counts are not recorded.
		if (atno == 134) {
			buffer[0] += sign;
			buffer[136] += sign;
		}
		else if (atno != 130 && atno > 0 && atno < buffer.length - 1) {
			buffer[0] += sign;
			buffer[1] += a.getCharge() * sign;
			buffer[2] += a.getImplicitHcount() * sign;
			buffer[atno + 2] += sign;
		}
	}

public int[][] getCtab() {
	if (ctab == null) {
		regenCtab();
	}
	return ctab;
}

public BondTable getBondTable() {
	if (btab == null) {
		regenBtab();
	}
	return btab;
}


/**
 * @deprecated use {@link #findFrags(Class, int)} instead
 */
@Deprecated
public <C extends MoleculeGraph> C[] findFrags(Class<C> clazz) {
	return findFrags(clazz, 1);
}

public <C extends MoleculeGraph> C[] findFrags(Class<C> clazz, int fragType) {
	// The connection and bond tables are fetched before the fragments are built, so both reflect
	// the current graph.
	final int[][] tmpCtab = this.getCtab();
	final BondTable tmpBtab = this.getBondTable();
    final int[] fragIds = getFragIds(fragType);
    
    final C[] frags = createFrags(fragType, tmpCtab, tmpBtab, fragIds, clazz);
    this.trackFragments(frags);

    // Fragment bond order is restored after tracking, once all fragments exist.
    this.restoreBondOrdering(frags);
    
	return frags;
}

private void restoreBondOrdering(MoleculeGraph[] fragments) {
    for (MoleculeGraph fragment : fragments) {
        this.restoreBondOrdering(fragment);
    }
}

    /**
     * Ensures the order of the bonds in the list are the same as
     * in the original bond order.
     * @param molGraph the graph whose bonds are reordered
     */
    private void restoreBondOrdering(MoleculeGraph molGraph) {

        MolBond[] ordered = new MolBond[molGraph.theBonds.length];
        int idx = 0;
        Iterator<MolBond> origBondIterator = bondIterator();
        if (!origBondIterator.hasNext() || !molGraph.bondIterator().hasNext()) {
            return;
        }

        while (origBondIterator.hasNext()) {
            MolBond originalBond = origBondIterator.next();

            Iterator<MolBond> fragmentBondIterator = molGraph.bondIterator();
            while (fragmentBondIterator.hasNext()) {
                MolBond b = fragmentBondIterator.next();
                if (isSameBond(originalBond, b)) {
                    ordered[idx++] = b;
                }
            }
        }

        molGraph.theBonds = ordered;
    }

    private boolean isSameBond(MolBond a, MolBond b) {
        return (MolBondUtil.equals(a, b));
    }

    private Iterator<MolBond> bondIterator() {
        return new Iterator<MolBond>() {

            int current = 0;

            @Override
            public boolean hasNext() {
                return current < bondCount;
            }

            @Override
            public MolBond next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("No more bond");
                }
                return theBonds[current++];
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Removal is not supported.");
            }
        };
    }

    /**
     * Label atoms belonging to different connected components with different
     * component identifiers.
     * @return the component identifiers for each atom
     */
    @Deprecated
    public final int[] findComponentIds() {
        return getFragIds(0);
    }

    /**
     * Return the component identifiers for a list of atoms. If any of the atoms
     * in the list are in the same component, they will have the same id.
     * @param inds indices of the atoms to query, if null, return all
     * @see #findComponentIds()
     * @see #getFragIds(int)
     */
    public final int[] findComponentIds(int[] inds) {
        // With a non-null list, ids come from a selection holding only those atoms and the bonds
        // among them, so two listed atoms joined only through unlisted atoms get different ids.
        return inds == null
                ? getFragIds(0)
                : createSelection(inds).getFragIds(0);
    }

    private SelectionMolecule createSelection(int[] inds) {
        final String SELECTED = "SELECTED";
        SelectionMolecule sel = new SelectionMolecule();

        for (int ind : inds) {
            MolAtom atom = getAtom(ind);
            // Atoms are tagged with a temporary property so bonds with both ends selected can be
            // found in a single pass over the bonds; the tag is removed again below.
            atom.putProperty(SELECTED, "true");
            sel.add(getAtom(ind));
        }

        for (int i = getBondCount() - 1; i >= 0; --i) {
            MolBond bond = getBond(i);
            if (bond.getAtom1().containsPropertyKey(SELECTED) &&
                    bond.getAtom2().containsPropertyKey(SELECTED)) {
                sel.add(bond);
            }
        }

        // Removes the tag from every atom in the selection, which are exactly the atoms tagged
        // above.
        for (int i = sel.getAtomCount() - 1; i >= 0; --i) {
            sel.getAtom(i).removeProperty(SELECTED);
        }

        return sel;
    }


    //// Decomposition / Fragmentation /////////////////////////////////////////

    /**
     * Returns the number of fragments in this moleule graph.
     * @see #getFragIds(int)
     */
    @Deprecated
    public final int getFragCount() {
        return getFragCount(1);
    }

    /**
     * Returns the number of fragments in this moleule graph.
     * @see #getFragIds(int)
     */
    public final int getFragCount(int fragmentationType) {
        // gearch is built lazily on first use; it is not rebuilt here, so a stale gearch gives
        // stale counts until regenGearch is called.
        if (gearch == null) {
            regenGearch();
        }
        return gearch.fragCount(fragmentationType);
    }

    /**
     * Returns an array containing the fragment index for each atom in the
     * composite molecule graph. Atoms in the same fragment have a same index.
     * @see #getFragCount
     */
    public final int[] getFragIds(int fragmentationType) {
        if (gearch == null) {
            regenGearch();
        }
        return gearch.getFragIds(fragmentationType);
    }

    /**
     * Regenerate internal data connection tracking.
     */
    protected final void regenGearch() {
        gearch = createGearch();
    }

    /**
     * Adds the atoms and bonds of the fragment containing atom i
     * to the given sub molecule graph.
     * @param i atom index
     * @param frag sub molecule graph to contain the fragment
     * @see #getFragCount
     * @see #getFragIds(int)
     * @see #findBasicFrags
     */
    @Deprecated
    public final void findFrag(int i, MoleculeGraph frag) {
        findFrag(i, 1, frag);
    }

    /**
     * Retrieve the fragment containing atom #i.
     * @see #findBasicFrags
     */
    public final void findFrag(int i, int fragmentationType, MoleculeGraph frag) {
        int[] fragIds = getFragIds(fragmentationType);

        // i must be a valid atom index, or the array access throws.
        findFragById(fragIds[i], fragmentationType, frag);
    }

    /**
     * Retrieve the fragment with the given id.
     * @see #findBasicFrags
     */
    public final void findFragById(int fragId, int fragmentationType,
                                   MoleculeGraph frag) {
        int[][] ctab = getCtab();
        BondTable btab = getBondTable();
        int[] fragIds = getFragIds(fragmentationType);

        // Parents are recorded before frag.add runs and checked once all atoms are added, the same
        // pattern as createFrags.
        MoleculeGraph[] parents = beginAtomCorruption();

        for (int atom = 0; atom < fragIds.length; ++atom) {
            if (fragIds[atom] != fragId) {
                continue;
            }
            MolAtom a = getAtom(atom);
            if (!frag.contains(a)) {
                frag.add(a);
            }
            int[] neighbors = ctab[atom];
            for (int j = 0; j < neighbors.length; ++j) {
                int neighbor = neighbors[j];
                // Each bond is handled from its lower-indexed end only, so it is looked up once;
                // the contains checks let the same frag be filled twice without duplicates.
                if (neighbor > atom && fragIds[neighbor] == fragId) {
                    MolBond b = getBond(btab.getBondIndex(atom, neighbor));
                    if (!frag.contains(b)) {
                        frag.add(b);
                    }
                }
            }
        }

        endAtomCorruption(parents);
    }

    /**
     * Records the current parent of each atom before atoms are added to fragments.
     */
    private MoleculeGraph[] beginAtomCorruption() {
        MoleculeGraph[] parents = new MoleculeGraph[getAtomCount()];
        for (int i = 0; i < parents.length; i++) {
            parents[i] = getAtom(i).getParent();
        }
        return parents;
    }

    /**
     * Removes each atom whose parent has changed from its recorded real parent.
     */
    private void endAtomCorruption(MoleculeGraph[] parents) {
        // Walks atoms from the highest index down, so removals from a parent do not shift the
        // indices of atoms not yet visited.
        for (int i = parents.length - 1; i >= 0; --i) {
            MolAtom a = getAtom(i);
            MoleculeGraph p = parents[i];
            // Only atoms whose parent changed and whose recorded parent is a real atom parent are
            // removed from it; atoms that had no parent are left alone.
            if (a.getParent() != p && p != null && p.isRealAtomParent()) {
                if (p instanceof Molecule) {
                    ((Molecule) p).removeAtom0(a, 0);
                } else {
                    p.removeAtom(a, 0);
                }
            }
        }
    }

    private <C extends MoleculeGraph> C[] createFrags(int opts, int[][] ctab, BondTable btab, int[] fragIds, Class<C> cl) {
        // With no gearch the array is empty, and any atom then makes frags[fragId] throw; the
        // callers shown regenerate gearch before calling.
        int nFrags = gearch != null ? gearch.fragCount(opts) : 0;
        C[] frags = (C[]) Array.newInstance(cl, nFrags);

        // Adding atoms to fragments can change their parent, so each atom's parent is recorded
        // first and endAtomCorruption runs after all fragments are filled.
        MoleculeGraph[] parents = beginAtomCorruption();

        for (int atom = 0; atom < fragIds.length; ++atom) {
            int fragId = fragIds[atom];
            C frag = frags[fragId];
            if (frag == null) {
                try {
                    // Fragments are built by reflection, so the class needs an accessible
                    // no-argument constructor; any failure is rethrown unchecked.
                    frag = frags[fragId] = cl.newInstance();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                makeItSimilar(frag);
                frag.setDim(getDim());
            }
            frag.addAtomToFragment(getAtom(atom));

            int[] neighbors = ctab[atom];
            for (int i = 0; i < neighbors.length; ++i) {
                int neighbor = neighbors[i];
                // Each bond is visited once, from its lower-indexed end, and only if both ends lie
                // in the same fragment.
                if (neighbor > atom && fragIds[neighbor] == fragId) {
                    MolAtom a1 = getAtom(atom);
                    MolAtom a2 = getAtom(neighbor);
                    //Two S-Group atoms may be connected with multiple bonds.
                    //Here we find these and add them all.
                    if (a1 instanceof SgroupAtom && a2 instanceof SgroupAtom) {

                        // Two S-group atoms may share several bonds, and the bond table yields
                        // only one index per atom pair, so every bond between them is fetched and
                        // added.
                        List<Integer> bonds = MolBondUtil.getBonds(this, (SgroupAtom) a1, (SgroupAtom) a2);
                        for (int index : bonds) {
                            frag.add(getBond(index));
                        }
                    } else {
                        // The bond is added while its second atom temporarily reports the first
                        // atom's parent graph, and the recorded parent is restored right after, so
                        // that adding the bond does not go against the second atom's own parent.
                        a2.parentGraph = a1.parentGraph;
                        frag.add(getBond(btab.getBondIndex(atom, neighbor)));
                        a2.parentGraph = parents[neighbor];
                    }
                }
            }
        }
        endAtomCorruption(parents);

        return frags;
    }

    /**
     * Creates a fragment array from this moleculegraph.
     * The type of the newly created fragments is given by the class object passed
     * in the argument. It is the user's responsibility to ensure that instances
     * can be created by the default constructor of the class.
     * @param cl class of the fragments to create
     */
    public final <C extends MoleculeGraph> C[] findBasicFrags(Class<C> cl) {
        // Large molecules are split into substructures first and each one is fragmented on its
        // own; the results are joined in substructure order.
        if (isLargeMolecule()) {
            return findBasicFragsLarge(cl);
        }
        return findBasicFrags0(cl);
    }

    /**
     * The basic implementation of findBasicFrags
     * @see #findBasicFrags
     */
    <C extends MoleculeGraph> C[] findBasicFrags0(Class<C> cl) {

        int[][] ctab = getCtab();
        BondTable btab = getBondTable();
        // gearch is rebuilt every time here, so fragment ids reflect the current atoms and bonds
        // even if a stale gearch existed.
        regenGearch();
        return createFrags(0, ctab, btab, gearch.getFragIds(0),cl);
    }

    <C extends MoleculeGraph> C[] findBasicFragsLarge(Class<C> cl) {

        MoleculeGraph[] substructures = getSubstructures();
        ArrayList<C> list = new ArrayList<>();

        for (MoleculeGraph substructure : substructures) {
            C[] frags = substructure.findBasicFrags0(cl);

            for (C frag : frags) {
                list.add(frag);
            }
        }
        C[] fragsToReturn = (C[]) Array.newInstance(cl, list.size());
        return list.toArray(fragsToReturn);
    }

    ///////////////////////// Serialization ///////////////////////////////////////

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Format version byte; readObject rejects anything above 4 and reads older versions with
        // defaults, so a new field needs this number raised and a matching version branch in
        // readObject.
        oos.writeByte(4);
        oos.writeInt(atomCount);
        for (int i = 0; i < atomCount; i++) {
            oos.writeObject(theAtoms[i]);
        }
        oos.writeInt(bondCount);
        for (int i = 0; i < bondCount; i++) {
            oos.writeObject(theBonds[i]);
        }

        oos.writeObject(parentGraph);
        oos.writeObject(superGraph);

        // One byte packs the dimension in the low two bits, absolute stereo in bit 4 and the
        // valence check flag in bit 0x20, e.g. 2D with abs stereo and valence check gives 2 | 4 |
        // 0x20 = 38.
        int f = getDim() & 3;
        if (isAbsStereo()) {
            f |= 4;
        }
        if ((getFlags() & 0x20) != 0) {
            f |= 0x20;
        }
        oos.writeByte(f);

        oos.writeDouble(orix);
        oos.writeDouble(oriy);
        oos.writeDouble(oriz);

        // Bit 1 says a document follows, bit 2 says properties follow; the document is skipped
        // while it is itself being serialized.
        byte opts = 0;
        MDocument doc = getDocument();
        if (doc != null && !doc.isBeingSerialized()) {
            opts |= 1;
        }
        if (propertyContainer.size() != 0) {
            opts |= 2;
        }
        oos.writeByte(opts);
        if ((opts & 1) != 0) {
            oos.writeObject(doc);
        }
        if ((opts & 2) != 0) {
            propertyContainer.writeExternal(oos);
        }

        // Fields below are written in the order readObject reads them per version; changing the
        // order breaks older streams.
        oos.writeObject(valenceCheckOptions);
        
        oos.writeBoolean(useOnlyFirstAtomInStereoCalculation);
    }


    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 4) {
            throw new IOException("Cannot deserialize molecule graph with future version (" + version + ")");
        }

        atomCount = ois.readInt();
        theAtoms = new MolAtom[atomCount];
        // Recomputed from the atoms read, since the flag is not itself written.
        hasBicycloStereo = false;
        for (int i = 0; i < atomCount; i++) {
            theAtoms[i] = (MolAtom) ois.readObject();
            hasBicycloStereo |= theAtoms[i].getBicycloStereo() != null;
        }
        bondCount = ois.readInt();
        theBonds = new MolBond[bondCount];
        for (int i = 0; i < bondCount; i++) {
            theBonds[i] = (MolBond) ois.readObject();
        }

        parentGraph = (MoleculeGraph) ois.readObject();
        superGraph = (MoleculeGraph) ois.readObject();

        int f = ois.readByte();
        // Only the dimension and abs stereo bits are taken from the stream; other flag bits start
        // cleared.
        flags = (f & 3) | (f & 4);
        // Version 1 streams carry no valence check bit, so it stays off for them.
        if (version > 1) {
            flags |= (f & 0x20);
        }
         
        orix = ois.readDouble();
        oriy = ois.readDouble();
        oriz = ois.readDouble();
        propertyContainer = new MPropertyContainer();
        // The property container is rebuilt on every read, even when no properties were written,
        // so it is never null afterwards.
        propertyContainer.molecule = this;
        // Version 0 streams have no options byte, document or properties.
        if (version > 0) {
            byte opts = ois.readByte();
            if ((opts & 1) != 0) {
                    theDocument = (MDocument) ois.readObject();
            }
            if ((opts & 2) != 0) {
                propertyContainer.readExternal(ois);
            }
        }
        // Streams older than version 3 get the default valence check options; older than version 4
        // use first-atom-only stereo, matching the field default.
        if (version > 2) {
            valenceCheckOptions = (ValenceCheckOptions) ois.readObject();
        } else {
            valenceCheckOptions = ValenceCheckOptions.DEFAULT;
        }
        
        if (version > 3) {
            useOnlyFirstAtomInStereoCalculation = ois.readBoolean();
        } else {
            useOnlyFirstAtomInStereoCalculation = true;
        }
    }

    /**
     * Create a routing to return a customized gearch.
     * Call {@link #regenGearch()} to update or create gearch
     */
    protected MoleculeGraphGearch createGearch() {
        return new MoleculeGraphGearch(this);
    }

    /**
     * Returns the maximum Rgroup attachment order of the atoms in
     * this molecule's atom list, or 0 if there is none.
     */
    public int getMaxRgroupAttachmentPointOrder() {
        // Starts at 0, so a graph with no atoms or no attachment points returns 0.
        int order = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (a.getRgroupAttachmentPointOrder() > order) {
                order = a.getRgroupAttachmentPointOrder();
            }
        }
        return order;
    }

    /**
     * {@link Smolecule} view of this molecule graph.
     */
    private final class MySmolecule implements Smolecule {
        public String getName() {
            return MoleculeGraph.this.getName();
        }

        public int getAtomCount() {
            return MoleculeGraph.this.getAtomCount();
        }

        public int getBondCount() {
            return MoleculeGraph.this.getBondCount();
        }

        public MPropertyContainer properties() {
            return MoleculeGraph.this.properties();
        }

        public int getArrayFlags() {
            // Reports every flag bit from 0 to 11 as set.
            return 4095;
        }

        public int getAtomType(int ai) {
            return MoleculeGraph.this.getAtom(ai).getAtno();
        }

        public int getCharge(int ai) {
            return MoleculeGraph.this.getAtom(ai).getCharge();
        }

        public int getRadical(int ai) {
            return MoleculeGraph.this.getAtom(ai).getRadical();
        }

        public int getMassno(int ai) {
            return MoleculeGraph.this.getAtom(ai).getMassno();
        }

        public int getHybridizationState(int ai) {
            return MoleculeGraph.this.getAtom(ai).getHybridizationState();
        }

        public int getQPropAsInt(int ai, String name) {
            return MoleculeGraph.this.getAtom(ai).getQPropAsInt(name);
        }

        public boolean inAtomList(int ai, int atno) {
            int[] list = MoleculeGraph.this.getAtom(ai).getList();
            for (int i = 0; i < list.length; i++) {
                if (list[i] == atno) {
                    return true;
                }
            }
            return false;
        }

        public int getImplicitHcount(int ai) {
            return MoleculeGraph.this.getAtom(ai).getImplicitHcount();
        }

        public int getImplicitHcount() {
            int n = getAtomCount();
            int sum = 0;
            for (int i = 0; i < n; i++) {
                sum += MoleculeGraph.this.getAtom(i).getImplicitHcount();
            }
            return sum;
        }

        public int getExplicitHcount(int ai) {
            return MoleculeGraph.this.getAtom(ai).getExplicitHcount();
        }

        public int getHcount(int ai) {
            MolAtom a = MoleculeGraph.this.getAtom(ai);
            return a.getImplicitHcount() + a.getExplicitHcount();
        }

        public int getValence(int ai) {
            return MoleculeGraph.this.getAtom(ai).getValence();
        }

        public int getAtomMap(int ai) {
            return MoleculeGraph.this.getAtom(ai).getAtomMap();
        }

        public int getRgroupId(int atomIdx) {
            // getAtom resolves to the enclosing graph, since this view declares no method of that
            // name.
            return getAtom(atomIdx).getRgroup();
        }
        
        /**
         * Returns the parity of the given atom.
         */
        public final int getParity(int atom) {
            return MoleculeGraph.this.getParity(atom);
        }

        /**
         * Returns the chirality of the given atom.
         * @see #getParity(int)
         */
        public final int getChirality(int atom) {
            return MoleculeGraph.this.getChirality(atom);
        }

        public final int getAtomStereo(int atom) {
            int parity = MoleculeGraph.this.getParity(atom);
            int chirality = MoleculeGraph.this.getChirality(atom);
            // Parity and chirality are combined by bitwise OR into one stereo value.
            return parity | chirality;
        }
    
        public int getNeighborCount(int ai) {
            // The connection table is fetched on each call; neighbor indices follow its order.
            return MoleculeGraph.this.getCtab()[ai].length;
        }
        public int getNeighbor(int ai, int nai) {
            return MoleculeGraph.this.getCtab()[ai][nai];
        }
        public boolean areNeighbors(int i, int j) {
            return getAtom(i).isBoundTo(getAtom(j));
        }

        public int getAtom1(int i) {
            return indexOf(getBond(i).getAtom1());
        }
        public int getAtom2(int i) {
            return indexOf(getBond(i).getAtom2());
        }

        // searching helper
        public Gearch gearch() {
            if (MoleculeGraph.this.gearch == null) {
                regenGearch();
            }
            return MoleculeGraph.this.gearch;
        }

        /**
         * finds bond index if bond exists
         * @return bond index or negative number if no bond exists
         */
        public int getBondIndex(int i, int j) {
            return getBondTable().getBondIndex(i, j);
        }

        public int getBondType(int bi) {
            return getBond(bi).getType();
        }

        /**
         * Returns the type of the bond between atoms i and j.
         * @return type of the bond
         * @throws IllegalArgumentException if no bond exists
         */
        public int getBondType(int i, int j) {
            int bi = getBondIndex(i, j);
            if (bi >= 0) {
                return getBond(bi).getType();
            } else {
                // A negative index from the bond table means no bond, reported as an exception
                // rather than a type.
                throw new IllegalArgumentException("no " + i + "-" + j + " bond exists");
            }
        }

        public int getBondFlags(int bi) {
            return getBond(bi).getFlags();
        }}

    /**
     * Merge two fragments of the given fragmentation type.
     * @param id1 id of the first fragment
     * @param id2 id of the second fragment
     * @param fragmentationType the fragmentation type
     * @return the fragment id returned by the gearch
     */
    public int mergeFrags(int id1, int id2, int fragmentationType) {
        // Assumes gearch already exists; this method does not create it.
        return gearch.mergeFrags(id1, id2, fragmentationType);
    }

    protected void setFlags(int f, int mask) {
        flags = (flags & ~mask) | (f & mask);
    }

    void update(MolAtom atom) {}

    void update(MolBond bond) {}
    
    /**
     * Sets whether valence check is executed regularly when changing the molecule. 
     * When it becomes enabled, all atoms are marked as needing a valence check.
     * @param b true to enable valence check
     */
    public void setValenceCheckEnabled(boolean b) {
        boolean wasItEnabled = (flags & 0x20) == 32;
        // Atoms are marked for a valence check only on the off-to-on change, not when it is
        // already enabled.
        if (b && b != wasItEnabled) {
            resetValenceCheckNeededFlagInAtoms();
        }
        setFlags(b ? 32 : 0, 32);
    }
    
    private void resetValenceCheckNeededFlagInAtoms() {
        for (int i = 0; i < getAtomCount(); i++) {
            getAtom(i).setIsValenceCheckNeeded(true);
        }
    }
 
    public boolean isValenceCheckEnabled() {
        return (getFlags() & 0x20) != 0;
    }

    /**
     * @deprecated See {@link #setValenceCheckOptions} and {@link #getValenceCheckOptions} instead.
     */
    @Deprecated
    public enum ValenceCheckState {
        /** @deprecated Valence check is switched off. */
        @Deprecated
        OFF {
            protected void checkValence(MoleculeGraph m) {
            }

            protected void checkValence(MolAtom ma) {
            }
        },

        /**
         * Valence check in which ambiguous aromatic atoms are not checked.
         * @deprecated See {@link MoleculeGraph#setValenceCheckOptions} instead.
         */
        @Deprecated
        AMBIGUOUS_AROMATIC_ATOMS_IGNORED {
            protected void checkValence(MoleculeGraph m) {
                ValenceCheckState.checkValenceForMolecule(m);
            }

            protected void checkValence(MolAtom ma) {
                ValenceCheckState.checkValenceForAtom(ma);
            }
        },

        /**
         * Full valence check: aromatic structures are checked with {@link ValenceCheck},
         * others as in {@link #AMBIGUOUS_AROMATIC_ATOMS_IGNORED}.
         * @deprecated See {@link MoleculeGraph#setValenceCheckOptions} instead.
         */
        @Deprecated
        FULL {
            // Aromatic molecules get the full ValenceCheck; all others fall back to the
            // ambiguous-aromatic-ignored path, which calls the same per-molecule helper.
            protected void checkValence(MoleculeGraph m) {
                if (m.isAromatic()) {
                    ValenceCheck vc = new ValenceCheck();
                    vc.checkValence(m);
                } else {
                    AMBIGUOUS_AROMATIC_ATOMS_IGNORED.checkValence(m);
                }
            }

            // Only an atom with an aromatic bond goes to ValenceCheck; other atoms take the
            // per-atom helper.
            protected void checkValence(MolAtom ma) {
                if (ma.hasAromaticBond()) {
                    ValenceCheck vc = new ValenceCheck();
                    vc.checkValence(ma);
                } else {
                    AMBIGUOUS_AROMATIC_ATOMS_IGNORED.checkValence(ma);
                }
            }
        };

        protected abstract void checkValence(MoleculeGraph m);

        protected abstract void checkValence(MolAtom ma);


        /**
         * Atoms with an "h" or "H" query property get zero implicit hydrogens and skip the
         * calculation, so the query constraint is not overridden by a computed count. A detached
         * atom has no molecule to compute valence against, so it is rejected.
         */
        private static void checkValenceForAtom(MolAtom atom) {
            MoleculeGraph molecule = atom.getParent();
            if (molecule == null) {
                throw new UnsupportedOperationException("ValenceCheck is supported for atoms in molecules only");
            }
            if (atom.getQPropAsInt("h") > -1 || atom.getQPropAsInt("H") > -1) {
                atom.setImplicitHcount(0);
                return;
            }
            ValenceCalculator vc = new ValenceCalculator();
            // The state is read from the owning molecule, not the enum constant that made the
            // call, so a molecule with valence checking switched off skips the calculation even
            // when a non-OFF constant calls this.
            ValenceCheckState checkState = molecule.getValenceCheckState();
            if (checkState != OFF) {
                try {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.fine("Calculating valence for: " + atom);
                    }
                    Valence v = vc.calculateFreeValenceElectronCount(molecule, atom);
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.fine("Calculated valence for " + atom + " is: " + v);
                    }
                    atom.setImplicitHBasedOnValence(v);
                } catch(ValenceException ve) {
                    throw new RuntimeException(ve);
                }
            }
        }
        /**
         * Selection molecules are computed in one batch through a ValenceCollection; every other
         * type is walked atom by atom over its graph union, so atoms in nested graphs are included
         * too.
         */
        private static void checkValenceForMolecule(MoleculeGraph m) {
            if (m.getValenceCheckState() != OFF) {
                ValenceCalculator vc = new ValenceCalculator();
                // Always true, so the branch after the else below never runs and the batch path
                // without the "h"/"H" query check is unreachable.
                boolean local = true;
                if (local) {
                    if (m instanceof SelectionMolecule) {
                        try {
                            ValenceCollection<MolAtom> vcoll = vc.calculateFreeValenceElectronCount(m);
                            for (MolAtom atom : vcoll.getContainedAtoms()) {
                                if (atom.getQPropAsInt("h") > -1 || atom.getQPropAsInt("H") > -1) {
                                    atom.setImplicitHcount(0);
                                    continue;
                                }
                                atom.setImplicitHBasedOnValence(vcoll.getValence(atom));
                            }
                        } catch(ValenceException ve) {
                            throw new RuntimeException(ve);
                        }
                    } else {
                        // other molecule types are checked atom by atom
                        MoleculeGraph gu = m.getGraphUnion();
                        for (int i = 0; i < gu.getAtomCount(); i++) {
                            checkValenceForAtom(gu.getAtom(i));
                        }
                    }
                } else {
                    try {
                        ValenceCollection<MolAtom> vcoll = vc.calculateFreeValenceElectronCount(m);
                        for (MolAtom a : vcoll.getContainedAtoms()) {
                            a.setImplicitHBasedOnValence(vcoll.getValence(a));
                        }
                    } catch(ValenceException ve) {
                        throw new RuntimeException(ve);
                    }
                }
            }
        }
    }
    /**
     * Sets the valence check state of this molecule. Used to control automatic valence check
     * feature.
     *
     * <br>Calling this method with <b>{@code null}</b> parameter is an error.
     * @param state one of the enumerated states to set
     * @see MoleculeGraph.ValenceCheckState
     * @see MoleculeGraph#getValenceCheckState
     * @deprecated See {@link #setValenceCheckOptions} instead.
     */
    @Deprecated
    public void
    setValenceCheckState(ValenceCheckState state) {
        // A null state throws NullPointerException from the switch. Bit 32 records that checking
        // is on and bit 64 records FULL mode. The options set here also enable checking, so
        // getValenceCheckState can read the state back from the options alone.
        switch(state) {
            case OFF:
                setFlags(0, 32);
                setValenceCheckEnabled(false);
                break;
            case AMBIGUOUS_AROMATIC_ATOMS_IGNORED:
                setFlags(32, 32);
                setFlags(0, 64);
                setValenceCheckOptions(ValenceCheckOptions.DEFAULT);
                break;
            case FULL:
            default:
                setFlags(32, 32);
                setFlags(64, 64);
                setValenceCheckOptions(new ValenceCheckOptions(false, true));
                break;
        }
    }
    /**
     * @deprecated See {@link #setValenceCheckOptions} and {@link #getValenceCheckOptions} instead.
     * @return the valence check state of this molecule
     * @see MoleculeGraph#setValenceCheckState
     * @see MoleculeGraph.ValenceCheckState
     */
    @Deprecated
    public MoleculeGraph.ValenceCheckState getValenceCheckState() {
        // Derived from the enabled flag and the options rather than the flags, so the result
        // matches whatever setValenceCheckOptions last stored.
        if (!isValenceCheckEnabled()) {
            return ValenceCheckState.OFF;
        }
        if (getValenceCheckOptions().isLocalAromatic()) {
            return ValenceCheckState.AMBIGUOUS_AROMATIC_ATOMS_IGNORED;
        }
        return ValenceCheckState.FULL;
    }
    /**
     * Sets the valence check options of this molecule and enables valence check.
     *
     * <br>Calling this method with <b>{@code null}</b> parameter is an error.
     * @param options valence check options.
     * @throws IllegalArgumentException if options is null
     * @see MoleculeGraph#getValenceCheckOptions
     */
    public void setValenceCheckOptions(ValenceCheckOptions options) {
        if (options == null) {
            throw new IllegalArgumentException("Valence check options can't be null");
        }
        setValenceCheckEnabled(true);
        // Atom-level valence-check-needed flags are cleared only when the options really change,
        // so setting equal options keeps cached results.
        if (!this.valenceCheckOptions.equals(options)) {
            resetValenceCheckNeededFlagInAtoms();
        }
        this.valenceCheckOptions = options;
    }
    /**
     * Gets the valence check options of this molecule.
     * @see MoleculeGraph#setValenceCheckOptions
     */
    public ValenceCheckOptions getValenceCheckOptions() {
        return this.valenceCheckOptions;
    }

    /**
     * @return true if the atom count of the graph union is >1000 otherwise false
     */
    public boolean isLargeMolecule() {
        // Strictly more than 1000 atoms; a 1000-atom graph union is not large.
        return getGraphUnion().getAtomCount() > 1000;
    }

    /**
     * Calculates the number of free attachment points of a given atom.
     *
     * @param atom the atom
     * @return the number of free attachment points of the atom
     */
    public int getFreeAttachmentPoints(MolAtom atom) {
        int result = 0;
        SuperatomSgroup sasg = null;
        // A directly attached superatom Sgroup takes precedence; otherwise the smallest enclosing
        // superatom Sgroup is looked up, which is only possible for a Molecule parent. With
        // neither, the result is 0.
        if (atom.getAttachParentSgroup() instanceof SuperatomSgroup) {
            sasg = (SuperatomSgroup) atom.getAttachParentSgroup();
        } else if (atom.getParent() instanceof Molecule) {
            sasg = MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom((Molecule) atom.getParent(), atom);
        }
        if (sasg != null) {
            result = sasg.getFreeAttachmentPointOrders(atom).size();
        }
        return result;
    }
    /**
     * Calculates the possible number of attachment points of a given atom.
     *
     * @param molAtom the atom
     * @return the possible number of attachment points of the atom
     * @deprecated see {@link #getFreeAttachmentPoints(MolAtom)}
     */
    @Deprecated
    protected int getPossibleAttachmentPoints(MolAtom molAtom) {
        SuperatomSgroup sasg = null;
        if (molAtom.getAttachParentSgroup() instanceof SuperatomSgroup) {
            sasg = (SuperatomSgroup) molAtom.getAttachParentSgroup();
        } else if (molAtom.getParent() instanceof Molecule) {
            sasg = MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom((Molecule) molAtom.getParent(), molAtom);
        }
        if (sasg != null) {
            final List<Integer> orders = sasg.getAttachmentPointOrders(molAtom);
            return orders.size();
        } else {
            // Fallback when no superatom Sgroup applies: attach values 1 and 2 each give one
            // point, 3 gives two, and anything else gives none.
            switch (molAtom.getAttach()) {
                case 1:
                case 2:
                    return 1;
                case 3:
                    return 2;
                case 0:
                default:
                    return 0;
            }
        }
    }


    /**
     * @see MoleculeForBuilder#getAtomReferenceList()
     */
    public List<MolAtom> getAtomReferenceList() {
        return atoms();
    }
    /**
     * @see MoleculeForBuilder#getLigandCount(MolAtom)
     */
    public int getLigandCount(MolAtom atom) {
        return atom.getBondCount();
    }
    /**
     * @see MoleculeForBuilder#getLigand(MolAtom, int)
     */
    public MolAtom getLigand(MolAtom atom, int n) {
        return atom.getLigand(n);
    }

    /**
     * @see MoleculeForBuilder#getLigandBondType(MolAtom, int)
     */
    public BondType getLigandBondType(MolAtom atom, int i) {
        // A bond to an atom with atomic number 130 is reported as NO_BOND, whatever its own bond
        // type is.
        if (atom.theBonds[i].getOtherAtom(atom).getAtno() == 130) {
            return BondType.NO_BOND;
        } else {
            return MoleculeGraph.createBondType(atom.theBonds[i].getType());
        }
    }
    /**
     * @see MoleculeForBuilder#getLigandAtno(MolAtom, int)
     */
    public int getLigandAtno(MolAtom atom, int n) {
        return atom.getLigand(n).getAtno();
    }
    /**
     * @see MoleculeForBuilder#getCharge(MolAtom)
     */
    public int getCharge(MolAtom atom) {
        return atom.getCharge();
    }
    /**
     * @see MoleculeForBuilder#getAtomicNumber(MolAtom)
     */
    public int getAtomicNumber(MolAtom atom) {
        return atom.getAtno();
    }
    /**
     * @see MoleculeForBuilder#getRadicalCount(MolAtom)
     */
    public int getRadicalCount(MolAtom atom) {
        return atom.getRadicalCount();
    }
    /**
     * @see MoleculeForBuilder#getValenceProperty(MolAtom)
     */
    public int getValenceProperty(MolAtom atom) {
        return atom.getValenceProp();
    }

    /**
     * @see MoleculeForBuilder#getImplicitHCount(MolAtom)
     */
    public int getImplicitHCount(MolAtom atom) {
        return atom.getNonQueryImplicitHcount();
    }
    /**
     * @see MoleculeForBuilder#isAtomInRing(MolAtom)
     */
    public boolean isAtomInRing(MolAtom atom) {
        // sringsize() returns Integer.MAX_VALUE for an atom in no ring.
        return atom.sringsize() < Integer.MAX_VALUE;
    }
    /**
     * @see MoleculeForBuilder#isAcceptedSpecialLigand(MolAtom)
     */
    public boolean isAcceptedSpecialLigand(MolAtom atom) {
        // Atomic number 128 marks an atom list. The list is accepted only if every listed element
        // is N(7), O(8), P(15) or S(16); an empty list is accepted.
        if (atom.getAtno() == 128) {
            // accepted only if every listed element is N, O, P or S
            int[] listAtomNumbers = atom.getList();
            for (int i = 0; i < listAtomNumbers.length; i++) {
                int atno = listAtomNumbers[i];
                if (atno != 7 && atno != 8 && atno != 15 && atno != 16) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Creates a <code>BondType</code> instance from a constant value. Invalid
     * constants are represented by the "no-bond" pattern.
     *
     * @param bondConstantValue the constant value
     * @return a <code>BondType</code> instance
     * @see beldetia.struc.MolBond
     * @see beldetia.struc.BondType
     */
    private static BondType createBondType(int bondConstantValue) {
        switch (bondConstantValue) {
            case 0:
                return BondType.ANY;
            case 1:
                return BondType.SINGLE;
            case 2:
                return BondType.DOUBLE;
            case 3:
                return BondType.TRIPLE;
            case 4:
                return BondType.AROMATIC;
            case 5:
                return BondType.SINGLE_OR_DOUBLE;
            case 6:
                return BondType.SINGLE_OR_AROMATIC;
            case 7:
                return BondType.DOUBLE_OR_AROMATIC;
            case 8:
                return BondType.CONJUGATED;
            case 9:
                return BondType.COORDINATE;
            case 10:
                return BondType.HYDROGEN;
            default:
                return BondType.NO_BOND;
        }
    }

    /**
     * Checks if there is any bond between the already bonded atoms of the given bond.
     *
     * @param b the bond to check
     * @return <code>true</code> if there is any bond between the bonded atoms
     */
    protected boolean isBondParallelWith(MolBond b) {
        // Both atoms must already be in this graph (index > -1); the connection table row of the
        // first atom is then searched for the second.
        int ind1 = this.indexOf(b.getAtom1());
        int ind2 = this.indexOf(b.getAtom2());
        if (ind1 > -1 && ind2 > -1) {
            for (int i : getCtab()[ind1]) {
                if (i == ind2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Helper method for the replace atom method to make sure we only replace with
     * a valid atom. The original atom must exist in the graph.
     * An exception is thrown if these claims don't stand
     * @param ind index of the original atom to be replaced
     * @param newAtom new atom to be used as substitution
     * @return the index of the original atom that has been replaced
     * @throws IllegalArgumentException if the index or the replacement atom is invalid, the original atom is a multicenter atom or the replacement atom has already some bonds
     */
    int checkReplacement(int ind, MolAtom newAtom) {
        // The index must be within 0 up to the atom count. Atomic number 137 marks a multicenter
        // atom, which is refused.
        if (newAtom == null || ind < 0 || ind >= getAtomCount()) {
            throw new IllegalArgumentException("Illegal replacement atom or atom index.");
        }
        MolAtom orig = getAtom(ind);
        if (orig.getAtno() == 137) {
            throw new IllegalArgumentException("Multicenter atom cannot be replaced.");
        }
        // if replacement atom has bonds just binding superatom attach points it is still accepted
        boolean hasRealBond = false;
        if (newAtom instanceof SgroupAtom) {
            SgroupAtom sgAtom = (SgroupAtom)newAtom;
            SuperatomSgroup sasg = sgAtom.getSgroup();
            // For an Sgroup atom, bonds that only fill attachment points are allowed; any used
            // attachment point counts as a real bond. Example: 3 points with 2 free means one is
            // used, so the atom is refused.
            final int freeAttachmentPointCount = sasg.getFreeAttachmentPointCount();
            final int attachmentPointCount = sasg.getAttachmentPointCount();
            hasRealBond = freeAttachmentPointCount < attachmentPointCount;
        } else {
            hasRealBond = newAtom.getBondCount() > 0;
        }
        if (hasRealBond) {
            throw new IllegalArgumentException("Only atom with 0 bonds can be the replacement atom.");
        }
        return ind;
    }

    /**
     * Replaces an atom in this molecule that is got in parameter <CODE>i</CODE>
     * with the parameter atom
     *
     * @param i the index of the atom to be replaced
     * @param newAtom new atom inserted instead of the atom to be replaced
     * @throws IllegalArgumentException when it tries to substitute with an atom not satisfying the atom subsitution criteria
     */
    public void replaceAtom(int i, MolAtom newAtom) {
        int ind =  checkReplacement(i, newAtom);
        replace(ind, newAtom);
    }

    void replace(int ind, MolAtom newAtom) {
        // The new atom is first detached from any other parent, so it never belongs to two graphs
        // at once.
        final MoleculeGraph rParent = newAtom.getParent();
        if (rParent != null && rParent != this) {
            rParent.removeAtom(newAtom);
        }
        MolAtom orig = getAtom(ind);
        if (orig == newAtom) {
            return;
        } else {
            newAtom.setXYZ(orig.getX(), orig.getY(), orig.getZ());
            // If the new atom is already in this graph, removing it first avoids a duplicate
            // entry. That removal can shift indices, so the original atom's index is looked up
            // again.
            if (indexOf(newAtom) > -1) {
                // remove the atom already in this graph
                removeAtom(newAtom, 0);
                ind = indexOf(orig); // the original atom may have a new index
            }
            // The bond array is captured before the original atom is detached; those bonds are
            // then rewired to the new atom.
            MolBond[] bonds = orig.getBondArray();
            orig.parentGraph = null;
            orig.index = 0;
            replaceNullWithAtom(ind, newAtom); // put the new atom in the original position
            connectOriginalBondsToNewAtom(newAtom, orig, bonds);
        }
    }

    /**
     * Each bond's endpoint that is not orig is assumed to be atom2, so every bond in the array
     * must touch orig.
     */
    protected void connectOriginalBondsToNewAtom(MolAtom newAtom, MolAtom orig, MolBond[] bonds) {
        for (MolBond bond : bonds) {
            if (bond.getAtom1() == orig) {
                bond.setAtom1(newAtom);
            } else {
                bond.setAtom2(newAtom);
            }
            newAtom.add(bond);
        }
    }

    /**
     * Retrieves an iterator over the atoms of this molecule.
     *
     * @return an iterator over the atoms of this molecule
     */
    public IteratorFactory.AtomIterator getAtomIterator() {
        // The factory is created lazily and reused by both iterator getters.
        if (factory == null) {
            factory = new IteratorFactory(this);
        }
        return factory.createAtomIterator();
    }
    /**
     * Retrieves an iterator over the bonds of this molecule.
     *
     * @see #getAtomIterator()
     * @return an iterator over the bonds of this molecule
     */
    public IteratorFactory.BondIterator getBondIterator() {
        if (factory == null) {
            factory = new IteratorFactory(this);
        }
        return factory.createBondIterator();
    }

    /**
     * Puts a new atom in the position given with parameter i.
     *
     * @see #checkReplacement
     * @param i index where the atom is to be inserted
     * @param atom insertable atom
     */
    void
    replaceNullWithAtom(int i, MolAtom atom) {
        // No bounds or occupancy check is made here; callers must give a valid slot. The atom's
        // back-reference and index are kept in step with the array.
        theAtoms[i] = atom;
        atom.parentGraph = this;
        atom.index = i;
    }

    /**
     * Takes care of that whoever is connected to a graph should be updated.
     * This method is just for copying documents from distinct graphs.
     *
     * @param mol the graph whose document is taken over
     */
    void
    fixDocument(MoleculeGraph mol) {
        MDocument doc = mol.theDocument;

        if (doc != null) {
            MChemicalStruct struct;
            // The main molecule's struct is taken directly; any other graph's struct has to be
            // found within the document.
            if (mol.theDocument.getMainMoleculeGraph() == mol) {
                struct = mol.theDocument.getMChemicalStruct();
            } else {
                struct = MDocumentUtil.getMChemicalStruct(mol.theDocument, mol);
            }
            // Only a graph without a document takes over mol's struct and electron containers. mol
            // loses its document in every case, so the document never points at two graphs.
            if (this.theDocument == null) {
                int index = doc.indexOf(struct);
                MChemicalStruct newStruct = new MChemicalStruct(this);

                for (MolAtom atom : mol.atoms()) {
                    if (struct.hasElectronContainer(atom)) {
                        List<MElectronContainer> containers = struct.getElectronContainersOf(atom);
                        for (MElectronContainer container : containers) {
                            newStruct.setElectronToAtomMapping(atom, container);
                        }
                    }
                }

                // An empty graph becomes the main molecule graph; a non-empty graph replaces the
                // old struct at its position.
                if (!this.isEmpty()) {
                    doc.setObject(newStruct, index);
                } else {
                    doc.setMainMoleculeGraph(this);
                }

                this.setDocument(doc);
            }
            mol.setDocument(null);
        }
    }

    /**
     * Sets this molecule to be part of another one.
     *
     * @param molecule another molecule composed from this
     */
    protected void
    setSupergraph(MoleculeGraph molecule) {
        superGraph = molecule;
    }

    /**
     * Return a list view of the atoms contained by this molecule.
     * @return a list view of the atoms
     */
    public final List<MolAtom> atoms() {
        return new MolAtomList();
    }

    /**
     * Return a list view of the bonds contained by this molecule.
     * @return a list view of the bonds
     */
    public final List<MolBond> bonds() {
        return new MolBondList();
    }

    /**
     * A live view: size and get go through the graph union, so they follow later changes.
     */
    private final class MolAtomList extends AbstractList<MolAtom> implements RandomAccess {
        @Override
        public int size() {
            return getGraphUnion().getAtomCount();
        }
        @Override
        public MolAtom get(int index) {
            return getAtom(index);
        }
        @Override
        public Iterator<MolAtom> iterator() {
            return new MolAtomListIterator();
        }
    }
    private final class MolBondList extends AbstractList<MolBond> implements RandomAccess {
        @Override
        public int size() {
            return getGraphUnion().getBondCount();
        }
        @Override
        public MolBond get(int index) {
            return getBond(index);
        }
        @Override
        public Iterator<MolBond> iterator() {
            return new MolBondListIterator();
        }
    }
    /**
     * The count and the topology counter are fixed when the iterator is created. next() throws
     * ConcurrentModificationException once the topology has changed since then. hasNext() does not
     * check.
     */
    private final class MolAtomListIterator extends UnmodifiableIterator<MolAtom> {
        private final MoleculeGraph graphUnion = getGraphUnion();
        private final int count = graphUnion.getAtomCount();
        private final long origTopologyCC = grTopologyCC;
        private int index = 0;
        @Override
        public boolean hasNext() {
            return index < count;
        }
        @Override
        public MolAtom next() {
            if (grTopologyCC != origTopologyCC) {
                throw new ConcurrentModificationException("The molecule has changed during iteration.");
            }
            return graphUnion.getAtom(index++);
        }
    }
    private final class MolBondListIterator extends UnmodifiableIterator<MolBond> {
        private final MoleculeGraph graphUnion = getGraphUnion();
        private final int count = graphUnion.getBondCount();
        private final long origTopologyCC = grTopologyCC;
        private int index = 0;
        @Override
        public boolean hasNext() {
            return index < count;
        }
        @Override
        public MolBond next() {
            if (grTopologyCC != origTopologyCC) {
                throw new ConcurrentModificationException("The molecule has changed during iteration.");
            }
            return graphUnion.getBond(index++);
        }
    }

    /**
     * Only the first call has an effect; each fragment gets a tracker that shares one origin id.
     */
    void trackFragments(MoleculeGraph... fragments) {
        if (fragmentTracker == null) {
            fragmentTracker = new FragmentTracker(propertyContainer, fragments);
        }
    }

    boolean isCompletelyReassembled() {
        return fragmentTracker != null && fragmentTracker.isCompletelyReassembled();
    }

    /**
     * The merged graph takes a copy of the fragment's tracker if it has none, and counts the
     * fragment when the origin ids match. The fragment's tracker is then dropped so it cannot be
     * counted again, unless the graph is updating itself.
     */
    void updateTracker(MoleculeGraph moleculeGraph) {
        if (moleculeGraph.fragmentTracker == null) {
            return;
        }
        if (this.fragmentTracker == null) {
            this.fragmentTracker = new FragmentTracker(moleculeGraph.fragmentTracker);
        }
        this.fragmentTracker.update(moleculeGraph);
        if (this == moleculeGraph) {
            return;
        }
        moleculeGraph.fragmentTracker = null;
    }

    public void fixProperties() {
        if (fragmentTracker == null) {
            return;
        }
        this.fragmentTracker.fixProperties();
    }
    void removeTracking() {
        fragmentTracker = null;
    }

    private class FragmentTracker {
        private final UUID originId;
        private final int originalFragmentCount;
        private final MPropertyContainer propertyContainer;
        private int currentFragmentCount;
        /**
         * The random origin id tells this split's fragments apart from those of any other split.
         */
        FragmentTracker(MPropertyContainer propertyContainer, MoleculeGraph... fragments) {
            this.originId = UUID.randomUUID();
            this.propertyContainer = propertyContainer;
            this.originalFragmentCount = fragments.length;
            trackFragments(fragments);
        }
        /**
         * The copy keeps the origin id, the property container and the original count; its current
         * count starts at 0.
         */
        private FragmentTracker(FragmentTracker tracker) {
            this.originId = tracker.originId;
            this.propertyContainer = tracker.propertyContainer;
            this.originalFragmentCount = tracker.originalFragmentCount;
        }

        private void trackFragments(MoleculeGraph[] fragments) {
            for (MoleculeGraph f : fragments) {
                f.fragmentTracker = new FragmentTracker(this);
            }
        }
        void update(MoleculeGraph moleculeGraph) {
            if (!isTracked(moleculeGraph)) {
                return;
            }
            this.currentFragmentCount++;
        }
        boolean isTracked(MoleculeGraph moleculeGraph) {
            return originId.equals(moleculeGraph.fragmentTracker.originId);
        }
        /**
         * Reassembly is complete when exactly as many fragments have been merged back as were
         * created.
         */
        boolean isCompletelyReassembled() {
            return originalFragmentCount == currentFragmentCount;
        }
        /**
         * Copies the pre-split properties into the properties of the enclosing graph, overwriting
         * equal keys.
         */
        void fixProperties() {
            int propertyCount = propertyContainer.size();
            for (int i = 0; i < propertyCount; i++) {
                String key = propertyContainer.getKey(i);
                Object value = propertyContainer.getObject(key);
                properties().setObject(key, value);
            }
        }
    }
}
