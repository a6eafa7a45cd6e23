/*
 * Brings a molecule and its document into a consistent reaction state after editing, based on how
 * many reaction arrows the document holds. fixReaction first sorts the input into reaction or
 * non-reaction. It then splits each into single-step (one arrow), multi-step (more than one) or
 * no-step. From there it converts, deconverts or refragments through ReactionConverter, and
 * finally re-registers electron containers with the document. Reaction objects (plus signs,
 * MReactionSigns and reaction arrows) are removed from and copied between documents so each state
 * keeps only the graphics it needs. prepareForJoin deconverts reactions before two molecules are
 * joined, and the public helpers count, list and compare reaction arrows.
 */
package beldetia.marvin.modules.reaction;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MoleculePaintingUtil;
import beldetia.marvin.paint.internal.bounds.BoundCalculator;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentationFactory;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.modules.RxnActions;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MObjectContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MReactionSign;
import beldetia.struc.graphics.MTextBox;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

@PublicAPI
public class ReactionEditUtils {


    /**
     * Static helpers only; no instances.
     */
    private ReactionEditUtils() {
    }


    /**
     * Fix the mol parameter to be a valid reaction according to the parameters.
     *
     * @param mol the molecule to work on
     * @param autoFragment whether the components are fragmented automatically.
     * In multi step cases
     * ({@link ReactionEditUtils#reactionArrowCount(MDocument)}  > 1 ), the parameter
     * is ignored.
     * @return a new fixed molecule or the parameter itself.
     */
    public static Molecule fixReaction(Molecule mol, boolean autoFragment) {
        // The molecule is fixed first, then electron containers in the fixed result's document are
        // re-added, since the result may live in a different document than mol.
        Molecule fixedReaction;
        if (mol.isReaction()) {
            fixedReaction = fixReactionCase(mol, autoFragment);
        } else {
            fixedReaction = fixNonReactionCase(mol, autoFragment);
        }
        fixMElectronMapping(fixedReaction.getDocument());
        return fixedReaction;
    }

    /**
     * Uses the editor painter's current transform and painter settings to size the reaction signs.
     */
    public static Molecule fixReaction(Molecule mol, boolean autoFragment, MolEditor editor) {
        return fixReaction(mol, autoFragment,
            editor.getPainter().getTransformations().getTransformMatrix(),
            editor.getPainter().getCommon());
    }

    /**
     * Fixes the reaction like {@link #fixReaction(Molecule, boolean)} and
     * resizes the MReactionSign objects of the result's document.
     */
    public static Molecule fixReaction(Molecule mol, boolean autoFragment, CTransform3D transform, MolPainterCommon common) {
        // Same steps as the two-argument form, with plus-sign sizing placed between the fix and
        // the electron re-registration.
        Molecule fixedReaction;
        if (mol.isReaction()) {
            fixedReaction = fixReactionCase(mol, autoFragment);
        } else {
            fixedReaction = fixNonReactionCase(mol, autoFragment);
        }
        handleReactionPlusSignSizing(fixedReaction, transform, common);
        fixMElectronMapping(fixedReaction.getDocument());
        return fixedReaction;
    }

    private static Molecule fixReactionCase(Molecule mol, boolean autoFragment) {
        final MDocument document = mol.getDocument();
        // A reaction whose document holds more than one arrow is turned back into a plain molecule
        // keeping its reaction objects; with no arrow left, they are dropped.
        if (isSingleStep(document)) {
            return fixSingleStepReaction(mol, autoFragment);
        } else if (isMultiStep(document)) {
            return fixMultiStepReaction(mol);
        } else {
            return fixReactionJustCeased(mol);
        }
    }

    private static void handleReactionPlusSignSizing(Molecule molecule, CTransform3D transform, MolPainterCommon common) {
        final MDocument document = molecule.getDocument();
        final List<MObject> mObjects = document.getAllObjects();
        ArrayList<MObject> plusSigns = new ArrayList<>();
        // Every MReactionSign is gathered into plusSigns and re-wrapped by BoundCalculator under
        // the given transform, so its box matches the current view.
        mObjects.stream()
                .filter(mObject -> mObject instanceof MReactionSign)
                .collect(Collectors.toCollection(() -> plusSigns))
                .forEach(plusSign -> {
                    MReactionSign sign = (MReactionSign)plusSign;
                    BoundCalculator.wrapTextAndCalculateTextBoxCorners(sign, transform, common);
                });
    }

