/*
 * Turns a molecule whose document holds a graphical arrow into a reaction, and turns reactions
 * back into plain molecules with loose arrow and plus-sign graphics. The static entry points clone
 * or prepare the document and turn the arrow into an MRArrow. They then build a one-shot converter
 * instance whose convert() branches on the main graph type: R-group molecule, existing reaction or
 * plain molecule. After conversion, components may be merged around the centres of "+" text boxes,
 * those boxes are removed, and MReactionSign objects are placed at positions computed from the
 * reaction. fixFragments and addPlusSignsIfNeeded repair existing reactions in the same way.
 */
package beldetia.marvin.modules.reaction;

import beldetia.marvin.paint.internal.MoleculePaintingUtil;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentationFactory;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MReactionSign;
import beldetia.struc.graphics.MTextBox;

import java.util.ArrayList;
import java.util.List;

public class ReactionConverter {

    /**
     * Offsets applied to each plus-sign position in createPlusSignBox; with both at zero the sign
     * is placed exactly on the computed point.
     */
    private static final double PLUS_SIGN_CORRECTION_Y = 0;
    private static final double PLUS_SIGN_CORRECTION_X = 0;

    /**
     * Per-conversion state, set once by the private constructor and read by convert() and its
     * helpers; each instance serves a single conversion.
     */
    private MRArrow arrow;
    private MDocument doc;
    private DPoint3 start;
    private DPoint3 end;


    private ReactionConverter(MDocument md, MRArrow arrow, DPoint3 start,
                              DPoint3 end) {
        doc = md;
        this.arrow = arrow;
        this.start = start;
        this.end = end;
    }

    /*
     * Convert an arrow to a reaction arrow
     * 
     * @param mol the molecule with the arrow
     * @param arrow the arrow
     * @param start start point of the reaction
     * @param end end point of the reaction
     * @param type the type of the reaction arrow
     * @return the new reaction
     */

    public static MoleculeGraph convertToReaction(MoleculeGraph mol, MPolyline arrow, DPoint3 start,
                                          DPoint3 end, int type) {

        // A molecule without a document gets a new one wrapping it, so later steps can always read
        // and replace the main molecule graph through md.
        MDocument md = prepareDocument(mol);
        // An MRArrow passed in is reused and retyped; any other polyline that could be a reaction
        // arrow is replaced by a new MRArrow on its first two points.
        MRArrow mrArrow = prepareMRArrow(arrow, type);

        ReactionConverter rc = new ReactionConverter(md, mrArrow, start, end);
        return rc.convert();
    }


    /*
     * Convert an arrow to a reaction arrow
     *
     * @param mol the molecule to convert, it is cloned together with its document
     * @return the new reaction
     */
    public static Molecule convertToReaction(Molecule mol) {
        // Merging is switched on here; convertToFragmentedReaction is the caller that switches it
        // off.
        return convertToReaction(mol, true);
    }

    /*
     * Convert an arrow to a reaction arrow
     *
     * @param mol the molecule to convert, it is cloned together with its document
     * @param mergeIt whether related components are merged
     * @return the new reaction
     */
    private static Molecule convertToReaction(Molecule mol, boolean mergeIt) {

        // Working on a clone keeps mol itself unchanged; the clone's document is the one that
        // receives the reaction objects.
        Molecule clone = mol.cloneMoleculeWithDocument();
        MPolyline arrow = findFirstArrow(clone);

        // With no arrow in the document there is nothing to convert, so the untouched clone is
        // returned.
        if (arrow == null) {
           return clone;
        }

        // The arrow's first two points give the start and end of the reaction; the type comes from
        // the MRArrow itself or from the polyline's head flags.
        Molecule converted = (Molecule) convertToReaction(
            clone,
            arrow,
            arrow.getPoint(0).getLocation(),
            arrow.getPoint(1).getLocation(),
            getType(arrow)
        );

        // Merging and sign clean-up run only when the original molecule was not already a
        // reaction; otherwise the converted graph is returned as is.
        if (RxnMolecule.getReaction(mol) == null) {
            RxnMolecule rxmol = RxnMolecule.getReaction(converted);
            if (rxmol != null) {
                if (mergeIt) {
                    // Plus-sign centres are read before cleanMDocument removes the "+" boxes, so
                    // the merger still sees where they were placed.
                    ReactionComponentMerger.mergeRelatedComponents(
                        rxmol, findPlusSignPositions(converted.getDocument())
                    );
                }
                // reaction is created, remove the surplus plus sign text boxes.
                cleanMDocument(converted.getDocument());
                // the original graphical arrow is removed unless it is a reaction arrow
                if (!(arrow instanceof MRArrow)) {
                    converted.getDocument().removeObject(arrow);
                }
                // calculate plus sign positions and add the plus signs to the
                // document of the rxnmolecule.
                List<DPoint3> positions = MoleculePaintingUtil.calculateChargeSignPositions(rxmol);
                for (DPoint3 p : positions) {
                    rxmol.getDocument().addObject(createPlusSignBox(p));
                }
                // The reaction found in converted is returned here, not converted itself.
                return rxmol;
            }
        }
        return converted;
    }

