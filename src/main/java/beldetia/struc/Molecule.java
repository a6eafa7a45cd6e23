package beldetia.struc;

import beldetia.common.util.IntVector;
import beldetia.core.calculations.SequenceCollector;
import beldetia.core.spi.HydrogenizeIface;
import beldetia.core.spi.MPropHandlerIface;
import beldetia.core.spi.StructureExporterIface;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.gearch.MoleculeGearch;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.graph.chemicalgraph.ChemicalGraph;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.util.atomutil.LeavingAtomUtil;
import beldetia.util.iterator.IteratorFactory;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Represents an (extended) molecular structure with S-groups.
 *
 * E.g. if you want to get the second atom from a molecule,
 * you should call
 * <div class='code'><code>
 * MolAtom myAtom = myMolecule.getAtom(1);
 * </code></div>
 *
 * NOTE: The index here starts from zero.
 *
 * @see MoleculeGraph
 * @see MolAtom
 * @see MolBond
 * @see MolAtom#getParent
 * @see MolBond#getParent
 *
 */
@PublicAPI
public class Molecule extends MoleculeGraph implements MObjectContainer {

    private static final long serialVersionUID = 7275486436840296303L + 2;

    /** Union of all valid sgroups as a single flattened Molecule. */
    private transient SelectionMolecule unifiedStructure;
    
    /** Version number of unified structure. */
    private transient long unifiedStructureCC;

    /** List of Sgroups */
    transient ArrayList<Sgroup> sgroupVector;

    private transient long fileStartPosition;
    private transient long fileEndPosition;
    private transient String moleculeName = "";
    private transient String moleculeComment = "";
    private transient String inputFormat;
    
    // optional compound ID
    private String id;

    public static final int RMCLEANUP_SGROUPATOMS           = 0x0008;
    public static final int RMCLEANUP_FROMSGROUPS           = 0x0010;
    @Deprecated
    public static final int RM_KEEP_LEAVINGGROUPS              = 0x0080;

    protected static final int RMSG_DEFAULT = 0;
    protected static final int RMSG_KEEP_CHILDREN = 1;
    protected static final int RMSG_KEEP_PARENT = 2;
    protected static final int RMSG_KEEP_MULTICENTER = 4;
    public static final int RECURSIVE_UNGROUP = 1;
    public static final int DEFAULT_UNGROUP = 0;


    Molecule(ChemicalGraph p) {
        super(p);
    }


    /**
     * Molecule with approximately na vertices and nb edges allocated.
     * If p is non-null and has an input format, this is also used.
     *
     * @see MoleculeGraph(MoleculeGraph p, int na, int nb)
     */
    public Molecule(Molecule p, int na, int nb) {
        super(p, na, nb);
        if (p != null) {
            String informat = p.getInputFormat();
            if (informat != null) {
                inputFormat = informat;
            }
        }
    }


    /**
     * Molecule with one atom.
     * If p is non-null and has an input format, this is also used.
     */
    public Molecule(Molecule p, MolAtom a) {
        this(p, 1, 0);
        add(a);
    }


    /**
     * Molecule with one bond.
     * If p is non-null and has an input format, this is also used.
     */
    public Molecule(Molecule p, MolBond b) {
        this(p, 0, 1);
        add(b);
    }


    /**
     * The empty Molecule.
     */
    public Molecule() {

        this(null, 32, 32);  /*
				Allocate for about 32 atoms and 32 bonds.
				*/
    }


    /**
     * Sets the stereo dimension.
     * Also sets the stereo dimension in all sgroups.
     *
     * @see Sgroup
     */
    @Override
    public void setDim(int d) {
        // With sgroups present, the dimension is set through the union structure so that atoms
        // inside contracted sgroups are included too.
        if (getSgroupCount() > 0) {
            MoleculeGraph u = getGraphUnionAsSelection();
            u.setDim(d);
            for (Sgroup sg : sgroupVector) {
                // The low two bits of the flags hold the dimension, so they are replaced with the
                // low two bits of d and all other bits are kept.
                sg.sgroupGraph.setFlags(sg.sgroupGraph.getFlags() & ~3 | d & 3);
            }
        }
        else {
            super.setDim(d);
        }
        setFlags(getFlags() & ~3 | d & 3);
		resetGrinvInParents();
    }
    

    /**
     * Empties this molecule and resets the start position.
     */
    @Override
    public void clear() {
        super.clear();
        fileStartPosition = 0L;
    }


    /**
     * Sets the input format and clears the molecule for import,
     * removing sgroups, name and comment info.
     *
     * @param inpf the input format returned by <code>getInputFormat()</code>
     */
    @Override
    public void clearForImport(String inpf) {
        setInputFormat(inpf);
        super.clearForImport(inpf);
        fileEndPosition = 0L;
        // Setting the sgroup list to null drops the sgroups without notifying them; this is meant
        // for a molecule that is about to be filled again by an import.
        sgroupVector = null;
        moleculeName = "";
        moleculeComment = "";
        if (unifiedStructure != null) {
            unifiedStructure.removeAll();
        }
    }


    /**
     * Returns the start position of this molecule if it was read from
     * a file.
     */
    public long getStartPosition() {
        return fileStartPosition;
    }


    /**
     * Stores the start position of this molecule if it was read from
     * a file.
     */
    public void setStartPosition(long off) {
        fileStartPosition = off;
    }


    /**
     * Returns the end position of this molecule if it was read from
     * a file.
     */
    public long getEndPosition() {
        return fileEndPosition;
    }


    /**
     * Stores the end position of this molecule if it was read from
     * a file.
     */
    public void setEndPosition(long off) {
        fileEndPosition = off;
    }


    /**
     * Returns the name of this molecule.
     * Returns an empty string instead of a null String.
     */
    @Override
    public String getName() {
        return moleculeName;
    }


    /**
     * Stores the name of this molecule.
     * Stores empty string for null String s argument.
     */
    public void setName(String s) {
        moleculeName = s != null ? s : "";
    }


    /**
     * Returns the comment of this molecule.
     * Returns an empty string instead of a null String.
     */
    public String getComment() {
        return moleculeComment;
    }


    /**
     * Stores the comment of this molecule.
     * Stores empty string for null String s argument.
     */
    public void setComment(String s) {
        moleculeComment = s != null ? s : "";
    }


    /**
     * Returns the assigned compound ID, or null.
     */
    public String getId() {
        return id;
    }


    /**
     * Sets the compound ID string.
     */
    public void setId(String id) {
        this.id = id;
    }


    /**
     * Checks if this compound has the given ID. Case-insensitive comparison.
     * @return <code>true</code> if this compound has the given ID
     * or <code>false</code> if it has a different ID or none at all.
     */
    public boolean hasId(String id) {
        return this.id != null && this.id.equalsIgnoreCase(id);
    }


    /**
     * Gets the input format of the text this molecule came from.
     */
    public final String getInputFormat() {
        return inputFormat;
    }


    /**
     * Sets the input format info of this molecule.
     */
    public void setInputFormat(String s) {
        inputFormat = s;
    }


    /**
     * Removes all property key-value pairs from this molecule.
     */
    public void clearProperties() {
        properties().clear();
    }


    /** Returns the number of property key-value pairs in this molecule. */
    public int getPropertyCount() {
        return properties().size();
    }
    
    
    /**
     * Gets the enumeration of property keys.
     * @deprecated Use properties().getKeyEnumeration()
     */
    @Deprecated
    public Enumeration<?> getPropertyKeys() {
        return properties().getKeyEnumeration();
    }
    
    
    /**
     * Gets the property key at the given (zero-based) index.
     */
    public String getPropertyKey(int i) {
        return properties().getKey(i);
    }


    /**
     * Returns a string representation of the given property value.
     */
    @Deprecated
    public String getProperty(String key) {
        MPropHandlerIface PIface = null;
        try {
            PIface = (MPropHandlerIface)MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");

        }
        catch (SecurityException sex) {
            throw sex;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (PIface != null) {
            return PIface.convertToString(properties(), key);
        }

        return "";
    }


    /**
     * Returns the object behind this property
     *
     */
    public Object getPropertyObject(String key) {
        return properties().getObject(key);
    }


    /**
     * Stores a text value associated with this property string key.
     */
    public void setProperty(String key, String value) {
        properties().setString(key, value);
    }


    /**
     * Stores a value or null associated with this string key.
     */
    public void setPropertyObject(String key, Object value) {
        properties().setObject(key, value);
    }

    /**
     * Converts a name (symbol) of a residue type to its numeric id.
     */
    public static int residueTypeOf(String name) {
        return MolAtom.residueTypeOf(name);
    }

    /**
     * Converts residue type id to its name (symbol).
     */
    public static String residueSymbolOf(int id) {
        return MolAtom.residueSymbolOf(id);
    }

    /**
     * Replaces an atom.
     * If the original atom is part of an sgroup, it is replaced
     * with the new one in the sgroups containing it as well.
     * Multicenter atoms cannot be replaced.
     *
     * @see Sgroup
     * @see SgroupAtom
     */
    @Override
    protected void setAtom0(int i, MolAtom newAtom) {
        MolAtom origAtom = getAtom(i);
        if (origAtom instanceof SgroupAtom) {
            SuperatomSgroup sasg = ((SgroupAtom) origAtom).getSgroup();
            SuperatomSgroupUtil.removeLeavingGroupsFromMolecule(this, sasg);
            // Removing the leaving groups can shift atom indices, so the position of the original
            // atom is looked up again before it is replaced.
            i = indexOf(origAtom);
        }
        else if (origAtom != null && origAtom.getAtno() == 137){
            throw new IllegalArgumentException("Multicenter atoms can't be modified by setAtom().");
        }
        super.setAtom0(i, newAtom);
        if (newAtom instanceof SgroupAtom) {
            SgroupAtom sgatom = (SgroupAtom)newAtom;
            SuperatomSgroup sg = sgatom.getSgroup();
            if (indexOf(sg) < 0) {
                boolean consistent = sg.getSuperAtom() == sgatom;
                addSgroup(sg, consistent);
            }
        }
        if (origAtom != null && sgroupVector != null) {
            int sgroupIndexOfNewAtom = -1;
            int sgroupIndexOfOrigAtom = -1;
            // Sgroups are scanned from the end so the superatom indices recorded here stay valid
            // until the removals below, which run only after the loop.
            for (int j = sgroupVector.size() - 1; j >= 0; j--) {
                Sgroup sg = sgroupVector.get(j);
                /* This need to be determined before we call setAtom
                   on the sgroups, in order to delete the
                   appropriate sgroup last */
                if (sg instanceof SuperatomSgroup) {
                    SuperatomSgroup supsg = (SuperatomSgroup) sg;
                    SgroupAtom sa = supsg.getSuperAtom();
                    if (sa == newAtom) {
                        sgroupIndexOfNewAtom = j;
                    } else if (sa == origAtom) {
                        sgroupIndexOfOrigAtom = j;
                    }
                }
                if (sg.contains(origAtom)) {
                    int index = sg.indexOf(origAtom);
                    sg.setAtom(index, newAtom);
                    if (newAtom instanceof SgroupAtom) {
                        sg.addChildSgroup(((SgroupAtom)newAtom).getSgroup());
                    }
                }
            }
            // When the new atom's own sgroup is already listed, it takes over the slot of the
            // replaced superatom's sgroup and its old entry is dropped, so each sgroup stays
            // listed once.
            if (sgroupIndexOfOrigAtom >= 0) {
                if (newAtom instanceof SgroupAtom) {
                    setSgroupAt(((SgroupAtom)newAtom).getSgroup(), sgroupIndexOfOrigAtom);
                    removeSgroupAt(sgroupIndexOfNewAtom, RMSG_DEFAULT);
                } else {
                    removeSgroupAt(sgroupIndexOfOrigAtom, RMSG_DEFAULT);
                }
            }
        }
    }

    /**
     * Removes the atom with the given cleanup flags
     * after looking up the index of this atom on the molecule.
     * Does nothing if the atom is not in the molecule.
     */
    @Override
    public void removeAtom(MolAtom a, int cleanupFlags) {
        int i = indexOf(a);
        if (i < 0) {
            return;
        }
        if (a instanceof LeavingGroupAtom) {
            removeLeavingAtom((LeavingGroupAtom) a, cleanupFlags);
        } else {
            removeAtom0(getAtom(i), cleanupFlags);
        }
    }

    /**
     * Removes the atom at the index and its connected bonds and cleans up the
     * Sgroups and its connected atoms based on the parameters.
     *
     * Removes if the index is from 0 to atomCount - 1. If the index is not valid,
     * does nothing.
     * If the atom is a LeavingGroupAtom, it removes the leaving group.
     * If the atom is an SGroupAtom, it removes the atom and cleans up its Sgroup.
     * If the atom is a regular MolAtom, then it removes it and its bonds and
     * cleans up it's Sgroup and Bonds according to the cleanupFlags.
     *
     * @param index index of the atom
     * @param cleanupFlags cleanup flags
     *
     * @see Molecule#removeAtom(MolAtom atomToRemove, int cleanupFlags)
     */
    @Override
    public void removeAtom(int index, int cleanupFlags) {
        if (index < 0 || index >= atomCount) {
            return;
        }
        if (getAtom(index) instanceof LeavingGroupAtom) {
            removeLeavingAtom((LeavingGroupAtom) getAtom(index), cleanupFlags);
        } else {
            removeAtom0(getAtom(index), cleanupFlags);
        }
    }

    /**
     * Removes the leaving atom.
     * If it is connected to a SuperAtomSgroup of this molecule, it removes the
     * LeavingGroup at that particular crossing bond point.
     * Otherwise it applies the regular remove algorithm.
     *
     * @param leavingAtom LeavingGroupAtom to remove.
     * @param cleanupFlags flag to clean up atoms and bonds.
     */
    @Deprecated
    void removeLeavingAtom(LeavingGroupAtom leavingAtom, int cleanupFlags) {
        SuperatomSgroup sasg = SuperatomSgroupUtil.getConnectedSgroup(leavingAtom);
        if (sasg != null && sasg.getParentMolecule() == this) {
            int order = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sasg, leavingAtom.getBond(0)).getOrder();
            sasg.removeLeavingGroup(order);
        } else {
            removeAtom0(leavingAtom, cleanupFlags);
        }
    }

    /**
     * If the parameter is an SgroupAtom, removes it using the Sgroup aware removal.
     * Otherwise it finds the index of the atom and applies the normal remove.
     *
     * @param a Atom to remove.
     * @param cleanupFlags flags to clean up no longer needed sgroups and bonds.
     */
    void removeAtom0(MolAtom a, int cleanupFlags) {
        if (a instanceof SgroupAtom) {
            this.remove((SgroupAtom) a, cleanupFlags);
        } else {
            removeAtom00(indexOf(a), cleanupFlags);
        }
    }

    private void removeAtom00(int i, int cleanupFlags) {
        MolAtom a = getAtom(i);
        int atomIndex = i;
        if (getSgroupCount() > 0) {
            if ((cleanupFlags & RMCLEANUP_FROMSGROUPS) != 0) {
                removeAtomFromSgroups(a);
                // Removing the atom from its sgroups can remove leaving group atoms and shift the
                // indices, so the index is looked up again.
                atomIndex = indexOf(a);
            }
            // An empty sgroup list is turned back into null, so code that tests for null sees a
            // molecule without sgroups.
            if (sgroupVector.isEmpty()) {
                sgroupVector = null;
            }
        }
        super.removeAtom(atomIndex, cleanupFlags);
    }

