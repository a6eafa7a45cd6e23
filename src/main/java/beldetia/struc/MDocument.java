package beldetia.struc;

import beldetia.common.util.LongVector;
import beldetia.core.spi.StructureExporterIface;
import beldetia.core.spi.StructureImporterIface;
import beldetia.core.structure.DocumentForBuilder;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.MDocumentCloneable;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A group of molecules, graphic objects and additional data associated with the objects.
 * <p>
 * The most common type of document only contains one molecule. This is called a <i>simple document</i>, and it may exist in two forms:
 * </p>
 * <ul>
 * <li>a normal, fixed structure</li>
 * <li>a time-dependent <i>molecule movie</i>.</li>
 * </ul>
 * <p>
 * A document can also contain additional <i>graphic objects</i>, such as textboxes, rectangles, reaction arrows and electron pushing arrows.</p>
 *
 * <p>
 * <i>Sets</i> are groups of design attributes like fonts and
 * colors defined on an atom or bond. Sets may be attached to atoms and bonds in a document to store multiple design
 * properties.</p> 
 *
 * <p>
 * A document can also contain property data.
 * </p>
 *
 */
@PublicAPI
public class MDocument implements MTransformable, Serializable, DocumentForBuilder
{
    private static final long serialVersionUID = 553557622036381832L;

    /**
     * Constant indicating the default set color mode. The actual color depends on the object's default
     * display color.
     */
    public static final int SETCOLOR_DEFAULT = 0;

    /**
     * Constant indicating that the set has a <b>specified</b> color property.
     */
    public static final int SETCOLOR_SPECIFIED = 1;

    /**
     * Constant indicating that the set has a <b>colorless</b> color property, which is the default for the first set.
     */
    public static final int SETCOLOR_COLORLESS = 2;
     

    /** 
     * Checker mark: a group of atoms and bonds marked with a color.
     */
    public static class CheckerMark
    {
        final MolAtom[] atoms;
        final MolBond[] bonds;
	final Color color;

        public CheckerMark(MolAtom[] atoms, MolBond[] bonds, Color color) {
            this.atoms = atoms;
            this.bonds = bonds;
            this.color = color;
        }

        public MolAtom[] getAtoms() {
            return atoms;
        }

        public MolBond[] getBonds() {
            return bonds;
        }

	public Color getColor() {
	    return color;
	}
    }

	
    public class Prop extends MProp
    {
	public int getPropArraySize() {
	    return -1;
	}

        @Deprecated
	public String convertToString(String fmt, int flags)
	    throws IllegalArgumentException
        {
        	return convertDocumentToString(fmt, flags);
	}

	public Object getPropValue() {
	    return this;
	}

	public String getPropType() {
	    return "MDocument";
	}

	public String getPropXSDType() {
	    return "ENTITY";
	}

	public final MProp cloneProp() {
	    return cloneDocument().getMProp();
	}
    }
    
