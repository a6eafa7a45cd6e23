package beldetia.marvin.util;

import beldetia.core.util.GeomUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps that the importers of the file formats share once a structure has been read: the
 * S-group hierarchy, brackets, and the attachment points given as atom properties (such as the
 * APO lines of molfiles) turned into the forms the structure model uses: attachment points of
 * superatom S-groups, or R-group attachment point atoms.
 */
public final class MolImportUtil {

    /** The attachment property of an atom attached at both points. */
    private static final int ATTACH_BOTH = 3;

    /** The length of a carbon-carbon bond. */
    private static final double BOND_LENGTH = 1.54;

    private MolImportUtil() {
    }

    /**
     * Copies the properties of one container into another; existing keys are overwritten.
     */
    public static void addProperties(MPropertyContainer to, MPropertyContainer from) {
        for (String key : from.getKeys()) {
            to.set(key, from.get(key));
        }
    }

    // ---------------------------------------------------------------- S-group hierarchy

    /**
     * Puts the atoms of every S-group into its ancestor S-groups too, so that a parent holds the
     * atoms of its children.
     */
    public static void setSgroupParentSgroups(Molecule mol) {
        // Each S-group walks its whole ancestor chain, so a grandparent gets a grandchild's atoms
        // whatever order the S-groups come in.
        for (Sgroup sg : mol.getSgroupArray()) {
            MoleculeGraph g = sg.getSgroupGraph();
            for (Sgroup p = sg.getParentSgroup(); p != null; p = p.getParentSgroup()) {
                for (int i = 0; i < g.getAtomCount(); i++) {
                    MolAtom a = g.getAtom(i);
                    // Atoms already in the ancestor are not added twice, and atoms no longer in
                    // the molecule are skipped.
                    if (!p.contains(a) && mol.contains(a)) {
                        mol.setSgroupParent(a, p, true);
                    }
                }
            }
        }
    }