    /**
     * Removes the atom from its Sgroups and removes the Sgroups
     * that became empty.
     * @param a MolAtom to remove
     */
    private void removeAtomFromSgroups(MolAtom a) {
        Sgroup sg;
        int k = 1;
        int c, j;
        // The step k is set to the number of sgroups removed in the last pass, because removing
        // one sgroup can also remove its children and shift the indices below j.
        for (j = getSgroupCount() - 1; j >= 0; j -= k) {
            sg = getSgroup(j);
            k = 1;
            if (sg.contains(a)) {
                sg.removeAtom(a);
                if (sg.isEmpty()) {
                    c = getSgroupCount();
                    boolean isToRemove = true;
                    // A multicenter sgroup with no atoms left is kept as long as it still has a
                    // central atom.
                    if (sg instanceof MulticenterSgroup) {
                        isToRemove = ((MulticenterSgroup)sg).getCentralAtom() == null;
                    }
                    if (isToRemove) {
                        removeSgroupAt(j, RMSG_KEEP_MULTICENTER);
                        // If removing sgroup j also removed children at lower indices, stepping
                        // back by that count keeps j on an sgroup not yet visited.
                        k = c - getSgroupCount();
                    }
                }
            }
        }
    }

    /**
     * Finds the bond given and removes it regarding the Sgroups.
     *
     * @param bond Bond to remove
     * @param cleanupFlags cleanup flags
     *
     * @see MoleculeGraph#removeBond(int, int)
     */
    @Override
    protected void removeBond(MolBond bond, int cleanupFlags) {
        int n = bondCount;
        for (int i = 0; i < n; i++) {
            if (theBonds[i] == bond) {
                removeBond0(i, cleanupFlags);
                return;
            }
        }
    }

    @Override
    protected void removeBond(int i, int cleanupFlags) {
        removeBond0(i, cleanupFlags);
    }

    
    private void removeBond0(int i, int cleanupFlags) {
        MolBond b = theBonds[i];
	    // Bit 1 of the cleanup flags turns on the sgroup-aware cleanup of crossing bonds and
	    // leaving groups.
	    if (sgroupVector != null && (cleanupFlags & 1) != 0) {
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            // A bond whose end atoms lie in different superatom sgroups is a crossing bond, and it
            // must be taken off the sgroup on each side before the bond is removed.
            SuperatomSgroup sg = MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom(this, a1);
            if (sg != null && !sg.contains(a2)) {
                SuperatomSgroupUtil.removeCrossingBond(sg, a1, theBonds[i]);
            }
            sg = MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom(this, a2);
            if (sg != null && !sg.contains(a1)) {
                SuperatomSgroupUtil.removeCrossingBond(sg, a2, theBonds[i]);
            }
            if ((cleanupFlags & RMCLEANUP_FROMSGROUPS) != 0) {
                for (int j = getSgroupCount() - 1; j >= 0; j--) {
                    getSgroup(j).removeBond(b);
                }
            }
            if (getDim() != 0 && a1 instanceof SgroupAtom && a2 instanceof SgroupAtom) {
                SgroupAtom sga1 = (SgroupAtom)a1;
                SgroupAtom sga2 = (SgroupAtom)a2;
                if (a1.getParent() != null && a2.getParent() != null) {
                    LeavingAtomUtil.cleanSgAtomLeavingGroup(sga1, sga2);
                    LeavingAtomUtil.cleanSgAtomLeavingGroup(sga2, sga1);
                }
            }
        }
        super.removeBond(i, cleanupFlags);
        // Unless RM_KEEP_LEAVINGGROUPS is set, a leaving group atom left at either end of the
        // removed bond is removed as well.
        if ((cleanupFlags & RM_KEEP_LEAVINGGROUPS) == 0) {
            removeEndLeavingGroup(b);
        }
    }


    /**
     * Checks both end atoms of the removed bond and if one of them is a
     * LeavingGroupAtom still in this molecule, removes it.
     * @param bond Bond which is going to be removed.
     */
    @Deprecated
    private void removeEndLeavingGroup(MolBond bond) {
        MolAtom headAtom1 = bond.getAtom1();
        MolAtom headAtom2 = bond.getAtom2();

        if (headAtom1 instanceof LeavingGroupAtom && indexOf(headAtom1) > -1){
            // Only the first end atom that is a leaving group atom still in this molecule is
            // removed; the second end is checked only when the first one does not qualify.
            MoleculeUtil.removeAtom(this, headAtom1, -161);
        } else if (headAtom2 instanceof LeavingGroupAtom && indexOf(headAtom2) > -1){
            MoleculeUtil.removeAtom(this, headAtom2, -161);
        }
    }

    /**
     * Removes all bonds, also removes crossing bonds on all Sgroups
     * and clears the bonds from the attachment points.
     */
    @Override
    public void removeAllBonds() {
        if (sgroupVector != null) {
            for (int i = 0; i < sgroupVector.size(); ++i) {
                Sgroup sg = sgroupVector.get(i);
                if (sg instanceof SuperatomSgroup) {
                    SuperatomSgroupUtil.removeCrossingBonds((SuperatomSgroup)sg);
                    SuperatomSgroupUtil.clearBondsFromAttachmentPoints((SuperatomSgroup)sg);
                }
                sg.removeBonds();
            }
        }
        super.removeAllBonds();
    }

    /** Removes all atoms, bonds and sgroups of this molecule. */
    @Override
    public void removeAll() {
        sgroupVector = null;
        super.removeAll();
    }


