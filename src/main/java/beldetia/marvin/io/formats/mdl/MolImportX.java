/*
 * Parses MDL reaction files (V2000 and V3000), V2000 RGfiles and V3000 connection tables into
 * Molecule, RxnMolecule and RgMolecule objects, and afterwards lays out reaction components when
 * they are out of order. Every reader shares the MolImport passed as that: its molInputStream,
 * currentLine and currentColumn act as a cursor, and its generatorProgram, expandedSgroups,
 * sgroupList and molfileVersion fields carry results back. V3000 text goes line by line through
 * readLineV3, which drops the line prefix and joins continuation lines, then word by word through
 * atoiV3, atofV3 and readWordV3, which move currentColumn only within the current line. readCtabV3
 * reads the COUNTS line and then the atom, bond, S-group, link node, 3D and collection blocks, and
 * adds the deferred attachment points last. The reaction readers read one CTAB per component, add
 * it to the reaction by role, run a valence check and, for an RgMolecule argument, install the
 * reaction as the root.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.core.switcher.FeatureSwitcher;
import beldetia.core.util.GeomUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Contains some functions that handle MDLV3000-specific things, reaction files
 * and RGfiles.
 */
class MolImportX implements StereoConstants {
	/**
	 * Arrange components if they are not already arranged.
	 * @param mol the reaction molecule
	 */
	static void reCalcRxn(Molecule mol) {
		// getReaction may yield null, and then nothing is rearranged.
		RxnMolecule rxmol = RxnMolecule.getReaction(mol);

		if (rxmol != null && unarrangedComponents(rxmol)) {
			// Only reactions that fail the quick layout test are rearranged, so a layout that is
			// already in order is kept as read.
			GeomUtil.arrangeComponents(mol, true, true);
		}
	}
	
	/**
	 * Does a quick test to see if the reaction components are in a
	 * neat arrangement (reactants followed by products in one direction,
	 * without overlapping each other).
	 * @param rxmol the reaction molecule
	 * @return false if components are neatly arranged, true if further arrangement is required
	 */
	private static boolean unarrangedComponents(RxnMolecule rxmol) {
		// The previous step starts as zero, so the direction test for the first pair always passes
		// and only the overlap test can fail there.
		double ax = 0, ay = 0, az = 0; // position difference vector of the previous components
		
		DPoint3 b1 = new DPoint3();
		DPoint3 c1 = new DPoint3();
		DPoint3 b2 = new DPoint3();
		DPoint3 c2 = new DPoint3();

		// Reactants come first and products after them; agents are not part of this check.
		int rcount = rxmol.getReactantCount();
		int pcount = rxmol.getProductCount();
		int count = rcount + pcount;
		
		// A reaction with no reactants and no products counts as arranged.
		if (count == 0) {
			return false;
		}
		
		// The first component is the first reactant, or the first product if there are no
		// reactants; b1 gets its outer rectangle, used below as a size per axis, and c1 gets its
		// center.
		Molecule m = rcount>0 ? rxmol.getReactant(0) : rxmol.getProduct(0);
		m.calcOutRect(b1);
		m.calcOutRectCenter(c1);
		
		for (int i = 1; i < count; ++i) {
			// The emptiness test looks at the component fetched on the previous pass, before the
			// next one is taken.
			if (m.isEmpty()) {
				// RxnMolecule and RgMolecule allow empty molecules to represent empty agents
				return true;
			}
			// An index past the reactants maps into the product list; with 2 reactants, i = 2
			// selects product 0.
			m = i < rcount ? rxmol.getReactant(i) : rxmol.getProduct(i-rcount);
			m.calcOutRect(b2);
			m.calcOutRectCenter(c2);
			
			// The dot product of the current center step with the previous step is at or below
			// -0.0001 when the sequence turns back. Example: previous step (5,0,0) and current
			// step (-3,1,0) give -15, so the components need arranging.
			if ((c2.x - c1.x) * ax + (c2.y - c1.y) * ay + (c2.z - c1.z) * az <= -0.0001 ||
					overlapping(b1, c1, b2, c2)) {
				return true;
			}
			// The current step becomes the reference direction for the next pair.
			ax = c2.x - c1.x;
			ay = c2.y - c1.y;
			az = c2.z - c1.z;
			// The current box and center take the place of the previous ones for the next
			// comparison.
			b1.set(b2);
			c1.set(c2);
		}
		// Every consecutive pair went forward without overlapping.
		return false;
	}
	
	/**
	 * Example for one axis: centers 3 apart with sizes 4 and 4 give 3 <= 0.4 * 8 = 3.2, so that
	 * axis overlaps; all three axes must overlap. The small z tolerance keeps flat components,
	 * with zero z sizes and equal z centers, overlapping on z despite rounding.
	 */
	private static boolean overlapping(DPoint3 b1, DPoint3 c1, DPoint3 b2, DPoint3 c2) {
		// the centers are closer than 0.4 of the summed bounding box sizes along each axis
		return (Math.abs(c2.x - c1.x) <= .4 * (b2.x + b1.x)
				&& Math.abs(c2.y - c1.y) <= .4 * (b2.y + b1.y)
				&& Math.abs(c2.z - c1.z) <= .4 * (b2.z + b1.z) + 0.0001);
	}

	/**
	 * Read Rxnfile from molInputStream into RxnMolecule.
	 * @param that MolImport object
	 * @param arg contains either a RxnMolecule or a RgMolecule with a RxnMolecule root.
	 * If arg is RgMolecule it is cleared for import here.
	 * @return the bitmask containing the format information about the reaction-file
	 * read; -1 if the input does not start with a reaction header
	 */
	static int readRxnV2(MolImport that, Molecule arg) 
			throws MolFormatException, IOException {
		RxnMolecule rxmol = null;
		RgMolecule rgmol = null;
		
		// A RxnMolecule argument is filled in place.
		if (arg instanceof RxnMolecule) {
			rxmol = (RxnMolecule)arg;
			rxmol.setInputFormat(that.inputIsRDF ? "rdf" : "rxn");
		} else if (arg instanceof RgMolecule) {
			// For an RgMolecule, its root is reused if it is a reaction; otherwise a new reaction
			// is built and installed as the root at the end.
			rgmol = (RgMolecule)arg;
			rgmol.clearForImport(that.inputIsRDF ? "rdf" : "rxn");
			Molecule m = rgmol.getRoot();
			if (m instanceof RxnMolecule) {
				rxmol = (RxnMolecule)m;
			} else {
				rxmol = new RxnMolecule();
			}
			rxmol.setInputFormat(that.inputIsRDF ? "rdf" : "rxn");
		}

		// Any other argument type is rejected.
		if (rxmol == null) {
			throw new MolFormatException("Cannot read Rxnfile, argument is not a RxnMolecule");
		}
		MolInputStream mis = that.molInputStream;

		// The three header lines are read straight from the stream; running out before three lines
		// returns -1 rather than throwing.
		String lines[] = new String[3];
		
		for (int i = 0; i < 3; ++i) {
			String s = mis.readLine();
			lines[i] = s;
			if (s == null) {
				return -1;
			}
		}

		// Only the first header line is checked for the $RXN marker.
		if (!lines[0].startsWith("$RXN")) {
			return -1;
		}

		// The generator program is the first 14 characters of the third header line, trimmed; a
		// shorter line is used whole.
		that.generatorProgram = (lines[2].length() > 14 ? 
				lines[2].substring(0, 14) : lines[2]).trim();		
		
		that.readLine(); // comment line
		String commentLine = that.currentLine;
		// The comment is stored on the reaction and, when present, on the R-group wrapper as well.
		rxmol.setComment(commentLine);
		if (rgmol != null) {
			rgmol.setComment(commentLine);
		}
		// The counts line is parsed from column 0 with three atoiV2(3) calls: reactants, products,
		// agents.
		that.readLine(); // counters
		that.currentColumn = 0;
		int nr = that.atoiV2(3);
		int np = that.atoiV2(3);
		int na = that.atoiV2(3);
		// A negative agent count becomes zero; reactant and product counts are used as read.
		if (na < 0)
			na = 0;
		
		// m ends the products and n ends the agents. Example nr = 2, np = 1, na = 1: i = 0 and 1
		// are reactants, i = 2 a product, i = 3 an agent.
		int m = nr + np;
		int n = m + na;

		// process all molblocks
		int format = 0;
		// A second MolImport reads each component CTAB from the same stream; its options and
		// stream are set again before every component.
		MolImport mi = new MolImport();
		mi.generatorProgram = that.generatorProgram;
		mi.setOptions("b1.54");
		mi.setMolInputStream(mis);

		for (int i = 0; i < n; i++) {
			// The $MOL marker may already be the current line left behind by the previous
			// component, so the stream is read only when it is not.
			String l = that.currentLine;
			
			if (l == null || !l.startsWith("$MOL")) {
				l = mis.readLine();
				if (l == null) {
					throw new MolFormatException(
							"Unexpected end of Rxnfile before " +
							(i < nr ? "reactant " + (i + 1) : "product " + (i - nr + 1)));
				}
				if (!l.startsWith("$MOL")) {
					// failure, couldn't find next component
					throw new MolFormatException(
							"Unexpected line in Rxnfile ($MOL expected)");
				}
			}

			// The component header is read through that; the CTAB after it is read by mi.
			Object[] hinfo = that.readHeader();

			if (hinfo == null) {
				throw new MolFormatException("Unexpected end of Rxnfile");
			}

			Molecule mol = new Molecule();

			try {
				mi.setOptions("b1.54");
				mi.setMolInputStream(mis);
				// readCtab returns a format bitmask, or a negative value on failure; components
				// get no R-logic or template holders.
				int fmt = mi.readCtab(mol, hinfo, null, null, null, null);
				// The line where the component reader stopped is handed back, so the next pass can
				// see whether it is already the next $MOL marker.
				that.currentLine = mi.currentLine;
				that.currentColumn = 0;
				if (fmt < 0) {
					throw new MolFormatException(
						"Reactant or product in bad format");
				}
				// Format bits add up across components, and each component's input format name
				// comes from the combined mask, not from its own fmt alone.
				format |= fmt;
				mol.setInputFormat(MolImport.FORMATS[format]);
				// Role 0 is reactant, 1 is product and 2 is agent, chosen from the counts as
				// traced above.
				rxmol.addComponent(mol, i < nr ? 0 : i < m ? 1 : 2);
			} catch (NumberFormatException e) {
				throw new MolFormatException(
					"Cannot read Rxnfile, molecule is not in MDL mol format");
			}
		}
			
		// When bit 1 is set in the combined mask, the cs variants of the format names are used.
		if ((format & 1) != 0) {
			rxmol.setInputFormat(that.inputIsRDF ? "csrdf" : "csrxn");
			if (rgmol != null) {
				rgmol.setInputFormat("csrgf");
			}
		}

		// The valence check runs once, after every component has been added.
		rxmol.valenceCheck();

		if (rgmol != null) {
			// MolImportUtil.addProperties gets the reaction's and the current root's property sets
			// before setRoot replaces the root with the reaction.
			MolImportUtil.addProperties(rxmol.properties(), rgmol.getRoot().properties());
			rgmol.setRoot(rxmol);
		}
		// Records that the last file read was V2000.
		that.molfileVersion = 2;
		return format;
	}


