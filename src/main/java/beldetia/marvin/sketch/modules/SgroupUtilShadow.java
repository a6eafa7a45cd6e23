/*
 * Static helpers that an editor calls to contract, expand, ungroup, find and rebuild the nesting
 * of S-groups in the molecule held by an EditorContext, acting on the current selection or, when
 * there is none, on every atom. The contract, expand and ungroup-all entry points record the
 * molecule's center before changing it and translate the molecule back afterwards, so the drawing
 * does not jump. Ungrouping first expands collapsed groups and any expanded MultipleSgroup parent,
 * then splits reaction components that the change left disconnected. Methods that drop S-groups
 * from the molecule finish with removeUngroupedSgroups, so the context's pointed object and
 * pointed S-group list never refer to groups that no longer exist.
 */
package beldetia.marvin.sketch.modules;

import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;
import com.beldetia.marvin.editor.sgroup.utils.SgroupValidate;
import com.beldetia.marvin.editor.sgroup.utils.ValidateSgroups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds no state: every method is static and works only on the molecule, selection and context it
 * is given.
 */
public class SgroupUtilShadow {


    /**
     * Returns true when at least one group was contracted; the molecule is re-centered whether or
     * not anything changed.
     */
    public static boolean contractAll(EditorContext context) {
     Molecule mol = context.getContainedMolecule();
     boolean changed = false;
 //save original position
     DPoint3 center_before = mol.calcCenter();
 
     if (context.hasSelection()) {
         MoleculeGraph selection = context.getSelection().
                 getMainMoleculeGraph();
         // Only groups that are currently expanded and contain at least one selected atom are
         // contracted, each one once.
         Expandable[] x = getSelectedNonContractedSgroups(mol, selection);
         for (int i = 0; i < x.length; i++) {
             // contract is called before the || so that short-circuiting never skips a contraction
             // once changed is already true.
             changed = x[i].contract(0) || changed;
         }
     }
     else {
         // With no selection, every Expandable S-group in every part of the structure is
         // contracted.
         changed = contractSgroups(mol);
     }

     //shift back expanded group
     DPoint3 center_after = mol.calcCenter();
     // Translation by before minus after: a center of (1,2,0) before and (3,2,0) after gives a
     // shift of (-2,0,0), restoring the original center.
     CTransform3D t = new CTransform3D();
     t.setTranslation(center_before.x - center_after.x,
                                        center_before.y - center_after.y,
                                        center_before.z - center_after.z);
     mol.transform(t);
     
     return changed;
    }
    
    /**
     * Dispatches on the molecule's kind so that reactions and R-group structures are handled part
     * by part; the result is true only if every contraction reported success.
     */
    private static boolean contractSgroups(Molecule mol) {
        boolean success = true;
        if (mol instanceof RxnMolecule) {
            success = contractRXNParts((RxnMolecule) mol);
        } else if (mol instanceof RgMolecule) {
            success = contractRgParts((RgMolecule) mol);
        } else {
            success = contractAllInSimpleMol(mol);
        }
        return success;
    }