    /**
     * Checks if this molecule has no atoms, bonds or non-empty sgroups.
     */
    @Override
    public boolean isEmpty() {
        if (!super.isEmpty()) {
            return false;
        }
        for (int i = 0; i < getSgroupCount(); i++) {
            if (!getSgroup(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }


    /** Aromatizes with the given method, checking ambiguity.
        @see MoleculeGraph#aromatize
    */
    @Override
    public void aromatize(int method) {
        aromatize(method, true);
    }

    @Override
    public void aromatize(int method, boolean checkAmbiguity) {
        // Contracted sgroups are expanded for the duration of aromatization and contracted again
        // in the finally block, so that the contracted view comes back even if aromatization
        // throws.
        boolean hascg = hasContractedSgroup();
        if (hascg)  {
            setGUIContracted(false);
        }
        try {
            super.aromatize(method, checkAmbiguity);
        }
        finally {
            if (hascg)  {
                setGUIContracted(true);
            }
        }
    }


    @Override
    public boolean dearomatize() {
        // The same expand and contract bracket as in aromatize keeps the contracted state when
        // dearomatization fails.
        boolean r = false;
        boolean hascg = hasContractedSgroup();
        if (hascg)  {
            setGUIContracted(false);
        }
        try {
            r = super.dearomatize();
        }
        finally {
            if (hascg)  {
                setGUIContracted(true);
            }
        }
        return r;
    }    
    
    /**
     * Copies all information of this molecule
     * (including sgroups) to the given molecule.
     *
     * @param g target
     *
     * @see MoleculeGraph
     * @see Molecule#clonelesscopy(MoleculeGraph g)
     * @see MoleculeGraph#clone
     */
    @Override
    public void clonecopy(MoleculeGraph g){
        if (g instanceof Molecule) {
            Molecule m = (Molecule)g;
            // The sgroups are cloned after the atoms and bonds so that the cloned sgroups can
            // point at the atoms of the copy.
            clonecopyWithoutSgroups(m);
            if (sgroupVector != null) {
                clonecopySgroups(null, m, null);
                // The attachment bonds and leaving groups are fixed after all sgroups are cloned,
                // because they refer to atoms and bonds of other sgroups in the copy.
                SuperatomSgroupUtil.fixClonedAttachmentBonds(this, m);
                SuperatomSgroupUtil.fixClonedLeavingGroups(this, m);
            }
        }
        else
            super.clonecopy(g);
    }


    /**
     * Replaces the given self referring property with a molecule property
     * referring to this molecule.
     * @param prop the referring {@link MProp} within this molecule.
     * @return <code>true</code>
     */
	@Override
    protected boolean fixSelfReferringProperty(MProp prop) {
        if (super.fixSelfReferringProperty(prop)) return true;

        MProp newprop = new MMoleculeProp(this);
        propertyContainer.replace(prop, newprop);

        return true;
    }


    /**
     * Cloned child sgroups are put into the slots of the original children, and their own children
     * are handled in a second pass, so each level is in place before the next one.
     */
    private void addChildSgroupClonesRecursively(Sgroup origsg, Sgroup newsg) {
        int n = newsg.getChildSgroupCount();
        Molecule origm = origsg.getParentMolecule();
        for (int i = 0; i < n; i++) {
            Sgroup origchild = origsg.getChildSgroup(i);
            int k= origm.indexOf(origchild);
            Sgroup newchild = newsg.getChildSgroup(i);
            newchild.setParentMolecule(newsg.getParentMolecule());
            // The index k is taken from the original molecule, so this relies on the clone keeping
            // the same sgroup order as the original.
            if (sgroupVector.get(k) != newchild) {
                sgroupVector.set(k, newchild);
            }
        }
        for (int i = 0; i < n; i++) {
            Sgroup origchild = origsg.getChildSgroup(i);
            Sgroup newchild = newsg.getChildSgroup(i);
            addChildSgroupClonesRecursively(origchild, newchild);
        }
    }


    /*
    * Copies Sgroups with atoms belonging to this molecule
    * from the original molecule to the clone.
    */
    final protected void addSgroupClones(Molecule origparentm, Molecule origm,
                                         Molecule newm) {
        int n = origparentm.getSgroupCount();
        if (n == 0) {
            return;
        }
        // The list is padded with nulls or trimmed to the size n of the source parent, so the
        // sgroup with index i in the source ends up at index i here.
        if (sgroupVector == null) {
            sgroupVector = new ArrayList<Sgroup>(n);
            for (int i = 0; i < n; i++) {
                sgroupVector.add(null);
            }
        }
        else if (sgroupVector.size() < n) {
            for (int i = n - sgroupVector.size(); i > 0; i--) {
                sgroupVector.add(null);
            }
        }
        else if (sgroupVector.size() > n) {
            // Extra sgroups are removed from the end, and the central atom of a multicenter sgroup
            // goes with it.
            for (int i = sgroupVector.size() - 1; i >= n; i--) {
                Sgroup sg = sgroupVector.get(i);
                if (sg instanceof MulticenterSgroup) {
                    removeMulticenterAtom((MulticenterSgroup)sg);
                }
                sgroupVector.remove(i);
            }
        }
        for (int i = 0; i < n; i++) {
            Sgroup origsg = origparentm.getSgroup(i);
            int k= origm.indexOf(origsg);
            if (k >= 0) {
                sgroupVector.set(i, newm.getSgroup(k));
            }
        }
    }


    /**
     * Calls
     * <code>MoleculeGraph.clonecopy(iatoms,g)</code>,
     * then copies all S-groups of the cloned atoms.
     * The iatoms[] array can be null for cloning all atoms and bonds.
     * @param iatoms array of atom indexes as in
     * MoleculeGraph.clonecopy(int[] iatoms, MoleculeGraph g)
     *
     * @throws IllegalArgumentException if an expanded Sgroup of a cloned atom
     * has atoms which are not cloned
     * @see MoleculeGraph#clonecopy
     */
    @Override
    public void clonecopy(int[] iatoms, MoleculeGraph g) {
        super.clonecopy(iatoms, g);

        if (g instanceof Molecule)   {
            Molecule m = (Molecule)g;

            // A null iatoms array means every atom is cloned, so all sgroups are cloned too.
            if (iatoms == null) {
                clonecopySgroups(null, m, null);
            } else if (iatoms != null) {
                IntVector sgvec = new IntVector();
                int na = iatoms.length;

                for (int i = 0; i < na; i++) {
                    MolAtom a = theAtoms[iatoms[i]];
                    addSgroupIndices(a, iatoms, na, sgvec);
                }

                // The sgroup indices are sorted so the clone keeps the relative order of the
                // sgroups.
                sgvec.sort();
                clonecopySgroups(sgvec, m, iatoms);
            }
        }
    }
    
    private void addSgroupIndices(MolAtom a, int[] iatoms, int na, IntVector sgvec) {
        Sgroup sg = findSgroupOf(a);
        int k = sg != null ? indexOf(sg) : -1;
        // Walks up from the smallest sgroup of the atom through its parents; an index already
        // collected stops the walk, because its ancestors were collected with it.
        while (k >= 0 && !sgvec.contains(k)) {
            sgvec.add(k);
            // A contracted expandable sgroup can be cloned without all of its atoms, so only
            // expanded or non-expandable sgroups go through the atom check.
            if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
                // contracted Expandables can be cloned any time
            }
            else {
                for (int j = 0; j < sg.getAtomCount(); j++) {
                    MolAtom aa = sg.getAtom(j);
                    // Every atom of an expanded sgroup must be among the cloned atoms; otherwise
                    // the clone would hold an sgroup with atoms that are missing.
                    if (findInArray(theAtoms, iatoms, na, aa) < 0) {
                        throw new IllegalArgumentException(sg.toString() +
                                                               " cannot be cloned without cloning " +
                                                               aa + " also");
                    }
                }
            }

            sg = sg.getParentSgroup();
            k = sg != null ? indexOf(sg) : -1;
        }
    }

    /**
     * Copies all information of this molecule
     * except for sgroups to the given molecule.
     *
     * @param m target
     *
     * @see MoleculeGraph
     * @see Molecule#clonecopy
     * @see MoleculeGraph#clone
     */
    protected void clonecopyWithoutSgroups(Molecule m) {
        super.clonecopy(m);
        m.fileStartPosition = fileStartPosition;
        m.fileEndPosition = fileEndPosition;
        m.moleculeName = moleculeName;
        m.moleculeComment = moleculeComment;
        m.inputFormat = inputFormat;
        // The compound ID is copied whether or not this molecule has sgroups.
        m.id = id;
    }

    /** 
     * Call the super implementation if  <code>graph</code> is not a <code>Molecule</code>, otherwise create MolAtom clones in <code>graph</code>.  
     * @param cnodes should be <code>null</code> or correct atom indices
     * @param graph must be a reference to an already existing MoleculeGraph instance, 
     * which can not be <code>null</code>
     * @return the number of atoms that are created in <code>graph</code>
     * @see MoleculeGraph#cloneAtoms
     */
    @Override
    protected int cloneAtoms(int[] cnodes, MoleculeGraph graph) {
        if (graph instanceof Molecule) {
            int na;
            if (cnodes != null) {
                na = cnodes.length;
                // The atom array is replaced, so the target graph loses any atoms it held before.
                graph.theAtoms = new MolAtom[na];
	            for (int i = 0; i < na; ++i) {
		            MolAtom atom = theAtoms[cnodes[i]];                    
                    // With a selection of indices, addAtom0 assigns the new indices 0 to na-1 in
                    // the order of cnodes.
                    graph.addAtom0(atom.clone());
	            }
            } else {
	            na = atomCount;
	            graph.theAtoms = new MolAtom[na];
	            // When all atoms are cloned, they are put straight into the array with their
	            // parent and index set, so addAtom0 and its sgroup handling are skipped.
	            graph.atomCount = na;
	            for (int i=0; i<na; i++)   {
		            MolAtom atom = theAtoms[i];
                    MolAtom cloned = atom.clone();
		            graph.theAtoms[i] = cloned;
		            cloned.parentGraph = graph;
		            cloned.index = i;
	            }
            }
            return na;
        } else {
            return super.cloneAtoms(cnodes, graph);
        }
        
    }

    private void clonecopySgroups(IntVector sgvec, Molecule m, int[] atomIndexMap) {
        if (sgroupVector != null) {
            // sgvec holds the indices of the sgroups to clone; when it is null, every sgroup is
            // cloned.
            final int n = sgvec != null ? sgvec.size() : sgroupVector.size();
            if (m.sgroupVector == null) {
                m.sgroupVector = new ArrayList<Sgroup>(n);
            } else    {
                m.sgroupVector.clear();
            }
            for (int i = 0; i < n; i++) {
                // The target list is filled with nulls first so that each clone can be set at its
                // own index; child sgroups are not copied here and their slots are filled during
                // the recursive step.
                m.sgroupVector.add(null);
            }
            if (sgvec != null) {
                for (int i = 0; i < n; i++) {
                    addSgroupClone(i, sgvec.get(i), m, atomIndexMap);
                }
            } else   {
                 for (int i = 0; i < n; i++) {
                     addSgroupClone(i, i, m, atomIndexMap);
                 }
            }
            // Slots that no clone filled are removed at the end, so the target list has no null
            // entries.
            m.sgroupVector.removeIf(Objects::isNull);
        }
    }


    private void addSgroupClone(int i, int origi, Molecule m, int[] atomIndexMap) {
        Sgroup sg = sgroupVector.get(origi);
        if (sg.getParentMolecule() != this) {
            throw new RuntimeException("" + this
                    + " is not a parent of child S-group: " + sg
                    + ".parentMolecule=" + sg.getParentMolecule());
        }
        // Only root sgroups are cloned directly; their children are cloned with them and placed by
        // addChildSgroupClonesRecursively.
        if (sg.getParentSgroup() == null) {
            Sgroup newsg;
            if (sg instanceof SuperatomSgroup)   {
                SuperatomSgroup sasg = (SuperatomSgroup)sg;
                // In a full copy, a contracted superatom sgroup already exists in the target
                // through its cloned superatom, so that instance is reused instead of making a
                // second one.
                if (sasg.isContracted() && atomIndexMap == null) {
                    newsg = ((SgroupAtom)m.getAtom(indexOf(sasg.getSuperAtom()))).getSgroup();
                    newsg.setParentMolecule(m);
                } else   {
                    newsg = sg.cloneSgroup(m, null, atomIndexMap);
                }
                SuperatomSgroupUtil.cloneLGRP((SuperatomSgroup)sg, (SuperatomSgroup)newsg);
            } else    {
                newsg = sg.cloneSgroup(m, null, atomIndexMap);
            }
            m.sgroupVector.set(i, newsg);
            m.addChildSgroupClonesRecursively(sg, newsg);
        } 
    }


    /**
     * Copies individual atom et al. properties and the sgroups to
     * the given molecule.
     *
     * @see MoleculeGraph#clone
     * @see MoleculeGraph#clonelesscopy
     * @see #clonecopy
     *
     * @deprecated
     */
    @Override
    @Deprecated
    public void clonelesscopy(MoleculeGraph g) {
        super.clonelesscopy(g);
        if (g instanceof Molecule) {
            Molecule m = (Molecule)g;
            m.fileStartPosition = fileStartPosition;
            m.fileEndPosition = fileEndPosition;
            m.moleculeName = moleculeName;
            m.moleculeComment = moleculeComment;
            m.inputFormat = inputFormat;
            if (m.getAtomCount() != 0) {
                clonecopySgroups(null, m, null);
            }
        }
    }


	/**
	 * Calls <code>getDocument()</code>. If the document is found it
	 * calls <code>MDocument.cloneMainMolecule</code> for a main molecule,
     * otherwise the clone gets a new document.
     * Uses <code>clone()</code> if there is no document.
	 */
    public Molecule cloneMoleculeWithDocument() {
        MDocument doc = getDocument();
        if (doc == null) {
            return clone();
        } else {
            Molecule clonedMol;
            // A molecule with no parent graph is the main molecule of the document, so the
            // document clones it. For any other molecule the clone gets a new document and its set
            // sequences are reset to 0.
            if (parentGraph == null) {
		clonedMol = doc.cloneMainMolecule();
            } else {
                clonedMol = clone();
                new MDocument(clonedMol);
                for (MolAtom atom : clonedMol.atoms()) {
                    atom.setSetSeq(0);
                }
                for (MolBond bond : clonedMol.bonds()) {
                    bond.setSetSeq(0);
                }
            }
            return clonedMol;
        }

    }
    
    /**
     * @deprecated Use <code>clone()</code> instead.
     */
    @Deprecated
    public Molecule cloneMolecule() {
        Object clone = clone();
        return (Molecule) clone;
    }

    
    /**
     * Generates a detailed copy of this molecule
     * including all atoms, bonds and Sgroups.
     *
     * @see MoleculeGraph#clone
     * @see #clonecopy
     */
    @Override
    public Molecule clone() {
        Molecule m = new Molecule(null, atomCount, bondCount);
        clonecopy(m);
        return m;
    }

    /** 
     * @deprecated
     */
    @Deprecated
    public final String toFormat(String format) {
        try {
            return exportToFormat(format);
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * @deprecated
     * @see beldetia.formats.StructureExporter
     */
    @Deprecated
    public final String exportToFormat(String format) throws IOException {
        StructureExporterIface se;

        se = (StructureExporterIface)MarvinModule.
                    load("beldetia.formats.StructureExporterUtil");
        return se.exportToFormat(this, format);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public final byte[] toBinFormat(String format) {
        try {
            return exportToBinFormat(format);
        }
        catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
    }


    /**
     * Exports this molecule to the given binary format.
     *
     * @see beldetia.formats.StructureExporter
     *
     * @deprecated
     */
    @Deprecated
    public final byte[] exportToBinFormat(String format) throws IOException {
        StructureExporterIface se;

        se = (StructureExporterIface)MarvinModule.
                    load("beldetia.formats.StructureExporterUtil");
        return se.exportToBinFormat(this, format);
    }


    /**
     * @deprecated
     */
    @Deprecated
    public Object toObject(String format) {
        try {
            return exportToObject(format);
        }
        catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
    }


    /**
     * Exports this molecule to an object of the given format.
     *
     * @see beldetia.formats.StructureExporter
     *
     * @deprecated
     */
    @Deprecated
    public Object exportToObject(String format) throws IOException {
        StructureExporterIface se;

        se = (StructureExporterIface)MarvinModule.
                    load("beldetia.formats.StructureExporterUtil");
        return se.exportToObject(this, format);
    }


    /**
     * Returns an atom with the given atomic number at position i,
     * reusing the existing atom object if possible.
     * If i is not less than the atom count, a new atom is added.
     *
     * @see #endReuse
     */
    public MolAtom reuseAtom(int z, int i) {
        MolAtom[] v = theAtoms;

        // An existing slot is reused: a plain MolAtom is cleared and kept, value 135 always
        // creates a new SgroupAtom, and any other subclass is replaced by a plain MolAtom.
        if (atomCount > i) {
            MolAtom a;
            a = v[i];
            if (z == 135) {
                v[i] = a = new SgroupAtom(null);
            } else if (a.getClass() == MolAtom.class)  {
                a.parentGraph = this;
                a.index = i;
                a.clear(z);
            } else   {
                v[i] = a = new MolAtom(z);
            }
            return a;
        } else {
            MolAtom atom;
            if (z == 135) {
                atom = new SgroupAtom(null);
            } else   {
                atom = new MolAtom(z);
            }
            addAtom0(atom);
            return atom;
        }
    }


    /**
     * Finishes reusing: sets the atom count to ifrom.
     *
     * @see #reuseAtom
     */
    public void endReuse(int ifrom) {
        // Atoms from index ifrom onward are dropped by cutting the count, and the connection table
        // is reset to match.
        atomCount = ifrom;
        resetCtab();
    }


    /**
     * Creates a new empty Molecule similar to this one.
     *
     * @see MoleculeGraph#newInstance
     * @see #clone
     */
    @Override
    public MoleculeGraph newInstance() {
        Molecule m = new Molecule();
        makeItSimilar(m);
        return m;
    }

    
    /**
     * Creates a new empty SelectionMolecule object.
     * @see #newInstance()
     */
    public SelectionMolecule newSelectionMolecule() {
        return new SelectionMolecule();
    }


    /**
     * Copies the input format of this Molecule to the given graph.
     */
    @Override
    protected void makeItSimilar(MoleculeGraph g) {
        super.makeItSimilar(g);
        if (g instanceof Molecule) {
            Molecule m = (Molecule)g;
            m.inputFormat = inputFormat;
        }
    }


    /**
     * If the document is not a simple molecule, this molecule
     * is returned; otherwise the most simplified molecule version
     * is returned.
     */
    public final Molecule getSimplifiedMolecule() {
        MDocument doc = getDocument();
        if (doc == null || doc.isSimpleMolecule()) {
            return getMostSimplifiedMolecule();
        } else {
            return this;
        }
    }


    protected Molecule getMostSimplifiedMolecule() {
	    return this;
    }


    public boolean isReaction() {
	    return false;
    }


    /**
     * Checks whether this molecule can be a reaction component.
     */
    public boolean canBeReactionComponent() {
	    return true;
    }


    /**
     * Determines if the union structure is an sgroup itself:
     * it is a single SgroupAtom or has the same atom count as one
     * of the sgroups.
     *
     * @deprecated
     */
    @Deprecated
    public boolean isSgroup() {
        boolean isSgroup = false;
        MoleculeGraph umol = getGraphUnion();
        // A union holding one SgroupAtom counts as an sgroup; otherwise the union counts as one if
        // some sgroup has the same number of atoms as the union.
        if (umol.atomCount != 1 || !(umol.getAtom(0) instanceof SgroupAtom)) {
            for (Sgroup sg : getSgroupArray()) {
                if (sg.getAtomCount() == umol.getAtomCount()) {
                    isSgroup = true;
                    break;
                }
            }
        }
        else {
            isSgroup = true;
        }
        return isSgroup;
    }
    

	/**
	 * Gets the ligand atoms attached to the only sgroup.
	 * Returns <code>null</code> if there is not exactly one sgroup or an atom
	 * outside the sgroups is not a single ligand of an sgroup atom.
	 */
	public MolAtom[] getSgroupLigands() {
        if (getSgroupCount() == 1) {
            MoleculeGraph umol = getGraphUnion();
            ArrayList<MolAtom> v = new ArrayList<MolAtom>();
            Sgroup sg;
            MolAtom aa;
            for (int i = 0; i < umol.getAtomCount(); i++) {
                MolAtom a = umol.getAtom(i);
                sg = findSgroupOf(a);
                if (sg == null) {
                    // An atom outside every sgroup qualifies only if it has exactly one bond and
                    // its neighbour lies in an sgroup; any other such atom makes the result null.
                    if (a.getBondCount() != 1) {
                        return null;
                    }
                    aa = a.getLigand(0);
                    if (findSgroupOf(aa) == null) {
                        return null;
                    }
                    v.add(a);
                }
            }
            MolAtom[] ligands = new MolAtom[v.size()];
            v.toArray(ligands);
            return ligands;
        }

        return null;
    }

    public final Sgroup findExpandableSgroup() {
        Sgroup sg;
        if (sgroupVector != null) {
            // The scan runs from the last sgroup, so the last matching sgroup in the list is
            // returned.
            for (int i = sgroupVector.size() - 1; i >= 0; i--) {
                sg = sgroupVector.get(i);
                if (sg instanceof Expandable &&
                        !((Expandable)sg).isExpanded()) {
                    return sg;
                }
            }
        }

        return null;
    }

    public final Sgroup findContractableSgroup() {
        Sgroup sg;
        if (sgroupVector != null) {
            for (int i = sgroupVector.size() - 1; i >= 0; i--) {
                sg = sgroupVector.get(i);
                if (sg instanceof Expandable &&
                        ((Expandable)sg).isExpanded()) {
                    return sg;
                }
            }
        }

        return null;
    }


    /*
     * Create an array of sgroups.
     */
    public final Sgroup[] getSgroupArray() {
        if (sgroupVector == null) {
            return new Sgroup[0];
        } else {
            Sgroup[] arr = new Sgroup[sgroupVector.size()];
            sgroupVector.toArray(arr);
            return arr;
        }
    }


    /**
     * Gets the number of Sgroups.
     */
    public final int getSgroupCount() {
        return sgroupVector == null ? 0 : sgroupVector.size();
    }


    /**
     * Returns the number of expandable/contractable Sgroups.
     */
    public final int countExpandableContractableSgroups() {
        int count = 0;
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg instanceof Expandable) {
                count++;
            }                    
        }
        return count;
    }



    /**
     * Returns the number of ordered component sgroups.
     */
    public final int countOrderedComponentSgroups() {
        int count = 0;
        if (sgroupVector != null) {
            int n = getSgroupCount();
            for (int i = 0; i < n; i++) {
                if (getSgroup(i).isOrderedComponentSgroup()) {
                    count++;
                }
            }
        }
        return count;
    }


    /**
     * Gets the i-th Sgroup.
     */
    public final Sgroup getSgroup(int i) {
        // Throws a NullPointerException when the molecule has no sgroups, because the list is null
        // then.
        return sgroupVector.get(i);
    }


    /**
     * Gets the Sgroups as a sorted array.
     *
     * @see Sgroup
     */
    public final Sgroup[] getSortedSgroups() {
        if (sgroupVector == null) {
            return new Sgroup[0];
        }

        Sgroup[] sgroups = new Sgroup[sgroupVector.size()];
        sgroupVector.toArray(sgroups);
        Sgroup.sort(sgroups, 1);

        return sgroups;
    }

    /**
     * Collects all sgroups without parent and returns them in an array.
     * @return <code>Sgroup[]</code>
     */
    public final Sgroup[] getRootSgroups() {
        if (sgroupVector == null) {
            return new Sgroup[0];
        }

        // The array is sized for the worst case and then trimmed to the number of roots. For
        // example, 5 sgroups with 2 roots give an array of length 2.
        Sgroup [] roots = new Sgroup[sgroupVector.size()];
        Sgroup sg;
        int nRoots = 0;
        for (int i = 0; i < sgroupVector.size(); i++) {
            sg = sgroupVector.get(i);
            if (sg.getParentSgroup() == null) {
                roots[nRoots++] = sg;
            }
        }

        Sgroup[] toReturn = new Sgroup[nRoots];
        System.arraycopy(roots, 0, toReturn, 0, nRoots);

        return toReturn;
    }


    /*
     * Sorts the crossing bonds of the superatom sgroups.
     */
    @Deprecated
    public void sortSgroupXBonds() {
        Sgroup sg;
        for (int j = 0; j < getSgroupCount(); j++) {
            sg = getSgroup(j);
            if (sg.getType() == 0) {
                ((SuperatomSgroup)sg).sortXBonds();
            }
        }
    }


    /**
     * Gets the index of the Sgroup.
     *
     * @return -1 if the specified Sgroup is not on the molecule.
     *
     * @see Sgroup
     */
    public final int indexOf(Sgroup key) {
        return sgroupVector != null ? sgroupVector.indexOf(key) : -1;
    }


    /**
     * Gets the smallest Sgroup of the atom,
     * or <code>null</code> otherwise.
     *
     * @param a atom for which the Sgroups are searched
     * @return The smallest Sgroup of the atom,
     * or <code>null</code> otherwise.
     *
     * @see Sgroup
     * @see Sgroup#findSmallestSgroupOf
     * @see Molecule#findSmallestSgroupContaining
     * @see Molecule#findAllSgroupContaining
     */
    public final Sgroup findSgroupOf(MolAtom a) {
        Sgroup sg;

        for (int i = getSgroupCount() - 1; i >= 0; i--) {
            sg = getSgroup(i);
            sg = sg.findSmallestSgroupOf(a);
            if (sg != null) {
                return sg;
            }
        }

        return null;
    }


    /**
     * Gets the largest Sgroup containing the atom
     * or <code>null</code> otherwise.
     *
     * @param a atom for which the Sgroups are searched
     * @return The largest Sgroup containing the atom,
     * or <code>null</code> otherwise.
     */
    public final Sgroup findSgroupContaining(MolAtom a) {
        Sgroup sg;
        Sgroup psg;
        for (int i = getSgroupCount() - 1; i >= 0; i--) {
            sg = getSgroup(i);
            if (sg.contains(a)) {
                // Climbs through the parents while each one still contains the atom, so the
                // outermost sgroup containing it is returned.
                for (psg = sg.getParentSgroup(); psg != null && psg.contains(a); psg = psg.getParentSgroup()) {
                    sg = psg;
                }
                return sg;
            }
        }

        return null;
    }


    /**
     * Gets the smallest Sgroup containing the atom
     * or <code>null</code> otherwise.
     *
     * @param a atom for which the Sgroups are searched
     * @return The smallest Sgroup containing the atom,
     * or <code>null</code> otherwise.
     *
     * @see Sgroup#findSmallestSgroupContaining
     * @see Molecule#findSgroupOf
     * @see Molecule#findAllSgroupContaining
     */
    public final Sgroup findSmallestSgroupContaining(MolAtom a) {
        Sgroup sg;
        for (int i = getSgroupCount() - 1; i >= 0; i--) {
            sg = getSgroup(i);
            sg = sg.findSmallestSgroupContaining(a);
            if (sg != null) {
                return sg;
            }
        }

        return null;
    }


    /**
     * Gets all the smallest sgroups containing the atom.
     * 
     * @param a atom for which the Sgroups are searched
     * @return Returns an array of sgroups, where each entry contains
     * a smallest sgroup containing a.
     */
    public Sgroup[] findAllSgroupContaining(MolAtom a) {
        HashSet<Sgroup> set = new HashSet<>();

        for (int i = getSgroupCount() - 1; i >= 0 ; i--) {
            Sgroup sg = getSgroup(i);
            sg = sg.findSmallestSgroupContaining(a);
            if (sg != null) {
                set.add(sg);
            }
        }
        Sgroup[] sg = new Sgroup[set.size()];
        set.toArray(sg);
        return sg;
    }
    
    /**
     * Testing if the molecule contains the atom is not enough for SGroup atoms.
     * @return True if the molecule contains the atom directly or indirectly.
     */
    @Override
    public boolean contains(MolAtom atom) {
        boolean contains = super.contains(atom);
        if (!contains) {
            contains = isParentOf(atom);
        }
        return contains;
    }
    
    /**
     * Determines if the molecule is a direct or indirect parent of the atom
     * (through a contracted superatom sgroup).
     * @param atom
     * @return True if the molecule is a parent of the atom.
     */
    private boolean isParentOf(MolAtom atom) {
        boolean hasParent = indexOf(atom)>-1;
        if (!hasParent) {
            for (int i=0; i<getSgroupCount() && !hasParent; ++i) {
                SgroupAtom superAtom;
                // An SgroupAtom is not searched for in its own sgroup; atoms of the other
                // contracted superatom sgroups are searched, because they are not in the atom list
                // of this molecule.
                if ( !(atom instanceof SgroupAtom) || (superAtom = (SgroupAtom)atom).getSgroup() != getSgroup(i)) {
                    Sgroup sg = getSgroup(i);
                    if (sg.getType() == 0 && ((SuperatomSgroup)sg).isContracted()) {
                        hasParent = getSgroup(i).hasAtom(atom);
                    }
                }
            }
        }
        return hasParent;
    }
    /**
     * Adds the atom to the given sgroup or removes it from it,
     * and updates the attach parent sgroup of the atom.
     * @param a MolAtom to set parent
     * @param sg Sgroup to set as parent
     * @param set True to add atom to the Sgroup, false to remove it
     */
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean set) {
        if (!isParentOf(a)) {
            throw new IllegalArgumentException("Molecule does not contain atom "+a);
        }
        if(set ) {
            addSgroup(sg, true);
            sg.add(a);
        } else {
            sg.removeAtom(a);
        }
        int atc = a.getAttachFromExtraAtomProp();
        if (atc != 0){
            Sgroup attachParentSgroup = a.getAttachParentSgroup();
            if (set && attachParentSgroup == null){
                attachParentSgroup = sg;
                while (attachParentSgroup != null) {
                    // The attach parent is the nearest sgroup going up that is not of type 10.
                    if (attachParentSgroup.getType() != 10) {
                        break;
                    } else {
                        attachParentSgroup = attachParentSgroup.getParentSgroup();
                    }            
                } 
            }
            a.setAttachParentSgroup(attachParentSgroup);
        }
    }


    /*
     * Removes the Sgroup.
     */
    private void removeSgroup(Sgroup sg) {
        if (sg == null)
            return;
        int j= sgroupVector.indexOf(sg);
        if (j >= 0)   {
            removeSgroupAt(j, RMSG_DEFAULT);
            if (sgroupVector.size() == 0)   {
                sgroupVector = null;
            }
        }
    }


    /**
     * Adds the Sgroups of the current Molecule which contain
     * atoms of the specified Molecule to the specified Molecule.
     */
    protected final void reparentSgroups(Molecule p) {
        MolAtom a;
        Sgroup sg;

        for (int i = 0; i < p.getAtomCount(); i++)   {
            a = p.getAtom(i);
            sg = findSgroupOf(a);
            if (sg != null) {
                p.addSgroup(sg, true);
            }
        }
    }

    @Override
    @Deprecated
    public void mergeAtoms(MolAtom that, MolAtom node) {
        if (that == node) return;
        MolAtom a = node;
        Sgroup nsg = null;
        int sgIndex = -1;
        
        // The atoms are replaced in every sgroup before the merge in the superclass, so no sgroup
        // is left holding node after it is gone.
        Sgroup[] sgs = findAllSgroupContaining(a);
        for (int j = 0; j < sgs.length; ++j) {
            Sgroup sg= sgs[j];
            if (that instanceof SgroupAtom) {
                sg.addChildSgroup(((SgroupAtom)that).getSgroup());
            }
            sg.replaceAtom(a, that);
        }
        if (a instanceof SgroupAtom) {
            nsg = ((SgroupAtom)a).getSgroup();
            sgIndex = indexOf(nsg);
            if (sgIndex >= 0) {
                removeSgroupAt(sgIndex, RMSG_DEFAULT);
            }
        }
        super.mergeAtoms(that, node);
    }


    /**
     * Registers the position of the MolAtom in the molecular graph representation
     * and connects it to the object tree.
     * A <code>LeavingGroupAtom</code> already in this molecule is not added again.
     */
    @Override
    protected void addAtom0(MolAtom node) {
        addAtom0(node, true);
    }
    @Override
    void addAtom0(MolAtom node, boolean load) {
        
        //Let there be only one parent for LeavingGroupAtoms atom
        if ((node instanceof LeavingGroupAtom) && (node.getParent() == this)){
            return;
        }

        if (node instanceof SgroupAtom) {
            addSgroupAtom((SgroupAtom)node, load);
        }

        addContainingSgroups(node, load);

        // create a reference of this molecule in the node
        super.addAtom0(node);
    }    


	/**
	 * Adds the Sgroup of the SgroupAtom to this molecule.
	 */
    private void addSgroupAtom(SgroupAtom sgatom, boolean load) {
        SuperatomSgroup sg = sgatom.getSgroup();
        // the parent is set only if this atom is still the superatom of the sgroup
        boolean consistent = sg.getSuperAtom() == sgatom;
        addSgroup0(sg, consistent, load);
    }
    
    
    /**
     * Adds the Sgroups containing the atom in its parent molecule.
     */
    private void addContainingSgroups(MolAtom atom){
        addContainingSgroups(atom, true);
    }
    /**
	 * Adds the largest Sgroup containing the atom in its parent molecule
	 * and the type 10 Sgroups containing it.
     * 
     * @param atom atom whose containing Sgroups we want to add
     * @param forceAddLeavingGroups whether leaving group atoms of the added Sgroups are added too.
	 */
	private void addContainingSgroups(MolAtom atom, boolean forceAddLeavingGroups) {
        MoleculeGraph p = atom.getParent();

        // Sgroups are taken from the atom's current parent molecule before the superclass makes
        // this molecule the new parent.
        if (p != null && p instanceof Molecule) {
            Sgroup sg = ((Molecule)p).findSgroupContaining(atom);
            if (sg != null) {
                addSgroup0(sg, true, forceAddLeavingGroups);
            }
            Sgroup[] sgroups = ((Molecule)p).findAllSgroupContaining(atom);
            for (int i = 0; i < sgroups.length; i++) {
                sg = sgroups[i];
                if (sg.getType() == 10) {
                    addSgroup0(sg, true, forceAddLeavingGroups);
                }
            }
        }
    }

    /**
     * Adds an atom to itself together with the Sgroups of its parent
     * molecule that are fully contained.
     */
    @Override
    protected void addAtomToFragment(MolAtom atom) {
        if (atom instanceof SgroupAtom) {
            SgroupAtom sgatom = (SgroupAtom)atom;
            SuperatomSgroup sg = sgatom.getSgroup();
            // the parent is set only if this atom is still the superatom of the sgroup
            boolean consistent = sg.getSuperAtom() == sgatom;
            addSgroup0(sg, consistent, false);
        }

        MoleculeGraph p = atom.getParent();

        // create a reference of this molecule in the node
        super.addAtom0(atom);

        // With p equal to this, no sgroups need to be moved.
        if (p != null && p instanceof Molecule && p != this) {
            addAllContainedSgroups((Molecule)p, atom);
        }
    }


    private boolean containsSgroupAtoms(Sgroup sg) {
        if (sg instanceof MulticenterSgroup) {
            // A multicenter sgroup is taken along only when both its atoms and its central atom
            // are present; a superatom sgroup is taken when either its atoms or its superatom are
            // present.
            return contains(sg.getSgroupGraph()) && contains(((MulticenterSgroup) sg).getCentralAtom());
        }
        else if (sg instanceof SuperatomSgroup) {
            return contains(sg.getSgroupGraph()) || contains(((SuperatomSgroup) sg).getSuperAtom());
        }
        else {
            return contains(sg.getSgroupGraph());
        }
    }


    private void addAllContainedSgroups(Molecule molecule, MolAtom atom) {
        Sgroup sg;
        MulticenterSgroup msg = molecule.findContainingMulticenterSgroup(atom);
        if (msg != null && containsSgroupAtoms(msg)) {
            addSgroup(msg, true);
        }
        Sgroup[] sgroups = molecule.findAllSgroupContaining(atom);
        for (int i = 0; i < sgroups.length; i++) {
            sg = sgroups[i];
            Sgroup biggestContainingSgroup = null;
            // Climbs while the next parent is fully contained too, so the outermost fully
            // contained sgroup is added; adding it also adds its descendants.
            while (sg != null && containsSgroupAtoms(sg)) {
                biggestContainingSgroup = sg;
                sg = sg.getParentSgroup();
            }
            if (biggestContainingSgroup != null) {
                addSgroup0(biggestContainingSgroup, true, false);
            }
        }
    }

    /**
     * Adds the bond to itself and checks the bonds
     * of the Sgroups containing its atoms.
     */
    @Override
    protected void addBond0(MolBond bond) {
	    super.addBond0(bond);
	    MolAtom a1 = bond.getAtom1();
	    MolAtom a2 = bond.getAtom2();
	    if (sgroupVector != null) {
	        Sgroup sg1 = findSmallestSgroupContaining(a1);
	        Sgroup sg2 = findSmallestSgroupContaining(a2);
	        // A bond with an end outside every sgroup needs no check.
	        if (sg1 == null || sg2 == null) {
                // OK
	        } else if (sg1 == sg2 || sg1.isDescendantOf(sg2)) {
	            sg2.checkBonds(a2);
                Sgroup psg = sg2;
                while ((psg = psg.getParentSgroup()) != null) {
	                psg.checkBonds(a2);
                }
            } else if (sg2.isDescendantOf(sg1)) {
                sg1.checkBonds(a2);
                Sgroup psg = sg1;
                while ((psg = psg.getParentSgroup()) != null) {
                    // The parents of sg1 are checked with a1, while sg1 itself is checked with a2.
                    psg.checkBonds(a1);
                }
            }
	    }
    }


    @Override
    protected void fuse0(MoleculeGraph graph, boolean updateStereo) {
        // Saved atom indices of contracted superatom sgroups would be wrong once the fused graph's
        // atoms are added, so they are cleared first.
        clearSgroupAtomIndices();
        super.fuse0(graph, updateStereo);
    }

    /**
     * Contracts the Sgroups.
     *
     * @see #contractSgroups(int opts)
     */
    public final boolean contractSgroups() {
        return contractSgroups(0);
    }
    
    
    /**
     * Contracts the visible root Expandable Sgroups.
     * <p/>
     * If <code>opts &amp; 2</code> is nonzero then the grinvCC values are
     * saved and restored and the cache is restored.
     * 
     * @param opts bit flags to control the function's behaviour
     * @return true if any of the S-groups was contracted, or false otherwise
     */
    public final boolean contractSgroups(int opts) {
	    // If no sgroup is contracted yet, the GUI state is set to contracted before the
	    // expandables are contracted one by one.
	    if (sgroupVector != null && !hasContractedSgroup()) {
            setGUIContracted(true);
        }
        boolean success = false;

        if (FeatureSwitcher.newAminoAcidExpand && SequenceCollector.isSequence(this)) {
            success = SuperatomSgroupUtil.sequenceContract();
        }
        if (sgroupVector != null) {
		    long[] oldGrinvCC = null;
            if ((opts & 2) != 0) {
                oldGrinvCC = saveGrinvCC();
            }
            for (int i = 0; i < sgroupVector.size(); i++) {
			    Sgroup sg = sgroupVector.get(i);
                if (sg instanceof Expandable && sg.getParentSgroup() == null && sg.isVisible()) {
				    Expandable x = (Expandable)sg;
                    // contract is called first, so that every visible root expandable is
                    // contracted even after an earlier one has already succeeded.
                    success = x.contract(opts) || success;
			    }
		    }
            if ((opts & 2) != 0) {
                restoreGrinvCC(oldGrinvCC);
            }
            if ((opts & 2) != 0) {
		    restoreCache(0);
		    }
	    }
        return success;
    }


    /**
     * Expands Sgroups starting with the root Sgroup(s).
     *
     * @see #expandSgroups(int opts)
     */
    public final boolean expandSgroups() {
        return expandSgroups(0);
    }


    /**
     * Expands Sgroups starting with the root Sgroup(s).
     * Calls <code>expandRecursively()</code> on every root Sgroup
     * (an Sgroup which has no parentSgroup).
     * <p/>
     * If <code>opts &amp; 2</code> is nonzero then the cache is saved
     * and the grinvCC values are saved and restored.
     * 
     * @param opts bit flags to control the function's behaviour
     *
     * @return <code>true</code> if any of the Sgroups was expanded
     * @see MoleculeGraph
     * @see Sgroup
     */
    public final boolean expandSgroups(int opts) {
        boolean success = false;

        if (FeatureSwitcher.newAminoAcidExpand && SequenceCollector.isSequence(this)) {
            success = SuperatomSgroupUtil.sequenceExpand();
        }
        if (sgroupVector != null) {
            if ((opts & 2) != 0) {
            saveCache(0);
            }
            final long[] oldGrinvCC;
            if ((opts & 2) != 0) {
                oldGrinvCC = saveGrinvCC();
            }
            else {
                oldGrinvCC = null;
            }
            // The GUI state is set to contracted before the expansion, so expandRecursively starts
            // from the same state for every root sgroup.
            setGUIContracted(true);
            for (int i = 0; i < sgroupVector.size(); i++) {
                Sgroup sg = sgroupVector.get(i);
                if (sg.getParentSgroup() == null) {
                    boolean r = sg.expandRecursively(opts);
                    success |= r;
                }
            }
            if ((opts & 2) != 0) {
                restoreGrinvCC(oldGrinvCC);
            }
        }

        return success;
    }


    /**
     * Checks if there are any Sgroups which can be expanded.
     *
     * @param opts the same as in <code>expandSgroups()</code>.
     *
     * @see #expandSgroups
     */
    public final boolean isExpandable(int opts) {
        boolean isExpandable = false;

        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg instanceof Expandable) {
                Expandable xsg = (Expandable)sg;
                if (!xsg.isExpanded()) {
                    isExpandable = true;
                    break;
                }
                // An sgroup with XState 3 counts as expandable only when bit 2 of opts is clear.
                if (sg.getXState() == 3 &&
                        (opts & 2) == 0) {
                    isExpandable = true;
                }
            }
        }

        return isExpandable;
    }


