/*
 * Computes the rectangle, in transformed drawing coordinates, that a molecule graph covers when
 * painted, by growing one shared rectangle through appendToBounds. The public calcBounds resets
 * that rectangle and picks which atoms to measure, either every atom or the ones kept in the
 * BorderAtomCache. It then splits the graph into reaction and R-group parts and hands them to the
 * private calcBounds. That method adds, in a fixed order, sgroup scripts, data labels and
 * multicenter shadows, document objects, the Absolute label, atoms, bonds, R-logic, R-group
 * definitions and registry text, and last a margin. Because the bounds, atoms and cache fields
 * persist, the instance holds only the result of its most recent calculation. Two static helpers,
 * for text boxes and multicenter shadows, work without an instance.
 */
package beldetia.marvin.paint.internal.bounds;

import beldetia.common.util.tex.FontType;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.DataSgroupPaintingUtil;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.MoleculePaintingUtil;
import beldetia.marvin.paint.internal.RLogicPainter;
import beldetia.marvin.paint.internal.RgroupPainter;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.paint.ChargeSignFactoryBuilder;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.paint.internal.util.FontUtil;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondContainer;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondEntity;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MObjectContainer;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MReactionSign;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * The bounds field is the running union for one calculation, while atoms and borderAtomCache carry
 * state from one calcBounds call to the next.
 */
public class BoundCalculator {

    /**
     * minX, minY, maxX, maxY
     */
    private static final double[] EXTREMAL_MIN_MAX_ARRAY = new double[]{
            Double.MAX_VALUE,
            Double.MAX_VALUE,
            -Double.MAX_VALUE,
            -Double.MAX_VALUE
    };
    private final MolPainterCommon common;
    private final AtomLabeller atomLabeller;
    private final ExtraLabelCalculator extraLabelPositionCalculator;
    private final LabelRegister labelRegister;
    /**
     * Switches that decide which optional parts are measured: document objects, the Absolute
     * label, R-logic, atom caching and selection dots on carbons.
     */
    private BoundCalculationSettings settings;
    /**
     * Null means nothing has been appended yet, and appendToBounds builds it from the first
     * rectangle it receives.
     */
    private Rectangle2D bounds;
    /**
     * Created lazily when caching is enabled and then filled by calcAtomBounds, so the next call
     * can measure only the atoms it registered.
     */
    private BorderAtomCache borderAtomCache;
    /**
     * The atoms whose label bounds are measured: either the whole graph or the subset taken from
     * the cache.
     */
    private MolAtom[] atoms;

    /**
     * @param common                  common settings for painting objects
     * @param settings                Bound calculation settings
     * @param atomLabeller            AtomLabeller object
     * @param extraLabelPositionClaculator ExtraLabelClaculator object
     * @param labelRegister LabelRegister
     */
    BoundCalculator(MolPainterCommon common, BoundCalculationSettings settings,
                    AtomLabeller atomLabeller, ExtraLabelCalculator extraLabelPositionClaculator,
                    LabelRegister labelRegister) {
        // Only references are stored, and applyAbs builds a second calculator that shares these
        // same collaborators.
        this.common = common;
        this.settings = settings;
        this.atomLabeller = atomLabeller;
        this.extraLabelPositionCalculator = extraLabelPositionClaculator;
        this.labelRegister = labelRegister;
    }