    private String convertDocumentToString(
            final String fmt, final int flags)
        throws IllegalArgumentException {
        try {
            StructureExporterIface exporter = (StructureExporterIface)
                MarvinModule.load("beldetia.formats.StructureExporterUtil");
            return exporter.convertToString(
                    MDocument.this, fmt, flags);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private transient boolean serializing;
    protected transient List<MObject> objects;
    protected transient MChemicalStruct mainMChemicalStruct;
    protected transient MMoleculeMovie mainMMoleculeMovie;
    private transient List<MObject> highlightedObjects;
    private transient MObject focusedObject;
    private transient MObject draggedObject;

    // I/O VARIABLES

    private transient String inputFormat = null;
    private transient long fileStartPosition;
    private transient long fileEndPosition;

    // PROPERTY
    private transient Prop property;

    private transient MPropertyContainer propertyContainer;
    private transient MPropertyContainer guiPropertyContainer;

    // SET-DATA VARIABLES
    
    protected transient MObject objectContainingSelection;
    private transient byte atomSetColorMode[];
    private transient byte bondSetColorMode[];
    private transient int atomSetRGBs[];
    private transient int bondSetRGBs[];
    private transient Color atomSetColors[];
    private transient Color bondSetColors[];
    private transient MFont atomSetFonts[];
    private transient double bondSetThickness[];

    private transient byte[] extraLabelSetColorMode;
    private transient long[] extraLabelSetRGBs;
    private transient MFont[] extraLabelSetFonts;

    private transient PageSettings pageSettings;

    private transient long checkerMarksGrinvCC;
    private transient List<CheckerMark> checkerMarks;

    protected transient Map<String, MDocumentCloneable> temporaryObjects;

    /**
     * Creates a document containing the given molecule.
     */
    public MDocument(MoleculeGraph m)
    {
	if (m.parentGraph != null)
	    throw new IllegalArgumentException("The given molecule has a parent. Set the new document to the parent of the given molecule.");
	// The Prop wraps this document, so a property value can carry the whole document.
	property = new Prop();
	objects =  new ArrayList<>();
	mainMMoleculeMovie = null;
	propertyContainer = new MPropertyContainer();

	// The molecule is attached to this document before it is wrapped, so the struct sees its
	// owner.
	m.setDocument(this);
	mainMChemicalStruct = new MChemicalStruct(m);

	pageSettings = new PageSettings();

	objects.add(mainMChemicalStruct);
    }

    /**
     * Creates a document with an empty main molecule and a molecule movie of the given molecules.
     */
    public MDocument(Molecule mols[])
    {
	property = new Prop();
	objects = new ArrayList<>();
	// The main molecule is empty, so getPrimaryMolecule returns the current movie frame.
	Molecule m = new Molecule();
	mainMChemicalStruct = new MChemicalStruct(m);
	mainMMoleculeMovie = new MMoleculeMovie(mols);
	propertyContainer = new MPropertyContainer();
	pageSettings = new PageSettings();

	m.setDocument(this);
	for (int i = 0; i < mols.length; i++)
	    mols[i].setDocument(this);

	objects.add(mainMChemicalStruct);
	objects.add(mainMMoleculeMovie);
    }

    /**
     * Creates a deep clone of a document.
     *
     * @param doc	A document to clone.
     *
     * @see #MDocument(MDocument doc, boolean cloneobjs)
     */
    public MDocument(MDocument doc)
    {
	this(doc, true);
    }

    /**
     * Creates a shallow or deep clone of the document. In case of a shallow clone the objects in the objects list are copied directly to the list of the newly created document.
     * <p>
     * In case of a deep clone, the object data is copied and converted to a format that is compatible with the new document.</p>
     * <p>
     * Checker marks are also a part of the copied data, but highlighted objects
     * are not. Set and property data are also cloned (deep clone only).</p>
     *
     * @param doc	The document to clone.
     * @param cloneobjs	Indicates whether we create a copy of the list of objects. If not, then the newly created document's objects are those from the <code>doc</code> object.
     */
    @SuppressWarnings("unchecked")
    protected MDocument(MDocument doc, boolean cloneobjs)
    {
	property = new Prop();

	// Page settings are cloned for both shallow and deep copies, so page changes never affect the
	// source.
	pageSettings = (PageSettings) doc.pageSettings.clone();

	inputFormat = doc.inputFormat;
	fileStartPosition = doc.fileStartPosition;
	fileEndPosition = doc.fileEndPosition;

	serializing = doc.serializing;

	if (doc.checkerMarks != null)
	{
	    // The list is new but the marks are shared; CheckerMark fields are final, so sharing is
	    // harmless to the list.
	    checkerMarks = new ArrayList<>(doc.checkerMarks);
	    checkerMarksGrinvCC = doc.checkerMarksGrinvCC;
	}

        // Both arrays are filled in parallel: index i of clonedObjects holds the clone of
        // originalObjects[i]. fixGraphicObjects and the selection lookup rely on this pairing.
        MObject originalObjects[] = null;
        MObject clonedObjects[] = null;
	if (cloneobjs)
	{
	    this.objects = new ArrayList<>(doc.objects.size());
            // A snapshot of the source list is taken under the source document's lock, so the
            // loops below work on a fixed array even if the list changes meanwhile.
            synchronized (doc) {
                originalObjects = new MObject[doc.objects.size()];
                doc.objects.toArray(originalObjects);
            }
	    clonedObjects = new MObject[originalObjects.length];

	    boolean hasgraphics = false;
            // The reaction arrow belongs to the reaction molecule, so it is not cloned separately.
            // Its slot is filled afterwards with the arrow of the cloned reaction. Otherwise the
            // document would hold a second, detached arrow.
            MRArrow originalArrow = findReactionArrow(doc);
            int reactionArrowIndex = -1;
	    for (int i = 0; i < originalObjects.length; i++)
            {
		MObject originalObject = originalObjects[i];
                if (originalObject == originalArrow) {
                    reactionArrowIndex = i;
                    hasgraphics = true;
                } else {
                    // Chemical structures and movies are re-attached to this document right after
                    // cloning. Anything else counts as a graphic object and later has its point
                    // references remapped.
                    MObject clonedObject = originalObject.clone();
                    if (clonedObject instanceof MChemicalStruct) {
                        setMChemicalStruct((MChemicalStruct) originalObject,
                                           (MChemicalStruct) clonedObject,
                                           doc);
                    } else if (clonedObject instanceof MMoleculeMovie) {
                        setMMoleculeMovie((MMoleculeMovie) originalObject,
                                          (MMoleculeMovie) clonedObject,
                                          doc);
                    } else {
                        hasgraphics = true;
                    }
                    clonedObjects[i] = clonedObject;
                }
	    }

            // This works only after the main structure has been cloned, since
            // findReactionArrow(this) reads this document's main molecule graph.
            if (reactionArrowIndex > -1) {
                clonedObjects[reactionArrowIndex] = findReactionArrow(this);
            }

	    for (int i = 0; i < originalObjects.length; i++)
            {
		// The selection holder is mapped through the parallel arrays; it stays null if the source
		// holder is not in the list.
		if (doc.objectContainingSelection == originalObjects[i])
		{
		    objectContainingSelection = clonedObjects[i];
		    break;
		}
	    }

	    // Graphic objects may point at atoms or points of other objects. Those references are
	    // redirected to the clones before finishCloning and addObject run.
	    if (hasgraphics)
		fixGraphicObjects(clonedObjects, originalObjects);

	    propertyContainer = (MPropertyContainer) doc.propertyContainer.clone();

	    // finishCloning runs for every clone before any of them is added, so each clone sees the
	    // complete cloned set when it finishes.
	    for (int i = 0; i < clonedObjects.length; i++)
                clonedObjects[i].finishCloning(doc, this);

	    // addObject also registers the main structure and movie, and calls addNotify on each
	    // object.
	    for (int i = 0; i < clonedObjects.length; i++)
		addObject(clonedObjects[i]);

	    cloneSets(doc);

            cloneTemporraryObjects(doc);
	}
        else
        {
            // In a shallow clone the object list is a new list, but the objects, properties and
            // set arrays are shared with doc. Changing one of those arrays in place affects both
            // documents.
            this.objects = new ArrayList<>(doc.objects);
            mainMChemicalStruct = doc.mainMChemicalStruct;
            mainMMoleculeMovie = doc.mainMMoleculeMovie;
            propertyContainer = doc.propertyContainer;
            objectContainingSelection = doc.objectContainingSelection;
            
            atomSetColorMode = doc.atomSetColorMode;
            atomSetRGBs = doc.atomSetRGBs;
            atomSetColors = doc.atomSetColors;
            bondSetColorMode = doc.bondSetColorMode;
            bondSetRGBs = doc.bondSetRGBs;
            atomSetFonts = doc.atomSetFonts;
            bondSetThickness = doc.bondSetThickness;
	    
            extraLabelSetColorMode = doc.extraLabelSetColorMode;
            extraLabelSetFonts = doc.extraLabelSetFonts;
            extraLabelSetRGBs = doc.extraLabelSetRGBs;
        }
    }

    private static MRArrow findReactionArrow(MDocument doc) {
        RxnMolecule reaction = findReaction(doc);
        return reaction == null ? null : reaction.getItsArrow();
    }

    private static RxnMolecule findReaction(MDocument doc) {
        MoleculeGraph mg = doc.getMainMoleculeGraph();
        RxnMolecule reaction = RxnMolecule.getReaction(mg);
        return reaction;
    }

    /**
     * Returns the main chemical structure of this document.
     *
     * @return A <CODE>MChemicalStruct</CODE> object.
     */
    public MChemicalStruct getMChemicalStruct()
    {
        return mainMChemicalStruct;
    }

    /**
     * Clones the temporary objects of the given document into this document.
     *
     * @param doc	    The document object where the objects are retrieved.
     */
    protected void cloneTemporraryObjects(MDocument doc)
    {
        if (doc.temporaryObjects != null) {
            for (Map.Entry<String, MDocumentCloneable> entry : doc.temporaryObjects.entrySet()) {
                // Each temporary object is stored before updateReferences runs, so it can find
                // itself in this document.
                MDocumentCloneable clonedObject = entry.getValue().clone();
                storeTemporayObject(entry.getKey(), clonedObject);
                clonedObject.updateReferences(doc, this);
            }
        }
    }

    /**
     * Fixes all clones in the object.
     *
     * @param objarr	    The object where the clones will be placed.
     * @param objarr0	    The object where the objects are retrieved.
     */
    private void fixGraphicObjects(MObject objarr[],
                                   MObject objarr0[])
    {
	for (int i = 0; i < objarr.length; i++)
        {
	    // fixRectanglePointClones runs on every pass over all objects, not only on rectangles.
	    objarr0[i].fixClonedPoints(objarr0, objarr, i);
            MRectangle.fixRectanglePointClones(objarr0, objarr);
        }
    }

    public void cloneSets(MDocument doc)
    {
	if (doc == null)
	    return;

        // Arrays are copied element by element; fonts are shared between documents, not cloned.
        byte ascf[] = doc.atomSetColorMode;
	if (ascf != null)
	    System.arraycopy(ascf, 0,
			     atomSetColorMode = new byte[ascf.length], 0, ascf.length);

        int asc[] = doc.atomSetRGBs;
	if (asc != null)
	    System.arraycopy(asc, 0, atomSetRGBs = new int[asc.length], 0, asc.length);

	// Cached Color objects are dropped and rebuilt on demand from the copied RGBs.
	atomSetColors = null;

        MFont af[] = doc.atomSetFonts;
	if (af != null)
	    System.arraycopy(af, 0, atomSetFonts = new MFont[af.length], 0, af.length);

        byte bscf[] = doc.bondSetColorMode;
	if (bscf != null)
	    System.arraycopy(bscf, 0,
			     bondSetColorMode = new byte[bscf.length], 0, bscf.length);

        int bsc[] = doc.bondSetRGBs;
	if (bsc != null)
	    System.arraycopy(bsc, 0, bondSetRGBs = new int[bsc.length], 0, bsc.length);

	bondSetColors = null;

        double bt[] = doc.bondSetThickness;
	if (bt != null)
	    System.arraycopy(bt, 0,
			     bondSetThickness = new double[bt.length], 0, bt.length);

        byte elscm[] = doc.extraLabelSetColorMode;
	if (elscm != null)
	    System.arraycopy(elscm, 0, extraLabelSetColorMode = new byte[elscm.length], 0, elscm.length);

        long elsrgbs[] = doc.extraLabelSetRGBs;
	if (elsrgbs != null)
	    System.arraycopy(elsrgbs, 0, extraLabelSetRGBs = new long[elsrgbs.length], 0, elsrgbs.length);

        MFont elsf[] = doc.extraLabelSetFonts;
	if (elsf != null)
	    System.arraycopy(elsf, 0, extraLabelSetFonts = new MFont[elsf.length], 0, elsf.length);
    }

    @Deprecated
    public static MDocument parseMRV(String sval) throws IOException
    {
	StructureImporterIface importer = (StructureImporterIface) MarvinModule.load("beldetia.formats.StructureImporterUtil");
	return importer.parseMRV(sval);
    }

    /**
     * Returns a copy of the document.
     * 
     * @see #MDocument(MDocument doc)
     */
    public MDocument cloneDocument()
    {
	return new MDocument(this);
    }

    /**
     * Returns the clone of the main molecule of this document.
     *
     * @return The cloned molecule.
     */
    public final Molecule cloneMainMolecule()
    {
	return (Molecule) cloneMainMoleculeGraph();
    }

    public final MoleculeGraph cloneMainMoleculeGraph()
    {
	MDocument doc = cloneDocument();
	return doc.getMainMoleculeGraph();
    }

    public final Object clone()
    {
	return cloneDocument();
    }

    /**
     * Removes the specified atom from the chemical structures of this document, from the molecules contained in the molecule movies and removes its electron containers.
     *
     * @param node	The atom to remove.
     */
    public void removeAtomFromGraphs(MolAtom node)
    {
	for (int i = 0; i < getObjectCount(); i++)
	{
	    MObject o = getObject(i);
	    if (o instanceof MChemicalStruct)
	    {
		MChemicalStruct mcs = (MChemicalStruct) o;
		mcs.getMoleculeGraph().removeAtom(node);
	    }
	    else if (o instanceof MMoleculeMovie)
	    {
		MMoleculeMovie mmm = (MMoleculeMovie) o;
		for (int j = 0; j < mmm.getMoleculeCount(); j++)
		    mmm.getMolecule(j).removeAtom(node);
	    }
	}
	removeElectronsOf(node);
    }

    /**
     * Sets the selection state for all objects in the document.
     *
     * @param s		The selection state to set.
     */
    public void selectAllObjects(boolean s)
    {
	for (int i = 0; i < getObjectCount(); i++)
	    getObject(i).setSelected(s);
    }

    public void selectAllConnectedObjects(boolean s)
    {
        List<MObject> list = getAllObjects();
        // Includes extra objects of the main graph, unlike selectAllObjects.
        for (int i = list.size() - 1; i >= 0; i--)
            list.get(i).setSelected(s);
    }

    /**
     * Returns the object in the document that is responsible for atom selection.
     * 
     * @return The object which serves as the container for selected atoms.
     */
    public MObject getObjectContainingSelection()
    {
	return objectContainingSelection;
    }

    /**
     * Sets the object in the document that handles molecule atom selections.
     *
     * @param o			The object to handle atom selections.
     *
     * @see #getObjectContainingSelection()
     */
    public void setObjectContainingSelection(MObject o)
    {
	for (int i = 0; i < getObjectCount(); i++)
	{
	    MObject oo = getObject(i);
	    // Passing null leaves object selection flags untouched and clears only the contents of
	    // every object.
	    if (o != null)
		oo.setSelected(false);
	    if (oo != o)
		oo.unselectContents();
	}
	objectContainingSelection = o;
    }

    /**
     * Checks whether the given object is highlighted.
     * 
     * @param o	The object to check for highlighting.
     * 
     * @return <code>true</code> if the object is highlighted, <code>false</code> otherwise.
     */
    public boolean isHighlighted(MObject o)
    {
	List<MObject> v = highlightedObjects;
	return v != null && v.contains(o);
    }

    /**
     * Adds an object to the highlighted objects.
     * 
     * @param o	The object to be highlighted.
     */
    public void highlight(MObject o)
    {
	List<MObject> v =  highlightedObjects;
	if (v == null)
	    v = highlightedObjects = new ArrayList<>();
	if (!v.contains(o))
	    v.add(o);
    }

    /**
     * Removes an object from the highlighted objects.
     * 
     * @param o	The object to be removed from the highlighted list.
     */
    public void unhighlight(MObject o)
    {
	List<MObject> v =  highlightedObjects;
	if (v != null)
	{
	    int i = v.indexOf(o);
	    if (i >= 0)
		v.remove(i);
	    // The list is dropped once empty, so a null list means no highlights.
	    if (v.size() == 0)
		highlightedObjects = null;
	}
    }

    /**
     * Clears the list of highlighted objects.
     */
    public void unhighlightAll()
    {
	highlightedObjects = null;
    }

    /**
     * Returns the object being dragged in the document.
     * @return The dragged object.
     */
    public MObject getDraggedObject()
    {
        return draggedObject;
    }

    /**
     * Sets the dragged object of the document.
     * @param o The object that is being dragged.
     */
    public void setDraggedObject(MObject o)
    {
        draggedObject = o;
    }

    /**
     * Returns the object specified to have the keyboard focus.
     *
     * @return	The object on focus.
     */
    public MObject getFocus()
    {
        return focusedObject;
    }

    /**
     * Sets an object as the keyboard focus on the document.
     *
     * @param o The object to be focused. 
     */
    public void setFocus(MObject o)
    {
        focusedObject = o;
    }

    /**
     * Returns the main molecule of this document as a molecule graph object.
     *
     * @return The main molecule graph.
     */
    public MoleculeGraph getMainMoleculeGraph()
    {
	return mainMChemicalStruct == null ? null : mainMChemicalStruct.getMoleculeGraph();
    }

    /**
     * Sets the main molecule of the document as the given one.
     *
     * @param m		The molecule graph to use as a main molecule.
     * @throws IllegalArgumentException If the given molecule graph has a parent ({@link MoleculeGraph#parentGraph} has a value). 
     */
    public void setMainMoleculeGraph(MoleculeGraph m)
    {
	if (m.parentGraph != null)
	    throw new IllegalArgumentException("The given molecule has a parent. Set the new main molecule to the parent of the given molecule.");
	// The object slot of the old main structure is replaced in place, so the main structure keeps
	// its position in the drawing order.
	if (m != mainMChemicalStruct.getMoleculeGraph())
	{
	    int i = indexOf(mainMChemicalStruct);
	    m.setDocument(this);
	    mainMChemicalStruct = new MChemicalStruct(m);
	    objects.set(i, mainMChemicalStruct);
	}
	// Objects whose atom references no longer belong to the document are re-pointed to matching
	// clones in the new molecule when such clones exist. The loop runs backwards so that
	// removeObject(i) does not shift indexes still to be visited.
	List<MolAtom> invec = new ArrayList<>();
	for (int i = getObjectCount() - 1; i >= 0; i--)
	{
	    MObject mo = getObject(i);
	    // checkValidity fills invec with the atoms that failed; the list is cleared after each
	    // object.
	    if (!mo.checkValidity(this, invec))
	    {
		for (int j = 0; j < invec.size(); j++)
		{
		    MolAtom a = invec.get(j);
		    MolAtom aa = m.findAtomClone(a);
		    if (aa != a && aa != null)
			replaceAtomInGraphicsObjects(a, aa);
		}
		invec.clear();
		// invalid objects are only removed if the input format is known,
		// and electron flow arrows of mrv documents are kept
		if (!mo.checkValidity(this, null) && inputFormat != null &&
		    !(inputFormat.startsWith("mrv") && mo instanceof MEFlow))
		    removeObject(i);
	    }
	}
    }

    /**
     * Returns the time-dependent molecule movie if the document contains it.
     *
     * @return The molecule movie in this document.
     */
    public MMoleculeMovie getMoleculeMovie()
    {
        return mainMMoleculeMovie;
    }

    /**
     * Returns the primary (or current) molecule of the document.
     *
     * @return The main molecule selected. 
     */
    public Molecule getPrimaryMolecule()
    {
	// Assumes a main structure exists; after removeObject of the main structure this throws.
	MoleculeGraph molg = mainMChemicalStruct.getMoleculeGraph();
	if (molg.isEmpty())
	{
            MMoleculeMovie mmm = mainMMoleculeMovie;
            if (mmm != null)
                return mmm.getCurrentMolecule();
	}
	// A non-Molecule graph yields a fresh, detached empty Molecule, not the main graph.
	if (molg instanceof Molecule)
	    return (Molecule) molg;
	return new Molecule();
    }

    /**
     * Returns the molecules of the molecule movie if the main molecule is empty,
     * otherwise the main molecule.
     *
     * @return The main molecules selected. 
     */
    public Molecule[] getPrimaryMolecules()
    {
	MoleculeGraph molg = mainMChemicalStruct.getMoleculeGraph();
	if (molg.isEmpty())
	{
            MMoleculeMovie mmm = mainMMoleculeMovie;
            if (mmm != null)
                return mmm.getMolecules();
	}
	Molecule m[] = new Molecule[1];
	if (molg instanceof Molecule)
	    m[0] = (Molecule) molg;
	else
	    m[0] = new Molecule();
	return m;
    }

    /**
     * Returns all molecules of the chemical structures and molecule movies in the document.
     *
     * @return An array of all molecules.
     */
    public Molecule[] getAllMolecules()
    {
	// First pass counts and second fills, so both must use the same conditions.
	int n = 0;
	for (int i = 0; i < getObjectCount(); i++)
	{
	    MObject mo = getObject(i);
	    if (mo instanceof MChemicalStruct)
	    {
		MChemicalStruct mcs = (MChemicalStruct) mo;
		MoleculeGraph molg = mcs.getMoleculeGraph();
		if (molg instanceof Molecule)
		    n++;
	    }
	    else if (mo instanceof MMoleculeMovie)
	    {
		MMoleculeMovie mmm = (MMoleculeMovie) mo;
		n += mmm.getMoleculeCount();
	    }
	}
	Molecule mols[] = new Molecule[n];
	int k = 0;
	for (int i = 0; i < getObjectCount(); i++)
	{
	    MObject mo = getObject(i);
	    if (mo instanceof MChemicalStruct)
	    {
		MChemicalStruct mcs = (MChemicalStruct) mo;
		MoleculeGraph molg = mcs.getMoleculeGraph();
		if (molg instanceof Molecule)
		    mols[k++] = (Molecule) molg;
	    }
	    else if (mo instanceof MMoleculeMovie)
	    {
		MMoleculeMovie mmm = (MMoleculeMovie) mo;
		for (int j = 0; j < mmm.getMoleculeCount(); j++)
		{
                    Molecule m = mmm.getMolecule(j);
		    mols[k++] = m;
		}
	    }
	}
	return mols;
    }

    public Molecule[] getAllNonEmptyMolecules()
    {
	int n = 0;
	for (int i = 0; i < getObjectCount(); i++)
	{
	    MObject mo = getObject(i);
	    if (mo instanceof MChemicalStruct)
	    {
		MChemicalStruct mcs = (MChemicalStruct) mo;
		MoleculeGraph molg = mcs.getMoleculeGraph();
		if (molg instanceof Molecule && !molg.isEmpty())
		    n++;
	    }
	    else if (mo instanceof MMoleculeMovie)
	    {
		MMoleculeMovie mmm = (MMoleculeMovie) mo;
		for (int j = 0; j < mmm.getMoleculeCount(); j++)
		    if (!mmm.getMolecule(j).isEmpty())
			n++;
	    }
	}
	Molecule mols[] = new Molecule[n];
	int k = 0;
	for (int i = 0; i < getObjectCount(); i++)
	{
	    MObject mo = getObject(i);
	    if (mo instanceof MChemicalStruct)
	    {
		MChemicalStruct mcs = (MChemicalStruct) mo;
		MoleculeGraph molg = mcs.getMoleculeGraph();
		if (molg instanceof Molecule && !molg.isEmpty())
		    mols[k++] = (Molecule) molg;
	    }
	    else if (mo instanceof MMoleculeMovie)
	    {
		MMoleculeMovie mmm = (MMoleculeMovie) mo;
		for (int j = 0; j < mmm.getMoleculeCount(); j++)
                {
		    Molecule m = mmm.getMolecule(j);
		    if (!m.isEmpty())
			mols[k++] = m;
                }
	    }
	}
	return mols;
    }
    
    /**
     * Attaches the <code>clonedStruct</code> to this document and makes it the main structure
     * if the original was the main structure of <code>doc</code>.
     * @param originalStruct The original object struct
     * @param clonedStruct The cloned object struct
     * @param doc The document of the structs
     */
    private void setMChemicalStruct(MChemicalStruct originalStruct,                                     
	                                MChemicalStruct clonedStruct,
                                        MDocument doc) {
        // The molecule is re-attached only if it belonged to the source document; molecules owned
        // elsewhere keep their owner.
        if (originalStruct.getMoleculeGraph().getDocument() == doc) {
           clonedStruct.getMoleculeGraph().setDocument(this);
        }
        if (originalStruct == doc.mainMChemicalStruct) {
            mainMChemicalStruct = clonedStruct;
        }
    }

    /**
     * Attaches the molecules of <code>clonedMovie</code> to this document and makes it the main molecule movie
     * if the original was the main movie of <code>doc</code>.
     * @param originalMovie The original movie
     * @param clonedMovie The cloned movie
     * @param doc The document of the movies
     */
    private void setMMoleculeMovie(MMoleculeMovie originalMovie,
                                   MMoleculeMovie clonedMovie,
                                   MDocument doc) {
      for(int j=0; j < originalMovie.getMoleculeCount(); j++) {
        if (originalMovie.getMolecule(j).getDocument() == doc) {
          clonedMovie.getMolecule(j).setDocument(this);
        }
        if (originalMovie == doc.mainMMoleculeMovie) {
           mainMMoleculeMovie = clonedMovie;
        }
      }
    }

    /**
     * Sets the molecule movie of this document.
     *
     * @param mmm	The molecule movie to set.
     */
    public void setMoleculeMovie(MMoleculeMovie mmm)
    {
	int i = indexOf(mainMMoleculeMovie);
	mainMMoleculeMovie = mmm;
	if (mmm != null)
	{
	    for (int j = 0; j < mmm.getMoleculeCount(); j++)
		mmm.getMolecule(j).setDocument(this);
	    if (i >= 0) 
		setObject(mainMMoleculeMovie, i);
	    else
		addObject(mainMMoleculeMovie);
	}
	else if (i >= 0)
	    removeObject(i);
	// Same repair as in setMainMoleculeGraph, but clones are searched in the movie frames, and the
	// first frame holding a clone wins. With a null movie nothing is remapped and invalid objects
	// are simply removed.
	List<MolAtom> invec = new ArrayList<>();
	for (int j = getObjectCount() - 1; j >= 0; j--)
	{
	    MObject mo = getObject(j);
	    if (!mo.checkValidity(this, invec))
	    {
		if (mmm != null)
		{
		    for (int k = 0; k < invec.size(); k++)
		    {
			MolAtom a = invec.get(k);
			MolAtom aa = null;
			int n = mmm.getMoleculeCount();
			for (int l = 0; l < n && aa == null; l++)
			    aa = mmm.getMolecule(l).findAtomClone(a);
			if (aa != a && aa != null)
			    replaceAtomInGraphicsObjects(a, aa);
		    }
		}
		invec.clear();
		if (!mo.checkValidity(this, null))
		    removeObject(j);
	    }
	}
    }

    /**
     * Returns the (zero-based) index of the object in the document (if the index of the object is less than the number of objects in the objects list)
     * or in the {@link #mainMChemicalStruct} list (if the MChemicalStruct is an {@link MObjectContainer}). In case of the second case the index returned will be increased by the number of objects in the objects list.
     *
     * @param o	        The object to check.
     *
     * @return Index of <CODE>o</CODE> in the document.
     */
    public int indexOf(MObject o)
    {
	// Indexes past objects.size() refer to extra objects of the main molecule graph. Example: with
	// 3 listed objects, the extra object at position 1 gets index 4. Only a listed object may be
	// passed to removeObject(int) or getObject.
	int index = objects.indexOf(o);
        if (index == -1) {
          if (getMainMoleculeGraph() instanceof MObjectContainer) {
            List<MObject> list = ((MObjectContainer)getMainMoleculeGraph()).getAllObjects();
            index = list.indexOf(o);
          }
          if (index != -1) index = index + objects.size();
        }
        return index;
    }

    /**
     * Moves an object to a specified place in the objects list of the document.
     *
     * @param o	        The object to move.
     * @param i		The new position of the object.
     */
    public void moveObject(MObject o, int i)
    {
	objects.remove(o);
	objects.add(i, o);
    }

    /**
     * Moves the main molecule of the document to the front (end) of the objects list.
     */
    public void moveMainMoleculeGraphToFront()
    {
        int i = objects.indexOf(mainMChemicalStruct);
        // Already last, or absent: nothing moves. The end of the list is drawn on top.
        if (i >= 0 && i < objects.size() - 1) {
            objects.remove(i);
            objects.add(mainMChemicalStruct);
        }
    }

    /**
     * Moves the molecule movie of the document to the front (end) of the objects list.
     */
    public void moveMoleculeMovieToFront()
    {
        MMoleculeMovie mmm = mainMMoleculeMovie;
        if (mmm != null) {
            int i = objects.indexOf(mmm);
            if (i >= 0 && i < objects.size() - 1) {
                objects.remove(i);
                objects.add(mmm);
            }
        }
    }

    /** 
     * Checks if this document contains a specified object.
     *
     * @param o	        The object to check.
     *
     * @return <CODE>true</CODE> if the document contains the object 
     */
    public boolean contains(MObject o)
    {
        return objects.contains(o);
    }

    /**
     * Checks whether an MDocument is a subset of another.
     * <p>
     * Objects not found directly are checked, if they are chemical structures,
     * against the molecules of the chemical structures of this document.</p>
     *
     * @param doc	The document to check.
     *
     * @return <CODE>true</CODE> if <CODE>doc</CODE> is a subset of the target document.
     *
     * @see #contains(beldetia.struc.MObject)
     */
    public boolean contains(MDocument doc)
    {
	for (int i = 0; i < doc.getObjectCount(); i++)
        {
	    MObject oo = doc.getObject(i);
	    boolean contains = contains(oo);
	    if (!contains && oo instanceof MChemicalStruct)
            {
		MoleculeGraph mm =
		    ((MChemicalStruct) oo).getMoleculeGraph();
		// A structure not found directly may still match if some structure here contains its
		// molecule graph.
		for (int j = 0; j < getObjectCount() && !contains; j++)
                {
		    MObject o = getObject(j);
		    if (o instanceof MChemicalStruct)
                    {
			MoleculeGraph m = ((MChemicalStruct) o).getMoleculeGraph();
			contains = m.contains(mm);
		    }
		}
	    }
	    if (!contains)
		return false;
	}
	return true;
    }

    /**
     * Checks if the document contains exactly one non-empty object and it is of the
     * specified type. Empty objects are not considered.
     *
     * @param cl	        Object type to check
     *
     * @return true if the document contains only the specified type
     */
    public boolean containsOnlyOne(Class cl)
    {
	int n = 0;
	for (int i = 0; i < getObjectCount(); i++)
        {
	    MObject o = getObject(i);
	    if (!o.isEmpty())
	    {
		// Any non-empty object of another type fails at once; empty objects are ignored.
		if (!cl.isInstance(o))
		    return false;
		n++;
	    }
	}
	return n == 1;
    }

    /**
     * Adds a chemical structure object to the objects list of this document, or substitutes the previous one as the main molecule if the given object is a MChemicalStruct, or adds the MMoleculeMovie object to the end of the objects list, or substitutes the previous movie as the main molecule.
     * Extra objects are not added, if they are already contained in the {@link #mainMChemicalStruct} list.
     *
     * @param o		The object to add to the document.
     *
     * @see #isExtraObject(beldetia.struc.MObject)
     */
    public void addObject(MObject o)
    {
	// Objects already owned by the main molecule graph as extra objects are not listed a second
	// time.
	if (!isExtraObject(o))
	{
	    // There is only one main structure. A new one takes the old one's slot, detaches the old
	    // molecule from this document, and removes the movie, since a document holds either a
	    // structure or a movie as its main content.
	    if (o instanceof MChemicalStruct && mainMChemicalStruct != o)
	    {
		int index;
		if (mainMChemicalStruct != null)
		{
		    mainMChemicalStruct.getMoleculeGraph().setDocument(null);
		    index = indexOf(mainMChemicalStruct);
		    objects.set(index, o);
		}
		else
		    objects.add(o);
		// The index is looked up after the set above, so it reflects the list after the
		// replacement.
		if (mainMMoleculeMovie != null)
		{
		    index = indexOf(mainMMoleculeMovie);
		    removeObject(index);
		}
		mainMChemicalStruct = (MChemicalStruct) o;
		mainMChemicalStruct.getMoleculeGraph().setDocument(this);
	    }
	    else if (o instanceof MMoleculeMovie &&
		mainMMoleculeMovie != o)
	    {
		int index;
		// A non-empty main structure is swapped for an empty graph, so that getPrimaryMolecule
		// falls through to the movie's current frame.
		if (mainMChemicalStruct != null &&
		    !mainMChemicalStruct.isEmpty())
		{
		    index = indexOf(mainMChemicalStruct);
		    MChemicalStruct struct =
			new MChemicalStruct(new MoleculeGraph());
		    objects.set(index, struct);
		    mainMChemicalStruct = struct;
		}
		if (mainMMoleculeMovie != null)
		{
		    for (int i = 0; i < mainMMoleculeMovie.getMoleculeCount(); i++)
			mainMMoleculeMovie.getMolecule(i).setDocument(null);
		    index = indexOf(mainMMoleculeMovie);
		    objects.set(index, o);
		}
		else
		    objects.add(o);
		mainMMoleculeMovie = (MMoleculeMovie) o;
		for (int i = 0; i < mainMMoleculeMovie.getMoleculeCount(); i++)
		    mainMMoleculeMovie.getMolecule(i).setDocument(this);
	    }
	    else if (!objects.contains(o))
		objects.add(o);
	    o.addNotify(this);
	}
    }

    /**
     * Checks whether an object is an extra object: not in the objects list, but contained in the object list of the main molecule graph.
     *
     * @param o		Object to check.
     * @return  True if the object is an extra object of the document.
     */
    public boolean isExtraObject(MObject o)
    {
	// An extra object is one that indexOf finds only in the main molecule graph's object list.
	return objects.indexOf(o) == -1 && indexOf(o) != -1;
    }

    /**
     * Removes an object from the list of objects in the document. It also tries to remove it or its ascendants from extra objects list of the {@link #mainMChemicalStruct} if exists.
     *
     * @param o		The object to remove.
     *
     * @see #mainMChemicalStruct
     */
    public void removeObject(MObject o)
    {
	int i = objects.indexOf(o);
	if (i >= 0)
	    removeObject(i);
        else if (isExtraObject(o)) // Extra object from MObjectContainer
        {
            if (getMainMoleculeGraph() instanceof MObjectContainer)
            {
                ((MObjectContainer)getMainMoleculeGraph()).removeObject(o);
            }
        }
        else { // The object is not an extra object on the sgroup level
            List<MObject> list = getAllObjects();
            // Walks the combined list backwards. A parent left empty is removed by this same index
            // j. The index is only valid in the main list when j is below getObjectCount().
            for (int j = list.size() - 1; j >= 0; j--) {
                MObject oo = list.get(j);
                if (o.isChildOf(oo)) { // In case of object on Sgroup level
                    oo.removeChild(o);
                    if (oo.isEmpty())
                        removeObject(j);
                }
            }
        }
    }

    /**
     * Removes a specified object from the document.
     *
     * @param i		Index of the object to remove.
     *
     * @see #getObjectCount()
     */
    public void removeObject(int i)
    {
	// When the main structure or movie is removed, its molecules are detached from this document
	// first, then the field is cleared. Later code must allow mainMChemicalStruct to be null.
	MObject o = getObject(i);
	if (o == mainMChemicalStruct)
        {
	    mainMChemicalStruct.getMoleculeGraph().setDocument(null);
	    mainMChemicalStruct = null;
	}
	else if (o == mainMMoleculeMovie)
        {
	    for (int j = 0; j < mainMMoleculeMovie.getMoleculeCount(); j++)
		mainMMoleculeMovie.getMolecule(j).setDocument(null);
	    mainMMoleculeMovie = null;
	}
	o.removeNotify(this);
	objects.remove(i);
	// A removed object must not stay highlighted or focused, since those fields would otherwise
	// keep it reachable.
	unhighlight(o);
	if (o == focusedObject)
            focusedObject = null;
    }

    /**
     * Returns the number of objects in the objects list of this document.
     * @return The number of objects in this document
     */
    public int getObjectCount()
    {
	return objects.size();
    }

    /**
     * Get the number of the connected objects including extra objects on sgroup level too
     * @return the connected objects number
     */
    public int getConnectedObjectCount() {
      int containedObjectCount = 0;
      if (mainMChemicalStruct != null) {
        if (getMainMoleculeGraph() instanceof MObjectContainer) {
            containedObjectCount = ((MObjectContainer) getMainMoleculeGraph()).getObjectCount();
        }
      }
      return objects.size() + containedObjectCount;
    }

    /**
     * Returns the object specified by an index.
     *
     * @param i		Index of the object to get.
     *
     * @return  The object with index <CODE>i</CODE>.
     */
    public MObject getObject(int i)
    {
	return objects.get(i);
    }

    /**
     * Get the connected object. The extra object list of the mainMChemicalStruct (MObjectContainer) is also included
     * @param i the index of the object
     * @return the object at the given index
     */
    public MObject getConnectedObject(int i) {
        List<MObject> list = getAllObjects();
        return list.get(i);
    }

    public List<MObject> getAllObjects()
    {
        List<MObject> graphObjects = getAllGraphObjects();
        //objects must be unique in a HashSet
        Set<MObject> set =
            new LinkedHashSet<>(objects.size() + graphObjects.size());
        // The LinkedHashSet keeps list order first, then graph objects, with an object present in
        // both listed once.
        set.addAll(objects);
        set.addAll(graphObjects);
        return new ArrayList<>(set);
    }

    private List<MObject> getAllGraphObjects() 
    {
        List<MObject> list = Collections.emptyList();
        MoleculeGraph mainMoleculeGraph = getMainMoleculeGraph();
        if (mainMoleculeGraph instanceof MObjectContainer)
            list = ((MObjectContainer)
                    mainMoleculeGraph).getAllObjects();
        return list;
    }

    /**
     * Sets the specified object in document at the specified index.
     * This method also sets notifications about the objects being removed and added accordingly.
     *
     * @param o		The object to set.
     * @param i		Index of destination.
     */
    public void setObject(MObject o, int i)
    {
	MObject old = getObject(i);
	if (old != o)
        {
	    if (old != null)
            {
		old.removeNotify(this);
		unhighlight(old);
	    }
	    // addObject handles main structure and movie replacement itself. Other objects are
	    // appended and then moved into slot i, replacing old. This keeps the list size unchanged.
	    addObject(o);
	    if (!(o instanceof MMoleculeMovie) && !(o instanceof MChemicalStruct))
            {
		objects.remove(o);
		objects.set(i, o);
	    }
	    o.addNotify(this);
	}
    }

    /**
     * Removes a specified atom from all chemical structural objects connected to this document, with the default cleanup flags. See {@link #removeAtom(MolAtom, int)}.
     *
     * @param a		The atom to remove.
     *
     * @see beldetia.struc.MoleculeGraph#removeAtom(beldetia.struc.MolAtom)
     */
    public void removeAtom(MolAtom a) {
	removeAtom(a, -161);
    }

    /**
     * Removes a specified atom from all chemical structural objects connected to this document.
     *
     * @param a		        The atom to remove.
     * @param cleanupFlags     	Bitmask for simplification. See {@link ExportPos}
     *          
     * @see beldetia.struc.MoleculeGraph#removeAtom(beldetia.struc.MolAtom)
     */
    public void removeAtom(MolAtom a, int cleanupFlags)
    {
	// Runs backwards because removeObject(i) may shrink the list. The size check guards indexes
	// left behind by removals made during an earlier pass.
	for (int i = getObjectCount() - 1; i >= 0; i--)
        {
            if (i < getObjectCount()) {
                MObject o = getObject(i);
                if (o instanceof MChemicalStruct)
                {
                    MoleculeGraph m = ((MChemicalStruct) o).getMoleculeGraph();
                    m.removeAtom(a, cleanupFlags);
                }
                else if ((cleanupFlags & 4) != 0 &&
                         o.containsAtom(a))
                {
                    removeObject(i);
                }
            }
            removeElectronsOf(a);
	}
    }

    /**
     * Returns whether or not this document is being serialized. 
     *
     * @return True if the document is being serialized.
     */
    boolean isBeingSerialized()
    {
	return serializing;
    }

    /**
     * Resets the current document. Removes all objects, but keeps the main chemical structure with all of its atoms removed. 
     * <p>Note: property data is not deleted.</p>
     */
    public void clear()
    {
	objectContainingSelection = null;
	for (int i = 0; i < getObjectCount(); i++)
	    getObject(i).removeNotify(this);
	objects.clear();
        if (temporaryObjects != null) {
            temporaryObjects.clear();
        }
	// The main structure object itself survives clear(); only its atoms, extra objects, sets and
	// highlights go. This keeps mainMChemicalStruct non-null for methods that dereference it.
	objects.add(mainMChemicalStruct);
	mainMChemicalStruct.addNotify(this);
	mainMChemicalStruct.getMoleculeGraph().removeAll();
	if (getMainMoleculeGraph() instanceof MObjectContainer)
	{
            ((MObjectContainer)getMainMoleculeGraph()).clearObjects();
	}
	clearSets();
	unhighlightAll();
    }

    /**
     * Clears all sets and resets their counts.
     */
    public void clearSets()
    {
	atomSetColorMode = null;
	bondSetColorMode = null;
	atomSetRGBs = null;
	bondSetRGBs = null;
	atomSetColors = null;
	bondSetColors = null;
	atomSetFonts = null;
	bondSetThickness = null;

	extraLabelSetColorMode = null;
	extraLabelSetFonts = null;
	extraLabelSetRGBs = null;

    }

    /**
     * Empty means: only the main structure, with no atoms, no selection holder, no extra objects,
     * and no NoStructure marker in the document.
     */
    public boolean isEmpty()
    {
	MoleculeGraph molg = getMainMoleculeGraph();
	return getObjectCount() == 1 && molg.isEmpty() &&
	    objectContainingSelection == null
            && (getConnectedObjectCount() == 1)
            && NoStructure.hasNoStructureInDocument(this) == false;
    }

    /**
     * A simple molecule has a single chemical structure object and no set data at all.
     */
    public boolean isSimpleMolecule()
    {
	return getObjectCount() == 1 &&
	    getObject(0) instanceof MChemicalStruct &&
	    atomSetColorMode == null && bondSetColorMode == null &&
	    atomSetRGBs == null && bondSetRGBs == null &&
	    atomSetColors == null && bondSetColors == null &&
	    atomSetFonts == null && bondSetThickness == null &&
	    extraLabelSetColorMode == null && extraLabelSetFonts == null &&
	    extraLabelSetRGBs == null;
    }

    public void simplifyMolecule()
    {
	int n = getObjectCount();
	for (int i = 0; i < n; i++)
	{
	    MObject o = getObject(i);
	    if (o == mainMChemicalStruct)
	    {
		MoleculeGraph mg = mainMChemicalStruct.getMoleculeGraph();
		if (mg instanceof Molecule)
                {
		    @SuppressWarnings("unused")
                    Molecule m = ((Molecule) mg).getMostSimplifiedMolecule();
		}
	    }
	}
    }

    /**
     * Applies a geometric transformation on all objects in this document.
     *
     * @param t		Transformation to apply.
     * @see #transform(CTransform3D, int, CTransform3D)
     */
    public void transform(CTransform3D t)
    {
	transform(t, 0, null);
    }

    /**
     * Applies a geometric transformation on all objects in this document.
     *
     * @param t		        Transformation to apply.
     * @param opts          Options passed to <CODE>transform(...)</CODE> for every object.
     *
     * @see #transform(CTransform3D, int, CTransform3D)
     */
    public void transform(CTransform3D t, int opts)
    {
	transform(t, opts, null);
    }

    /**
     * Applies a geometric transformation on all objects in this document.
     *
     * @param t		Transformation to apply.
     * @param opts	Options passed to <CODE>transform(...)</CODE> for every object.
     * @param trot	Transformation on rotations.
     *
     * @see beldetia.struc.MTransformable
     * @see beldetia.struc.MolAtom
     * @see beldetia.struc.Molecule
     * @see beldetia.struc.RxnMolecule
     */
    public void transform(CTransform3D t, int opts, CTransform3D trot)
    {
	for (int i = 0; i < getObjectCount(); i++)
	    getObject(i).transform(t, opts, trot);
        // NoStructure markers do not take part in the object list, so they are transformed
        // separately, with t only.
        for (NoStructure structure : NoStructure.getAllFromDocument(this)) {
            structure.transform(t);
        }
    }

    /**
     * Text boxes get their own transformation, for example to keep text unscaled while the
     * structure is scaled. All other objects use t.
     */
    public void transform(CTransform3D t, CTransform3D textBoxT, int opts, CTransform3D trot)
    {
        for (int i = 0; i < getObjectCount(); i++) {
            MObject object = getObject(i);
            if (object instanceof MTextBox) {
                object.transform(textBoxT, opts, trot);
            } else {
                object.transform(t, opts, trot);
            }
        }
        for (NoStructure structure : NoStructure.getAllFromDocument(this)) {
            structure.transform(t);
        }
    }
    
    /**
     * Returns the center of all objects.
     *
     * @return The center coordinates of the document.
     */
    public DPoint3 calcCenter()
    {
	return calcCenter(null);
    }

    /**
     * Returns the center of all objects after applying a transformation on them.
     *
     * @param t		    Transformation to apply.
     *
     * @return The center coordinates of the document.
     *
     * @see #transform(CTransform3D)
     */
    public DPoint3 calcCenter(CTransform3D t)
    {
	double x = 0.0, y = 0.0, z = 0.0;
	int n = 0;
	DPoint3 q = new DPoint3(0, 0, 0);
	for (int i = 0; i < getObjectCount(); i++)
        {
	    MObject o = getObject(i);
	    // Empty chemical structures are skipped so that an empty main molecule does not pull the
	    // center toward its own center. With no objects counted the origin is returned.
	    if (o instanceof MChemicalStruct &&
		((MChemicalStruct) o).getMoleculeGraph().isEmpty())
	    {
		continue;
	    }
	    o.calcCenter(q, t);
	    x += q.x;
	    y += q.y;
	    z += q.z;
	    n++;
	}
	// This is the unweighted mean of the object centers. Example: centers (0,0,0) and (4,2,0) give
	// (2,1,0), however many atoms each object has.
	return n != 0 ? new DPoint3(x / n, y / n, z / n) :
	    new DPoint3(0, 0, 0);
    }

    /**
     * Returns the input file position where the document begins. Obsolete.
     */
    public long getStartPosition()
    {
	return fileStartPosition;
    }

    /**
     * Sets the input file position where the document begins. Obsolete.
     *
     * @param off	Offset of the document start.
     */
    public void setStartPosition(long off)
    {
	fileStartPosition = off;
    }

    /**
     * Returns the input file position where the document ends. Obsolete.
     */
    public long getEndPosition()
    {
	return fileEndPosition;
    }

    /**
     * Sets the input file position where the document ends. Obsolete.
     *
     * @param off	Offset of the document end.
     */
    public void setEndPosition(long off)
    {
	fileEndPosition = off;
    }

    /**
     * Returns the file format of this document that it was originally imported from. 
     *
     * @return The file format string.
     */
    public final String getInputFormat()
    {
	String f = inputFormat;
	// A format set on the document takes precedence over the one recorded on the primary molecule.
	return f != null ? f : getPrimaryMolecule().getInputFormat();
    }

    /**
     * Sets the file format of this document that it was originally imported from. 
     *
     * @param format	The file format string.
     */
    public void setInputFormat(String format)
    {
        inputFormat = format;
    }

    /**
     * Exports this document into a specified file format.
     *
     * @param fmt	The output format.
     * @return The output string.
     * @exception IOException	If an error occurred
     * @exception IllegalArgumentException	If an error occurred creating an exporter
     * @see StructureExporterIface
     */
    @Deprecated
    public final String exportToFormat(String fmt) throws IOException
    {
	StructureExporterIface exporter = (StructureExporterIface) MarvinModule.load("beldetia.formats.StructureExporterUtil");
	return exporter.exportToFormat(this, fmt);
    }

    /**
     * Exports this document into a specified file format returned in an array.
     *
     * @param fmt	The output format.
     * @return Byte array containing the encoded document
     * @exception IOException	If an error occurred
     * @exception IllegalArgumentException	If an error occurred creating an exporter
     * @see StructureExporterIface
     */
    @Deprecated
    public final byte[] exportToBinFormat(String fmt) throws IOException
    {
        StructureExporterIface exporter = (StructureExporterIface) MarvinModule.load("beldetia.formats.StructureExporterUtil");
        return exporter.exportToBinFormat(this, fmt);
    }

    /**
     * Represents this document as an object (usually a String) according to a specified file format.
     *
     * @param fmt	The output format.
     * @return The output object.
     * @exception IOException	If an error occurred
     * @exception IllegalArgumentException	If an error occurred creating an exporter
     * @see StructureExporterIface#exportToObject(MDocument, String)
     */
    @Deprecated
    public Object exportToObject(String fmt) throws IOException
    {
	StructureExporterIface exporter = (StructureExporterIface) MarvinModule.load("beldetia.formats.StructureExporterUtil");
	return exporter.exportToObject(this, fmt);
    }

    /**
     * Returns the property of this document.
     *
     * @return An MProp object of the document.
     */
    public MProp getMProp()
    {
	return property;
    }

    /**
     * Returns the property container of this document.
     *
     * @return A container object.
     */
    public MPropertyContainer properties()
    {
	return propertyContainer;
    }

    /**
     * Returns the font of the atom set specified.
     *
     * @param seq	Index of the atom set.
     * @return The atom set's font object or <CODE>null</CODE> if the set is undefined.
     *
     * @see MDocument#setAtomSetFont(int, MFont)
     */
    public MFont getAtomSetFont(int seq)
    {
        MFont f;
	if (atomSetFonts != null && seq >= 0 && seq < atomSetFonts.length)
	{
	    f = atomSetFonts[seq];
	}
	else
        {
	    f = null;
	}
	return f;
    }

    /**
     * Sets a font on the atom set specified.
     *
     * @param seq	Index of the atom set.
     * @param font	The font object to define the font.
     *
     * @see #getAtomSetFont(int)
     */
    public void setAtomSetFont(int seq, MFont font)
    {
	if (atomSetFonts == null)
	{
	    // Set arrays are created lazily with 64 slots. An index outside the array is ignored
	    // silently.
	    atomSetFonts = new MFont[64];
	}
	if (0 <= seq && seq < atomSetFonts.length)
	{
	    atomSetFonts[seq] = font;
	}
    }

    /**
     * Gets the color mode of an atom set by its index.
     *
     * @param seq The indexed atom set.
     * @return The color mode of the atom set specified by <CODE>seq</CODE>.
     *
     * @see #SETCOLOR_COLORLESS
     * @see #SETCOLOR_DEFAULT
     * @see #SETCOLOR_SPECIFIED
     */
    public int getAtomSetColorMode(int seq)
    {
	// Without bounds checking, seq must lie within the array once one exists. With no array, every
	// set reads as SETCOLOR_DEFAULT.
	return atomSetColorMode != null ? atomSetColorMode[seq] : SETCOLOR_DEFAULT;
    }

    /**
     * Sets the color mode of an atom set by its index.
     *
     * @param seq	The indexed atom set.
     * @param m		The color mode to set.
     *
     * @see #SETCOLOR_COLORLESS
     * @see #SETCOLOR_DEFAULT
     * @see #SETCOLOR_SPECIFIED
     */
    public void setAtomSetColorMode(int seq, int m)
    {
	if (atomSetColorMode == null)
	{
	    // Set 0 starts as colorless, and the other slots start at 0, which is SETCOLOR_DEFAULT.
	    atomSetColorMode = new byte[64];
	    atomSetColorMode[0] = SETCOLOR_COLORLESS;
	}
	if (0 <= seq && seq < atomSetColorMode.length)
	{
	    atomSetColorMode[seq] = (byte) m;
	    if (atomSetRGBs == null)
	    {
		// The RGB array is created to match the mode array, with -1 in every slot meaning no
		// color.
		atomSetRGBs = new int[atomSetColorMode.length];
		for (int i = 0; i < atomSetRGBs.length; i++)
		    atomSetRGBs[i] = -1;
	    }
	    else if (m >= atomSetRGBs.length)
	    {
		int asc[] = new int[m + 1];
		System.arraycopy(atomSetRGBs, 0, asc, 0, atomSetRGBs.length);
		atomSetRGBs = asc;
	    }
	}
    }

    /**
     * Checks whether atom set color modes are defined.
     *
     * @return <CODE>true</CODE> if the atom set color modes are set.
     */
    public boolean isAtomSetColorModeSet()
    {
	return atomSetColorMode != null;
    }

    public void setExtraLabelSetColorMode(int seq, int mode)
    {
	if (extraLabelSetColorMode == null)
	{
	    extraLabelSetColorMode = new byte[64];
	    extraLabelSetColorMode[0] = SETCOLOR_COLORLESS;
	}
	extraLabelSetColorMode[seq] = (byte) mode;
    }

    /**
     * Returns the number of atom sets.
     *
     * @return Number of atom sets used in this document.
     */
    public int getAtomSetSize()
    {
	// The RGB array takes precedence in the count; fonts count only when no colors were defined.
	if (atomSetRGBs != null)
	    return atomSetRGBs.length;
	if (atomSetFonts != null)
	    return atomSetFonts.length;
	return 0;
    }

    /**
     * Returns the number of extra label sets.
     *
     * @return Number of extra label sets used in this document.
     */
    public int getExtraLabelSetSize()
    {
	return extraLabelSetRGBs == null ? 0 : extraLabelSetRGBs.length;
    }

    public int getAtomSetRGB(int seq)
    {
	// The RGB is reported only for SETCOLOR_SPECIFIED sets. Default and colorless sets report -1
	// whatever is stored.
	int f = atomSetColorMode != null ? atomSetColorMode[seq] : SETCOLOR_DEFAULT;
	return f == SETCOLOR_DEFAULT || f == SETCOLOR_COLORLESS ? -1 :
	    atomSetRGBs != null ? atomSetRGBs[seq] : -1;
    }


    public long getExtraLabelSetRGBs(int seq)
    {
        long rgb;
	// Mode lookup uses the same rule as atom sets: only SETCOLOR_SPECIFIED returns the packed
	// value, otherwise -1.
	int cm = extraLabelSetColorMode != null ? extraLabelSetColorMode[seq] : SETCOLOR_DEFAULT;
        if (cm == SETCOLOR_DEFAULT || cm == SETCOLOR_COLORLESS) {
            rgb = -1;
        } else {
	    rgb = extraLabelSetRGBs != null ? extraLabelSetRGBs[seq] : -1;
        }
        return rgb;
    }


    public int getExtraLabelSetColorMode(int seq)
    {
	return extraLabelSetColorMode != null ? extraLabelSetColorMode[seq] : SETCOLOR_DEFAULT;
    }


    public MFont getExtraLabelSetFont(int seq)
    {
	return extraLabelSetFonts != null && seq >= 0 && seq < extraLabelSetFonts.length ? extraLabelSetFonts[seq] : null;
    }



    public void setExtraLabelColorsForDocument(Molecule mol)
    {
	boolean hasSpecifiedColors = false;

	// Extra label sets are built only if some atom has a positive extra label color. Otherwise
	// every atom goes back to set 0 and the color modes are dropped.
	for (int i = 0; i < mol.getAtomCount() && !hasSpecifiedColors; i++)
	{
	    MolAtom a = mol.getAtom(i);
            hasSpecifiedColors = a.getExtraLabelColor() > 0;
	}

	if (hasSpecifiedColors)
	{
	    LongVector rgbV = new LongVector();

	    for (int i = 0; i < mol.getAtomCount(); i++)
	    {
		MolAtom a = mol.getAtom(i);

		long rgb = a.getExtraLabelColor();

		if (!rgbV.contains(rgb))
		    rgbV.add(rgb);
	    }

            // Distinct colors are sorted, so set numbers follow ascending color value. Example:
            // colors {0xFF, 0, 0xFF} give set 0 for 0 (default mode) and set 1 for 0xFF.
            rgbV.sort();
            
	    // The arrays hold 64 slots, so at most 64 distinct colors fit.
	    extraLabelSetColorMode = new byte[64];
	    extraLabelSetRGBs = new long[64];
	    for (int i = 0; i < rgbV.size(); i++)
	    {
		long rgb = rgbV.get(i);

		if (rgb == 0)
		    extraLabelSetColorMode[i] = SETCOLOR_DEFAULT;
		else
		    extraLabelSetColorMode[i] = SETCOLOR_SPECIFIED;

		extraLabelSetRGBs[i] = rgb;

		for (int j = 0; j < mol.getAtomCount(); j++)
		{
		    MolAtom a = mol.getAtom(j);
		    long atomRGB = a.getExtraLabelColor();

		    if (atomRGB == rgb)
			a.setExtraLabelSetSeq(i);
		}
	    }
	}
	else
	{
	    extraLabelSetColorMode = null;

	    for (int i = 0; i < mol.getAtomCount(); i++)
	    {
		MolAtom a = mol.getAtom(i);

		a.setExtraLabelSetSeq(0);
	    }
	}
    }

    public void setAtomSetRGB(int seq, int rgb)
    {

	if (atomSetColorMode == null)
        {
	    atomSetColorMode = new byte[64];
	    atomSetColorMode[0] = SETCOLOR_COLORLESS;
	}
	if (atomSetRGBs == null)
        {
	    atomSetRGBs = new int[64];
	    for (int i = 0; i < atomSetRGBs.length; i++)
		atomSetRGBs[i] = -1;
	}
	if (0 <= seq && seq < atomSetRGBs.length)
        {
	    atomSetColorMode[seq] = SETCOLOR_SPECIFIED;
	    atomSetRGBs[seq] = rgb;
	    if (atomSetColors != null)
		atomSetColors[seq] = null;
	}
    }

    public void setExtraLabelSetRGBs(int seq, int rgb)
    {
        setExtraLabelSetRGBs(seq, rgb, 0);
    }

    public void setExtraLabelSetRGBs(int seq, int rgb1, int rgb2)
    {
	if (extraLabelSetColorMode == null)
        {
	    extraLabelSetColorMode = new byte[64];
	    extraLabelSetColorMode[0] = SETCOLOR_COLORLESS;
	}
	if (extraLabelSetRGBs == null)
        {
	    extraLabelSetRGBs = new long[64];
	    for (int i = 0; i < extraLabelSetRGBs.length; i++)
		extraLabelSetRGBs[i] = -1;
	}
	extraLabelSetColorMode[seq] = SETCOLOR_SPECIFIED;
	// Two 32-bit colors are packed into one long: rgb2 in the high half and rgb1 in the low half.
	// Example: rgb1 = 0x00FF0000 and rgb2 = 1 give 0x0000000100FF0000. rgb1 is masked to 32 bits,
	// so a negative rgb1 does not overwrite rgb2 in the high half.
	extraLabelSetRGBs[seq] = (((long)rgb2)<<32) | (rgb1 & 0xFFFFFFFFL);
    }

    /**
     * Returns the color of an atom set.
     *
     * @param seq Atom-set index.
     *
     * @return The color or <CODE>null</CODE> if atoms are colorless.
     */
    public Color getAtomSetColor(int seq)
    {
	int f = atomSetColorMode != null ? (int) atomSetColorMode[seq] : SETCOLOR_DEFAULT;
	if (f == SETCOLOR_DEFAULT || f == SETCOLOR_COLORLESS)
	    return null;

	// Color objects are cached per set and built from the RGB on first use; the setters clear a
	// slot when its RGB changes.
	Color c = atomSetColors != null ? atomSetColors[seq] : null;
	if (c == null && atomSetRGBs != null)
        {
	    if (atomSetColors == null)
		atomSetColors = new Color[atomSetRGBs.length];
	    atomSetColors[seq] = c = new Color(atomSetRGBs[seq]);
	}
	return c;
    }

    public int getBondSetSize()
    {
	if (bondSetRGBs != null)
	    return bondSetRGBs.length;
	if (bondSetThickness != null)
	    return bondSetThickness.length;
	return 0;
    }

    public double getBondSetThickness(int seq)
    {
        double thickness;
	if (bondSetThickness != null && seq >= 0 && seq < bondSetThickness.length)
	{
	    thickness = bondSetThickness[seq];
	}
	else
	{
	    thickness = 0;
	}
	return thickness;
    }

    public void setBondSetThickness(int seq, double thickness)
    {
	if (bondSetThickness == null)
	{
	    bondSetThickness = new double[64];
	}
	if (0 <= seq && seq < bondSetThickness.length)
	{
	    bondSetThickness[seq] = thickness;
	}
    }

    public int getBondSetColorMode(int seq)
    {
	// seq must be within bounds once the array exists; with no array every set is default.
	return bondSetColorMode != null ? bondSetColorMode[seq] : SETCOLOR_DEFAULT;
    }

    public void setBondSetColorMode(int seq, int m)
    {
	if (bondSetColorMode == null)
        {
	    bondSetColorMode = new byte[64];
	    bondSetColorMode[0] = SETCOLOR_COLORLESS;
	}
	if (0 <= seq && seq < bondSetColorMode.length)
        {
	    bondSetColorMode[seq] = (byte) m;
	    if (bondSetRGBs == null)
		bondSetRGBs = new int[bondSetColorMode.length];
	    else if (m >= bondSetRGBs.length)
            {
		int bsc[] = new int[m + 1];
		System.arraycopy(bondSetRGBs, 0, bsc, 0, bondSetRGBs.length);
		bondSetRGBs = bsc;
	    }
	}
    }

    public int getBondSetRGB(int seq)
    {
	int f = bondSetColorMode != null ? bondSetColorMode[seq] : SETCOLOR_DEFAULT;
	return f == SETCOLOR_DEFAULT || f == SETCOLOR_COLORLESS ? -1 :
	    bondSetRGBs != null ? bondSetRGBs[seq] : -1;
    }

    public void setBondSetRGB(int seq, int rgb)
    {
	// Mirrors setAtomSetRGB: set 0 starts colorless, RGB slots start at -1, and out-of-range seq
	// is ignored.
	if (bondSetColorMode == null)
        {
	    bondSetColorMode = new byte[64];
	    bondSetColorMode[0] = SETCOLOR_COLORLESS;
	}
	if (bondSetRGBs == null)
        {
	    bondSetRGBs = new int[64];
	    for (int i = 0; i < bondSetRGBs.length; i++)
		bondSetRGBs[i] = -1;
	}
	if (0 <= seq && seq < bondSetRGBs.length)
        {
	    bondSetColorMode[seq] = SETCOLOR_SPECIFIED;
	    bondSetRGBs[seq] = rgb;
	    if (bondSetColors != null)
		bondSetColors[seq] = null;
	}
    }


    /**
     * Returns the color of a bond set.
     *
     * @param seq Bond-set index.
     *
     * @return The color or <CODE>null</CODE> if bonds are colorless.
     */
    public Color getBondSetColor(int seq)
    {
	// Cached like atom set colors; a slot cleared by setBondSetRGB is rebuilt here.
	int f = bondSetColorMode != null ? bondSetColorMode[seq] : SETCOLOR_DEFAULT;
	if (f == SETCOLOR_DEFAULT || f == SETCOLOR_COLORLESS)
	    return null;

	Color c = bondSetColors != null ? bondSetColors[seq] : null;
	if (c == null && bondSetRGBs != null)
        {
	    if (bondSetColors == null)
		bondSetColors = new Color[bondSetRGBs.length];
	    bondSetColors[seq] = c = new Color(bondSetRGBs[seq]);
	}
	return c;
    }

    /**
     * Adds a marked region to the checker marks list.
     *
     * @param mark	The region to mark.
     */
    public void addCheckerMark(CheckerMark mark)
    {
	// The marks are tied to the current graph-invariant checksum of the primary molecule, so
	// getCheckerMarks can drop them once the molecule changes.
	checkerMarksGrinvCC = getPrimaryMolecule().getGrinvCC();
	if (checkerMarks == null)
	    checkerMarks = new ArrayList<>();
	checkerMarks.add(mark);
    }

    /**
     * Clears all marks in the checker marks list.
     */
    public void clearCheckerMarks()
    {
	checkerMarks = null;
    }

    /**
     * Replaces the references to <code>orig</code> in the graphic objects with <code>a</code>.
     *
     * @param orig	The MolAtom clone to replace
     * @param a		The MolAtom to replace the clone
     */
    void replaceAtomInGraphicsObjects(MolAtom orig, MolAtom a)
    {
	for (int i = getObjectCount() - 1; i >= 0; i--)
	    getObject(i).replaceAtom(orig, a);
    }

    /**
     * Returns all marked regions in the list. The marks are dropped if the primary molecule has changed since they were added.
     *
     * @return An array of marks known in the document.
     */
    public CheckerMark[] getCheckerMarks()
    {
	// Stale marks are discarded on read rather than when the molecule changes.
	if (checkerMarksGrinvCC != getPrimaryMolecule().getGrinvCC())
	    checkerMarks = null;
	return checkerMarks == null ? null : checkerMarks.toArray(new CheckerMark[0]);
    }

    /**
     * Returns the short class name followed by the bracketed part of the main molecule's string form.
     *
     * @return The document object as a string.
     */
    @Override
    public String toString()
    {
	// Example: "beldetia.struc.MDocument@1a2b" becomes "MDocument@1a2b". The bracketed tail of the
	// molecule's string is appended only if it ends the string.
	String s = super.toString();
	int i = s.lastIndexOf('.');
        StringBuffer sb = new StringBuffer(i >= 0 ? s.substring(i + 1) : s);

        MoleculeGraph m = getMainMoleculeGraph();
        if (m != null && ! m.isEmpty())
        {
            s = m.toString();
            i = s.indexOf('[');
            int j = s.lastIndexOf(']');
            if (i >= 0 && j == s.length() - 1)
            {
                sb.append(s.substring(i));
            }
        }

	return sb.toString();
    }


    private void writeObject(ObjectOutputStream oos)
	throws IOException
    {
	// The flag stays raised while the objects are written, so objects can ask isBeingSerialized()
	// whether their document is being written.
	serializing = true;
	oos.writeByte(4); // VERSION
	propertyContainer.writeExternal(oos);
	int n = getObjectCount();
	oos.writeInt(n);
	// Reused below: first for the index of the main structure (-1 if none), then for each
	// highlighted object's index.
	int k = -1;
	for (int i = 0; i < n; i++)
        {
	    MObject o = getObject(i);
	    oos.writeObject(o);
	    if (o == mainMChemicalStruct)
		k = i;
	}
	oos.writeInt(k);

	oos.writeObject(inputFormat);
	oos.writeLong(fileStartPosition);
	oos.writeLong(fileEndPosition);
	n = highlightedObjects == null ? 0 : highlightedObjects.size();
	oos.writeInt(n);
	for (int i = 0; i < n; i++)
        {
	    MObject o = highlightedObjects.get(i);
	    k = indexOf(o);
	    oos.writeInt(k);
	}
	// Bit mask of the optional sections that follow, in the order they are written: 1 selection
	// object, 2 atom-set colors, 4 bond-set colors, 8 atom-set fonts, 16 bond-set thickness, 32
	// page settings. For example, a document with a selection and page settings writes 33.
	int f = objectContainingSelection != null ? 1 : 0;
	if (atomSetColorMode != null)
	    f |= 2;
	if (bondSetColorMode != null)
	    f |= 4;
	if (atomSetFonts != null)
	    f |= 8;
	if (bondSetThickness != null)
	    f |= 16;
        if (pageSettings != null)
            f |= 32;
	oos.writeInt(f);

	if ((f & 1) != 0)
	    oos.writeObject(objectContainingSelection);

	if ((f & 2) != 0)
        {
	    n = atomSetColorMode.length;
	    oos.writeInt(n);
	    for (int i = 0; i < n; i++)
            {
		// For each set the RGB is written before its mode byte, and readObject reads them in the
		// same order. This relies on atomSetRGBs being at least as long as atomSetColorMode.
		oos.writeInt(atomSetRGBs[i]);
		oos.writeByte(atomSetColorMode[i]);
	    }
	}
	if ((f & 4) != 0)
        {
	    n = bondSetColorMode.length;
	    oos.writeInt(n);
	    for (int i = 0; i < n; i++)
            {
		oos.writeInt(bondSetRGBs[i]);
		oos.writeByte(bondSetColorMode[i]);
	    }
	}
	if ((f & 8) != 0)
        {
	    n = atomSetFonts.length;
	    oos.writeInt(n);
	    for (int i = 0; i < n; i++)
            {
		oos.writeObject(atomSetFonts[i]);
	    }
	}
	if ((f & 16) != 0)
        {
	    n = bondSetThickness.length;
	    oos.writeInt(n);
	    for (int i = 0; i < n; i++)
            {
		oos.writeDouble(bondSetThickness[i]);
	    }
	}

	if ((f & 32) != 0)
            pageSettings.writeExternal(oos);

	serializing = false;
    }

    /**
     * Reads the layout written by writeObject. Versions 2 to 4 are accepted. Version 2 streams
     * have no property container. Streams before version 4 hold the set flags in one byte and
     * store no per-set color mode.
     */
    private void readObject(ObjectInputStream ois)
	throws ClassNotFoundException, IOException
    {
	int version = ois.readByte();
        if (version < 2)
            throw new IOException("Cannot deserialize document stored in obsolete format ("
                    + version + ")");
        else if (version > 4)
            throw new IOException("Cannot deserialize document with future version ("
                    + version + ")");

	property = new Prop();
	propertyContainer = new MPropertyContainer();
        if (version > 2) {
            propertyContainer.readExternal(ois);
        }
	int n = ois.readInt();
	objects = new ArrayList<>();
	for (int i = 0; i < n; i++)
        {
	    MObject o = (MObject) ois.readObject();
	    // Objects go through addObject so that the main structure and the movie get re-registered
	    // and their molecules are attached to this document, as happens when they are added
	    // normally.
	    addObject(o);
	}
	// The stored main-structure index replaces whatever addObject chose. A value of -1 means no
	// object was the main structure when the document was written.
	int k = ois.readInt();
	if (k >= 0)
	    mainMChemicalStruct = (MChemicalStruct) objects.get(k);

	inputFormat = (String) ois.readObject();
	fileStartPosition = ois.readLong();
	fileEndPosition = ois.readLong();
	n = ois.readInt();
	// Highlighted objects are stored as indexOf values, so they can only be resolved after all
	// objects have been read: past the object list they count the main graph's extra objects, and
	// -1 (an object not in the document) is skipped.
	highlightedObjects = n != 0 ? new ArrayList<>() : null;

	for (int i = 0; i < n; i++)
        {
	    k = ois.readInt();
	    if (k >= 0)
		highlightedObjects.add(k < objects.size() ? getObject(k) : getAllGraphObjects().get(k - objects.size()));
	}
	//SET
	int f = version < 4 ? ois.readByte() : ois.readInt();

	if ((f & 1) != 0)
	    objectContainingSelection = (MObject) ois.readObject();

        if ((f & 2) != 0) {
	    n = ois.readInt();
	    atomSetColorMode = new byte[n];
	    atomSetRGBs = new int[n];
	    for (int i = 0; i < n; i++) {
		int rgb = ois.readInt();
		atomSetRGBs[i] = rgb;
		int cmode;
		// Example: an old stream holding RGB -1 for a set gives SETCOLOR_DEFAULT; holding 0xFF0000
		// gives SETCOLOR_SPECIFIED with that RGB.
		if (version < 4) {
		    // no color mode stored: -1 means default, anything else specified
		    cmode = rgb == -1 ? SETCOLOR_DEFAULT : SETCOLOR_SPECIFIED;
		} else
		    cmode = ois.readByte();
		atomSetColorMode[i] = (byte) cmode;
	    }
	}
        if ((f & 4) != 0) {
	    n = ois.readInt();
	    bondSetColorMode = new byte[n];
	    bondSetRGBs = new int[n];
	    for (int i = 0; i < n; i++) {
		int rgb = ois.readInt();
		bondSetRGBs[i] = rgb;
		int cmode;
		if (version < 4) {
		    // no color mode stored: -1 means default, anything else specified
		    cmode = rgb == -1 ? SETCOLOR_DEFAULT : SETCOLOR_SPECIFIED;
		} else
		    cmode = ois.readByte();
		bondSetColorMode[i] = (byte) cmode;
	    }
	}
	if ((f & 8) != 0) {
	    n = ois.readInt();
	    atomSetFonts = new MFont[n];	    
	    for (int i = 0; i < n; i++) {
		atomSetFonts[i] = (MFont) ois.readObject();
	    }
	}
	if ((f & 16) != 0) {
	    n = ois.readInt();
	    bondSetThickness = new double[n];	    
	    for (int i = 0; i < n; i++) {
		bondSetThickness[i] = ois.readDouble();
	    }
	}

        if ((f & 32) != 0)
        {
		pageSettings = new PageSettings();
        	pageSettings.readExternal(ois);
        }
    }


    public PageSettings getPageSettings()
    {
        return pageSettings;
    }


    public void setPageSettings(PageSettings pageSettings)
    {
        this.pageSettings = pageSettings;
    }

    public void setGUIPropertyContainer(MPropertyContainer gpc)
    {
	guiPropertyContainer = gpc;
    }

    /**
     * Sets the GUI Property Container of the MDocument
     * @deprecated spelling; use {@link #setGUIPropertyContainer(MPropertyContainer)}
     *
     * @param gpc customized property container for the GUI
     */
    @Deprecated
    public void setGUIProperyContainer(MPropertyContainer gpc)
    {
        setGUIPropertyContainer(gpc);
    }

    /**
     * Returns the GUI Property Container
     *
     * @return the GUIPropertyContainer
     */
    public MPropertyContainer getGUIPropertyContainer()
    {
	return guiPropertyContainer;
    }

    /**
     * Retrieves the index of the first atom set that does not have any color settings.
     */
    public int getFreeAtomSetIndex()
    {
        // Set 0 is never handed out. If every other set is in use, or there are none, the result
        // is 1.
        for (int i=1; i<getAtomSetSize(); i++) {
            if (getAtomSetColor(i) == null && getAtomSetRGB(i) == -1 && getAtomSetColorMode(i) == SETCOLOR_DEFAULT && getAtomSetFont(i) == null)
                return i;
        }
        return 1; //must return at least ONE
    }

    /**
     * Retrieves the index of the first bond set that does not have any color settings.
     */
    public int getFreeBondSetIndex()
    {
        // As for atom sets, the search starts at 1, and 1 is the fallback.
        for (int i=1; i<getBondSetSize(); i++) {
            if (getBondSetColor(i) == null && getBondSetRGB(i) == -1 && getBondSetColorMode(i) == SETCOLOR_DEFAULT && getBondSetThickness(i) == 0.0D)
                return i;
        }
        return 1; //must return at least ONE
    }
    
    /**
     * Resets the atom and bond set indexes of the molecules in the MDocument
     * and removes the color sets.
     */
    public void removeColorsFromMolecules()
    {
        // Only structures in the main list are stripped; molecules of a movie keep their set
        // indexes.
        for (MObject object : objects) {
            if (object instanceof MChemicalStruct) {
                removeColorsFromMolecule(((MChemicalStruct) object).getMoleculeGraph());
            }
        }
        removeColorSets();
    }

    private void removeColorsFromMolecule(MoleculeGraph mol)
    {
        removeAtomColors(mol.getAtomArray());
        removeBondColors(mol.getBondArray());

        if (mol instanceof Molecule) {
            // Sgroup atoms and bonds, and superatom atoms, may not be in the graph's atom array,
            // so they are reset separately.
            for (Sgroup sg : ((Molecule) mol).getSgroupArray()) {
                removeAtomColors(sg.getAtomArray());
                removeBondColors(sg.getBondArray());
                if (sg instanceof SuperatomSgroup) {
                    removeAtomColors(((SuperatomSgroup) sg).getSuperAtom());
                }
            }
        }
    }
    
    private static void removeAtomColors(MolAtom... atoms) {
        for (MolAtom atom : atoms) {
            atom.setSetSeq(0);
            atom.setExtraLabelSetSeq(0);
        }
    }

    private static void removeBondColors(MolBond... bonds) {
        for (MolBond bond : bonds) {
            bond.setSetSeq(0);
        }
    }

    
    private void removeColorSets()
    {
        this.atomSetColorMode = null;
        this.bondSetColorMode = null;
        this.atomSetRGBs = null;
        this.bondSetRGBs = null;
        this.atomSetColors = null;
        this.bondSetColors = null;

        this.extraLabelSetColorMode = null;
        this.extraLabelSetRGBs = null;
    }

    void storeTemporayObject(String key, MDocumentCloneable value)
    {
        if (temporaryObjects == null) {
            temporaryObjects = new HashMap<>();
        }
        temporaryObjects.put(key, value);
    }

    void removeTemporaryObject(String key)
    {
        if (temporaryObjects != null) {
            temporaryObjects.remove(key);
        }
    }

    MDocumentCloneable getTemporaryObject(String key)
    {
        if (temporaryObjects == null) {
            return null;
        }
        return temporaryObjects.get(key);
    }
    
    public void removeElectronsOf(MolAtom targetAtom)
    {
        List<MElectronContainer> electronContainersForTarget = null;
        if (getMChemicalStruct() != null
                && (electronContainersForTarget = getMChemicalStruct().getElectronContainersOf(targetAtom)) != null) {
            // Removal runs backwards over the returned list so that it stays correct if
            // removeObject changes that list.
            for (int i = electronContainersForTarget.size() - 1; i >= 0; i--) {
                removeObject(electronContainersForTarget.get(i));
            }
        }
    }

    /**
     * Removes electron containers whose atom is outside the molecule, and those exceeding the
     * possible lone pairs or radicals of their atom.
     * @param doc the document to fix
     * @param lonePairsAutoCalc whether lone pairs are calculated automatically
     * @param lonePairsVisible whether lone pairs are visible
     */
    public static void fixElectronContainers(MDocument doc, boolean lonePairsAutoCalc, boolean lonePairsVisible) {
        if (doc != null && doc.getMChemicalStruct() != null && doc.getMChemicalStruct().getMoleculeGraph() != null) {
            // The graph union includes all components, so atoms of every reaction part are
            // checked.
            MoleculeGraph mol = doc.getMChemicalStruct().getMoleculeGraph().getGraphUnion(); //getGraphUnion to get extended molecules (reactions)
            MolAtom atom;
            int lp;
            int rad;
            int countLp;
            int countRad;
            for (MolAtom atom1 : mol.getAtomArray()) {
                atom = atom1;
                lp = countPossibleLonePairs(lonePairsAutoCalc, lonePairsVisible, mol, atom);
                rad = atom.getRadicalCount();
                countLp = 0;
                countRad = 0;
                // A container whose atom lies outside the molecule is removed on the pass for
                // every atom. Per atom, lone pairs beyond lp and radical points beyond the atom's
                // radical count are removed, in list order.
                for (MObject obj : doc.getAllObjects()) {
                    if (obj instanceof MElectronContainer) {
                        if (!mol.contains(((MElectronContainer) obj).getAtom())) {
                            doc.removeObject(obj); // Remove if from outside of the mol
                        } else if (((MElectronContainer) obj).getAtom() == atom) {
                            if (((MElectronContainer) obj).isLonePair()) {
                                if (++countLp > lp) {
                                    doc.removeObject(obj); // Remove if there is too many lone pairs on the atom
                                }
                            } else if (((MElectronContainer) obj).isRadical()) {
                                // Radical containers count by points, so a double radical adds 2
                                // toward the limit.
                                countRad = countRad + ((MElectronContainer) obj).getPointCount();
                                if (countRad > rad) {
                                    doc.removeObject(obj); // Remove if there is too many points on the atom
                                }
                            }
                        }
                    }
                }
            }
            for (MObject obj : doc.getAllObjects()) {
                if (obj instanceof MEFlow) {
                    MEFlow mef = (MEFlow) obj;
                    if (mef.sourceIsAtom()) {
                        int validMaxIndex = 0;
                        if (doc.getMChemicalStruct().getElectronContainersOf(mef.getSourceAtom()) != null) {
                            validMaxIndex = doc.getMChemicalStruct().getElectronContainersOf(mef.getSourceAtom()).size() - 1;
                        }
                        if (validMaxIndex != 0 && mef.getBaseElectronContainerIndex() < 0) {
                            mef.setBaseElectronContainer(mef.getSourceAtom(), doc);
                        }
                        if (validMaxIndex == 0) { // when no containers are present
                            validMaxIndex = countPossibleLonePairs(lonePairsAutoCalc, lonePairsVisible, mol, mef.getSourceAtom()) + radToPossibleContainer(mef.getSourceAtom());
                            if (validMaxIndex > 0) {
                                if (mef.getBaseElectronContainerIndex() <= validMaxIndex) {
                                    if (mef.getBaseElectronContainerIndex() < 0) {
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static int radToPossibleContainer(MolAtom atom) {
        if (atom.getRadical() == 6) {
            return 1;
        }
        if (atom.getRadical() == 7) {
            // The radical value 7 maps to 2 containers and 6 maps to 1; other values use the
            // radical count.
            return 2;
        }
        return atom.getRadicalCount();
    }

    private static int countPossibleLonePairs(boolean lonePairsAutoCalc, boolean lonePairsVisible, MoleculeGraph mol, MolAtom atom) {
        int lp = 0;
        // With lone pairs hidden, no lone pair container is allowed (limit 0).
        if (lonePairsVisible) {
            lp = lonePairsAutoCalc ? mol.getLonePairCount(mol.indexOf(atom)) : atom.getElectronProp();
        }
        return lp;
    }
    
     /**
     * Check if there are explicit (manually set) lone pairs on the molecule.
     * 
     * @return <code>true</code> if there is at least one explicitly set lone pair,
     * <code>false</code> otherwise
     */
    public boolean hasExplicitLonePairs()
    {
        for (MObject mobject : objects) {
            if (mobject instanceof MElectronContainer) {
                MElectronContainer mec = (MElectronContainer) mobject;
                // A container counts as explicit when its atom has a non-zero electron property,
                // not by any property of the container itself.
                if (mec.getAtom().getElectronProp() != 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Get the number of explicit (manually set) lone pairs on this MDocument.
     * 
     * @return the number of explicit lone pairs on this {@link MDocument}
     */
    public int getExplicitLonePairCount()
    {
        int result = 0;
        for (MObject mobject : objects) {
            if (mobject instanceof MElectronContainer) {
                MElectronContainer mec = (MElectronContainer) mobject;
                if (mec.getAtom().getElectronProp() != 0) {
                    result++;
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the number of lone pair electron containers in this MDocument.
     * 
     * @return the number of lone pairs
     */
    public int getLonePairCount()
    {
        int result = 0;
        for (MObject mobject : objects) {
            if (mobject instanceof MElectronContainer) {
                MElectronContainer mec = (MElectronContainer) mobject;
                if (mec.isLonePair()) {
                    result++;
                }
            }
        }
        return result;
    }
    
    /**
     * Check if this MDocument has radicals.
     * 
     * @return <code>true</code> if this MDocument has at least one radical
     */
    public boolean hasRadicals()
    {
        for (MObject mobject : objects) {
            if (mobject instanceof MElectronContainer) {
                MElectronContainer mec = (MElectronContainer) mobject;
                if (mec.isRadical()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the number of single and double radicals.
     * Note: For example a double radical counts as two.
     * 
     * @return the number of single and double radicals
     * in this MDocument
     */
    public int getRadicalCount()
    {
        int result = 0;
        for (MObject mobject : objects) {
            if (mobject instanceof MElectronContainer) {
                MElectronContainer mec = (MElectronContainer) mobject;
                if (mec.isRadical()) {
                    result += mec.getPointCount();
                }
            }
        }
        return result;
    }
    
    /**
     * Check if there are electrons (points) on the MDocument. 
     * 
     * @return <code>true</code> if there are electrons on this MDocument,
     * <code>false</code> otherwise.
     */
    public boolean hasElectrons()
    {
        for (MObject mobject : objects) {
            if (mobject instanceof MElectronContainer) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the number of electrons (points) on this MDocument.
     * Note: For example a double radical counts as two.
     * 
     * @return the number of electrons (lone pairs, single and double radicals)
     * on this MDocument
     */
    public int getElectronCount()
    {
        int result = 0;
        for (MObject mobject : objects) {            
            if (mobject instanceof MElectronContainer) {
                MElectronContainer mec = (MElectronContainer) mobject;
                result += mec.getPointCount();
            }
        }
        return result;
    }
}