    /**
     * For all root Sgroups,
     * calls the <code>setGUIStateRecursively</code> method.
     *
     * @deprecated
     */
    @Deprecated
    public final void setGUIContracted(boolean contract) {
        setGUIContracted(contract, 0);
    }


    /**
     * For all root Sgroups,
     * calls the <code>setGUIStateRecursively</code> method.
     *
     * @param contract if true then Sgroups will be set to contracted
     * @param opts options passed to the Sgroups
     *
     * @deprecated
     */
    @Deprecated
    public final void setGUIContracted(boolean contract, int opts) {
        Sgroup sg;
        long[] saved = null;
        int nsg = getSgroupCount();

        for (int i = 0; i < nsg; i++) {
            // Contracting goes from the last sgroup to the first, and expanding from the first to
            // the last.
            sg = getSgroup(contract ? nsg - i - 1 : i);
            if (sg.getParentSgroup() == null)   {
                // The grinvCC values are saved once, before the first root sgroup changes state,
                // and restored at the end, so switching the GUI state does not count as a change
                // of the graph.
                if (saved == null) {
                    saved = saveGrinvCC();
                }
                if (sg.setGUIStateRecursively(contract, opts)) {
                    // A change of state makes the cached union structure out of date, so it is
                    // dropped and rebuilt on the next request.
                    unifiedStructure = null;
                }
            }
        }
        if (saved != null) {
            restoreGrinvCC(saved);
        }
    }