    private static Molecule fixNonReactionCase(Molecule mol, boolean autoFragment) {
        final MDocument document = mol.getDocument();
        // A plain molecule with one arrow becomes a reaction; with no arrow and autoFragment on,
        // "+" boxes are removed; every other case returns mol unchanged.
        if (isSingleStep(document)) {
            return fixSingleStepNonReaction(mol, autoFragment);
        } else if (isNoStep(document) && autoFragment) {
           removePlusSigns(document);
           return mol;
        } // otherwise the molecule is left unchanged
        return mol;
    }

    private static boolean isSingleStep(MDocument d) {
        // Example: a document with two MRArrows and no other reaction arrow counts 1, so it is
        // single-step.
        return reactionArrowCount(d) == 1;
    }

    private static boolean isMultiStep(MDocument d) {
        return reactionArrowCount(d) > 1;
    }

    private static boolean isNoStep(MDocument d) {
        return reactionArrowCount(d) == 0;
    }

    private static Molecule fixSingleStepReaction(Molecule mol, boolean autoFragment) {
        // Without auto-fragmenting, the existing components are split and regrouped around the
        // plus signs; with it, the reaction is rebuilt and plus signs recalculated.
        if (!autoFragment) {
            ReactionConverter.fixFragments(mol);
        } else {
            // The existing signs are removed first and kept, so they can be put back if the
            // rebuilt reaction yields no computed positions.
            List<MTextBox> plusSigns = removePlusSigns(mol.getDocument());
            RxnActions.rebuildReaction(mol);
            List<DPoint3> positions = MoleculePaintingUtil.calculateChargeSignPositions(
                    RxnMolecule.getReaction(mol));
            // Example: no computed positions and two removed "+" boxes means both boxes are put
            // back; otherwise the old boxes stay removed and new MReactionSigns go in.
            if (positions.isEmpty()) {
                if (!plusSigns.isEmpty()) {
                    for (MTextBox sign : plusSigns) {
                        mol.getDocument().addObject(sign);
                    }
                }
            } else {
                for (DPoint3 p : positions) {
                    mol.getDocument().addObject(ReactionConverter.createPlusSignBox(p));
                }
            }
        }
        // Extra MRArrows are removed in either branch.
        fixCleanAndArrange(mol);
        return mol;    
    }

    private static Molecule fixMultiStepReaction(Molecule mol) {
        // The deconverted molecule lives in a new document; its reaction objects are copied into
        // mol's document after the old ones are removed, so arrows are not duplicated.
        Molecule m = ReactionConverter.deconvertReactions(mol);
        removeReactionObjects(mol.getDocument());
        copyReactionObjects(mol.getDocument(), m.getDocument());
        mol.getDocument().setMainMoleculeGraph(m);
        return m;
    }

    private static Molecule fixReactionJustCeased(Molecule mol) {
        // Unlike the multi-step case, nothing is copied back, so mol's document loses its plus
        // signs, reaction signs and reaction arrows.
        Molecule m = ReactionConverter.deconvertReactions(mol);
        removeReactionObjects(mol.getDocument());
        mol.getDocument().setMainMoleculeGraph(m);
        return m;
    }

    private static Molecule fixSingleStepNonReaction(Molecule mol, boolean autoFragment) {
        Molecule m;
        // Auto-fragmenting skips component merging; otherwise mol is converted with merging and
        // the parent of the result is used when present.
        if (autoFragment) {
            m = ReactionConverter.convertToFragmentedReaction(mol);
        } else {
            m = ReactionConverter.convertToReaction(mol);
            m = (Molecule) (m.getParent() != null ? m.getParent() : m);
        }
        // Reaction objects of mol's document are replaced by those of the converted molecule's
        // document before the result becomes the main graph.
        removeReactionObjects(mol.getDocument());
        copyReactionObjects(mol.getDocument(), m.getDocument());
        mol.getDocument().setMainMoleculeGraph(m);
        return m;
    }

