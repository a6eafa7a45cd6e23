package beldetia.marvin.sketch;
import beldetia.marvin.io.util.ImportUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.edit.InverseSelection;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.modules.AtomMapper;
import beldetia.struc.AtomProperty;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class MolEditor implements Serializable, StereoConstants {
    private MDocument document;
    private MSelectionDocument selectionDoc;
    private List<Integer> elements;
    private Set<Integer> queryAtoms;
    private Set<Integer> atomStrings;
    private boolean lpEnabled = true;
    private boolean starEnabled = true;
    private boolean reactionSupported = true;
    private double stickdst;
    private double mergedst;
    private transient int mappingMethod = 27;
    private History history;
    private MolPainter painter;
    public boolean bondDrawMode;
    public int lastBondFlags;
    public String lastQueryBondString;
    private boolean historizeEnabled = true;
    private boolean documentEdited;

    private final boolean isAllowedAtom(final MolAtom a)
    {
        int atno = getAtnoOf(a);
        if (atno == 0)
        {
            if (a.hasCharge())
            {
                return true;
            }
            if (a.getElectronProp() != -3)
            {
                return true;
            }
            if (a.getRadicalValue() == AtomProperty.Radical.MONOVALENT || a.getRadicalValue() == AtomProperty.Radical.NO_RADICAL)
            {
                return true;
            }
            if (a.getStereoGroupType() != 0)
            {
                return true;
            }
        }
        else if (atno == 130)
        {
            return this.lpEnabled;
        }
        else if (atno == 133)
        {
            return this.starEnabled;
        }
        else if (atno == 138)
        {
            return true;
        }
        else if (atno == 209)
        {
            return true;
        }
        else if (atno == 210)
        {
            return true;
        }

        // Real elements are checked against the element list only; a null list allows every
        // element.
        if ((atno > 0) && (atno <= PeriodicSystem.getElementCount()))
        {
            return (elements == null || elements.contains(atno));
        }
        // Atoms with an alias, query string or extra label are checked against atomStrings rather
        // than queryAtoms; a null set allows them all.
        if ((a.getAliasstr() != null) || (a.getQueryString() != null) || (a.getExtraLabel() != null))
        {
            if (atno == 136)
            {
                // For atno 136 both the atomStrings entry and the alias string itself must be
                // allowed.
                return (atomStrings == null || (atomStrings.contains(atno) && isAllowed(a.getAliasstr())));
            }
            return (atomStrings == null || atomStrings.contains(atno));
        }
        return (queryAtoms == null || queryAtoms.contains(atno));
    }

    /**
     * return real or virtual atno of the atom specified,
     * return 0 if there is no anything to return
     *
     * @param a atom
     * @return atno of the atom specified
     */
    private final int getAtnoOf(final MolAtom a)
    {
        int atno = a.getAtno();
        // A carbon that carries a query string is reported as virtual atno 207, so this test must
        // stay ahead of the plain atno return below, or such atoms would pass as ordinary carbon.
        if ((atno == 6) && (a.getQueryString() != null))
        {
            return 207;
        }

        if (atno != 0)
        {
            return atno;
        }

        // virtual atno
        if (a.getQProp("H") != null)
        {
            return 200;
        }
        if (a.getValenceProp() >= 0)
        {
            return 201;
        }
        if (a.getQProp("X") != null)
        {
            return 202;
        }

        if (a.getQProp("R") != null)
        {
            return 203;
        }

        if (a.getQProp("r") != null)
        {
            return 204;
        }

        if (a.getQProp("u") != null)
        {
            return 213;
        }

        if (a.getQProp("s") != null)
        {
            return 211;
        }

        // ring bond count query?
        if (a.getQProp("rb") != null)
        {
            return 212;
        }

        if (a.getQProp("h") != null)
        {
            return 212;
        }

        if (a.getQProp("D") != null)
        {
            return 212;
        }

        if (a.getQueryAromaticity() == 2)
        {
            return 205;
        }

        if (a.getQueryAromaticity() == 1)
        {
            return 206;
        }

        if (a.getAliasstr() != null)
        {
            return 208;
        }

        if (a.getExtraLabel() != null)
        {
            return 209;
        }

        return 0;
    }

    public Point getCorner()
    {
        return getPainter().getCorner();
    }

    /**
     * sets the upper left corner of the drawing area (DEVICE coords)
     *
     * @param p the new corner position of drawing area
     * @param addToHist whether the new corner is recorded in the history
     */
    void setCorner(Point2D p, boolean addToHist)
    {
        // The history is updated only when both the caller asks for it and historizing is enabled.
        getPainter().setCorner(p);
        if (addToHist && historizeEnabled)
        {
            history.setCorner(getCorner());
        }

        // Selection hot points are recomputed under the painter's common lock, since they depend
        // on the corner just set.
        synchronized (getPainter().getCommon())
        {
            updateSelectionHPoints();
        }
    }

    public MolPainter getPainter()
    {
        return this.painter;
    }

    public void setPainter(final MolPainter p)
    {
        this.painter = p;
    }

    public void setReactionSupported(boolean r)
    {
        this.reactionSupported = r;
    }

    public boolean isReactionSupported()
    {
        return reactionSupported;
    }

    public int getLastBondFlags()
    {
        return this.lastBondFlags;
    }

    /**
     * Utility method to get the default bond for drawing commands.
     *
     * @param a1 atom
     * @param a2 atom
     * @return the default bond or query bond for drawing depending on the last query bond string
     */
    public MolBond getLastBond(MolAtom a1, MolAtom a2)
    {
        // A stored query bond string takes precedence over the last bond flags.
        if (lastQueryBondString == null)
        {
            return new MolBond(a1, a2, getLastBondFlags());
        }
        else
        {
            return new QueryBond(a1, a2, lastQueryBondString);
        }
    }

    public synchronized boolean edit(final int commandFlag)
    {
        final MDocument document = this.document;
        final Molecule molecule = getMol();
        boolean changed = false;
        // Both this editor and the molecule lock are held during the edit, while historizing below
        // runs after the molecule lock is released.
        synchronized (molecule.getLock())
        {
            switch (commandFlag)
            {
                // Select all: the selection is cleared first, so fusing into the main selection
                // graph does not add to an earlier selection.
                case 13: {
                    // select all
                    clearSelection();
                    final MSelectionDocument selectionDocument = getSelectionDoc();
                    final MoleculeGraph mainMoleculeGraph = selectionDocument.getMainMoleculeGraph();
                    for (final MObject mObject : document.getAllObjects())
                    {
                        if (mObject instanceof MChemicalStruct)
                        {
                            final MChemicalStruct mChemicalStruct = (MChemicalStruct) mObject;
                            final MoleculeGraph moleculeGraph = mChemicalStruct.getMoleculeGraph();
                            final MolPainterCommon painterCommon = getPainter().getCommon();
                            final boolean rgDefinitionsAreNotVisible = !painterCommon.isRgDefinitionVisible();
                            final boolean moleculeIsRgMolecule = moleculeGraph instanceof RgMoleculeGraphIface;
                            final MoleculeGraph moleculeGraphForFuse;
                            // When R-group definitions are hidden, only the root graph is fused,
                            // so hidden definition atoms are never selected; otherwise the whole
                            // graph union is taken.
                            if (rgDefinitionsAreNotVisible && moleculeIsRgMolecule)
                            {
                                final RgMoleculeGraphIface rgMoleculeGraphIface = (RgMoleculeGraphIface) moleculeGraph;
                                moleculeGraphForFuse = rgMoleculeGraphIface.getRootG();
                            }
                            else
                            {
                                moleculeGraphForFuse = moleculeGraph.getGraphUnion();
                            }
                            mainMoleculeGraph.fuse(moleculeGraphForFuse);
                        }
                        else
                        {
                            // Objects other than chemical structures are added to the selection
                            // document as objects and notified of it.
                            selectionDocument.addObject(mObject);
                            mObject.addNotify(selectionDocument);
                        }
                    }
                    for(final NoStructure noStructure : NoStructure.getAllFromDocument(getDocument()))
                    {
                        noStructure.setSelected(true);
                    }
                    final MDocument editorDocument = getDocument();
                    final MSelectionDocument documentSelectionDocument = getSelectionDoc();
                    NoStructure.addToSelection(editorDocument, documentSelectionDocument);
                    select();
                    invokeSelectionChangedEvent();
                    setLastSelectionToPrepareHistorizing();
                    // Returns before the historize step at the end; selecting changes no
                    // structure, and only the last selection is stored to prepare later
                    // historizing.
                    return true;
                }
                case 25: {
                    // map atoms of the selection, or of the whole molecule if nothing is selected
                    AtomMapper mapper = new AtomMapper();
                    final MSelectionDocument mSelectionDocument = getSelectionDoc();
                    final MoleculeGraph moleculeGraph = mSelectionDocument.getMainMoleculeGraph();
                    final MoleculeGraph editorMolecule;
                    // An empty or null selection means the whole molecule is mapped.
                    if (moleculeGraph != null && !moleculeGraph.isEmpty())
                    {
                        editorMolecule = moleculeGraph;
                    }
                    else
                    {
                        editorMolecule = getMol();
                    }
                    changed = mapper.mapAtoms(editorMolecule, mappingMethod);
                    break;
                }
                case 26: {
                    // unmap atoms
                    AtomMapper mapper = new AtomMapper();
                    final Molecule editorMolecule = getMol();
                    final MSelectionDocument selectionDoc = getSelectionDoc();
                    changed = mapper.unmapAtoms(editorMolecule, selectionDoc);
                    break;
                }
                // Codes 27 to 29 only store the mapping method used by a later map command (code
                // 25); nothing changes, so no history entry is made.
                case 27:
                case 28:
                case 29:
                    this.mappingMethod = commandFlag;
                    break;
                case 34:
                    changed = plane3DFragment();
                    break;
                default:
                    break;
            }
        }

        if (changed)
        {
            historize(changed);
        }
        return changed;
    }

    /**
     * Selects all the atoms, bonds, sgroups, collections
     * which are not currently selected in this component.
     */
    public void inverseSelection()
    {
        Molecule editorMolecule = getMol();
        synchronized (editorMolecule.getLock())
        {
            InverseSelection inverseSelection = new InverseSelection(getDocument(), getSelectionDoc());
            inverseSelection.invoke();
            invokeSelectionChangedEvent();
            setLastSelectionToPrepareHistorizing();
        }
    }

    /* direct editing */

    /**
     * Clears the current fragment and the selection and resets the editor.
     */
    public synchronized void fullReset()
    {
        // The selection is reset before the editor, and the selection-changed event fires again
        // after the reset so listeners see the final state.
        clearCurrentFragment();
        unselect();
        select();
        invokeSelectionChangedEvent();
        clearLastSelectionToPrepareHistorizing();
        resetEditor();
        invokeSelectionChangedEvent();
    }

    /**
     * Clears current fragment.
     */
    public synchronized void clearCurrentFragment()
    {
        clearCurfrag();
        bondDrawMode = false;
    }

    /**
     * Checks if there is at least one atom mapped in the document.
     *
     * @return true if there is mapped atoms, false otherwise.
     */
    public boolean hasMappedAtom()
    {
        boolean enable = false;
        final MSelectionDocument selectionDocument = getSelectionDoc();
        final MoleculeGraph selectionDocumentMainMoleculeGraph = selectionDocument.getMainMoleculeGraph();
        final boolean selectionIsNotEmpty = selectionDocumentMainMoleculeGraph != null && !selectionDocumentMainMoleculeGraph.isEmpty();
        final MoleculeGraph moleculeGraph;
        if (selectionIsNotEmpty)
        {
            moleculeGraph = selectionDocumentMainMoleculeGraph;
        }
        else
        {
            moleculeGraph = getMol();
        }
        // The loop stops at the first atom whose map number is positive; an empty selection means
        // the whole molecule is searched.
        for (int atomIndex = 0; !enable && atomIndex < moleculeGraph.getAtomCount(); ++atomIndex)
        {
            if (moleculeGraph.getAtom(atomIndex).getAtomMap() > 0)
            {
                enable = true;
            }
        }
        return enable;
    }

    public boolean hasContractableOrExpandableSgroup(final boolean contract)
    {
        boolean enable = false;
        final Molecule molecule = getMol();
        final MSelectionDocument selectionDocument = getSelectionDoc();
        final MoleculeGraph selectionDocumentMainMoleculeGraph = selectionDocument.getMainMoleculeGraph();
        // With no sgroups at all the answer is false for both directions.
        final boolean thereIsMoreThanZeroSgroupInTheMolecule = molecule.getSgroupCount() != 0;
        if (thereIsMoreThanZeroSgroupInTheMolecule)
        {
            final boolean selectionMoleculeIsEmpty = selectionDocumentMainMoleculeGraph.isEmpty();
            // With nothing selected, the whole molecule is searched for one expandable or
            // contractable sgroup.
            if (selectionMoleculeIsEmpty)
            {
                final boolean thereIsExpandableSgroup = molecule.findExpandableSgroup() != null;
                final boolean thereIsContractableSgroup = molecule.findContractableSgroup() != null;
                enable = (thereIsExpandableSgroup && !contract)
                    || (thereIsContractableSgroup && contract);
            }
            else
            {
                boolean contractedSgroup = false;
                boolean expandedSgroup = false;
                for (int atomIndex = 0; atomIndex < selectionDocumentMainMoleculeGraph.getAtomCount(); ++atomIndex)
                {
                    final MolAtom atom = selectionDocumentMainMoleculeGraph.getAtom(atomIndex);
                    // A selected sgroup atom stands for a contracted sgroup.
                    if (atom instanceof SgroupAtom)
                    {
                        contractedSgroup = true;
                    }
                    else
                    {
                        final Sgroup sgroup = molecule.findSgroupContaining(atom);
                        if (sgroup != null)
                        {
                            if (sgroup instanceof Expandable)
                            {
                                final Expandable expandable = (Expandable) sgroup;
                                final boolean isNotExpanded = !expandable.isExpanded();
                                contractedSgroup |= isNotExpanded;
                            }
                            if (sgroup instanceof Expandable)
                            {
                                final Expandable expandable = (Expandable) sgroup;
                                expandedSgroup |= expandable.isExpanded();
                            }
                        }
                    }
                }
                // Contract asks for an expanded sgroup in the selection, expand for a contracted
                // one.
                enable = (contractedSgroup && !contract)
                    || (expandedSgroup && contract);
            }
        }
        return enable;
    }

    /**
     * Checks if auto atom mapping is possible.
     *
     * @return always true.
     */
    public boolean isAutoAtomMappingPossible()
    {
        return true;
    }

    /**
     * finds the data sgroup to be selected to modify.
     * @return the Data Sgroup to be selected. It may be contracted or expanded. Null if neither a selected nor a
     * pointed data Sgroup is found.
     */
    public DataSgroup getCurrentDataSgroup()
    {
        DataSgroup result = getSelectedDataSgroup();
        if (result == null)
        {
            result = getPointedDataSgroup();
        }
        return result;
    }

    /**
     * Finds the data sgroup at the pointer position, or the data sgroup of the pointed atom,
     * bond or sgroup.
     *
     * @return the data sgroup found, or null if there is not any.
     */
    public DataSgroup getPointedDataSgroup()
    {
        // Precedence: an sgroup at the pointer, then the pointed atom, then a pointed sgroup, then
        // the first and second atom of a pointed bond; the first data sgroup found wins.
        final Molecule molecule = getMol();
        final DPoint3 pointerPosition = getPointerPos();
        final Sgroup sgroup = findSgroupAt(pointerPosition.x, pointerPosition.y);
        final boolean isDataSgroup = sgroup instanceof DataSgroup;
        if (isDataSgroup)
        {
            return (DataSgroup) sgroup;
        }
        final PointedObject pointedObject = getPointedObject();
        if (pointedObject instanceof AtomPO)
        {
            final AtomPO atomPO = (AtomPO) pointedObject;
            final MolAtom atom = atomPO.getAtom();
            DataSgroup dataSgroupOfAtom = getDataSgroupOfAtom(atom, molecule);
            if (dataSgroupOfAtom != null)
            {
                return dataSgroupOfAtom;
            }
        }
        else if (pointedObject instanceof SgroupPO)
        {
            final SgroupPO sgroupPO = (SgroupPO) pointedObject;
            if (sgroupPO.getSgroup() instanceof DataSgroup)
            {
                return (DataSgroup) sgroupPO.getSgroup();
            }
        }
        else if (pointedObject instanceof BondPO)
        {
            final BondPO bondPO = (BondPO) pointedObject;
            final MolBond molBond = bondPO.getBond();
            final MolAtom molAtom = molBond.getAtom1();
            DataSgroup dataSgroupOfAtomsg = getDataSgroupOfAtom(molAtom, molecule);
            if (dataSgroupOfAtomsg != null)
            {
                return dataSgroupOfAtomsg;
            }
            final MolBond bond = bondPO.getBond();
            final MolAtom atom = bond.getAtom2();
            dataSgroupOfAtomsg = getDataSgroupOfAtom(atom, molecule);
            if (dataSgroupOfAtomsg != null)
            {
                return dataSgroupOfAtomsg;
            }
        }
        return null;
    }

    /**
     * @return the data sgroup of the first selected atom it has or null if there isn't any.
     */
    public DataSgroup getSelectedDataSgroup()
    {
        final Molecule molecule = getMol();
        final MSelectionDocument selectionDocument = getSelectionDoc();
        final MoleculeGraph selectedMoleculeGraph = selectionDocument.getMainMoleculeGraph();
        // Atoms are tried in selection order, so the result is the data sgroup of the first
        // selected atom that has one.
        for (int atomIndex = 0; atomIndex < selectedMoleculeGraph.getAtomCount(); ++atomIndex)
        {
            final MolAtom atom = selectedMoleculeGraph.getAtom(atomIndex);
            final DataSgroup dataSgroup = getDataSgroupOfAtom(atom, molecule);
            final boolean dataSgroupIsPresent = dataSgroup != null;
            if (dataSgroupIsPresent)
            {
                return dataSgroup;
            }
        }
        return null;
    }

    /**
     * Returns the data Sgroup of the atom.
     * @param a an atom
     * @param mol the molecule container
     * @return the first data sgroup containing the atom or null if there is not any.
     */
    private DataSgroup getDataSgroupOfAtom(MolAtom a, Molecule mol)
    {
        // Sgroup atoms are never matched; for other atoms the data sgroup with the lowest index
        // containing the atom is returned.
        if (!(a instanceof SgroupAtom))
        {
            for (int i = 0; i < mol.getSgroupCount(); ++i)
            {
                Sgroup sgroup = mol.getSgroup(i);
                if (sgroup instanceof DataSgroup && sgroup.indexOf(a) != -1)
                {
                    return (DataSgroup) sgroup;
                }
            }
        }
        return null;
    }

    boolean canSetAbsStereo(final boolean canAbsoluteStereo)
    {
        final Molecule molecule = getMol();
        final MoleculeGraph mainMoleculeGraph = getSelectionDoc().getMainMoleculeGraph();
        final SelectionMolecule selectionMoleculeFromSelectionDoc = (SelectionMolecule) mainMoleculeGraph;
        final SelectionMolecule selectionMolecule;
        // An empty selection is passed on as null, which means every structure is in scope.
        if (selectionMoleculeFromSelectionDoc.isEmpty())
        {
            selectionMolecule = null;
        }
        else
        {
            selectionMolecule = selectionMoleculeFromSelectionDoc;
        }
        return canSetAbsStereoInSelection(molecule, selectionMolecule, canAbsoluteStereo);
    }

    /**
     * True if any structure in scope has an absolute stereo flag different from the requested
     * value, that is, if setting the flag would change something.
     */
    private boolean canSetAbsStereoInSelection(final Molecule molecule, final SelectionMolecule selectionMolecule,
                                               final boolean canAbsoluteStereo)
    {
        final RxnMolecule rxnMolecule = RxnMolecule.getReaction(molecule);
        final RgMoleculeGraphIface rgroupMolecule;
        if (molecule instanceof RgMoleculeGraphIface)
        {
            rgroupMolecule = (RgMoleculeGraphIface) molecule;
        }
        else
        {
            rgroupMolecule = null;
        }
        final boolean thereIsNoSelection = selectionMolecule == null;
        final boolean rgroupMoleculeIsPresent = rgroupMolecule != null;
        // With R-groups the root (or the reaction components) is tested first, then every R-group
        // member; a false result from the reaction test does not end the search.
        if (rgroupMoleculeIsPresent && rgroupMolecule.getRgroupCount() > 0)
        {
            final MoleculeGraph rootStructure = rgroupMolecule.getRootG();
            final boolean reactionMoleculeIsPresent = rxnMolecule != null;
            if (reactionMoleculeIsPresent)
            {
                if (canSetAbsStereoForReactionComponent(rxnMolecule, selectionMolecule, canAbsoluteStereo))
                {
                    return true;
                }
            }
            else
            {
                if ((thereIsNoSelection || selectionMolecule.contains(rootStructure)) && rootStructure.isAbsStereo() != canAbsoluteStereo)
                {
                    return true;
                }
            }
            final int rgroupCount = rgroupMolecule.getRgroupCount();
            for (int rgroupIndex = 0; rgroupIndex < rgroupCount; ++rgroupIndex)
            {
                final int rgroupMemberCount = rgroupMolecule.getRgroupMemberCount(rgroupIndex);
                for (int memberIndex = 0; memberIndex < rgroupMemberCount; ++memberIndex)
                {
                    final MoleculeGraph rgroupMemberRootStructure = rgroupMolecule.getRgroupMemberG(rgroupIndex, memberIndex);
                    if ((thereIsNoSelection || selectionMolecule.contains(rgroupMemberRootStructure)) && rgroupMemberRootStructure.isAbsStereo() != canAbsoluteStereo)
                    {
                        return true;
                    }
                }
            }
        }
        else
        {
            if (rxnMolecule != null)
            {
                // Without R-groups the reaction answer is final and the molecule itself is not
                // tested.
                return canSetAbsStereoForReactionComponent(rxnMolecule, selectionMolecule, canAbsoluteStereo);
            }
            if (thereIsNoSelection || selectionMolecule.contains(molecule))
            {
                return molecule.isAbsStereo() != canAbsoluteStereo;
            }
        }
        return false;
    }

    private boolean canSetAbsStereoForReactionComponent(final RxnMolecule rxnMolecule,
                                                        final SelectionMolecule selectionMolecule, final boolean canAbsoluteStereo)
    {
        // Components of all three structure types of the reaction are scanned; a component is in
        // scope when nothing is selected or the selection contains it.
        for (int structureTypeIndex = 0; structureTypeIndex < 3; ++structureTypeIndex)
        {
            for (int componentIndex = 0; componentIndex < rxnMolecule.getComponentCount(structureTypeIndex); ++componentIndex)
            {
                final Molecule molecule = rxnMolecule.getComponent(structureTypeIndex, componentIndex);
                final boolean thereIsNoSelection = selectionMolecule == null;
                if ((thereIsNoSelection || selectionMolecule.contains(molecule)) && molecule.isAbsStereo() != canAbsoluteStereo)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Change current settings.
     *
     * @param cmd command flag
     * @param arg numerical argument of the command which is associated with
     */
    public synchronized void edit(final int cmd, final double arg)
    {
        // Code 12 sets the merge distance and 13 the stick distance; these codes mean something
        // else in the single-argument edit, and other codes are ignored.
        switch (cmd)
        {
            case 12:
                this.mergedst = arg;
                break;
            case 13:
                this.stickdst = arg;
                break;
            default:
                break;
        }
    }

    /**
     * Sets the wanted molecule as the current one in this editor.
     */
    public synchronized void setMol(Molecule mol)
    {
        setMol(mol, () -> {});
    }

    /**
     * Sets the wanted molecule as the current one in this editor.
     * The given action runs before the new state is historized.
     */
    public synchronized void setMol(Molecule mol, Runnable preHistorize)
    {
        setDocument(mol.getDocument(), false);
        ImportUtil.fixAbbreviation(mol);
        resetEditor();
        preHistorize.run();
        historize(false);
        // A molecule that did not come from a file counts as edited from the start.
        documentEdited = !isOriginAFile(mol);
        getPainter().setRTransformFromDocument(mol.getDocument());
    }

    /**
     * Applies a command to the connected object of the specified drawing object.
     *
     * @param cmd command flag
     * @param mo  the drawing object
     * @param arg argument of the command
     * @return true if the object was found in the document, false otherwise
     */
    public synchronized boolean edit(final int cmd, final MObject mo, final int arg) {
        int index = document.indexOf(mo);
        if (index < 0)
            return false;

        final MObject mo1 = document.getConnectedObject(index);
        if (mo1 != null) {
            switch (cmd) {

                // Codes 2 to 5, 8 and 9 cast without a type check, so the connected object must be
                // an MPolyline (2 to 4) or an MTextBox (5, 8, 9); codes 6 and 7 are skipped for
                // anything but an MRectangle.
                case 0:
                    document.moveObject(mo1, arg);
                    break;
                case 2:
                    ((MPolyline) mo1).setArrowFlags(0, arg);
                    break;
                case 3:
                    ((MPolyline) mo1).setArrowFlags(1, arg);
                    break;
                case 4:
                    ((MPolyline) mo1).setFlags(arg);
                    break;
                case 5:
                    ((MTextBox) mo1).setBaseFontStyle(arg);
                    break;
                case 6:
                    if (mo1 instanceof MRectangle) {
                        ((MRectangle) mo1).setTOption(arg);
                    }
                    break;
                case 7:
                    if (mo1 instanceof MRectangle) {
                        ((MRectangle) mo1).setTCenter(arg);
                    }
                    break;
                case 8:
                    ((MTextBox) mo1).setHorizontalAlignment(arg);
                    break;
                case 9:
                    ((MTextBox) mo1).setVerticalAlignment(arg);
                    break;
                default:
                    break;
            }
            // A history entry is written for any command code, including unknown ones, once a
            // connected object is found.
            historize(false);
            return true;
        }
        return false;
    }

}