	/**
	 * Read V3000 Rxnfile from molInputStream into RxnMolecule. 
	 * @param that the MolImport object
	 * @param arg argument passed to MolImport
	 * @param templateInfo ArrayList to store template information 
	 * @return 4 if the reaction was read; -1 if the input does not start with
	 * a V3000 reaction header
	 */
	static int readRxnV3(MolImport that, Molecule arg, List<MDLTemplateAtomInfo> templateInfo) throws MolFormatException, IOException {
		// Initialize the rxn molecule or rg molecule 
		RxnMolecule rxmol = null;
		// As in readRxnV2, an RgMolecule root that is a reaction is reused; unlike readRxnV2, any
		// other argument type gets a new, separate RxnMolecule.
		RgMolecule rgmol = null;

		if (arg instanceof RxnMolecule) {
			rxmol = (RxnMolecule)arg;
		} else if (arg instanceof RgMolecule) {
			rgmol = (RgMolecule)arg;
			rgmol.clearForImport(that.inputIsRDF ? "rdf:V3" : "rxn:V3");
			Molecule m = rgmol.getRoot();
			if (m instanceof RxnMolecule) {
				rxmol = (RxnMolecule)m;
			} else {
				rxmol = new RxnMolecule();
			}
		} else {
			rxmol = new RxnMolecule();
		}
		
		rxmol.setInputFormat(that.inputIsRDF ? "rdf:V3" : "rxn:V3");

		// get initial lines, check for RXN header
		MolInputStream mis = that.molInputStream;
		String lines[] = new String[3];

		for (int i = 0; i < 3; ++i) {
			String s = mis.readLine();
			lines[i] = s;
			if (s == null) {
				return -1;
			}
		}
		// The version is built from the generator program before the header check, and readCtabV3
		// and readRgroupBlockV3 use it later.
		that.generatorProgram = (lines[2].length() > 14 ? 
				lines[2].substring(0, 14) : lines[2]).trim();
		MarvinMdlVersion version = new MarvinMdlVersion(that.generatorProgram);
		// The header must start with "$RXN V3000"; otherwise -1 is returned, after the three lines
		// have been read.
		if (!lines[0].startsWith("$RXN V3000")) {
			return -1;
		}
		that.readLine();
		String commentLine = that.currentLine;
		rxmol.setComment(commentLine);
		if (rgmol != null) {
			rgmol.setComment(commentLine);
		}

		// From here on, lines go through readLineV3, which strips the V30 prefix and throws at end
		// of input instead of returning null.
		String l = readLineV3(that);
		if (l == null || !l.startsWith("COUNTS ")) {
			throw new MolFormatException("COUNTS line expected");
		}
		// Numbers start at column 7, just past "COUNTS ".
		that.currentColumn = 7;
		int[] nm = new int[3];
		nm[0] = atoiV3(that);
		nm[1] = atoiV3(that);
		nm[2] = atoiV3(that);
		
		// A missing agent count comes back from atoiV3 as -1 and is accepted; with -1, no AGENT
		// block is required and no agent CTAB is read.
		if (nm[0] < 0 || nm[1] < 0) {
			throw new MolFormatException(
				"Numbers in COUNTS line are missing or negative");
		}

		l = readLineV3(that);
		// Blocks must come in the order REACTANT, PRODUCT, AGENT. A block may be missing only if
		// its count is zero or less, and then the same line is tested against the next block name.
		String[] blocks = { "REACTANT", "PRODUCT", "AGENT" };

		for (int i = 0; i < blocks.length; ++i) {
			if (l == null || !l.startsWith("BEGIN " + blocks[i])) {
				if (nm[i] > 0) {
					throw new MolFormatException(blocks[i] + " block expected");
				}
				continue;
			}
			
			for (int j = 0; j < nm[i]; ++j) {
				// read the CTABs
				l = readLineV3(that);
				// Each component must start with BEGIN CTAB, and readCtabV3 reads it through END
				// CTAB.
				if (!l.startsWith("BEGIN CTAB")) {
					throw new MolFormatException("BEGIN CTAB expected");
				}

				Molecule g = new Molecule();
				// Each component goes into its own Molecule; block index 0, 1 or 2 becomes the
				// component role.
				readCtabV3(that, g, version, templateInfo);
				g.setInputFormat(that.inputIsRDF ? "rdf:V3" : "rxn:V3");
				rxmol.addComponent(g, i==0 ? 0 : i==1 ? 1 : 2);
			}
			// After the stated number of CTABs, the block's END line must follow, and the line
			// after it is read for the next block test.
			l = readLineV3(that);
			if (l == null || !l.startsWith("END " + blocks[i])) {
				throw new MolFormatException("END " + blocks[i] + " expected");
			}
			l = readLineV3(that);
		}
		if (l == null) {
			throw new MolFormatException("Unexpected end of file");
		}
			
		// read the R-group blocks following the reaction
		while (l != null && l.startsWith("BEGIN RGROUP ")) {
			// R-group blocks after a reaction can only be stored in an RgMolecule.
			if (rgmol == null) {
				throw new MolFormatException(
						"Cannot read Rgroups into RxnMolecule, use RgMolecule instead");
			}
			readRgroupBlockV3(that, rgmol, version, templateInfo);
			// readRgroupBlockV3 reads the line after END RGROUP, so currentLine holds the next
			// candidate block.
			l = that.currentLine;
		}
		that.checkEnd();
		l = that.currentLine;
		// If the next line begins another $RXN record, the stream is asked to put it back for the
		// next read.
		if (l != null && l.startsWith("$RXN")) {
			mis.putBackLine();
		}
		
		rxmol.valenceCheck();
		if (rgmol != null) {
		    MolImportUtil.addProperties(rxmol.properties(), rgmol.getRoot().properties());
		    rgmol.setRoot(rxmol);
		}
		that.molfileVersion = 3;
		// A V3000 reaction always reports format 4.
		return 4;
	}

	/**
	 * read RGfile stream into a RgMolecule
	 * @return true if successful
	 */
	static boolean readRgfV2(MolImport that, Molecule arg, boolean trySDF)
			throws MolFormatException, IOException {
		// Only an RgMolecule can hold the root and its R-groups.
		if (!(arg instanceof RgMolecule)) {
			throw new MolFormatException("Cannot read RGfile, argument is not RgMolecule");
		}
		RgMolecule mol = (RgMolecule)arg;
		MolInputStream mis = that.molInputStream;

		String[] lines = new String[3];
		
		for (int i = 0; i < 3; ++i) {
			String s = mis.readLine();
			lines[i] = s;
			if (s == null) {
				return false;
			}
		}

		// Input that does not start with $MDL returns false without an exception; after it, the
		// next two lines must be exactly $MOL and $HDR.
		if (!lines[0].startsWith("$MDL ")) {
			return false;
		}
		
		if (!lines[1].equals("$MOL") || !lines[2].equals("$HDR")) {
			throw new MolFormatException("Not in MDL RGfile format");
		}

		// A second MolImport reads the header and every CTAB in the file from the same stream.
		MolImport mi = new MolImport();
		mi.setOptions("b1.54");
		mi.setMolInputStream(mis);

		Object[] hinfo = mi.readHeader();

		// The header section must be closed by $END HDR and followed by $CTAB.
		for (int i = 0; i < 2; ++i) {
			if ((lines[i] = mis.readLine()) == null) {
				throw new MolFormatException("Unexpected end of RGfile");
			}
		}

		if (!lines[0].equals("$END HDR") || !lines[1].equals("$CTAB")) {
			throw new MolFormatException("Bad RGfile");
		}

		// rlogic is a two-slot holder, an Integer flag and a String range, reused for every
		// R-logic line; the two lists keep one entry per line in file order, matched to R-groups
		// only after all R-groups are read.
		Object[] rlogic = new Object[2];
		List<Integer> rlogicFlags = new ArrayList<>();
		List<String> rlogicRanges = new ArrayList<>();

		// The first root line is read and put back, so the chosen reader sees it again.
		String l = mis.readLine();
		mis.putBackLine();

		int format;
		// A reaction root goes through readRxnV2; the M  LOG lines after it are read as V2000
		// R-logic, and r1 = 0 is passed because the V2000 branch takes the id from the line.
		if (l.equals("$RXN")) {
			format = readRxnV2(mi, mol);
			
			while ((l = mi.currentLine) != null && l.startsWith("M  LOG")) {
				readRlogicLine(mi, 0, false, rlogic);
				rlogicFlags.add((Integer)rlogic[0]);
				rlogicRanges.add((String)rlogic[1]);
				l = mi.readLine();
			}
			
			if (l == null) {
				throw new MolFormatException("Unexpected end of RGfile after the root structure (a reaction)");
			}
		} else {
			// A molecule root is read as a CTAB, which fills the R-logic lists directly.
			format = mi.readCtab(mol, hinfo, rlogic, rlogicFlags, rlogicRanges, null);
			// Expanded S-groups found by the component reader are merged into that, and the set is
			// created on first use.
			if (mi.expandedSgroups != null) {
				if (that.expandedSgroups == null) {
					that.expandedSgroups = new HashSet<>();
				}
				that.expandedSgroups.addAll(mi.expandedSgroups);
			}

			if (format < 0) {
				throw new MolFormatException("Root structure in bad format");
			}
		}

		// The format name depends on whether the input is RDF and on bit 1 of the root format.
		if (that.inputIsRDF) {
			mol.setInputFormat((format & 1) != 0 ? "csrdf" : "rdf");
		} else {
			mol.setInputFormat((format & 1) != 0 ? "csrgf" : "rgf");
		}

		// The root structure must be followed by $END CTAB.
		if ((l = mi.currentLine) == null) {
			throw new MolFormatException("Unexpected end of RGfile after the root structure");
		}

		if (!l.equals("$END CTAB")) {
			throw new MolFormatException("Bad RGfile");
		}

		// Each $RGP section holds an id line, one or more $CTAB members and $END RGP; the loop
		// ends at the first line that is not $RGP, and that line stays in l.
		for (l = mis.readLine(); l != null && l.equals("$RGP"); l = mis.readLine()) {
			if ((l = mis.readLine()) == null) {
				throw new MolFormatException("Unexpected end of RGfile");
			}

			int rgid = 0;

			// The id line is trimmed before parsing, so padded ids such as "  2" are accepted.
			l = l.trim();

			try {
				rgid = Integer.parseInt(l);
			} catch (NumberFormatException ex) {
				throw new MolFormatException("Rgroup id \"" + l
					+ "\" is not an integer");
			}

			// Each member is read with the header info of the file and added under the same
			// R-group id.
			for (l = mis.readLine();
					l != null && l.equals("$CTAB");
					l = mis.readLine()) {
				Molecule rgroup = new Molecule();

				mi.setOptions("b1.54");
				mi.setMolInputStream(mis);

				if (mi.readCtab(rgroup, hinfo, null, null, null, null) < 0) {
					throw new MolFormatException("Rgroup in bad format");
				}
				if (mi.expandedSgroups != null) {
					if (that.expandedSgroups == null) {
						that.expandedSgroups = new HashSet<>();
					}
					that.expandedSgroups.addAll(mi.expandedSgroups);
				}
				// The generator program is taken back from the member reader.
				that.generatorProgram = mi.generatorProgram;
				mol.addRgroup(rgid, rgroup);
				l = mi.currentLine;
				
				// A member must stop at $END CTAB; a missing line falls through to the
				// end-of-input check after the loop.
				if (l != null && !l.equals("$END CTAB")) {
					throw new MolFormatException("Bad RGfile");
				}
			}
			if (l == null) {
				throw new MolFormatException("Unexpected end of RGfile");
			}
			if (!l.equals("$END RGP")) {
				throw new MolFormatException("Bad RGfile");
			}
		}

		// The low 15 bits of each stored flag are the R-group id packed by readRlogicLine; entries
		// whose id has no R-group are ignored.
		for (int i = 0; i < rlogicFlags.size(); ++i) {
			int f = rlogicFlags.get(i).intValue();
			int j = mol.findRgroupIndex(f & 0x7fff);
			if (j >= 0) {
				String s = rlogicRanges.get(i);
				try {
					mol.setRlogic(j, f);
					mol.setRlogicRange(j, s);
				} catch (IllegalArgumentException ex) {
					throw new MolFormatException(ex.getMessage());
				}
			}
		}

		mol.valenceCheck();

		// Without a trailing $END MOL the RGfile ends here as a success; with one, that line is
		// consumed and, if trySDF is set, an SDF data section after it is tried with the root
		// format.
		if (l == null || !l.equals("$END MOL")) {
			return true;
		}

		that.readLine(); /* '$END MOL' */

		if (trySDF) {
			that.tryReadingSDF(mol, format);
		}

		return true;
	}
	