    /**
     * Checks if the molecule has any contracted Sgroup.
     *
     * @deprecated
     */
    @Deprecated
    public final boolean isGUIContracted() {
        return hasContractedSgroup();
    }


    /**
     * Checks if the molecule has any contracted Sgroup.
    **/
    public boolean hasContractedSgroup() {
        Sgroup sg;
        boolean isContracted = false;
        for (int i = 0; i < getSgroupCount(); i++) {
            sg = getSgroup(i);
            if (sg.getXState() == 2) {
                isContracted = true;
                break;
            }
        }

        return isContracted;
    }


    /**
     * Ungroups the specified Sgroup recursively.
     *
     * @see #ungroupSgroup(Sgroup sg, int opts)
     */
    public final boolean ungroupSgroup(Sgroup sg) {
        return ungroupSgroup(sg, RECURSIVE_UNGROUP);
    }


    /**
     * Ungroups the specified Sgroup in its parent molecule.
     *
     * @param opts <code>RECURSIVE_UNGROUP</code> to ungroup child Sgroups as well.
     * @return <code>false</code> if the Sgroup is not in this molecule
     * @see #ungroupSgroup(int i, int opts)
     */
    public final boolean ungroupSgroup(Sgroup sg, int opts) {
        int i = sgroupVector != null ? sgroupVector.indexOf(sg) : -1;

        if (i >= 0) {
            Molecule pmol = sg.getParentMolecule();
            if (pmol == this) {
                return ungroupSgroup(i, opts);
            }
            else {
                // An sgroup that is listed here but owned by another molecule is ungrouped in that
                // owning molecule.
                return pmol.ungroupSgroup(sg, opts);
            }
        }

        return false;
    }

    /**
     * @deprecated
     *
     */
    @Deprecated
    public final boolean ungroupSgroup(int i) {
        return ungroupSgroup(i, RECURSIVE_UNGROUP);
    }


    /**
     * Ungroups the Sgroups of the given type.
     * @deprecated use ungroupSgroups(EnumSet<SgroupType> types), instead
     * @param type The type of Sgroups which will be ungroupped.
     * @return <code>true</code> if at least 1 Sgroup is ungrouped <code>false</code> otherwise
     */
    @Deprecated
    public final boolean ungroupSgroups(int type) {
        // The int type is used as an index into SgroupType.values(). Type 0 also ungroups the
        // AMINOACID type.
        EnumSet<SgroupType> types = EnumSet.of(SgroupType.values()[type]);
        if (type == 0) {
           types.add(SgroupType.AMINOACID);
        }
        return ungroupSgroups(types);
    }
    
    /**
     * Ungroups certain Sgroup types.
     * @param types Set of Sgroup's to ungroup
     * @return True if Sgroups was ungroupped
     */
    public final boolean ungroupSgroups(EnumSet<SgroupType> types) {
        int sgroupCount = getSgroupCount();
        // The roots are copied into an array first because ungrouping changes the sgroup list
        // while it is being walked.
        Sgroup[] rootSgroups = getRootSgroups();
        for (Sgroup sg : rootSgroups) {
            ungroupSgroups(sg, types);
        }
        // Reports success by comparing the number of sgroups before and after.
        return sgroupCount != getSgroupCount();        
    }
    
    /**
     * Ungroups a sgroup with its children if it is of the given type.
     * @param sg SGroup to process
     * @param sgroupTypes Sgroup types to ungroup
     */
    private void ungroupSgroups(Sgroup sg, EnumSet<SgroupType> sgroupTypes) {
        if (sgroupTypes.contains(sg.getSgroupType())) {
            // An sgroup in XState 3 is contracted and then expanded, which leaves it fully
            // expanded before it is ungrouped.
            if (sg.getXState() == 3) {
                sg.contract(2);
            }
            if (sg.getXState() == 2) {
                sg.expand(0);
            }
            // The children are handled before the parent, because ungrouping the parent with
            // DEFAULT_UNGROUP moves its children up to the grandparent.
            ungroupChildSgroups(sg, sgroupTypes);            
            ungroupSgroup(sg, DEFAULT_UNGROUP);
        }
        else {
            ungroupChildSgroups(sg, sgroupTypes);
        }    
    }

    /**
     * Ungroups the child sgroups recursively based on the type filter.
     * @param parent parent sgroup
     * @param sgroupTypes types to ungroup
     */
    private void ungroupChildSgroups(Sgroup parent, EnumSet<SgroupType> sgroupTypes) {
        Sgroup[] childSgroups = parent.getChildSgroups();
        for (Sgroup child : childSgroups) {
            ungroupSgroups(child, sgroupTypes);
        }
    }

    /**
     * Removes the Sgroup at the given index.
     * Expandable Sgroups are expanded before ungrouping,
     * except for invisible superatom Sgroups.
     *
     * @param i the index of the Sgroup on the molecule
     * @param opts <code>RECURSIVE_UNGROUP</code> to ungroup child Sgroups as well,
     *             otherwise the children are moved to the parent Sgroup.
     * @return <code>false</code> if there are no Sgroups
     */
    @Deprecated
    public final boolean ungroupSgroup(int i, int opts) {
        if (sgroupVector == null || sgroupVector.isEmpty()) {
            return false;
        }

        Sgroup sg = sgroupVector.get(i);
        // An expandable sgroup is expanded before it is ungrouped. Invisible superatom sgroups
        // (type 0) stay as they are.
        if (sg instanceof Expandable && (sg.getType() != 0 || sg.isVisible())) {
            ((Expandable) sg).expand(4);
        }

        int k = 0;
        if ((opts & RECURSIVE_UNGROUP) != 0) {
            // The step k is set to the number of sgroups removed by the recursive call, for the
            // same reason as in removeAtomFromSgroups.
            for (int j = sgroupVector.size() - 1; j >= 0; j -= k) {
                Sgroup sg2 = sgroupVector.get(j);
                k = 1;

                if (sg2.getParentSgroup() == sg) {
                    if (sg2 instanceof Expandable) {
                        int c = sgroupVector.size();
                        ungroupSgroup(j, RECURSIVE_UNGROUP);
                        k = c - sgroupVector.size();
                    }
                    else {
                        sg.removeChildSgroup(sg2);
                    }
                }
            }
        }

        if (sg instanceof SuperatomSgroup) {
            convertLeavingGroupAtomsToMolAtom((SuperatomSgroup)sg);
        }
        
        // Type 10 sgroups leave the attachment data of their atoms unchanged.
        if (sg.getType() != 10) {
            // Clear the attachment atom properties
            for (int j = 0; j < sg.getAtomCount(); j++) {
                MolAtom a = sg.getAtom(j);
                if (a.getAttachParentSgroup() == sg) {
                    a.setAttach(0);
                    a.setAttachParentSgroup(null);
                    a.valenceCheck();
                }
            }
        }
        if ((opts & RECURSIVE_UNGROUP) != 0) {
            removeSgroupAt(indexOf(sg), RMSG_DEFAULT);
        }
        else {
                Sgroup parent = sg.getParentSgroup();
            // With a non-recursive ungroup, the children are moved to the parent of this sgroup,
            // or left without a parent at the root, and are then kept by RMSG_KEEP_CHILDREN.
            for (int j = sg.getChildSgroupCount() - 1; j >= 0; j--) {
                    Sgroup child = sg.getChildSgroup(j);
                sg.removeChildSgroup(child);
                if (parent != null) {
                    parent.addChildSgroup(child);
                }
            }
            removeSgroupAt(indexOf(sg), RMSG_KEEP_CHILDREN);
        }
        return true;
    }

    /**
     * Converts the leaving group atoms of the superatom sgroup
     * which are in this molecule to molecule atoms.
     * @param sg Superatom sgroup containing the leaving group
     */
    @Deprecated
    private void convertLeavingGroupAtomsToMolAtom(SuperatomSgroup sg){
        List<AttachmentPoint> aps = sg.getAttachmentPoints();
        Iterator<AttachmentPoint> iter = aps.iterator();
        while (iter.hasNext()){
            AttachmentPoint ap = iter.next();
            LeavingGroupAtom lga = ap.getLeavingGroupAtom();
            MolBond lgaBond = ap.getBond();
            if (lga != null && indexOf(lga)>-1){
                convertLeavingAtomToMolAtom(lga, lgaBond);
            }
        }
    }

    /**
     * Converts a leaving atom to a molecule atom
     * and connects the leaving group bond to it.
     *
     * @param lga Leaving group atom
     * @param lgaBond Leaving group bond.
     */
    @Deprecated
    private void convertLeavingAtomToMolAtom(LeavingGroupAtom lga,
                                             MolBond lgaBond) {
        MolAtom atom = new MolAtom(lga.getAtno());
        atom.set(lga);
        atom.setXYZ(lga.getX(),lga.getY(),lga.getZ());

        int index = indexOf(lga);
        if (index > -1) {
            // The leaving atom is replaced by a plain atom at the same index, and the bond is then
            // moved from the old atom to the new one.
            setAtom(indexOf(lga), atom);
        }
        setConvertedAtomInBond(lgaBond, lga, atom);
        atom.add(lgaBond);
    }

    /**
     * Replaces the leaving group atom in the bond with the converted atom.
     * @param lgaBond Leaving group bond
     * @param lga Leaving group atom
     * @param convertedAtom The new converted MolAtom from the
     * LeavingGroupAtom
     */
    @Deprecated
    private void setConvertedAtomInBond(MolBond lgaBond, LeavingGroupAtom lga,
                                        MolAtom convertedAtom) {
        if (lgaBond.getAtom1() == lga) {
            lgaBond.setAtom1(convertedAtom);
        } else {
            assert(lgaBond.getAtom2() == lga);
            lgaBond.setAtom2(convertedAtom);
        }
    }


    /**
     * Saves the grinvCC values of all the parent molecules, including this one.
     *
     * @return an array containing the grinvCC values of the parent molecules,
     * and this molecule.
     */
    private long[] saveGrinvCC() {
        MoleculeGraph p = this;
        int n = 1;
        // The array has one slot for this molecule and one for each ancestor. For example, a
        // molecule with a parent and a grandparent gives length 3, with index 0 for this molecule.
        while ((p = p.getParent()) != null) {
            n++;
        }
        long[] oldGrinvCC = new long[n];
        p = this;
        for (int i = 0; i < n; i++) {
            oldGrinvCC[i] = p.getGrinvCC();
            p = p.getParent();
        }
        return oldGrinvCC;
    }
    
    
    /**
     * Restores the grinvCC values back of its parent molecules and this molecule.
     *
     * @param oldGrinvCC values to be restored 
     */
    private void restoreGrinvCC(long[] oldGrinvCC) {
        MoleculeGraph p = this;
        // Values are written back in the same order as saveGrinvCC, from this molecule up its
        // parent chain.
        for (int i = 0; i < oldGrinvCC.length; i++) {
            p.setGrinvCC(oldGrinvCC[i]);
            p = p.getParent();
        }
    }

    
    /**
     * Expands the Sgroups, removes the atoms from the Sgroups
     * and removes all Sgroups from the molecule.
     *
     * @see Sgroup
     */
    public final boolean ungroupSgroups() {
        boolean expanded = expandSgroups();
        MoleculeGraph u = getGraphUnion();

        int nsg = getSgroupCount();

        MolAtom a;
        Sgroup sg;

        // The atoms are scanned from the end, and each one is removed from its smallest sgroup and
        // all of that sgroup's parents.
        for (int i = u.getAtomCount() - 1; i >= 0; i--) {
            a = u.getAtom(i);
            sg = findSmallestSgroupContaining(a);

            // The value 137 marks a multicenter atom, which is removed together with its sgroup
            // and not just taken out of sgroups.
            if (a.getAtno() == 137) {
                removeMulticenterAtom(findContainingMulticenterSgroup(a));
            } else {
                for (; sg != null; sg = sg.getParentSgroup())   {
                    if (sg instanceof SuperatomSgroup) {
                        convertLeavingGroupAtomsToMolAtom((SuperatomSgroup)sg);
                    }
                    sg.removeAtom(a);
                }
            }
        }
        if (sgroupVector != null) {
            sgroupVector.clear();
        }
        // Returns true when something was expanded or when sgroups were present, since the list is
        // cleared either way.
        return expanded || getSgroupCount() != nsg;
    }


    /**
     * Adds all Sgroups of the specified Molecule
     * to the current Molecule and its parent molecules.
     *
     * @see #removeSgroupsOf(Molecule m)
     */
    protected final void addSgroupsOf(Molecule m) {
        ArrayList<Sgroup> v = m.sgroupVector;
        if (v != null) {
            if (sgroupVector == null) {
                sgroupVector = new ArrayList<Sgroup>();
            }
            Sgroup sg;
            for (int i = 0; i < v.size(); i++) {
                sg = v.get(i);
                if (!sgroupVector.contains(sg)) {
                    sgroupVector.add(sg);
                }
            }
            if (parentGraph instanceof Molecule) {
                Molecule p = (Molecule)parentGraph;
                p.addSgroupsOf(m);
            }
        }
    }


    /**
     * Clears the saved atom indices of contracted superatom Sgroups.
     */
    final void clearSgroupAtomIndices() {
        Sgroup[] sgroups = getSgroupArray();
        for (Sgroup sgroup : sgroups) {
            if (sgroup.getXState() == 2 && sgroup instanceof SuperatomSgroup) {
                SuperatomSgroup sAtomSgroup = ((SuperatomSgroup) sgroup);
                sAtomSgroup.clearSavedAtomIndices();
            }
        }
    }