    private static void fixCleanAndArrange(Molecule mol) {
       // remove all MRArrows except the one of the main molecule graph
        MObject mainGraphArrow = null;
        // If the main graph holds several MRArrows, the last one listed is the one kept.
        if (mol.getDocument().getMainMoleculeGraph() instanceof MObjectContainer) {
            for (MObject mo : ((MObjectContainer)mol.getDocument().getMainMoleculeGraph()).getAllObjects()) {
                if (mo instanceof MRArrow) { 
                    mainGraphArrow = mo;
                }
            }
       }
       // Every other MRArrow in the document is removed.
       for (MObject mo : mol.getDocument().getAllObjects()) {
           if (mo instanceof MRArrow && mainGraphArrow != mo) {
               mol.getDocument().removeObject(mo);
           }
       } 
    }

    // copy rxn arrow, rxn sign and plus sign
    private static void copyReactionObjects(MDocument target, MDocument source) {
        for (MObject mo : source.getAllObjects()) {
           // Only plus signs, MReactionSigns and arrows available for reactions are copied.
           if (isReactionObject(mo)) {
              target.addObject(mo); 
           }
        }
    }

    public static void prepareForJoin(Molecule host, Molecule guest) {
        // Reactions collected here are deconverted afterwards, guest before host when both
        // qualify.
        List<Molecule> toConvert = new LinkedList<Molecule>();

        // Both reactions: both are deconverted. One side a reaction and the other's document
        // holding an arrow: the reaction side is deconverted. Plain host with reaction guest
        // otherwise: the host becomes a reaction using the guest's arrow.
        if (host.isReaction() && guest.isReaction()) {
            toConvert.add(guest);
            toConvert.add(host);
        } else if (reactionArrowCount(host.getDocument()) >= 1 &&
                   guest.isReaction()) {
            toConvert.add(guest);
        } else if (reactionArrowCount(guest.getDocument()) >= 1 &&
                   host.isReaction()) {
            toConvert.add(host);
        } else if (!host.isReaction() && guest.isReaction()) {
            convertBoardMolecule(host, guest);
        } // host is rxn, guest is mol: join without conversion

        // convert reactions back to plain molecules
        for (Molecule molToConvert : toConvert) {
            Molecule m = ReactionConverter.deconvertReactions(molToConvert);
            removeReactionObjects(molToConvert.getDocument());
            copyReactionObjects(molToConvert.getDocument(), m.getDocument());
            molToConvert.getDocument().setMainMoleculeGraph(m);
        }
    }