	/**
	 * read V3000 (MDLV30) CTAB following its BEGIN CTAB line, then the line
	 * after END CTAB
	 */
	static void readCtab2V3(MolImport that, Molecule mol, MarvinMdlVersion version,
			List<MDLTemplateAtomInfo> templateInfo) throws MolFormatException, IOException {
		// The extra read leaves the line after END CTAB in currentLine for the caller.
		readCtabV3(that, mol, version, templateInfo);
		readLineV3(that);
	}
	
	/**
	 * Reads a V3000 template CTAB into a local molecule that is not returned; what remains
	 * afterwards is the S-group data set on templateInfo and the state left on that. The chiral
	 * flag is checked here but not applied.
	 */
	static void readTemplateCtab(MolImport that, MarvinMdlVersion version, List<MDLTemplateAtomInfo> templateInfo) throws IOException {
		String line = readLineV3(that);
		// The COUNTS layout is the same as in readCtabV3: atoms, bonds, S-groups, 3D objects and
		// the chiral flag must all be non-negative.
		if (!line.startsWith("COUNTS ")) {
			throw new MolFormatException("COUNTS line missing from V30 CTAB");
		}
		Molecule mol = new Molecule();
		that.currentColumn = 7;
		int na = atoiV3(that);
		int nb = atoiV3(that);
		int nsg = atoiV3(that);
		int n3d = atoiV3(that);
		int chiralFlag = atoiV3(that);
		
		if (na < 0 || nb < 0 || nsg < 0 || n3d < 0 || chiralFlag < 0) {
			throw new MolFormatException(
				"Bad COUNTS: less than 5 nonnegative numbers specified");
		}
		
		// A sixth counts value, if present, is read and discarded.
		atoiV3(that);
		line = readLineV3(that);
		// endReuse(0) is called when there are no atoms and no atom block.
		if (!line.startsWith("BEGIN ATOM") && na == 0) {
			mol.endReuse(na);
		}
		/*
		 * atomIndex maps atom indices as found in the file to mol atom indices.
		 */
		int[] atomIndex = new int[na];
		that.sgroupList = null;
		// The atom block is read without checking for BEGIN ATOM, and with no template list.
		readAtomBlockV3(that, mol, na, version, atomIndex, null);
		line = readLineV3(that);
		if (line != null && line.startsWith("BEGIN BOND")) {
			readBondBlockV3(that, mol, nb, atomIndex);
			line = readLineV3(that);
		}
		// Until END CTAB, S-group blocks go to the template S-group reader, collections are read,
		// unknown blocks are skipped to their END line, and any other line is an error.
		while (line != null && !line.startsWith("END CTAB")) {
			if (line.startsWith("BEGIN SGROUP")) {
				readTemplateSgroupBlock(that, mol, nsg, templateInfo);
				MolImportUtil.reparentEmptySgroups(mol);
			} else if (line.startsWith("BEGIN COLLECTION")) {
				readCollectionBlockV3(that, mol);
			} else if (line.startsWith("BEGIN ")) {
				/*
				 * An unknown block, just read until its end and throw out.
				 */
				String what = line.substring(6).trim();
				while (line != null && !line.startsWith("END " + what)) {
					line = readLineV3(that);
				}
				if (line == null) {
					throw new MolFormatException("Premature end of file");
				}
			} else {
				throw new MolFormatException("Unexpected line in CTAB");
			}
			line = readLineV3(that);
		}
		
		if (line == null) {
			throw new MolFormatException("Premature end of file");
		}
		// The line after END CTAB is consumed.
		readLineV3(that);
	}

	/**
	 * Reads nsg S-group lines for a template. An S-group whose class and label match the first
	 * template entry becomes the main superatom of every entry, and LGRP S-groups become leaving
	 * groups on it. templateInfo must hold at least one entry, and its first entry must end up
	 * with a main S-group.
	 */
	private static void readTemplateSgroupBlock(MolImport that, Molecule mol,
			int nsg, List<MDLTemplateAtomInfo> templateInfo) throws IOException {
		// These three lists stay index-aligned: for each LGRP S-group, its first atom, its first
		// crossing bond and its subscript.
		List<MolAtom> leavingAtoms = new ArrayList<>();
		List<MolBond> crossingBonds = new ArrayList<>();
		List<String> alternativeNames = new ArrayList<>();
		for (int i = 0; i < nsg; ++i) {
			String classType = "";
			String label = "";
			// On each S-group line the sequence number is skipped, and the next word is the type.
			readLineV3(that);
			atoiV3(that);
			String s1 = readWordV3(that);
			Integer sgtype = MolfileUtil.getSgroupType(s1);
			String word;
			MolBond[] bonds = null;
			if (sgtype == null) {
				throw new MolFormatException("Unknown S-group type \"" + s1 
						+ "\"");
			}
			Sgroup sg = that.createSgroup(mol, sgtype.intValue());
			while ((word = readWordV3(that)) != null) {
				if (word.startsWith("ATOMS=(")) {
					MolAtom[] atoms = readAtomsV3(that, mol, word);
					for (int j = 0; j < atoms.length; ++j) {
						// Member atoms get the S-group's position in the block as residue
						// sequence.
						mol.setSgroupParent(atoms[j], sg, true);
						atoms[j].setResidueSeq(i);
					}
				}
				// Bracket coordinates are not used for templates.
				if (word.startsWith("BRKXYZ=(")) {
					continue;
				}
				if (word.startsWith("SAP=(")) {
					readSAPV3(that, sg, mol, word);
					continue;
				}
				if (word.startsWith("LABEL=")) {
					word = word.substring(6);
					label = word;
					// A one-atom superatom whose label is a Beilstein generic is ungrouped, and
					// its atom becomes atno 136 with the upper-cased label as alias; any other
					// label becomes the subscript.
					if (sg.getType() == 0 // superatom
							&& sg.countAllAtoms() == 1
							&& isV3BeilsteinGeneric(word)) {
						MolAtom atom = sg.getAtom(0);
						mol.setSgroupParent(atom, sg, false);
						mol.ungroupSgroup(sg);
						atom.setAtno(136);
						atom.setResidueSeq(0);
						atom.setAliasstr(word.toUpperCase());
					} else {
						MolImport.setSgroupSubscript(sg, word);
					}
					continue;
				}
				// Only ESTATE=E marks the S-group as expanded.
				if (word.startsWith("ESTATE=")) {
					word = word.substring(7);
					if (word.equals("E")) {
						if (that.expandedSgroups == null) {
							that.expandedSgroups = new HashSet<>();
						}
						that.expandedSgroups.add(sg);
					}
					continue;
				}
				// The crossing bonds are kept because the leaving group step below needs the first
				// one.
				if (word.startsWith("XBONDS=(")) {
					word = word.substring(8);
					bonds = readBondsV3(that, mol, word);
					continue;
				}
				if (word.startsWith("CLASS=")) {
					classType = word.substring(6);
					continue;
				}
			}
			// Class and label are compared to the first template entry only; an LGRP S-group must
			// have an atom and crossing bonds for the lists above.
			if (classType.equals(templateInfo.get(0).getClassType()) && label.equals(templateInfo.get(0).getAlternateName())) {
				if (sg instanceof SuperatomSgroup) {
					SuperatomSgroup mainSgroup = (SuperatomSgroup) sg;
					for (int t = 0; t < templateInfo.size(); ++t) {
						templateInfo.get(t).setMainSgroup(mainSgroup);
					}
				}
			} else if (classType.equals("LGRP")) {
				leavingAtoms.add(sg.getAtom(0));
				crossingBonds.add(bonds[0]);
				alternativeNames.add(sg.getSubscript());
			}
		}
		
		// Each leaving atom is attached at the first attachment order of the atom across its
		// crossing bond, taking the leaving atom's element, name and location and the bond's type.
		SuperatomSgroup mainSGroup = (SuperatomSgroup) templateInfo.get(0).getMainSgroup();
		for (int i = 0; i < leavingAtoms.size(); ++i) {
			MolAtom leavingAtom = leavingAtoms.get(i);
			MolBond crossingBond = crossingBonds.get(i);
			int order = mainSGroup.getAttachmentPointOrders(crossingBond.getOtherAtom(leavingAtom)).get(0);
			mainSGroup.setLeavingGroup(order, leavingAtom.getAtno(), alternativeNames.get(i), BondType.createBondType(crossingBond.getType()));
			mainSGroup.getAttachmentPoint(order).getLeavingGroupAtom().setLocation(leavingAtom.getLocation());
		}
		
		// The line after the last S-group must be END SGROUP.
		readLineV3(that); // END SGROUP
		if (!that.currentLine.startsWith("END SGROUP")) {
			throw new MolFormatException(
				"S-group block does not end with `END SGROUP'");
		}
	}

	private static void readCtabV3(MolImport that, Molecule mol, MarvinMdlVersion version, List<MDLTemplateAtomInfo> templateInfo) throws MolFormatException, IOException {
		String line = readLineV3(that);
		if (!line.startsWith("COUNTS ")) {
			throw new MolFormatException("COUNTS line missing from V30 CTAB");
		}
		that.currentColumn = 7;
		int na = atoiV3(that);
		int nb = atoiV3(that);
		int nsg = atoiV3(that);
		int n3d = atoiV3(that);
		int chiralFlag = atoiV3(that);
		
		if (na < 0 || nb < 0 || nsg < 0 || n3d < 0 || chiralFlag < 0) {
			throw new MolFormatException(
				"Bad COUNTS: less than 5 nonnegative numbers specified");
		}

		// Any nonzero chiral flag sets absolute stereo.
		mol.setAbsStereo(chiralFlag != 0);
		
		// A sixth counts value, if present, is read and discarded.
		atoiV3(that);
		line = readLineV3(that);
		if (!line.startsWith("BEGIN ATOM") && na == 0) {
			mol.endReuse(na);
		}
		/*
		 * atomIndex maps atom indices as found in the file to mol atom indices.
		 */
		int[] atomIndex = new int[na];
		that.sgroupList = null;
		// extraAtoms stays null when the CTAB has no atom block, and then no attachment points are
		// added.
		HashMap<MolAtom, ArrayList<Integer>> extraAtoms = null;
		if (line != null && line.startsWith("BEGIN ATOM")) {
			extraAtoms = readAtomBlockV3(that, mol, na, version, atomIndex, templateInfo);
			line = readLineV3(that);
		}
		if (line != null && line.startsWith("BEGIN BOND")) {
			readBondBlockV3(that, mol, nb, atomIndex);
			line = readLineV3(that);
		}
		while (line != null && !line.startsWith("END CTAB")) {
			// The column moves past the eight characters of "LINKNODE" before the numbers are
			// read.
			if (line.startsWith("LINKNODE")) {
				that.currentColumn += 8;
				readLinkNodeV3(that, mol);
			} else if (line.startsWith("BEGIN SGROUP")) {
				readSgroupBlockV3(that, mol, nsg, templateInfo);
				MolImportUtil.reparentEmptySgroups(mol);
			} else if (line.startsWith("BEGIN OBJ3D")) {
				// skips the 3D block
				read3DBlockV3(that, n3d);
			} else if (line.startsWith("BEGIN COLLECTION")) {
				readCollectionBlockV3(that, mol);
			} else if (line.startsWith("BEGIN ")) {
				/*
				 * An unknown block, just read until its end and throw out.
				 */
				String what = line.substring(6).trim();
				while (line != null && !line.startsWith("END " + what)) {
					line = readLineV3(that);
				}
				if (line == null) {
					throw new MolFormatException("Premature end of file");
				}
			} else {
				throw new MolFormatException("Unexpected line in CTAB");
			}
			line = readLineV3(that);
		}
		if (line == null) {
			throw new MolFormatException("Premature end of file");
		}
		
		// Attachment points collected from ATTCHPT fields are added only after every block of the
		// CTAB has been read.
		if (extraAtoms != null) {
			addAttachmentPoints(extraAtoms, mol);
		}
		// endReuse is called with the final atom count.
		mol.endReuse(mol.getAtomCount());
	}