    /**
     * An MRArrow keeps its own type; any other polyline gets one derived from its head flags.
     */
    private static int getType(MPolyline arrow) {
        if (arrow instanceof MRArrow) {
            return ((MRArrow) arrow).getType();
        }
        return convertMPolyLineFlagToArrowType(arrow);
    }

    // maps the arrow head flags of the polyline ends to a reaction arrow type
    private static int convertMPolyLineFlagToArrowType(MPolyline arrow) {
        // Trace: end flag 0 with start flag 1 gives type 1, end flag 0 otherwise gives 0, end flag
        // 8 gives 2, end flag 16 gives 3, and any other end flag falls back to 0.
        switch(arrow.getArrowFlags(1)) {
            case 0:
                if (arrow.getArrowFlags(0) == 1) {
                   return 1;
                }
                return 0;
            case 8: return 2;
            case 16: return 3;
        }
        return 0;
    }

    private static void cleanMDocument(MDocument document) {
        // Objects are collected first and removed in a second pass, so removal does not shift the
        // indices the collecting loop walks.
        List<MObject> objectsToRemove = collectObjectsToRemove(document);
        for (MObject o : objectsToRemove) {
            document.removeObject(o);
        }
    }

    private static List<MObject> collectObjectsToRemove(MDocument doc) {
        List<MObject> objectsToRemove = new ArrayList<MObject>();

        if (doc == null) {
            return objectsToRemove;
        }

        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject mo = doc.getObject(i);
            if (isForbiddenMObject(mo)) {
                objectsToRemove.add(mo);
            }
        }
        return objectsToRemove;
    }

    /**
     * Plus-sign text boxes are the only objects removed.
     */
    private static boolean isForbiddenMObject(MObject mo) {
        return isPlusSign(mo);
    }

    static boolean isPlusSign(MObject mo) {
        // The text must be exactly "+"; unlike ReactionEditUtils.isPlusSign no trimming is done,
        // so " + " does not match here.
        return mo instanceof MTextBox && (((MTextBox) mo).getText()).equals("+");
    }

    private static MPolyline findFirstArrow(MoleculeGraph mol) {
        // Only the first arrow ArrowCollection reports becomes the reaction arrow.
        ArrowCollection ac = new ArrowCollection(mol);
        return ac.getFirstArrow();
    }

    private static MRArrow prepareMRArrow(MPolyline arrow, int type) {
        MRArrow mrArrow = null;

        // Polylines that cannot be reaction arrows yield null.
        if (ArrowCollection.couldBeReactionArrow(arrow)) {
            if (arrow instanceof MRArrow) {
                mrArrow = (MRArrow) arrow;
            } else {
                mrArrow = new MRArrow(arrow.getPoint(0), arrow.getPoint(1));
            }
            mrArrow.setType(type);
            // Properties of the source polyline are copied onto the MRArrow after its type is set.
            arrow.copyProperties(mrArrow);
        }
        return mrArrow;
    }

    private static MDocument prepareDocument(MoleculeGraph mol) {
        MDocument md;
        if (mol.getDocument() == null) {
            md = new MDocument(mol);
        } else {
           md = mol.getDocument();
        }
        return md;
    }

    private MoleculeGraph convert() {
        // The document's main graph decides the conversion; start and end become the two-element
        // position array passed to RxnMolecule.
        MoleculeGraph mol = doc.getMainMoleculeGraph();
        DPoint3[] pos = {start, end};

        if (mol instanceof RgMolecule) {
            return convertRgMolecule(mol, pos);
        } else if (mol instanceof RxnMolecule) {
            return convertRxnMolecule(mol, pos);
        }
        return convertSimpleMol(mol, pos);
    }

    private static List<DPoint3> findPlusSignPositions(MDocument document) {
        List<DPoint3> plusSignPositions = new ArrayList<DPoint3>();
        // A null document yields an empty list.
        if (document == null) {
            return plusSignPositions;
        }

        for (int i = 0; i < document.getObjectCount(); i++) {
           MObject mo = document.getObject(i);
           if (isPlusSign(mo)) {
               plusSignPositions.add(findPlusSignMidPointLocation((MTextBox) mo));
           }
        }
        return plusSignPositions;
    }

    private static DPoint3 findPlusSignMidPointLocation(MTextBox plusBox) {
        DPoint3 midPoint = new DPoint3();
        // The box centre, not its anchor point, is used as the plus-sign position.
        plusBox.calcCenter(midPoint, null);
        return midPoint;
    }

    private MoleculeGraph convertSimpleMol(MoleculeGraph mol, DPoint3[] pos) {
        // createReaction builds a new reaction from the molecule and the two points; the MRArrow
        // and its type are then attached to it.
        RxnMolecule rxmol = RxnMolecule.createReaction(mol, pos);
        rxmol.setReactionArrow(arrow);
        rxmol.setReactionArrowType(arrow.getType());

        MDocument md = mol.getDocument();
        if (md != null) {
            // NoStructure entries of the old document are all dropped and replaced by those of the
            // new reaction's document, so the document mol belonged to matches the reaction.
            NoStructure.removeAllFromDocument(md);
            List<NoStructure> l = NoStructure.getAllFromDocument(rxmol.getDocument());
            for (NoStructure n : l) {
                NoStructure.storeInDocument(n, md);
            }
        }
        // The reaction becomes the main graph of the prepared document, replacing the molecule.
        doc.setMainMoleculeGraph(rxmol);
        return rxmol;
    }

    private MoleculeGraph convertRxnMolecule(MoleculeGraph mol, DPoint3[] pos) {
        RxnMolecule rxmol = (RxnMolecule) mol;
        // An existing reaction is rebuilt in place with the new points and this arrow's type; the
        // MRArrow object itself is not attached here.
        rxmol.rebuildStructures(pos, arrow.getType());
        return rxmol;
    }

    private MoleculeGraph convertRgMolecule(MoleculeGraph mol, DPoint3[] pos) {
        RgMolecule rgmol = (RgMolecule) mol;
        Molecule m = rgmol.getRoot();
        if (m instanceof RxnMolecule) {
            RxnMolecule rxmol = (RxnMolecule) m;
            // A reaction root keeps its own arrow type when rebuilt, unlike convertRxnMolecule,
            // which takes the type of the new arrow.
            rxmol.rebuildStructures(pos, rxmol.getReactionArrowType());
        } else {
            // Like convertSimpleMol, this branch sets the arrow type.
            RxnMolecule rxmol = RxnMolecule.createReaction(m, pos);
            rxmol.setReactionArrow(arrow);
            rxmol.setReactionArrowType(arrow.getType());

            MDocument md = rgmol.getDocument();
            if (md != null) {
                NoStructure.removeAllFromDocument(md);

                List<NoStructure> l = NoStructure.getAllFromDocument(rxmol.getDocument());
                for (NoStructure n : l) {
                    NoStructure.storeInDocument(n, md);
                }
            }
            // The R-group molecule stays the returned graph; only its root is swapped for the new
            // reaction.
            rgmol.setRoot(rxmol);
        }
        return rgmol;
    }

    static Molecule convertToFragmentedReaction(Molecule mol) {
       // Components are not merged here; if the result has a parent graph, that parent is returned
       // instead.
       Molecule result = convertToReaction(mol, false);
       return (Molecule) (result.getParent() != null ? result.getParent() : result);
    }

    static Molecule deconvertReactions(Molecule molecule) {

        RxnMolecule rxn = RxnMolecule.getReaction(molecule);
        if (rxn == null) {
            return molecule;
        }

        // A fresh document around an empty MoleculeGraph collects the graphics that belong with
        // the plain molecule.
        MDocument md = new MDocument(new MoleculeGraph());
        MRArrow rxnArrow = rxn.getReactionArrow(false);
        // The MRArrow is turned into a plain graphical polyline through its representation; null
        // when there is no arrow or no representation.
        MPolyline arrow = createGraphicalArrow(rxnArrow);

        if (arrow != null) {
            md.addObject(arrow);
        }

        boolean hasCalculatedPlusSign = false;
        // A reaction without a document gets a temporary one so its objects can be listed.
        MDocument document = (rxn.getDocument() == null) ? new MDocument(rxn) : rxn.getDocument();
        if (document.getAllObjects() != null) {
            for (MObject mo : document.getAllObjects()) {
                // Chemical structures and MRArrows are not carried over; every other object goes
                // to md, and any MReactionSign among them marks that plus signs already exist.
                if (!(mo instanceof MChemicalStruct) && !(mo instanceof MRArrow)) {
                    md.addObject(mo);
                    hasCalculatedPlusSign |= (mo instanceof MReactionSign);
                }

            }
        }

        // Signs are only computed when none were carried over, so existing ones are not doubled.
        if (!hasCalculatedPlusSign) {
            List<DPoint3> plusSignPositions = MoleculePaintingUtil.calculateChargeSignPositions(rxn);
            for (DPoint3 p : plusSignPositions) {
                MReactionSign mtb = createPlusSignBox(p);
                md.addObject(mtb);
            }
        }

        // The reaction is simplified to a plain molecule; its parent, when present, is what
        // becomes md's main graph.
        Molecule result = rxn.simplifyToMolecule();
        result = (Molecule) (result.getParent() != null ? result.getParent() : result  );
        md.setMainMoleculeGraph(result);

        // For an R-group input, the R-groups are added back to the result.
        return molecule instanceof RgMolecule? ((RgMolecule)molecule).addRgroupsTo(result) : result;

    }

    static Molecule fixFragments(Molecule mol) {
        // Non-reactions and empty molecules are returned unchanged; a reaction is expected to be
        // either an RxnMolecule or an RgMolecule whose root is one.
        if (!mol.isReaction() || mol.isEmpty()) {
            return mol;
        }

        RxnMolecule reaction;
        if (mol instanceof RxnMolecule) {
            reaction = (RxnMolecule) mol;
        } else {
            reaction = (RxnMolecule) ((RgMolecule)mol).getRoot();
        }
        // Sign centres are read before splitting so the merge can regroup the split components
        // around the existing plus signs.
        List<DPoint3> plusSigns = findPlusSignPositions(reaction.getDocument());
        reaction.splitAllDisconnectedComponents();
        ReactionComponentMerger.mergeRelatedComponents(
            RxnMolecule.getReaction(reaction), plusSigns);
        reaction.fixProperties();
        return reaction;
    }

    private static MPolyline createGraphicalArrow(MRArrow rxnArrow) {
        if (rxnArrow == null) {
            return null;
        }
        ArrowRepresentation representation = ArrowRepresentationFactory.createFor(rxnArrow);
        if (representation == null) {
            return null;
        }
        MPolyline arrow = (MPolyline) representation.getMObject();
        // The representation's polyline takes the MRArrow's two points so it sits where the
        // reaction arrow was.
        arrow.setPoints(new MPoint[] {rxnArrow.getPoint(0), rxnArrow.getPoint(1)});
        return arrow;
    }

    static MReactionSign createPlusSignBox(DPoint3 p) {
        // The input point is copied, so p itself is never shifted.
        final DPoint3 p2 = new DPoint3(p);
        p2.x = p.x - PLUS_SIGN_CORRECTION_X;
        p2.y = p.y + PLUS_SIGN_CORRECTION_Y;
        return new MReactionSign(p2);
    }


    static void addPlusSignsIfNeeded(MDocument document) {
    // The main graph must be a Molecule and non-reactions are skipped; a reaction main graph is
    // either an RxnMolecule or an RgMolecule with a reaction root.
    if (!((Molecule)document.getMainMoleculeGraph()).isReaction()) {
        return;
    }
    RxnMolecule rxnmol;
    if (document.getMainMoleculeGraph() instanceof RxnMolecule) {
        rxnmol = (RxnMolecule) document.getMainMoleculeGraph();
    } else {
        rxnmol = (RxnMolecule) ((RgMolecule)document.getMainMoleculeGraph()).getRoot();
    }
    List<DPoint3> plusSigns = findPlusSignPositions(document);
    // Signs are computed and added only if the document holds no "+" text boxes at all; they go
    // into the reaction's document.
    if (plusSigns.isEmpty()) {
        List<DPoint3> positions = MoleculePaintingUtil.calculateChargeSignPositions(rxnmol);
        for (DPoint3 p : positions) {
            rxnmol.getDocument().addObject(createPlusSignBox(p));
        }
    }
}
}