    /**
     * Calculates bounding rectangle of a molecule drawn at this MolPainter.
     * @param molg a <code>MoleculeGraph</code> object.
     * @param fontSettings font settings used to display the structure
     * @return a <code>Rectangle2D</code> object.
     */
    Rectangle2D calcBounds(MoleculeGraph molg, MolPainterTransformations transformations, FontSettings fontSettings) {
        // For example, a transform scale of -36 with a bond length modifier of 2 gives 18, and the
        // absolute value keeps the scale positive under a mirrored transform.
        double scale = Math.abs(transformations.getTransformScale()) / this.common.getBondLengthScaleModifier();
        // Cleared before the null check, so a null graph leaves no rectangle from the previous
        // call in the field.
        this.bounds = null;
        if (molg == null) {
            return new Rectangle2D.Double(0, 0, 0, 0);
        }

        this.atoms = null;
        // This runs on the whole graph before anything is measured, and the private calcBounds
        // repeats it for each part.
        getRidOfhalfClosedState(molg);
        if (this.settings.isCacheAtoms()) {
            // A missing or invalid cache is replaced, and every atom of the graph is measured.
            if (this.borderAtomCache == null || !this.borderAtomCache.isValid()) {
                this.borderAtomCache = new BorderAtomCache();
                this.atoms = molg.getAtomArray();
            } else {
                // With a valid cache, only the atoms registered last time are measured, but if any
                // of them no longer belongs to molg the code falls back to the full atom array.
                this.atoms = this.borderAtomCache.getAtoms().toArray(new MolAtom[0]);
                for (MolAtom atom : this.atoms) {
                    if (!molg.contains(atom)) {
                        /* User has changed the molecule -> registered atom doesn't belong to molecule for which
                         * bounds needed */
                        this.atoms = molg.getAtomArray();
                        break;
                    }
                }
                // The cache is emptied so that calcAtomBounds refills it with the pairs from this
                // call.
                this.borderAtomCache.reset();
            }
        } else {
            this.atoms = molg.getAtomArray();
        }

        // Null for graphs that are not Molecules; in that case the graph is measured on its own in
        // the else branch.
        List<MoleculeGraph> molecules = collectSubMolecules(molg);
        if (molecules != null) {
            // A container that is not an RgMolecule is added alongside its parts when document
            // bounds are on, so that its own objects get measured.
            if ((molg instanceof MObjectContainer) && !(molg instanceof RgMolecule) &&
                    this.settings.isCalcDoc() && !molecules.contains(molg)) {
                molecules.add(molg);
            }
            return calcBounds(molecules.toArray(new MoleculeGraph[0]), transformations,
                    scale, fontSettings);
        }
        else {
            return calcBounds(new MoleculeGraph[] { molg }, transformations,
                    scale, fontSettings);
        }
    }