	/**
	 * correct multiple s-groups that did not specify the multiple unit explicitly
	 * @param sg the s-group
	 */
	static void correctMUL(MultipleSgroup sg) {
		// Works only when no repeating-unit atom was set. The S-group is split into fragments, the
		// first is kept, and each later one is kept only if it is not similar to any kept
		// fragment; atoms of the kept fragments become repeating-unit atoms. Example: three alike
		// fragments leave only the first one marked.
		if (sg.getRepeatingUnitAtomCount() == 0) {
			SelectionMolecule smol = sg.getSgroupGraph();
			// frags[0] is read directly, so the S-group graph needs at least one fragment.
			MoleculeGraph[] frags = smol.findFrags(SelectionMolecule.class, 1);
			List<MoleculeGraph> unit = new ArrayList<>();
			unit.add(frags[0]);

			for (int i = 1; i < frags.length; ++i) {
				int j;
				for (j = 0; j < unit.size(); ++j) {
					MoleculeGraph g = unit.get(j);
					if (g.isSimilarTo(frags[i])) {
						break;
					}
				}
				if (j == unit.size()) {
					unit.add(frags[i]);
				}
			}
			for (int i = 0; i < unit.size(); ++i) {
				MoleculeGraph g = unit.get(i);
				for (int j = 0; j < g.getAtomCount(); ++j) {
					sg.setRepeatingUnitAtom(g.getAtom(j), true);
				}
			}
		}
	}

	static void readRlogicLine(MolImport that, int r1, boolean v3, Object[] rlogic) throws MolFormatException, IOException {
		int r2, restH;
		String range;
		// Column 6 is just past "RLOGIC" in V3000 and past the "M  LOG" tag in V2000.
		that.currentColumn = 6;
		// With a null holder nothing is parsed and the holder stays untouched.
		if (rlogic != null) {
			// In V3000, r1 is the R-group id given by the caller; the line holds the if-then
			// R-group, the restH value and then the range, which starts one column after the
			// parsed numbers.
			if (v3) {
				r2 = atoiV3(that);
				restH = atoiV3(that);
				String currentLine = that.currentLine;
				int currentColumn = that.currentColumn;
				range = (currentLine.length() >= currentColumn + 1) ? 
					currentLine.substring(currentColumn + 1).trim() : "";
			} else {
				// In V2000, a 3-character field is skipped, then r1, r2 and restH are read as
				// 4-character fields, and the range is everything from column 24.
				that.atoiV2(3);
				r1 = that.atoiV2(4);
				r2 = that.atoiV2(4);
				restH = that.atoiV2(4);
				String currentLine = that.currentLine;
				range = (currentLine.length() > 24) ? 
					currentLine.substring(24).trim() : "";
			}
			// A lone quote is an invalid range; a range quoted at both ends loses its outer
			// quotes.
			if (range.startsWith("\"")) {
				if (range.length() == 1) {
					throw new MolFormatException("Invalid R-logic range " + range);
				}
				if (range.endsWith("\"")) {
					range = range.substring(1, range.length() - 1);
				}
			}
		
			r1 &= 0x7fff; // highest bit is for restH - we want to mask out that
			r2 &= 0x7fff;
			// Any nonzero restH becomes the sign bit of the packed flag.
			if (restH != 0) {
				restH = Integer.MIN_VALUE;
			}
			
			// An empty range, or one still written as two quotes, is stored as the empty string.
			if (range.length() == 0 || range.equals("\"\"")) {
				range = "";
			}
			// Packed layout: bits 0 to 14 hold r1, bit 15 is set when an if-then group exists, r2
			// sits from bit 16 up, and the sign bit is restH. Example r1 = 1, r2 = 2, restH = 1:
			// 0x1 | 0x8000 | 0x20000 | 0x80000000 = 0x80028001.
			int f = r1 | restH;
			if (r2 > 0) {
				f |= 0x8000 | (r2 << 16);
			}

			rlogic[0] = new Integer(f);
			rlogic[1] = range;
		}
	}

	/**
	 * @return the attachment point orders read from ATTCHPT fields, mapped to
	 * their atoms; these attachment points are added after the CTAB is read
	 */
	static HashMap<MolAtom, ArrayList<Integer>> readAtomBlockV3(MolImport that,
	    Molecule mol, int na, MarvinMdlVersion version, int[] atomIndex, List<MDLTemplateAtomInfo> templateInfo) throws MolFormatException, IOException, NumberFormatException {
		// Maps each atom to its ATTCHPT orders, in the order they appear, for addAttachmentPoints
		// later.
		HashMap<MolAtom, ArrayList<Integer>> extraAtoms = new HashMap<>();
		// Stays true only while every atom sits at (0, 0, 0) within 0.00005.
		boolean allInOrigin = true;
		for (int i = 0; i < na; ++i) {
			readLineV3(that);
			// File atom indices are 1-based; atomIndex[index - 1] records where that atom sits in
			// mol, which the bond block uses.
			int index = atoiV3(that);
			if (index > atomIndex.length) {
				int[] tmp = new int[index + 1];
				System.arraycopy(atomIndex, 0, tmp, 0, atomIndex.length);
				atomIndex = tmp;
			}
			atomIndex[index - 1] = i;
			// The atom is added before its type and coordinates are parsed, so its position in mol
			// follows the order of the lines.
			MolAtom a = new MolAtom(0);
			mol.add(a);
			readTypeV3(that, a);
			double x = atofV3(that);
			double y = atofV3(that);
			double z = atofV3(that);
			a.setXYZ(x, y, z);
			a.setCharge(0);
			// An atom is at the origin when |x| and |y| are below 0.00005; any z outside that
			// range makes the whole molecule 3D.
			boolean inOrigin = x > -.00005 && x < .00005 && y > -.00005
					&& y < .00005;
			if (z < -.00005 || z > .00005) {
				mol.setDim(3);
				inOrigin = false;
			}
			allInOrigin &= inOrigin;
			// The atom-atom mapping number follows the coordinates.
			int aamap = atoiV3(that);
			a.setAtomMap(aamap);
			String word;
	
			while ((word = readWordV3(that)) != null) {
				if (word.startsWith("CHG=")) {
					// A leading plus sign is skipped, so CHG=+2 and CHG=2 both give 2.
					String s = word.substring(word.charAt(4) == '+' ? 5 : 4);
					try {
						a.setCharge(Integer.parseInt(s));
						continue;
					} catch (NumberFormatException ex) {
						throw new MolFormatException("Charge \"" + s
							+ "\" is not an integer");
					}
				}
				// The parity is decoded by MolImport.decodeMDLParity and set under mask 7.
				if (word.startsWith("CFG=")) {
					String s = word.substring(4);
					try {
						int p = Integer.parseInt(s);
						a.setFlags(MolImport.decodeMDLParity(p), 7);
						continue;
					} catch (NumberFormatException ex) {
						throw new MolFormatException("Parity \"" + s
							+ "\" is not an integer");
					}
				}
				if (word.startsWith("RAD=")) {
					String s = word.substring(4);
					try {
						MolImport.setRadical(a, Integer.parseInt(s));
						continue;
					} catch (NumberFormatException ex) {
						throw new MolFormatException("Radical \"" + s + 
							"\" is not an integer");
					}
				}
				if (word.startsWith("MASS=")) {
					// MASS, VAL, HCOUNT and the fields below have no local catch, so a bad number
					// leaves as NumberFormatException.
					int m = Integer.parseInt(word.substring(5));
					a.setMassno(m);
					continue;
				}
				if (word.startsWith("VAL=")) {
					int v = Integer.parseInt(word.substring(4));
					// File values -1 and 0 are swapped and others kept; VAL=-1 is stored as 0 and
					// VAL=0 as -1.
					switch (v) {
						case -1:
							v = 0;
							break;
						case 0:
							v = -1;
							break;
					}
					a.setValenceProp(v);
					continue;
				}
				if (word.startsWith("HCOUNT=")) {
					int h = Integer.parseInt(word.substring(7));
					// The same swap applies, and only positive results are stored as an H query
					// property, minus one; HCOUNT=3 stores 2, while HCOUNT=0 and HCOUNT=-1 store
					// nothing.
					switch (h) {
						case -1:
							h = 0;
							break;
						case 0:
							h = -1;
							break;
					}
					if (h > 0) {
						a.setQProp("H", h - 1);
					}
					continue;
				}
				if (word.startsWith("ATTCHPT=")) {
					// Whether ATTCHPT is stored at once or deferred depends on the file version,
					// decided in readATTCHPT.
					readATTCHPT(version, extraAtoms, a, word);
					continue;
				}
				if (word.startsWith("RGROUPS=")) {
					// Only the word after RGROUPS= is parsed, with a trailing parenthesis
					// stripped; for RGROUPS=(1 2) the count word is skipped and R-group 2 is set.
					String s = readWordV3(that);
					if (s.endsWith(")")) {
						s = s.substring(0, s.length() - 1);
					}
					int r = Integer.parseInt(s);
					a.setRgroup(r);
					continue;
				}
				if (word.startsWith("INVRET=")) { // invert/retain config in
					// reactions
					int v = Integer.parseInt(word.substring(7));
					a.setReactionStereo(v);
					continue;
				}
				// SUBST=0 leaves the property unset, -1 is stored as 0, and other values are kept.
				if (word.startsWith("SUBST=")) {
					int h = Integer.parseInt(word.substring(6));
					if (h == 0) {
						continue;
					}
					if (h == -1) {
						h = 0;
					}
					a.setQProp("s", h);
					continue;
				}
				// UNSAT=0 leaves the property unset; other values are stored as read.
				if (word.startsWith("UNSAT=")) {
					int h = Integer.parseInt(word.substring(6));
					if (h == 0) {
						continue;
					}
					a.setQProp("u", h);
					continue;
				}
				// RBCNT follows the same mapping as SUBST.
				if (word.startsWith("RBCNT=")) {
					int h = Integer.parseInt(word.substring(6));
					if (h == 0) {
						continue;
					}
					if (h == -1) {
						h = 0;
					}
					a.setQProp("rb", h);
					continue;
				}
				if (word.startsWith("CLASS=")) {
					// CLASS= opens a template entry; readTemplateInfos takes the rest of the
					// line's words, and the entry records the atom's read order and symbol.
					// templateInfo must be non-null here.
					MDLTemplateAtomInfo mdlTemplateInfo = new MDLTemplateAtomInfo();
					mdlTemplateInfo.setClassType(word.substring(6));
						
					readTemplateInfos(that, mdlTemplateInfo);

					mdlTemplateInfo.setIndex(i);
					mdlTemplateInfo.setName(a.getSymbol());
					templateInfo.add(mdlTemplateInfo);
					continue;
				}
			}
		}
	
		// All atoms at the origin give dimension 0; otherwise the dimension is at least 2, or 3 if
		// any z was set.
		if (allInOrigin) {
			mol.setDim(0);
		} else if (mol.getDim() < 2) {
			mol.setDim(2);
		}
		// The line after the last atom must be END ATOM.
		readLineV3(that);
		if (!that.currentLine.startsWith("END ATOM")) {
			throw new MolFormatException(
				"Atom block does not end with `END ATOM'");
		}
		return extraAtoms;
	}

