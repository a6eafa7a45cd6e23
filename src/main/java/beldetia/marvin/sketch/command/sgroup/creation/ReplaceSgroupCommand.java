/*
 * Changes an existing Sgroup's type, subtype, charge location, subscript, bracket type and polymer
 * connectivity as one editor command. executeSpecificCommand first decides whether ancestor
 * sgroups must be ungrouped. If the type or subtype differs, it builds a replacement on the same
 * graph through SgroupFactory, copies or regenerates its brackets, and swaps it into the parent
 * molecule. The later steps then act on whichever sgroup is current, setting the ungroup flag
 * whenever a structure-affecting value changes, and ancestors are ungrouped at the end if the flag
 * is set. Star atoms of repeating units are removed before any replacement and added back
 * afterwards.
 */
package beldetia.marvin.sketch.command.sgroup.creation;

import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;
import com.beldetia.marvin.editor.sgroup.utils.SgroupTypeExchanger;
import com.beldetia.marvin.editor.sgroup.utils.SgroupValidate;

import java.util.ArrayList;

public class ReplaceSgroupCommand extends AbstractSgroupCreationCommand {
	private final Sgroup sg;
	private final int newType;
	private final int newSubType;
	private final String newSubscript;
	private final String newSuperscript;
	private final int newCharge;
	private final int newBrackets;

	public ReplaceSgroupCommand(Sgroup sgroup, int type, int subtype,
			String subscript, String superscript, int chargePos, int bracketType) {
		sg = sgroup;
		newType = type;
		newSubType = subtype;
		newSubscript = subscript;
		newSuperscript = superscript;
		newCharge = chargePos;
		newBrackets = bracketType;
		isCreation = false;
	}