    /**
     * The order matters: R-logic and R-group definitions are placed relative to the bounds already
     * collected, so atoms and bonds must be appended before them, and the margin must come last.
     */
    private Rectangle2D calcBounds(MoleculeGraph[] mols, MolPainterTransformations transformations, double scale, FontSettings fontSettings) {
        bounds = null;
        // Falls back to common's font settings for this scale when the caller passed none.
        FontSettings initedFontSettings = initFontSettings(scale, fontSettings);
        for (int imol = 0; imol < mols.length; imol++) {
            MoleculeGraph graph = mols[imol];
            getRidOfhalfClosedState(graph);
            calcMolBounds(graph, transformations.getTransformMatrix(), initedFontSettings);

            MDocument doc = graph.getDocument();
            // An MObjectContainer is always passed on to calcDocBounds, and
            // getObjectListToCalculateWith then limits it to brackets when document calculation is
            // off.
            if ((doc != null && settings.isCalcDoc()) || (graph instanceof MObjectContainer)) {
                calcDocBounds(transformations.getTransformMatrix(), graph, scale, initedFontSettings);
            }
            // Adds the Absolute label only when it is enabled and the graph reports absolute
            // stereo.
            if (settings.isCalcAbs() && graph.isAbsStereo()) {
                applyAbs(initedFontSettings, graph, transformations);
            }
        }
        // Atoms and bonds are measured once for all parts together, after the per-graph loop.
        calcAtomBounds(mols, transformations, initedFontSettings);
        calcBondBounds(mols, transformations);

        Optional<RgMolecule> rgMoleculeOpt = getRgMolecule(mols);

        if (settings.isCalcRlogic()) {
            // RLogicPainter receives the bounds gathered so far, which is why this call follows
            // the atom and bond steps.
            rgMoleculeOpt.ifPresent(rgMol -> this.appendRLogicToBounds(rgMol, initedFontSettings));
        }
        rgMoleculeOpt.ifPresent(rgMol -> this.appendRgroupToBounds(rgMol, initedFontSettings));
        // The registry text is decoded from the first part only. If nothing has been measured yet,
        // each decoded string's box and a sample "fq" box are appended. Otherwise the height grows
        // by the ascent of "f"; for example, bounds (0,0,100,50) with an ascent of 9 becomes
        // (0,0,100,59).
        String[] s = mols.length == 0 ? null : MoleculePaintingUtil.decodeRegno(mols[0]);
        if (s != null) {
            if (bounds == null) {
                for (int i = 0; i < s.length; i++) {
                    appendToBounds(initedFontSettings.getBounds(s[i], FontType.Normal));
                }
                appendToBounds(initedFontSettings.getBounds("fq", FontType.Normal));
            } else
                appendToBounds(new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(),
                        bounds.getHeight() + initedFontSettings.getAscent("f", FontType.Normal)));
        }
        // With nothing measured, the result is a zero-size rectangle at the transformed origin, so
        // the caller never receives null.
        if (bounds == null) {
            DPoint3 center = new DPoint3();
            transformations.transform(center);
            bounds = new Rectangle2D.Double(center.x, center.y, 0, 0);
        }
        applyMargin(scale);
        return bounds;
    }

    /**
     * Returns the first part that is itself, or has a parent that is, an R-group graph with at
     * least one R-group.
     */
    private Optional<RgMolecule> getRgMolecule(MoleculeGraph[] mols) {
        for (MoleculeGraph mol : mols) {
            if (isValidRgroup(mol)) {
                return Optional.of((RgMolecule) mol);
            }
            MoleculeGraph parent = mol.getParent();
            if (isValidRgroup(parent)) {
                return Optional.of((RgMolecule) parent);
            }
        }
        return Optional.empty();
    }

    private boolean isValidRgroup(MoleculeGraph mol) {
        return mol instanceof RgMoleculeGraphIface && ((RgMoleculeGraphIface) mol).getRgroupCount() > 0;
    }

    /**
     * Returns a list containing sub-molecules of a molecule (root, rgroups,
     * reactants, agents, products). If no sub-molecules are found, the list
     * contains only the molecule itself. Returns <code>null</code> if the
     * graph is not a <code>Molecule</code>.
     * @param  molg a <code>MoleculeGraph</code> object.
     * @return a <code>java.util.List</code> object.
     */
    private List<MoleculeGraph> collectSubMolecules(MoleculeGraph molg) {
        if (!(molg instanceof Molecule)) {
            return null;
        }

        List<MoleculeGraph> molecules = new ArrayList<>();
        RxnMolecule rxn = RxnMolecule.getReaction(molg);
        if (rxn != null) {
            appendRxnElements(molecules, rxn);
        }

        // An R-group graph contributes its scaffold and members after any reaction components.
        if (molg instanceof RgMoleculeGraphIface) {
            appendRgElements(molecules, (RgMoleculeGraphIface) molg);
        }

        // If no reaction component or R-group part was collected, the graph itself is the only
        // entry.
        if (molecules.isEmpty()) {
            molecules.add(molg);
        }

        return molecules;
    }

    private void appendRxnElements(List<MoleculeGraph> molecules, RxnMolecule rxn) {
        for (Molecule mol : rxn.getReactants()) {
            appendMol(molecules, mol);
        }
        for (Molecule mol : rxn.getAgents()) {
            appendMol(molecules, mol);
        }
        for (Molecule mol : rxn.getProducts()) {
            appendMol(molecules, mol);
        }
    }

    /**
     * R-group components are replaced by their scaffold and members rather than being added whole.
     */
    private void appendMol(List<MoleculeGraph> molecules, Molecule mol) {
        if (mol instanceof RgMoleculeGraphIface) {
            appendRgElements(molecules, (RgMoleculeGraphIface) mol);
        } else {
            molecules.add(mol);
        }
    }

    private void appendRgElements(List<MoleculeGraph> molecules, RgMoleculeGraphIface mol) {
        // An empty scaffold is left out so that it cannot contribute to the bounds.
        Molecule scaffold = (Molecule) mol.getRootG();
        if (scaffold != null && !scaffold.isEmpty()) {
            molecules.add(mol.getRootG());
        }
        // The display option mask 0x4000000 is tested in the loop condition, so when that bit is
        // clear no R-group member is added at all.
        for (int i = 0; i < mol.getRgroupCount() && (this.common.getDispopts() & 0x4000000) != 0; i++) {
            for (int j = 0; j < mol.getRgroupMemberCount(i); j++) {
                MoleculeGraph member = mol.getRgroupMemberG(i, j);
                if(member != null && !member.isEmpty()){
                    molecules.add(member);
                }
            }
        }
    }

    /**
     * Selection molecules are skipped, and any other graph is cast to Molecule. Each sgroup whose
     * XState is 3 is set to 2, so measuring bounds writes to the model.
     */
    private void getRidOfhalfClosedState(MoleculeGraph graph) {
        if (graph instanceof SelectionMolecule) {
            return;
        }
        for (Sgroup sg : ((Molecule) graph).getSgroupArray()) {
            if (sg.getXState() == 3) {
                sg.setXState(2);
            }
        }
    }

    /**
     * A nested calculator measures the graph alone, with document and Absolute calculation off and
     * a zero margin, to get a tight structure rectangle. The label is then placed against that
     * rectangle.
     */
    private void applyAbs(FontSettings fontSettings, MoleculeGraph graph, MolPainterTransformations transformations ) {
        BoundCalculationSettings bcs = new BoundCalculationSettings();
        bcs.setCalcAbs(false);
        bcs.setCalcDoc(false);
        double oldMargin = this.common.getMarginSize();
        // The shared margin is zeroed only for the nested run and is restored just after it.
        this.common.setMarginSize(0);
        BoundCalculator bc = new BoundCalculator(common, bcs, atomLabeller, extraLabelPositionCalculator, labelRegister);
        bc.atoms = graph.getAtomArray();
        Rectangle2D rect = bc.calcBounds(graph, transformations, fontSettings );
        this.common.setMarginSize(oldMargin);

        TeXGraphicsConfiguration tgc = new TeXGraphicsConfiguration(null, "\\bold{Absolute}", fontSettings, LabelPosition.CENTER);
        TeXGraphics txg = TeXGraphicsFactory.getTeXGraphics(tgc);
        Rectangle2D bounds = txg.getBounds2D(new Point2D.Double());

        // place absolute label above structure...
        double signum = Math.signum(transformations.getTransformMatrix().determinant());
        // For example, maxY 200 with a label height of 12 and signum 1 gives y = 224, and minY 10
        // with signum -1 gives y = -14. Either way the label is aligned to the structure's right
        // edge.
        double yCoordinate = signum < 0?rect.getMinY():rect.getMaxY();
        Rectangle2D rectangle = new Rectangle2D.Double(
                rect.getMaxX() - bounds.getWidth(),
                yCoordinate + (2 * bounds.getHeight() * signum),
                bounds.getWidth(),
                bounds.getHeight());

        appendToBounds(rectangle);
    }

    /**
     * Only Molecule graphs carry sgroups, so other graphs add nothing here.
     */
    private void calcMolBounds(MoleculeGraph graph, CTransform3D pretrf, FontSettings baseFontSettings) {
        if (graph instanceof Molecule) {
            calcSgroupBounds((Molecule)graph, baseFontSettings, pretrf);
        }
    }

    /**
     * Adds the visible document objects, the sgroup bond shapes and the NoStructure labels, each
     * in transformed coordinates.
     */
    private void calcDocBounds(CTransform3D pretrf, MoleculeGraph graph, double scale, FontSettings fontSettings) {
        calcMObjectBounds(pretrf, graph);
        calcSgroupBondBounds(graph.getDocument(), pretrf, scale);
        calcNoStructureLabelBounds(graph.getDocument(), fontSettings, pretrf);
    }

    private void calcNoStructureLabelBounds(MDocument document, FontSettings fontSettings, CTransform3D pretrf) {
        // Each label's text box is centred on its transformed location.
        for( NoStructure s : NoStructure.getAllFromDocument( document ) ) {
            TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(null, s.getLabel(), fontSettings, LabelPosition.CENTER);
            TeXGraphics graphics = TeXGraphicsFactory.getTeXGraphics(conf);
            DPoint3 labelCenter = s.getLocation();
            pretrf.transform(labelCenter);
            appendToBounds(graphics.getBounds2D(labelCenter.toPoint2D()));
        }
    }

    private void calcMObjectBounds(CTransform3D pretrf, MoleculeGraph graph) {
        List<MObject> list = getObjectListToCalculateWith(graph);

        for (MObject mo : list) {
            // calculate actual corner points of textboxes
            if (!(mo instanceof MChemicalStruct) && this.common.isVisibleObject(mo, graph.getDocument())) {
                // Cloned so that each object starts from the min at MAX_VALUE and max at
                // -MAX_VALUE seed, for updateBoundingRect to narrow. Reusing the shared array
                // would carry one object's extent into the next.
                double[] objectMinMax = EXTREMAL_MIN_MAX_ARRAY.clone();
                if (mo instanceof MTextBox) {
                    // Text is wrapped and the corner points recomputed first, so
                    // updateBoundingRect sees the current box size.
                    wrapTextAndCalculateTextBoxCorners((MTextBox) mo, pretrf, this.common);
                }
                mo.updateBoundingRect(objectMinMax, pretrf);
                moveBorders(objectMinMax[0], objectMinMax[1], objectMinMax[2], objectMinMax[3]);
            }
        }
    }



    /**
     * Static, so it can be used without a calculator instance. The text is wrapped using the
     * converted transform and the scale from getTextBoxScale.
     */
    public static void wrapTextAndCalculateTextBoxCorners(MTextBox textBox, CTransform3D transform, MolPainterCommon common) {
        CTransform3D t = textBox.convertTransform(transform, true);
        double scale = getTextBoxScale(textBox, transform, common);
        textBox.wrapTextAndSetActualPoints(t, scale);
    }

    /**
     * The scale is |transform scale / modifier × 0.055|. For example, 40 / 2 × 0.055 gives 1.1.
     * Reaction signs are multiplied back by the modifier, giving 2.2, so their scale does not
     * depend on the modifier.
     */
    public static double getTextBoxScale(MTextBox textBox, CTransform3D transform, MolPainterCommon common) {
        double absfontscale = 0.55;

        absfontscale /= 10.0;
        double scale = Math.abs(transform.getScale() / common.getBondLengthScaleModifier() * absfontscale);

        if (textBox instanceof MReactionSign) {
            scale = scale * common.getBondLengthScaleModifier();
        }
        return scale;
    }

    /**
     * With document calculation on, this returns every object of the document or the container.
     * With it off, a container yields only its brackets and anything else yields an empty list.
     */
    private List<MObject> getObjectListToCalculateWith(MoleculeGraph graph) {
        if (graph.getDocument() != null && this.settings.isCalcDoc()) {
            return graph.getDocument().getAllObjects();
        } else if ((graph instanceof MObjectContainer) && this.settings.isCalcDoc()) {
            return ((MObjectContainer) graph).getAllObjects();
        } else if ((graph instanceof MObjectContainer) && !this.settings.isCalcDoc()) {
            return collectBracketsForSgroups(graph);
        }
        return new ArrayList<>();
    }

    private List<MObject> collectBracketsForSgroups(MoleculeGraph graph) {
        List<MObject> sgroupBrackets = new ArrayList<>();
        List<MObject> allObjects = ((MObjectContainer) graph).getAllObjects();
        for (MObject mo : allObjects) {
            if (mo instanceof MBracket) {
                sgroupBrackets.add(mo);
            }
        }
        return sgroupBrackets;
    }

    /**
     * The margin is marginSize × |scale / 18|; for example, a size of 10 at scale 36 grows each
     * side by 20. The enlarged rectangle contains the old one, so the union equals it.
     */
    private void applyMargin(double scale) {
        double margin = this.common.getMarginSize() * Math.abs(scale / 18.0);
        Rectangle2D r2d = new Rectangle2D.Double(
                bounds.getX() - margin,
                bounds.getY() - margin,
                bounds.getWidth() + (2 * margin),
                bounds.getHeight() + (2 * margin));
        bounds.add(r2d.getBounds2D());
    }


    private void calcAtomBounds(MoleculeGraph[] molgs, MolPainterTransformations transformations, FontSettings fontSettings) {
        // Guards against the case where no atom array was chosen.
        if (this.atoms == null) {
            return;
        }

        // Atoms that belong to none of the parts are skipped, for example R-group members left out
        // by the display option. Each measured pair is offered to the cache when caching is on.
        for (MolAtom atom : this.atoms) {
            MoleculeGraph graphForAtom = getGraphForAtom(atom, molgs);
            boolean graphForAtomIsPresent = graphForAtom != null;
            if (graphForAtomIsPresent) {
                AtomBoundCalculator boundCalculator = new AtomBoundCalculator(this.labelRegister, atom, graphForAtom, transformations, fontSettings,
                        this.common, this.atomLabeller, extraLabelPositionCalculator, settings.isCalcSelectionDotsOnCarbons());
                AtomToBoundPair boundPair = new AtomToBoundPair(atom, boundCalculator.getBounds());
                if (settings.isCacheAtoms()) {
                    this.borderAtomCache.registerAtom(boundPair);
                }
                appendToBounds(boundPair.getBounds());
            }
        }
    }

    /**
     * One BondBoundCalculator is shared by every bond of every part.
     */
    private void calcBondBounds(MoleculeGraph[] molgs, MolPainterTransformations transformations) {
        BondBoundCalculator bbc = new BondBoundCalculator(transformations, common);
        for (MoleculeGraph molg : molgs) {
            for (MolBond bond : molg.getBondArray()) {
                appendToBounds(bbc.getBounds(bond));
            }
        }
    }

    /**
     * Returns the first part that contains the atom, or null. This is a linear scan for each atom.
     */
    private MoleculeGraph getGraphForAtom(MolAtom molAtom, MoleculeGraph[] molgs) {
        for (MoleculeGraph molg : molgs) {
            if (molg.contains(molAtom)) {
                return molg;
            }
        }
        return null;
    }

    /**
     * When R-group definitions are hidden, only the root's sgroups are measured. Every sgroup adds
     * its bracket scripts, and DATA sgroups and multicenter sgroups also add their data label or
     * their shadow.
     */
    private void calcSgroupBounds(Molecule molecule, FontSettings fontSettings, CTransform3D pretrf) {
        Molecule mol = getSgroupContainerMolecule(molecule);

        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sgroup = mol.getSgroup(i);
            appendSgroupScripts(sgroup, fontSettings, pretrf);
            if(sgroup.getSgroupType().equals(SgroupType.DATA)){
                appendDataSgroupDataBounds(fontSettings, pretrf, (DataSgroup)sgroup);
            } else if (sgroup instanceof MulticenterSgroup) {
                Area shadowArea = calculateMultiCenterShadowArea((MulticenterSgroup) sgroup, fontSettings, pretrf);
                appendToBounds(shadowArea.getBounds2D());
            }
        }
    }

    private void appendSgroupScripts(Sgroup sg, FontSettings fontSettings, CTransform3D pretrf) {
        DPoint3[] maxsc = null;
        ArrayList<MBracket> brackets = sg.getBrackets();
        if (brackets == null) {
            return;
        }
        DPoint3[] sc = null;
        // Brackets are visited from last to first, and the one whose first script point has the
        // larger x + y wins. For example, (8,9) with a sum of 17 beats (10,5) with 15, and on a
        // tie the bracket visited earlier is kept.
        for (int j = brackets.size() - 1; j >= 0; j--) {
            sc = null;
            sc = calcSgroupScriptsPositios(brackets.get(j), sg, pretrf, fontSettings);
            if (maxsc == null) {
                maxsc = sc;
            } else if (sc != null
                    && sc[0].x + sc[0].y > maxsc[0].x + maxsc[0].y) {
                maxsc = sc;
            }
        }
        if (maxsc != null) {
            // Only the scripts of the winning bracket are added to the bounds.
            addSgroupScriptsToBounds(sg, fontSettings, maxsc);
        }
    }

    private DPoint3[] calcSgroupScriptsPositios(MBracket b, Sgroup sg, CTransform3D trans, FontSettings fontSettings) {
        if (sg != null) {
            DPoint3[] u = new DPoint3[4];
            MPoint[] points = b.getPoints();
            // Orientation 5 reads the corners in the order 1, 2, 0, 3, and any other orientation
            // reads them as 0, 3, 1, 2. DrawingUtil then derives the script positions from the
            // transformed corners.
            if (b.getBracketOrientation() == 5) {
                u[0] = points[1].getLocation();
                u[1] = points[2].getLocation();
                u[2] = points[0].getLocation();
                u[3] = points[3].getLocation();
            } else {
                u[0] = points[0].getLocation();
                u[1] = points[3].getLocation();
                u[2] = points[1].getLocation();
                u[3] = points[2].getLocation();
            }
            for (int i = 0; i < points.length; i++) {
                trans.transform(u[i]);
            }

            // Carets are removed from the subscript before its size is measured.
            Rectangle2D subScriptBounds = getTextBounds(fontSettings, GeomUtil.removeCaret(sg.getSubscript()));
            Rectangle2D superScriptBounds = getSuperScriptBounds(sg, fontSettings).getBounds2D();
            return DrawingUtil.calcScriptPosition(subScriptBounds, superScriptBounds, u);
        }
        return null;
    }

    private void addSgroupScriptsToBounds(Sgroup sg, FontSettings fontSettings, DPoint3[] sc) {
        if (sg != null) {
            Rectangle2D subScriptBounds = getTextBounds(fontSettings, GeomUtil.removeCaret(sg.getSubscript()));
            // The subscript box is moved to the origin, keeping its size, so the translation puts
            // its corner at the first script point plus one in x. The superscript keeps its own
            // glyph offset.
            subScriptBounds = new Rectangle2D.Double(0, 0, subScriptBounds.getWidth(), subScriptBounds.getHeight());
            Rectangle2D superScriptBounds = getSuperScriptBounds(sg, fontSettings).getBounds2D();

            Area subScriptBoundsArea = new Area(subScriptBounds).createTransformedArea(AffineTransform.getTranslateInstance(sc[0].x + 1.f, sc[0].y));
            Area superScriptBoundsArea = new Area(superScriptBounds).createTransformedArea(AffineTransform.getTranslateInstance(sc[1].x + 1.f, sc[1].y));
            // Empty areas are skipped, because a zero-size rectangle would still pull the bounds
            // out to its point.
            if (!subScriptBoundsArea.isEmpty()) {
                appendToBounds(subScriptBoundsArea.getBounds2D());
            }
            if (!superScriptBoundsArea.isEmpty()) {
                appendToBounds(superScriptBoundsArea.getBounds2D());
            }
        }
    }

    private Rectangle2D getTextBounds(FontSettings fontSettings, String s) {
        TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(null, s, fontSettings, LabelPosition.CENTER);
        TeXGraphics texG = TeXGraphicsFactory.getTeXGraphics(conf);
        return texG.getBounds2D(new Point2D.Double());
    }

    private Area getSuperScriptBounds(Sgroup sg, FontSettings fontSettings) {
        if (sg instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sg;
            // Because && binds tighter than ||, a repeating unit gets no superscript at all when
            // it has connectivity 2 and is not flipped, or when it has exactly one crossing bond.
            if (sg.getConnectivity() == 2 && !rsg.isFlipped()
                    || sg.findCrossingBonds().length == 1) {
                return new Area();
            }
        }
        // The superscript outline is built in the small font, and any charge sign is shifted up
        // and to the right of it before the two are joined.
        GlyphVector v = fontSettings.getSmallFont().createGlyphVector(fontSettings.getFontRenderingContext(), sg.getSuperscript());
        Area superScript = new Area(v.getOutline());

        ChargeSignFactoryBuilder chargeSignFactoryBuilder = new ChargeSignFactoryBuilder()
                .withCharge(sg.getTotalCharge())
                .withFont(fontSettings.getFont())
                .withFontRenderContext(FontUtil.getFontMetrics(fontSettings.getSmallFont(), null).getFontRenderContext())
                .withCircle(this.common.isChargeWithCircle());

        Area charge = chargeSignFactoryBuilder.createChargeShape();
        if (!charge.isEmpty()) {
            // The charge shape moves by its own width and up by its height, then by the
            // superscript's width, so it sits just past the text.
            charge.transform(AffineTransform.getTranslateInstance(charge.getBounds2D().getWidth(), -charge.getBounds2D().getHeight()));
            charge.transform(AffineTransform.getTranslateInstance(superScript.getBounds2D().getWidth(), 0d));
            superScript.add(charge);
        }
        return superScript;
    }


    private void appendDataSgroupDataBounds(FontSettings fontSettings, CTransform3D pretrf, DataSgroup dsg) {
        // The label rectangle is relative to the data location, and it is offset by that location
        // after transforming it when a transform is given.
        Rectangle2D rect = DataSgroupPaintingUtil.getDoublePreciseDataLabelBounds(dsg, fontSettings);
        DPoint3 location = DataSgroupPaintingUtil.calcDataLocation(dsg);
        if (pretrf != null) {
            pretrf.transform(location);
        }
        rect.setRect(rect.getX() + location.x, rect.getY() + location.y, rect.getWidth(), rect.getHeight());
        appendToBounds(rect);
    }


    private Molecule getSgroupContainerMolecule(Molecule molecule) {
        Molecule mol = null;
        // With R-group definitions hidden, only the root of an RgMolecule supplies sgroups.
        if (molecule instanceof RgMolecule && !this.common.isRgDefinitionVisible()) {
            mol = ((RgMolecule) molecule).getRoot();
        } else {
            mol = molecule;
        }
        return mol;
    }

    private void calcSgroupBondBounds(MDocument doc, CTransform3D pretrf, double scale) {
        SgroupBondContainer bondContainer = SgroupBondUtil.initBondContainerFromDocument(doc, pretrf, common);
        if (bondContainer != null) {
            for (Iterator<SgroupBondEntity> iterator = bondContainer.iterator(); iterator.hasNext();) {
                SgroupBondEntity entity = iterator.next();
                // In a selection document only selected entities count; in any other document
                // every entity does.
                if (doc instanceof MSelectionDocument && entity.isSelected() || !(doc instanceof MSelectionDocument)) {
                    // The entity returns min x, min y, max x, max y for the line thickness at this
                    // scale, and these are turned into x, y, width and height below.
                    double[] boundingRect = entity.getBoundingRectangle(pretrf, this.common.getLineThicknessForScale(scale));
                    appendToBounds(new Rectangle2D.Double(boundingRect[0], boundingRect[1],
                            boundingRect[2] - boundingRect[0],
                            boundingRect[3] - boundingRect[1]));
                }
            }
        }
    }

    /**
     * Builds a union of a circle around each sgroup atom and a band along each bond between two
     * sgroup atoms. Both use the font size as the radius, and the result is in transformed
     * coordinates.
     */
    public static Area calculateMultiCenterShadowArea(MulticenterSgroup sg, FontSettings fontSettings, CTransform3D transformations) {
        double sr = fontSettings.getFont().getSize2D();
        // The diameter is rounded to an int; for example, sr 11.3 gives w = 23.
        int w = (int) (sr * 2 + 0.5);
        Area shadow = new Area();

        for (int i = 0; i < sg.getAtomCount(); i++) {
            MolAtom atom = sg.getAtom(i);
            DPoint3 p1 = atom.getLocation();
            transformations.transform(p1);
            shadow.add(new Area(new Ellipse2D.Double(
                    p1.x - sr, p1.y - sr,
                    w, w)));
            // A bond between two members is added once from each end, which does not change the
            // union.
            for (int j = 0; j < atom.getBondCount(); j++) {
                MolAtom otherAtom = atom.getBond(j).getOtherAtom(atom);
                if (sg.indexOf(otherAtom) >= 0) {
                    DPoint3 p2 = otherAtom.getLocation();
                    transformations.transform(p2);
                    double xd, yd;
                    // The perpendicular offset comes from the bond angle. A horizontal bond gives
                    // xd = 0 and yd = sr, and a vertical bond, where the slope would divide by
                    // zero, takes xd = sr and yd = 0.
                    if (p2.x != p1.x) {
                        double m = (p2.y - p1.y) / (p2.x - p1.x);
                        double phi = Math.atan(m);
                        xd = sr * Math.sin(phi);
                        yd = sr * Math.cos(phi);
                    } else {
                        xd = sr;
                        yd = 0;
                    }
                    // Both offsets grow by 0.25, so a horizontal bond gives a band of half-height
                    // sr + 0.25 with xd = 0.25.
                    xd += 0.25f;
                    yd += 0.25f;
                    Path2D path = new Path2D.Double();
                    path.moveTo(p1.x + xd, p1.y - yd);
                    path.lineTo(p1.x - xd, p1.y + yd);
                    path.lineTo(p2.x - xd, p2.y + yd);
                    path.lineTo(p2.x + xd, p2.y - yd);
                    shadow.add(new Area(path));
                }
            }
        }
        return shadow;
    }


    private FontSettings initFontSettings(double scale, FontSettings fontSettings) {
        FontSettings fs = fontSettings;
        if (fs == null) {
            fs = this.common.getFontSettingsFor(scale, null);
        }
        return fs;
    }

    /**
     * @param rect new bounding rectangle to add
     */
    private void appendToBounds(Rectangle2D rect) {

        // Null rectangles are ignored; the private R-logic and R-group bounds, for example, may be
        // absent.
        if (rect == null) {
            return;
        }

        if (this.bounds == null) {
            // The first rectangle is copied, so later add calls grow the field without changing
            // the caller's object.
            this.bounds = new Rectangle2D.Double(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        } else {
            this.bounds.add(rect);
        }
    }

    private void moveBorders(double left, double up, double right, double down) {
        // Converts min and max corners into x, y, width and height.
        Rectangle2D rectangle = new Rectangle2D.Double(left, up, right - left, down - up);
        appendToBounds(rectangle);
    }

    private void appendRLogicToBounds(RgMolecule rgMolecule, FontSettings fontSettings) {
        // R-logic contributes only when common marks it visible.
        if ( !this.common.isRLogicVisible())
            return;

        RLogicPainter rlogicPainter = new RLogicPainter(this.bounds, fontSettings);
        Rectangle2D rlogicBounds = rlogicPainter.getRlogicBounds(rgMolecule);
        appendBounds(rlogicBounds);
    }

    private void appendRgroupToBounds(RgMolecule rgMolecule, FontSettings fontSettings) {
        // R-group definitions are placed relative to the existing bounds, so nothing is added when
        // there are none yet.
        if ( !this.common.isRgDefinitionVisible() || this.bounds==null)
            return;

        Rectangle2D rgBounds = RgroupPainter.getRgroupBounds(rgMolecule, fontSettings);
        appendBounds(rgBounds);
    }

    /**
     * Only the size of the given rectangle is used. It is placed with x at the current min x minus
     * its width and y at the current max y plus its height. For example, bounds (0,0,100,50) with
     * a 30×20 box appends (-30,70,30,20), giving (-30,0,130,90).
     */
    private void appendBounds(Rectangle2D bounds) {
        // Nothing is added when either rectangle is null, so R-logic measured before any bounds
        // exist is dropped.
        if ( bounds !=null && this.bounds!=null ) {
            double x = this.bounds.getX() - bounds.getWidth();
            double y = this.bounds.getMaxY() + bounds.getHeight();

            bounds = new Rectangle2D.Double(
                    x, y,
                    bounds.getWidth(), bounds.getHeight());

            appendToBounds(bounds);
        }
    }

}