	/**
	 * Consumes every remaining word of the atom line. ATTCHORD=(n ...) gives n words forming n / 2
	 * pairs of a 1-based atom index and an order letter, stored as a 0-based index and order
	 * letter minus 'A' plus 1. Example ATTCHORD=(4 3 Al 5 Br) stores index 2 with order 1 and
	 * index 4 with order 2; the trailing parenthesis does not affect the first letter.
	 */
	private static void readTemplateInfos(MolImport that, MDLTemplateAtomInfo mdlTemplateInfo) throws IOException {
		String word;
		while ((word = readWordV3(that)) != null) {
			if (word.startsWith("ATTCHORD=(")) {
				int count = Integer.parseInt(word.substring(10)) / 2;
				for (int i = 0; i < count; ++i) {
					int index = Integer.parseInt(readWordV3(that));
					String orderString = readWordV3(that);
					int order = orderString.charAt(0) - 'A' + 1;
					mdlTemplateInfo.addIndex(index - 1);
					mdlTemplateInfo.addOrder(order);
				}
				continue;
			}
			
			// SEQID sets the entry's sequence id; other words are skipped.
			if (word.startsWith("SEQID=")) {
				int seqID = Integer.parseInt(word.substring(6));
				mdlTemplateInfo.setSeqID(seqID);
			}
		}
	}

	/**
	 * Adds R-group attachment points to each collected atom and returns how many were added,
	 * counting -1 as two.
	 */
	private static int addAttachmentPoints(HashMap<MolAtom, ArrayList<Integer>> extraAtoms, Molecule mol) {
	    int extraAtomCount = 0;
	    Set<MolAtom> keys = extraAtoms.keySet();
	    List<Integer> indices = new ArrayList<>();
	    for (MolAtom key : keys) {
	        indices.add(mol.indexOf(key));
	    }
	    // Sorting by molecule index processes atoms in molecule order rather than HashMap order,
	    // so the result does not depend on hashing.
	    Collections.sort(indices);

	    for (int index : indices) {
	        MolAtom key = mol.getAtom(index);
	        ArrayList<Integer> orderList = extraAtoms.get(key);
	        for (int order : orderList) {
	            // -1 stands for both the first and the second attachment point
	            if (order == -1) {
	                // setBestLigandPosition places each new attachment point next to its atom.
	                CleanUtil.setBestLigandPosition(key, key.addRgroupAttachmentPoint(1, 1));
	                CleanUtil.setBestLigandPosition(key, key.addRgroupAttachmentPoint(2, 1));
	                extraAtomCount += 2;
	            } else {
	                CleanUtil.setBestLigandPosition(key, key.addRgroupAttachmentPoint(order, 1));
	                extraAtomCount++;
	            }
	        }
	    }
	    return extraAtomCount;
	}
	
	/**
	 * Marvin-written files that need attachment conversion store the value directly as the atom's
	 * attach flags, with -1 becoming 3; all other files queue the value in extraAtoms, and
	 * repeated ATTCHPT fields on one atom are appended.
	 */
	private static void readATTCHPT(MarvinMdlVersion version, HashMap<MolAtom, ArrayList<Integer>> extraAtoms, MolAtom a, String word) {
		int k = Integer.parseInt(word.substring(8));

		if (version.isMarvinFormat() && version.isAttachmentConversionRequired()) {
			if (k == -1) {
				k = 3; // both attachment points
			}
			a.setAttach(k);
		} else {
			if (extraAtoms.get(a) == null) {
		    	ArrayList<Integer> list = new ArrayList<>();
		    	list.add(k);
		    	extraAtoms.put(a, list);
			} else {
				ArrayList<Integer> list = extraAtoms.get(a);
				list.add(k);
			}
		}
	}

	static void readBondBlockV3(MolImport that, Molecule mol, int nb, int[] atomIndex) throws MolFormatException, IOException, NumberFormatException {
		for (int i = 0; i < nb; ++i) {
			readLineV3(that);
			// The bond's own index is skipped; the type comes next, then the two file atom
			// indices.
			atoiV3(that);
			int f = readBondType(that);
			int i1 = atoiV3(that);
			int i2 = atoiV3(that);
			// Both indices must be in 1..atomIndex.length and must differ.
			if (i1 < 1 || i1 > atomIndex.length || i2 < 1
				|| i2 > atomIndex.length || i1 == i2) {
				throw new MolFormatException(
					"Invalid atom indices in bond definition ("
						+ i1 + ", " + i2 + ")");
			}
			// File indices become mol positions through the map filled by readAtomBlockV3.
			i1 = atomIndex[i1 - 1];
			i2 = atomIndex[i2 - 1];
	
			String word;
			ArrayList<Integer> endpoints = new ArrayList<>();
			
			while ((word = readWordV3(that)) != null) {
				if (word.startsWith("CFG=")) {
					// The low four bits of f hold the bond type, which decides which CFG values
					// are allowed.
					int type = f & 0xf;
					f |= readBondConfiguration(type, word);
					continue;
				}
	
				// ENDPTS=(n a1 ... an) has the count in the same word, then n atom words, the last
				// one with a trailing parenthesis.
				if (word.startsWith("ENDPTS=(")) {
					String numStr = word.substring(8);
					int numOfAtoms = Integer.parseInt(numStr);
					for (int j = 0; j < numOfAtoms; j++) {
						word = readWordV3(that);
						if (j == numOfAtoms - 1) { 
							word = word.substring(0, word.length() - 1);
						}
						endpoints.add(Integer.parseInt(word));
					}
					continue;
				}
	
				if (word.startsWith("TOPO=")) {
					// TOPO=1 and TOPO=2 set the ring and chain bits; other values are ignored.
					switch (word.charAt(5)) {
						case '1':
							f |= 0x400; // ring
							continue;
						case '2':
							f |= 0x800; // chain
							continue;
					}
					continue;
				}
	
				// Only STBOX=1 sets bit 0x200.
				if (word.startsWith("STBOX=")) {
					if (word.charAt(6) == '1') {
						f |= 0x200;
					}
					continue;
				}
	
				// RXCTR adds its reacting-center flag bits to f.
				if (word.startsWith("RXCTR=")) {
					f |= readReactingCenterFlags(word);
				}
			}
			MolAtom a1 = mol.getAtom(i1);
			MolAtom a2 = mol.getAtom(i2);
	
			// A bond between two atoms that are already bonded is dropped, together with its
			// endpoint handling.
			if (!a1.isBoundTo(a2)) {
				if (endpoints.size() > 0) {
					boolean aromatic = false;
					// When one end has atno 133, that end becomes atno 137 and the central atom of
					// a new multicenter S-group, and every endpoint atom is made a member.
					if (a1.getAtno() == 133 || a2.getAtno() == 133) {          
						MolAtom multicenterAtom = a1.getAtno() == 133 ? a1 : a2;
						multicenterAtom.setAtno(137);
						MulticenterSgroup mcsg = new MulticenterSgroup(mol);
						mcsg.setCentralAtom(multicenterAtom);
	
						// aromatic stays true only if every endpoint atom has radical value 1;
						// endpoint indices are used directly as 1-based mol positions, not through
						// atomIndex.
						aromatic = true;
						for (Integer integer : endpoints) {
							int endp = integer.intValue();
							mol.setSgroupParent(mol.getAtom(endp - 1), mcsg, true);
							
							if (mol.getAtom(endp - 1).getRadical() != 1) {
								aromatic = false;
							}
						}
					}
					// The endpoint radicals are then cleared, and every existing bond between two
					// endpoints is set to type 4.
					if (aromatic) {
						for (Integer integer : endpoints) {
							int endp = integer.intValue();
							mol.getAtom(endp - 1).setRadical(0);
							for (Integer integer2 : endpoints) {
								int other = integer2.intValue();
								if (endp != other) {
									MolBond mb = mol.getAtom(endp - 1).getBondTo(
											mol.getAtom(other - 1));
									if (mb != null) {
										mb.setType(4);
									}
								}
							}
						}
					}
				}
				// f now holds the type plus any configuration, topology, STBOX and reacting-center
				// bits.
				MolBond b = new MolBond(a1, a2, f);
				mol.add(b);
			}
		}
	
		// The line after the last bond must be END BOND.
		readLineV3(that); // END BOND
		if (!that.currentLine.startsWith("END BOND")) {
			throw new MolFormatException("Bond block does not end with `END BOND'");
		}
	}

	/**
	 * Takes the number after the last '=' and maps the file's reacting-center code to internal
	 * flag bits; codes not listed give 0, and a non-numeric value throws NumberFormatException.
	 * Example RXCTR=4 gives 8192.
	 */
	private static int readReactingCenterFlags(String word) {
		StringTokenizer st = new StringTokenizer(word, "=");
		String flagToken = "";
		while (st.hasMoreTokens()) {
			flagToken = st.nextToken();
		}
		int rcFlag = new Integer(flagToken).intValue();
		
		switch (rcFlag) {
			case 1:
				// center
				rcFlag = 4096;
				break;
			case 2:
				// no change
				rcFlag = 24576;
				break;
			case 4:
				// made/broken once
				rcFlag = 8192;
				break;
			case 8:
				// order changes
				rcFlag = 12288;
				break;
			case 12:
				// made or broken or change
				rcFlag = 16384;
				break;
			case -1:
			case 15:
				// undefined
				rcFlag = 20480;
				break;
			default:
				// unmarked atom
				rcFlag = 0;
				break;
		}

		return rcFlag;
	}

	/**
	 * Reads the single character after "CFG=". For bond types 1 and 4, values 1, 2 and 3 give up,
	 * either and down, and other digits give 0; for type 2 only CFG=2 is allowed. Every other
	 * combination throws, so CFG=1 on a type 2 bond is an error.
	 */
	private static int readBondConfiguration(int type, String word) throws MolFormatException {
		int configFlags = 0;
		char c = word.charAt(4);
		if (type == 1 || type == 4) {
			switch (c) {
				case '1':
					configFlags |= 0x10; // up
					break;
				case '2':
					configFlags |= 0x30; // either
					break;
				case '3':
					configFlags |= 0x20; // down
					break;
			}
		} else if (type == 2 && c == '2') {
			// double bond with unspecified cis/trans configuration
			configFlags |= 0xc0;
		} else {
			throw new MolFormatException("Invalid CFG=" + c
					+ " value for bond type " + type + ".");
		}
		return configFlags;
	}

	/**
	 * File type 8 becomes 0; other types must lie in 1..10 and are kept as read.
	 */
	private static int readBondType(MolImport that) throws MolFormatException {
		int type = atoiV3(that);
		if (type == 8) {
			type = 0;
		} else if (type < 1 || type > 10) {
			throw new MolFormatException("Bad bond type " + type);
		}
		return type;
	}

	/**
	 * Reads min, max and a pair count, then for each pair an inner atom and an outer atom, both
	 * 1-based.
	 */
	private static void readLinkNodeV3(MolImport that, Molecule mol) throws NumberFormatException {
		int min = atoiV3(that);
		int max = atoiV3(that);
		int n = atoiV3(that);
		
		for (int i = 0; i < n; ++i) {
			int inner = atoiV3(that);
			int outIdx = atoiV3(that);
			MolAtom a = mol.getAtom(inner - 1);
			a.setMinRepetitions(min);
			a.setMaxRepetitions(max);
			MolAtom aout = mol.getAtom(outIdx - 1);
			// The outer atom is stored as its ligand index on the inner atom, or -1 when its index
			// is 0; pair i fills slot i.
			int outer = outIdx == 0 ? -1 : a.getLigandIndex(aout);
			a.setLinkNodeOuterAtom(i, outer);
		}
	}