    /**
     * An atom attached to a data S-group is attached to the nearest ancestor that is not a data
     * S-group.
     */
    public static void fixAttachParentsFromHierarchy(Molecule mol) {
        MoleculeGraph g = mol.getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            Sgroup p = a.getAttachParentSgroup();
            // Only atoms with an attachment property and an attach parent are moved.
            if (a.getAttachFromExtraAtomProp() == 0 || p == null) {
                continue;
            }
            // The walk can reach null, leaving the atom with no attach parent when every ancestor
            // is a data S-group.
            while (p != null && p instanceof DataSgroup) {
                p = p.getParentSgroup();
            }
            a.setAttachParentSgroup(p);
        }
    }

    /**
     * S-groups without atoms of their own (such as mixtures and formulations holding components)
     * take the atoms of their descendants.
     */
    public static void reparentEmptySgroups(Molecule mol) {
        for (Sgroup sg : mol.getSgroupArray()) {
            // Only non-data S-groups with no atoms and at least one child are filled.
            if (sg.getSgroupGraph().getAtomCount() == 0 && sg.getChildSgroupCount() > 0
                    && !(sg instanceof DataSgroup)) {
                List<MolAtom> atoms = new ArrayList<MolAtom>();
                // Depth first over all descendants; an atom in several descendants is collected
                // more than once, which the contains check below absorbs.
                collectAtoms(sg, atoms);
                for (MolAtom a : atoms) {
                    if (!sg.contains(a) && mol.contains(a)) {
                        mol.setSgroupParent(a, sg, true);
                    }
                }
            }
        }
    }

    private static void collectAtoms(Sgroup sg, List<MolAtom> atoms) {
        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
            Sgroup c = sg.getChildSgroup(i);
            MoleculeGraph g = c.getSgroupGraph();
            for (int j = 0; j < g.getAtomCount(); j++) {
                atoms.add(g.getAtom(j));
            }
            collectAtoms(c, atoms);
        }
    }

    // ---------------------------------------------------------------- brackets

    /**
     * Adds a bracket read from a file: the line from d[0] to d[1] with ticks of the given length.
     *
     * @param turnTicks whether the ticks are turned towards the atoms of the S-group now; if not,
     *            {@link #recalcBrackets} turns them once all atoms are read
     */
    public static void readBrackets(Sgroup sg, DPoint3[] d, boolean turnTicks, double tick) {
        if (d == null || d[0] == null || d[1] == null) {
            return;
        }
        // Without turning, the inside point is the midpoint moved one line length along the normal
        // (-dy, dx): for d[0]=(0,0) and d[1]=(0,2) it is (-2,1).
        DPoint3 inside = turnTicks ? inside(sg, d) : new DPoint3((d[0].x + d[1].x) / 2 - (d[1].y - d[0].y),
                (d[0].y + d[1].y) / 2 + (d[1].x - d[0].x), 0);
        DPoint3[] ticks = GeomUtil.calcBracketEndPoints(d, inside, tick);
        SgroupBracketGenerator.createBracket(sg, new DPoint3[] {d[0], d[1], ticks[0], ticks[1]}, MBracket.T_SQUARE);
    }

    /**
     * Turns the ticks of the brackets of every S-group towards its atoms, with the given length.
     */
    public static void recalcBrackets(Molecule mol, double tick) {
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg.getBrackets() == null) {
                continue;
            }
            for (MBracket b : sg.getBrackets()) {
                // Only four-point brackets have a line and two ticks to redo.
                if (b.getPointCount() != 4) {
                    continue;
                }
                // Points 0 and 3 are taken as the line ends, points 1 and 2 as the tick ends.
                DPoint3[] line = {b.getPoint(0).getLocation(), b.getPoint(3).getLocation()};
                DPoint3[] ticks = GeomUtil.calcBracketEndPoints(line, inside(sg, line), tick);
                b.getPoint(1).setLocation(ticks[0], null);
                b.getPoint(2).setLocation(ticks[1], null);
            }
        }
    }

    /** The center of the atoms of the S-group, or of the bracket line if it has none. */
    private static DPoint3 inside(Sgroup sg, DPoint3[] line) {
        MoleculeGraph g = sg.getSgroupGraph();
        // Without atoms the line's own midpoint stands in as the inside point.
        return g.getAtomCount() > 0 ? g.calcCenter() : GeomUtil.calcDividingPoint(line[0], line[1], 0.5);
    }

    /**
     * Generates the brackets of the S-groups that should have brackets but were read without.
     */
    public static void generateBrackets(Molecule mol) {
        for (Sgroup sg : mol.getSgroupArray()) {
            // Only S-groups that need brackets, have none yet, and have atoms to enclose.
            if (sg.hasBrackets() && sg.getBracketCount() == 0 && sg.getSgroupGraph().getAtomCount() > 0) {
                SgroupBracketGenerator.generateBracketCoords(sg, MBracket.T_SQUARE);
            }
        }
    }

    // ---------------------------------------------------------------- attachment points

    /**
     * Attachment properties of atoms in superatom S-groups become attachment points of the
     * S-groups; the brackets missing are generated.
     */
    public static void convertAttachments(MoleculeGraph graph) {
        for (int i = 0; i < graph.getAtomCount(); i++) {
            MolAtom a = graph.getAtom(i);
            int attach = a.getAttachFromExtraAtomProp();
            Sgroup sg = a.getAttachParentSgroup();
            if (attach != 0 && sg instanceof SuperatomSgroup) {
                a.setAttach(0, null);
                a.setAttach(attach, sg);
            }
        }
        // Brackets are generated only for a whole molecule; other graphs keep theirs as read.
        if (graph instanceof Molecule) {
            generateBrackets((Molecule) graph);
        }
    }

    /**
     * Attachment properties of the atoms of R-group definitions become R-group attachment point
     * atoms, one bond length away.
     */
    public static void convertRgroupAttachments(Molecule mol) {
        convertToAttachmentAtoms(mol, BOND_LENGTH);
    }

    /**
     * Attachment properties stored like superatom attachment points (old APO files, some V3000
     * generators) become R-group attachment point atoms.
     */
    public static void convertSgroupLikeRgroupAttachments(Molecule mol) {
        // Same conversion as convertRgroupAttachments; superatom attachments are still skipped.
        convertToAttachmentAtoms(mol, BOND_LENGTH);
    }

    /**
     * Attachment properties become R-group attachment point atoms, at a bond length in the units
     * of the file (1.54 divided by the scale of the coordinates).
     */
    public static void calcAttachmentPoints(Molecule mol, double xyzScale) {
        // A zero scale is taken as 1 so there is no division by zero; a scale of 2 gives a length
        // of 0.77.
        convertToAttachmentAtoms(mol, BOND_LENGTH / (xyzScale != 0 ? xyzScale : 1));
    }

    private static void convertToAttachmentAtoms(Molecule mol, double length) {
        List<Molecule> mols = new ArrayList<Molecule>();
        // R-group members first, then the root; each is converted on its own.
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    mols.add(rg.getRgroupMember(i, j));
                }
            }
            mols.add(rg.getRoot());
        } else if (mol instanceof RxnMolecule) {
            // Components of all three types are converted one by one.
            for (int type = 0; type < 3; type++) {
                for (int i = 0; i < ((RxnMolecule) mol).getComponentCount(type); i++) {
                    mols.add(((RxnMolecule) mol).getComponent(type, i));
                }
            }
        } else {
            mols.add(mol);
        }
        for (Molecule m : mols) {
            MolAtom[] atoms = m.getAtomArray();
            for (MolAtom a : atoms) {
                int attach = a.getAttachFromExtraAtomProp();
                // Superatom attachments are left to convertAttachments.
                if (attach == 0 || a.getAttachParentSgroup() instanceof SuperatomSgroup) {
                    continue;
                }
                a.setAttach(0, null);
                for (int order = 1; order <= 2; order++) {
                    // Orders 1 and 2 each get an attachment atom when named; ATTACH_BOTH, that is
                    // 3, adds one of order 1 and one of order 2.
                    if (attach == order || attach == ATTACH_BOTH) {
                        MolAtom ap = a.addRgroupAttachmentPoint(order, 1);
                        // A null return means no atom was added, so nothing is placed.
                        if (ap != null) {
                            GeomUtil.setBestLigandPosition(a, ap, length);
                        }
                    }
                }
            }
        }
    }

    /**
     * @return the atoms that carry R-group attachment point atoms, indexed by the attachment point
     *         order minus one (null where an order is missing)
     */
    public static MolAtom[] getAtomsWithAttachments(MoleculeGraph mol) {
        List<MolAtom> result = new ArrayList<MolAtom>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom ap = mol.getAtom(i);
            int order = ap.getRgroupAttachmentPointOrder();
            // Only attachment atoms with exactly one bond count; ligand 0 is then the atom they
            // hang on.
            if (ap.getAtno() == MolAtom.RGROUP_ATTACHMENT && order > 0 && ap.getBondCount() == 1) {
                // The list grows with null gaps up to the order: orders 1 and 3 give [a1, null,
                // a3]; a repeated order keeps the last atom found.
                while (result.size() < order) {
                    result.add(null);
                }
                result.set(order - 1, ap.getLigand(0));
            }
        }
        return result.toArray(new MolAtom[result.size()]);
    }

    /**
     * Removes the R-group attachment point atoms of the atom.
     */
    public static void clearAttachments(MolAtom atom) {
        MoleculeGraph g = atom.getParent();
        // Backwards, so removals cannot shift the ligand indices still to visit.
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolAtom ap = atom.getLigand(i);
            if (ap.getAtno() == MolAtom.RGROUP_ATTACHMENT && g != null) {
                g.removeAtom(ap);
            }
        }
    }

    // ---------------------------------------------------------------- RDfiles

    /**
     * A Beilstein RDfile record may give only a registry number and hold its structure in a data
     * field: the structure is taken into the empty molecule, and the field then refers to the
     * molecule itself, as the RDfile export writes such records.
     */
    public static void fixBeilsteinRDF(Molecule mol) {
        // Only an empty record takes its structure from a field.
        if (!mol.isEmpty()) {
            return;
        }
        MPropertyContainer props = mol.properties();
        for (String key : props.getKeys()) {
            if (!(props.get(key) instanceof MMoleculeProp)) {
                continue;
            }
            Molecule m = ((MMoleculeProp) props.get(key)).getMolecule();
            if (m == null || m == mol || m.isEmpty()) {
                continue;
            }
            // Reactions fuse with reactions and plain molecules with plain molecules; a mixed pair
            // is skipped and the next field tried.
            if (mol instanceof RxnMolecule && m instanceof RxnMolecule) {
                ((RxnMolecule) mol).fuse((RxnMolecule) m);
            } else if (!(mol instanceof RxnMolecule) && !(m instanceof RxnMolecule)) {
                mol.fuse(m.cloneMolecule());
            } else {
                continue;
            }
            // The field now points at mol itself; the first usable field wins and the rest are
            // left as they are.
            props.set(key, new MMoleculeProp(mol));
            return;
        }
    }
}
