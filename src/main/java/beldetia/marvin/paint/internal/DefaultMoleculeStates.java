/*
 * Answers the per-atom and per-document questions a molecule painter asks. Label text comes from
 * the atom labeller; fonts, colors and visibility come from the shared painter state; scale comes
 * from the paint settings. Its main job is building the ordered list of things to draw:
 * getPaintableObjects walks the document's structures and other visible objects, expanding each
 * molecule graph into its visible bonds, incipient bonds and atoms. The transparent flag, set
 * through setTransparent, changes that order so atoms come before bonds and each graph comes
 * before its parts. The 0x4000000 display-option bit decides, in three places, whether an R-group
 * graph is reduced to its root graph or replaced by its graph union.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class DefaultMoleculeStates implements MoleculeStates {

    private final MolPainterCommon common;

    private final AtomLabeller atomLabeller;

    private final MolPainterTransformations transformations;

    private final PaintSettings paintSettings;

    /**
     * Read by fillObjectArray on every call, so changing it between calls changes the order of the
     * paintable list.
     */
    private boolean transparent;

    DefaultMoleculeStates(
            MolPainterCommon common,
            AtomLabeller atomLabeller,
            PaintSettings paintSettings,
            MolPainterTransformations transformations) {

        this.common = common;
        this.atomLabeller = atomLabeller;
        this.paintSettings = paintSettings;
        this.transformations = transformations;
    }

    public int getLabelVisibility(MolAtom atom) {
        return atomLabeller.getLabelVisibility(atom);
    }

    /**
     * The labeller receives the current view transform along with the atom.
     */
    public String getTheActuallyPaintedLabel(MolAtom atom) {
        return atomLabeller.getTheActuallyPaintedLabel(atom, transformations.getViewTransform());
    }

    public String getExtraLabels(MolAtom atom, int atomIndex) {
        return atomLabeller.getExtraLabels(atom, atomIndex);
    }

    public void resetLabellerAndSetMolecule(MoleculeGraph graphUnion) {
        // Reset comes first so the labeller holds no state from an earlier molecule when the new
        // union graph is set.
        atomLabeller.reset();
        atomLabeller.setMol(graphUnion);
    }

    public boolean isTransparent() {
        return transparent;
    }

    public boolean isLonePairPainterNeeded(MolAtom a, int atomIndex, MoleculeGraph molg) {
        int dispopts = common.getDispopts();
        int lonePairCount = 0;

        // A lone pair count is taken only when bit 0x1000000 is set; bit 0x8000000 then picks the
        // graph's computed count over the atom's stored electron property.
        boolean lonePairVisible = (dispopts & 0x1000000) != 0;
        if (lonePairVisible) {
            boolean lonePairAutocalc = (dispopts & 0x8000000) != 0;
            lonePairCount = lonePairAutocalc
                    ? molg.getLonePairCount(atomIndex) : a.getElectronProp();
        }

        // negative electron property values: only -1 counts as a single lone pair
        if (lonePairCount < 0) {
            // For example, a property of -1 becomes 1 while -2 becomes 0.
            if (lonePairCount == -1) {
                lonePairCount = 1;
            } else {
                lonePairCount = 0;
            }
        }
        boolean lonePairPainterNeeded = false;

        // Even when lone pairs are hidden and the count stays 0, a nonzero radical or any
        // lone-pair electron container on the atom still requires the painter.
        if (lonePairCount > 0
                || a.getRadicalValue().getIntValue() != 0
                || MElectronContainer.collectLonePairContainersOfAtom(a).size() > 0) {
            lonePairPainterNeeded = true;
        }
        return lonePairPainterNeeded;
    }

    /**
     * Reset all temporary arrow objects which are stored in atom temp obj
     */
    public void resetAtomsTemporaryEflowProperties(MolAtom a, MDocument doc) {
        // Drops the values cached under these five keys, then resets each electron-flow arrow
        // ending at this atom against the document.
        a.storeTemporaryObject("lonePairCoords", null);
        a.storeTemporaryObject("radicalCoords", null);
        a.storeTemporaryObject("lonePairRealCoords", null);
        a.storeTemporaryObject("radicalState", null);
        a.storeTemporaryObject("lonePairState", null);

        for (MEFlow eFlow : MEFlow.getEFlowsToAtom(a)) {
            eFlow.resetBaseElectronContainer(a, doc);
            eFlow.setSkipsToEndPoints();
        }
    }

    /**
     * Search objects, which need to be paint in the specified document and possibly in the molg. Linear chain polymers or reactions etc. may contain
     * molecules which are also has to be paint.
     */
    public List<Object> getPaintableObjects(MDocument document, MoleculeGraph moleculeGraph, List<MolAtom[]> incipientBonds) {
        List<Object> objects = new LinkedList<Object>();

        // A caller-supplied graph wins; otherwise the document's main graph is looked up.
        MoleculeGraph mainMoleculeGraph = (moleculeGraph == null) ? getMainMoleculeGraph(document) : moleculeGraph;

        boolean documentIsNotPresent = (document == null);
        // Without a document only the single graph is expanded, and incipient bonds are ignored.
        if (documentIsNotPresent) {
            fillObjectArray(objects, mainMoleculeGraph, null);
        } else {
            fillObjectArray(objects, document, incipientBonds);
        }

        // Callers get a read-only view that keeps the order built by fillObjectArray.
        return Collections.unmodifiableList(objects);
    }

    public boolean hasSgroups(MoleculeGraph mainMoleculeGraph) {
        if (mainMoleculeGraph instanceof Molecule) {
            Molecule mm = (Molecule) mainMoleculeGraph;

            if (mm.getSgroupCount() > 0) {
                return true;
            }
        }
        return false;
    }

    public int getLineThicknessAsInt() {
        // Rounds and clamps to at least 1: 0.4 rounds to 0 and becomes 1, while 2.6 becomes 3.
        int w = (int) Math.round(getLineThickness());
        return (w > 1) ? w : 1;
    }

    public FontSettings getFontSettingsForAtom(Graphics2D g, MolAtom a, MDocument doc) {
        // Scale-based defaults from common pass through paintSettings, and the result is then
        // adjusted for the atom and its document.
        FontSettings fontSettings = paintSettings.getFontSettings(common.getFontSettingsFor(paintSettings.getScale(), g));
        return common.getAtomSetFontSettings(a, doc, paintSettings.getScale(), g, fontSettings);
    }

    public Color getColor(MolAtom a, MDocument doc) {
        return common.getColor(a, doc, paintSettings.getColors());
    }

    public MoleculeGraph getMainMoleculeGraph(MDocument doc) {
        int n = doc.getObjectCount();
        MoleculeGraph main = null;

        // Structures and molecule movies are scanned in document order. A later non-empty graph
        // replaces the current pick, and an empty one is taken only if nothing was picked yet. For
        // [empty A, B, empty C] the result is B; if all are empty it is A; with no structures it
        // is null.
        for (int j = 0; j < n; j++) {
            MObject o = doc.getObject(j);

            if (o instanceof MChemicalStruct) {
                MChemicalStruct mcs = (MChemicalStruct) o;
                MoleculeGraph molg = mcs.getMoleculeGraph();

                if ((main == null) || (!molg.isEmpty())) {
                    main = molg;
                }
            } else if ((Object) o instanceof MMoleculeMovie) {
                MMoleculeMovie mmm = (MMoleculeMovie) (Object) o;
                MoleculeGraph molg = mmm.getCurrentMolecule();

                if ((main == null) || (!molg.isEmpty())) {
                    main = molg;
                }
            }
        }
        return (main);
    }

    /**
     * Find and extract the bond which belong to the specified molecule.
     *
     * @param u the incipient bonds
     * @param m the molecule in which the bond has to be found
     */
    public List<MolAtom[]> findIncipientBondsInMol(List<MolAtom[]> u, MoleculeGraph m) {
        // Stays null when u is null or nothing matches, so callers must check for null rather than
        // for an empty list.
        List<MolAtom[]> v = null;

        if (u != null) {
            for (int i = 0; i < u.size(); i++) {
                MolAtom[] atoms = u.get(i);

                // Matching uses only the first atom of each pair.
                if (m.contains(atoms[0])) {
                    if (v == null) {
                        v = new ArrayList<MolAtom[]>();
                    }
                    v.add(atoms);
                    // Removing from u changes the caller's list; the decrement revisits index i,
                    // which now holds the next element.
                    u.remove(i);
                    i--;
                }
            }
        }
        return v;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    private double getLineThickness() {
        // The thickness is read while holding common's monitor.
        synchronized (common) {
            return common.getLineThicknessForScale(paintSettings.getScale());
        }
    }

    /**
     * Structures and movies are expanded in place, and any other object is added only if common
     * reports it visible. The per-graph passes take matched incipient bonds out of the shared
     * list, so only the unmatched ones are appended at the end.
     */
    private void fillObjectArray(List<Object> objs, MDocument doc, List<MolAtom[]> allIncipientBonds) {
        for (MObject o : doc.getAllObjects()) {
            if (o instanceof MChemicalStruct) {
                MChemicalStruct mcs = (MChemicalStruct) o;
                MoleculeGraph molg = mcs.getMoleculeGraph();

                // In transparent mode the graph comes before its atoms and bonds; otherwise its
                // parts come first and the graph last.
                if (isTransparent()) {
                    objs.add(molg);
                    fillObjectArray(objs, molg, allIncipientBonds);
                } else {
                    fillObjectArray(objs, molg, allIncipientBonds);
                    objs.add(molg);
                }
            } else if ((Object) o instanceof MMoleculeMovie) {
                MMoleculeMovie mmm = (MMoleculeMovie) (Object) o;
                MoleculeGraph molg = mmm.getCurrentMolecule();

                if (isTransparent()) {
                    objs.add(molg);
                    fillObjectArray(objs, molg, allIncipientBonds);
                } else {
                    fillObjectArray(objs, molg, allIncipientBonds);
                    objs.add(molg);
                }
            } else if (common.isVisibleObject(o, doc)) {
                objs.add(o);
            }
        }
        if (allIncipientBonds != null) {
            for (MolAtom[] allIncipientBond : allIncipientBonds) {
                objs.add(allIncipientBond);
            }
        }

    }

    private void fillObjectArray(List<Object> objs, MoleculeGraph molg, List<MolAtom[]> allIncipientBonds) {
        int dispopts = common.getDispopts();
        RenderingStyle style = RenderingStyle.get(dispopts);
        int enableRgroups = dispopts & 0x4000000;
        MoleculeGraph umol;

        // An R-group graph with bit 0x4000000 clear is drawn through its root graph only; every
        // other graph is drawn through its graph union.
        if ((molg instanceof RgMoleculeGraphIface) && (enableRgroups == 0)) {
            umol = ((RgMoleculeGraphIface) molg).getRootG();
        } else {
            umol = molg.getGraphUnion();
        }

        // In transparent mode atoms are added before the bonds; otherwise they are added after
        // them.
        if (isTransparent()) {
            fillAtoms(umol, objs);
        }

        // Spacefill style adds no bonds at all.
        int nb = style.equals(RenderingStyle.SPACEFILL) ? 0 : umol.getBondCount();
        int i;

        for (i = 0; i < nb; i++) {
            MolBond b = umol.getBond(i);
            int g1 = b.getAtom1().getSetSeq();
            int g2 = b.getAtom2().getSetSeq();

            // A bond is kept only when the sets of both its atoms are visible.
            if (common.isSetVisible(g1) && common.isSetVisible(g2)) {
                objs.add(umol.getBond(i));
            }
        }
        // Matches against molg, not umol, and removes the matched pairs from the shared list.
        List<MolAtom[]> incb = findIncipientBondsInMol(allIncipientBonds, molg);

        if (incb != null) {
            // Walks backwards, so matched incipient bonds are added in the reverse of their found
            // order.
            for (i = incb.size() - 1; i >= 0; i--) {
                MolAtom[] atoms = incb.get(i);
                int g1 = atoms[0].getSetSeq();
                int g2 = atoms[1].getSetSeq();

                if (common.isSetVisible(g1) && common.isSetVisible(g2)) {
                    objs.add(atoms);
                }
            }
        }

        if (!isTransparent()) {
            fillAtoms(umol, objs);
        }
    }

    private void fillAtoms(MoleculeGraph umol, List<Object> objs) {
        int na = umol.getAtomCount();

        for (int i = 0; i < na; i++) {
            MolAtom a = umol.getAtom(i);

            if (common.isSetVisible(a.getSetSeq())) {
                objs.add(a);
            }
        }
    }

    @Override
    public MoleculeGraph getMoleculeGraph(MDocument document, MoleculeGraph moleculeGraph) {
        return moleculeGraph == null ? getMainMoleculeGraph(document) : moleculeGraph;
    }

    @Override
    public MDocument getPaintDocument(MDocument document, MoleculeGraph mainMoleculeGraph, MoleculeGraph unionMolecule) {
        // When isRGroupEnabled is true, the document is taken from the union molecule's parent
        // instead of the argument.
        boolean rGroupIsEnabled = isRGroupEnabled(mainMoleculeGraph, common.getDispopts());
        MDocument paintDocument;
        if (rGroupIsEnabled) {
            paintDocument = unionMolecule.getParent().getDocument();
        } else {
            paintDocument = document;
        }

        return paintDocument;
    }

    @Override
    public MoleculeGraph getUnionMolecule(MoleculeGraph mainMoleculeGraph) {
        // Makes the same choice as fillObjectArray: the root graph for an R-group graph with bit
        // 0x4000000 clear, and the graph union otherwise.
        boolean rGroupIsEnabled = isRGroupEnabled(mainMoleculeGraph, common.getDispopts());
        if (rGroupIsEnabled) {
            return ((RgMoleculeGraphIface) mainMoleculeGraph).getRootG();
        } else {
            return mainMoleculeGraph.getGraphUnion();
        }
    }

    private boolean isRGroupEnabled(MoleculeGraph mainMoleculeGraph, int displayOptions) {
        // Returns true only for an R-group graph with bit 0x4000000 clear.
        boolean isRgroupsEnabled = (displayOptions & 0x4000000) != 0;
        boolean isRgMoleculeGraphIfacePresent = (mainMoleculeGraph instanceof RgMoleculeGraphIface);
        return isRgMoleculeGraphIfacePresent && (!isRgroupsEnabled);
    }
}