	private static void readSgroupBlockV3(MolImport that, Molecule mol, int nsg,
			List<MDLTemplateAtomInfo> templateInfo) throws MolFormatException,
			IOException, NumberFormatException {
		// Maps each child S-group to its 0-based parent position; the LinkedHashMap keeps file
		// order, so children are attached in the order they were read.
		Map<Sgroup, Integer> parents = new LinkedHashMap<>();
		// Set by FIELDNAME for template data groups and read by FIELDDISP later on the same line,
		// which is then skipped.
		boolean smmx = false;
		// Holds the S-groups in file order, so a PARENT value can find its S-group by position.
		List<Sgroup> sgroupList = new ArrayList<>();
		List<Sgroup> dataSgroups = new ArrayList<>();
		List<Sgroup> leavingGroups = new ArrayList<>();
		for (int i = 0; i < nsg; i++) {
			readLineV3(that);
			atoiV3(that);
			String s1 = readWordV3(that);
			Integer sgtype = MolfileUtil.getSgroupType(s1);
			String word;
			
			if (sgtype == null) {
				throw new MolFormatException("Unknown S-group type \"" + s1 + "\"");
			}
			
			// SEQID or CLASS=AA anywhere on the line overrides the declared type with the amino
			// acid type.
			if (isAminoAcid(that)) {
				sgtype = SgroupType.AMINOACID.ordinal();
			}
			Sgroup sg = that.createSgroup(mol, sgtype.intValue());
			sgroupList.add(sg);
			
			while ((word = readWordV3(that)) != null) {
				// Member atoms get the S-group's position in the block as residue sequence.
				if (word.startsWith("ATOMS=(")) {
					MolAtom[] a = readAtomsV3(that, mol, word);
					for (int j = 0; j < a.length; ++j) {
						mol.setSgroupParent(a[j], sg, true);
						a[j].setResidueSeq(i);
					}
				} else if (word.startsWith("PATOMS=(")) {
					MultipleSgroup mulsg = (MultipleSgroup) sg;
					word = word.substring(8);
					if (word.length() == 0) {
						word = readWordV3(that);
						if (word.endsWith(")")) {
							word = word.substring(0, word.length() - 1);
						}
					}
					int n = Integer.parseInt(word);
					for (int j = 0; j < n; j++) {
						word = readWordV3(that);
						if (j == n - 1 && word.endsWith(")")) {
							word = word.substring(0, word.length() - 1);
						}
						int k = Integer.parseInt(word);
						MolAtom a = mol.getAtom(k - 1);
						mol.setSgroupParent(a, sg, true);
						mulsg.setRepeatingUnitAtom(a, true);
						a.setResidueSeq(i);
					}
				}
				if (word.startsWith("BRKXYZ=(")) {
					// Superatom brackets are skipped; other S-groups build two bracket points from
					// the first six BRKXYZ numbers.
					if (sg instanceof SuperatomSgroup) {
						continue;
					}
					double[] d = readDisplayInfoV3(that, word);
					DPoint3[] points = new DPoint3[2];
					if (d != null) {
						points[0] = new DPoint3(d[0], d[1], d[2]);
						points[1] = new DPoint3(d[3], d[4], d[5]);
					}
					MolImportUtil.readBrackets(sg, points, true, 0.385);
					continue;
				}
				if (word.startsWith("SAP=(")) {
					readSAPV3(that, sg, mol, word);
					continue;
				}
				if (word.startsWith("LABEL=")) {
					word = word.substring(6);
					// A one-atom superatom whose label is a Beilstein generic is ungrouped, and
					// its atom becomes atno 136 with the upper-cased label as alias; any other
					// label becomes the subscript.
					if (sg.getType() == 0 // superatom
							&& sg.countAllAtoms() == 1
							&& isV3BeilsteinGeneric(word)) {
						MolAtom a = sg.getAtom(0);
						mol.setSgroupParent(a, sg, false);
						mol.ungroupSgroup(sg);
						a.setAtno(136);
						a.setResidueSeq(0);
						a.setAliasstr(word.toUpperCase());
					} else {
						MolImport.setSgroupSubscript(sg, word);
					}
					continue;
				}
				if (word.startsWith("MULT=")) {
					word = word.substring(5);
					try {
						// MULT must parse as an integer; a parse failure is reported with the
						// offending word.
						int n = Integer.parseInt(word);
						((MultipleSgroup) sg).setMultiplier(n);
					} catch (NumberFormatException ex) {
						throw new MolFormatException("Multiple group multipler \""
							+ word + "\" is not a positive integer");
					}
					continue;
				}
				if (word.startsWith("CONNECT=")) {
					word = word.substring(8);
					int t = MolImport.readSgroupConnectivity(word);
					sg.setConnectivity(t);
					continue;
				}
				if (word.startsWith("PARENT=")) {
					word = word.substring(7);
					int k = Integer.parseInt(word);
					// PARENT values are 1-based and stored 0-based; they are resolved after the
					// whole block is read.
					parents.put(sg, Integer.valueOf(k - 1));
					continue;
				}
				if (word.startsWith("COMPNO=")) {
					word = word.substring(7);
					int k = Integer.parseInt(word);
					// COMPNO=2 gives the subscript "c2".
					sg.setSubscript("c" + Integer.toString(k));
					continue;
				}
				if (word.startsWith("BRKTYP=")) {
					word = word.substring(7);
					// BRKTYP=PAREN changes only brackets that already exist, so BRKXYZ must come
					// earlier on the same line to be affected.
					if (word.startsWith("PAREN")) {
						ArrayList<MBracket> brackets = sg.getBrackets();
						for (int k = 0; k < brackets.size(); k++) {
							MBracket mBracket = brackets.get(k);
							mBracket.setType(0); // parenthesis
						}
					}
					continue;
				}
				if (word.startsWith("ESTATE=")) {
					word = word.substring(7);
					if (word.equals("E")) {
						if (that.expandedSgroups == null) {
							that.expandedSgroups = new HashSet<>();
						}
						that.expandedSgroups.add(sg);
					}
					continue;
				}
				if (word.startsWith("CBONDS=")) {
					continue;
				}
				if (word.startsWith("FIELDNAME=")) {
					word = word.substring(10);
					// Field names containing SMMX or MDL_RESIDUE_ATTACHMENT_ORDER mark template
					// data groups, which are queued and handled after the block.
					if (word.contains("SMMX") || word.contains("MDL_RESIDUE_ATTACHMENT_ORDER")) {
						dataSgroups.add(sg);
						((DataSgroup) sg).setFieldName(word);
						smmx = true;
					} else {
						smmx = false;
						DataSgroup dsg = (DataSgroup) sg;
						dsg.setFieldName(word);
					}
					continue;
				}
				if (word.startsWith("FIELDINFO=")) {
					word = word.substring(10);
					DataSgroup dsg = (DataSgroup) sg;
					String format, units;
					// The first two characters are the field type and the rest are units; with two
					// or fewer characters the type is two spaces and the whole word is the units.
					// Example "ABcd" gives type "AB" and units "cd".
					if (word.length() > 2) {
						format = word.substring(0, 2);
						units = word.substring(2);
					} else {
						format = "  ";
						units = word;
					}
					dsg.setFieldType(format);
					if (units != null && !units.equals("")) {
						dsg.setUnits(units);
					}
					continue;
				}
				if (word.startsWith("FIELDDISP=")) {
					if (smmx) {
						continue;
					}
					word = word.substring(10);
					DataSgroup dsg = (DataSgroup) sg;
					that.readSDDValue(dsg, word);
					continue;
				}
				// MRV_FIELDDISP holds an integer context for the data S-group.
				if (word.startsWith("MRV_FIELDDISP=")) {
					word = word.substring(14);
					DataSgroup dsg = (DataSgroup) sg;
					dsg.setContext(Integer.parseInt(word));
					continue;
				}
				if (word.startsWith("QUERYTYPE=")) {
					word = word.substring(10);
					DataSgroup dsg = (DataSgroup) sg;
					dsg.setQueryCode(word);
					continue;
				}
				if (word.startsWith("QUERYOP=")) {
					word = word.substring(8);
					DataSgroup dsg = (DataSgroup) sg;
					dsg.setQueryOp(word);
					continue;
				}
				if (word.startsWith("FIELDDATA=")) {
					word = word.substring(10);
					DataSgroup dsg = (DataSgroup) sg;
					dsg.addDataLine(word);
					continue;
				}
				if (word.startsWith("XBONDS=(")) {
					word = word.substring(8);
					readBondsV3(that, mol, word);
					continue;
				}
				// The first XBHEAD sets the head bonds; if head bonds already exist and these
				// bonds equal the tail pair in either order, head and tail are swapped. The
				// comparison reads the first two bonds of each array.
				if (word.startsWith("XBHEAD=(")) {
					word = word.substring(8);
					MolBond[] b = readBondsV3(that, mol, word);
					if (sg instanceof RepeatingUnitSgroup) {
						RepeatingUnitSgroup sru = (RepeatingUnitSgroup) sg;
						MolBond[] head = sru.getHeadCrossingBonds();
						MolBond[] tail = sru.getTailCrossingBonds();
						if (head == null) {
							sru.setHeadCrossingBonds(b);
						}
						else if (tail != null
								&& ((tail[0] == b[0] && tail[1] == b[1]) || (tail[0] == b[1] && tail[1] == b[0]))) {
							sru.swapHeadTail();
						}
					}
					continue;
				}
				// XBCORR stores a bond correspondence only on repeating-unit S-groups.
				if (word.startsWith("XBCORR=(")) {
					word = word.substring(8);
					MolBond[] b = readBondsV3(that, mol, word);
					if (sg instanceof RepeatingUnitSgroup) {
						RepeatingUnitSgroup sru = (RepeatingUnitSgroup) sg;
						sru.setBondCorrespondence(b);
					}
					continue;
				}
				if (word.startsWith("SUBTYPE=")) {
					word = word.substring(8);
					// An unknown subtype is an error rather than being ignored.
					Integer t = MolImport.readSubtype(word);
					if (t == null) {
						throw new MolFormatException("Unknown S-group subtype \""
								+ word + "\"");
					}
					sg.setSubType(t);
					continue;
				}
				if (word.startsWith("SEQID=")) {
					// SEQID creates a template entry for amino acid S-groups; it is parsed, but
					// not used, for other types.
					int seqId = Integer.parseInt(word.substring(6));
					if (sg instanceof AminoAcidSgroup) {
						templateInfo.add(createTemplate(sg, seqId));
					}
					continue;
				}
				if (word.startsWith("CLASS=")) {
					String classType = word.substring(6);
					// LGRP S-groups are queued for createLeavingGroup at the end.
					if (classType.equals("LGRP")) {
						leavingGroups.add(sg);
					}
				}
			}
			// SEQID is not defined: the amino acid S-group gets sequence id 0
			if (!that.currentLine.contains("SEQID") && sg instanceof AminoAcidSgroup && templateInfo != null) {
				templateInfo.add(createTemplate(sg, 0));
			}
		}
		// Parents are resolved only after all S-groups exist, so a child may name a parent that
		// appears later; positions outside the list are ignored, and a child not yet in the
		// molecule is added before it is linked.
		Iterator<Map.Entry<Sgroup, Integer>> iterator = parents.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Sgroup, Integer> entry = iterator.next();
			Sgroup child = entry.getKey();
			
			if (entry.getValue().intValue() < sgroupList.size() && entry.getValue().intValue() >= 0) {
				Sgroup parent = sgroupList.get(entry.getValue().intValue());
				if (mol.indexOf(child) < 0) {
					mol.addSgroup(child, true);
				}
				parent.addChildSgroup(child);
			}
		}

		// Each top-level S-group, in molecule order, gets the next residue number starting at 0.
		int resSeq = 0;
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			Sgroup sg = mol.getSgroup(i);
			if (sg.getParentSgroup() == null) {
				MolImport.setResidues(sg, resSeq);
				resSeq++;
			}
			
			that.correctSgroup(sg);
			
