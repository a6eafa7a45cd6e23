/*
 * Static helpers for the sketch editor that move and clone molecules, pick free atom map numbers,
 * build selection molecules and documents from the selected flags of atoms and objects, and answer
 * questions about the current selection and about atom kinds. Most selection queries call
 * createSelectionDoc, which gathers the selected atoms of the main graph through
 * doCreateSelectionMol and doSelectAtom and then adds the selected non-structure objects. The
 * withOutgoingBonds flag of doSelectAtom decides whether bonds that leave the selection are kept,
 * and hasPartialSelection relies on that together with findOutGoingBonds. No state is kept between
 * calls; each query rebuilds its selection from the document's flags.
 */
package beldetia.marvin.sketch.util.tool;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MAnalysisBox;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utilities related to <code>Molecule</code>s.
 */
public class MoleculeRelatedUtilities {

    public static final double DEFAULT_ROTATION_STEPPING = 0.05235987755982988;

    /**
     * Shifts the molecule by the difference between o and its current location, e.g. location
     * (1,2,0) and o (4,6,0) give a translation of (3,4,0). A molecule inside a document moves its
     * whole document, so the document's other objects shift too.
     */
    public static void moveTo(DPoint3 o, Molecule m) {
        MDocument d = m.getDocument();
		CTransform3D t = new CTransform3D();
		DPoint3 currentLocation = m.getLocation();
        t.setTranslation(o.x - currentLocation.x, o.y - currentLocation.y, o.z - currentLocation.z);
        if (d == null) {
            m.transform(t);
        } else {
            d.transform(t);
        }
        // Atom corners get only the x and y parts of the offset; the z offset is not passed on.
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).moveCorners(o.x - currentLocation.x, o.y - currentLocation.y);
        }
    }

    /**
     * For a molecule in a document, the whole document is cloned and its main graph is returned,
     * so the copy comes with a document of its own; the cast assumes that main graph is a
     * Molecule.
     */
    public static Molecule cloneMol(Molecule m) {
		MDocument d = m.getDocument();
		if (d != null) {
            return (Molecule) ((MDocument)d.clone()).getMainMoleculeGraph();
		} else
			return m.clone();
	}

    /**
     * Counts how often each atom map number occurs across the graph union and returns the smallest
     * number from 1 to 1023 that no atom uses, e.g. maps {0,1,2,4} give 3. Map numbers index the
     * table directly, so they are expected to lie within 0 to 1023.
     */
    public static int findFreeAtomMap(Molecule mol) {
        MoleculeGraph umol = mol.getGraphUnion();
        int[] atomAtomMaps = new int[1024];
        for (int i = 0; i < atomAtomMaps.length; i++)
            atomAtomMaps[i] = 0;
        for (int i = 0; i < umol.getAtomCount(); i++) {
            MolAtom a = umol.getAtom(i);
            atomAtomMaps[a.getAtomMap()]++;
        }
        // The search starts at 1, so map 0 is never offered as free, and a result of 0 means every
        // number up to 1023 is taken.
        for (int i = 1; i < atomAtomMaps.length; i++)
            if (atomAtomMaps[i] == 0)
                return i;
        return 0;
    }

    /**
     * @param doc
     * @return a selection document with the selection molecule as main structure,
     * together with the selected non-structure objects
     */
    public static MSelectionDocument createSelectionDoc(MDocument doc) {
		SelectionMolecule smol = createSelectionMol(doc.getMainMoleculeGraph());
		MSelectionDocument selDoc = new MSelectionDocument(smol);
		List<MObject> moList = doc.getAllObjects();
		for (MObject mo : moList) {
			// Chemical structures are skipped because their selected atoms already reach the
			// selection document through smol.
			if (!(mo instanceof MChemicalStruct)) {
                if (mo.isSelected()) {
                    selDoc.addObject(mo);
                }
            }
		}
        NoStructure.addToSelection(doc, selDoc);
		return selDoc;
	}

    /**
     * @param mg
     * @return a selection molecule which may contain atoms/bonds from the parameter mol
     */
    public static SelectionMolecule createSelectionMol(MoleculeGraph mg) {
        return doCreateSelectionMol(mg, false);
	}

	/**
	 * For a Molecule the graph union is scanned, so selected atoms in all of its parts are
	 * collected. A bond between two selected atoms is added when its second endpoint is processed,
	 * because doSelectAtom only then finds the other atom already in sel.
	 */
	private static SelectionMolecule doCreateSelectionMol(MoleculeGraph mg, boolean withOutgoingBonds) {
		MoleculeGraph m = mg;
		if (m instanceof Molecule)
			m = m.getGraphUnion();

		SelectionMolecule sel = new SelectionMolecule();

		for (int i = m.getAtomCount() - 1; i >= 0; i--) {
			MolAtom a = m.getAtom(i);
			if (a.isSelected()) {
                doSelectAtom(a, sel, withOutgoingBonds);
            }
		}
		return sel;
	}

    /**
     * Adds the atom at most once, then walks its bonds. With withOutgoingBonds every bond not yet
     * present is added, including bonds to unselected atoms; without it only bonds whose other
     * atom is already in sel are added. Example: chain A-B-C with A and B selected gives A, B and
     * A-B without the flag, and A-B and B-C as well with it.
     */
    private static void doSelectAtom(MolAtom node, MoleculeGraph sel, boolean withOutgoingBonds) {
        if (!sel.contains(node)) {
            sel.add(node);
        }
        for (int j = 0; j < node.getBondCount(); j++) {
            MolBond edge = node.getBond(j);
            MolAtom otherAtom = edge.getOtherAtom(node);
            boolean add = withOutgoingBonds
                    ? !sel.contains(edge)
                    : sel.contains(otherAtom) && !sel.contains(edge);
            if (add) {
                sel.add(edge);
            }
        }
    }

    /**
     * Adds the atom to the selection together with its bonds to atoms already in the selection.
     * @param node
     * @param sel
     */
    public static void selectAtom(MolAtom node, MoleculeGraph sel) {
        doSelectAtom(node, sel, false);
    }

    /**
     * @param mg
     * @return a selection molecule with outgoing bonds
     */
    public static SelectionMolecule createSelectionMoleculeWithOutgoingBonds(MoleculeGraph mg) {
        return doCreateSelectionMol(mg, true);
	}

	/**
	 * Places `to` at distance l and angle phi from `from`, measured in view coordinates: from's
	 * location is mapped into view space, offset by (l cos phi, l sin phi) with z unchanged, and
	 * mapped back with the inverse view transform. Example: from at view point (0,0), l = 1.5, phi
	 * = 0 gives view point (1.5,0).
	 */
	public static void regularize(MolAtom from, MolAtom to, double l, double phi, MolPainterTransformations transforms) {
		DPoint3 pa1 = from.getLocation();
		transforms.getViewTransform().transform(pa1);
		DPoint3 pa2 = new DPoint3(pa1.x + l * Math.cos(phi), pa1.y + l * Math.sin(phi), pa1.z);
		transforms.getInvViewTransform().transform(pa2);
		to.setLocation(pa2);
	}

    /**
     * Ordinary atoms always return true; a superatom group atom returns true only while its group
     * still has free attachment atoms.
     */
    public static boolean canHaveMoreBonds(MolAtom atom) {
        if (! (atom instanceof SgroupAtom)) {
            return true;
        }
        SgroupAtom sa = (SgroupAtom) atom;
        SuperatomSgroup ss = sa.getSgroup();
        MolAtom[] free = ss.getFreeAttachAtoms();
        return free.length != 0;
    }

    /**
     * Atoms with no implicit hydrogens are not branchable. Otherwise the atom is rejected when any
     * neighbor, or any neighbor's neighbor other than the atom itself, lies closer than 0.01 to
     * it, found by comparing squared distances with 0.0001; e.g. a ligand 0.005 away gives
     * 0.000025 and returns false.
     */
    public static boolean isBranchable(MolAtom atom) {
        if (atom instanceof SgroupAtom)
            return canHaveMoreBonds(atom);

        if (atom.getImplicitHcount() == 0) {
            return false;
        }
        double x0 = atom.getX(), y0 = atom.getY(), z0 = atom.getZ();
        final double epsilon = 0.01;
        double d_eps2 = epsilon * epsilon;
        double dx10, dy10, dz10, dx20, dy20, dz20, x2, y2, z2, x1, y1, z1;
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolAtom ligand = atom.getLigand(i);
            x1 = ligand.getX(); y1 = ligand.getY(); z1 = ligand.getZ();
            dx10 = x1 - x0;
            dy10 = y1 - y0;
            dz10 = z1 - z0;
            if (dx10*dx10 + dy10*dy10 + dz10*dz10 < d_eps2)
                return false;

            for (int j = 0; j < ligand.getBondCount(); j++) {
                final MolAtom neighbor = ligand.getLigand(j);
                if (neighbor != atom) {
                    x2 = neighbor.getX(); y2 = neighbor.getY(); z2 = neighbor.getZ();
                    dx20 = x2 - x0;
                    dy20 = y2 - y0;
                    dz20 = z2 - z0;
                    if (dx20*dx20 + dy20*dy20 + dz20*dz20 < d_eps2)
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * @param doc
     * @return the atoms of the main structure having a neighbor outside of it, or just an empty list
     */
    public static List<MolAtom> getStructureJoinAtoms(MDocument doc) {
		MoleculeGraph molg = doc.getMainMoleculeGraph();
		List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int j = 0; j < molg.getAtomCount(); j++) {
            MolAtom a = molg.getAtom(j);
            for (int k = a.getBondCount() - 1; k >= 0; k--) {
                if (!molg.contains(a.getLigand(k))) {
                    atoms.add(a);
                    k = 0;
                }
            }
        }
		return atoms;
	}

	/**
	 * Adds up getPointCount of every object in the given document, selected or not.
	 */
	public static int getSelectedPointCount(MDocument seldoc) {
		int npoints = 0;
		for (int i = 0; i < seldoc.getObjectCount(); i++) {
            npoints += seldoc.getObject(i).getPointCount();
		}
		return npoints;
	}

	/**
	 * Returns whichever outgoing bond comes first, which follows the hash set's iteration order
	 * rather than atom order.
	 */
	public static MolBond findOneOutGoingBond(MoleculeGraph selMol) {
		List<MolBond> bonds = findOutGoingBonds(selMol);
        if (bonds.isEmpty()) {
            return null;
        } else {
            return bonds.get(0);
        }
	}

	public static List<MolBond> findOutGoingBonds(MoleculeGraph selMol) {
		// outgoing bonds are the ones where one atom is not in the selected molecule graph
		List<MolBond> results = new ArrayList<MolBond>();
		if (selMol.isEmpty())
			return results;
		// A hash set gives quick membership tests. A bond with exactly one endpoint in the set is
		// reached only from that endpoint and is listed once; bonds with both endpoints inside are
		// skipped.
		Set<MolAtom> atoms = new HashSet<MolAtom>(Arrays.asList(selMol.getAtomArray()));
		for (Iterator<MolAtom> it = atoms.iterator(); it.hasNext();) {
			MolAtom atom = it.next();
			for (int i = 0; i < atom.getBondCount(); i++) {
				MolBond b = atom.getBond(i);
				if (atoms.contains(b.getAtom1()) && atoms.contains(b.getAtom2()))
					continue;
                results.add(b);
            }
        }
        return results;
    }

    /**
     * Only selected atoms count here; selected non-structure objects alone leave the selection
     * molecule empty and give false.
     */
    public static boolean hasSelection(MDocument document) {
        MSelectionDocument selectedDoc = createSelectionDoc(document);
        if (selectedDoc == null) {
            return false;
        }
        SelectionMolecule sm = (SelectionMolecule) selectedDoc.getMainMoleculeGraph();
        return ! sm.isEmpty();
    }

    /**
     * The selection is built with bonds that leave it, then findOutGoingBonds checks the bonds of
     * its atoms for an endpoint not among those atoms.
     */
    public static boolean hasPartialSelection(MDocument document) {
        Molecule noSelectionMolecule = document.getPrimaryMolecule();
        SelectionMolecule selectionMolecule = createSelectionMoleculeWithOutgoingBonds(noSelectionMolecule);
        return ! findOutGoingBonds(selectionMolecule).isEmpty();
    }

    /**
     * @param document
     * @return <code>true</code> if the document contains at least one selected no structure object
     */
    public static boolean hasNoStructureSelection(MDocument document) {
        List<NoStructure> noStructures = NoStructure.getAllFromDocument(document);
        for (NoStructure o : noStructures) {
            if (o.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the selected atoms fall into more than one fragment as reported by findFrags.
     */
    public static boolean hasMultipleSelection(MDocument document) {
        MSelectionDocument selectionDocument = createSelectionDoc(document);
        SelectionMolecule selection = (SelectionMolecule) selectionDocument.getMainMoleculeGraph();
        if (selection.isEmpty()) {
            return false;
        }
        SelectionMolecule[] selectedFragments = selection.findFrags(SelectionMolecule.class, 1);
        return selectedFragments.length > 1;
    }

    public static boolean containsNoStructureElement(MDocument document) {
        return ! NoStructure.getAllFromDocument(document).isEmpty();
    }

    /**
     * Scans the molecule's own atom list; the first pseudo atom ends the scan.
     */
    public static boolean hasPseudoAtom(Molecule molecule) {
        int count = molecule.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom a = molecule.getAtom(i);
            if (a.isPseudo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param molecule
     * @return <code>true</code> if the molecule contains a pseudo atom, or, for a reaction,
     * if its reactants or products contain one
     */
    public static boolean hasNonAgentPseudoAtom(Molecule molecule) {
        // For a reaction only reactants and products are checked, so pseudo atoms among agents are
        // ignored.
        RxnMolecule rxn = RxnMolecule.getReaction(molecule);
        if (rxn == null) {
            return hasPseudoAtom(molecule);
        } else {
            return hasPseudoAtom(rxn.getReactants()) || hasPseudoAtom(rxn.getProducts());
        }
    }

    /**
     * @param molecules array of molecules
     * @return true if any of the molecules contain a pseudo atom
     */
    private static boolean hasPseudoAtom(Molecule[] molecules) {
        // The |= operator does not short-circuit, so every molecule in the array is checked even
        // after a match.
        boolean has = false;
        for (Molecule m : molecules) {
            has |= hasPseudoAtom(m);
        }
        return has;
    }

    public static boolean hasPseudoAtomSelection(MDocument document) {
        MSelectionDocument selectionDocument = createSelectionDoc(document);
        SelectionMolecule selection = (SelectionMolecule) selectionDocument.getMainMoleculeGraph();
        if (selection.isEmpty()) {
            return false;
        }
        // Fragments are taken from a clone, so the fragment search runs on a copy rather than on
        // the selection object itself.
        SelectionMolecule selectionClone = selection.clone();
        Molecule[] selectedFragments = selectionClone.findBasicFrags(Molecule.class);
        for (Molecule m : selectedFragments) {
            if (MoleculeRelatedUtilities.hasPseudoAtom(m)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasAliasAtom(Molecule molecule) {
        int count = molecule.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom a = molecule.getAtom(i);
            // Any non-null alias string, an empty one included, marks the atom as an alias atom.
            if (a.getAliasstr() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param molecule
     * @return <code>true</code> if the molecule contains an alias atom, or, for a reaction,
     * if its reactants or products contain one
     */
    public static boolean hasNonAgentAliasAtom(Molecule molecule) {
        // As with pseudo atoms, aliases on reaction agents are not considered.
        RxnMolecule rxn = RxnMolecule.getReaction(molecule);
        if (rxn == null) {
            return hasAliasAtom(molecule);
        } else {
            return hasAliasAtom(rxn.getReactants()) || hasAliasAtom(rxn.getProducts());
        }
    }

    /**
     * @param molecules array of molecules
     * @return true if any of the molecules contain an alias atom
     */
    private static boolean hasAliasAtom(Molecule[] molecules) {
        boolean has = false;
        for (Molecule m : molecules) {
            has |= hasAliasAtom(m);
        }
        return has;
    }

    public static boolean hasAliasAtomSelection(MDocument document) {
        MSelectionDocument selectionDocument = createSelectionDoc(document);
        SelectionMolecule selection = (SelectionMolecule) selectionDocument.getMainMoleculeGraph();
        if (selection.isEmpty()) {
            return false;
        }
        SelectionMolecule selectionClone = selection.clone();
        // A match in any fragment of the selection is enough to return true.
        Molecule[] selectedFragments = selectionClone.findBasicFrags(Molecule.class);
        for (Molecule m : selectedFragments) {
            if (MoleculeRelatedUtilities.hasAliasAtom(m)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any analysis box counts, whether or not it is selected.
     */
    public static boolean hasAnalysisBox(MDocument document) {
        for (MObject o : document.getAllObjects()) {
            if (o instanceof MAnalysisBox) {
                return true;
            }
        }
        return false;
    }

}