    private static void convertBoardMolecule(Molecule host, Molecule guest) {
        // The guest's reaction supplies the arrow and its type; an R-group host keeps its wrapper
        // and only its root becomes a reaction.
        RxnMolecule pieceRxn = RxnMolecule.getReaction(guest);
        if (host instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) host;
            Molecule m = rgmol.getRoot();
            RxnMolecule rxmol = RxnMolecule.createReaction(m,
                    pieceRxn.getReactionArrow(),
                    pieceRxn.getReactionArrowType());
            rgmol.setRoot(rxmol);
        } else {
            RxnMolecule rxmol = RxnMolecule.createReaction(host,
                    pieceRxn.getReactionArrow(),
                    pieceRxn.getReactionArrowType());
            host.getDocument().setMainMoleculeGraph(rxmol);
        }
    }

    private static void removeReactionObjects(MDocument doc) {
        if (doc == null) {
            return;
        }

        for (MObject o : doc.getAllObjects()) {
            if (isReactionObject(o)) {
                doc.removeObject(o);
            }
        }
    }

    private static boolean isReactionObject(MObject o) {
        // A "+" text box, an MReactionSign, or any object whose arrow representation is available
        // for reactions counts as a reaction object.
        return isPlusSign(o) || isReactionSign(o) || isReactionArrow(o);
    }

    private static boolean isPlusSign(MObject o) {
        // Surrounding whitespace is trimmed, so " + " also counts, unlike
        // ReactionConverter.isPlusSign.
        return (o instanceof MTextBox) && (((MTextBox) o).getText().trim().equals("+"));
    }

    private static boolean isReactionSign(MObject o) {
        return o instanceof MReactionSign;
    }

    private static boolean isReactionArrow(MObject o) {
        // Objects with no arrow representation are never reaction arrows.
        ArrowRepresentation representation = ArrowRepresentationFactory.createFor(o);
        return (representation != null) && (representation.isAvailableForReaction());
    }

    private static List<MTextBox> removePlusSigns(MDocument doc) {
        if (doc == null) {
            // A null document gives an immutable empty list; otherwise the removed boxes are
            // returned in document order.
            return Collections.<MTextBox>emptyList();
        }
        List<MTextBox> signs = new ArrayList<MTextBox>();

        for (MObject o : doc.getAllObjects()) {
            if (isPlusSign(o)) {
                doc.removeObject(o);
                signs.add((MTextBox) o);
            }
        }
        return signs;
    }

    private static void fixMElectronMapping(MDocument doc) {
        if (doc == null || doc.getAllObjects() == null) {
            return;
        }
        for (MObject mo : doc.getAllObjects()) {
            if (mo instanceof MElectronContainer) {
                // Each MElectronContainer goes through addNotify with the document again after the
                // structure may have changed.
                mo.addNotify(doc);
            }
        }
    }

    /**
     * Determines the number of steps of the reaction: the number of
     * generic reaction arrows plus at most one for the MRArrow objects.
     *
     * @param document The MDocument to analyze, may be null.
     * @return The number of steps as integer
     */


    public static int reactionArrowCount(MDocument document) {
       // All MRArrows together count at most once, every other reaction arrow once; example: two
       // MRArrows plus three other reaction arrows give 3 + min(2, 1) = 4.
       int arrowCount = 0;
       int mrArrowCount = 0;

       if (document != null) {
           for (MObject o : document.getAllObjects()) {
               if (o instanceof MRArrow) {
                  mrArrowCount++;
               } else {
                  if (isReactionArrow(o)) {
                      arrowCount++;
                  }
               }
           }
       }
       return arrowCount + Math.min(mrArrowCount, 1);
    }

    /**
     * Determines the reaction arrows of the document.
     * 
     * @param document The MDocument to analyze. MRArrow objects and
     * arrows available for reactions are interpreted as reaction arrows.
     * @return list of MPolylines.
     */
    public static List<MPolyline> getReactionArrows(MDocument document) {
        // Every MRArrow is listed, unlike reactionArrowCount, which counts them as one; document
        // must not be null here.
        List<MPolyline> arrows = new ArrayList<MPolyline>();
        for (MObject o : document.getAllObjects()) {
            if (o instanceof MRArrow) {
                arrows.add((MPolyline) o);
            } else {
               if (isReactionArrow(o)) {
                  arrows.add((MPolyline) o);
               }
            }
        }
        return arrows;
    }

    /**
     * Determines whether the reaction arrows are equal according to
     * the points. The arrow type is not taken into account,
     * MPolyline.isArrow() is used in the current
     * implementation. Exception: if both of the arrows are
     * beldetia.struc.graphics.MRArrow, then the MRArrow.getType()
     * is checked, too.
     *
     * @param arrow1 An MPolyline represents possible reaction arrow
     * @param arrow2 another MPolyline representing possible reaction arrow
     * @return true if both parameters are arrows and likely the same arrow
     */
    public static boolean areArrowsAndLikelyTheSame(MPolyline arrow1, MPolyline arrow2) {
        // Points are compared in order, so an arrow with swapped start and end is not considered
        // the same.
        if (arrow1 == null || arrow2 == null ||
            !arrow1.isArrow() || !arrow2.isArrow()) {
            return false;
        }
        if (arrow1 instanceof MRArrow && arrow2 instanceof MRArrow &&
            ((MRArrow)arrow1).getType() != ((MRArrow)arrow2).getType()) {
            return false;
        }
        return arrow1.getPoint(0).equals(arrow2.getPoint(0)) &&
               arrow1.getPoint(1).equals(arrow2.getPoint(1));
    }

    public static void initOldDocuments(MDocument document, boolean isAutomatic) {
        // Plus signs are added only in non-automatic mode, and only if the document holds no "+"
        // boxes yet.
        if (!isAutomatic) {
            ReactionConverter.addPlusSignsIfNeeded(document);
        }
    }

}