    /**
     * Removes all Sgroups belonging to another molecule
     * from the current Molecule,
     * starting from the end of the Sgroup list of the specified molecule.
     *
     * @see #addSgroupsOf(Molecule)
     */
    protected final void removeSgroupsOf(Molecule m, int rmflags) {
        ArrayList<Sgroup> v = m.sgroupVector;
        if (v != null) {
            Sgroup sg;
            int j;
            // The loop ends early if removing an sgroup sets the list of this molecule to null.
            for (int i = v.size() - 1; i >= 0 && sgroupVector != null; i--) {
                sg = v.get(i);
                j = sgroupVector.indexOf(sg);
                if (j >= 0) {
                    removeSgroupAt(j, rmflags);
                }
            }
        }
    }

    /**
     * Removes all Sgroups belonging to another molecule
     * from the current Molecule.
     *
     * @see #addSgroupsOf(Molecule)
     */
    protected final void removeSgroupsOf(Molecule m) {
        removeSgroupsOf(m, RMSG_DEFAULT);
    }


    protected void removeAllSgroups() {
        sgroupVector = null;
    }


    protected void removeSgroupFromList(Sgroup sg) {
        ArrayList<Sgroup> v = sgroupVector;
        if (v != null) {
            v.remove(sg);
        }
    }

    /**
     * Rearranges the Sgroups of the molecule based on the input. The length
     * of the input array needs to be the same as the number of Sgroups of the
     * molecule. The array must contain every number only once which is in the
     * range of 0 and the number of Sgroups -1.
     * The value at position i is the new index of the Sgroup
     * originally at position i.
     * @param newIndexes new indexes
     * @throws IllegalArgumentException if the input is invalid.
     */
    public void rearrangeSgroups(int[] newIndexes){
        validateNewIndexes(newIndexes);
        if (sgroupVector != null){
            // Building a new list and assigning it to the field leaves the old list unchanged
            // while the new one is filled. For example, newIndexes {2,0,1} moves the sgroups
            // [A,B,C] to [B,C,A].
            ArrayList<Sgroup> orderedSgroups = new ArrayList<Sgroup>(sgroupVector);

            for (int i = 0; i < orderedSgroups.size(); i++){
                orderedSgroups.set(newIndexes[i], sgroupVector.get(i));
            }
            sgroupVector = orderedSgroups;
        }
    }

    /**
     * Validates the new indexes. The array must have the length of the
     * number of Sgroups and contain every valid index exactly once.
     * @param newIndexes new indexes to validate
     */
    private void validateNewIndexes(int[] newIndexes) {
        // This throws a NullPointerException when the molecule has no sgroups, because the list is
        // null then.
        if (newIndexes.length != sgroupVector.size()) {
            throw new IllegalArgumentException("Illegal number of new indexes given.");
        }
        int nGroups = newIndexes.length;
        // The size check plus the range check and the duplicate check together ensure the array is
        // a permutation of 0 to n-1.
        boolean[] indexesUsed = new boolean[nGroups];
        for (int index : newIndexes) {
            if (index >= nGroups || index < 0) {
                throw new IllegalArgumentException("Illegal new index given.");
            }
            if (indexesUsed[index]) {
                throw new IllegalArgumentException("Same new index given more than once.");
            } else{
                indexesUsed[index] = true;
            }
        }
    }


    /*
    * Adds an sgroup atom with its sgroups.
    */
    void add(SgroupAtom atom, boolean load) {
        addSgroupAtom(atom, load);
        addContainingSgroups(atom);
        super.addAtom0(atom);
        resetCtab();
    }


    /**
     * Removes the SgroupAtom a from the molecule.
     * <p/>
     * If <code>RMCLEANUP_FROMSGROUPS</code> is set, the leaving groups are
     * removed, or replaced if <code>RM_KEEP_LEAVINGGROUPS</code> is set too.
     * If <code>RMCLEANUP_SGROUPATOMS</code> is set, the sgroup of the atom
     * is removed.
     *
     * @param a an SgroupAtom belonging to the molecule
     * @param rmflags cleanup flags
     *
     * @see SgroupAtom
     */
    void remove(SgroupAtom a, int rmflags) {
        SgroupAtom sg1 = null;
        SgroupAtom sg2 = null;
        // The two SgroupAtom neighbours are saved before the removal, so their overlapping leaving
        // groups can be tidied up afterwards.
        if (a.getBondCount() > 1 && a.getLigand(0) instanceof SgroupAtom && a.getLigand(1) instanceof SgroupAtom) {
            sg1 = (SgroupAtom)a.getLigand(0);
            sg2 = (SgroupAtom)a.getLigand(1);
        }
        int i = indexOf(a);
        if (i > -1){
            if ((rmflags & RMCLEANUP_FROMSGROUPS) != 0) {
                if ((rmflags & RM_KEEP_LEAVINGGROUPS) == 0 ) {
                    SuperatomSgroupUtil.removeLeavingGroupsFromMolecule(this, a.getSgroup());
                    // Removing leaving groups shifts the atom indices, so i is looked up again.
                    i = indexOf(a);
                } else {
                    SuperatomSgroupUtil.replaceAllLeavingGroupAtoms(a.getSgroup());
                }
            }
            if ((rmflags & RMCLEANUP_SGROUPATOMS) != 0) {
                SuperatomSgroup sasg = a.getSgroup();
                int j = sgroupVector.indexOf(sasg);
                if (j > -1) {
                    removeSgroupAt(j, RMSG_DEFAULT);
                }
            }
            removeAtom00(i, rmflags);
            if (getDim() != 0 && sg1 != null && sg2 != null) {
                LeavingAtomUtil.cleanOverLappingLeavingGroups(sg1.getSgroup(), sg2.getSgroup());
            }
        }
    }

    /**
     * Adds the leaving atoms of the superatom sgroups which have
     * free attachment points.
     */
    @Deprecated
    void setLeavingGroupsVisible() {
        if (sgroupVector != null){
            for (Iterator<Sgroup> it = sgroupVector.iterator(); it.hasNext();) {
                Sgroup group = it.next();
                if (!(group instanceof SuperatomSgroup)) {
                    continue;
                }
                SuperatomSgroup sasg = (SuperatomSgroup) group;
                if (sasg.getFreeAttachmentPointCount() > 0) {
                    addLeavingAtoms(sasg);
                }
            }
        }
    }

    public void addSgroup(Sgroup sg, boolean updateparent) {
        addSgroup0(sg, updateparent, true);
    }

    private void addSgroup0(Sgroup sg, boolean updateparent, boolean addLeavingAtom) {
        if (updateparent) {
            Molecule oldParent = sg.getParentMolecule();
            sg.setParentMolecule(this);
            // An sgroup taken from another molecule is removed there first, but its children,
            // parent link and multicenter atom are kept, because it keeps living here.
            if (oldParent != this && oldParent != null && oldParent.indexOf(sg) != -1) {
                oldParent.removeChildSgroupsRecursively(sg, RMSG_KEEP_CHILDREN|RMSG_KEEP_MULTICENTER|RMSG_KEEP_PARENT);
                oldParent.removeSgroupAt(oldParent.indexOf(sg), RMSG_KEEP_CHILDREN|RMSG_KEEP_MULTICENTER|RMSG_KEEP_PARENT);
            }
        }
        // This call adds to all parent Molecules of sg as well
        addSgroup00(sg, addLeavingAtom);
        // The sgroup graph gets the same dimension as this molecule.
        sg.sgroupGraph.setDim(getDim());
        resetCtab();
    }

    private void addSgroup00(Sgroup sg, boolean addLeavingAtoms) {
        if (sgroupVector == null) {
            sgroupVector = new ArrayList<Sgroup>();
        }

        if (!sgroupVector.contains(sg)) {
            sgroupVector.add(sg);
            // Only root superatom sgroups that are new to the list add their leaving atoms.
            if (sg instanceof SuperatomSgroup && sg.getParentSgroup() == null && addLeavingAtoms) {
                addLeavingAtoms((SuperatomSgroup)sg);
            }
        }
        addChildSgroupsRecursively(sg);
        if (parentGraph instanceof Molecule) {
        	Molecule p = (Molecule)parentGraph;
        	// Parent molecules also get the sgroup, but not its leaving atoms, because the atoms
        	// already reach them through this molecule.
        	p.addSgroup00(sg, false);
        }
    }

    /**
     * Adds the leaving groups of the free attachment points.
     * @param sg SuperAtomSgroup with Attachment Points.
     * @throws IllegalStateException if a crossing bond type differs from
     * the leaving group bond type
     */
    @Deprecated
    private void addLeavingAtoms(SuperatomSgroup sg) {
        for (AttachmentPoint ap : sg.getAttachmentPoints()){
            if (ap.hasLeavingGroup() && ap.isFree()){
                addLeavingGroup(sg, ap);
            } else if (ap.hasLeavingGroup() && ap.getBond().getType() != ap.getCrossingBondType()) {
                throw new IllegalStateException("The type of the current crossing bond is not the same as the type of the defined leaving group bond.");
            }
        }
    }

    /**
     * Adds leaving atom and connects it to the molecule
     * @param sg Superatom
     * @param ap Free attachment point
     */
    @Deprecated
    private void addLeavingGroup(SuperatomSgroup sg, AttachmentPoint ap) {
        LeavingGroupAtom leavingAtom = ap.getLeavingGroupAtom();
        if (leavingAtom.getParent() != this) {
            add(leavingAtom);
        }
        // The bond of a leaving atom that already has one is reused. Otherwise a new crossing bond
        // is made from the superatom when the sgroup is contracted, or from the attachment atom
        // when it is expanded.
        if (leavingAtom.getBondCount() != 0){
            MolBond crossingBond = leavingAtom.getBond(0);
            if (crossingBond.getParent() != this) {
                add(crossingBond);
            }
        } else if (sg.isContracted()){
            MolBond crossingBond = new MolBond(sg.getSuperAtom(), leavingAtom, ap.getCrossingBondType());
            SuperatomSgroupUtil.setCrossingBond(sg, ap.getOrder(), crossingBond);
            add(crossingBond);
        } else {
            MolBond crossingBond = new MolBond(ap.getAtom(), leavingAtom, ap.getCrossingBondType());
            SuperatomSgroupUtil.setCrossingBond(sg, ap.getOrder(), crossingBond);
            add(crossingBond);
        }
    }

    /*
     * Adds the descendant sgroups and sets their parent molecule.
     */
    private void addChildSgroupsRecursively(Sgroup sg) {
        int n = sg.getChildSgroupCount();
        for (int i = 0; i < n; i++) {
            Sgroup child = sg.getChildSgroup(i);
            // Child sgroups get the parent molecule of sg, and the children are listed before any
            // grandchild is handled.
            child.setParentMolecule(sg.getParentMolecule());
            
            if (!sgroupVector.contains(child)) {
                sgroupVector.add(child);
            }
        }
        for (int i = 0; i < n; i++) {
            Sgroup child = sg.getChildSgroup(i);
            addChildSgroupsRecursively(child);
        }
    }

    private void setSgroupAt(Sgroup sg, int i) {
        Sgroup old = sgroupVector.get(i);
        sgroupVector.set(i, sg);
        removeChildSgroupsRecursively(old, RMSG_DEFAULT);
        addChildSgroupsRecursively(sg);
        if (parentGraph instanceof Molecule) {
            Molecule p = (Molecule)parentGraph;
            // The new sgroup takes the same slot in the parent molecule that the old one held
            // there.
            p.setSgroupAt(sg, p.sgroupVector.indexOf(old));
        }
    }


    /**
     * Removes the Sgroup from the specified index on the molecule
     * and from the parent molecules.
     * Unless the flags say otherwise, the Sgroup is removed from its parent
     * Sgroup and its children are removed.
     */
    private void removeSgroupAt(int i, int rmflags) {
        Sgroup sg = getSgroup(i);
        // The sgroup is removed from the list before its parent link is checked, so
        // getParentSgroup still answers for the removed sgroup.
        removeSgroupRecursivelyAt(i, rmflags);
        Sgroup p = sg.getParentSgroup();
        if (p != null) {
            if ((rmflags & RMSG_KEEP_PARENT) == 0) {
                p.removeChildSgroup(sg);
            }
        }
        if ((rmflags & RMSG_KEEP_CHILDREN) == 0) {
            sg.removeChildren();
        }
    }

    private void removeSgroupRecursivelyAt(int i, int rmflags) {
        if (sgroupVector != null) {
            Sgroup sg = sgroupVector.get(i);
            if ((rmflags & RMSG_KEEP_MULTICENTER) == 0 && sg instanceof MulticenterSgroup) {
                removeMulticenterAtom((MulticenterSgroup)sg);
            }
            sgroupVector.remove(i);
            if ((rmflags & RMSG_KEEP_CHILDREN) == 0) {
                removeChildSgroupsRecursively(sg, rmflags);
            }
            if (parentGraph != null && parentGraph instanceof Molecule) {
                Molecule p = (Molecule)parentGraph;
                if (p.sgroupVector != null) {
                    // The sgroup is also removed from the parent molecule's list, if it is there,
                    // so every ancestor drops it together with this molecule.
                    int k = p.sgroupVector.indexOf(sg);
                    if (k >= 0) {
                        p.removeSgroupRecursivelyAt(k, rmflags);
                    }
                    if ((rmflags & RMSG_KEEP_CHILDREN) == 0) {
                        p.removeChildSgroupsRecursively(sg, rmflags);
                    }
                }
            }
        }
    }

    private void removeMulticenterAtom(MulticenterSgroup sg) {
        MolAtom multicenterAtom =  sg.getCentralAtom();
        if (multicenterAtom != null) {
            // The central atom is detached before it is removed, so the removal does not reach
            // this sgroup again through the central atom.
            sg.setCentralAtom(null);
            Sgroup parentSg = sg.getParentSgroup();
            while (parentSg != null) {
                parentSg.removeAtom(multicenterAtom);
                parentSg = parentSg.getParentSgroup();
            }
            removeAtomFromChildren(sg, multicenterAtom);
            removeAtom(multicenterAtom);
        }
    }

    protected void removeAtomFromChildren(Sgroup sgroup, MolAtom atom) {
        if (sgroup.contains(atom)) {
            sgroup.removeAtom(atom);
        }
        Sgroup[] sgs = sgroup.getChildSgroups();
        for (Sgroup sg : sgs) {
            removeAtomFromChildren(sg, atom);
        }
    }

    private void removeChildSgroupsRecursively(Sgroup sg, int rmflags) {
        for (int i = sg.getChildSgroupCount() - 1; i >= 0; i--) {
            Sgroup child = sg.getChildSgroup(i);
    	        removeChildSgroupsRecursively(child, rmflags);
            if ((rmflags & RMSG_KEEP_MULTICENTER) == 0 && child instanceof MulticenterSgroup) {
                removeMulticenterAtom((MulticenterSgroup)child);
            }
            sgroupVector.remove(child);
            if ((rmflags & RMSG_KEEP_CHILDREN) == 0) {
                // A child is unlinked only when the parent molecule no longer lists sg, so a
                // parent molecule that still holds sg keeps its child links.
                if (parentGraph != null && parentGraph instanceof Molecule) {
                    Molecule p = (Molecule)parentGraph;
                    int k = p.sgroupVector.indexOf(sg);
                    if (k < 0) {
                        sg.removeChildSgroup(child);
                    }
                }
                else {
                    sg.removeChildSgroup(child);
                }
            }
        }
    }


