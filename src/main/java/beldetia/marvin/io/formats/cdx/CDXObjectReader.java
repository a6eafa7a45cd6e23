/*
 * Converts a parsed CDX object tree into Marvin structures: molecules, reactions, R-group
 * molecules, S-groups and document graphics. readMol works in two passes over the pages.
 * preprocessCDX registers IDs, counts arrows and real fragments, collects reaction-step
 * membership, R-group boxes and data sgroup descriptions. processPage then builds atoms, bonds,
 * text and graphics. The shared maps id, altgr, graphics, fonts and connectionPoints carry data
 * between the passes, so preprocessing must finish before building, and within a fragment nodes
 * must be read before bonds. After the pages, readMol sorts and builds bracketed groups, adds
 * unused brackets, fixes leaving groups and creates data sgroups, scaling every coordinate through
 * cdxUnitsToMarvin.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.IntVector;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.core.util.GeomUtil;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.io.formats.peptide.ResidueRecognizer;
import beldetia.struc.AtomProperty;
import beldetia.struc.BondType;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.NoStructure;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.NoFreeAttachmentPointException;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.util.atomutil.LeavingAtomUtil;
import beldetia.util.StringUtil;

import com.beldetia.search.sss.SssSearchOptions;
import com.beldetia.search.sss.SubstructureSearch;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class encapsulating all functions that import a <CODE>CDX</CODE> file...
 *
 */

public class CDXObjectReader implements CDXBeldetiaConstants {

    private static final Logger LOG = Logger.getLogger(CDXObject.class.getName());
	/**
	 * Property key written onto fragment objects. checkIfFragmentIsReal sets it to "False" for
	 * label-only fragments, and reprocessFragmentsForReactionMapping sets it back to "True" when
	 * an atom map refers to the fragment. processFragment and removeTextBoxFragments read it.
	 */
	private static final String INTERPRET_CHEMICALLY = "CXN_InterpretChemically";

	/**
	 * Maps an alternative group ID to the space-separated string "name left top right bottom",
	 * with the box in raw CDX units. getMaxRgNumber reads token 0 and isInRgroup reads tokens 0 to
	 * 4, so every entry must keep this five-token layout. Filled by preprocessAltGroup and
	 * readAnonymousAlternativeGroup.
	 */
	private final HashMap<String, Object> altgr = new HashMap<String, Object>();

	// contains the indexes of the different components of the
	// reaction.
	private IntVector reactants = null;
	/**
	 * Filled by preprocessStep with the numeric IDs a reaction step lists. getReactantOrProduct
	 * and processGroup turn membership into component kind 0, 1 or 2, checking reactants, products
	 * and agents in that order. Null means no step listed any.
	 */
	private IntVector products = null;
	private List<Integer> agents = null;

	/**
	 * Maps a CDX node ID to an atom map number. preprocessStep builds it from the step's atom map
	 * pairs, and readMol applies it after all pages are read, since only then does id hold the
	 * atoms.
	 */
	private Map<String, Integer> mapping = null;

	// if true in the reactions the graphical arrows could
	// reflect the actual reaction even if there are reactionSteps
	// given.
	private boolean readReactionUsingGraphicalArrows = false;

	/**
	 * Counts reaction steps that list reactants or products. readMol builds a reaction root when
	 * the count is exactly 1, and preprocessStep switches to graphical-arrow reading once a second
	 * step with reactants appears.
	 */
	private int stepNum = 0;
	/**
	 * Counts Line graphics whose ArrowType is absent or arrow-like. Only the first one's box goes
	 * into arrowCoords, and a second one switches to graphical-arrow reading. The geometric
	 * reactant/product guess runs only when the count is exactly 1.
	 */
	private int arrowNum = 0;

	// storage of bracketed groups...
	private int sgNumber = 0;
	/**
	 * Parallel arrays filled by processBracketedGroup at index sgNumber: the number of bracketed
	 * object IDs and the bracketed group object. readMol sorts both together by the count before
	 * postprocessing. Each holds at most 100 entries.
	 */
	private final int sgANum[] = new int[100];
	private final CDXObject bracketedGroup[] = new CDXObject[100];

	// stores all CDXObject which have an ID property.
	final HashMap<String, Object> id = new HashMap<String, Object>();

	// the actual scale..
	private double cdxUnitsToMarvin;

	// default linewidth on the graphic objects..
	private double lineWidth = 0.;

	// if true, the R-group fragments are arranged after the import
	private boolean cleanFrags = false;

	/**
	 * CDX color table indexed by color index. When fromCDX it comes from the "colors" property;
	 * otherwise readMol builds it with black at 0, white at 1 and the table entries from 2. It
	 * stays null until readMol sets it.
	 */
	private Color color[] = null;

	/**
	 * Maps a font ID to its font object, filled in readMol from the font table. readFormattedText
	 * reads the "name" property of the font a style refers to.
	 */
	private final HashMap<String, CDXObject> fonts = new HashMap<String, CDXObject>();

	/**
	 * Every graphic seen in preprocessing, keyed by ID. Bracketed groups resolve their GraphicID
	 * references here, and readMol reads the BracketType of unpaired brackets from it.
	 */
	private final HashMap<String, CDXObject> graphics = new HashMap<String, CDXObject>();

    /**
     * External connection points found outside abbreviations, keyed by node ID, each carrying a
     * ConnectionPointOrder property. processNotSGroup turns them into R-group attachment points of
     * the current fragment and then clears the map.
     */
    private final Map<String, CDXObject> connectionPoints = new HashMap<String, CDXObject>();

	/** vector containing the ReactionStepArrows properties of the reaction steps */
	Vector <String>reactionArrows;

	/**
	 * Set when the root has a FromCDX property. It selects where the font and color tables come
	 * from, divides text sizes by 20, and makes readFormattedText cut the text by charstart
	 * offsets instead of reading each style's own Text.
	 */
	private boolean fromCDX = false;

	/** how many real fragments are there */
	private int realFragCount;

	/** version of the program that created the CDX file */
	private double version = 0;
	/**
	 * Set in readMol from the CreationProgram prefix. Together with version it limits the
	 * arrow-geometry reactant guess in processFragment to ChemDraw files above version 4.5.
	 */
	private CreationProgram creationProgram;


    /**
     * Target document for text boxes, placeholders, atom set fonts and colors, and unpaired
     * brackets. It is assigned at the start of readMol and replaced when the R-group wrapper has
     * no document of its own.
     */
    private MDocument mDocument;
	/**
	 * Begin and end of the first reaction arrow in Marvin coordinates, set in preprocessGraphic
	 * and passed to RxnMolecule.determineType. Both entries stay null when no arrow exists.
	 */
	private final DPoint3[] arrowCoords = new DPoint3[2];

	/**
	 * Brackets read from Bracket graphics, keyed by graphic ID. postprocessBracketedGroup removes
	 * the ones a bracketed group uses, and readMol adds the rest to the document as standalone
	 * brackets. The TreeMap keeps that output in ID string order.
	 */
	private Map<String, MBracket> bracketsWithoutGroup = new TreeMap<String, MBracket>();
	/**
	 * Abbreviations with ExternalConnectionType Terminus; postProcessLeavingGroups merges them
	 * into the neighbouring residue.
	 */
	private List<SuperatomSgroup> leavingGroups = new ArrayList<SuperatomSgroup>();
	/**
	 * Residue abbreviations. residueTypes holds each one's dictionary kind at the same index, so
	 * the two lists must always be appended together.
	 */
	private List<SuperatomSgroup> residues = new ArrayList<SuperatomSgroup>();
	private final List<ResidueRecognizer.DictionaryName> residueTypes = new ArrayList<ResidueRecognizer.DictionaryName>();

	/**
	 * If true, some of the bond color properties reference atom and bond sets from
	 * MDocument
	 */
	private boolean hasBondColoring;
	/**
	 * Next set seq number given to formatted or colored atoms.
	 */
	private int setSeq = 1;
	/**
	 * Data sgroup descriptions collected during preprocessing. They are created only after all
	 * atoms exist, in postProcessDataSgroups.
	 */
	private List<DataSgroupObject> dataSgroupObjects = new ArrayList<DataSgroupObject>();


	/**
	 * Programs recognised from the CreationProgram prefix; any other program leaves
	 * creationProgram null.
	 */
	private enum CreationProgram {
		ChemDraw,
		CS_CDX_driver
	}

	/**
	 * Helpers passed to the per-node processNode overload that runs after bonds are built.
	 */
	final ExplicitHWithWedgeAdder  explicitHWithWedgeAdder = new ExplicitHWithWedgeAdder();
	final LigandOrderSetter  ligandOrderSetter = new LigandOrderSetter();
	
	class LigandOrderSetter 
	{
		/**
		 * Looks up the bond by its CDX ID in id and gives the atom at its other end ligand
		 * position i+1. Example: BondOrdering "21 34" makes the neighbour across bond 21 ligand 1
		 * and the neighbour across bond 34 ligand 2. The bond must already be in id, so this runs
		 * only after processBond.
		 */
		void setLigandOrder(MolAtom atom,String key, int i) 
		{
			MolBond bond = (MolBond) id.get(key);
			atom.setLigandOrder(i+1, bond.getOtherAtom(atom));
		}
	}

	class ExplicitHWithWedgeAdder 
	{
		/**
		 * Makes the atom's implicit hydrogens explicit, then writes flag under mask 48 on the
		 * first bond found that leads to an atom with atomic number 1. It stops there, so only one
		 * hydrogen bond is marked even if several hydrogens were added.
		 */
		void addExplicitHWithWedge(Molecule molecule, MolAtom atom, int flag) 
		{
			MolAtom[] mas = { atom };
			Hydrogenize.convertImplicitHToExplicit(molecule, mas, 0);
			int bc = atom.getBondCount();
			for(int i = 0 ;  i < bc; ++i) 
			{
				MolBond mb = atom.getBond(i);
				MolAtom ma2 = mb.getOtherAtom(atom);
				if(ma2.getAtno() == 1) 
				{
					mb.setFlags(flag, 48);
					break;
				}					
			}
		}
	}

	/**
	 * Registers the group under its ID and walks its children. Nested groups recurse; fragments,
	 * graphics, alternative groups and steps go to their preprocess methods; other children are
	 * skipped. This runs before any atom is built.
	 */
	private void preprocessGroup(final CDXObject g) throws MolFormatException 
	{
		id.put(g.ID(), g);
		CDXObject curr = g.firstChild();
		while (curr != null) 
		{
			switch (curr.Type()) 
			{
			case 32770:
				preprocessGroup(curr);				
				curr = curr.Next();
				break;
			case 32771:
				preprocessFragment(curr);
				curr = curr.Next();
				break;
			case 32775:
				preprocessGraphic(curr);
				curr = curr.Next();
				break;
			case 32778:
				preprocessAltGroup(curr);
				curr = curr.Next();
				break;
			case 32782:
				preprocessStep(curr);
				curr = curr.Next();
				break;
			default:
				curr = curr.Next();
			}
		}
	}

	/**
	 * Registers the fragment, preprocesses nested groups, fragments and graphics, and counts
	 * children of the five listed types. The count lets checkIfFragmentIsReal tell a fragment made
	 * of a single node from a real structure. realFragCount then feeds the reaction decision in
	 * readMol.
	 */
	private void preprocessFragment(CDXObject fr) throws MolFormatException 
	{
		id.put(fr.ID(), fr);
		CDXObject curr = fr.firstChild();
		int childCount = 0;
		while (curr != null) 
		{
			switch (curr.Type()) 
			{
			case 32770: {
				++childCount;
				preprocessGroup(curr);
				curr = curr.Next();
				break;
			}
			case 32771: {
				++childCount;
				preprocessFragment(curr);
				curr = curr.Next();
				break;
			}
			case 32772:  {
				++childCount;
				curr = curr.Next();
				break;
		    }
			case 32773: {
				++childCount;
				curr = curr.Next();
				break;
			}
			case 32775:  {
				++childCount;
				preprocessGraphic(curr);
				curr = curr.Next();
				break;
			}
			default:
				curr = curr.Next();
			}
		}
		final boolean real = checkIfFragmentIsReal(fr, childCount);
		if (real)
			++realFragCount;
	}

	/**
	 * Applies only when the parent is not of type 32772 (the type processFragment reads as nodes)
	 * and exactly one child was counted. That fragment is a label, not chemistry, when its first
	 * child is a Fragment or Nickname labelled R plus a number above 32766, an Unspecified node,
	 * or an ElementList whose text is in square brackets or that has GenericList. Such fragments
	 * get INTERPRET_CHEMICALLY "False" and are not counted. Example: "R40000" is not real, "R1"
	 * is.
	 */
	private boolean checkIfFragmentIsReal(CDXObject fr, int childCount) {
		boolean real = true;
		if (fr.Parent().Type() != 32772 && childCount == 1) {
			final CDXObject curr = fr.firstChild();
			if (curr.Type() == 32772) {
				final String type = (String) curr.getProperty("NodeType");
				if ("Fragment".equals(type) || "Nickname".equals(type)) {
					final String text = getLabelRatomText(curr);
					if (text != null && "R".equals(text.substring(0, 1))
							&& StringUtil.isNumeric(text.substring(1))
							&& Integer.parseInt(text.substring(1)) > 32766) {
						fr.setProperty(INTERPRET_CHEMICALLY, "False");
						real = false;
					}
				} else if ("Unspecified".equals(type)) {
					fr.setProperty(INTERPRET_CHEMICALLY, "False");
					real = false;
				} else if ("ElementList".equals(type)) {
					final CDXObject textobj = getText(curr);
					if (textobj != null) {
						final String text = (String) textobj.getProperty("Text");
						if ("[".equals(text.substring(0, 1)) && "]".equals(text.substring(text.length() - 1))) {
							fr.setProperty(INTERPRET_CHEMICALLY, "False");
							real = false;
						}
					}
					if (curr.hasProp("GenericList")) {
						fr.setProperty(INTERPRET_CHEMICALLY, "False");
						real = false;
					}
				}
			}
		}
		return real;
	}

	/**
	 * Descends two levels (the node's first child, then that child's first child) and walks those
	 * siblings. The result comes from the last sibling of type 32772 and is null when that sibling
	 * has no text child.
	 */
	private String getLabelRatomText(CDXObject curr) {
		CDXObject nodes = curr.firstChild().firstChild();
		CDXObject text = null;
		while (nodes != null) {
			if (nodes.Type() == 32772) {
				text = getText(nodes);
			}
			nodes = nodes.Next();
		}
		return text != null ? (String) text.getProperty("Text") : null;
	}

	/**
	 * Returns the first child of type 32774 (the type processPage sends to processText), or null
	 * when the loop runs past the last child.
	 */
	private CDXObject getText(CDXObject curr) {
		CDXObject text = curr.firstChild();
		while (text != null) {
			if (text.Type() == 32774) {
				return text;
			}
			text = text.Next();
		}
		return text;
	}