    private static boolean contractAllInSimpleMol(Molecule mol) {
        boolean success = true;
        // Works by index against the live S-group count, so the loop sees the molecule's group
        // list as it is after each contraction.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i) instanceof Expandable) {
                success &= contractSgroup(mol.getSgroup(i), mol);
            }
        }
        return success;
    }

    private static boolean contractRgParts(RgMolecule rgmol) {
        boolean success = true;
        // The root structure is handled first, then every member of every R-group definition, each
        // through the same dispatch.
        success &= contractSgroups(rgmol.getRoot());
        for (int i = 0; i < rgmol.getRgroupCount(); i++) {
            for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
                success &= contractSgroups(rgmol.getRgroupMember(i, j));
            }
        }
        return success;
    }

    private static boolean contractRXNParts(RxnMolecule rxn) {
        boolean success = true;
        // Component lists 0, 1 and 2 are walked in turn, so every component in all three lists is
        // contracted.
        for (int i = 0; i < rxn.getComponentCount(0); i++) {
            success &= contractSgroups(rxn.getComponent(0, i));
        }
        for (int i = 0; i < rxn.getComponentCount(1); i++) {
            success &= contractSgroups(rxn.getComponent(1, i));
        }
        for (int i = 0; i < rxn.getComponentCount(2); i++) {
            success &= contractSgroups(rxn.getComponent(2, i));
        }
        return success;
    }

    /**
     * Despite the list's name, it gathers the expanded groups that a caller will contract; the
     * contains check keeps a group touched by several selected atoms from being listed twice.
     */
    private static Expandable[] getSelectedNonContractedSgroups(Molecule mol,
            MoleculeGraph selectionGraph) {
        List<Sgroup> toExpand = new ArrayList<Sgroup>();
        for (int i = 0; i < selectionGraph.getAtomCount(); i++) {
            MolAtom a = selectionGraph.getAtom(i);
            Sgroup sg = mol.findSgroupContaining(a);
            if (sg != null && sg instanceof Expandable &&
                    ((Expandable) sg).isExpanded() && !toExpand.contains(sg)) {
                toExpand.add(sg);
            }
        }
        return toExpand.toArray(new Expandable[0]);
    }
    

    /**
     * Expands the group behind a superatom; when atomSet is given it also descends into nested
     * superatoms among the group's atoms and collects every plain atom reached, so deeply nested
     * groups end up fully expanded.
     */
    private static boolean preexpand(SgroupAtom a, Set<MolAtom> atomSet) {
        Sgroup sg = a.getSgroup();
        Expandable x = (Expandable) sg;
        boolean changed = x.expand(0);
        // A null atomSet means expand only this level, as callExpandOnAllAtoms does.
        if (atomSet != null) {
            MolAtom[] arr = sg.getAtomArray();
            for (int j = 0; j < arr.length; j++) {
                if (arr[j] instanceof SgroupAtom) {
                    // |= keeps the flag true once any nested expansion reports a change.
                    changed |= preexpand((SgroupAtom) arr[j], atomSet);
                } else {
                    atomSet.add(arr[j]);
                }
            }
        }
        return changed;
    }
    


    /**
     * Returns true when any expansion happened; the molecule is moved back to its earlier center
     * in every case.
     */
    public static boolean expandAll(EditorContext context) {
        boolean changed = false;
        Molecule mol = context.getContainedMolecule();

        //save original position
        DPoint3 center_before = mol.calcCenter();

        if (context.hasSelection()) {
            changed = expandSelection(context);
        } else {//all
            // With no selection, every S-group in the molecule is expanded with option 0.
            changed = mol.expandSgroups(0);
        }

        //shift back expanded group
        translateMoleculeToNewCenter(mol, center_before);
        return changed;
    }

    /**
     * Each selected atom that is a superatom is expanded recursively through
     * collectAllAtomsExpanded; only the change flag is returned to the caller.
     */
    private static boolean expandSelection(EditorContext context) {
        boolean changed = false;
        Set<MolAtom> selatoms = getSetOfAllOrSelectedAtoms(context);        

        Iterator<MolAtom> it = selatoms.iterator();
        Set<MolAtom> atomSet = new HashSet<MolAtom>();
        while (it.hasNext()) {
            changed |= collectAllAtomsExpanded(it.next(),atomSet);
        }
        return changed;
    }

    /**
     * Shared by expandAll and ungroupAll: measures the new center and translates the whole
     * molecule by the difference, so the earlier center is restored.
     */
    private static void translateMoleculeToNewCenter(Molecule mol,
            DPoint3 center_before) {
        //shift back expanded group
        DPoint3 center_after = mol.calcCenter();
        CTransform3D t = new CTransform3D();
        t.setTranslation(center_before.x - center_after.x,
                         center_before.y - center_after.y,
                         center_before.z - center_after.z);
        mol.transform(t);
    }
    
   /**
    * Plain atoms are added to atomSet as they are; a superatom is replaced by the atoms of its
    * expanded group, found recursively.
    */
   private static boolean collectAllAtomsExpanded(MolAtom atom,
                                                Set<MolAtom> atomSet) {
    boolean changed = false;
    if (atom instanceof SgroupAtom) {
        // superatom gives superatom only in expansion
        changed |= preexpand((SgroupAtom) atom, atomSet);
    } else {
        atomSet.add(atom);
    }
    return changed;                                                    
   }

    /**
     * Collects the groups first and ungroups them afterwards, so the molecule's group list is not
     * changed while it is being scanned.
     */
    public static boolean ungroupAll(EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        //remember the center of the molecule
        DPoint3 center_before = mol.calcCenter();
        List<Sgroup> toUngroup = new ArrayList<Sgroup>();
        boolean changed = collectSgroupsToUngroup(mol, toUngroup,context);

        for (Sgroup sg : toUngroup) {
            mol.ungroupSgroup(sg);
        }

        // Ungrouping a superatom can leave a reaction component in two pieces; those pieces are
        // split into separate components here.
        handleReactionSplit(mol);

        translateMoleculeToNewCenter(mol, center_before);

        
        return changed;
    }

    
    /**
     * Fills toUngroup and may already change the molecule (R-group removal, expansion); the
     * returned flag reports only those changes, not the later ungrouping done by the caller.
     */
    public static boolean collectSgroupsToUngroup(Molecule mol,
            List<Sgroup> toUngroup,
            EditorContext context) {
        boolean changed = false;

        Set<MolAtom> selatoms = getSetOfAllOrSelectedAtoms(context);

        // For R-group structures, R-group definitions on the atoms are removed first; a non-zero
        // count counts as a change and bypasses the ungroup-everything branch.
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            //try ungrouping only rgroup
            changed |= rgmol.unRgroupAtoms(selatoms) != 0;
        }

        // no selection and no R-group removed: ungroup everything
        if ((!context.hasSelection()) && (!changed)) {
            // Expanding at the top level alone can leave superatoms inside groups, so every
            // remaining SgroupAtom is expanded as well before groups are collected.
            changed |= mol.expandSgroups();

            // need to expand to the deep
            changed |= callExpandOnAllAtoms(mol);

            // Every atom's innermost group, plus child groups containing that atom, is queued
            // once; multicenter and data groups are never queued.
            for (int i = 0; i < mol.getAtomCount(); i++) {
                addSgroupsOfAtomToUngroupCollection(mol.getAtom(i), mol,
                                                    toUngroup);
            }


        } else {
            // Reached when there is a selection or when R-groups were removed; selected superatoms
            // are first resolved to the plain atoms of their expanded groups.
            Iterator<MolAtom> it = selatoms.iterator();
            Set<MolAtom> atomSet = new HashSet<MolAtom>();
            while (it.hasNext()) {
                changed |= collectAllAtomsExpanded(it.next(),atomSet);
            }

            it = atomSet.iterator();
            while (it.hasNext()) {
                MolAtom a = it.next();
                addSgroupsOfAtomToUngroupCollection(a, mol, toUngroup);

                Sgroup sg = mol.findSgroupContaining(a);
                // A queued group that is still collapsed is expanded here, because
                // mol.ungroupSgroup is applied to it afterwards by the caller.
                if (isSgroupAllowedToTouch(sg)) {
                    changed |= expandSgroupIfNotExpanded(sg);
                }
            }
        }
        return changed;
    }//end of method collectSgroupsToUngroup

    /**
     * RxnMolecule.getReaction returns null when the molecule is not part of a reaction, in which
     * case nothing is split.
     */
    private static void handleReactionSplit(Molecule mol) {
     // if ungroup superatom splits a reaction to two parts then split them        
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn != null) {
            rxn.splitAllDisconnectedComponents();
        }
    }

    /**
     * Passes a null set to preexpand, so each SgroupAtom's group is expanded without collecting
     * its atoms.
     */
    private static boolean callExpandOnAllAtoms(Molecule mol) {
        boolean changed = false;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);

            if (a instanceof SgroupAtom) {
                changed |= preexpand((SgroupAtom) a, null);
            }
        }
        return changed;
    }

    /**
     * Duplicates are skipped, so an atom shared by several calls queues its group and that group's
     * children only once.
     */
    private static void addSgroupsOfAtomToUngroupCollection(MolAtom a,
            Molecule mol,
            List<Sgroup> toUngroup) {
        Sgroup sg = mol.findSgroupContaining(a);
        if ((sg != null) && isSgroupAllowedToTouch(sg) &&
            !toUngroup.contains(sg)) {
            toUngroup.add(sg);
            addChildSgroups(sg, toUngroup, a);
        }
    }

    private static boolean expandSgroupIfNotExpanded(Sgroup sg) {
        if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
            ((Expandable) sg).expand(0);
            return true;
        }
        return false;
    }

    /**
     * Multicenter and data groups are left alone by the ungroup and expand paths; a null group is
     * also refused, which lets callers pass findSgroupContaining results directly.
     */
    private static boolean isSgroupAllowedToTouch(Sgroup sg) {
        return sg != null && sg.getSgroupType() != SgroupType.MULTICENTER &&
                sg.getSgroupType() != SgroupType.DATA;
    }

    /**
     * Walks child groups from the last index down and recurses into every child, but queues only
     * those that contain atom a and are not already queued.
     */
    private static void addChildSgroups(Sgroup sg,
                                        List<Sgroup> ungroupedV, MolAtom a
                                        ) {
        for (int i = sg.getChildSgroupCount() - 1; i >= 0; i--) {
            Sgroup csg = sg.getChildSgroup(i);
            if (!ungroupedV.contains(csg) &&
                    (csg.indexOf(a) > -1)) {
                ungroupedV.add(csg);
            }
            addChildSgroups(csg, ungroupedV, a);
        }
    }

    /**
     * sg must implement Expandable; otherwise the cast throws ClassCastException. An expanded
     * MultipleSgroup parent is ungrouped first.
     */
    public static boolean expandSgroup(Sgroup sg, Molecule mol) {
        ungroupParentIfNeeded(sg, mol);

        Expandable x = (Expandable) sg;
        return x.expand(0);
    }

    /**
     * Before contracting, electrons recorded in the document for every atom of the group's parent
     * molecule are removed.
     */
    public static boolean contractSgroup(Sgroup sg, Molecule mol) {
     // remove the electrons of all atoms in the parent molecule
        Molecule m = sg.getParentMolecule();
        for (MolAtom atom: m.getAtomArray()) {
            MDocument mdoc = MDocumentUtil.getDocumentOfAtom(atom);
            mdoc.removeElectronsOf(atom);
        }    
        ungroupParentIfNeeded(sg, mol);
        // A hidden superatom or amino-acid group is not contracted and false is returned; every
        // other group must implement Expandable for the cast to succeed.
        if ((sg.getSgroupType() == SgroupType.SUPERATOM
             || sg.getSgroupType() == SgroupType.AMINOACID)
              && !sg.isVisible()) {

            return false;
        } else {
            Expandable x = (Expandable) sg;
            return x.contract(0);
        }
    }

    /**
     * The reaction component ID is read from the group's first atom before ungrouping, because
     * afterwards the group can no longer be used to find it.
     */
    public static void ungroupSgroup(Sgroup sg, Molecule mol) {
        ungroupParentIfNeeded(sg, mol);

        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        // -1 marks the case with no reaction, so no component split is attempted.
        long componentID = -1;

        if (rxn != null) {
            componentID = rxn.getComponentID(sg.getAtom(0));
        }

        if (sg instanceof Expandable) {
            Expandable x = (Expandable) sg;
            if (!x.isExpanded()) {
                // Collapsed groups are expanded first, so ungrouping leaves the full structure
                // rather than the shorthand.
                x.expand(0); // it has to be expanded first
            }
        }
        if (sg instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup) sg).removeStarAtoms();
        }

        mol.ungroupSgroup(sg);

        if ((componentID != -1) && (rxn != null)) { //it was a reaction
            rxn.splitDisconnectedComponent(componentID);
        }
    }

    /**
     * If the group sits inside an expanded MultipleSgroup, that parent is ungrouped first through
     * ungroupSgroup, which applies the same rule to its own parent.
     */
    private static void ungroupParentIfNeeded(Sgroup sg, Molecule mol) {
        Sgroup psg = sg.getParentSgroup();
        if (psg != null && psg instanceof MultipleSgroup &&
                ((MultipleSgroup) psg).isExpanded()) {
            ungroupSgroup(psg, mol);
        }
    }

    /**
     * Deletes the group's atoms from both the selection and the molecule; for a superatom group
     * the superatom itself is removed as well.
     */
    public static void removeSgroup(Sgroup sg, Molecule mol,
                                    MoleculeGraph selection
                                    ) {
        MolAtom[] arr = sg.getAtomArray();
        for (int j = 0; j < arr.length; j++) {
            selection.removeAtom(arr[j]);
            mol.removeAtom(arr[j]);
        }
        if (sg instanceof SuperatomSgroup) {
            SgroupAtom sa = ((SuperatomSgroup) sg).getSuperAtom();
            selection.removeAtom(sa);
            mol.removeAtom(sa);
        }
    }

    /**
     * With a selection, the selection's main graph supplies the atoms; otherwise the union graph
     * of the whole molecule does, so callers always get a concrete atom set.
     */
    private static Set<MolAtom> getSetOfAllOrSelectedAtoms(EditorContext context) {    
        Set<MolAtom> set = new HashSet<MolAtom>();
        MoleculeGraph m = context.hasSelection() ? (SelectionMolecule) context.getSelection().
                getMainMoleculeGraph() : context.getContainedMolecule().getGraphUnion();

        for (int i = 0; i < m.getAtomCount(); i++) {
            set.add(m.getAtom(i));
        }
        return set;
    }

    /**
     * returns true if there is a group that perhaps is ungroupable
     * on input atoms. Accepts all atoms, that involves selection
     * or not. In any case there is atom list.
     * @return boolean
     */
    public static boolean hasUngroupableGroup(EditorContext context) {

        Set<MolAtom> set = getSetOfAllOrSelectedAtoms(context);

        return hasUngroupableGroup(set, context);
    }
 
    /**
     * Returns true at the first sign of something to ungroup: an R-group contained by the atoms, a
     * superatom among them, or an atom in any group that is neither data nor multicenter; an empty
     * set gives false.
     */
    public static boolean hasUngroupableGroup(Set<MolAtom> atoms, EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            if (rgmol.hasRgroupContainedBy(atoms)) {
                return true;
            }
        }

        Iterator<MolAtom> it = atoms.iterator();
        while (it.hasNext()) {
            MolAtom a = it.next();
            if (a instanceof SgroupAtom) { //superatom
                return true;
            }
            Sgroup sg = mol.findSgroupContaining(a);
            if (sg != null && !(sg instanceof DataSgroup) &&
                    !(sg instanceof MulticenterSgroup)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every group's bracket list with equals and returns the first owner; null brackets, and
     * groups with no bracket list, give no match.
     */
    public static Sgroup findContainingSgroup(MBracket connectedObject,
                                              Molecule mol) {
        if (connectedObject == null) {
            return null;
        }
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            ArrayList<MBracket> brackets = sg.getBrackets();
            if (brackets != null) {
                for (int j = 0; j < brackets.size(); j++) {
                    if (brackets.get(j).equals(connectedObject)) {
                        return sg;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Returns each group all of whose atoms appear in the list; a group with no atoms passes the
     * test and is always returned.
     */
    public static List<Sgroup> findContainingSgroups(List<MolAtom> atoms, Molecule mol) {
       List<Sgroup> sgroups = new ArrayList<Sgroup>();
       for (int i = 0; i < mol.getSgroupCount(); i++) {
           Sgroup sg = mol.getSgroup(i);
           if (atomsContainSgroup(atoms, sg)) {
               sgroups.add(sg);
           } 
       }
       return sgroups;
    }

    /**
     * Each group atom is looked up in the list with equals; the loop does not stop early, so cost
     * is group size times list size.
     */
    private static boolean atomsContainSgroup(List<MolAtom> atoms, Sgroup sg) {
        MolAtom[] sgAtoms = sg.getAtomArray();

        boolean contains = true;
        for (MolAtom sgAtom : sgAtoms) {          
            // all atoms are contained in the list == at least one element matchs
            contains &= atoms.stream().anyMatch(sgAtom::equals);
        }
        return contains;
    }

    /**
     * Returns the object a data S-group would attach to: with one selected object, a single atom
     * or else a single bond; with two, the object at index 1 if it is a bracket owned by a group
     * and no atoms are selected, or the parent rectangle of a selected rectangle point. All other
     * cases give null.
     */
    public static Object getDataSgroupObject(MSelectionDocument selection, Molecule mol) {
        Object selobject = null;
        if (selection != null) {
            MoleculeGraph molGraph = selection.getMainMoleculeGraph();
            switch (selection.getObjectCount()) {
            case 1:
                // An atom wins over a bond when both counts are one.
                if (molGraph.getAtomCount() == 1) {
                    selobject = molGraph.getAtom(0);
                } else if (molGraph.getBondCount() == 1) {
                    selobject = molGraph.getBond(0);
                }
                break;
            case 2:
                MObject selectionObject = selection.getObject(1);
                if (isValidBracket(mol, molGraph, selectionObject)) {
                    selobject = selectionObject;
                } else if ((Object) selectionObject instanceof MRectanglePoint) {
                    selobject = ((MRectanglePoint) (Object) selectionObject).getParentRect(
                            );
                }
                break;
            default:
                break;
            }
        }
        return selobject;
    }

    /**
     * A bracket is accepted only when no atoms are selected and some S-group in the molecule owns
     * it.
     */
    private static boolean isValidBracket(Molecule mol, MoleculeGraph molGraph,
                                          MObject selectionObject) {
        return selectionObject instanceof MBracket &&
                molGraph.getAtomCount() == 0 &&
                findContainingSgroup((MBracket) selectionObject, mol) != null;
    }
    
    /**
     * Returns an empty list unless the atom's attach-parent group is a SuperatomSgroup, in which
     * case that group supplies the free attachment point orders.
     */
    public static List<Integer> getFreeAttachmentPoints(MolAtom atom) {
        List<Integer> attachmentPointOrders = new ArrayList<Integer>();
        
        Sgroup sg = atom.getAttachParentSgroup();
        if (sg instanceof SuperatomSgroup) {
            SuperatomSgroup sgroup = (SuperatomSgroup) sg;
            return sgroup.getFreeAttachmentPointOrders(atom);
        }
		
        return attachmentPointOrders;
    }
    
    /**
     * Links a newly built group into the existing S-group tree: finds its parent among groups
     * partly covered by the selection and moves into it the groups the selection fully covers.
     */
    public static void addToSgroupHierarchy(Molecule molecule,
                                            Sgroup sgroup,
                                            MoleculeGraph selection,
                                            EditorContext context) {
     
        MoleculeGraph molSelection;

        // A null selection falls back to the context's current selection.
        if (selection != null) {
            molSelection = selection;
        } else {
            molSelection = context.getSelection().getMainMoleculeGraph();
        }

        int nSgroups = molecule.getSgroupCount();
        Sgroup parent = null;

        // Find the innermost Sgroup that is containing any part
        // of newly added Sgroup as parent:
        for (int i = 0; i < nSgroups; i++) {
            Sgroup psg = molecule.getSgroup(i);
            // A later group replaces the current pick only when it is a descendant of it, so the
            // deepest group along one ancestry line is kept.
            if (psg.isPartSelected(molSelection)) {
                if (parent == null || psg.isDescendantOf(parent)) {
                    parent = psg;
                }
            }
        }

        // If the selection contains a partial Superatom or expanded MSgroup, we have to ungroup it
        if (parent != null && SgroupValidate.isStructureChanging(sgroup.getSgroupType())) {
            //ungroup the Superatoms and collapsed MultiSgroups used to be in the selection
            parent = ungroupAncestors(parent, molecule, context);
        }
        
        // Recounted because ungroupAncestors can remove groups from the molecule.
        nSgroups = molecule.getSgroupCount(); // in case the SuperAtoms have been ungrouped

        if (parent != null) {
            // New parent has the old one, so we have to change that 
            // and append the Sgroups.
        	Sgroup child;
        	// Children are removed during forward iteration, so the index steps back after each
        	// removed child.
        	for (int i = 0;  i < parent.getChildSgroupCount(); i++) {
        		child = parent.getChildSgroup(i);
                // check not to allow group multicenters
                if (child.isTotalSelected(molSelection) &&
                        (sgroup.getSgroupType() != SgroupType.MULTICENTER  || 
                                child.getSgroupType() != SgroupType.MULTICENTER)) {
                    parent.removeChildSgroup(child);
                    sgroup.addChildSgroup(child);
                    i--;
        		}
            }
            // If the new Sgroup is a multicenter and its parent as well, the new Sgroup
        	// is the child of its parents parent. Basically we have to reorder the the hierarchy from bottom up
        	// Example: new MulticenterSgroup is ( MulticenterSgroup ( Atom )) so the erdograph would be
        	// atom -> old MulticenterSgroup -> new MulticenterSgroup
        	// 
        	// After this the erdograph would be
        	// atom -> new MulticenterSgroup -> old MulticenterSgroup
        	// (= new MulticenterSgroup has the old MulticenterSgroup in its children list. )
        	if (sgroup.getSgroupType() == SgroupType.MULTICENTER  && 
        			parent.getSgroupType() == SgroupType.MULTICENTER) {
        		// If there was Sgroup before throw the child into the parent's subgroup list
                    parent = parent.getParentSgroup();
                    // When the old multicenter parent has no parent of its own, the new group is
                    // left without a parent.
                    if (parent != null) { //can be null, pointless to do all if it has no effect
                        parent.addChildSgroup(sgroup);
                    }
        	} else {
        		parent.addChildSgroup(sgroup);
        	}        	
    	} else {        
            // With no parent found, every fully selected group whose parent is not also fully
            // selected becomes a direct child, so only the top of each selected subtree is
            // attached; multicenter-under-multicenter is again refused.
            for (int i = 0; i < nSgroups; i++) {
                Sgroup psg = molecule.getSgroup(i);
                if (psg.isTotalSelected(molSelection)) {
                    Sgroup psgParent = psg.getParentSgroup();
                    if (psgParent == null || !psgParent.isTotalSelected(molSelection)) {
                    	// check not to allow group multicenters
                        if (sgroup.getSgroupType() != SgroupType.MULTICENTER  || 
                                psg.getSgroupType() != SgroupType.MULTICENTER){
                        	sgroup.addChildSgroup(psg);
                        }
                    }
                }
            }
        }
    }

   /**
    * Walks from the given group up to the root, ungrouping every superatom and every expanded
    * MultipleSgroup on the way, and returns the nearest ancestor that survived, or null.
    */
   public static Sgroup ungroupAncestors(Sgroup parentSgroup,
                                         Molecule molecule,
                                         EditorContext context) {
        Sgroup parent = parentSgroup;
        boolean ungroupped = false;     
        Sgroup ancestorParent;
        Sgroup ancestor = parent;

        while (ancestor != null) {

            ancestorParent = ancestor.getParentSgroup();
            if (ancestor.getSgroupType() == SgroupType.SUPERATOM ||
                   (ancestor.getSgroupType() == SgroupType.MULTIPLE &&
                   ((MultipleSgroup) ancestor).isExpanded())) {

                // When the current result is ungrouped, the result moves up to its parent; since
                // the walk then reaches that parent next, the result keeps climbing past each
                // ungrouped level.
                if (parent == ancestor) {
                    parent = ancestorParent;
                }
                molecule.ungroupSgroup(ancestor, 0);
                ungroupped = true;
            }
            ancestor = ancestorParent; //goes up in hierarchy
        }

        // Context cleanup runs only if something was actually ungrouped.
        if (ungroupped) { // Ending up deleting undefined POs from context
            SgroupUtilShadow.removeUngroupedSgroups(context);
        }

        return parent;
    }
    
    /**
     * Every group in the set is ungrouped with option 0, then stale references are dropped from
     * the context once at the end.
     */
    public static void ungroupSgroups(Set<Sgroup> sgroups, EditorContext context) {

        Molecule mol = context.getContainedMolecule();  
        for (Sgroup group : sgroups) {
            mol.ungroupSgroup(group, 0);
        }
        SgroupUtilShadow.removeUngroupedSgroups(context);
    }
    
  /**
   * A group is stale when mol.indexOf returns a negative index; a stale pointed group clears the
   * pointed object, and stale entries are removed from the pointed list through the iterator to
   * avoid concurrent modification.
   */
  public static void removeUngroupedSgroups(EditorContext context) {
        Molecule mol = context.getContainedMolecule();        
        PointedObject po = context.getPointedObject();
        if (po != null && po instanceof SgroupPO) {
            Sgroup sg = ((SgroupPO)po).getSgroup();
            if (mol.indexOf(sg) < 0) {
                context.setPointedObject(null);
            }
        }
        for (Iterator<Sgroup> it = context.getPointedSgroups().iterator(); it.hasNext(); ) {
            if (mol.indexOf(it.next()) < 0) {
                it.remove();
            }
        }
    }
  
    /**
     * supposes that super atom is visible always on this path
     */
    public static void addSuperAtomLabel(String arg, Sgroup sgroup) {
        // Formatted text on a SUPERATOM group stores the formatted form as a hidden property of
        // the superatom and the plain form as the subscript; otherwise the raw text becomes the
        // subscript and any stored formatted label is removed.
        ShortTeXDocument stxd = new ShortTeXDocument(arg);
        if (stxd.isFormatted() && sgroup.getSgroupType() == SgroupType.SUPERATOM) {
            ((SuperatomSgroup) sgroup).getSuperAtom().putProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString(), stxd.toString());
            sgroup.setSubscript(stxd.getDeFormattedContent());
        } else {
            sgroup.setSubscript(arg);
            if (sgroup instanceof SuperatomSgroup) {
                ((SuperatomSgroup) sgroup).getSuperAtom().removeProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString());
            }
        }
    }
    
    
    /**
     * The result says whether ValidateSgroups returned a removable array, not whether the optional
     * multicenter ungroup happened.
     */
    public static boolean ungroupSgroupOf(MolAtom a, boolean ungroupMC, EditorContext context) {
       Molecule mol = context.getContainedMolecule();
       Sgroup[] removableSgroups = ValidateSgroups.getRemovableSgroups(a, null, mol);
       if (removableSgroups != null) {
           ValidateSgroups.ungroupSgroupOf(removableSgroups);
       }
       if (ungroupMC) {
           Sgroup sg = mol.findContainingMulticenterSgroup(a);
           if (sg != null) {
               mol.ungroupSgroup(sg);
           }
       }
       SgroupUtilShadow.removeUngroupedSgroups(context);
       return removableSgroups != null;
    }

    /**
     * Gathers the same groups that ungroupSgroupOf would dissolve, without changing the molecule,
     * so a caller can inspect them first.
     */
    public static Set<Sgroup> getRemovableSgroupOf(MolAtom a, boolean ungroupMC, EditorContext context) {
        Set<Sgroup> removableSgroups = new HashSet<Sgroup>();
        Molecule mol = context.getContainedMolecule();
        Sgroup[] removableGroupArray = ValidateSgroups.getRemovableSgroups(a, null, mol);
        if (removableGroupArray != null) {
            removableSgroups.addAll(Arrays.asList(removableGroupArray));
        }
        if (ungroupMC) {
            Sgroup sg = mol.findContainingMulticenterSgroup(a);
            if (sg != null) {
                removableSgroups.add(sg);
            }
        }
        return removableSgroups;
     }


    /**
     * Acts only when the atom's parent graph is a Molecule and the smallest group containing the
     * atom is a MULTIPLE group; otherwise returns false without changes.
     */
    public static boolean ungroupSgroupOfAPO(MolAtom a, boolean ungroupMC, EditorContext context) {
        // initial condition: a belongs to Sgroup of multiple
        // and exactly so. This is checked by using
        // findSmallestSgroupContaining(a)!
        MoleculeGraph parent = a.getParent();
        if (parent instanceof Molecule) {
            Molecule mol = (Molecule) parent;
            Sgroup sg = mol.findSmallestSgroupContaining(a);
            if (sg != null && sg.getSgroupType() == SgroupType.MULTIPLE) {
                return ungroupSgroupOf(a, ungroupMC, context);
            }
        }
        return false;
      }
    
    
    /**
     * Ends are processed atom1 then atom2, and the context is cleaned once after both.
     */
    public static void ungroupSgroupOf(MolBond bond, EditorContext context) {
     // ungroups the removable sgroups at both ends of the bond

        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();

        ungroupSgroupOf(atom1,bond,context);
        ungroupSgroupOf(atom2,bond,context);

        removeUngroupedSgroups(context);
    }
    
    /**
     * Passing the bond lets ValidateSgroups decide removability with respect to that bond; the
     * context is not cleaned here.
     */
    private static void ungroupSgroupOf(MolAtom atom, MolBond bond, EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        Sgroup[] removableSgroups = ValidateSgroups.getRemovableSgroups(atom, bond, mol);
        if (removableSgroups != null) {
            ValidateSgroups.ungroupSgroupOf(removableSgroups);
        }        
    }
    
    public static void removeBrokenSgroup(MolAtom a) {
        MoleculeGraph cg = a.getParent();
        if (cg != null && (cg instanceof Molecule)) {
            Molecule mol = (Molecule) cg;
            // Atoms whose atomic number equals 137 take the multicenter group containing them with
            // them; any other atom causes a dissolve only when its smallest group is a multicenter
            // group holding that single atom.
            if (a.getAtno()==137) {
                MulticenterSgroup sg = mol.findContainingMulticenterSgroup(a); 
                mol.ungroupSgroup(sg);
            } else {
                Sgroup sg = mol.findSmallestSgroupContaining(a);
                if (sg instanceof MulticenterSgroup 
                        && sg.getAtomCount() == 1) {                    
                    mol.ungroupSgroup(sg);
                }
            }
        }
     
    }
    
    /**
     * True only when exactly two qualifying brackets are selected and both belong to one SRU
     * group.
     */
    public static boolean isBracketMergePossible(EditorContext context) {
        List<MBracket> bcList = SgroupUtilShadow.getBrackets(context);
        if (bcList.size() != 2) {
            return false;
        }
        
        Sgroup sg1 = findContainingSgroup(bcList.get(0), context.getContainedMolecule());
        Sgroup sg2 = findContainingSgroup(bcList.get(1), context.getContainedMolecule());
            
        return sg1 != null && sg1 == sg2 && sg1.getSgroupType() == SgroupType.SRU;
    }
    
    /**
     * Keeps selected brackets whose orientation value equals 4; an empty selection gives an empty
     * list.
     */
    public static List<MBracket> getBrackets(EditorContext context) {      
            
        List<MObject> objectList = context.getSelection().getAllObjects();
        List<MBracket> bracketList = new ArrayList<MBracket>(); 
        
        if (objectList.size() != 0) {
            for (int i = 0; i < objectList.size(); i++) {
                if (objectList.get(i) instanceof MBracket 
                        && ((MBracket)objectList.get(i)).getBracketOrientation()
                        == 4  ) {
                        bracketList.add((MBracket) objectList.get(i));                    
                }                    
            }
        }
        
                
        return bracketList;
    }
}