    /**
     * Gets the union structure of the molecule as a SelectionMolecule.
     * The structure is cached and rebuilt when the grinvCC changes.
     *
     * @see beldetia.struc.Molecule#fillSelectionMolecule
     */
    protected final SelectionMolecule getGraphUnionAsSelection() {
        SelectionMolecule m = unifiedStructure;
        // The cached union is rebuilt when its change counter differs from this molecule's grinvCC
        // or from its own recorded value; the flags and location are copied on every call.
        if (m == null || grinvCC != unifiedStructureCC ||
            m.getGrinvCC() != unifiedStructureCC) {
            unifiedStructure = m = new SelectionMolecule();
            fillSelectionMolecule(m);
            unifiedStructureCC = m.grinvCC = grinvCC;
        }
        m.setFlags(getFlags());
        m.setLocation(getLocation());

        return m;
    }


    /** @see MoleculeGraph#bondlength */
    @Override
    public double bondlength() {
	    MoleculeGraph m = getGraphUnion();
	    return m == this ? super.bondlength() : m.bondlength();
    }


    /**
     * Same as <code>findFrags()</code>, but uses Molecule instances instead of
     * SelectionMolecules
     *
     * @see MoleculeGraph#findFrags(Class cl,int fragId)
     */
    public final Molecule[] convertToFrags() {
        setGUIContracted(false);
        return findFrags(Molecule.class, 1);
    }


    /**
     * Overrides MoleculeGraph.findFrags in order to remove
     * children Sgroups from the Sgroups
     *
     */
    @Override
    public <C extends MoleculeGraph> C[] findFrags(Class<C> cl, int fragmentationType) {
        C[] frags = super.findFrags(cl, fragmentationType);

        // Fragment Molecules get their own copies of the sgroups, so the child links in this
        // molecule's sgroups are dropped.
        if (getSgroupCount() > 0 && Molecule.class.isAssignableFrom(cl)) {
            for (Sgroup sg : sgroupVector) {
                sg.removeChildren();
            }
        }

        return frags;
    }


    /**
     * Finds the fragments as SelectionMolecule instances.
     *
     * @see #findFrags(Class cl,int fragId)
     */
    public final SelectionMolecule[] findFrags() {
        return findFrags(SelectionMolecule.class, 1);
    }


    /**
     * Sets the flags of the selection and adds the atoms and bonds to it.
     *
     * @see MoleculeGraph#fillSelectionMolecule
     */
    @Override
    protected void fillSelectionMolecule(SelectionMolecule s) {
        s.setFlags(getFlags());
        addAtomsAndBondsTo(s);
    }



    /**
     * Clear the extra label properties of the atoms.
     */
    public void clearExtraLabels() {
        for ( int i = 0; i< getAtomCount(); i++){
            getAtom(i).clearExtraLabel();
        }
    }


    /**
     * Checks the consistency of the molecule.
     */
    @Override
    @Deprecated
    public void checkConsistency() {
        MoleculeUtil.checkConsistency(this);
    }
    
    /**
     * Checks the consistency of the S-groups.
     * @throws RuntimeException if
     * - the parent molecule of an S-group is not this molecule.
     * - the parent molecule of an S-group's parent S-group is not this molecule.
     * - this molecule is not a parent of an atom of a contracted superatom S-group.
     * - S-groups are not embedded properly or overlap.
     */
    protected void checkSgroupConsistency() {
        if (sgroupVector != null) {
            for (int i = 0; i<sgroupVector.size(); ++i){
                Sgroup sg = sgroupVector.get(i);
                if (sg.getParentMolecule() != this){
                    String msg = sg + ".parent=" + sg.getParentMolecule()
                            + " != this=" + this;
                    throw new RuntimeException(msg);
                }

                if (sg.getParentSgroup() != null) {
                    if (sg.getParentSgroup().getParentMolecule() != this) {
                        throw new RuntimeException("Parent sgroup of " + sg +
                            " has a parent molecule " + sg.getParentSgroup().getParentMolecule() +
                            " instead of " + this);
                    }
                }
                if (sg.getType() == 0){
                    SuperatomSgroup superatomSgroup = (SuperatomSgroup) sg;
                    if (superatomSgroup.isContracted()){
                        MolAtom[] atoms = superatomSgroup.getAtomArray();
                        for (int j = 0; j< atoms.length; j++){
                            if (!isParentOf(atoms[j])){
                                String msg = "this=" + this
                                    + " is not a parent of atom=" + atoms[j]
                                    + " in " + sg;
                                throw new RuntimeException(msg);
                            }
                        }
                    }
                }
                // Type 10 sgroups are left out of the embedding check. For every other pair, the
                // containing sgroup must contain all atoms of the other or be its ancestor; pairs
                // that do not contain each other must not share atoms.
                if (sg.getType() != 10) {
                    for (int j = i + 1; j < sgroupVector.size(); ++j) {
                        Sgroup otherGroup = sgroupVector.get(j);
                        if (otherGroup.getType() == 10) continue;
                        if (sg.containsAllAtomsOf(otherGroup)) {
                            if (! (otherGroup.containsAllAtomsOf(sg) || otherGroup.isDescendantOf(sg))) {
                                String msg = "Embedding error in Molecule " + this
                                             + " S-group " + otherGroup
                                             + " should be descendant of " + sg;
                                throw new RuntimeException(msg);
                            }
                        } else if (otherGroup.containsAllAtomsOf(sg)) {
                            if (! (sg.containsAllAtomsOf(otherGroup) || sg.isDescendantOf(otherGroup))) {
                                String msg = "Embedding error in Molecule " + this
                                             + " S-group " + sg
                                             + " should be descendant of " + otherGroup;
                                throw new RuntimeException(msg);
                            }
                        } else {
                            checkOverlapping(sg, otherGroup);
                        }
                    }
                }
            }
        }
    }

                
    private void checkOverlapping(Sgroup sg, Sgroup otherGroup) {
        if ((sg.getType() == 14) && (otherGroup.getType() == 14)) {
            if (checkLigandOverlapping((MulticenterSgroup)sg, (MulticenterSgroup)otherGroup)) {
                String msg = "In Molecule " + this
                        + " the ligand connected to multicenters of S-groups " + sg
                        + " and " + otherGroup + " overlap.";
                throw new RuntimeException(msg);
            }
        } else {
            for (int k = 0; k < otherGroup.getAtomCount(); k++) {
                if (sg.hasAtom(otherGroup.getAtom(k))) {
                    System.out.println(sg + " atoms ");
                    for (int l = 0; l < sg.getAtomCount(); l++) System.out.print(sg.getAtom(l) +" ");
                    System.out.println();
                    System.out.println(otherGroup + " atoms ");
                    for (int l = 0; l < otherGroup.getAtomCount(); l++) System.out.print(otherGroup.getAtom(l) +" ");
                    System.out.println();
                    String msg = "In Molecule " + this
                            + " S-groups " + sg + " and " + otherGroup
                            + " overlap.";
                    throw new RuntimeException(msg);
                }
            }
        }
    }

    /**
     * Checks whether the central atoms of the two multicenter sgroups are connected
     * to the same single ligand and both sgroups have non-coordinate bonds.
     */
    private boolean checkLigandOverlapping(MulticenterSgroup sg, MulticenterSgroup otherGroup) {
        return sg.getCentralAtom().getBondCount() == 1 && otherGroup.getCentralAtom().getBondCount() == 1
                && sg.getCentralAtom().getLigand(0) == otherGroup.getCentralAtom().getLigand(0)
                && sg.hasNonCoordinateBond() && otherGroup.hasNonCoordinateBond();
    }

    /**
     * Gives the coordinates which are adequate for the graphical representation:
     * atoms of superatom sgroups get the coordinates of the superatom.
     *
     * @param ma the atom
     * @see MolAtom
     * @return the coordinates which are adequate for the graphical representation
     */
    @Override
    public double[] getVisibleCoords(MolAtom ma) {
        if (ma instanceof SgroupAtom){
            return new double[]{ma.getX(), ma.getY(), ma.getZ()};
        } else {
            for (int i = 0; i< getSgroupCount(); i++){
                Sgroup sgroup = getSgroup(i);
                if (sgroup.getType() == 0){
                    int xState = sgroup.getXState();
                    // In XStates 0, 2 and 3, an atom of a superatom sgroup is drawn at the place
                    // of its superatom.
                    if ((xState == 3 || xState == 2 || xState == 0)
                            && sgroup.hasAtom(ma)){
                        return getVisibleCoords(((SuperatomSgroup)sgroup).getSuperAtom());
                    }
                }
            }
        }
        return new double[]{ma.getX(), ma.getY(), ma.getZ()};
    }