	@Override
	boolean executeSpecificCommand(EditorContext context) {
		Sgroup sgroup = sg;
		String subscript = newSubscript; 

		Molecule parent = sgroup.getParentMolecule();
		SgroupType newSgroupType = SgroupTypeExchanger.getType(newType);
		boolean ungroup = false;
		// A type change forces ungrouping when either the old or the new type changes structure; a
		// change of subtype alone depends only on the old type.
		if (sgroup.getSgroupType() != newSgroupType) {
			ungroup = SgroupValidate.isStructureChanging(newSgroupType)
					|| SgroupValidate.isStructureChanging(sgroup.getSgroupType());
		} else if (sgroup.getSubType() != newSubType) {
			ungroup = SgroupValidate.isStructureChanging(sgroup.getSgroupType());
		}
		// Remove starAtoms in case that's to be replaced by another sgroup 
		if (sgroup instanceof RepeatingUnitSgroup) {
			// starAtoms are added again later
			((RepeatingUnitSgroup) sgroup).removeStarAtoms();
		}

		/*
		 * Create an sgroup of the new type and replace the old one with it
		 */
		if (sgroup.getSgroupType() != newSgroupType
				|| sgroup.getSubType() != newSubType) {
			Sgroup newSgroup = null;
			newSgroup = SgroupFactory.createSgroup(parent, newSgroupType);
			
			// The new sgroup takes over the old graph, so it covers exactly the same atoms and
			// bonds.
			newSgroup.setSgroupGraph(sgroup.getSgroupGraph());

			
			// For a MULTIPLE sgroup, every atom of the graph is marked as a repeating-unit atom.
			if (newSgroup.getSgroupType() == SgroupType.MULTIPLE) {
				for (int i = 0; i < newSgroup.getAtomCount(); i++) {
					MolAtom a = newSgroup.getAtom(i);
					((MultipleSgroup) newSgroup).setRepeatingUnitAtom(a, true);
				}
			}
			if(newSgroup.getSgroupType() == SgroupType.SUPERATOM) {
				((SuperatomSgroup)newSgroup).calculateAttachmentPoints();
			}
			// Existing brackets are reused when canHaveSameBrackets allows it; otherwise fresh
			// bracket coordinates are generated, after any bracket merging for repeating units.
			if(canHaveSameBrackets(sgroup, newSgroup)) {
				ArrayList<MBracket> list = sgroup.getBrackets();
				for (int i = 0; i < sgroup.getBracketCount(); i++) {
					newSgroup.addBracket(list.get(i));
				}
			} else {
				if (newSgroup instanceof RepeatingUnitSgroup) {
					MolBond[] crossingBonds = newSgroup.findCrossingBonds();
					// The enclosing cube gives two opposite corners, and the other two corners of
					// its rectangle are built with z 0, so the left and right edges can each be
					// tested against the crossing bonds; for example, corners (0,0) and (4,2) give
					// a left edge at x 0 and a right edge at x 4, both spanning y 0 to 2.
					DPoint3[] corners = sgroup.getSgroupGraph().getEnclosingCube();
					DPoint3 cornerBottomLeft = corners[0];
					DPoint3 cornerTopRight = corners[1];
					
					DPoint3 cornerBottomRight = new DPoint3(cornerTopRight.x, cornerBottomLeft.y, 0);
					DPoint3 cornerTopLeft = new DPoint3(cornerBottomLeft.x, cornerTopRight.y, 0);
					MolBond[] head = GeomUtil.getCrossingBonds(crossingBonds, cornerBottomLeft, cornerTopLeft, true);
					MolBond[] tail = GeomUtil.getCrossingBonds(crossingBonds, cornerBottomRight, cornerTopRight, true);
					
					// Brackets are merged only when exactly two bonds cross each side; any other
					// count leaves the generated brackets as they are.
					if (head.length == 2 && tail.length == 2) {
						((RepeatingUnitSgroup) newSgroup).mergeBrackets(head[0], head[1]);
						((RepeatingUnitSgroup) newSgroup).mergeBrackets(tail[0], tail[1]);
					}
					
				}
				SgroupBracketGenerator.generateBracketCoords(newSgroup, 1);
			}
			
			parent.replaceSgroup(sgroup, newSgroup);
			// From here on the local variable refers to the new sgroup, so the remaining steps
			// configure it rather than the removed one.
			sgroup = newSgroup;
		} 
		
		if(sgroup.getChargeLocation() != newCharge) {
			sgroup.setChargeLocation(newCharge);
			ungroup = true;
		}

		if (sgroup.getSgroupType() == SgroupType.COMPONENT) {
			// Component sgroups get a "c" prefix: the dialog value "none" becomes just "c", and
			// "2" becomes "c2".
			subscript = "c" + (subscript.equals("none") ? "" : subscript);
		}

		String formattedLabel = null;
		// save subscript as shorttex to compare it with the stored one
		ShortTeXDocument stxd = new ShortTeXDocument(subscript);

		if (sgroup.getSgroupType() == SgroupType.SUPERATOM) {
			formattedLabel = (String) ((SuperatomSgroup) sgroup).getSuperAtom().getProperty(
					NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL
					.toString());
		}
		// The label is rewritten when the sgroup can carry a subscript and either its stored
		// subscript differs from the de-formatted ShortTeX text, it has no formatted label, or
		// that label differs from the raw subscript. formattedLabel stays null for anything but a
		// superatom, so the label is always rewritten in that case.
		if (SgroupValidate.canHaveSubScript(sgroup)
				&& (!sgroup.getSubscript().equals(
						stxd.getDeFormattedContent())
						|| formattedLabel == null || !formattedLabel
						.equals(subscript))) {
			SgroupUtilShadow.addSuperAtomLabel(subscript, sgroup);
			ungroup = true;
		}

		if (sgroup instanceof RepeatingUnitSgroup) {
			((RepeatingUnitSgroup) sgroup).addStarAtoms();
		}
		// Bracket type
		int bracketType = newBrackets;
		// Every bracket, whether copied or newly generated, gets the requested bracket type.
		ArrayList<MBracket> brackets = sgroup.getBrackets();
		for (int i = 0; i < sgroup.getBracketCount(); i++) {
			brackets.get(i).setType(bracketType);
		}

		if (SgroupValidate.canHavePolymerSuperScript(sgroup.getSgroupGraph(),
				sgroup.getSgroupType())) {
			// The superscript's prefix picks the connectivity: "ht" gives 2, "hh" gives 1 and "eu"
			// gives 0, while any other prefix keeps the current value. A trailing "f" turns
			// flipping on and a trailing "n" turns it off.
			String connectivity = newSuperscript;
			RepeatingUnitSgroup rsgroup = (RepeatingUnitSgroup) sgroup;
			int newConnectivity = rsgroup.getConnectivity();
			if (connectivity.startsWith("ht")) {
				newConnectivity = 2;
			} else if (connectivity.startsWith("hh")) {
				newConnectivity = 1;
			} else if (connectivity.startsWith("eu")) {
				newConnectivity = 0;
			}
			if (rsgroup.getConnectivity() != newConnectivity) {
				rsgroup.setConnectivity(newConnectivity);
				ungroup = true;
			}
			if (connectivity.endsWith("f") && !rsgroup.isFlipped()) {
				rsgroup.setFlipped(true);
				ungroup = true;
			}
			if (connectivity.endsWith("n") && rsgroup.isFlipped()) {
				rsgroup.setFlipped(false);
				ungroup = true;
			}
		}
		if (ungroup) {
			// Ungrouping starts at the parent sgroup of the current sgroup.
			SgroupUtilShadow.ungroupAncestors(sgroup.getParentSgroup(), parent, context);
		}
		return true;
	}

	/**
	 * Brackets cannot be copied if either sgroup is a superatom, if a repeating unit with other
	 * than exactly one bracket becomes a non-repeating type, or if a non-repeating sgroup becomes
	 * a repeating unit.
	 */
	private boolean canHaveSameBrackets(Sgroup oldSgroup, Sgroup newSgroup) {
		if(newSgroup.getSgroupType() == SgroupType.SUPERATOM || oldSgroup.getSgroupType() == SgroupType.SUPERATOM) {
			return false;
		}
		if(!(newSgroup instanceof RepeatingUnitSgroup) && oldSgroup instanceof RepeatingUnitSgroup && oldSgroup.getBracketCount() != 1) {
			return false;
		}
		if(newSgroup instanceof RepeatingUnitSgroup && !(oldSgroup instanceof RepeatingUnitSgroup)) {
			return false;
		}
		return true;
	}
}