			// Attachment points are computed for every superatom; with fixSgroups, those with more
			// than two go into that.sgroupList, which readCtabV3 reset to null.
			if (sg instanceof SuperatomSgroup) {
				((SuperatomSgroup) sg).calculateAttachmentPoints();
				if (that.fixSgroups && 
						((SuperatomSgroup) sg).getAttachmentPointCount() > 2) {
					if (that.sgroupList == null) {
						that.sgroupList = new ArrayList<>();
					}
					that.sgroupList.add(sg);
				}
			}
		}
		// These fix-ups run over the whole molecule once all S-groups and links exist, and
		// brackets are recomputed with the same 0.385 value used above.
		MolImportUtil.setSgroupParentSgroups(mol);
		MolImportUtil.fixAttachParentsFromHierarchy(mol);
		MolImportUtil.recalcBrackets(mol, 0.385);
		readLineV3(that); // END SGROUP
		if (!that.currentLine.startsWith("END SGROUP")) {
			throw new MolFormatException(
				"S-group block does not end with `END SGROUP'");
		}
		
		// Template data groups with a parent first give their class to the matching template, then
		// are moved from the parent to the molecule's top level; every one is ungrouped
		// afterwards.
		for (Sgroup sg : dataSgroups) {
			Sgroup parent = sg.getParentSgroup();
			if (parent != null) {
				setTemplateClass(sg,templateInfo);
				parent.removeChildSgroup(sg);
				mol.addSgroup(sg, true);
			}
			mol.ungroupSgroup(sg);
		}

		// Leaving groups are replaced only when the feature switch allows it.
		if (FeatureSwitcher.isLeavingGroupAllowed) {
			createLeavingGroup(mol, leavingGroups);
		}
	}

	/**
	 * The entry gets class "AA" only for amino acid S-groups, an empty alternate name, the
	 * S-group's subscript as name and state true.
	 */
	private static MDLTemplateAtomInfo createTemplate(Sgroup sg, int seqId) {
		MDLTemplateAtomInfo info = new MDLTemplateAtomInfo();
		info.setMainSgroup(sg);
		if (sg instanceof AminoAcidSgroup) {
			info.setClassType("AA");
		}
		info.setSeqID(seqId);
		info.setAlternateName("");
		info.setName(sg.getSubscript());
		info.setState(true);
		return info;
	}

	private static boolean isAminoAcid(MolImport that) {
		// If SEQID or CLASS=AA is present, it is an amino acid Sgroup
		if (that.currentLine.contains("SEQID") || that.currentLine.contains("CLASS=AA")) {
			return true;
		}
		return false;
	}

	private static void setTemplateClass(Sgroup sg, List<MDLTemplateAtomInfo> templateInfo) {
		DataSgroup dsg = (DataSgroup) sg;
		// Only an "SMMX:class" field sets a class: its data becomes the class of the first
		// template whose main S-group is this group's parent.
		if (dsg.getFieldName().equals("SMMX:class")) {
			String residueType = dsg.getData();
			for (MDLTemplateAtomInfo template : templateInfo) {
				if (template.getMainSgroup() == dsg.getParentSgroup()) {
					template.setClassType(residueType); // Template class is obtained from the FIELD that determines its class
					return;
				}
			}
		}
	}
	
	/**
	 * Create Leaving Group from expanded superatom.
	 * @param mol is a molecule containing leaving groups
	 * @param lgrpSgroups is the list of leaving group Sgroups
	 */
	static void createLeavingGroup(Molecule mol, List<Sgroup> lgrpSgroups) {
		// Each leaving-group S-group must be a superatom; only expanded ones are replaced, and its
		// first atom's first bond is taken as the crossing bond.
		Iterator<Sgroup> iterator = lgrpSgroups.iterator();
		while (iterator.hasNext()) {
			Sgroup sgroup = iterator.next();
			MolAtom lgrpMolAtom = sgroup.getAtom(0);
			SuperatomSgroup sasg = (SuperatomSgroup) sgroup;
			
			// Replace leaving group only if the leaving group Sgroup is expanded
			if (sasg.isExpanded()) {
				// The superatom on the far side of the crossing bond is found through the other
				// atom's attach parent S-group.
				MolBond crossingBond = lgrpMolAtom.getBond(0);
				SuperatomSgroup sgroupOfLgrp = (SuperatomSgroup) 
					crossingBond.getOtherAtom(lgrpMolAtom).getAttachParentSgroup();
	
				//Before replacing atom, the expanded Sgroup must be ungrouped.
				mol.ungroupSgroup(sgroup);
				// The other superatom's attachment takes over the leaving atom through
				// SuperatomSgroupUtil.replaceAtom.
				SuperatomSgroupUtil.replaceAtom(sgroupOfLgrp, lgrpMolAtom);
			}
		}
	}
	
	/**
	 * Reads SAP=(3 atom leaving-atom order); the count may be in this word or the next, and only a
	 * count of 3 is processed.
	 */
	private static void readSAPV3(MolImport that, Sgroup sg, Molecule mol, 
			String word) throws IOException {
		word = word.substring(5);
	
		if (word.length() == 0) {
			word = readWordV3(that);
	
			if (word.endsWith(")")) {
				word = word.substring(0, word.length() - 1);
			}
		} else if (word.endsWith(")")) {
			word = word.substring(0, word.length() - 1);
		}
	
		int n = Integer.parseInt(word);
	
		if (n == 3) {
			word = readWordV3(that);
	
			int atom_index = Integer.parseInt(word);
			word = readWordV3(that);
			// The leaving-atom word is read and then overwritten, so only the attachment atom and
			// the order are used.
			word = readWordV3(that);
			word = word.substring(0, word.length() - 1);
	
			int order_value = 0;
			// Order letters Al, Br and Cx give 1, 2 and 3, and anything else is parsed as a
			// number. Example SAP=(3 5 6 Br) attaches atom 5 with order 2.
			if (word.equals("Al")) {
				order_value = 1;
			} else if (word.equals("Br")) {
				order_value = 2;
			} else if (word.equals("Cx")) {
				order_value = 3;
			} else {
				order_value = Integer.parseInt(word);
			}
	
			MolAtom atom = mol.getAtom(atom_index - 1);
	
			// Superatoms get an attachment point. Other S-groups set attach flags on the atom: 0
			// with order 1 or 2 sets that order, and 1 with order 2 becomes 3.
			if (sg instanceof SuperatomSgroup) {
				((SuperatomSgroup) sg).addAttachmentPoint(atom, order_value);
			} else {
				if (atom.getAttach() == 0 
						&& (order_value == 1 || order_value == 2)) {
					atom.setAttach(order_value, sg);
				} else if ((atom.getAttach() == 1 && order_value == 2) 
						|| (atom.getAttach() == 2 && order_value == 2)) {
					atom.setAttach(3, sg);
				}
			}
		}
	}

	/**
	 * Upper-casing makes the generic check case-insensitive.
	 */
	private static boolean isV3BeilsteinGeneric(String s) {
		return MolfileUtil.isSpecBeilsteinGeneric(s.toUpperCase());
	}

	static void readRgroupBlockV3(MolImport that, RgMolecule mol,
    	MarvinMdlVersion version, List<MDLTemplateAtomInfo> templateInfo) throws MolFormatException, IOException {
		Object[] rlogic = null;
		// Column 12 is just past "BEGIN RGROUP", where the R-group id starts.
		that.currentColumn = 12;
		int rgid = atoiV3(that);
		String line = readLineV3(that);
		// Until END RGROUP, each line is either RLOGIC or the start of a member CTAB; a later
		// RLOGIC replaces an earlier one.
		while (!line.startsWith("END RGROUP")) {
			if (line.startsWith("RLOGIC")) {
				rlogic = new Object[2];
				readRlogicLine(that, rgid, true, rlogic);
			} else if (line.startsWith("BEGIN CTAB")) {
				Molecule rgroup = new Molecule();
				readCtabV3(that, rgroup, version, templateInfo);
				rgroup.setInputFormat(that.inputIsRDF ? "rdf:V3" : "mol:V3" );
				mol.addRgroup(rgid, rgroup);
			} else {
				throw new MolFormatException("RLOGIC or BEGIN CTAB expected");
			}
			line = readLineV3(that);
		}
		
		// R-logic is applied after the members are added, because findRgroupIndex finds only an
		// R-group that already has a member.
		if (rlogic != null) {
			int f = ((Integer)rlogic[0]).intValue();
			int i = mol.findRgroupIndex(rgid);
			if (i >= 0) {
				String s = (String)rlogic[1];
				try {
					mol.setRlogic(i, f);
					mol.setRlogicRange(i, s);
				} catch (IllegalArgumentException ex) {
					throw new MolFormatException(ex.getMessage());
				}
			}
		}
		// The line after END RGROUP is read, so the caller can test it for another BEGIN RGROUP.
		readLineV3(that);
	}

	private static void read3DBlockV3(MolImport that, int n3d) throws MolFormatException, IOException, NumberFormatException {
		// The n3d object lines are skipped without parsing, and the next line must be END OBJ3D.
		for (int i = 0; i < n3d; i++) {
			readLineV3(that);
		}
		readLineV3(that);
		if (!that.currentLine.startsWith("END OBJ3D")) {
			throw new MolFormatException("3D block does not end with `END OBJ3D'");
		}
	}

	private static void readCollectionBlockV3(MolImport that, Molecule mol) throws MolFormatException, IOException, NumberFormatException {
		String line = readLineV3(that);
		
		while (line != null && !line.startsWith("END COLLECTION")) {
			if (line.startsWith("MDLV30/STE")) {
				int type = 0;
				int g = 1;
				// STEABS numbers start at column 14, after the space; STEREL and STERAC are
				// followed directly by the group number at column 13. Example "MDLV30/STERAC2
				// ATOMS=(2 3 4)" gives type 3 and group 2 to atoms 3 and 4.
				if (line.startsWith("MDLV30/STEABS ")) {
					type = 1; // absolute
					that.currentColumn = 14;
				} else if (line.startsWith("MDLV30/STEREL")) {
					type = 2; // or
					that.currentColumn = 13;
					g = atoiV3(that);
				} else if (line.startsWith("MDLV30/STERAC")) {
					type = 3; // and
					that.currentColumn = 13;
					g = atoiV3(that);
				} else {
					throw new MolFormatException(
						"Invalid stereo group specification");	
				}
				// Absolute groups keep number 1; OR and AND groups need a positive number.
				if ((type == 2 || type == 3)
					&& g <= 0) {
					throw new MolFormatException("Invalid stereo group number");
				}
				String word;
				// Only ATOMS lists may follow a stereo group; any other word is an error.
				while ((word = readWordV3(that)) != null) {
					if (!word.startsWith("ATOMS=(")) {
						throw new MolFormatException("Unexpected token " + word);
					}
					MolAtom[] a = readAtomsV3(that, mol, word);
					for (int j = 0; j < a.length; j++) {
						a[j].setStereoGroupType(type);
						a[j].setStereoGroupNumber(g);
					}
				}
			} else if (line.startsWith("MDLV30/HILITE ")) {
				// HILITE marks listed atoms and bonds with set sequence 1; other words are
				// ignored, and other collection lines are skipped.
				that.currentColumn = 13;
				String word;
				while ((word = readWordV3(that)) != null) {
					if (word.startsWith("ATOMS=(")) {
						MolAtom[] a = readAtomsV3(that, mol, word);
						for (int j = 0; j < a.length; j++) {
							a[j].setSetSeq(1);
						}
					} else if (word.startsWith("BONDS=(")) {
						word = word.substring(7);
						MolBond[] b = readBondsV3(that, mol, word);
						for (int j = 0; j < b.length; j++) {
							b[j].setSetSeq(1);
						}
					}
				}
			}
			line = readLineV3(that);
		}
		if (line == null) {
			throw new MolFormatException("Premature end of file");
		}
	}

	private static MolAtom[] readAtomsV3(MolImport that, MoleculeGraph mol, 
		String word) throws IOException {
		// The count may be part of this word, as in "ATOMS=(2", or the next word. Example ATOMS=(2
		// 4 7) returns the atoms at positions 3 and 6, used directly as 1-based mol indices.
		word = word.substring(7);
		if (word.length() == 0) {
			word = readWordV3(that);
			if (word.endsWith(")")) {
				word = word.substring(0, word.length() - 1);
			}
		} else if (word.endsWith(")")) {
			word = word.substring(0, word.length() - 1);
		}
		int n = Integer.parseInt(word);
		MolAtom[] a = new MolAtom[n];
		for (int j = 0; j < n; j++) {
			word = readWordV3(that);
			if (j == n - 1 && word.endsWith(")")) {
				word = word.substring(0, word.length() - 1);
			}
			int k = Integer.parseInt(word);
			a[j] = mol.getAtom(k - 1);
		}
		return a;
	}
	
	private static MolBond[] readBondsV3(MolImport that, MoleculeGraph mol,
		String word) throws IOException {
		// The caller has already stripped the prefix, so an empty word means the count is the next
		// word.
		if (word.length() == 0) {
			word = readWordV3(that);
			if (word.endsWith(")")) {
				word = word.substring(0, word.length() - 1);
			}
		}

		int n = Integer.parseInt(word);
		MolBond[] b = new MolBond[n];
		for (int j = 0; j < n; j++) {
			word = readWordV3(that);
			if (j == n - 1 && word.endsWith(")")) {
				word = word.substring(0, word.length() - 1);
			}
			int k = Integer.parseInt(word);
			b[j] = mol.getBond(k - 1);
		}
		return b;
	}
	
	private static double[] readDisplayInfoV3(MolImport that, String word) throws IOException {
		// Returns every number in the list; the S-group reader uses the first six as two 3D
		// points.
		word = word.substring(8);
		if (word.length() == 0) {
			word = readWordV3(that);
			if (word.endsWith(")")) {
				word = word.substring(0, word.length() - 1);
			}
		}
		int n = Integer.parseInt(word);
	
		double[] d = new double[n];
	
		for (int j = 0; j < n; j++) {
			word = readWordV3(that);
			if (j == n - 1 && word.endsWith(")")) {
				word = word.substring(0, word.length() - 1);
			}
	
			d[j] = Double.parseDouble(word);
		}
		return d;
	}
	
	/* ----------------------------------------------------------------------- */
	/*
	 * scan functions for MDL-V30 format
	 * 
	 * Functions starting with goToWord, findWord and ato never actually read
	 * lines, i.e. they will not move to the next line of setMolInputStream.
	 */
	/* ----------------------------------------------------------------------- */
	
	private static boolean goToWordStartV3(MolImport that) {
		String s = that.currentLine;
		int i = that.currentColumn;
	
		// Returns false only when the column is past the line end; trailing blanks leave the
		// column on the last blank and return true, so readWordV3 then finds an empty word.
		if (i >= s.length()) {
			return false;
		}
	
		// Spaces and tabs are skipped, stopping at the last character.
		char c = s.charAt(i);
		while ((c == ' ' || c == '\t') && i < s.length() - 1) {
			c = s.charAt(++i);
		}
		that.currentColumn = i;
		return i < s.length();
	}
	
	private static int findWordEndV3(MolImport that) throws MolFormatException, IOException {
		String s = that.currentLine;
		int i = that.currentColumn;
		char c = s.charAt(i);
	
		while (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
			// A quoted stretch is part of the word, so spaces inside quotes don't end it. Example
			// FIELDNAME="a b" is one word.
			if (c == '"') {
				// skip to the closing quote; doubled quotes are escaped quotes
				while (true) {
					int nextQuote = s.indexOf('"', i + 1);
					if (nextQuote == -1) {
						throw new MolFormatException("Unclosed quotation mark.");
					}
					// A quote followed by another quote is an escaped quote, so scanning goes on
					// past the pair.
					if (nextQuote + 1 >= s.length() || s.charAt(nextQuote + 1) != '"') {
						i = nextQuote;
						break;
					}
					i = nextQuote + 1;
				}
			}
			if (++i >= s.length()) {
				break;
			}
			c = s.charAt(i);
		}
	
		return i;
	}
	
	private static int atoiV3(MolImport that) {
		// Returns -1 when no word is left or the word does not start with a digit, so callers use
		// -1 as the missing value; the column stays put in that case.
		if (!goToWordStartV3(that)) {
			return -1;
		}
	
		String s = that.currentLine;
		int i = that.currentColumn;
		char c = s.charAt(i);
	
		// A minus sign counts as not a number, so negative values read as -1 and are not consumed.
		if (c < '0' || c > '9') {
			// there is no number on the current pos., we don't read from the next line.
			return -1;
		}
	
		int x = 0;
	
		// Digits accumulate in int arithmetic; "12 34" gives 12, and the next call gives 34.
		while (c >= '0' && c <= '9') {
			x = 10 * x + c - '0';
			if (++i >= s.length()) {
				break;
			}
			c = s.charAt(i);
		}
	
		that.currentColumn = i;
		return x;
	}
	
	
	private static double atofV3(MolImport that) {
		if (!goToWordStartV3(that)) {
			return 0;
		}
	
		String s = that.currentLine;
		int i = that.currentColumn;
		char c = s.charAt(i);
	
		// A leading plus is consumed; a plus at the end of the line gives 0.
		if (c == '+') { // valid
			i++;
			that.currentColumn = i;
			if (i >= s.length()) {
				return 0;
			}
			c = s.charAt(i);
		}
	
		// A missing coordinate reads as 0.0, and the column stays put.
		if ((c < '0' || c > '9') && c != '.' && c != '-') {
			// there is no number on the current pos., we don't read from the next line.
			return 0.0d;
		}
	
		int j = i;
	
		// The scan takes digits, dots, minus signs and exponent letters; Double.valueOf then
		// parses them and throws NumberFormatException on a malformed run such as "1-2". Example
		// "+1.5e-3" gives 0.0015.
		while ((c >= '0' && c <= '9') || c == '.' || c == '-' || c == 'e'
			|| c == 'E') {
			if (++j >= s.length()) {
				break;
			}
			c = s.charAt(j);
		}
	
		that.currentColumn = j;
		return Double.valueOf(s.substring(i, j)).doubleValue();
	}
	
	private static String readWordV3(MolImport that) throws IOException {
		// Returns null at the end of the line, which ends the callers' word loops.
		if (!goToWordStartV3(that)) {
			return null;
		}
	
		String s = that.currentLine;
		int i = that.currentColumn;
		int j = findWordEndV3(that);
		that.currentColumn = j;
		String word;
		// An empty span also gives null, so trailing blanks end the word loop too.
		if (j > i) {
			word = s.substring(i, j);
			word = dequotify(word);
		} else {
			word = null;
		}
		return word;
	}

	private static String dequotify(String word) {
		int pos = 0;
		int quotePlace;
	
		// Each lone quote is removed, and each doubled quote becomes one. Example "a""b" with its
		// outer quotes becomes a"b.
		while ((quotePlace = word.indexOf("\"", pos)) != -1) {
			if (quotePlace +1 < word.length() && word.charAt(quotePlace + 1) == '"') {
				pos = quotePlace+1;
			} else {
				pos = quotePlace;
			}
			word = word.substring(0, quotePlace) + word.substring(quotePlace + 1);
		}
		return word;
	}

	private static void readTypeV3(MolImport that, MolAtom a) throws MolFormatException, IOException {
		if (!goToWordStartV3(that)) {
			throw new MolFormatException("Cannot read atom type");
		}
		String s = that.currentLine;
		int i = that.currentColumn;
		char c = s.charAt(i);
		int j = i;
	
		// A quoted type ends at the matching quote; an unquoted type ends at a space or the end of
		// the line. The column is set one past the end either way.
		if (c == '\'' || c == '"') {
			i++;
			j++;
			if (j >= s.length()) {
				throw new MolFormatException("Cannot read atom type");
			}
			char cc = s.charAt(j);
			while (cc != c && j < s.length()) {
				j++;
				if (j < s.length()) {
					cc = s.charAt(j);
				}
			}
		} else {
			char cc = s.charAt(j);
			while (cc != ' ' && j < s.length()) {
				j++;
				if (j < s.length()) {
					cc = s.charAt(j);
				}
			}
		}
		that.currentColumn = j + 1;
		s = s.substring(i, j);

		// Types starting with "NOT" or "[" are atom lists; anything else is one symbol.
		if (!s.startsWith("NOT") && !s.startsWith("[")) {
			int atno = 0;
	
			try {
				atno = MolAtom.getAtomicNumber(s);
			} catch (IllegalArgumentException e) {
			}
	
			// An unknown symbol becomes atno 136 with the converted symbol as alias, as the
			// comment below notes.
			if (atno == 0) {
				atno = 136; // not recognized symbol
			}
			a.setAtno(atno);

			// For atno 134 spelled R followed by one or two digits, the first nonzero, the number
			// becomes the R-group id; R12 gives 12.
			if (atno == 134 && s.matches("R[1-9][0-9]?+")) {
				int rgroupId = Integer.valueOf(s.replace("R", ""));
				a.setRgroup(rgroupId);
			}

			a.setForSpecIsotopeSymbol(s);
			
			if (atno == 136) {
				a.setAliasstr(MolImport.convertMDL2Short(s));
			}
		} else {
			// atom list
	
			int atno = s.startsWith("NOT") ? 129 : 128;
			// The symbols between the brackets, split by commas, become the list; "NOT" chooses
			// atno 129 instead of 128.
			int k = s.indexOf('[');
			int l = s.indexOf(']');
	
			// Brackets must both be present, with "[" before "]".
			if (k < 0 || l < 0 || k > l) {
				throw new MolFormatException(
					"atom list with unmatched square bracket");
			}
			s = s.substring(k + 1, l);
			StringTokenizer st = new StringTokenizer(s, ",");
			int n = st.countTokens();
			int[] list = new int[n];
			for (k = 0; k < n; k++) {
				String sym = st.nextToken().trim();
	
				// An unknown symbol becomes 0 in the list instead of an error; only a negative
				// atomic number is rejected.
				try {
					list[k] = MolAtom.getAtomicNumber(sym);
				} catch (IllegalArgumentException e) {
					list[k] = 0;
				}
	
				if (list[k] < 0) {
					throw new MolFormatException("unknown atom type "
						+ "\"" + sym + "\"");
				}
			}
			a.setAtno(atno);
			a.setList(list);
		}
	}

	private static String readLineV3(MolImport that) throws IOException {
		StringBuffer sbuf = new StringBuffer();
		String line;
	
		// Reads lines until one does not end in '-', which marks a continuation in V3000 lines;
		// end of input throws instead of returning null.
		do {
			line = that.molInputStream.readLine();
			if (line == null) {
				throw new MolFormatException("Premature end of file");
			}
	
			// Lines shorter than seven characters are returned whole, with the column reset.
			if (line.length() < 7) {
				that.currentLine = line;
				that.currentColumn = 0;
				return line;
			}
			// The first seven characters, the "M  V30 " prefix of V3000 lines, are dropped.
			line = line.substring(7);
	
			// A trailing backslash, alone or before line-break characters, is removed.
			if (line.endsWith("\\\r\n")) {
				line = line.substring(0, line.length() - 3);
			} else if (line.endsWith("\\\r") || line.endsWith("\\\n")) {
				line = line.substring(0, line.length() - 2);
			} else if (line.endsWith("\\")) {
				line = line.substring(0, line.length() - 1);
			}
			// A trailing '-' is removed and the next line's text is appended. Example "M  V30
			// ATOMS=(3 1 2 -" then "M  V30 3)" gives "ATOMS=(3 1 2 3)".
			if (line.endsWith("-")) {
				sbuf.append(line.substring(0, line.length() - 1));
			} else {
				sbuf.append(line);
			}
		} while (line.endsWith("-"));
	
		// The joined line becomes the current line, with the column reset for the word readers.
		that.currentLine = sbuf.toString();
		that.currentColumn = 0;
	
		return that.currentLine;
	}

}