    /**
     * Forwards the transformation to the sgroups of this molecule,
     * except for contracted superatom sgroups.
     * @param t transformation
     * @param center passed to the superclass and the sgroups
     */
    @Override
    public void transform(CTransform3D t, boolean center) {
        super.transform(t, center);
        Sgroup sg;
        for (int i = 0; i < getSgroupCount(); ++i){
            sg = sgroupVector.get(i);
            if (sg.getParentMolecule() == this){
                // Contracted superatom sgroups are not transformed here.
                if (sg instanceof SuperatomSgroup && sg.getXState() == 2)
                    continue;
                sg.transformByParent(t, center);
            }
        }
    }

    
    /**
     * Find the last multicenter sgroup which has <code>atom</code> as its central atom.
     * @param atom atom to look for
     * @return The multicenter sgroup which has <code>atom</code> as its central atom.
     *         If there is no such multicenter sgroup then <code>null</code>.
     */
    public MulticenterSgroup findContainingMulticenterSgroup(MolAtom atom) {
        for (int i = getSgroupCount() - 1; i >= 0; --i) {
            Sgroup sg = getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                MulticenterSgroup msg = (MulticenterSgroup)sg;
                if (msg.getCentralAtom() == atom) {
                    return msg;
                }
            }
        }
        return null;
    }
    
    
    @Override
    protected MoleculeGraphGearch createGearch() {
        return new MoleculeGearch(this);
    }

    

    private void writeObject(ObjectOutputStream oos) throws java.io.IOException {
        // The leading byte is the version of this format. readObject accepts versions 0 and 1, and
        // reads the properties inline only for version 0.
        oos.writeByte(1); // version
        oos.writeLong(getStartPosition());
        oos.writeLong(getEndPosition());
        oos.writeObject(getInputFormat());
        oos.writeObject(getName());
        oos.writeObject(getComment());
        int n = getSgroupCount();
        oos.writeInt(n);
        for (int i=0; i<n; ++i) {
            oos.writeObject(getSgroup(i));
        }

        byte opts = 0;
        // The trailing options byte is always written as zero, and readObject does not read it.
        oos.writeByte(opts);
    }

    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException, java.io.IOException {
        int version = ois.readByte();
        if (version > 1) {
            throw new IOException("Cannot deserialize molecule with future version (" + version + ")");
        }
        fileStartPosition = ois.readLong();
        fileEndPosition = ois.readLong();
        inputFormat = (String)ois.readObject();
        moleculeName = (String)ois.readObject();
        moleculeComment = (String)ois.readObject();
        if (version == 0) {
            propertyContainer.clear();
            propertyContainer.readExternal(ois);
        }

        int n = ois.readInt();
        if (n != 0) {
            sgroupVector = new ArrayList<Sgroup>();
        }
        for (int i=0; i<n; ++i) {
            Sgroup sg = (Sgroup)ois.readObject();
            sgroupVector.add(sg);
            if (sg.getParentMolecule() == this) {
                MolAtom[] atoms = sg.getAtomArray();
                for (MolAtom atom : atoms) {
                    sg.checkBonds(atom);
                }
            }
        }

        // The attachment data is rebuilt only when every sgroup has its graph back; with no
        // sgroups nothing is rebuilt.
        if (areSgroupsDeserialized()){
            MoleculeUtil.calculateSgroupAttachParent(this);
            fixAttachmentPointsAfterDeserialization();

            for (Sgroup sg : sgroupVector){
                if (sg instanceof SuperatomSgroup) {
                    ((SuperatomSgroup)sg).calculateAttachmentPoints();
                }
            }
        }
    }

    private boolean areSgroupsDeserialized() {
        if (sgroupVector != null){
            for (Sgroup sgroup : sgroupVector) {
                if (sgroup.sgroupGraph == null) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private void fixAttachmentPointsAfterDeserialization() {
        for (MolAtom ma : theAtoms) {
            int attach0 = ma.getAttachFromExtraAtomProp();
            Sgroup sg = ma.getAttachParentSgroup();
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup sasg = (SuperatomSgroup) sg;
                if (sasg.getAttachmentPoints() != null){
                    int attach1 = ma.getAttach();
                    // An attachment value held in the extra property but missing on the atom is
                    // turned back into an attachment point on the superatom sgroup.
                    if (attach0!= 0 && attach1 == 0){
                        sasg.addAttachmentPoint(ma, attach0);
                    }
                }
            }
        }
    }


    @Override
    public void clearObjects(){
        if (sgroupVector != null){
            for (int i =0 ; i< sgroupVector.size(); i++) {
                sgroupVector.get(i).clearObjects();
            }
        }
    }

    @Override
    public int getObjectCount(){
        int count = 0;
        if (sgroupVector != null){
            for (int i =0 ; i< sgroupVector.size(); i++) {
                count += sgroupVector.get(i).getBracketCount();
            }
        }
        return count;
    }


	@Override
	public void removeObject(MObject mo) {
        if (sgroupVector != null){
            for (int i =0 ; i< sgroupVector.size(); i++) {
                sgroupVector.get(i).removeObject(mo);
            }
        }
    }

	@Override
	public void selectAllObjects(boolean s) {
        if (sgroupVector != null){
            for (int i =0 ; i< sgroupVector.size(); i++) {
                sgroupVector.get(i).selectAllObjects(s);
            }
        }
    }

	@Override
	public List<MObject> getAllObjects() {
        ArrayList<MObject> list = new ArrayList<MObject>();
        if (sgroupVector != null){
            for (int i =0 ; i< sgroupVector.size(); i++) {
                if (sgroupVector.get(i).getBracketCount() != 0 && sgroupVector.get(i).isVisible() &&
                        (!(sgroupVector.get(i) instanceof Expandable) || sgroupVector.get(i).getXState() == 2)) {
                    list.addAll(sgroupVector.get(i).getBrackets());
                }
            }
        }
        return list;
	}

    public void replaceSgroup(Sgroup sgroup, Sgroup newSgroup) {
        int index = sgroupVector.indexOf(sgroup);
        // The new sgroup takes the old one's slot in every ancestor molecule, and the parent and
        // child links of the old sgroup move over to it.
        sgroupVector.set(index, newSgroup);
        if (parentGraph != null && parentGraph instanceof Molecule) {
            Molecule p = (Molecule)parentGraph;
            p.replaceSgroup(sgroup, newSgroup);
        }
        Sgroup parent = sgroup.getParentSgroup();
        if (parent != null && !newSgroup.isDescendantOf(parent)) {
            parent.addChildSgroup(newSgroup);
            parent.removeChildSgroup(sgroup);
        }
        for (int i = sgroup.getChildSgroupCount() - 1; i >= 0 ; --i) {
            Sgroup child = sgroup.getChildSgroup(i);
            sgroup.removeChildSgroup(child);
            newSgroup.addChildSgroup(child);
        }
    }

    @Override
    @Deprecated
    protected boolean implicitizeHydrogens0(int nHydrogens, MolAtom[] filter, boolean createStereo) {
        HydrogenizeIface hydrogenize = null;
        try {
            hydrogenize = (HydrogenizeIface) MarvinModule.load("beldetia.calculations.hydrogenize.HydrogenizeUtil");
        }
        catch (SecurityException sex) {
            throw sex;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        if (hydrogenize == null) {
            return false;
        }
        else {
            BitSet h = null;
            // Unless bit 0x100 is set, hydrogens at polymer ends are marked with 136 during
            // implicitization so they are not removed, and are turned back to hydrogen afterwards.
            if ((nHydrogens & 0x100) == 0) {
                h = convertPolymerEndHtoPseudo();
            }
            ArrayList<MolAtom> marked = new ArrayList<MolAtom>();
            if (h != null) {
                for (int j = h.nextSetBit(0);  j >= 0;  j = h.nextSetBit(j+1)) {
                    marked.add(getAtom(j));
                }
            }
            boolean success = hydrogenize.removeHAtoms(this, filter, nHydrogens, createStereo);
            for (MolAtom H : marked) {
                // The marked atoms are collected before the removal, so index shifts caused by
                // the removal do not matter.
                H.setAtno(1);
            }
            return success;
        }
    }

    private  BitSet convertPolymerEndHtoPseudo() {
        BitSet changed = new BitSet(getAtomCount());
        for (int i = 0, l = getSgroupCount(); i < l; ++i ) {
            Sgroup sg = getSgroup(i);
            // Superatom sgroups (type 0) and type 10 sgroups are skipped; only hydrogens outside
            // the other sgroups count as polymer end hydrogens.
            if (sg.getType() == 0 || sg.getType() == 10) {
                continue;
            }
            for (int j = sg.getAtomCount()-1; j>= 0; --j) {
                MolAtom a = sg.getAtom(j);
                for (int k = a.getBondCount()-1; k>= 0; --k) {
                    MolAtom ligand = a.getLigand(k);
                    if (ligand.getAtno() == 1 && !sg.contains(ligand)){
                        ligand.setAtno(136);
                        changed.set(indexOf(ligand));
                    }
                }
            }
        }
        return  changed;
    }

    @Override
    void update(MolBond bond) {
        if (isAutomaticUngroup()) {
            ungroupRemoveableSgroups(findAllSgroupContaining(bond.theAtom1));
            ungroupRemoveableSgroups(findAllSgroupContaining(bond.theAtom2));
        }
    }


    private void ungroupRemoveableSgroups(Sgroup[] sg) {
        for (int i = 0; i < sg.length; i++) {
            if (sg[i].isRemovable()){
                ungroupSgroup(sg[i], DEFAULT_UNGROUP);
            }
        }
    }

    @Override
    void update(MolAtom atom) {
        if (isAutomaticUngroup()) {
            ungroupRemoveableSgroups(findAllSgroupContaining(atom));
        }
    }
    void setAutomaticUngroup(boolean on) {
        // Bit 16 of the flags is set or cleared according to on.
        setFlags(on ? 16 : 0, 16);
    }

    boolean isAutomaticUngroup() {
        return (getFlags() & 0x10) != 0;
    }

    /**
     * Returns the number of atoms of this molecule but if there are any
     * contracted sgroups, the number of atoms after the expansion is
     * returned.
     * @return int atom count
     */
    int calcAtomCountWithExpandedSgroups() {

        int atomCount = getAtomCount();
        // if there is no contracted sgroup no additional atoms need to be calculated
        if (sgroupVector != null && hasContractedSgroup()) {
            for (Sgroup group : sgroupVector) {
                if (group.getXState() == 2) {
                    if (group.getType() == 1) {
                        atomCount += getExpandedAtomCount((MultipleSgroup) group);
                    }
                    if (group.getType() == 0) {
                        atomCount += getExpandedAtomCount((SuperatomSgroup) group);
                    }
                }
            }
        }
        return atomCount;
    }

    /**
     * Returns the additional atom count of expanding the multiple sgroup,
     * also multiplied by the nearest contracted multiple sgroup parent.
     * @param group multiple group
     * @return additional atom count of expanding this sgroup.
     */
    private int getExpandedAtomCount(MultipleSgroup group) {
        int count = 0;
        // The extra atoms of a contracted multiple sgroup are (multiplier - 1) times its atom
        // count; a contracted multiple parent multiplies this again. For example, 3 atoms times 4
        // gives 9 extra atoms, and a parent with multiplier 2 adds 9 more.
        int extendedCount = (group.getMultiplier()-1) * group.getAtomCount();
        count += extendedCount;
        MultipleSgroup parent = getContractedMultipleSgroupParent(group);
        if (parent != null){
            count += (parent.getMultiplier() -1) * extendedCount;
        }
        return count;
    }

    /**
     * Finds the nearest contracted multiple sgroup parent
     * @param group sgroup
     * @return parent
     */
    private MultipleSgroup getContractedMultipleSgroupParent(Sgroup group) {
        Sgroup parent = group.getParentSgroup();
        while (parent != null &&
                (parent.getType() != 1 ||
                 parent.getXState() != 2)) {
            parent = parent.getParentSgroup();
        }
        return (MultipleSgroup) parent;
    }

    /**
     * Returns the additional atom count of expanding the superatom sgroup,
     * also multiplied by the nearest contracted multiple sgroup parent.
     * @param group superatom group
     * @return additional atom count of expanding this sgroup.
     */
    private int getExpandedAtomCount(SuperatomSgroup group) {
        int count = 0;
        // Expanding a superatom swaps one superatom for its atoms. For example, 5 atoms give 4
        // extra atoms.
        int extendedCount = group.getAtomCount()-1;
        count += extendedCount;
        MultipleSgroup parent = getContractedMultipleSgroupParent(group);
        if (parent != null) {
            count += (parent.getMultiplier()-1) * extendedCount;
        }
        return count;
    }

    @Override
    public void add(MolBond bond) {
        MolAtom a1 = bond.getAtom1();
        MolAtom a2 = bond.getAtom2();
        if (a1 instanceof SgroupAtom
              && SuperatomSgroupUtil.checkCrossingBondType(a1, null, bond.getType())) {
            throw new IllegalStateException("The type of the given bond is not the same as the defined crossing bond type of the leaving group.");
        }
        if (a2 instanceof SgroupAtom
              && SuperatomSgroupUtil.checkCrossingBondType(a2, null, bond.getType())) {
            throw new IllegalStateException("The type of the given bond is not the same as the defined crossing bond type of the leaving group.");
        }
        if (sgroupVector == null) {
            super.add(bond);
            return;
        }
        Sgroup attachparentSgroup1 = a1.getAttachParentSgroup();
        Sgroup attachparentSgroup2 = a2.getAttachParentSgroup();
        SuperatomSgroup sg1 = null;
        SuperatomSgroup sg2 = null;
        if (attachparentSgroup1 instanceof SuperatomSgroup) {
            sg1 = (SuperatomSgroup)attachparentSgroup1;
        }
        if (attachparentSgroup2 instanceof SuperatomSgroup) {
            sg2 = (SuperatomSgroup)attachparentSgroup2;
        }
        // When both ends have the same attach parent sgroup, including when neither has one, the
        // bond is not a crossing bond.
        if (sg1 == sg2) {
            super.add(bond);
            return;
        }
        boolean addCrossingBondToSg1 = false;
        boolean addCrossingBondToSg2 = false;
        if (sg1 != null && !sg1.contains(a2)) {
            if (SuperatomSgroupUtil.checkCrossingBondType(a1, sg1, bond.getType())){
                throw new IllegalStateException("The type of the given bond is not the same as the defined crossing bond type of the leaving group.");
            }
            addCrossingBondToSg1 = true;
        }
        if (sg2 != null && !sg2.contains(a1)) {
            if (SuperatomSgroupUtil.checkCrossingBondType(a2, sg2, bond.getType())){
                throw new IllegalStateException("The type of the given bond is not the same as the defined crossing bond type of the leaving group.");
            }
            addCrossingBondToSg2 = true;
        }
        // The bond is added first and then registered as a crossing bond, so the checks that throw
        // run before anything is changed.
        super.add(bond);
        if (addCrossingBondToSg1) {
            SuperatomSgroupUtil.addCrossingBond(sg1, a1, bond);
        }
        if (addCrossingBondToSg2) {
            SuperatomSgroupUtil.addCrossingBond(sg2, a2, bond);
        }
    }

    @Override
    int checkReplacement(int ind, MolAtom newAtom) {
        int newInd = super.checkReplacement(ind, newAtom);

        MolAtom orig = getAtom(newInd);

        if (orig instanceof LeavingGroupAtom) {
            throw new IllegalArgumentException("Leaving group atom cannot be replaced.");
        }

        checkAttachmentPoints(newAtom, orig);
        // Removing leaving groups can move the atom, so the returned index is the one to use
        // afterwards.
        newInd = removeLeavingGroups(newInd, orig);
        if (newAtom instanceof SgroupAtom) {
            SuperatomSgroup sasg = removeObjectsFromTheOtherMolecule((SgroupAtom)newAtom);
            addSgroup(sasg, true);
        }

        return newInd;
    }

    /**
     * If the SgroupAtom has a parent other than the current
     * one, removes it from that parent.
     * @param newAtom SgroupAtom to put into this molecule.
     * @return Sgroup of the SgroupAtom
     */
    private SuperatomSgroup removeObjectsFromTheOtherMolecule(SgroupAtom newAtom) {
        SuperatomSgroup sasg = newAtom.getSgroup();
        MoleculeGraph parent = newAtom.getParent();
        if (parent != null && parent != this){
            parent.removeAtom(newAtom);
        }
        return sasg;
    }

    /**
     * If the original atom is an SgroupAtom, removes the leaving groups
     * of its sgroup from the molecule.
     * @param newInd index of the atom.
     * @param orig original atom to replace
     * @return new index of the atom.
     */
    @Deprecated
    private int removeLeavingGroups(int newInd, MolAtom orig) {
        if (orig instanceof SgroupAtom){
            SuperatomSgroup sasg = ((SgroupAtom)orig).getSgroup();
            SuperatomSgroupUtil.removeLeavingGroupsFromMolecule(this, sasg);
            newInd = indexOf(orig);
        }
        return newInd;
    }

    /**
     * Checks that the replacing SgroupAtom has enough attachment points,
     * or free attachment points with the orders used by the replaced SgroupAtom.
     * @param newAtom atom to put into this molecule.
     * @param orig original atom
     * @throws IllegalArgumentException if the check fails
     */
    private void checkAttachmentPoints(MolAtom newAtom, MolAtom orig) {
        if (newAtom instanceof SgroupAtom) {
            SuperatomSgroup newSasg = ((SgroupAtom)newAtom).getSgroup();
            if (orig instanceof SgroupAtom){
                List<Integer> freeApOrders = newSasg.getFreeAttachmentPointOrders();
                SuperatomSgroup origSasg = ((SgroupAtom)orig).getSgroup();
                for (Iterator<AttachmentPoint> it = origSasg.getAttachmentPoints().iterator(); it.hasNext(); ) {
                    AttachmentPoint origAp = it.next();
                    if (!origAp.isFree() && !freeApOrders.contains(origAp.getOrder())){
                        throw new IllegalArgumentException("There is no free attachment point with the given order " + origAp.getOrder() +".");
                    }
                }
            } else {
                if (orig.getBondCount() > newSasg.getAttachmentPointCount()) {
                    throw new IllegalArgumentException("The replacing SgroupAtom has not enough attachment points. Needed: " +
                            orig.getBondCount() + ", has: " + newSasg.getAttachmentPointCount() + ".");
                }
            }
        }
    }

    @Override
    public void replaceAtom(int i, MolAtom newAtom) {
        int ind = checkReplacement(i, newAtom);
        MoleculeGraph newAtomParent = newAtom.getParent();
        MolAtom orig = getAtom(ind);
        Sgroup sgroup = MoleculeUtil.getSmallestParentSgroupOfAtom(this, orig);
        Sgroup newAtomParentSgroup = null;
        if (newAtomParent instanceof Molecule) {
            newAtomParentSgroup = MoleculeUtil.getSmallestParentSgroupOfAtom((Molecule)newAtomParent, newAtom);
        }

        if (sgroup != null) {
            sgroup.removeAtom(orig);
        }

        // A new atom that is the only atom of its sgroup takes that sgroup along when it comes
        // from another molecule.
        boolean lonelyAtomInSg = newAtomParentSgroup != null && newAtomParentSgroup.getAtomCount() == 1;
        if (lonelyAtomInSg && newAtomParentSgroup.getParentMolecule() != this) {
            addSgroup(newAtomParentSgroup, true);
        }

        replace(ind, newAtom);

        copySgroupHierarchy(ind, newAtom, newAtomParent, orig, sgroup);

        // Add the atom to other Sgroups as well
        if (lonelyAtomInSg) {
            setSgroupParent(newAtom, newAtomParentSgroup, true);
        }
        if (sgroup != null) {
            sgroup.add(newAtom);
        }
    }

    /**
     * Removes the sgroup of a replaced SgroupAtom, or copies the attach parent
     * sgroup of the orig atom to the newly added atom.
     * @param ind index of the orig atom
     * @param newAtom new atom
     * @param newAtomParent new atom's former parent graph
     * @param origAtom original atom
     * @param origAtomParetSgroup parent sgroup of the original atom.
     */
    private void copySgroupHierarchy(int ind, MolAtom newAtom, MoleculeGraph newAtomParent, MolAtom origAtom, Sgroup origAtomParetSgroup) {
        if (origAtom instanceof SgroupAtom) {
            SuperatomSgroup sasg = ((SgroupAtom)origAtom).getSgroup();
            removeSgroup(sasg);
        } else {
            Sgroup sg = origAtom.getAttachParentSgroup();
            if (sg != null) {
                getAtom(ind).setAttachParentSgroup(sg);
            }
        }
        if (newAtom instanceof SgroupAtom && origAtomParetSgroup != null) {
            SuperatomSgroup sasg = ((SgroupAtom)newAtom).getSgroup();
            origAtomParetSgroup.addChildSgroup(sasg);
        }
    }

    @Override
    protected MolBond[] getBonds(MolAtom atom) {
        MolBond[] bonds;
        // When the bond array of the atom is exactly full, it is returned as it is and not copied.
        if ( atom.theBonds.length == atom.bondCount ) {
            bonds = atom.theBonds;
        } else {
            bonds = super.getBonds(atom);
        }
        return bonds;
    }

    public IteratorFactory.SgroupIterator getSgroupIterator(){
        if (factory == null) {
            factory = new IteratorFactory(this);
        }
        return factory.createSgroupIterator();
    }
    
    @Override
    protected void connectOriginalBondsToNewAtom(MolAtom newAtom, MolAtom orig, MolBond[] bonds) {
        if (newAtom instanceof SgroupAtom && orig instanceof SgroupAtom) {
            SuperatomSgroup sasg = ((SgroupAtom) orig).getSgroup();
            for (MolBond bond : bonds) {
                // Each bond keeps the attachment point order it had on the original superatom.
                int origOrder = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sasg, bond).getOrder();
                if (bond.getAtom1() == orig) {
                    bond.setAtom1(newAtom);
                } else {
                    bond.setAtom2(newAtom);
                }
                newAtom.add(bond);
                SuperatomSgroup newSasg = ((SgroupAtom) newAtom).getSgroup();
                newSasg.setCrossingBond(origOrder, bond);
            }
        } else {
            super.connectOriginalBondsToNewAtom(newAtom, orig, bonds);
        }
    }

    @Override
    public boolean hasAtomSet() {
        boolean hasAtomSet = super.hasAtomSet();
        if (!hasAtomSet && sgroupVector != null) {
            for (Sgroup sg : sgroupVector) {
                if (sg instanceof SuperatomSgroup) {
                    if (((SuperatomSgroup) sg).isExpanded()) {
                        // In an expanded superatom sgroup, the superatom is not among the atoms,
                        // so its set sequence is checked separately.
                        hasAtomSet |= ((SuperatomSgroup) sg).getSuperAtom().getSetSeq() != 0;
                    }
                }
            }
        }
        return hasAtomSet;
    }
}