	/**
	 * Records the group's name text and box in altgr for later R-group containment tests. It then
	 * preprocesses nested groups only; fragments directly inside are read later by
	 * processAltGroup.
	 */
	private void preprocessAltGroup(CDXObject altg) throws MolFormatException {
		final String bb = (String) altg.getProperty("BoundingBox");
		CDXObject text = altg.firstChild();
		while (true) {
			if (text == null || text.Type() == 32774) {
				break;
			}
			text = text.Next();
		}
		final String rgname = (String) text.getProperty("Text");
		altgr.put(altg.ID(), rgname + " " + bb);

		for (CDXObject curr = altg.firstChild(); curr != null; curr = curr.Next()) {
			final int type = curr.Type();
			switch (type) {
			case 32770:
				preprocessGroup(curr);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Registers every graphic by ID. Line graphics with no ArrowType, or with one of the six
	 * listed head types, count as reaction arrows.
	 */
	private void preprocessGraphic(final CDXObject curr) {
		graphics.put(curr.ID(), curr);

		final String grType = (String) curr.getProperty("GraphicType");

		if (grType.equals("Line")) {
			String tmp = (String) curr.getProperty("ArrowType");
			if (tmp == null ||
					tmp.equals("FullHead") ||
					tmp.equals("HalfHead") ||
					tmp.equals("Hollow") ||
					tmp.equals("Resonance") ||
					tmp.equals("Equilibrium") ||
					tmp.equals("RetroSynthetic")) {
				++arrowNum;
				if (arrowNum == 1) {
					// The first arrow's box is stored with its first corner as end and its second
					// as begin, y negated and no page shift, matching how processGraphic builds
					// the arrow.
					tmp = (String) curr.getProperty("BoundingBox");
					final String[] tarr = tmp.split(" ");
					final DPoint3 end = new DPoint3(addCoord(Double.parseDouble(tarr[0]), 0d),
							addCoord(-Double.parseDouble(tarr[1]), 0d), 0d);
					final DPoint3 begin = new DPoint3(addCoord(Double.parseDouble(tarr[2]), 0d),
							addCoord(-Double.parseDouble(tarr[3]), 0d), 0d);
					arrowCoords[0] = begin;
					arrowCoords[1] = end;
				} else {
					// A second arrow means the page is not a single simple reaction, so components
					// are later placed by their graphics alone.
					readReactionUsingGraphicalArrows = true;
				}
			}
		}
	}

	/**
	 * Example: with the default bond length of 1966080, cdxUnitsToMarvin is 1.54/1966080, so d =
	 * 1966080 with shift 2 gives 3.54. Callers negate y before calling to flip the axis.
	 */
	private double addCoord(final double d, final double shift) {
		// converts CDX units to Marvin coordinates and adds the shift
		return shift + d * cdxUnitsToMarvin;
	}

	/**
	 * Bond ends B and E are resolved through id, which maps node IDs to atoms and connection point
	 * IDs to the atoms they stand for.
	 */
	private void processBond(final CDXObject bond, final Molecule mol, final boolean inSgroup) throws MolFormatException {
		Object o1 = id.get(bond.getProperty("B"));
		Object o2 = id.get(bond.getProperty("E"));
		// An end that is still missing is usually an external connection point not yet mapped. The
		// parent fragment's points are mapped and the lookup is repeated.
		if (o1 == null || o2 == null) {
			readAgaintExternalConnectionPoints(bond.Parent(), inSgroup);
			o1 = id.get(bond.getProperty("B"));
			o2 = id.get(bond.getProperty("E"));
		}
		// A bond carrying this warning text stops the import with an exception naming the bond ID.
		final String warning = (String) bond.getProperty("Warning");
		if (warning != null
				&& warning.startsWith("There are two separate bonds that connect this pair of atoms.")) {
			throw new MolFormatException("Error in file. Two bonds between an atom pair are prohibited. Bond ID: "
					+ bond.getID());
		}

		if (o1 == null || o2 == null) {
			throw new MolFormatException("Error in file. Can't read bond " + bond.getID());
		}
		// Both ends can resolve to the same atom, for example through a connection point mapped to
		// its partner; such a bond is dropped without being added.
		if (o1 == o2) {
			return;
		}
		MolAtom ma1 = null, ma2 = null;
		if (o1 instanceof MolAtom) {
			ma1 = (MolAtom) o1;
		}
		if (o2 instanceof MolAtom) {
			ma2 = (MolAtom) o2;
		}
		final MolBond mb = new MolBond(ma1, ma2);
		// When a superatom group has no free attachment point, one is added on the group's first
		// atom and the add is retried once.
		try {
			mol.add(mb);
		} catch (final NoFreeAttachmentPointException nfe) {
			final SgroupAtom sga = nfe.getAtom();
			final SuperatomSgroup sas = sga.getSgroup();
			final MolAtom sgroupMol = sas.getAtom(0);
			sas.addAttachmentPoint(sgroupMol);
			mol.add(mb);
		}

		// Attachment order is fixed first. readBondStereo must follow readBondType because it
		// branches on the type set there.
		fixAttachmentPointOrders(bond, mb);
		readBondType(bond, mb);
		readBondStereo(bond, mb);
		readBondTopology(bond, mb);
		readReactionFlags(bond, mb);
		readDoubleBondStereo(bond, mb);
		readBondColor(bond, mb);
		// Registered under its ID so crossing-bond, bracket and ligand-order lookups find the
		// MolBond.
		id.put(bond.ID(), mb);
	}

	/**
	 * Color indices above the default 3 become the bond's set sequence number. hasBondColoring
	 * then makes readMol give each set its table color in fillBondSets. Non-numeric colors are
	 * ignored.
	 */
	private void readBondColor(final CDXObject bond, final MolBond mb) {
		if(bond.hasProp("color")) {
			try {
				final int color = Integer.parseInt((String) bond.getProperty("color"));
				if(color > 3) {//default index for CDX is 3
					hasBondColoring = true;
					mb.setSetSeq(color);
				}
			}catch (NumberFormatException e) {/**/}
		}
	}

	/**
	 * For each end whose ID maps to an SgroupAtom, the matching sibling node is found.
	 * correctBondOrder then uses its BondOrdering to place this bond among the group's crossing
	 * bonds.
	 */
	private void fixAttachmentPointOrders(final CDXObject bond, final MolBond mb) {
		final String bondID = bond.ID();

		final Object id1 = bond.getProperty("B");
		final Object id2 = bond.getProperty("E");
		final CDXObject parent = bond.Parent();
		CDXObject child = parent.firstChild();
		final Object atom2 = id.get(id2);
		final Object atom1 = id.get(id1);

		while (child != null) {
			if (id1.equals(child.ID()) && (atom1 instanceof SgroupAtom)) {
				correctBondOrder(mb, bondID, child);
			} else if (id2.equals(child.ID()) && (atom2 instanceof SgroupAtom)) {
				correctBondOrder(mb, bondID, child);
			}
			child = child.Next();
		}
	}

	/**
	 * BondOrdering lists bond IDs, and the bond's 0-based position i becomes crossing bond i+1.
	 * Example: "12 15 19" with bond 15 sets crossing bond 2. A bond that is not listed leaves the
	 * group unchanged.
	 */
	private void correctBondOrder(final MolBond mb, final String bondID, final CDXObject node) {
		final String orders = (String) node.getProperty("BondOrdering");

		if (orders != null) {
			final String[] os = orders.split(" ");
			for (int i = 0; i < os.length; ++i) {
				if (bondID.equals(os[i])) {
					final SgroupAtom sg = (SgroupAtom) id.get(node.ID());
					sg.getSgroup().setCrossingBond(i + 1, mb);
					break;
				}
			}
		}
	}

	/**
	 * Z and E write different values under mask 512; N and any other value leave the flags as they
	 * are.
	 */
	private void readDoubleBondStereo(final CDXObject bond, final MolBond mb) {
		if (bond.hasProp("BS")) {
			final String bs = (String) bond.getProperty("BS");
			if (bs.equals("Z")) {
				mb.setFlags(128, 512);
			} else if (bs.equals("E")) {
				mb.setFlags(64, 512);
			} else if (bs.equals("N")) { //as drawn
                /* no changes at all */
            }
		}
	}

	/**
	 * Each known RxnParticipation value writes its own value under mask 61440; an unknown value
	 * leaves the bond unchanged.
	 */
	private void readReactionFlags(final CDXObject bond, final MolBond mb) {
		if (bond.hasProp("RxnParticipation")) {
			final String rxn = (String) bond.getProperty("RxnParticipation");
			if (rxn.equals("ReactionCenter")) {
				mb.setFlags(4096, 61440);
			} else if (rxn.equals("MakeOrBreak")) {
				mb.setFlags(8192, 61440);
			} else if (rxn.equals("ChangeType")) {
				mb.setFlags(12288, 61440);
			} else if (rxn.equals("MakeAndChange")) {
				mb.setFlags(16384, 61440);
			} else if (rxn.equals("NotReactionCenter")) {
				mb.setFlags(20480, 61440);
			} else if (rxn.equals("NoChange")) {
				mb.setFlags(24576, 61440);
			} else if (rxn.equals("Unmapped")) {
				mb.setFlags(28672, 61440);
			}
		}
	}

	/**
	 * Chain and Ring, in any case, write under mask 3072; RingOrChain and unknown values leave the
	 * topology unset.
	 */
	private void readBondTopology(final CDXObject bond, final MolBond mb) {
		if (bond.hasProp("Topology")) {
			final String top = (String) bond.getProperty("Topology");
			if (top.equalsIgnoreCase("Chain")) {
				mb.setFlags(2048, 3072);
			} else if (top.equalsIgnoreCase("Ring")) {
				mb.setFlags(1024, 3072);
			} else if (top.equalsIgnoreCase("RingOrChain")) {
				// do nothing...
			}
		}
	}

	/**
	 * Only bonds that readBondType set to type 1 or 2 get display stereo. For type 1, the End
	 * variants swap the bond's atoms so the Begin flag applies from the other end. Hollow wedges
	 * count as plain wedges, any Wavy display gives value 48, and Dot turns the bond into type 0.
	 */
	private void readBondStereo(final CDXObject bond, final MolBond mb) {
		if (mb.getType() == 1 && bond.hasProp("Display")) {
			final String dispType = (String) bond.getProperty("Display");

			if (dispType.equals("WedgeBegin") || dispType.contains("Hollow")) {
				mb.setFlags(16, 48);
			} else if (dispType.equals("WedgeEnd")) {
				mb.setFlags(16, 48);
				mb.swap();
			} else if (dispType.equals("Bold")) {
				mb.setFlags(1073741824, 1073741824);
			} else if (dispType.equals("WedgedHashBegin")) {
				mb.setFlags(32, 48);
			} else if (dispType.equals("WedgedHashEnd")) {
				mb.setFlags(32, 48);
				mb.swap();
			} else if (dispType.equals("Hash") || dispType.equals("Dash")) {
				mb.setFlags(Integer.MIN_VALUE, Integer.MIN_VALUE);
			} else if (dispType.contains("Wavy")) {
				mb.setFlags(48, 48);
			} else if (dispType.equals("Dot")) {
				mb.setType(0);
			}
		}
		// double bond stereo.
		else if (mb.getType() == 2 && bond.hasProp("Display")) {
			// For type 2 bonds only an exact Wavy display and Bold are read; other displays are
			// ignored.
			final String dispType = (String) bond.getProperty("Display");
			if (dispType.equals("Wavy")) {
				mb.setFlags(192, 448);
            } else if (dispType.equals("Bold")) {
                mb.setFlags(1073741824, 1073741824);
            }
        }
	}

	/**
	 * A single Order value is parsed directly; several space-separated values are summed and
	 * multiplied by 10. A fractional result is multiplied by 10 once more. So "1.5" gives 15 (type
	 * 4), "1 2" sums to 3 and gives 30 (type 5), and "2.5" or "1 1.5" give 25 (type 6). Codes
	 * outside the switch give type 0, and a missing Order gives type 1.
	 */
	private void readBondType(final CDXObject bond, final MolBond mb) {
		if (bond.hasProp("Order")) {
			final String tmp = (String) bond.getProperty("Order");
			try {
				// order "1 5" is possible: aromatic...
				final String[] ordarr = tmp.split(" ");
				double order = 0;
				if (ordarr.length == 1) {
					order = Double.parseDouble(tmp);
				} else {
					for (final String anOrdarr : ordarr) {
						order += Double.parseDouble(anOrdarr);
					}
					order *= 10;
				}

				int o = (int) order;
				if (o != order) {
					order *= 10;
					o = (int) order;
				}

				switch (o) {
				case 1:
				case 2:
				case 3:
					mb.setType(o);
					break;
				case 15:
					mb.setType(4);
					// An aromatic order with a Dash on Display2 but no Dash on Display becomes
					// type 5 instead of type 4.
					if (bond.hasProp("Display2")
							&& bond.getProperty("Display2").equals("Dash")) {
						final String d1 = (String) bond.getProperty("Display");
						if ((d1 == null) || !d1.equals("Dash")) {
							mb.setType(5);
						}
					}
					break;
				case 25:
					mb.setType(6);
					break;
				case 30:
					mb.setType(5);
					break;
				case 35:
					mb.setType(7);
					break;
				default:
					mb.setType(0);
				}
			} catch (final NumberFormatException e) {
				// Non-numeric orders: the four named kinds all give type 9, and any other word
				// gives type 0.
				if (tmp.equals("dative")) {
					mb.setType(9);
				} else if (tmp.equals("ionic")) {
					mb.setType(9);
				} else if (tmp.equals("hydrogen")) {
					mb.setType(9);
				} else if (tmp.equals("threecentre")) {
					mb.setType(9);
				} else {
					mb.setType(0);
				}
			}
		} else {
			mb.setType(1);
		}
	}

	/**
	 * Maps the external connection points of a fragment to the atoms they are
	 * bonded to; the fragment itself is mapped to the atom of the first one.
	 * 
	 * @param fragParent
	 *            The Fragment node.
	 * @param inSgroup
	 *            true if the fragment is inside an abbreviated group
	 */
	private void readAgaintExternalConnectionPoints(final CDXObject fragParent, final boolean inSgroup) 
	{
		// For each ExternalConnectionPoint child, every sibling of type 32773 that starts or ends
		// at it maps the point's ID to the atom at that bond's other end. Outside abbreviations,
		// the bond's Order (default "1") is stored as ConnectionPointOrder and the point is queued
		// in connectionPoints.
		boolean first = true;
		String firstAPID = "";
		CDXObject node = fragParent.firstChild();
		while (node != null) 
		{
			if (node.Type() == 32772) 
			{
				if (!node.hasProp("NodeType")) 
				{
					node = node.Next();
					continue;
				}
				final String type = (String) node.getProperty("NodeType");
				if (type.equals("ExternalConnectionPoint")) 
				{	
					// The inner loop scans all children of the fragment for each connection point,
					// so the cost grows with points times children.
					CDXObject bond = fragParent.firstChild();
					while (bond != null)
					if (bond.Type() == 32773) 
					{
						if (bond.getProperty("B").equals(node.ID())) 
						{
							id.put(node.ID(), id.get(bond.getProperty("E")));
							if (first) 
							{
								first = false;
								firstAPID = node.ID();
							}
							if(!inSgroup) 
							{
								String order = (String) bond.getProperty("Order");
								if(order == null) 
									order = "1";
								node.setProperty("ConnectionPointOrder", order);
								connectionPoints.put(node.ID(), (node));												
							}							
						}
						else if (bond.getProperty("E").equals(node.ID())) 
						{
							id.put(node.ID(), id.get(bond.getProperty("B")));
							if (first) 
							{
								first = false;
								firstAPID = node.ID();
							}
							if(!inSgroup) 
							{
								String order = (String) bond.getProperty("Order");
								if(order == null) 
									order = "1";
								node.setProperty("ConnectionPointOrder", order);
								connectionPoints.put(node.ID(), node);												
							}							
						}
						bond = bond.Next();								
					}
					else						
						bond = bond.Next();
				}
			}
			node = node.Next();
		}
		if (!firstAPID.isEmpty()) 
		{
			id.put(fragParent.ID(), id.get(firstAPID));
		}
	}

	/**
	 * Maps an external connection point to the atom it is bonded to.
	 * 
	 * @param node
	 *            The external connection point node.
	 * @param inSgroup
	 *            true if the node is inside an abbreviated group
	 */
	private void findAttachmentPoints(final CDXObject node, final boolean inSgroup) 
	{
		// The point takes whatever id holds for the other bond end at this moment, so ends read
		// earlier in document order resolve. If that end comes later, the entry is null and
		// processBond redoes the mapping through readAgaintExternalConnectionPoints. Outside
		// abbreviations, the Order (default "1") is kept for processNotSGroup.
		CDXObject bond = node.Parent().firstChild();
		while (bond != null) 
		{
			if (bond.Type() == 32773) 
			{
				if (bond.getProperty("B").equals(node.ID())) 
				{
					id.put(node.ID(), id.get(bond.getProperty("E")));
					if(!inSgroup) 
					{
						String order = (String) bond.getProperty("Order");
						if(order == null) 
							order = "1";
						node.setProperty("ConnectionPointOrder", order);
						connectionPoints.put(node.ID(), node);
					}
				}
				else if (bond.getProperty("E").equals(node.ID())) 
				{
					id.put(node.ID(), id.get(bond.getProperty("B")));
					if(!inSgroup) 
					{
						String order = (String) bond.getProperty("Order");
						if(order == null) 
							order = "1";
						node.setProperty("ConnectionPointOrder", order);
						connectionPoints.put(node.ID(), node);
					}
				}
			}
			bond = bond.Next();
		}
	}


	/**
	 * Imports a graphic object: arrows, brackets, rectangles, ellipses, symbols and arcs.
	 * For orbitals see also: processEllipse
	 * 
	 * @param grap
	 *            The graphics node.
	 * @param mol1
	 *            Rootmolecule
	 * @param xShift
	 * @param yShift
	 */
    private void processGraphic(final CDXObject grap, final Molecule mol1, final double xShift, final double yShift){
		// The target document comes from the reaction inside an RgMolecule root, from a reaction
		// directly, or from the molecule itself, and a new MDocument is made when none exists. A
		// reaction target is known only in the first two cases, which later decides whether an
		// arrow becomes the reaction arrow.
		RgMolecule rg = null;
		RxnMolecule mol = null;
		MDocument mdoc = null;
		if (mol1 instanceof RgMolecule) {
			rg = (RgMolecule) mol1;
			mol = (RxnMolecule) rg.getRoot();
			mdoc = mol.getDocument();
		} else if (mol1 instanceof RxnMolecule) {
			mol = (RxnMolecule) mol1;
			mdoc = mol.getDocument();
		} else {
			mdoc = mol1.getDocument();
		}

		if (mdoc == null)
			mdoc = new MDocument(mol1);

		String grType = (String) grap.getProperty("GraphicType");
			if (grType == null)
				grType = "Undefined";

		if (grType.equals("Line")) {
			String tmp = (String) grap.getProperty("BoundingBox");
			// The box's first corner is the arrow's end and its second the begin, with y negated,
			// matching preprocessGraphic.
			String[] tarr = tmp.split(" ");
			final MPoint end = new MPoint(addCoord(Double.parseDouble(tarr[0]), xShift),
					addCoord(-Double.parseDouble(tarr[1]), yShift));
			final MPoint begin = new MPoint(addCoord(Double.parseDouble(tarr[2]), xShift),
					addCoord(-Double.parseDouble(tarr[3]), yShift));
			final MPolyline line = new MPolyline(begin, end);
			final MRArrow newArrow = new MRArrow(begin, end);
			tmp = (String) grap.getProperty("ArrowType");
			// Lines without a head are added as plain polylines and are never taken as the
			// reaction arrow.
			if (tmp == null || tmp.equals("NoHead")) {
				mdoc.addObject(line);
				return;
			} else if (tmp.equals("FullHead") || tmp.equals("Hollow")) {
				newArrow.setType(0);
				line.setArrow(true);
				line.setArrowLength(1, 0.6);
				line.setArrowWidth(1, 0.4);

			} else if (tmp.equals("HalfHead")) {
				newArrow.setType(0);
				line.setArrow(true);
				line.setArrowFlags(1, 2);
				line.setArrowLength(1, 0.6);
				line.setArrowWidth(1, 0.4);
			} else if (tmp.equals("Resonance")) {
				newArrow.setType(1);
				line.setArrow(true);
				line.setArrowLength(1, 0.6);
				line.setArrowWidth(1, 0.4);
				line.setArrowLength(0, 0.6);
				line.setArrowWidth(0, 0.4);
				line.setAttribute("tailFlags", "1");
			} else if (tmp.equals("Equilibrium")) {
				line.setArrowFlags(1, 16);
				newArrow.setType(3);
				line.setArrow(true);
				line.setArrowLength(1, 0.15);
				line.setArrowWidth(1, 0.2);
				line.setArrowLength(0, 0.15);
				line.setArrowWidth(0, 0.2);
				line.setAttribute("tailFlags", "1");
			} else if (tmp.equals("RetroSynthetic")) {
				line.setArrowFlags(1, 8);
				line.setArrowFlags(0, 1);
				newArrow.setType(2);
				line.setArrow(true);
				line.setArrowLength(1, 0.14);
				line.setArrowWidth(1, 0.2);
				line.setArrowLength(0, 0.14);
				line.setArrowWidth(0, 0.2);
			}

			// Without HeadSize the head width is ten line widths. HeadSize is in hundredths of the
			// line width, so HeadSize 1000 also gives ten line widths. Both results are scaled by
			// addCoord.
			tmp = (String) grap.getProperty("HeadSize");
			if (tmp == null) { // set head size in Marvin default units (px or
								// twip etc.)
				newArrow.setArrowWidth(1, addCoord(lineWidth * 10, 0d));
				newArrow.setArrowLength(1, 0.8);
			} else {
				// the head size is a 100 fold of the normal...
				newArrow.setArrowWidth(1,
						addCoord(lineWidth * Double.parseDouble(tmp) / 100, 0d));
				newArrow.setArrowLength(1, 0.8);
			}
			// In graphical-arrow mode, or without a reaction target, the arrow stays a drawing;
			// otherwise it becomes the reaction's arrow.
			if ((readReactionUsingGraphicalArrows) || (mol == null)) {
				mdoc.addObject(line);
			} else {
				mol.setReactionArrow(newArrow);
			}
		}
		// bracket arrows has to go into a group.
		else if (grType.equals("Bracket")) {
			String brbbox = (String) grap.getProperty("BoundingBox");
			String[] tarr = brbbox.split(" ");

			double xCoord1 = addCoord(Double.parseDouble(tarr[0]), xShift);
			double yCoord1 = addCoord(-Double.parseDouble(tarr[1]), yShift);
			double xCoord2 = addCoord(Double.parseDouble(tarr[2]), xShift);
			double yCoord2 = addCoord(-Double.parseDouble(tarr[3]), yShift);
			// do NOT draw the bracket directly. Add to a list. It will be
			// drawn only IF it is NOT in a group.
			final MPoint topLeft = new MPoint(xCoord1 < xCoord2 ? xCoord1 : xCoord2,
					(yCoord1 > yCoord2 ? yCoord1 : yCoord2));
			final MPoint bottomRight = new MPoint(xCoord1 > xCoord2 ? xCoord1 : xCoord2,
					(yCoord1 < yCoord2 ? yCoord1 : yCoord2));
			final MBracket mb = new MBracket(topLeft, bottomRight);
			final String brType = (String) grap.getProperty("BracketType");
			mb.setType(getBracketType(brType));
			bracketsWithoutGroup.put(grap.ID(), mb);
		} else if (grType.equals("Rectangle")) {
			String tmp = (String) grap.getProperty("BoundingBox");
			String[] tarr = tmp.split(" ");
			String rectType = (String) grap.getProperty("RectangleType");
			if (rectType == null)
				rectType = "Plain";
		
			
			final MPoint topleft = new MPoint(addCoord(Double.parseDouble(tarr[0]), xShift),
					addCoord(-Double.parseDouble(tarr[1]), yShift));
			final MPoint bottomright = new MPoint(addCoord(Double.parseDouble(tarr[2]), xShift),
					addCoord(-Double.parseDouble(tarr[3]), yShift));

			final MPoint center = new MPoint((topleft.getLocation().x + bottomright.getLocation().x) / 2.,
					(topleft.getLocation().y + bottomright.getLocation().y) / 2.);
			Object o;
			// RoundEdge types get corner radius 0.3. When both MajorAxisEnd3D and MinorAxisEnd3D
			// are present they give rotated corners; otherwise the two box corners are used.
			if (rectType.contains("RoundEdge")) {
				o = new MRoundedRectangle();
				final MRoundedRectangle mrr = (MRoundedRectangle) o;
				mrr.setCornersRadius(0.3, 0.3);
			} else {
				o = new MRectangle();
			}
			
			MPoint[] p = getCornerPoints(grap, center, xShift, yShift);
			if(p!=null){
				((MRectangle)o).setPoints(p);
			} else {
				((MRectangle)o).setCorners(topleft, bottomright);
			}
		

			// Color index 3 is the default. Filled rectangles reuse the foreground index as fill;
			// other rectangles are filled only when bgcolor is given.
			int colorId = 3;//default index for CDX is 3
			tmp = (String)grap.getProperty("color");
			if(tmp != null){
				colorId = Integer.parseInt(tmp);
				((MRectangle)o).setColor(color[colorId]);
			}
			if (rectType.contains("Filled")) {
				((MRectangle)o).setBackground(color[colorId]);
			}else{
				tmp = (String)grap.getProperty("bgcolor");
				if(tmp != null){
					int bgColorId = Integer.parseInt(tmp);
					
					((MRectangle)o).setBackground(color[bgColorId]);
				}					
			}
			
			if (rectType.contains("Bold")) {
					((MRectangle)o).setThickness(0.2);
			}
			mdoc.addObject((MObject)o);
		} else if (grType.equals("Oval")) {
			String eType = (String) grap.getProperty("OvalType");

			if (eType == null)
				eType = "";

			boolean isCircle = eType.contains("Circle");
			processEllipse(grap, mol1, xShift, yShift, mdoc, isCircle, eType);
		} else if (grType.equals("Orbital")) {
			String eType = (String) grap.getProperty("OrbitalType");

			if (eType == null)
				eType = "";

			// Only orbitals whose type starts with "s" (drawn as circles) or with "oval" are
			// imported; other orbital shapes are dropped.
			boolean isCircle = eType.startsWith("s");
			boolean isEllipse = isCircle || eType.startsWith("oval");
			if (isEllipse) {
				processEllipse(grap, mol1, xShift, yShift, mdoc, isCircle, eType);
			}
		} else if (grType.equals("Symbol")) {
			// A Symbol without SymbolType counts as a lone pair. Absolute sets absolute stereo on
			// the molecule, charge symbols set the charge label angle, and other types are
			// ignored.
			String sType = (String)grap.getProperty("SymbolType");
			if (sType == null){
				sType = "LonePair";
			}

			if (sType.equals("Absolute"))
		    	mol1.setAbsStereo(true);
			else if (sType.equals("Relative")) {
				// nothing to set
			}
			else if (sType.equals("LonePair")){
				setLonePair(grap);
			}
			else if (isOfChargeType(sType)){
				setChargeAngle(grap,xShift,yShift);
			}
		}else if (grType.equals("Arc")) {
			String tmp = null, suprby = (String) grap.getProperty("SupersededBy");
			CDXObject curr = null;

			// SupersededBy names a sibling whose box replaces this arc's own box. If no sibling
			// has that ID, the arc's own box is used.
			if (suprby != null) {	
				final CDXObject parpage = grap.Parent();
				curr = parpage.firstChild();
				while (curr != null) {
					if (curr.ID().equals(suprby)) break;
					curr = curr.Next();
				}

			}
			if (curr == null)
				tmp = (String) grap.getProperty("BoundingBox");
			else {
				tmp = (String) curr.getProperty("BoundingBox");
			}
			
			String[] tarr = tmp.split(" ");
			// For arcs the box holds the end point first and the centre second.
			MPoint end = new MPoint(addCoord(Double.parseDouble(tarr[0]), xShift),
					addCoord(-Double.parseDouble(tarr[1]), yShift));
			MPoint center = new MPoint(addCoord(Double.parseDouble(tarr[2]), xShift),
					addCoord(-Double.parseDouble(tarr[3]), yShift));
			final String arcAngle = (String) grap.getProperty("AngularSize");
			// AngularSize defaults to 90 and is truncated to whole degrees.
			int aa = 90;
			if (arcAngle != null) {
				final double aaa = Double.parseDouble(arcAngle);
				aa = (int) aaa;
			}
		
			DPoint3 pEnd = new DPoint3(end.getLocation());
			DPoint3 pCenter = new DPoint3(center.getLocation());

			// The start point is the end point's offset from the centre turned a quarter, using
			// absolute coordinate differences. Example: centre (0, 0) and end (2, 0) give deltaX
			// 2, deltaY 0 and begin (0, -2).
			final double deltaY = Math.abs(Math.abs(pCenter.y) - Math.abs(pEnd.y));
			final double deltaX = Math.abs(Math.abs(pCenter.x) - Math.abs(pEnd.x));
			
			end = new MPoint(pEnd);
			MPoint begin = new MPoint(pCenter.x - deltaY, pCenter.y - deltaX);
			MPolyline mpl = new MPolyline(begin, end);
			mpl.setArcAngle(aa);
			
			String col = (String)grap.getProperty("color");
			if(col != null){
				int colorID = Integer.parseInt(col);
				mpl.setColor(color[colorID]);
			}	
			
			col = (String)grap.getProperty("bgcolor");
			if(col != null){
				int bgColorID = Integer.parseInt(col);
				mpl.setBackground(color[bgColorID]);
			}
			
			mdoc.addObject(mpl);
		}
	}

	/**
	 * Symbol types that make setChargeAngle place the atom's charge label.
	 */
	private boolean isOfChargeType(String type) {
		return type.equals("Plus") ||type.equals( "Minus")
				|| type.equals("CirclePlus") ||type.equals( "CircleMinus");
	}

	/**
	 * Each lone-pair symbol bound to an atom raises the atom's electron property by one, so two
	 * symbols on one atom add two. Symbols without a target atom are ignored.
	 */
	private void setLonePair(CDXObject node){
		CDXObject represent = getRepresentProperty(node);
		if(represent==null){
			return;
		}
		
		MolAtom ma = (MolAtom) id.get(represent.getProperty("object"));
		if(ma==null){
			return;
		}
		int lp = ma.getElectronProp();
		lp++;
		ma.setElectronProp(lp);
	}
	
	/**
	 * The charge label angle is the direction from the atom to the centre of the symbol's box. A
	 * missing target atom is logged and skipped.
	 */
	private void setChargeAngle(CDXObject node, double xShift, double yShift) {
		CDXObject represent = getRepresentProperty(node);
		if(represent==null){
			return;
		}
		Object atomId = represent.getProperty("object");
		MolAtom ma = (MolAtom) id.get(atomId);
		if(ma==null){
			if( LOG.isLoggable(Level.WARNING)){
				LOG.log(Level.WARNING, "represent refers to missing object: attribute = {0} object = {1}",
						new Object[]{represent.getProperty("attribute"), atomId});
			}
			
			return;
		}
		
		String boundString = (String)node.getProperty("BoundingBox");
		final Rectangle2D bounds = getChargeBoundsInAtomicCoordinates(boundString, xShift, yShift);
		final double angle = calcChargeAngle(bounds, ma.getLocation());
		ma.setChargeAngle(angle);
	}
	
	/**
	 * Prefers the "represent" property and falls back to the first child; the result may still be
	 * null.
	 */
	private CDXObject getRepresentProperty(CDXObject node) {
		CDXObject represent = (CDXObject)node.getProperty("represent");
		if(represent==null){
			represent = node.firstChild();
		}
		return represent;
	}

	private double calcChargeAngle(final Rectangle2D bounds, final DPoint3 atomLocation) {
		return atomLocation.angle2D(bounds.getCenterX(), bounds.getCenterY());
	}

	/**
	 * The rectangle starts at the first corner and has absolute width and height, all in Marvin
	 * units after addCoord.
	 */
	private Rectangle2D getChargeBoundsInAtomicCoordinates(final String bounds, final double xShift, final double yShift) {
		final String[] coords = bounds.split(" ");
		final double x1 = addCoord(Double.parseDouble(coords[0]), xShift);
		final double y1 = addCoord(-Double.parseDouble(coords[1]), yShift);
		final double x2 = addCoord(Double.parseDouble(coords[2]), xShift);
		final double y2 = addCoord(-Double.parseDouble(coords[3]), yShift);
		return new Rectangle2D.Double(x1, y1, Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	private void processEllipse(CDXObject grap, Molecule mol1, double xShift, double yShift, MDocument mdoc, boolean isCircle,
			String eType) {
		// For ovals the box holds a point on the outline followed by the centre.
		String tmp = (String)grap.getProperty("BoundingBox");
		String[] arr = tmp.split(" ");
		final MPoint semi = new MPoint(addCoord(Double.parseDouble(arr[0]), xShift),
				addCoord(-Double.parseDouble(arr[1]), yShift));
		final MPoint center = new MPoint(addCoord(Double.parseDouble(arr[2]), xShift),
				addCoord(-Double.parseDouble(arr[3]), yShift));
		final MEllipse me = new MEllipse();

		MPoint[] mp = getCornerPoints(grap, center, xShift, yShift);
		// Circles, and ellipses without axis ends, use the centre-to-point distance as the radius
		// of a square. Example: centre (0, 0) and point (3, 4) give radius 5 and corners (-5, 5)
		// and (5, -5).
		if(isCircle || mp == null){
			double rX = center.getLocation().x - semi.getLocation().x;
			double rY = center.getLocation().y - semi.getLocation().y;
			double rZ = center.getLocation().z - semi.getLocation().z;
			double rLength = Math.sqrt((Math.pow(rZ,2))+(Math.pow(rX,2))+(Math.pow(rY,2)));
			
			double top = center.getLocation().y + rLength;
			double left = center.getLocation().x - rLength;
			double bottom = center.getLocation().y - rLength;
			double right = center.getLocation().x + rLength;
			
			me.setCorners(new MPoint(left, top), new MPoint(right, bottom));			
		} else {// ellipse given by its axes
			me.setPoints(mp);
		}
		
		// Colors follow the rectangle rules: index 3 is the default, Filled reuses the foreground
		// index, otherwise bgcolor sets the fill.
		int colorId = 3;//default index for CDX is 3
		tmp = (String)grap.getProperty("color");
		if(tmp != null){
			colorId = Integer.parseInt(tmp);
			me.setColor(color[colorId]);
		}
		if (eType != null && eType.contains("Filled")) {
			me.setBackground(color[colorId]);
		}else{
			tmp = (String)grap.getProperty("bgcolor");
			if(tmp != null){
				int bgColorId = Integer.parseInt(tmp);
				me.setBackground(color[bgColorId]);
			}					
		}
		
		if (eType.contains("Bold")) {
			me.setThickness(0.2);
		}		
		// If the ellipse lies inside a ring of the molecule, that ring's bonds are made aromatic
		// and the ellipse itself is not drawn.
		MPoint[] points = me.getPoints();
		int[] ringContainingTheEllipse = CDXImportUtil.calculateContainingRing(mol1, points);	
		if (ringContainingTheEllipse == null) 
			mdoc.addObject(me);
		else
			CDXImportUtil.convertRingBondsToAromatic(mol1, ringContainingTheEllipse);
	}

	/**
	 * Axis ends become vectors from the centre, with z unshifted; both must be present, otherwise
	 * null is returned. The corners are centre ± major ± minor, ordered so p[0..3] go around the
	 * parallelogram. Example: centre (0, 0), major (2, 0) and minor (0, 1) give (2, 1), (2, -1),
	 * (-2, -1), (-2, 1).
	 */
	private MPoint[] getCornerPoints(CDXObject grap, MPoint center, double xShift, double yShift) {
        String tmp = (String) grap.getProperty("MajorAxisEnd3D");
		if (tmp == null) {
			return null;
		}
		String[] tarr = tmp.split(" ");
		MPoint major = new MPoint(addCoord(Double.parseDouble(tarr[0]), xShift) - center.getLocation().x,
				-addCoord(Double.parseDouble(tarr[1]), yShift) - center.getLocation().y, addCoord(Double.parseDouble(tarr[2]), 0d)
						- center.getLocation().z);
		tmp = (String) grap.getProperty("MinorAxisEnd3D");
		if (tmp == null) {
			return null;
		}
		tarr = tmp.split(" ");
		MPoint minor = new MPoint(addCoord(Double.parseDouble(tarr[0]), xShift) - center.getLocation().x,
				-addCoord(Double.parseDouble(tarr[1]), yShift) - center.getLocation().y, addCoord(Double.parseDouble(tarr[2]), 0d)
						- center.getLocation().z);
				
		double[] px = new double[4];
		px[0] = center.getLocation().x - major.getLocation().x - minor.getLocation().x;
		px[1] = center.getLocation().x + major.getLocation().x - minor.getLocation().x;
		px[2] = center.getLocation().x - major.getLocation().x + minor.getLocation().x;
		px[3] = center.getLocation().x + major.getLocation().x + minor.getLocation().x;		
		
		double[] py = new double[4];
		py[0] = center.getLocation().y - major.getLocation().y - minor.getLocation().y;
		py[1] = center.getLocation().y + major.getLocation().y - minor.getLocation().y;
		py[2] = center.getLocation().y - major.getLocation().y + minor.getLocation().y;
		py[3] = center.getLocation().y + major.getLocation().y + minor.getLocation().y;		

		double[] pz = new double[4];
		pz[0] = center.getLocation().z - major.getLocation().z - minor.getLocation().z;
		pz[1] = center.getLocation().z + major.getLocation().z - minor.getLocation().z;
		pz[2] = center.getLocation().z - major.getLocation().z + minor.getLocation().z;
		pz[3] = center.getLocation().z + major.getLocation().z + minor.getLocation().z;
		
		MPoint[] p = new MPoint[4];
		p[2] = new MPoint(px[0],py[0],pz[0]);
		p[1] = new MPoint(px[1],py[1],pz[1]);
		p[3] = new MPoint(px[2],py[2],pz[2]);
		p[0] = new MPoint(px[3],py[3],pz[3]);
		return p;
	}

	/**
	 * Box over the "p" positions of children of type 32772, in raw CDX units. It is returned as
	 * "left top right bottom" with top the smallest y, the same layout BoundingBox uses. With no
	 * such child it returns four zeros.
	 */
	private String getBoundingBox(CDXObject fr) {
			
		double right = 0d, bottom = 0d, left = 0d, top = 0d;
		
		 CDXObject curr = fr.firstChild();
		 boolean first = true;
		 while(curr!=null){
			 if(curr.Type()==32772){
				 String p = (String)curr.getProperty("p");
				 String[] tarr = p.split(" ");
				 
				 double x = Double.parseDouble(tarr[0]);
				 double y = Double.parseDouble(tarr[1]);
				 
				 if(first){
					 top = bottom = y;
					 left = right = x;
					 first = false;
				 } else {
					 if(x < left){
						 left = x;
					 }
					 if(x > right){
						 right = x;
					 }
					 if(y < top){
						 top = y;
					 }
					 if(y > bottom){
						 bottom = y;
					 }
				 }
			 }
			 curr = curr.Next();
		 }		 
		
		return left+" "+top+" "+right+" "+bottom;
	}

	private void processNode(final CDXObject node, final Molecule mol, final double xShift, final double yShift,
			final boolean inSgroup, final List<CDXObject> multicenterNodes) throws MolFormatException {
		boolean is3d = false;

		// The node type defaults to Element. An Unspecified type is replaced by guessNodeType,
		// which may still return Unspecified.
		String type;
		if (node.hasProp("NodeType")) {
			type = (String) node.getProperty("NodeType");
		} else {
			type = "Element";
		}
		if (type.equals("Unspecified")) {
			type = guessNodeType(node);
		}

		if (type.equals("Element") || type.equals("LinkNode")) {
			// The atom goes into id before anything else so later bonds and maps find it.
			// Coordinates are read here and again inside setAtomProperties.
			final MolAtom ma = readElement(node);
			id.put(node.ID(), ma);
			readCoordinates(node, ma, xShift, yShift, is3d);
			mol.add(ma);
			readFormattedAtom(node, ma);
			is3d = setAtomProperties(node, ma, xShift, yShift);
		} else if (type.equals("ElementList")) {
			final MolAtom ma = readAtomList(node);
			id.put(node.ID(), ma);
			mol.add(ma);
			readFormattedAtom(node, ma);
			is3d = setAtomProperties(node, ma, xShift, yShift);
		} else if (type.equals("ExternalConnectionPoint")) {
			// this is a bridging atom inside an abbreviated group.
			findAttachmentPoints(node, inSgroup);
		} else if (type.equals("Unspecified")) {
			// Unspecified nodes become a "*" atom.
			final MolAtom ma = new MolAtom(MolAtom.numOf("*"));
			mol.add(ma);
			readFormattedAtom(node, ma);
			is3d = setAtomProperties(node, ma, xShift, yShift);
			id.put(node.ID(), ma);
		} else if (type.equals("GenericNickname")) {
			final MolAtom ma = readGenericNickname(node);
			mol.add(ma);
			readFormattedAtom(node, ma);
			is3d = setAtomProperties(node, ma, xShift, yShift);
			id.put(node.ID(), ma);
		} else if (type.equals("Fragment") || type.equals("Nickname")) {
			// abbreviated group or nickname
			CDXObject fr = node.firstChild();
			// Finds the node's nested fragment and its text child; the nested fragment holds the
			// expanded abbreviation.
			while (true) {
				if (fr == null || fr.Type() == 32771)
					break;
				fr = fr.Next();
			}

			CDXObject text = node.firstChild();
			while (true) {
				if (text == null || text.Type() == 32774)
					break;
				text = text.Next();
			}

			if (fr == null) {
				if (text == null) {
					throw new MolFormatException("Fragment without structure and text.");
				} else {
					final String t = (String) text.getProperty("Text");
					// Without a nested fragment, a three-letter label found in the amino acid
					// dictionary becomes a contracted dictionary residue. Any other label is drawn
					// as text only and adds no atom.
					if (t.length() == 3) {
						final DefaultDictionary dictionary = getDictionary(ResidueRecognizer.DictionaryName.AMINO_ACID, t);
						if (dictionary.containsKey(t)) {
							final SuperatomSgroup sg = dictionary.get(t);
							mol.addSgroup(sg, true);
							sg.contract(2);
							readFormattedAtom(node, sg.getSuperAtom());
							setAtomProperties(node, sg.getSuperAtom(), xShift, yShift);
							id.put(node.ID(), sg.getSuperAtom());
                            mol.add(sg.getSuperAtom());
							residues.add(sg);
							residueTypes.add(ResidueRecognizer.DictionaryName.AMINO_ACID);
						} else {
						    processText(text, xShift, yShift);
                        }
					} else {
						processText(text, xShift, yShift);
					}
				}
			} else {
				// super atoms belonging to this sgroup are directly added in
				// the readAbbreviation routine.
				final SuperatomSgroup sg = readAbbreviation(mol, xShift, yShift, fr, text);
				readFormattedAtom(node, sg.getSuperAtom());
				setAtomProperties(node, sg.getSuperAtom(), xShift, yShift);
				// store the id of the.. supermolatom.
				id.put(node.ID(), sg.getSuperAtom());
				// classify the group by its external connection type
				final Object residueType = node.getProperty("ExternalConnectionType");
				// ExternalConnectionType sorts the group: Terminus groups become leaving-group
				// candidates; Peptide, DNA and RNA groups become residues of that dictionary kind;
				// others are neither.
				if ("Terminus".equals(residueType)) {
                    leavingGroups.add(sg);
                }
                else if ("Peptide".equals(residueType)) {
                    residues.add(sg);
                    residueTypes.add(ResidueRecognizer.DictionaryName.AMINO_ACID);
                }
                else if ("DNA".equals(residueType)) {
                    residues.add(sg);
                    residueTypes.add(ResidueRecognizer.DictionaryName.DNA);
                }
                else if ("RNA".equals(residueType)) {
                    residues.add(sg);
                    residueTypes.add(ResidueRecognizer.DictionaryName.RNA);
                }
			}
		} else if (type.equals("NamedAlternativeGroup")) {
			final MolAtom ma = readRAtom(node);
			id.put(node.ID(), ma);
			mol.add(ma);
			readFormattedAtom(node, ma);
			is3d = setAtomProperties(node, ma, xShift, yShift);
		} else if (type.equals("AnonymousAlternativeGroup")) {
			is3d = readAnonymousAlternativeGroup(node, mol, xShift, yShift);
		} else if (type.equals("MultiAttachment")
				|| type.equals("VariableAttachment")){
			// Multi-center nodes are only collected here. processFragment resolves them after all
			// nodes, since their Attachments refer to atoms that must already be in id.
			multicenterNodes.add(node);
		}

		// A single 3D node makes the whole molecule 3D.
		if (is3d)
			mol.setDim(3);
	}

	/**
	 * Uses the node's first text child, whose formatted form starts with a "{...}" option block.
	 * Labels in either default style are left alone. Otherwise the options are tokenized, the atom
	 * gets its own set sequence number (a new one from setSeq unless it already has one), and that
	 * set receives a font and a color.
	 */
	private void readFormattedAtom(final CDXObject node, final MolAtom ma) {
		CDXObject format = node.firstChild();
		while (true) {
			if (format == null || format.Type() == 32774) break;
			format = format.Next();
		}
		if(format!=null) {
			StringBuffer textFormatBuffer = readFormattedText(format,  (String) format.getProperty("Text"), false);
			String textFormat = textFormatBuffer.toString();
			if("".equals(textFormat) 
					|| textFormat.startsWith("{font=Arial,size=8.0,fg=#000000") 
					|| textFormat.startsWith("{font=SansSerif,size=12.0,fg=#000000")){
				return;
			}
			// Keeps the text between the opening brace and the first closing brace. Example:
			// "{bold,font=Arial,size=10.0,fg=#ff0000}N" yields the tokens bold, font=Arial,
			// size=10.0 and fg=#ff0000, giving style 1, size 10 and family SansSerif.
			textFormat = textFormat.substring(1,
					textFormat.indexOf("}"));
			
			StringTokenizer tokenizer = new StringTokenizer(textFormat, ",");
			ArrayList<String> formatTokens = new ArrayList<String>();
			while (tokenizer.hasMoreTokens()) {
				formatTokens.add(tokenizer.nextToken().toString());
			}
			int atomSetSeq = ma.getSetSeq() == 0 ? setSeq++: ma.getSetSeq();
			ma.setSetSeq(atomSetSeq);
			if(!textFormat.startsWith("font=Arial,size=8.0,fg=")){
				int style = getStyle(formatTokens);
				double size = getSize(formatTokens);
				String family = getFamily(formatTokens);
				MFont mfont = new MFont(family, style , size);
				mDocument.setAtomSetFont(atomSetSeq, mfont);
			}
			if(!textFormat.startsWith("font=SansSerif,size=12.0,fg=")){
				int style = getStyle(formatTokens);
				double size = getSize(formatTokens);
				String family = getFamily(formatTokens);
				MFont mfont = new MFont(family, style , size);
				mDocument.setAtomSetFont(atomSetSeq, mfont);
			}
			
			// The color comes from the first style child: indices above 3 set an explicit RGB, and
			// lower or missing indices set color mode 2.
			final CDXObject firstChild = format.firstChild();
			final String colorString = (String)firstChild.getProperty("color");
			if(colorString != null){
				final int colorID = Integer.parseInt(colorString);
				if(colorID > 3){
					mDocument.setAtomSetRGB(atomSetSeq, color[colorID].getRGB());
				}
				else {
					mDocument.setAtomSetColorMode(atomSetSeq, 2);
				}
			}
			else{
				mDocument.setAtomSetColorMode(atomSetSeq, 2);
			}
		}
	}

	/**
	 * The first font= token wins. Arial is mapped to SansSerif, and SansSerif is also the default.
	 */
	private String getFamily(ArrayList<String> formatTokens) {
		for (String format : formatTokens) {
			if(format.startsWith("font=")){
				String font = format.substring(format.indexOf("=")+1);
				font = "Arial".equals(font) ? "SansSerif" : font; 
				return font;
			}
		}
		
		return "SansSerif";
	}

	/**
	 * Takes the first size= token, or 12.0 when there is none.
	 */
	private double getSize(ArrayList<String> formatTokens) {
		for (String format : formatTokens) {
			if(format.startsWith("size=")){
				String sizeString = format.substring(format.indexOf("=")+1);
				double size = Double.parseDouble(sizeString);
				return size;
			}
		}
		return 12.0;
	}

	/**
	 * Reads only the first two tokens, so at least two are expected. Bold first without italic
	 * second gives 1, and italic first gives 2. Bold followed by italic, and every other case,
	 * give 0.
	 */
	private int getStyle(ArrayList<String> formatTokens) {
		String style1 = formatTokens.get(0);
		String style2 = formatTokens.get(1);
		
		if("bold".equals(style1) && !"italic".equals(style2)){
			return 1;
		}else if("italic".equals(style1) && !"bold".equals(style1)) {
			return 2;
		} else if(("bold".equals(style1) && "italic".equals(style2))
				|| ("italic".equals(style1) && "bold".equals(style2)) ){
			return 0;
		}
		
		return 0;
	}

	/**
	 * The box is the union of the child fragments' boxes in raw CDX units, computed from node
	 * positions when a fragment has no box. The last text child is kept as the label.
	 */
	private boolean readAnonymousAlternativeGroup(final CDXObject node, final Molecule mol, final double xShift, final double yShift)
			throws MolFormatException {
		boolean is3d = false;
		final int maxRgNum = getMaxRgNumber();
		double altg_left = 0d, altg_top = 0d, altg_right = 0d, altg_bottom = 0d;
		boolean first = true;
		boolean hasFrag = false;
		// read in the bounding box of the anonim alternative group
		// if it has a fragment inside...
		// store text if it has text...
		CDXObject curr = node.firstChild();
		CDXObject text = null;
		while (curr != null) {
			if (curr.Type() == 32771) {
				hasFrag = true;

				String bb = (String) curr.getProperty("BoundingBox");
				if(bb==null){
					// calculate from the atoms
					bb = getBoundingBox(curr);
				}
				final String[] tarr = bb.split(" ");
				final double left = Double.parseDouble(tarr[0]);
				final double top = Double.parseDouble(tarr[1]);
				final double right = Double.parseDouble(tarr[2]);
				final double bottom = Double.parseDouble(tarr[3]);
				if (first || left < altg_left)
					altg_left = left;
				if (first || right > altg_right)
					altg_right = right;
				if (first || top < altg_top)
					altg_top = top;
				if (first || bottom > altg_bottom)
					altg_bottom = bottom;
				first = false;
			} else if (curr.Type() == 32774) {
				text = curr;
			}
			curr = curr.Next();
		}
		// Only a node bonded to something becomes an atom; an unbonded one becomes just its label
		// text.
		if (hasBondTo(node)) {
			if (hasFrag) {
				final String boundingBox = altg_left + " " + altg_top + " " + altg_right + " " + altg_bottom;
				// With fragments, the node becomes an R atom numbered one above the highest
				// existing R-group. An altgr entry "R<n> box" is added before the fragments are
				// read, so isInRgroup files them under R-group n. Example: with R1 and R2 present,
				// the group becomes R3.
				final MolAtom ma = new MolAtom(134);
				ma.setRgroup(maxRgNum+1);
				is3d = setAtomProperties(node, ma, xShift, yShift);
				mol.add(ma);
				id.put(node.ID(), ma);
				altgr.put(node.ID(), "R" + (maxRgNum + 1) + " " + boundingBox);
				// process all fragments of the anonymous group.
				for (curr = node.firstChild(); curr != null; curr = curr.Next()) {
					if (curr.Type() == 32771) {
						processFragment(curr, mol, xShift, yShift, false);
					}
				}
				// Makes readMol rearrange the R-group members at the end.
				cleanFrags = true;
			} else {
				// Without fragments, the node becomes an atom whose alias is the label text, or
				// "R" when there is no text.
				final MolAtom ma = new MolAtom(136);
				is3d = setAtomProperties(node, ma, xShift, yShift);
				mol.add(ma);
				id.put(node.ID(), ma);

				if (text == null)
					ma.setAliasstr("R");
				else {
					ma.setAliasstr((String) text.getProperty("Text"));
				}
			}
		} else {
			processText(text, xShift, yShift);
		}
		return is3d;
	}

	/**
	 * Returns the highest number after the first character of each altgr name; names without a
	 * number count as 0. Example: "R12" gives 12, and an empty altgr gives 0.
	 */
	private int getMaxRgNumber() {
		final Set keys = altgr.keySet();
		final Iterator i = keys.iterator();
		int maxRgNum = 0;
		while (i.hasNext()) {
			int rgNum = 0;
			final String key = (String) i.next();
			final String bb = (String) altgr.get(key);
			final String[] tarr = bb.split(" ");
			final String rgname = tarr[0];
			final String rgnumber = rgname.substring(1);
			try {
				rgNum = Integer.parseInt(rgnumber);
			} catch (final NumberFormatException nfex) {
				rgNum = 0;
			}
			if (maxRgNum < rgNum)
				maxRgNum = rgNum;
		}
		return maxRgNum;
	}

	/**
	 * Every ID in Attachments must already be an atom in id; a missing list or atom throws. The
	 * atoms become members of the group before its central atom is added.
	 */
	private MulticenterSgroup readMulticenter(final CDXObject node, final Molecule mol) throws MolFormatException {
		final MulticenterSgroup sg = new MulticenterSgroup(mol);
		final String attachments = (String) node.getProperty("Attachments");
		if (attachments == null)
			throw new MolFormatException("Missing attachments for Multicenter group");
		final String[] ids = attachments.split(" ");
		for (final String id1 : ids) {
			final MolAtom ma = (MolAtom) id.get(id1);
			if (ma == null)
				throw new MolFormatException("Null in attachments in Multicenter group");
			mol.setSgroupParent(ma, sg, true);
		}
		sg.addCentralAtom();
		return sg;
	}

	/**
	 * The label after its first character is the R number, so "R3" gives 3. Labels shorter than
	 * two characters leave the atom without a number.
	 */
	private MolAtom readRAtom(final CDXObject node) {
		// R-group atom of a NamedAlternativeGroup node
		final MolAtom ma = new MolAtom(134);
		CDXObject text = node.firstChild();
		while (true) {
			if (text == null || text.Type() == 32774)
				break;
			text = text.Next();
		}
		final String rgstr = (String) text.getProperty("Text");
		if (rgstr != null && rgstr.length() >= 2) {
			final int rgnum = Integer.parseInt(rgstr.substring(1));
			ma.setRgroup(rgnum);
		}
		return ma;
	}

	/**
	 * A Peptide parent makes an amino acid group named by one or three letters. Other groups get
	 * the label as subscript and right name, with the reversed subscript form as left name.
	 */
	private SuperatomSgroup readAbbreviation(final Molecule mol, final double xShift, final double yShift, final CDXObject fr, final CDXObject text)
			throws MolFormatException {
		SuperatomSgroup sg = null;
		if (fr.Parent().hasProp("ExternalConnectionType")) {
			final String type = (String) fr.Parent().getProperty("ExternalConnectionType");
			if (type.equals("Peptide")) {
				sg = new AminoAcidSgroup(mol);
			} else {
				sg = new SuperatomSgroup(mol);
			}
		} else {
			sg = new SuperatomSgroup(mol);
		}
		final String sgt = (String) text.getProperty("Text");
		if (sg instanceof AminoAcidSgroup) {
			if (sgt.length() == 1) {
				((AminoAcidSgroup) sg).setOneLetterName(sgt);
			} else {
				((AminoAcidSgroup) sg).setThreeLetterName(sgt);
			}
		} else {
			sg.setSubscript(sgt);
			sg.getSuperAtom().setRightName(sgt);
			sg.getSuperAtom().setLeftName(StringUtil.reverseSubscript(sgt));
		}

		// read the group's atoms into a temporary molecule, then move them
		final Molecule tempMol = new Molecule();
		// The inner atoms are read into a temporary molecule so they get coordinates and id
		// entries without joining mol directly. They are then moved into mol and the group
		// together, and id still points to the same atom objects.
		processFragment(fr, tempMol, xShift, yShift, true);
		for (final MolAtom atom : tempMol.getAtomArray()) {
			mol.add(atom);
			sg.add(atom);
		}
		mol.addSgroup(sg, true);

		// now the attachment points have to be set..
		CDXObject curr = fr.firstChild();
		// the simple case.. no order is defined:
		if(fr.getProperty("ConnectionOrder")==null){
			// Without ConnectionOrder, attachment points are numbered 1, 2 and so on in child
			// order of the ExternalConnectionPoint nodes, each on the inner atom its ID maps to.
			int count = 0;

			while (curr != null) {
				if (curr.Type() == 32772) {
					final MolAtom ma = (MolAtom) id.get(curr.ID());
					if (curr.hasProp("NodeType")
							&& (((String) curr.getProperty("NodeType")).equals("ExternalConnectionPoint"))) {
						++count;
						sg.addAttachmentPoint(ma, count);
						ma.valenceCheck();
					}
				}
				curr = curr.Next();
			}
		}
		// the hard case.. order is defined
		else {
			// With ConnectionOrder, a token's position gives its order. Empty tokens are skipped
			// but still use up a position. Example: "5  9" splits into "5", "", "9", giving order
			// 1 to the atom for 5 and order 3 to the atom for 9.
			String cOrder = (String) fr.getProperty("ConnectionOrder");
			String[] indexes = cOrder.split(" ");
		    for(int i = 0; i < indexes.length; i++){ 
		    	if (indexes[i].isEmpty()) continue;

		    	MolAtom ma = (MolAtom) id.get(indexes[i]);
		    	sg.addAttachmentPoint(ma, i+1);
		    	ma.valenceCheck();
		    }
		}
		// The group is contracted to its superatom before being returned.
		sg.contract(2);
		return sg;
	}

	private MolAtom readGenericNickname(final CDXObject node) {
		final CDXObject text = node.firstChild();
		// The label is the GenericNickname property when the node has no children, and otherwise
		// the first child's Text.
		String pseudoType;
		if (text == null) {// the label is stored as a property..
			pseudoType = (String) node.getProperty("GenericNickname");
		} else {// or as the text.
			pseudoType = (String) text.getProperty("Text");
		}
		MolAtom ma;
		// Q and A give atom numbers 132 and 131. Labels starting with R give an R atom: "R'" is
		// taken as R1, other non-numbers are left unnumbered, and a number that setRgroup rejects
		// turns it into an alias atom. Any other label becomes an alias atom.
		if (pseudoType.equals("Q")) {
			ma = new MolAtom(132);
		} else if (pseudoType.equals("A")) {
			ma = new MolAtom(131);
		} else if (pseudoType.substring(0, 1).equals("R")) {
			ma = new MolAtom(134);
			final String num = pseudoType.substring(1);

			try {
				ma.setRgroup(Integer.parseInt(num));
			} catch (final NumberFormatException nfe) {
				if (num.equals("'")) {
					ma.setRgroup(1);
				}
			} catch (final IllegalArgumentException iae) { // if for some
															// reason the number
															// is too big,
				ma.setAtno(136);
				ma.setAliasstr(pseudoType);
			}

		} else {
			ma = new MolAtom(136);
			ma.setAliasstr(pseudoType);
		}
		return ma;
	}

	/**
	 * ElementList holds atomic numbers, optionally led by NOT for a negated list. Numbers outside
	 * 1 to 118 throw, and an empty token ends the list. Example: "NOT 7 8" gives atom 129 with
	 * list 7, 8. Without ElementList, the node becomes an alias atom labelled by GenericList or
	 * its text, and it throws when neither exists.
	 */
	private MolAtom readAtomList(final CDXObject node) throws MolFormatException {
		String tmp = null;
		if (node.hasProp("ElementList")) // simple element list
			tmp = (String) node.getProperty("ElementList");
		if (tmp != null) {
			MolAtom ma;
			boolean notList = false;
			// split up the element symbols of the atoms..
			final String[] elements = tmp.trim().split(" ");
			if (elements[0].equals("NOT")) {
				ma = new MolAtom(129);
				notList = true;
			} else {
				ma = new MolAtom(128);
			}
			final IntVector olist = new IntVector();
			for (int i = 0; i < elements.length; ++i) {
				if (i != 0 || !notList) {
					if (elements[i].equals(""))
						break;
					final int atno = Integer.parseInt(elements[i]);
					if (atno < 1 || atno > 118) {
						throw new MolFormatException("unknown element in list");
					}
					olist.add(atno);
				}
			}
			final int[] list = olist.toArray();
			ma.setList(list);
			return ma;
		} else {// GenericList or List_element = label nodeType
			final MolAtom ma = new MolAtom(136);
			String alias = null;
			if (node.hasProp("GenericList")) {
				alias = (String) node.getProperty("GenericList");
			} else {
				CDXObject text = getText(node); 
				if(text != null){
					alias = (String) text.getProperty("Text");
				}
			}
			if (alias == null) {
				throw new MolFormatException("List atom without list can't be imported.");
			}
			ma.setAliasstr(alias);
			return ma;
		}
	}

	/**
	 * The element defaults to 6 when absent. A hydrogen whose first child text reads D or T is
	 * marked to prefer isotope symbols.
	 */
	private MolAtom readElement(final CDXObject node) {
		int intTmp = 6;
		if (node.hasProp("Element")) {
			intTmp = Integer.parseInt((String) node.Property("Element"));
		}
		final MolAtom ma = new MolAtom(intTmp);
		if (intTmp == 1) {
			CDXObject text = node.firstChild();
			if (text != null && text.Type() == 32774) {
				final String label = (String) text.getProperty("Text");
				if (label.equals("D") || label.equals("T")) {
					ma.setSpecIsotopeSymbolPreferred(true);
				}
			}
		}
		return ma;
	}

	/**
	 * A nested fragment gives Fragment. Otherwise the first text child decides: "R2" gives
	 * NamedAlternativeGroup, "R'" gives AnonymousAlternativeGroup, "Ph" gives GenericNickname, "*"
	 * stays Unspecified, and text without a Text property gives Element. A node with neither kind
	 * of child stays Unspecified.
	 */
	private String guessNodeType(final CDXObject node) {
		String type = "Unspecified"; // start as default type
		boolean fragmentChild = false;
		boolean textChild = false;
		CDXObject textChildP = null;
		CDXObject child = node.firstChild();
		while (child != null) {
			if (child.Type() == 32771) {
				fragmentChild = true;
			} else if (child.Type() == 32774) {
				textChild = true;
				if (textChildP == null)
					textChildP = child;
			}
			child = child.Next();
		}

		if (fragmentChild) {
			type = "Fragment";
		} else if (textChild) {
			final String text = (String) textChildP.getProperty("Text");
			if (text == null) {
				type = "Element";
			} else if (!text.equals("*")) { // not a wildpoint.
				if (text.startsWith("R") && text.substring(1).matches("[0-9]+")) {
					type = "NamedAlternativeGroup";
				} else if(text.equals("R'")){
					type = "AnonymousAlternativeGroup";
				}
				 else {
					type = "GenericNickname";
				}
			}
		}
		return type;
	}

	/**
	 * Returns true when any sibling of type 32773 names the node as B or E.
	 */
	private boolean hasBondTo(final CDXObject node) {
		final CDXObject parent = node.Parent();
		final String id = node.ID();
		for (CDXObject c = parent.firstChild(); c != null; c = c.Next()) {
			if (c.Type() == 32773) {
				if (id.equals(c.getProperty("B")) || id.equals(c.getProperty("E"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Order matters: readCharge runs before readRadical because radicals are set only on uncharged
	 * atoms. The result is true when the node has xyz.
	 */
	private boolean setAtomProperties(final CDXObject node, final MolAtom ma, final double xShift, final double yShift) throws MolFormatException {
		boolean is3d = false;
		is3d = readCoordinates(node, ma, xShift, yShift, is3d);
		readImplicitHydrogens(node, ma);
		readIsotope(node, ma);
		readRadical(node, ma);
		readCharge(node, ma);
		readChirality(node, ma);
		readReactionStereo(node, ma);
		readEnhancedStereo(node, ma);
		readQueryProperties(node, ma);
		readCxnQueryProperties(node, ma);
		readAtomColor(node, ma);
		return is3d;		
	}

	/**
	 * Color indices above the default 3 give the atom a set sequence number, reusing one set by
	 * readFormattedAtom, and color that set. Non-numeric values are ignored.
	 */
	private void readAtomColor(final CDXObject node, final MolAtom ma) {
		if (node.hasProp("color")) {
			try {
				final int colorID = Integer.parseInt((String) node.getProperty("color"));
				if (colorID > 3) {// default index for CDX is 3
					int atomSetSeq = ma.getSetSeq() == 0 ? setSeq++: ma.getSetSeq();
					ma.setSetSeq(atomSetSeq);
					mDocument.setAtomSetRGB(atomSetSeq, color[colorID].getRGB());
				}
			}catch (NumberFormatException e) {/**/}
		}
	}

	/**
	 * CXN_Query properties map to query properties H, X, R and r and to valence. Values must be
	 * integers; otherwise parseInt's exception propagates.
	 */
	private void readCxnQueryProperties(final CDXObject node, final MolAtom ma) {
		if (node.hasProp("CXN_Query_NumberOfHydrogens")) {
			final String NOH = (String) node.getProperty("CXN_Query_NumberOfHydrogens");
			ma.setQProp("H", Integer.parseInt(NOH));
		}
		if (node.hasProp("CXN_Query_Valence")) {
			final String QV = (String) node.getProperty("CXN_Query_Valence");
			ma.setValenceProp(Integer.parseInt(QV));
		}
		if (node.hasProp("CXN_Query_NumberOfConnections")) {
			final String NOC = (String) node.getProperty("CXN_Query_NumberOfConnections");
			ma.setQProp("X", Integer.parseInt(NOC));
		}
		if (node.hasProp("CXN_Query_NumberOfRings")) {
			final String NOR = (String) node.getProperty("CXN_Query_NumberOfRings");
			ma.setQProp("R", Integer.parseInt(NOR));
		}
		if (node.hasProp("CXN_Query_SmallestRingSize")) {
			final String SRS = (String) node.getProperty("CXN_Query_SmallestRingSize");
			ma.setQProp("r", Integer.parseInt(SRS));
		}
	}

	private void readQueryProperties(final CDXObject node, final MolAtom ma) {
		// set the xtra properites of an atom.
		if (node.hasProp("UnsaturatedBonds")) {
			final String unsatur = (String) node.getProperty("UnsaturatedBonds");
			if (unsatur.equals("MustBePresent")) {
				ma.setQProp("u", 1);
			}
		}
		// Substituent counts are capped at 6. SubstituentsExactly is read after SubstituentsUpTo
		// and overwrites it.
		if (node.hasProp("SubstituentsUpTo")) {
			try {
				int x = Integer.parseInt((String) node.getProperty("SubstituentsUpTo"));
				if (x > 6)
					x = 6;
				ma.setQProp("s", x);
			} catch (final NumberFormatException e) {
				// not numeric!
			}
		}
		if (node.hasProp("SubstituentsExactly")) {
			try {
				int x = Integer.parseInt((String) node.getProperty("SubstituentsExactly"));
				if (x > 6)
					x = 6;
				ma.setQProp("s", x);
			} catch (final NumberFormatException e) {
				// not numeric!
			}
		}
		if (node.hasProp("FreeSites")) {
			try {
				int fs = Integer.parseInt((String) node.getProperty("FreeSites"));
				// FreeSites 0 gives -2. Otherwise the number of bond children of the parent
				// fragment is subtracted and the result clamped to 0..6. Example: FreeSites 4 in a
				// fragment with 2 bonds gives 2.
				if (fs == 0) { // no free sites
					ma.setQProp("s", -2);
				} else {
					final CDXObject fr = node.Parent();
					CDXObject curr = fr.firstChild();
					int bondNumber = 0;
					while (curr != null) {
						if (curr.Type() == 32773) {
							++bondNumber;
						}
						curr = curr.Next();
					}
					fs = fs - bondNumber;
					if (fs > 6) {
						fs = 6;
					} else if (fs < 0) {
						fs = 0;
					}
					ma.setQProp("s", fs);
				}
			} catch (final NumberFormatException e) {
				// not numeric!
			}
		}
		// NoRingBonds, SimpleRing, Fusion, SpiroOrHigher and AsDrawn give 0, 2, 3, 4 and -2;
		// unknown values give -1.
		if (node.hasProp("RingBondCount")) {
			final String rbc = (String) node.getProperty("RingBondCount");
			int rbcnum = -1;
			if (rbc.equals("NoRingBonds"))
				rbcnum = 0;
			else if (rbc.equals("SimpleRing"))
				rbcnum = 2;
			else if (rbc.equals("Fusion"))
				rbcnum = 3;
			else if (rbc.equals("SpiroOrHigher"))
				rbcnum = 4;
			else if (rbc.equals("AsDrawn"))
				rbcnum = -2;
			ma.setQProp("rb", rbcnum);
		}
		// Only "true", in any case, sets query property h to 0; "false" is ignored.
		if (node.hasProp("ImplicitHydrogens")) { // possible values: true, false
			final String impH = (String) node.getProperty("ImplicitHydrogens");
			if (impH.equalsIgnoreCase("true"))
				ma.setQProp("h", 0);
		}
	}

	/**
	 * Absolute, Or, And and None set group types 1, 2, 3 and 0. Or and And read
	 * EnhancedStereoGroupNum: a missing or non-numeric number gives group 1, and a negative one
	 * throws. Unknown types are ignored.
	 */
	private void readEnhancedStereo(final CDXObject node, final MolAtom ma) throws MolFormatException {
		if (node.hasProp("EnhancedStereoType")) {
			final String stereoType = (String) node.getProperty("EnhancedStereoType");
			if (stereoType.equals("Absolute")) {
				ma.setStereoGroupType(1);
			} else if (stereoType.equals("Or")) {
				ma.setStereoGroupType(2);
				final String num = (String) node.getProperty("EnhancedStereoGroupNum");
				try {
					final int n = Integer.parseInt(num);
					if (n < 0) {
						throw new MolFormatException("negative number for stereo group");
					}
					ma.setStereoGroupNumber(n);
				} catch (final NumberFormatException ex) {
					ma.setStereoGroupNumber(1);
				}
			} else if (stereoType.equals("And")) {
				ma.setStereoGroupType(3);
				final String num = (String) node.getProperty("EnhancedStereoGroupNum");
				try {
					final int n = Integer.parseInt(num);
					if (n < 0) {
						throw new MolFormatException("negative number for stereo group");
					}
					ma.setStereoGroupNumber(n);
				} catch (final NumberFormatException ex) {
					ma.setStereoGroupNumber(1);
				}
			} else if (stereoType.equals("None")) {
				ma.setStereoGroupType(0);
			} // else, unknown type.
		}
	}

	/**
	 * Only Inversion and the spelling Retension give 1 and 2; any other value resets to 0.
	 */
	private void readReactionStereo(final CDXObject node, final MolAtom ma) {
		if (node.hasProp("RxnStereo")) {
			final String rxnStereo = (String) node.getProperty("RxnStereo");
			if (rxnStereo.equals("Inversion")) {
				ma.setReactionStereo(1);
			} else if (rxnStereo.equals("Retension")) {
				ma.setReactionStereo(2);
			} else {
				ma.setReactionStereo(0);
			}
		}
	}

	/**
	 * S and R in any case, and exactly "u", write under mask 24; other values leave the flags
	 * unchanged.
	 */
	private void readChirality(final CDXObject node, final MolAtom ma) {
		if (node.hasProp("AS")) {
			final String cip = (String) node.getProperty("AS");

			if (cip.equalsIgnoreCase("S")) {
				ma.setFlags(16, 24);
			} else if (cip.equalsIgnoreCase("R")) {
				ma.setFlags(8, 24);
			} else if (cip.equals("u")) {
				ma.setFlags(24, 24);
			}
		}
	}

	/**
	 * Charge is an integer string; a non-numeric value throws NumberFormatException.
	 */
	private void readCharge(final CDXObject node, final MolAtom ma) {
		if (!node.hasProp("Charge")) {
			return;
		}
		final String ch = (String) node.getProperty("Charge");
		ma.setCharge(Integer.parseInt(ch));
	}

	/**
	 * Singlet, Doublet and Triplet give 2, 1 and 3, and unknown values give 0. Nothing is set on
	 * charged atoms, which is why readCharge must run first.
	 */
	private void readRadical(final CDXObject node, final MolAtom ma) {
		if (node.hasProp("Radical")) {
			final String rad = (String) node.getProperty("Radical");
			int radical = 0;
			if (rad.equals("Singlet")) {
				radical = 2;
			} else if (rad.equals("Doublet")) {
				radical = 1;
			} else if (rad.equals("Triplet")) {
				radical = 3;
			}
			if(ma.getCharge() == 0){
				ma.setRadicalValue(AtomProperty.Radical.forIntValue(radical));
			}
		}
	}

	/**
	 * Non-numeric or zero isotopes leave the mass number unset.
	 */
	private void readIsotope(final CDXObject node, final MolAtom ma) {
		if (node.hasProp("Isotope")) {
			final String iso = (String) node.getProperty("Isotope");
			int mass = 0;
			try {
				mass = Integer.parseInt(iso);
			} catch (final NumberFormatException e) {
				//
			}
			if (mass != 0) {
				ma.setMassno(mass);
			}
		}
	}

	/**
	 * NumHydrogens sets the implicit hydrogen count. processNode's second pass calls this again
	 * after the bonds exist.
	 */
	private void readImplicitHydrogens(final CDXObject node, final MolAtom ma) {
		if (node.hasProp("NumHydrogens")) {
			final String nh = (String) node.getProperty("NumHydrogens");
			ma.setImplicitHcount(Integer.parseInt(nh));
		}
	}

	/**
	 * "p" gives a 2D position with y negated and the page shift applied. "xyz" overrides it, with
	 * z scaled but not shifted, and sets is3d. Nodes without either keep their previous position.
	 */
	private boolean readCoordinates(final CDXObject node, final MolAtom ma, final double xShift, final double yShift, boolean is3d) {
		if (node.hasProp("p")) {
			final String p = (String) node.getProperty("p");
			final String[] tarr = p.split(" ");
			ma.setXY(addCoord(Double.parseDouble(tarr[0]), xShift),
					addCoord(-Double.parseDouble(tarr[1]), yShift));
		}
		if (node.hasProp("xyz")) {
			is3d = true;
			final String xyz = (String) node.getProperty("xyz");
			final String[] tarr = xyz.split(" ");
			ma.setXYZ(addCoord(Double.parseDouble(tarr[0]), xShift),
					addCoord(-Double.parseDouble(tarr[1]), yShift),
					addCoord(Double.parseDouble(tarr[2]), 0d));
		}
		return is3d;
	}

	/**
	 * Ensures the R-group molecule has a root, then sends each page child to its handler. Groups,
	 * fragments, graphics, alternative groups and bracketed groups work on the root; tables, TLC
	 * plates and R-logic need the R-group molecule.
	 */
	private void processPage(final CDXObject page, final RgMolecule rg, final double xShift, final double yShift) throws MolFormatException {
		if (rg.getRoot() == null)
			rg.setRoot(new Molecule());
		final Molecule mol = rg.getRoot();
		CDXObject curr = page.firstChild();
		while (curr != null) {
			switch (curr.Type()) {
			case 32770: {
				processGroup(curr, mol, xShift, yShift, false);
				curr = curr.Next();
				break;
			}
			case 32771: {

				processFragment(curr, mol, xShift, yShift, false);
				curr = curr.Next();
				break;
			}
			case 32774: {
				processText(curr, xShift, yShift);
				curr = curr.Next();
				break;
			}
			case 32775: {
				processGraphic(curr, mol, xShift, yShift);
				curr = curr.Next();
				break;
			}
			case 32778: {
				processAltGroup(curr, mol, xShift, yShift);
				curr = curr.Next();
				break;
			}
			case 32791: {
				processBracketedGroup(curr, mol, xShift, yShift);
				curr = curr.Next();
				break;
			}
			case 32790: {
				processTable(curr, rg, xShift, yShift);
				curr = curr.Next();
				break;
			}
			case 32797: {
				processTLCPlate(curr, rg, xShift, yShift);
				curr = curr.Next();
				break;
			}
			case 32809: {
				processRLogic(curr, rg);
				curr = curr.Next();
				break;
			}
			default:
				curr = curr.Next();
			}
		}
	}

	/**
	 * Each sub-page of the table is read with its own shift. A sub-page with BoundsInParent gets a
	 * frame rectangle and a shift equal to its converted top-left corner, which already includes
	 * the outer shift. A sub-page without it is read with shift zero.
	 */
	private void processTable(CDXObject table, RgMolecule mol, double xShift, double yShift) throws MolFormatException {
		CDXObject curr = table.firstChild();
		while (curr != null) {
			switch (curr.Type()) {
			case 32769: 
				double xs = 0, ys = 0;
				if(curr.hasProp("BoundsInParent")){
					String tmp = (String)curr.getProperty("BoundsInParent");
			    	String[] tarr = tmp.split(" ");
			    	xs = addCoord(Double.parseDouble(tarr[0]),xShift);
			    	ys = addCoord(-Double.parseDouble(tarr[1]),yShift);
			    	MPoint topleft = new MPoint(xs,ys);
			    	MPoint bottomright = new MPoint(addCoord(Double.parseDouble(tarr[2]),xShift),addCoord(-Double.parseDouble(tarr[3]),yShift));
			    	MRectangle mr = new MRectangle(topleft,bottomright);
			    	mol.getDocument().addObject(mr);
			    }
				processPage(curr, mol, xs, ys);
				break;
			default:
				break;
			}
			curr = curr.Next();
		}
	}

	/**
	 * Nested bracketed groups are recorded first, so inner groups come earlier in the arrays.
	 * Groups without BracketedObjectIDs are not recorded.
	 */
	private void processBracketedGroup(final CDXObject bgr, final Molecule mol, final double xShift, final double yShift) throws MolFormatException {
		CDXObject curr = bgr.firstChild();
		while (curr != null) {
			switch (curr.Type()) {
			case 32791:
				processBracketedGroup(curr, mol, xShift, yShift);
				break;
			default:
				break;

			}
			curr = curr.Next();
		}
		final String ids = (String) bgr.getProperty("BracketedObjectIDs");
		if (ids == null) {// if there is no, do nothing
			return;
		}
		final String[] idarr = ids.split(" ");
		this.sgANum[this.sgNumber] = idarr.length;
		this.bracketedGroup[this.sgNumber] = bgr;
		++this.sgNumber;

		// calculated the length of the brackets..
		CDXObject bra = bgr.firstChild();
		// Looks up the graphics of the first two bracket children; both must exist in graphics.
		final CDXObject[] brackets = new CDXObject[2];
		int i = 0;
		while (bra != null) {
			if (bra.Type() == 32792) {
				final String braID = (String) bra.getProperty("GraphicID");
				brackets[i] = graphics.get(braID);
				if (++i == 2)
					break;
			}

			bra = bra.Next();
		}

		// first bracket
		String bb0 = (String) brackets[0].getProperty("BoundingBox");
		String[] tmp = bb0.split(" ");
		DPoint3 p1 = new DPoint3(addCoord(Double.parseDouble(tmp[0]), xShift),
				addCoord(-Double.parseDouble(tmp[1]), yShift), 0);
		DPoint3 p2 = new DPoint3(addCoord(Double.parseDouble(tmp[2]), xShift),
				addCoord(-Double.parseDouble(tmp[3]), yShift), 0);
		double size1 = (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);

		// second bracket
		bb0 = (String) brackets[1].getProperty("BoundingBox");
		tmp = bb0.split(" ");
		p1 = new DPoint3(addCoord(Double.parseDouble(tmp[0]), xShift), addCoord(
				-Double.parseDouble(tmp[1]), yShift), 0);
		p2 = new DPoint3(addCoord(Double.parseDouble(tmp[2]), xShift), addCoord(
				-Double.parseDouble(tmp[3]), yShift), 0);
		final double size2 = (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);
	}

	/**
	 * The BracketUsage value picks the sgroup type; a missing or unknown usage gives a generic
	 * group.
	 */
	private void postprocessBracketedGroup(final CDXObject bgr, final Molecule mol, final double xShift, final double yShift) {
		// Read the bracket type
		final String brUsage = (String) bgr.getProperty("BracketUsage");
		String actType = "Generic";

		if (brUsage != null)
			actType = brUsage;

		Sgroup sg;
		if (actType.equals("SRU")) { //
			sg = SgroupFactory.createSgroup(mol, SgroupType.SRU);
		} else if (actType.equals("Monomer")) { //
			sg = SgroupFactory.createSgroup(mol, SgroupType.MONOMER);
		} else if (actType.equals("Mer")) { //
			sg = SgroupFactory.createSgroup(mol, SgroupType.MER);
		} else if (actType.equals("Copolymer")) { //
			sg = SgroupFactory.createSgroup(mol, SgroupType.COPOLYMER);
		} else if (actType.equals("CopolymerAlternating")) { //
			sg = SgroupFactory.createSgroup(mol, SgroupType.COPOLYMER_ALT);
		} else if (actType.equals("CopolymerRandom")) { //
			sg = SgroupFactory.createSgroup(mol, SgroupType.COPOLYMER_RAN);
		} else if (actType.equals("CopolymerBlock")) { //
			sg = SgroupFactory.createSgroup(mol, SgroupType.COPOLYMER_BLK);
		} else if (actType.equals("Crosslink")) { //
			sg = SgroupFactory.createSgroup(mol, SgroupType.CROSSLINK);
		} else if (actType.equals("Graft")) { //
			sg = SgroupFactory.createSgroup(mol, SgroupType.GRAFT);
		} else if (actType.equals("Modification")) { //
			sg = SgroupFactory.createSgroup(mol, SgroupType.MODIFICATION);
		} else if (actType.equals("Component")) { //
			sg = SgroupFactory.createSgroup(mol, SgroupType.COMPONENT);
		} else if (actType.equals("MixtureOrdered")) { //
			sg = SgroupFactory.createSgroup(mol, SgroupType.FORMULATION);
		} else if (actType.equals("MixtureUnordered")) { //
			sg = SgroupFactory.createSgroup(mol, SgroupType.MIXTURE);
		} else if (actType.equals("MultipleGroup")) { //
			sg = SgroupFactory.createSgroup(mol, SgroupType.MULTIPLE);
		} else if (actType.equals("Generic")) { //
			sg = SgroupFactory.createSgroup(mol, SgroupType.GENERIC);
		} else if (actType.equals("Anypolymer")) { //
			sg = SgroupFactory.createSgroup(mol, SgroupType.ANY);
		} else {
			sg = SgroupFactory.createSgroup(mol, SgroupType.GENERIC);
		}

		// now add atoms to the sgroup..
		final String ids = (String) bgr.getProperty("BracketedObjectIDs");
		// each item corresponds to an atom or to the super atom of an abbreviated group
		final String[] idarr = ids.split(" ");

		// add atoms
		final SelectionMolecule sm = new SelectionMolecule();
		// The bracketed IDs that map to atoms, including superatoms of abbreviations, form a
		// selection.
		for (final String anIdarr : idarr) {
			final Object o = id.get(anIdarr);
			if (o instanceof MolAtom) {
				final MolAtom ma = (MolAtom) o;
				sm.add(ma);
			}
		}

		// Existing top-level sgroups whose superatom or whole graph is bracketed become children
		// of the new group. readMol processes groups from fewest IDs up, so inner groups exist
		// before the outer ones.
		int sgc = mol.getSgroupCount();

		for (int i = 0; i < sgc; i++) {
			final Sgroup tsg = mol.getSgroup(i);
			if (tsg == sg) // sg anyhow not in the sm.
				continue;
			if ((tsg instanceof SuperatomSgroup) && (sm.contains(((SuperatomSgroup) tsg).getSuperAtom()))) {
				// the super atom of this sgroup is bracketed
				if (tsg.getParentSgroup() == null) // or to another sgroup....
					sg.addChildSgroup(tsg);
			} else if (sm.contains(tsg.getSgroupGraph())) { // the whole sgroup is bracketed
				if (tsg.getParentSgroup() == null)
					sg.addChildSgroup(tsg);
			}
		}
		// The bracketed atoms then join the new group.
		for (final String anIdarr : idarr) {
			final Object o = id.get(anIdarr);
			if (o instanceof MolAtom) {
				final MolAtom ma = (MolAtom) o;
				mol.setSgroupParent(ma, sg, true);
			}
		}

		// getting additional data, like bonds, indexes, etc..
		if (sg instanceof RepeatingUnitSgroup) {
			final RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sg;
			final MolBond[] crbs = new MolBond[4];
			int braNum = 0, cbNum;

			// Crossing bonds: the k-th bracket's crossing-bond children fill slots k, k+2 and so
			// on below 4, so the first bracket fills slots 0 and 2 and the second fills 1 and 3.
			// The correspondence is set only when all four slots are filled.
			CDXObject bra = bgr.firstChild();

			while (bra != null) {
				if (bra.Type() == 32792) {
					CDXObject crb = bra.firstChild();
					cbNum = braNum;
					while (crb != null) {
						if (crb.Type() == 32793 && cbNum < 4) {
							crbs[cbNum] = (MolBond) id.get((String) crb.getProperty("BondID"));
							cbNum += 2;
						}
						crb = crb.Next();
					}
					++braNum;
				}
				bra = bra.Next();
			}
			boolean hasCrB = true;
			for (final MolBond crb : crbs) {
				if (crb == null) {
					hasCrB = false;
					break;
				}
			}
			if (hasCrB)
				rsg.setBondCorrespondence(crbs);
			final String flip = (String) bgr.getProperty("PolymerFlipType");

			if (flip != null && flip.equalsIgnoreCase("Flip"))
				rsg.setFlipped(true);

			// Star atoms are added after the crossing bonds and flip are set.
			rsg.addStarAtoms();

			final String srulabel = (String) bgr.getProperty("SRULabel");
			if (srulabel != null)
				sg.setSubscript(srulabel);
		} else if (sg instanceof MultipleSgroup) {
			for (final String anIdarr : idarr) {
				final MolAtom ma = (MolAtom) id.get(anIdarr);
				((MultipleSgroup) sg).setRepeatingUnitAtom(ma, true);
			}

			// RepeatCount must be present for multiple groups. It is truncated to an int, and 0
			// leaves the multiplier unchanged.
			final String repeatC = (String) bgr.getProperty("RepeatCount");
			final double rc = Double.parseDouble(repeatC);
			if (rc != 0) {
				((MultipleSgroup) sg).setMultiplier((int)rc);
			}
		}

		// ComponentOrder becomes a subscript such as "c2".
		final String cOrder = (String) bgr.getProperty("ComponentOrder");
		if (cOrder != null) {
			sg.setSubscript("c" + cOrder);
		}

		// EitherUnknown gives connectivity 0 and HeadToHead gives 1; any other pattern, or none,
		// gives 2.
		final String patt = (String) bgr.getProperty("PolymerRepeatPattern");
		if (patt != null) {
			if (patt.equals("EitherUnknown")) {
				sg.setConnectivity(0);
			} else if (patt.equals("HeadToHead")) {
				sg.setConnectivity(1);
			} else {
				sg.setConnectivity(2);
			}
		} else {
			sg.setConnectivity(2); // default: head to tail
		}
		// brackets
		// add additional bracket. Alway accept the 2 bracket limit.
		int braNum = 0;
		String[] braID = new String[2];
		CDXObject bra = bgr.firstChild();
		while (bra != null) {
			if (bra.Type() == 32792) {
				braID[braNum] = (String) bra.getProperty("GraphicID");
				bracketsWithoutGroup.remove(braID[braNum]);
				// remove all the different used arrows from the array.
				++braNum;
				if (braNum == 2) {
					braNum = 0;
					addBracket(braID, sg, xShift, yShift);
				}
			}
			bra = bra.Next();
		}
	}

	/**
	 * Only the first step with reactants is taken into the reaction. A later one switches to
	 * graphical-arrow reading and returns before its products, agents and map are read. Steps with
	 * only products are counted too.
	 */
	private void preprocessStep(final CDXObject step) throws MolFormatException {
		if (reactionArrows == null) {
			reactionArrows = new Vector<String>();
		}
		boolean stepCounted = false;

		final String r = (String) step.getProperty("ReactionStepReactants");
		if (r != null) {
			if (stepNum != 0) {
				// reaction steps is more than 1 for the page...
				// datamodel is not supported for multistep reactions
				readReactionUsingGraphicalArrows = true;
				++stepNum;
				return;
			} else {
				++stepNum;
				stepCounted = true;
			}

			// IDs are parsed as integers, and empty tokens from repeated spaces are skipped.
			final String[] rarr = r.trim().split(" ");
			if (reactants == null) { // based on that the component of the
										// molecule will be either in reactants
										// or in products.
				reactants = new IntVector();
			}
			for (final String aRarr : rarr) {
				if (!aRarr.equals(""))
					reactants.add(Integer.parseInt(aRarr));
			}
		}

		final String p = (String) step.getProperty("ReactionStepProducts");
		if (p != null) {
			if (!stepCounted) {
				++stepNum;
				stepCounted = true;
			}
			final String[] parr = p.trim().split(" ");
			if (products == null) {
				products = new IntVector();
			}
			for (final String aParr : parr) {
				if (!aParr.equals(""))
					products.add(Integer.parseInt(aParr));
			}
		}

		// Objects above and below the arrow both count as agents.
		final String agentsString = (String) step.getProperty("ReactionStepObjectsAboveArrow");
		if (agentsString != null) {
			final String[] agentIDs = agentsString.trim().split(" ");
			if (agents == null) {
				agents = new ArrayList<Integer>();
			}
			for (final String agentID : agentIDs) {
				if (!agentID.equals("")) {
					agents.add(Integer.parseInt(agentID));
				}
			}
		}

		final String agentsString2 = (String) step.getProperty("ReactionStepObjectsBelowArrow");
		if (agentsString2 != null) {
			final String[] agentIDs = agentsString2.trim().split(" ");
			if (agents == null) {
				agents = new ArrayList<Integer>();
			}
			for (final String agentID : agentIDs) {
				if (!agentID.equals("")) {
					agents.add(Integer.parseInt(agentID));
				}
			}
		}

		final String atomMap = (String) step.getProperty("ReactionStepAtomMap");
		if (atomMap != null) {
			// A new map starts when none exists or when this step lists only an atom map.
			if (this.mapping == null || r == null && p == null && agentsString == null && agentsString2 == null) {
				this.mapping = new HashMap<String, Integer>();
			}
			final String[] atomMapArray = atomMap.trim().split(" ");

			int currentMapNumber = 1;
			// The map holds pairs of node IDs. If either side of a pair already has a number, the
			// other side shares it; otherwise both get a new number counting from 1 within this
			// step. Example: "10 20 11 21" maps 10 and 20 to 1 and 11 and 21 to 2; a later pair
			// "20 30" maps 30 to 1.
			for (int i = 0; i < atomMapArray.length; i += 2) {
				final String reactantMap = atomMapArray[i];
				final String productMap = atomMapArray[i+1];
				if (this.mapping.get(reactantMap) != null) {
					this.mapping.put(productMap, this.mapping.get(reactantMap));
				} else if (this.mapping.get(productMap) != null) {
					this.mapping.put(reactantMap, this.mapping.get(productMap));
				} else {
					this.mapping.put(reactantMap, currentMapNumber);
					this.mapping.put(productMap, currentMapNumber);
					++currentMapNumber;
				}
			}

			// Climbs to the enclosing object of type 32769 (the type readMol reads as pages) so
			// label fragments used by the map are read as chemistry again.
			CDXObject pageObj = step.Parent();
			while (pageObj.Type() != 32769) {
				pageObj = pageObj.Parent();
			}
			reprocessFragmentsForReactionMapping(pageObj);
		}

		// The step's arrow IDs are appended to reactionArrows.
		final String arrows = (String) step.getProperty("ReactionStepArrows");
		if (arrows != null) {
			final String[] arrowIndexes = arrows.trim().split(" ");
			Collections.addAll(reactionArrows, arrowIndexes);
		}

	}

	/**
	 * Preprocesses each step child of a scheme; other children are ignored.
	 */
	private void preprocessScheme(final CDXObject scheme) throws MolFormatException {
		if (reactionArrows == null) {
			reactionArrows = new Vector<String>();
		}
		CDXObject curr = scheme.firstChild();
		while (curr != null) {
			if (curr.Type() == 32782) {
				preprocessStep(curr);
			}
			curr = curr.Next();
		}
	}

	/**
	 * Marks the fragments that are not interpreted chemically as chemical ones
	 * if their first node takes part in the reaction atom mapping.
	 * 
	 * @param obj the object the recursive walk starts from
	 */
	private void reprocessFragmentsForReactionMapping(final CDXObject obj){
		// Walks the subtree by recursing into the next sibling and the first child, so the
		// recursion depth grows with the number of siblings.
		if(obj.Type() == 32771 
				&& "False".equals(obj.getProperty(INTERPRET_CHEMICALLY))){
			final CDXObject fragmentNode = obj.firstChild();
			if(this.mapping != null && this.mapping.containsKey(fragmentNode.ID())) {
				//adding to reaction scheme:
				obj.setProperty(INTERPRET_CHEMICALLY, "True");
			}
		}
		
		if(obj.Next()!=null){
			reprocessFragmentsForReactionMapping(obj.Next());
		}
		if(obj.firstChild()!=null){
			reprocessFragmentsForReactionMapping(obj.firstChild());
		}			
	}

	/**
	 * Imports a fragment into the molecule, or into a reaction component or an
	 * R-group definition if it belongs to one.
	 * @param cdxObject
	 * @param molecule
	 * @param xShift
	 * @param yShift
	 * @param inSgroup
	 * @throws MolFormatException
	 */
	void processFragment(final CDXObject cdxObject, final Molecule molecule,
			final double xShift, final double yShift, final boolean inSgroup) 
			throws MolFormatException 
	{
		// A label fragment (INTERPRET_CHEMICALLY "False") is skipped when
		// shouldNotInterpretChemically finds label text, which that method draws as text instead.
		if ("False".equals(cdxObject.getProperty(INTERPRET_CHEMICALLY)) && shouldNotInterpretChemically(cdxObject,xShift, yShift)) 
			return;
		
		// A computed box is stored because isInRgroup needs one on every fragment.
		if (!cdxObject.hasProp("BoundingBox")) 
			cdxObject.setProperty("BoundingBox", getBoundingBox(cdxObject));

		Molecule subjectMolecule = molecule;
		boolean isReactionMolecule = false;

		int reactantOrProduct = -1;
		final int isInRgroup = isInRgroup(cdxObject);		
		if (!inSgroup) 
		{
			// Outside abbreviations the target is chosen here. A fragment inside an R-group box
			// goes to a fresh molecule that becomes that R-group. Otherwise reaction steps decide
			// the component by fragment ID, or, for ChemDraw above version 4.5 without steps, the
			// fragment's position against the single arrow decides.
			if (!altgr.isEmpty() && isInRgroup >= 0) 
			{
				subjectMolecule = new Molecule();
				isReactionMolecule = true;
			} 
			else if (!readReactionUsingGraphicalArrows && (reactants != null || products != null || agents != null)) 
				reactantOrProduct = getReactantOrProduct(cdxObject, reactantOrProduct);
			else if ((CreationProgram.ChemDraw == creationProgram && version > 4.5) && !readReactionUsingGraphicalArrows 
					&& reactants == null && products == null && agents == null) 
				reactantOrProduct = getReactantOrProduct(cdxObject, xShift, yShift, reactantOrProduct);
			subjectMolecule = getMolecule(molecule, subjectMolecule, reactantOrProduct);
		}

		// Nodes come first so every atom is in id, then multi-center groups, which refer to atoms,
		// then bonds and graphics, since bonds look up both ends.
		final List<CDXObject> multicenterNodes = new ArrayList<CDXObject>();
		CDXObject curr = cdxObject.firstChild();
		while (curr != null) 
		{
			switch (curr.Type()) 
			{
			case 32772:
				processNode(curr, subjectMolecule, xShift, yShift, inSgroup, multicenterNodes);
				curr = curr.Next();
				break;
			default:
				curr = curr.Next();
			}
		}
		
		for (final CDXObject obj : multicenterNodes) 		
			processMuliCenterNodes(obj, subjectMolecule);

		curr = cdxObject.firstChild();
		while (curr != null) 
		{
			if (curr.Type() == 32773) 
				processBond(curr, subjectMolecule, inSgroup);
			 else if (curr.Type() == 32775) 
				processGraphic(curr, subjectMolecule, xShift, yShift);
			curr = curr.Next();
		}

		if (isReactionMolecule) 
			processReactionMolecule(molecule, subjectMolecule, isInRgroup);

		// A component found for a target that is not a reaction is fused back into that target.
		if (reactantOrProduct != -1 && !(molecule instanceof RxnMolecule)) 
			molecule.fuse(subjectMolecule, false);
		
		// Connection points queued while reading this fragment become R-group attachment points.
		if (!inSgroup) // not inside an abbreviated group
			processNotSGroup(cdxObject, xShift, yShift);
		
		CDXObject node = cdxObject.firstChild();
		// The enclosing group's ID and the fragment's ID are stored as molecule properties.
		if (cdxObject.Parent() != null && cdxObject.Parent().Type() == 32770) 
			subjectMolecule.setProperty("cdx:groupId", String.valueOf(cdxObject.Parent().getID()));
		subjectMolecule.setProperty("cdx:fragmentId", String.valueOf(cdxObject.getID()));
		// A second pass over the children handles settings that need bonds: hydrogen wedges, link
		// counts, ligand order and property children.
		while (node != null) 
		{
			processNode(subjectMolecule, node,explicitHWithWedgeAdder, ligandOrderSetter); // handle properties and issues concerning molecule as a whole 
			node = node.Next();
		}		
	}

	void processNode(Molecule subjectMolecule, CDXObject node, ExplicitHWithWedgeAdder explicitHWithWedgeAdder, LigandOrderSetter ligandOrderSetter) 
	{
		if(node.Type() == 32772) 
		{
			Object object= id.get(node.ID());
			if(object instanceof MolAtom) 
			{			
				MolAtom atom=(MolAtom)object;
				// HDash true adds one explicit hydrogen with flag 32 and HDot true with flag 16,
				// so a node with both gets two.
				if(node.hasProp("HDash")) 
				{
					String hDash = (String)node.getProperty("HDash");
					if(Boolean.parseBoolean(hDash))
					{
						explicitHWithWedgeAdder.addExplicitHWithWedge(subjectMolecule, atom, 32);				
					}				
				}
				if(node.hasProp("HDot")) 
				{
					String hDot = (String)node.getProperty("HDot");
					if(Boolean.parseBoolean(hDot)) 											
						explicitHWithWedgeAdder.addExplicitHWithWedge(subjectMolecule, atom, 16);								
				}
				// Both counts start at 1, and a missing or non-numeric value keeps 1 after logging
				// a warning. Example: LinkCountLow 1 and LinkCountHigh 4 allow one to four
				// repetitions.
				if(node.hasProp("LinkCountLow") || node.hasProp("LinkCountHigh")) 
				{ 	
					int minimumNumberOfRepetitions = 1;
					int maximumNumberOfRepetitions = 1;
					try 
					{
						String linkCountLow = (String)node.getProperty("LinkCountLow");
						minimumNumberOfRepetitions = Integer.parseInt(linkCountLow);						
					}
					catch  (Exception exception) 
					{
						LOG.log(Level.WARNING, exception.getMessage());
					}
					try 
					{
						String linkCountHigh = (String)node.getProperty("LinkCountHigh");
						maximumNumberOfRepetitions = Integer.parseInt(linkCountHigh);
					}
					catch  (Exception exception) 
					{
						LOG.log(Level.WARNING, exception.getMessage());
					}
					//repetition values of the anchor point
					atom.setMinRepetitions(minimumNumberOfRepetitions);
					atom.setMaxRepetitions(maximumNumberOfRepetitions);
					atom.setLinkNodeDefaultOuters();
				}
				if(node.hasProp("NodeType")) 
				{
					if(node.getProperty("NodeType").equals("NamedAlternativeGroup")) 
					{
						// BondOrdering lists bond IDs whose position gives the ligand order of the
						// neighbour across each bond.
						String bondOrder = (String) node.getProperty("BondOrdering");
						if( bondOrder != null ) 
						{
							String[] ordering = bondOrder.split(" ");
							for (int i = 0; i < ordering.length; i++) {
								ligandOrderSetter.setLigandOrder(atom, ordering[i], i);
							}
						}
					}
				}
				// NumHydrogens is applied again at the end of this pass.
				readImplicitHydrogens(node, atom);
			}						
		}
		else if(node.Type() == 32785) 
		{
			// Children of type 32785 store their trimmed Value under Name as a molecule property;
			// a missing Value adds nothing.
			Object name = node.getProperty("Name");
			String nameAsText = name.toString();
			Object propertyValue = node.getProperty("Value");
			final boolean propertyValueIsPresent = propertyValue != null;
			if(propertyValueIsPresent) 
			{
				String propertyValueAsText = propertyValue.toString();
				propertyValueAsText=propertyValueAsText.trim();
				subjectMolecule.setProperty(nameAsText, propertyValueAsText);				
			}					
		}
	}

	/**
	 * With ConnectionOrder, the i-th listed point becomes R-group attachment point i+1 on the atom
	 * its ID maps to. The point's ConnectionPointOrder is used as bond order (1 if not numeric),
	 * and the new attachment atom takes the point's atom properties. Without ConnectionOrder, each
	 * queued point becomes attachment point 1. The map is cleared either way so points do not
	 * carry over to the next fragment.
	 */
	private void processNotSGroup(CDXObject cdxObject, double xShift, double yShift) throws MolFormatException {
		String tmpConnections = (String) cdxObject.getProperty("ConnectionOrder");
		if(tmpConnections != null) 
		{
			String[] connections = tmpConnections.split(" ");
			for(int i = 0; i < connections.length ; i++){
				MolAtom ma = (MolAtom)id.get(connections[i]);

                CDXObject externalConnectionPoint= connectionPoints.get(connections[i]);
				String orderS= (String)externalConnectionPoint.getProperty("ConnectionPointOrder");
				int order=1;
				try 
				{
					order =Integer.parseInt(orderS);
				}
				catch (NumberFormatException e) {}

                MolAtom con= ma.addRgroupAttachmentPoint(i+1, order);
				setAtomProperties(externalConnectionPoint, con, xShift, yShift);
			}
			connectionPoints.clear();
		}

		if(!connectionPoints.isEmpty()) 
		{
			for (String cp : connectionPoints.keySet()) 
			{                                
                final CDXObject externalConnectionPoint= connectionPoints.get(cp);
				MolAtom ma = (MolAtom) id.get(cp);

                String orderS= (String)externalConnectionPoint.getProperty("ConnectionPointOrder");
				int order=1;
				try 
				{
					order =Integer.parseInt(orderS);
				}
				catch (NumberFormatException e) {}

                MolAtom con= ma.addRgroupAttachmentPoint(1, order);
				setAtomProperties(externalConnectionPoint, con, xShift, yShift);	
			}
			connectionPoints.clear();
		}	
	}

	/**
	 * The R-group molecule is the molecule's parent, or its forefather when the molecule is a
	 * reaction component; anything else throws. subjectMolecule becomes a member of R-group
	 * isInRgroup.
	 */
	private void processReactionMolecule(Molecule molecule, Molecule subjectMolecule, int isInRgroup) throws MolFormatException {
		RgMolecule rgm;
		if (molecule.getParent() instanceof RgMolecule) {
			rgm = (RgMolecule) molecule.getParent();
		} else if (molecule.getForefather() instanceof RgMolecule) {
			// the molecule is a component of a reaction, not the root of the R-group molecule
			rgm = (RgMolecule) molecule.getForefather();
		} else
			throw new MolFormatException(
					"importing rgroup to a non RgMolecule");
		rgm.addRgroup(isInRgroup, subjectMolecule);  
	}

	/**
	 * All direct text children become text boxes first. If the fragment's first child has a text
	 * child, that text is drawn too and true makes processFragment skip the fragment; otherwise
	 * the fragment is read as chemistry.
	 */
	boolean shouldNotInterpretChemically(final CDXObject cdxObject, final double xShift, final double yShift) {
		CDXObject firstChild;
		for(firstChild = cdxObject.firstChild(); firstChild != null; firstChild =firstChild.Next()) 
			if (firstChild.Type() == 32774) 
				processText(firstChild, xShift, yShift);			

		firstChild = cdxObject.firstChild();
		CDXObject textChild;
		for(textChild = firstChild.firstChild(); textChild != null; textChild = textChild.Next()) 
			if (textChild.Type() == 32774) // text of a textbox
				break;				
		if (textChild != null) 
		{
			processText(textChild, xShift, yShift);
			return true;
		}
		else
			return false;
	}

	/**
	 * -1 keeps the given target. Any component kind gives a new molecule, added to the reaction
	 * only when the target is an RxnMolecule; otherwise processFragment fuses it back.
	 */
	private Molecule getMolecule(Molecule molecule, Molecule subjectMolecule, int reactantOrProduct) {
		if (reactantOrProduct != -1) 
		{
			// a reaction component..
			subjectMolecule = new Molecule();
			if (molecule instanceof RxnMolecule) 
				((RxnMolecule) molecule).addComponent(subjectMolecule, reactantOrProduct);
		}
		return subjectMolecule;
	}

	/**
	 * Uses the position of the first node only, since the loop stops at a second node; a first
	 * node that is an anonymous alternative group means no component. The kind comes from
	 * RxnMolecule.determineType against arrowCoords, and only when exactly one arrow was seen. A
	 * fragment without positions is tested at (0, 0, 0).
	 */
	private int getReactantOrProduct(CDXObject cdxObject, double xShift, double yShift, int reactantOrProduct) {
		boolean isReaction = true;
		CDXObject node = cdxObject.firstChild();
		int nodeChildCount = 0;
		double x=0, y=0, z=0;
		while (node != null) 
		{
			if (node.Type() == 32772) 
			{									
				++nodeChildCount;
				if (nodeChildCount > 1) 
					break;
				if (node.hasProp("NodeType") && node.getProperty("NodeType").equals("AnonymousAlternativeGroup")) 
				{
					isReaction = false;
					break;
				}
				if(node.hasProp("p")) 
				{
					final String p = (String) node.getProperty("p");
					final String[] tarr = p.split(" ");
					x=addCoord(Double.parseDouble(tarr[0]), xShift);
					y=addCoord(-Double.parseDouble(tarr[1]), yShift);
				}
				if(node.hasProp("xyz")) 
				{
					final String xyz = (String) node.getProperty("xyz");
					final String[] tarr = xyz.split(" ");
					x=addCoord(Double.parseDouble(tarr[0]), xShift);
					y=addCoord(-Double.parseDouble(tarr[1]), yShift);
					z=addCoord(Double.parseDouble(tarr[2]),0d);
				}
			}
			node = node.Next(); //for node based traversal			
		}			
		if (isReaction && arrowNum == 1) 
			reactantOrProduct = RxnMolecule.determineType(x,y,z, arrowCoords);								
		return reactantOrProduct;
	}

	/**
	 * Membership by fragment ID: reactants give 0, products 1 and agents 2, checked in that order.
	 * An unlisted fragment returns the input value.
	 */
	private int getReactantOrProduct(CDXObject cdxObject,int reactantOrProduct) {
		if (reactants != null && reactants.contains(cdxObject.getID())) 
			reactantOrProduct = 0;
		else if (products != null && products.contains(cdxObject.getID())) 
			reactantOrProduct = 1;
		else if (agents != null && agents.contains(cdxObject.getID())) 		
			reactantOrProduct = 2;						
		return reactantOrProduct;
	}

	/**
	 * The node ID is mapped to the group's central atom so bonds drawn to the multi-center node
	 * attach there.
	 */
	private void processMuliCenterNodes(final CDXObject node, final Molecule mol) throws MolFormatException {		
		final MulticenterSgroup sg = readMulticenter(node, mol);
		id.put(node.ID(), sg.getCentralAtom());
	}

    /**
     * Returns the number of an R-group whose box contains the fragment's box, with y negated on
     * both. It returns 0 when the containing name has no number and -1 when no box contains the
     * fragment. HashMap order decides among several containing boxes. Example: "R1 0 0 100 100"
     * contains the fragment box "10 10 50 50", giving 1.
     */
    private int isInRgroup(final CDXObject fr) {
		final Set keys = altgr.keySet();
		final Iterator i = keys.iterator();

		while (i.hasNext()) {
			final String key = (String) i.next();

			// obtain the boundigbox of ith rgroup..
			String bb = (String) altgr.get(key);

			String[] tarr = bb.split(" ");
			final String rgname = tarr[0];
			final double altg_left = Double.parseDouble(tarr[1]);
			final double altg_top = -Double.parseDouble(tarr[2]);
			final double altg_right = Double.parseDouble(tarr[3]);
			final double altg_bottom = -Double.parseDouble(tarr[4]);

			// find the boundingbox of the obj...
			bb = (String) fr.getProperty("BoundingBox");
			tarr = bb.split(" ");
			final double left = Double.parseDouble(tarr[0]);
			final double top = -Double.parseDouble(tarr[1]);
			final double right = Double.parseDouble(tarr[2]);
			final double bottom = -Double.parseDouble(tarr[3]);
			final String rgnumber = rgname.substring(1);

			// check if the fragment lies inside the R-group box
			if (altg_left <= left && altg_top >= top && altg_bottom <= bottom && altg_right >= right) {
				try {
					return Integer.parseInt(rgnumber);
				} catch (final NumberFormatException nfe) {
					return 0;
				}
			}
		}
		return -1;
	}

    private void processText(CDXObject textObject,double xShift, double yShift) {
        String text = (String) textObject.getProperty("Text");
		String plusSign = "+";
		// Missing text is dropped. A lone "+" between components is also dropped unless reading by
		// graphical arrows.
		if(text == null || (text.equals(plusSign) && !readReactionUsingGraphicalArrows)) return;
		String trimmedText = text.trim();
		// "No Structure" text with a box becomes a no-structure placeholder at the box centre.
		if (trimmedText.equals("No Structure") && textObject.hasProp("BoundingBox")) 
		{
			String tmp = (String) textObject.getProperty("BoundingBox");
			String[] boundingBoxCoordinates = tmp.split(" ");
			double left= addCoord(Double.parseDouble(boundingBoxCoordinates[0]), xShift);
			double top= addCoord(-Double.parseDouble(boundingBoxCoordinates[1]), yShift);
			double right= addCoord(Double.parseDouble(boundingBoxCoordinates[2]), xShift);
			double bottom=addCoord(-Double.parseDouble(boundingBoxCoordinates[3]), yShift);			
			MPoint topLeft = new MPoint(left, top);
			MPoint bottomRight = new MPoint(right, bottom);		
			
			double x = (topLeft.getLocation().x + bottomRight.getLocation().x) / 2.;
			double y = (topLeft.getLocation().y + bottomRight.getLocation().y) / 2.;
			DPoint3 location = new DPoint3(x, y, 0);																		
			NoStructure.createInDocumentAt(location, mDocument);
			return;
		}
		MTextBox textbox = new MTextBox();
		// Lone carriage returns become newlines; text containing CRLF is left as it is.
		if(text.contains("\r") && !text.contains("\r\n"))
			text = text.replaceAll("\r", "\n");
		// The box is set before rotation because the rotation turns about its centre.
		setBoundingBox(textObject, xShift, yShift, textbox);
		setRotationAngle(textObject, textbox);
		textbox.setAutoSize(true);
		StringBuffer formattedText = readFormattedText(textObject, text, true);
		readJustification(textObject, textbox);
		String formattedTextAsString = formattedText.toString();
		textbox.setAttribute("text", formattedTextAsString);
		mDocument.addObject(textbox);		
	}

	/**
	 * Any justification other than left or right, in any case, becomes center; no justification
	 * leaves the default.
	 */
	private void readJustification(final CDXObject text, final MTextBox textbox) {
		String haling = (String) text.getProperty("Justification");
		if(haling != null) {
			if(!"left".equalsIgnoreCase(haling) && !"right".equalsIgnoreCase(haling)){
				haling = "center";
			}
			textbox.setAttribute("halign", haling);
		}
	}

	/**
	 * Builds runs of "{options}text" from style children of type 258. Sub- and superscript, and
	 * the closing options for bold and italic, are written only when the state changes. Bold and
	 * italic themselves are written on every run that has them.
	 */
	private StringBuffer readFormattedText(final CDXObject text, String t2, boolean isTextBox) {
		CDXObject style = text.firstChild();
		StringBuffer formattedText = new StringBuffer();		
		int begin=0, end=0;
		boolean wasBold = false, wasItalic = false, wasSub = false, wasSuper = false; 
		while (style != null) 
		{
			if (style.Type() != 258) 
			{
				style = style.Next();
				continue;
			}
			try 
			{
				StringBuffer styleOpts = new StringBuffer("{");
				String strFace = (String) style.getProperty("face");
				if (strFace == null || strFace.equals("")) {
					strFace = "0";
				}

				// process style
				final int face = Integer.parseInt(strFace);
				// Face bit 32 alone starts subscript options and bit 64 alone starts superscript.
				// When both or neither are set, an active subscript or superscript is closed.
				if ((face & 32) != 0 && (face & 64) == 0) {
					if (!wasSub) {
						styleOpts.append("subL=-1,");
						styleOpts.append("scale=0.7,");
						styleOpts.append("dy=-0.4,");
						wasSub = true;
					}
				} else if (wasSub) {
					styleOpts.append("subL=0,");
					styleOpts.append("scale=1,");
					wasSub=false;
				}

				if ((face & 64) != 0 && (face & 32) == 0) {
					if (!wasSuper) {
						styleOpts.append("subL=1,");
						styleOpts.append("scale=0.7,");
						styleOpts.append("dy=0.6,");
						wasSuper = true;
					}
				} else if (wasSuper){
					styleOpts.append("subL=0,");
					styleOpts.append("scale=1,");
					wasSuper = false;
				}
				

				if ((face & 1) != 0) {
					styleOpts.append("bold,");
					wasBold = true;
				} else if (wasBold) {
					styleOpts.append("nobold,");
					wasBold=false;
				}
				if ((face & 2) != 0) {
					styleOpts.append("italic,");
					wasItalic = true;
				} else if (wasItalic) {
					styleOpts.append("noitalic,");
					wasItalic = false;
				}
				final String fontId = (String) style.getProperty("font");
				final CDXObject font = fonts.get(fontId);
				String fontName="SansSerif";
				if (font != null) {
					fontName = (String) font.getProperty("name");
				}

				styleOpts.append("font=" + fontName + ",");

				final String strSize = (String) style.getProperty("size");
				// CDX sizes are divided by 20 when fromCDX. Example: 200 gives 10.0.
				double size = Double.parseDouble(strSize);
				if (fromCDX) {
					size /= 20;
				}
				styleOpts.append("size=" + size + ",");
				if(color != null) {
					String strColorId = (String) style.getProperty("color");
					if (strColorId == null || strColorId.equals("")) {
						strColorId = "0";
					}
					int colorId = Integer.parseInt(strColorId);
					// getRGB returns ARGB, whose hex form for an opaque color has 8 digits; the
					// first two (alpha) are dropped. Example: Color.red gives "ffff0000" and
					// fg=#ff0000. A missing color index counts as 0.
					String rgb = Integer.toHexString(color[colorId].getRGB());
					rgb = rgb.substring(2, rgb.length());
					styleOpts.append("fg=#" + rgb);
				}
				styleOpts.append("}");
				String currentText;
				// With fromCDX, the run is the slice from the previous end to the next style's
				// charstart, lowered by the number of CJK ideographs before it; the last run takes
				// the rest. Otherwise each style carries its own Text.
				if(fromCDX) {
					if(style.Next() != null) {
						String strEnd=(String) style.Next().getProperty("charstart");
						end = Integer.parseInt(strEnd);
						end -= countChineseChars(t2, end);
					}
					else {
						end = t2.length();
					}					
					currentText = "";
					if(begin<t2.length()) {						
						if(end < t2.length() ) {							
							currentText = t2.substring(begin, end); 
						}
						else {							
							currentText = t2.substring(begin);
						}
					}
					begin=end;
				}
				else {
					currentText = (String) style.getProperty("Text");	
				}
				formattedText.append(styleOpts.toString()+currentText);
			} catch (final NumberFormatException e) {					
				e.printStackTrace();
			}
			style = style.Next();
		}
		return formattedText;
	}

	/**
	 * RotationAngle is in 1/65536 degree and is negated for the flipped y axis. Example: 5898240
	 * gives -90 degrees. The box turns about its own centre.
	 */
	private void setRotationAngle(final CDXObject text, final MTextBox textbox) {
		if(text.hasProp("RotationAngle")) {
			final double angle = -Double.parseDouble((String) text.getProperty("RotationAngle")) / 65536;			
			CTransform3D rotation = new CTransform3D();
			rotation.setRotation(1, 1, 1, Math.toRadians(angle));
			DPoint3 center = new DPoint3();
			textbox.calcCenter(center, null);
			rotation.setRotationCenter(center);
			textbox.transform(rotation, 0, null);
		}		
	}	

	/**
	 * The box corners use the same conversion as other boxes: x shifted, y negated then shifted.
	 */
	private void setBoundingBox(final CDXObject text, final double xShift, final double yShift, final MTextBox textbox) {
		if(text.hasProp("BoundingBox")) {
			final String tmp = (String) text.getProperty("BoundingBox");
			final String[] tarr = tmp.split(" ");
			final double left= addCoord(Double.parseDouble(tarr[0]), xShift);
			final double top= addCoord(-Double.parseDouble(tarr[1]), yShift);
			final double right= addCoord(Double.parseDouble(tarr[2]), xShift);
			final double bottom=addCoord(-Double.parseDouble(tarr[3]), yShift);
			
			final MPoint tL = new MPoint(left,top);
			final MPoint bR = new MPoint(right,bottom);
			textbox.setCorners(tL, bR);
		}		
	}

	/**
	 * Counts CJK unified ideographs from the start of the string, lowering the limit by one for
	 * each one found. Example: a string beginning with one ideograph followed by "ab", with index
	 * 2, returns 1 after examining only the first character.
	 */
	private int countChineseChars(final String string, int index) {
		int chineseCharCount = 0;
		for (int i = 0; i < index ; i++) {
			if ((i < string.length()) && Character.UnicodeBlock.of(string.charAt(i)).equals(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)) {
				chineseCharCount++;
				index--;
			}
		}
		return chineseCharCount;
	}

	public boolean readMol(final CDXObject root, final Molecule mol) throws MolFormatException {
		// A null root reads nothing and returns false.
		if(root == null) return false;
		hasBondColoring = false;
		mDocument = mol.getDocument();
		if (mDocument == null)
			mDocument = new MDocument(mol); 
		int dotIndex=0;
		// The version is the text between the program name and the first '.'. Example: "ChemDraw
		// 12.0" gives 12. A parsing failure leaves 0, as does an unknown program, whose parsing
		// starts at index 0.
		if(root.hasProp("CreationProgram")) 
		{
			final String versionInfo = (String) root.getProperty("CreationProgram");
			dotIndex = versionInfo.indexOf(".");
			int start=0;
            if (versionInfo.startsWith("ChemDraw")) {
                start = "ChemDraw".length();
                creationProgram = CreationProgram.ChemDraw;
            } else if (versionInfo.startsWith("CS CDX driver")) {
                start = "CS CDX driver".length();
                creationProgram = CreationProgram.CS_CDX_driver;
            }
            try {
				version = Double.parseDouble(((String)root.getProperty("CreationProgram")).substring(start, dotIndex));
			} catch(NumberFormatException | StringIndexOutOfBoundsException e){}
		}

		RgMolecule rgmol = null;
		// A plain molecule is wrapped as the root of a new RgMolecule so R-groups and reactions
		// have a home.
		if (mol instanceof RgMolecule)
			rgmol = (RgMolecule) mol;
		else { // construct rgroupmolecule..
			rgmol = new RgMolecule();
			rgmol.setRoot(mol);
		}

		final Molecule m = rgmol;
        MDocument md = m.getDocument();
        if(md == null) {
            md = new MDocument(m);
            mDocument = md;
        }

		if(root.hasProp("FromCDX")) fromCDX = true;
        // One CDX bond length becomes 1.54 Marvin units, so a default ChemDraw bond becomes 1.54.
        double cdxBondLength = 1966080; // Default bond length of ChemDraw
        if (root.hasProp("BondLength"))
            cdxBondLength = Double.parseDouble((String) root.Prop("BondLength"));
        cdxUnitsToMarvin = 1.54 / cdxBondLength;

		String name = (String) root.getProperty("Name");
		if (name != null)
			m.setName(name);

		String comment = (String) root.getProperty("Comment");
		if (comment != null)
			m.setComment(comment);

		String lw = (String) root.getProperty("LineWidth");
		if (lw != null)
			lineWidth = Double.parseDouble(lw);

		// The font table comes from the fonttable property when fromCDX, and otherwise from the
		// first root child of type 256.
		CDXObject fontTable = null;
		if (fromCDX)
			fontTable = (CDXObject) root.getProperty("fonttable");
		else {
			fontTable = root.firstChild();
			while (true) {
				if (fontTable == null || fontTable.Type() == 256)
					break;
				fontTable = fontTable.Next();
			}
		}
		if (fontTable != null) {
			CDXObject font = fontTable.firstChild();
			while (font != null) {
				fonts.put(font.ID(), font);
				font = font.Next();
			}
		}

		if (fromCDX) {
			color = (Color[]) root.getProperty("colors");
		} else {
			// The color table is the first root child of type 768. Its children are counted to
			// size the array, black and white take slots 0 and 1, and children of type 769 fill
			// from slot 2 with float r, g and b components.
			CDXObject colorTable = root.firstChild();
			while (true) {
				if (colorTable == null || colorTable.Type() == 768   )
					break;
				colorTable = colorTable.Next();
			}
			CDXObject icolor = colorTable.firstChild();
			int colornum = 0;
			while (icolor != null) {
				++colornum;
				icolor = icolor.Next();
			}
			icolor = colorTable.firstChild();
			color = new Color[colornum + 1];
			color[0] =Color.black; //black
			color[1] =Color.white; //white 
			colornum = 2;
			while (icolor != null) {
				if (icolor.Type() == 769) {
					color[colornum] = new Color(Float.parseFloat((String)icolor.getProperty("r")),
                            Float.parseFloat((String)icolor.getProperty("g")),
                            Float.parseFloat((String)icolor.getProperty("b")));
					++colornum;
				}
				icolor = icolor.Next();
			}
		}

		// Preprocessing must come before building, since it fills id, altgr, graphics, the step
		// lists and the arrow data.
		preprocessCDX(root);

		// remove the "fragments" holded for textboxes 
		// from the reactionSteps structure
		removeTextBoxFragments(reactants);
		// Label fragments are removed from the reactant and product lists, since they are not real
		// components.
		removeTextBoxFragments(products);	
		
		// check for backward compatibility with the format.
		if (products != null && products.size() == 0 && reactants != null	&& reactants.size() == 0) {
			// When steps listed only label fragments, both lists are empty and reading falls back
			// to graphical arrows.
			readReactionUsingGraphicalArrows = true;
		}	
		RgMolecule rg = (RgMolecule) m;
		Molecule rootMol  = rg.getRoot();
		// A reaction root is used when there is exactly one step, or when there is no step but one
		// arrow and at least one real fragment.
		if(!readReactionUsingGraphicalArrows) {
			if(stepNum == 1 || (stepNum == 0 && arrowNum == 1 && realFragCount != 0)) {
				if(!(rootMol instanceof RxnMolecule)){
					rg.setRoot(new RxnMolecule());
				}
			}
		}

		CDXObject curr = root.firstChild();
		while (curr != null) 
		{
			switch (curr.Type()) 
			{
			case 32769:
				processPage(curr, rgmol, 0d, 0d);
				curr = curr.Next();
				break;
			default:
				curr = curr.Next();
			}
		}
		
		// Bond set colors are filled only when some bond used a non-default color.
		if(hasBondColoring) {
			fillBondSets(mDocument);
		}
		
		// apply the reaction atom mapping
		if(!readReactionUsingGraphicalArrows && mapping != null) {
			// Atom map numbers need the atoms built in the page pass, and each mapped ID must
			// resolve to an atom.
			for(final Map.Entry<String, Integer> map : mapping.entrySet()) {
				MolAtom a = (MolAtom)id.get(map.getKey());
				a.setAtomMap(map.getValue());
			}
		}
		if (rgmol.getRoot() instanceof RxnMolecule) {
			final RxnMolecule rxnRoot = (RxnMolecule) rgmol.getRoot();
			rxnRoot.getReactionArrow(true);
		}

		// order the sgroups in the order of the number of atoms they have.
		boolean wasChange = true;
		while (wasChange) {
			wasChange = false;
			for (int i = 1; i < sgNumber; ++i) {
				if (sgANum[i - 1] > sgANum[i]) {
					int tmp = sgANum[i];
					sgANum[i] = sgANum[i - 1];
					sgANum[i - 1] = tmp;
					final CDXObject tmpcdx = bracketedGroup[i];
					bracketedGroup[i] = bracketedGroup[i - 1];
					bracketedGroup[i - 1] = tmpcdx;
					wasChange = true;
				}
			}
		}

		// now add bonds and atoms into sgroups
		// sg has to as by number of atoms
		for (int i = 0; i < sgNumber; i++) {
			postprocessBracketedGroup(bracketedGroup[i], m, 0d, 0d);
		}

		// bracket objects without group
		for(String graphID : bracketsWithoutGroup.keySet()){
			CDXObject graph = graphics.get(graphID);
			MBracket bracket = bracketsWithoutGroup.get(graphID);
			
			String type = (String)graph.getProperty("BracketType");
			if (type != null && !type.contains("Pair")){
				bracket.setBracketOrientation(4);
			} 
			mDocument.addObject(bracket);
		}

		// Leaving groups are resolved only when the feature switch allows it.
		if (FeatureSwitcher.isLeavingGroupAllowed) {
			postProcessLeavingGroups();
		}

		if (cleanFrags) {
			GeomUtil.arrangeRgoups((RgMolecule) m);
		}
		m.valenceCheck();
		// Data sgroups come last because they resolve IDs against finished atoms.
		postProcessDataSgroups();
        return true;
    }

	/**
	 * Each data sgroup is created against the document's primary molecule using the id map. A
	 * failure is logged and the remaining ones continue.
	 */
	private void postProcessDataSgroups() {
		Molecule parent = mDocument.getPrimaryMolecule();
		for (DataSgroupObject o : dataSgroupObjects) {
			try {
				o.createAndAddDataSgroup(parent, id);
			} catch (IllegalArgumentException e) {
				LOG.log(Level.WARNING, "Data sgroup creation error", e);
			}
		}
	}

	/**
	 * For each terminus group, its first atom is expanded out, and that atom's first bond leads to
	 * an atom of a residue sgroup. The terminus group is ungrouped and its atom handed to
	 * SuperatomSgroupUtil.replaceAtom with the residue's group. Each residue then gets leaving
	 * groups for its kind.
	 */
	private void postProcessLeavingGroups() {
		for (SuperatomSgroup sg : leavingGroups) {
			MolAtom atom = sg.getAtom(0);
			sg.expand(0);
			MolBond crossingBond = atom.getBond(0);
			SgroupAtom otherAtom = (SgroupAtom) crossingBond.getOtherAtom(atom);
			SuperatomSgroup sgroupOfLgrp = otherAtom.getSgroup();

			Molecule parent = sg.getParentMolecule();
			parent.ungroupSgroup(sg);
			SuperatomSgroupUtil.replaceAtom(sgroupOfLgrp, atom);
		}
		for (int i = 0; i < residues.size(); ++i) {
			SuperatomSgroup sg = residues.get(i);
			ResidueRecognizer.DictionaryName type = residueTypes.get(i);
			fixLeavingGroups(sg, type);
		}
	}

	/**
	 * DNA and RNA residues get leaving groups at attachment points 1 and 2, with the values shown,
	 * when those are missing. All other kinds take the protein path.
	 */
	private void fixLeavingGroups(final SuperatomSgroup sg, final ResidueRecognizer.DictionaryName type) {
		if ((type == ResidueRecognizer.DictionaryName.RNA) || (type == ResidueRecognizer.DictionaryName.DNA)) {
			AttachmentPoint ap = sg.getAttachmentPoint(1);
			if (!ap.hasLeavingGroup()) {
				sg.setLeavingGroup(1, 8, "'5");
			}
			ap = sg.getAttachmentPoint(2);
			if (!ap.hasLeavingGroup()) {
				sg.setLeavingGroup(2, 1, "'3");
			}
		} else {
			fixLeavingGroupForProtein(sg, type);
		}
	}

	/**
	 * His first gets leaving groups on points 1 and 2. The residue is then matched by substructure
	 * search against its dictionary entry, and residue atoms not hit are treated as leaving atoms.
	 */
	private void fixLeavingGroupForProtein(final SuperatomSgroup sg, final ResidueRecognizer.DictionaryName type) {
		String name = sg.getSubscript();
		if ("His".equals(name)) {
			SuperatomSgroupUtil.setLeavingGroup(sg, 1, 1, null, BondType.SINGLE);
			SuperatomSgroupUtil.setLeavingGroup(sg, 2, 8, null, BondType.SINGLE);
		}

		final DefaultDictionary dict = getDictionary(type, name);
		SuperatomSgroup dictSg = dict.get(name);
		Molecule residueMol = null;
		Molecule dictMol = null;
		if (dictSg != null) {
			residueMol = new Molecule();
			residueMol.fuse(sg.getSgroupGraph().clone());
			dictMol = new Molecule();
			dictMol.fuse(dictSg.getSgroupGraph().clone());
			final SssSearchOptions searchOpts = new SssSearchOptions.Builder().chargeMatching(true)
					.queryPropertyMatching(true).implicitHMatchingEnabled(false).exactQueryAtomMatching(true)
					.exactQueryBondMatching(true).build();
			final SubstructureSearch sss = new SubstructureSearch(searchOpts);
			sss.setTarget(residueMol);
			sss.setQuery(dictMol);
			if (sss.hasNextHit()) {
				int[] mapping = sss.nextHit();
				// Gaps in the sorted hit list give the unmatched indices, and any remaining ones
				// are taken from after the last hit. Example: with 6 residue atoms and hits 0, 1,
				// 3, 4, the leaving atoms are 2 and then 5.
				int[] sortedMapping = Arrays.copyOf(mapping, mapping.length);
				Arrays.sort(sortedMapping);

				final int atomCount = sg.getAtomCount();
				final int[] leavingAtomIndices = new int[atomCount - dictSg.getAtomCount()];
				int lgAtomCnt = 0;
				int missing = 0;
				for (int i = 0; i < sortedMapping.length; ++i) {
					if (sortedMapping[i] != i + missing) {
						int diff = sortedMapping[i] - i - missing;
						for (int j = i + missing; j < sortedMapping[i]; ++j) {
							leavingAtomIndices[lgAtomCnt++] = j;
						}
						missing += diff;
					}
				}
				for (int i = lgAtomCnt; i < leavingAtomIndices.length; ++i) {
					leavingAtomIndices[i] = sortedMapping.length + i;
				}
				final MolAtom[] leavingAtoms = new MolAtom[leavingAtomIndices.length];
				for (int i = 0; i < leavingAtomIndices.length; ++i) {
					leavingAtoms[i] = sg.getAtom(leavingAtomIndices[i]);
				}
				// Each leaving atom is removed, and its neighbour becomes attachment point i+3;
				// the returned value is the actual order. That point records the atom's number and
				// the old bond type as its leaving group.
				for (int i = 0; i < leavingAtomIndices.length; ++i) {
					MolAtom leavingAtom = leavingAtoms[i];
					MolBond crossingBond = leavingAtom.getBond(0);
					MolAtom attachAtom = crossingBond.getOtherAtom(leavingAtom);
					sg.removeAtom(leavingAtom);
					int order = sg.addAttachmentPoint(attachAtom, i + 3);
					sg.setLeavingGroup(order, leavingAtom.getAtno(), null,
							BondType.createBondType(crossingBond.getType()));
				}
			}
			// Missing attachments and leaving-atom coordinates are completed for every residue
			// found in the dictionary, hit or not.
			ResidueRecognizer.addMissingAttachments(sg);
			LeavingAtomUtil.setLeavingAtomCoordinates(sg);
		}
	}

	/**
	 * DNA and RNA use the FASTA dictionaries. Other kinds use the amino acid dictionary in its
	 * three-letter or one-letter form, chosen by name length.
	 */
	private DefaultDictionary getDictionary(final ResidueRecognizer.DictionaryName type, final String name) {
		DefaultDictionary dict;
		switch (type) {
			case DNA:
				dict = Dictionaries.getFastaDNADictionary();
				break;
			case RNA:
				dict = Dictionaries.getFastaRNADictionary();
				break;
			default:
				boolean is3Letter = (name.length() == 3);
				dict = Dictionaries.getAminoAcidDictionary(is3Letter);
		}
		return dict;
	}

	/**
	 * Bond set i gets color i for each non-null entry from index 2, matching the set numbers
	 * readBondColor assigned from color indices.
	 */
	private void fillBondSets(MDocument md) {
		if (color != null) {
			for (int i = 2; i < color.length; i++) {
				if (color[i] != null) {
					int rgb = color[i].getRGB();
					md.setBondSetRGB(i, rgb);
				}
			}
		}
	}

	/**
	 * Removes the fragments that only hold text boxes from the reaction step
	 * components, since they are not independent reaction components.
	 * 
	 * @param components
	 *            The stored reactants or products
	 */
	private void removeTextBoxFragments(final IntVector components) {
		// Indices are gathered first and removed afterwards so removal does not shift the loop.
		// Each ID is looked up in id as its decimal string.
		if (components != null) {
			final IntVector toRemove = new IntVector();
			CDXObject frag;
			for (int i = 0; i < components.size(); i++) {
				final int index = components.get(i);
				frag = (CDXObject) id.get(Integer.toString(index));
				if (frag != null && "False".equals(frag.getProperty(INTERPRET_CHEMICALLY))) {
					toRemove.add(index);
				}
			}
			for (int i = 0; i < toRemove.size(); i++) {
				components.removeElement(toRemove.get(i));
			}
		}
	}

	/**
	 * Only page children of the root are preprocessed.
	 */
	private void preprocessCDX(final CDXObject root) throws MolFormatException {
		CDXObject curr = root.firstChild();

		while (curr != null) 
		{
			switch (curr.Type()) 
			{
			case 32769:
				preprocessPage(curr);
				curr = curr.Next();
				break;
			default:
				curr = curr.Next();
			}
		}
	}

	/**
	 * Iterates the page's children directly. Besides what preprocessGroup handles, it also takes
	 * schemes and data-sgroup children.
	 */
	private void preprocessPage(final CDXObject page) throws MolFormatException {
		for (CDXObject curr : page) 
		{
			switch (curr.Type()) 
			{
			case 32770:
				preprocessGroup(curr);
				break;
			case 32771:
				preprocessFragment(curr);
				break;
			case 32775:
				preprocessGraphic(curr);
				break;
			case 32778:
				preprocessAltGroup(curr);
				break;
			case 32781:
				preprocessScheme(curr);
				break;
			case 32782:
				preprocessStep(curr);
				break;
			case 32806:
				preProcessDataSgroup(curr);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * An invalid data sgroup description is logged and dropped; the import continues.
	 */
	private void preProcessDataSgroup(CDXObject chemicalPropertyObject) {
		try {
			DataSgroupObject o = new DataSgroupObject(chemicalPropertyObject);
			dataSgroupObjects.add(o);
		} catch (IllegalArgumentException e) {
			LOG.log(Level.WARNING, "Chemical property processing for data sgroup failed", e);
		}
	}

	/**
	 * Only groups and fragments are read. The fragments lie inside the box preprocessAltGroup
	 * stored, so processFragment files them as R-group members.
	 */
	private void processAltGroup(final CDXObject altg, final Molecule m, final double xShift, final double yShift) throws MolFormatException {
		for (CDXObject curr = altg.firstChild(); curr != null; curr = curr.Next()) {
			switch (curr.Type()) {
			case 32770: 
				processGroup(curr, m, xShift, yShift, false);
				break;
			case 32771:
				processFragment(curr, m, xShift, yShift, false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Under step-based reading, a group listed as a reactant, product or agent becomes a new
	 * component of the reaction, and its content goes there; a non-reaction target throws.
	 * Children are then dispatched like page children.
	 */
	private void processGroup(final CDXObject g, Molecule mol, final double xShift, final double yShift, final boolean inSgroup) throws MolFormatException {
		final Molecule m = mol;
		int rp = -1;
		if (!readReactionUsingGraphicalArrows && (reactants != null || products != null || agents != null)) {
			if (reactants != null && reactants.contains(g.getID())) {
				rp = 0;
				mol = new Molecule();
			} else if (products != null && products.contains(g.getID())) {
				rp = 1;
				mol = new Molecule();
			} else if (agents != null && agents.contains(g.getID())) {
				rp = 2;
				mol = new Molecule();
			}

			if (rp != -1) { // do not use molecule here but an RxnMolecule...
				// a reaction component..
				if (!(m instanceof RxnMolecule)) {
					throw new MolFormatException("reading reaction into non reaction molecule.");
				}
				final RxnMolecule rxn = (RxnMolecule) m;
				rxn.addComponent(mol, rp);
			}
		}
		CDXObject curr = g.firstChild();
		while (curr != null) {
			switch (curr.Type()) {
                case 32770:
                    processGroup(curr, mol, xShift, yShift, inSgroup);
                    curr = curr.Next();
                    break;
                case 32771:
                    processFragment(curr, mol, xShift, yShift, inSgroup);
                    curr = curr.Next();
                    break;
                case 32774:
                    processText(curr, xShift, yShift);
                    curr = curr.Next();
                    break;
                case 32775:
                    processGraphic(curr, mol, xShift, yShift);
                    curr = curr.Next();
                    break;
                default:
                    curr = curr.Next();
			}
		}
	}

	/**
	 * Reads in a document to a MDocument.
	 * 
	 * @param root
	 *            A {@link CDXObject} representing the document
	 * @param md
	 *            A {@link beldetia.struc.MDocument MDocument} to import to
	 * @return the given document
	 * @throws MolFormatException
	 */
	public MDocument readDocument(CDXObject root, MDocument md) throws MolFormatException {
		// With no document, one is made around an empty RgMolecule. The main molecule graph is
		// passed to readMol, which may replace its root, and the same document is returned.
		if (md == null) {
			md = new MDocument(new RgMolecule());
		}
		Molecule mol = (Molecule) md.getMainMoleculeGraph();
		readMol(root, mol);
	    return md;
    }

	/**
	 * The pair's graphics give the bracket's points; its type comes from the first graphic only.
	 */
	private void addBracket(final String[] braID, final Sgroup sg, final double xShift, final double yShift) {
		// braID contains the IDs of the 2 graphic objects defining a single
		// bracket..

		CDXObject b0 = graphics.get(braID[0]);
		CDXObject b1 = graphics.get(braID[1]);

		MPoint[] points = getBracketPoints(b0, b1, xShift, yShift);

		final MBracket mb = new MBracket();
		mb.setPoints(points);
		String braType = (String) b0.getProperty("BracketType");
		mb.setType(getBracketType(braType));
		sg.addBracket(mb);
	}

	/**
	 * Builds four corners, two from each graphic, and which bracket lies left picks the order.
	 * Example: when the first graphic's first corner is left of the second's, the result is mp2,
	 * mp3, mp4, mp1; otherwise it is mp4, mp1, mp2, mp3.
	 */
	private MPoint[] getBracketPoints(CDXObject b0, CDXObject b1, double xShift, double yShift) {
		String bb0 = (String) b0.getProperty("BoundingBox");
		String bb1 = (String) b1.getProperty("BoundingBox");
		String[] tmp = bb0.split(" ");
		MPoint mp1 = new MPoint(addCoord(Double.parseDouble(tmp[0]), xShift),
				addCoord(-Double.parseDouble(tmp[1]), yShift), 0);
		MPoint mp2 = new MPoint(addCoord(Double.parseDouble(tmp[2]), xShift),
				addCoord(-Double.parseDouble(tmp[3]), yShift), 0);

		tmp = bb1.split(" ");
		MPoint mp3 = new MPoint(addCoord(Double.parseDouble(tmp[0]), xShift),
				addCoord(-Double.parseDouble(tmp[1]), yShift), 0);
		MPoint mp4 = new MPoint(addCoord(Double.parseDouble(tmp[2]), xShift),
				addCoord(-Double.parseDouble(tmp[3]), yShift), 0);
		if (mp1.getLocation().x < mp3.getLocation().x) {
			return new MPoint[] {mp2, mp3, mp4, mp1};
		} else {
		    return new MPoint[] {mp4, mp1, mp2, mp3};
		}
	}

	/**
	 * The target must be an RgMolecule; only R-logic item children are read.
	 */
	private void processRLogic(final CDXObject rlog, final Molecule mol) throws MolFormatException {
		if (!(mol instanceof RgMolecule)) {
			throw new MolFormatException("Reading R-Logic to a Molecule");
		}
		int type;
		CDXObject child = rlog.firstChild();
		while (child != null) {
			type = child.Type();
			switch (type) {
			case 32810:
				processRLogicItem(child, mol);
				break;
			default:
				break;
			}
			child = child.Next();
		}
	}

	/**
	 * The R number follows the first "R". The flags pack it in the low bits, add 0x8000 and the
	 * if-then group shifted by 16 when one is given, and set the top bit for RestH. Example: R1
	 * with if-then R2 gives 1 | 0x8000 | 0x20000 = 0x28001. The group must exist, and R1 is index
	 * 0.
	 */
	private void processRLogicItem(final CDXObject rlogItem, final Molecule mol) throws MolFormatException {
		RgMolecule rmol = (RgMolecule) mol;
		String tmp = (String) rlogItem.getProperty("RLogicGroup");
		int rgid = Integer.parseInt(tmp.substring(tmp.indexOf("R") + 1));
		boolean restH = rlogItem.hasProp("RLogicRestH")
				&& Boolean.parseBoolean((String) rlogItem.getProperty("RLogicRestH"));
		// RLogicOccurrence is passed on as the range text when present.
		String occur = (String) rlogItem.getProperty("RLogicOccurrence");
		tmp = (String) rlogItem.getProperty("RLogicIfThenGroup");
		int otherGroup = -1;
		try {
			if (tmp != null) {
				otherGroup = Integer.parseInt(tmp.substring(tmp.indexOf("R") + 1));
			}
		} catch (final NumberFormatException e) {
			// no if-then group
		}
		int f = rgid;
		if (otherGroup > -1) {
			f |= 0x8000;
			f |= (otherGroup << 16);
		}
		if (restH) {
			f |= 0x80000000;
		}

		int rgIndex = rgid - 1;
		if (rgIndex >= rmol.getRgroupCount()) {
			throw new MolFormatException("R-Logic for non-existing R-group.");
		}
		rmol.setRlogic(rgIndex, f);
		if (occur != null) {
			rmol.setRlogicRange(rgIndex, occur);
		}

	}

	private void processTLCPlate(final CDXObject plate, final RgMolecule mol, final double xShift, final double yShift) {
		// The plate corners come from four properties. Borders are drawn unless ShowBorders is
		// false.
		String tmp = (String) plate.getProperty("TopLeft");
		String[] tarr = tmp.split(" ");
		final MPoint topleft = new MPoint(addCoord(Double.parseDouble(tarr[0]), xShift),
				addCoord(-Double.parseDouble(tarr[1]), yShift));
		tmp = (String) plate.getProperty("TopRight");
		tarr = tmp.split(" ");
		final MPoint topright = new MPoint(addCoord(Double.parseDouble(tarr[0]), xShift),
				addCoord(-Double.parseDouble(tarr[1]), yShift));
		tmp = (String) plate.getProperty("BottomRight");
		tarr = tmp.split(" ");
		final MPoint bottomleft = new MPoint(addCoord(Double.parseDouble(tarr[0]), xShift),
				addCoord(-Double.parseDouble(tarr[1]), yShift));
		tmp = (String) plate.getProperty("BottomLeft");
		tarr = tmp.split(" ");
		final MPoint bottomright = new MPoint(addCoord(Double.parseDouble(tarr[0]), xShift),
				addCoord(-Double.parseDouble(tarr[1]), yShift));
		final MDocument md = mol.getDocument();
		if (!plate.hasProp("ShowBorders")
				|| (plate.hasProp("ShowBorders") && Boolean.parseBoolean((String) plate.getProperty("ShowBorders")))) {
			final MRectangle mr = new MRectangle();
			mr.setPoints(new MPoint[] { topleft, topright, bottomright, bottomleft });
			md.addObject(mr);
		}
		// Origin and solvent fractions default to 0.1 and fall back to it outside 0..1. The
		// solvent front is drawn at 1 minus its fraction, measured up from the bottom edge.
		double origin = .1;
		if (plate.hasProp("OriginFraction")) {
			origin = Double.parseDouble((String) plate.getProperty("OriginFraction"));
			if (origin < 0 || origin > 1)
				origin = .1;
		}
		if (!plate.hasProp("ShowOrigin")
				|| (plate.hasProp("ShowOrigin") && Boolean.parseBoolean((String) plate.getProperty("ShowOrigin")))) {
			addFractionLine(topleft, bottomleft, bottomright, origin, md);
		}
		double solvent = .1;
		if (plate.hasProp("SolventFraction")) {
			solvent = Double.parseDouble((String) plate.getProperty("SolventFraction"));
			if (solvent < 0 || solvent > 1) 
				solvent = .1;
			
		}
		solvent = 1 - solvent;
		if (!plate.hasProp("ShowSolventFront")
				|| (plate.hasProp("ShowSolventFront") && Boolean.parseBoolean((String) plate
						.getProperty("ShowSolventFront")))) {
			addFractionLine(topleft, bottomleft, bottomright, solvent, md);
		}
		// Lanes are spaced evenly along the bottom: n lanes sit at 1/(n+1), 2/(n+1) and so on of
		// its length. Example: 3 lanes sit at a quarter, a half and three quarters. UP and RIGHT
		// are unit vectors along the plate's sides.
		int lineNum = getLineCount(plate);
		CDXObject line = plate.firstChild();
		final double lineShiftX = (bottomright.getLocation().x - bottomleft.getLocation().x) / (lineNum + 1);
		final double lineShiftY = (bottomright.getLocation().y - bottomleft.getLocation().y) / (lineNum + 1);
		final DPoint3 UP = new DPoint3(bottomright.getLocation().x - topright.getLocation().x, bottomright.getLocation().y
				- topright.getLocation().y, 0d);
		final DPoint3 RIGHT = new DPoint3(bottomright.getLocation().x - bottomleft.getLocation().x, bottomright.getLocation().y
				- bottomleft.getLocation().y, 0d);
		setToUnitLength(UP);
		setToUnitLength(RIGHT);
		lineNum = 1;
		while (line != null) {
			if (line.Type() == 32798) {
				if (!plate.hasProp("Visible")
						|| (plate.hasProp("Visible") && Boolean.parseBoolean((String) plate.getProperty("Visible")))) {

					// Each lane runs from the origin line to the solvent front, and a short tick
					// marks its start.
					double Dy = (topleft.getLocation().y - bottomleft.getLocation().y) * origin;
					double Dx = (topleft.getLocation().x - bottomleft.getLocation().x) * origin;
					final DPoint3 lineStart = new DPoint3(bottomleft.getLocation().x + Dx + lineShiftX * lineNum, bottomleft
							.getLocation().y
							+ Dy + lineShiftY * lineNum, 0d);
					MPolyline startMark = new MPolyline(new MPoint(lineStart.x - UP.x * .15, lineStart.y - UP.y
                            * .15), new MPoint(lineStart.x + UP.x * .15, lineStart.y + UP.y * .15));
					md.addObject(startMark);
					Dy = (topleft.getLocation().y - bottomleft.getLocation().y) * solvent;
					Dx = (topleft.getLocation().x - bottomleft.getLocation().x) * solvent;
					final DPoint3 lineEnd = new DPoint3(bottomleft.getLocation().x + Dx + lineShiftX * lineNum, bottomleft
							.getLocation().y
							+ Dy + lineShiftY * lineNum, 0d);
					CDXObject spot = line.firstChild();
					while (spot != null) {
						if (spot.Type() == 32799
								&& (!spot.hasProp("Visible") || (spot.hasProp("Visible") && Boolean
										.parseBoolean((String) spot.getProperty("Visible"))))) {
							// A spot's centre lies at Rf between lane start and end, so Rf 0.5
							// sits midway. Width and height are halved and scaled, and half the
							// tail is added to the height.
							final double rf = Double.parseDouble((String) spot.getProperty("Rf"));
							final DPoint3 center = new DPoint3(lineStart.x * (1 - rf) + lineEnd.x * rf, lineStart.y
									* (1 - rf) + lineEnd.y * rf, 0d);
							double halfSpotWidth = addCoord(Double.parseDouble((String) spot
									.getProperty("Width")) / 2, 0d);
							double halfSpotHeight = addCoord(
									Double.parseDouble((String) spot.getProperty("Height")) / 2, 0d);
							final double tail = addCoord(Double.parseDouble((String) spot.getProperty("Tail")),
                                    0d);
							halfSpotHeight += tail / 2;
							
							// Spots without a color use index 3.
							int colorId = Integer.parseInt(spot.hasProp("color") ? (String)spot.getProperty("color") : "3");
							MPoint[] spotPoints = new MPoint[4];
							spotPoints[0] =new MPoint(center.x - UP.x * halfSpotWidth - RIGHT.x
									* halfSpotWidth, center.y - UP.y * halfSpotHeight - RIGHT.y * halfSpotHeight);
							spotPoints[1] =new MPoint(center.x + UP.x * halfSpotWidth - RIGHT.x
									* halfSpotWidth, center.y + UP.y * halfSpotHeight - RIGHT.y * halfSpotHeight);
							spotPoints[2] =new MPoint(center.x + UP.x * halfSpotWidth + RIGHT.x
									* halfSpotWidth, center.y + UP.y * halfSpotHeight + RIGHT.y * halfSpotHeight);
							spotPoints[3] =new MPoint(center.x - UP.x * halfSpotWidth + RIGHT.x
									* halfSpotWidth, center.y - UP.y * halfSpotHeight + RIGHT.y * halfSpotHeight);
							
							MEllipse me = new MEllipse();
							int ct = 0;
							if(spot.hasProp("CurveType")) 
								try 
								{
									ct = Integer.parseInt((String)spot.getProperty("CurveType"));
								}catch(Exception e){}

							// CurveType 0 colors the outline, bit 0x4 doubles the thickness, and
							// 0x80 fills. Bit 0x200 adds a second outline 0.2 larger on each half
							// axis. A non-numeric CurveType counts as 0.
							if (ct == 0){
								me.setColor(color[colorId]);}
							if ((ct & 0x4) != 0){
								me.setThickness(me.getThickness()*2);}
							if ((ct & 0x80) != 0){
								me.setBackground(color[colorId]);
								me.setColor(color[colorId]);
							}
							me.setPoints(spotPoints);

							md.addObject(me);
							if ((ct & 0x200) != 0) {
								spotPoints = new MPoint[4];
									halfSpotHeight = halfSpotHeight+.2;
									halfSpotWidth = halfSpotWidth+.2;
									spotPoints[0] =new MPoint(center.x - UP.x * halfSpotWidth - RIGHT.x
											* halfSpotWidth, center.y - UP.y * halfSpotHeight - RIGHT.y * halfSpotHeight);
									spotPoints[1] =new MPoint(center.x + UP.x * halfSpotWidth - RIGHT.x
											* halfSpotWidth, center.y + UP.y * halfSpotHeight - RIGHT.y * halfSpotHeight);
									spotPoints[2] =new MPoint(center.x + UP.x * halfSpotWidth + RIGHT.x
											* halfSpotWidth, center.y + UP.y * halfSpotHeight + RIGHT.y * halfSpotHeight);
									spotPoints[3] =new MPoint(center.x - UP.x * halfSpotWidth + RIGHT.x
											* halfSpotWidth, center.y - UP.y * halfSpotHeight + RIGHT.y * halfSpotHeight);	
									me = new MEllipse();
									me.setPoints(spotPoints);
									me.setColor(color[colorId]);
									md.addObject(me);
							}

							// ShowRf draws the text found under the spot's first child.
							if (spot.hasProp("ShowRf")
									&& Boolean.parseBoolean((String) spot.getProperty("ShowRf"))) {
								final CDXObject textBox = spot.firstChild().firstChild();
								processText(textBox, xShift, yShift);
							}
						}
						spot = spot.Next();
					}
				}
				++lineNum;
			}
			line = line.Next();
		}
	}

	/**
	 * Counts the plate's children of type 32798, the ones processTLCPlate draws as lanes.
	 */
	private int getLineCount(CDXObject plate) {
		CDXObject line = plate.firstChild();
		int lineNum = 0;
		while (line != null) {
			if (line.Type() == 32798) {
				++lineNum;
			}
			line = line.Next();
		}
		return lineNum;
	}

	/**
	 * Draws a dashed line parallel to the plate's bottom edge, raised by the given fraction of the
	 * plate height.
	 */
	private void addFractionLine(MPoint topleft, MPoint bottomleft, MPoint bottomright, double fraction,
			MDocument md) {
		double Dy;
		double Dx;
		Dy = (topleft.getLocation().y - bottomleft.getLocation().y) * fraction;
		Dx = (topleft.getLocation().x - bottomleft.getLocation().x) * fraction;
		MPoint fractionStart = new MPoint(bottomleft.getLocation().x + Dx, bottomleft.getLocation().y + Dy);
		MPoint fractionEnd = new MPoint(bottomright.getLocation().x + Dx, bottomright.getLocation().y + Dy);
		
		addDashedLine(fractionStart, fractionEnd, md, 10);
	}

	/**
	 * Splits the line into numberOfLines steps. The loop bound's tolerance keeps the last step
	 * despite rounding of the summed increments, and the first step is zero length, from start to
	 * start. Each segment's skip is half a step length. Example: 10 steps over length 5 give skip
	 * 0.25.
	 */
	private void addDashedLine(MPoint start, MPoint end, MDocument md, int numberOfLines) {
		double dx = end.getLocation().x - start.getLocation().x;
		double dy = end.getLocation().y - start.getLocation().y;
		double dd = 1.0 / numberOfLines;
		double skip = Math.sqrt(dx * dx + dy * dy) / (2 * numberOfLines);
		MPoint mp1 = start;
		for (double i = 0d; i <= 1.000001; i += dd) 
		{
			MPoint mp2 = new MPoint(start.getLocation().x + dx * i, start.getLocation().y + dy * i);
			MPolyline mpline = new MPolyline(mp1, mp2);
			mpline.setSkip(1, skip);
			mp1 = mp2;
			md.addObject(mpline);
		}
	}

	/**
	 * Scales the vector to length 1 in place; a zero vector gives NaN components.
	 */
	private void setToUnitLength(DPoint3 point) {
		double length = Math.sqrt(point.x * point.x + point.y * point.y + point.z * point.z);
		point.x /= length;
		point.y /= length;
		point.z /= length;
	}

	/**
	 * Curly is checked before Round, so a type containing both gives 2; any other type gives 1.
	 */
	private int getBracketType(final String type) {
		if (type.contains("Curly"))
			return 2;
		
		if (type.contains("Round"))
			return 0;
		return 1;	
	}
}
