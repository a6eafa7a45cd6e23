/*
 * Declares what molecule painters ask about the structure being painted: which main, union or
 * per-document molecule graph to use, atom colors, labels and font settings, lone-pair and label
 * visibility, line thickness, and the list of objects to paint. MoleculeShadowPainter uses
 * hasSgroups to decide whether to look for S-group shadows, and getColor for attachment-point
 * lines.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

interface MoleculeStates {

    MoleculeGraph getMainMoleculeGraph(MDocument doc);

    List<MolAtom[]> findIncipientBondsInMol(List<MolAtom[]> bonds, MoleculeGraph molecule);

    FontSettings getFontSettingsForAtom(
            Graphics2D g, MolAtom atom, MDocument doc);

    /**
     * The color is resolved per atom and document; the attachment-point painter applies it to the
     * wavy line it draws across the bond.
     */
    Color getColor(MolAtom atom, MDocument doc);

    String getTheActuallyPaintedLabel(MolAtom atom);

    String getExtraLabels(MolAtom atom, int atomcount);

    boolean isTransparent();

    boolean isLonePairPainterNeeded(
            MolAtom atom, int printmode, MoleculeGraph molecule);

    int getLabelVisibility(MolAtom atom);

    int getLineThicknessAsInt();

    void resetLabellerAndSetMolecule(MoleculeGraph molecule);

    void resetAtomsTemporaryEflowProperties(MolAtom atom, MDocument doc);

    /**
     * Returns the objects to be painted.
     */
    List<Object> getPaintableObjects(
            MDocument doc, MoleculeGraph molecule, List<MolAtom[]> bonds);

    boolean hasSgroups(MoleculeGraph molecule);

    MoleculeGraph getMoleculeGraph(
            MDocument doc, MoleculeGraph molecule);

    MDocument getPaintDocument(
            MDocument doc, MoleculeGraph molecule, MoleculeGraph mainMolecule);

    MoleculeGraph getUnionMolecule(MoleculeGraph molecule);
}
