/*
 * Places lone-pair and radical electron dots around an atom of a drawn molecule. The directions of
 * its bonds, its implicit H label and its charge label are collected in screen space. Each new dot
 * group goes into the largest free angular gap, or is spread evenly when at least four groups
 * surround exactly one object, at a distance taken from the atom font size. For atoms with a
 * nonzero atomic number, the groups are mapped back to atomic coordinates through the inverse of
 * the painter transform and written into the document's electron containers, and the electron-flow
 * arrows leaving the atom are then checked against those containers; for atomic number 0 the dots
 * are painted directly with the Graphics2D. Dot centres are also kept as temporary objects on the
 * atom under fixed keys.
 */
package beldetia.marvin.modules;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.ChargeContext;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.position.ChargeAtomLabelPositionCalculator;
import beldetia.struc.AtomProperty;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MFont;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Has only static methods and no state of its own; all results go into the atom's temporary
 * objects, the atom's document or the Graphics2D.
 */
public class LonePairCalculator {

    /**
     * Dot radius as a fraction of the atom font size; calcRadius also subtracts half of it from
     * the dot distance.
     */
    private static final double DOT_BASE_RADIUS = 0.07;

    /**
     * Distance of the dots from the atom centre as a fraction of the atom font size, before the
     * half-dot correction in calcRadius.
     */
    private static final double SCALE_MULTIPLIER_TO_RADIUS = 0.8;

    /**
     * Tolerance in radians, used by normalizePhi and by the gap-size test in calculatRaddot.
     */
    private static final double TRESHOLD = 0.1;


    /**
     * This function sets LonePair and Radical points of atoms
     * @param atom - for which the lone pair calculation will be
     * @param lonePairCount - additional custom lone pairs
     */
    public static void calculateLonePairsAndRadicals(Graphics2D g, MolAtom atom, MolPainter painter, int lonePairCount, boolean implicitHVisible, Area atomLabelArea, Area chargeSign) {
        // Cleared first because later steps store these keys only when they have points, and the
        // special-alignment branch stores none; without this, coordinates from an earlier call
        // would remain.
        atom.storeTemporaryObject("lonePairCoords", null);
        atom.storeTemporaryObject("radicalCoords", null);
        atom.storeTemporaryObject("lonePairRealCoords", null);

        // Dots are computed in screen space, so the inverted painter matrix is needed to map them
        // back to atomic coordinates before they are stored.
        CTransform3D screenToAtomicTransform = new CTransform3D();
        screenToAtomicTransform.set(painter.getTransformations().getTransformMatrix());
        screenToAtomicTransform.invert();

        DPoint3[][] dots = calcDotCoords(g, atom, painter, lonePairCount, implicitHVisible, screenToAtomicTransform,
                atomLabelArea, chargeSign);

        if (atom.getAtno() != 0) {
            storeMElectrons(dots, atom, screenToAtomicTransform);
        } else {
            // Dot size for direct painting is one tenth of the dot distance; for example, font
            // size 20 gives radius 15.3, d = 1.53 and w = round(3.06) = 3, and the max keeps w at
            // least 1 pixel.
            double d = 0.1 * calcRadius(g, atom, painter);
            int w = (int) Math.round(Math.max(2 * d, 1));
            for (DPoint3[] points : dots) {
                // Only two-dot groups can become a line; single radical dots are always drawn as
                // filled ovals.
                if (points.length == 2 && painter.getCommon().isLonePairsAsLine()) {
                    // The previous stroke is saved and restored so the round stroke does not leak
                    // into later painting on g.
                    Stroke s = g.getStroke();
                    g.setStroke(new BasicStroke((float) d, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.drawLine((int) points[0].x, (int) points[0].y, (int) points[1].x, (int) points[1].y);
                    g.setStroke(s);
                } else {
                    for (DPoint3 p : points) {
                        g.fillOval((int) Math.round(p.x - d), (int) Math.round(p.y - d), w, w);
                    }
                }
            }
        }
        // Runs after the containers are stored, so arrows leaving the atom are rebased on the
        // containers that now exist.
        setupArrows(atom);

        // Applies to every container of the atom, including those just added by storeMElectrons.
        updateToBeLonePairAsLine(g, atom, painter);
    }

    private static double calcRadius(Graphics2D g, MolAtom atom, MolPainter painter) {
        // Equals 0.765 times the font size; for example, font size 20 gives 16 − 0.7 = 15.3.
        return SCALE_MULTIPLIER_TO_RADIUS * getAtomFontSize(g, atom, painter) - DOT_BASE_RADIUS * getAtomFontSize(g, atom, painter) / 2;
    }

    private static double getAtomFontSize(Graphics2D g, MolAtom atom, MolPainter painter) {
        // A font set on the atom's set in the document wins over the painter font; its size is
        // multiplied by the painter scale and divided by 18, so size 18 at scale 28 gives 28.
        MFont atomFont = MDocumentUtil.getDocumentOfAtom(atom).getAtomSetFont(atom.getSetSeq());
        double fontSize = painter.getFontSettings(g).getFont().getSize();
        if (atomFont != null) {
            fontSize = atomFont.getSizeDouble() * painter.getScale() / 18.0;
        }
        return fontSize;
    }

    private static void storeMElectrons(DPoint3[][] dots, MolAtom atom, CTransform3D screenToAtomicTransform) {

        // Splits dot groups by length: two-dot groups become lone pairs and one-dot groups become
        // radicals, each kept in the order of dots.
        List<DPoint3[]> lonePairDots = dotsToLonePairs(dots);
        List<DPoint3[]> radicalDots = dotsToLRadical(dots);

        MDocument doc = MDocumentUtil.getDocumentOfAtom(atom);
        List<MElectronContainer> lonePairsOfAtom = MElectronContainer.collectLonePairsLikeContainersOfAtom(atom);
        List<MElectronContainer> radicalsOfAtom = MElectronContainer.collectRadicalsLikeContainersOfAtom(atom);
        // Containers beyond the new group count are removed from the document first; the lists are
        // not shortened, but updateAndAddContainers only reads indices below the new count, so
        // removed containers are never touched again.
        removeCoordinateLessMElectronContainers(doc, lonePairsOfAtom, lonePairDots);
        removeCoordinateLessMElectronContainers(doc, radicalsOfAtom, radicalDots);
        updateAndAddContainers(atom, lonePairDots, doc, lonePairsOfAtom, screenToAtomicTransform);
        updateAndAddContainers(atom, radicalDots, doc, radicalsOfAtom, screenToAtomicTransform);

        // Must follow the container updates, since flow indices are checked against the container
        // list as it stands after adding and removing.
        updateInvalidEFlows(atom);
    }

    private static void updateAndAddContainers(MolAtom atom, List<DPoint3[]> coords, MDocument doc, List<MElectronContainer> containers, CTransform3D screenToAtomicTransform) {
        // Transforms the arrays in place; they are copies made by dotsToSpecialisedDots, so dots
        // itself is unchanged.
        transformGraphicalCoordsToAtomicCoords(coords, screenToAtomicTransform);
        for (int i = 0; i < coords.size(); i++) {
            // Existing containers are reused by position and only the surplus groups create new
            // ones; for example, 1 existing container and 3 groups update index 0 and add two.
            if (i < containers.size()) {
                updateContainer(coords.get(i), containers.get(i));
                updateContainerOccupancy(containers.get(i));
            } else {
                // canBeRadical is true only for the group at index 0, which reaches this branch
                // only when the atom had no container of this kind.
                addContainer(atom, coords.get(i), doc, i == 0);
            }
        }
    }

    private static void updateContainerOccupancy(MElectronContainer container) {
        // Flows store their base container index against the full container list of the atom, so
        // the position is looked up there and not in the pair or radical subset.
        List<MEFlow> eflowsOfAtom = MEFlow.getEFlowsFromAtom(container.getAtom());
        List<MElectronContainer> containersOfAtom = MElectronContainer.collectMElectronContainersOfAtom(container.getAtom());
        int index = containersOfAtom.indexOf(container);
        if (index > -1) {
            // Occupancy is reset and rebuilt from the current flows only, so stale occupied marks
            // from earlier flows do not remain.
            container.setContainerFree();
            for (MEFlow eflow : eflowsOfAtom) {
                if (eflow.getBaseElectronContainerIndex() == index) {
                    updateContainerOccupancyAccordingToEflow(container, eflow);
                }
            }
        }
    }

    private static void updateContainerOccupancyAccordingToEflow(MElectronContainer container, MEFlow eflow) {
        if (eflow.getNumElectrons() == 1) {
            // A one-electron flow marks a single point, and only when its electron index lies
            // inside the container's points.
            if (eflow.getBaseElectronIndexInContainer() < container.getPointRefCount()) {
                container.setOccupied(eflow.getBaseElectronIndexInContainer());
            }
        } else {
            // Any flow whose electron count is not 1 fills the whole container.
            container.setContainerFull();
        }
    }

    private static void updateInvalidEFlows(MolAtom atom) {

        // Each flow leaving the atom is validated in turn, then compared with the flows already
        // checked; flows that end with index -1 are rebased or removed.
        List<MEFlow> eflows = MEFlow.getEFlowsFromAtom(atom);
        List<MEFlow> visitedEflows = new ArrayList<>();
        List<MElectronContainer> containers = MElectronContainer.collectMElectronContainersOfAtom(atom);

        for (MEFlow eflow : eflows) {
            // An index past the end is invalidated only when the atom has containers; with none,
            // the index is left as it is.
            if (eflow.getBaseElectronContainerIndex() >= containers.size()) {
                if (containers.size() != 0) {
                    eflow.setBaseElectronContainerIndex(-1);
                }
            }
            if (eflow.getBaseElectronContainerIndex() > -1) {
                if (eflow.getBaseElectronContainerIndex() < containers.size()) {
                    MElectronContainer container = containers.get(eflow.getBaseElectronContainerIndex());
                     // A container with fewer points than the flow's electrons cannot host it; for
                     // example, a two-electron flow on a one-point radical container is
                     // invalidated.
                     if (container.getPointRefCount() < eflow.getNumElectrons()) {
                        eflow.setBaseElectronContainerIndex(-1);
                    } else {
                        // An electron index outside the container's points is invalid as well.
                        if (container.getPointRefCount() <= eflow.getBaseElectronIndexInContainer()) {
                            eflow.setBaseElectronContainerIndex(-1);
                        }
                    }
                }
            }
            if (eflow.getBaseElectronContainerIndex() != -1) {

                for (MEFlow visited : visitedEflows) {
                    // A two-electron flow may not share a container with any earlier flow.
                    if (eflow.getNumElectrons() == 2) {
                        if (eflow.getBaseElectronContainerIndex() == visited.getBaseElectronContainerIndex()) {
                            eflow.setBaseElectronContainerIndex(-1);
                        }
                    }
                    // A one-electron flow sharing a container is dropped when it takes the same
                    // electron, when the earlier flow used both electrons, or when the container
                    // has fewer than two points; its electron index is reset to 0.
                    if (eflow.getNumElectrons() == 1) {
                        if (eflow.getBaseElectronContainerIndex() == visited.getBaseElectronContainerIndex()) {
                            if (eflow.getBaseElectronIndexInContainer() == visited.getBaseElectronIndexInContainer()) {
                                    eflow.setBaseElectronContainerIndex(-1);
                                    eflow.setBaseElectronIndexInContainer(0);
                            } else if (visited.getNumElectrons() == 2) {
                                eflow.setBaseElectronContainerIndex(-1);
                                eflow.setBaseElectronIndexInContainer(0);
                            } else {
                                if (containers.size() != 0 && containers.get(eflow.getBaseElectronContainerIndex()).getPointRefCount() < 2)
                                {
                                    eflow.setBaseElectronContainerIndex(-1);
                                    eflow.setBaseElectronIndexInContainer(0);
                                }
                            }
                        }
                    }
                }
            }
            // Invalid flows get a new base container from the atom and its document; the index is
            // checked again below because this call may change it.
            if (eflow.getBaseElectronContainerIndex() == -1) {
                eflow.setBaseElectronContainer(atom, MDocumentUtil.getDocumentOfAtom(atom));
            }
            eflow.setBaseElectronContainerIndex(eflow.getBaseElectronContainerIndex());
            eflow.setBaseElectronIndexInContainer(eflow.getBaseElectronIndexInContainer());

            //update occupied points
            if (eflow.getBaseElectronContainerIndex() != -1) {
                if (containers.size() > eflow.getBaseElectronContainerIndex()) {
                    MElectronContainer mec = containers.get(eflow.getBaseElectronContainerIndex());
                    if (eflow.getNumElectrons() == 2) {
                        mec.setContainerFull();
                    } else if (eflow.getBaseElectronIndexInContainer() > -1) {
                        mec.setOccupied(eflow.getBaseElectronIndexInContainer());
                    }
                }
            }
            // Every flow is recorded, including invalid ones, so later flows are compared against
            // all earlier ones.
            visitedEflows.add(eflow);
        }

        // Flows still at index -1 are removed from the document only when the atom has containers;
        // with none, they are kept.
        if (containers.size() != 0) {
            for (MEFlow eflow : visitedEflows) {
                //remove unwanted eflows
                if (eflow.getBaseElectronContainerIndex() == -1) {
                    MDocumentUtil.getDocumentOfAtom(atom).removeObject(eflow);
                }

            }
        }

    }

    private static void transformGraphicalCoordsToAtomicCoords(List<DPoint3[]> coords, CTransform3D screenToAtomicTransform) {
        for (DPoint3[] dps : coords) {
            for (DPoint3 dp : dps) {
                //from screen to atoms transform
                screenToAtomicTransform.transform(dp);
            }
        }
    }

    private static void addContainer(MolAtom atom, DPoint3[] coords, MDocument doc, boolean canBeRadical) {
        // With no document, nothing is added and the group is dropped.
        if (doc != null) {
            doc.addObject(MElectronContainer.createMElectronContainer(coords, atom, canBeRadical));
        }
    }

    private static void updateContainer(DPoint3[] coords, MElectronContainer container) {
        container.updateDifLoc(coords);
    }

    private static void removeCoordinateLessMElectronContainers(MDocument doc, List<MElectronContainer> containers, List<DPoint3[]> coords) {
        if (containers.size() > coords.size()) {
            for (int i = coords.size(); i < containers.size(); i++) {
                doc.removeObject(containers.get(i));
            }
        }
    }

    private static List<DPoint3[]> dotsToLRadical(DPoint3[][] dots) {
        return dotsToSpecialisedDots(dots, 1);
    }

    private static List<DPoint3[]> dotsToLonePairs(DPoint3[][] dots) {
        return dotsToSpecialisedDots(dots, 2);
    }

    /**
     * Copies each selected group, so that the in-place transform in updateAndAddContainers leaves
     * the arrays in dots untouched.
     */
    private static List<DPoint3[]> dotsToSpecialisedDots(DPoint3[][] dots, int length) {
        List<DPoint3[]> selected = new ArrayList<>();
        for (DPoint3[] ds : dots) {
            if (ds.length == length) {
                selected.add(dotsCopy(ds));
            }
        }
        return selected;
    }

    private static DPoint3[] dotsCopy(DPoint3[] ds) {
        DPoint3[] copyArray = new DPoint3[ds.length];
        for (int i = 0; i < ds.length; i++) {
            copyArray[i] = new DPoint3(ds[i]);
        }
        return copyArray;
    }


    private static void setupArrows(MolAtom atom) {
        setupMElectronContainersOfArrow(atom);
        setupSkipPointsToEflow(atom);
    }

    private static void setupSkipPointsToEflow(MolAtom atom) {
        // Flows that end at this atom, as opposed to the ones leaving it that
        // setupMElectronContainersOfArrow handles.
        List<MEFlow> arrows = MEFlow.getEFlowsToAtom(atom);
        for (MEFlow eFlow : arrows) {
            eFlow.setSkipsToEndPoints();
        }
    }

    private static void setupMElectronContainersOfArrow(MolAtom atom) {
        List<MEFlow> arrows = MEFlow.getEFlowsFromAtom(atom);
        for (MEFlow eFlow : arrows) {
            // Each flow leaving the atom is asked to pick its base container from the atom's
            // current containers.
            eFlow.setBaseElectronContainer(atom, MDocumentUtil.getDocumentOfAtom(atom));
        }
    }

    private static void storeCoords(MolAtom atom, List<DPoint3> coords, String label,
                                    CTransform3D screenToAtomicTransform) {
        // Nothing is stored for an empty list, so the key stays null as cleared at the start.
        if (coords.size() > 0) {
            List<DPoint3> transformedCoords = generateTransformedCoords(coords, screenToAtomicTransform);
            atom.storeTemporaryObject(label, transformedCoords.toArray(new DPoint3[0]));
        }
    }

    private static List<DPoint3> generateTransformedCoords(List<DPoint3> coords, CTransform3D screenToAtomicTransform) {
        List<DPoint3> transformedCoords = new ArrayList<>();
        for (DPoint3 point : coords) {
            // Each point is copied before transforming, so the caller's screen coordinates stay
            // unchanged.
            DPoint3 p = new DPoint3(point);
            screenToAtomicTransform.transform(p);
            transformedCoords.add(p);
        }
        return transformedCoords;
    }

    // apply the dot radius and the lone-pairs-as-lines setting to the electron containers of the atom
    private static void updateToBeLonePairAsLine(Graphics2D g, MolAtom atom, MolPainter painter) {
        List<MElectronContainer> mElectronContainers = MElectronContainer.collectMElectronContainersOfAtom(atom);

        // The stored radius is 0.07 times the font size, independent of the 0.1 factor used for
        // direct painting.
        double d = DOT_BASE_RADIUS * getAtomFontSize(g, atom, painter);
        if (mElectronContainers.size() > 0) {
            for (MElectronContainer mec : mElectronContainers) {
                mec.setRadius(d);
                mec.setLonePairsAsLines(painter.getCommon().isLonePairsAsLine());
            }
        }
    }

    private static DPoint3[][] calcDotCoords(Graphics2D g, MolAtom atom, MolPainter painter, int lonePairCount, boolean implicitHVisible, CTransform3D screenToAtomicTransform, Area atomLabelArea, Area chargeSign) {
        // Indices 0 to bondCount−1 stand for the bonds, plus bondCount for a visible implicit H
        // label; they stay paired by position with the angles built next.
        ArrayList<Integer> ligandAndHList = setupLigandAndImplicitHLabelIndicesList(atom, implicitHVisible);
        ArrayList<Double> dotAngles = bondAngles(atom, painter, implicitHVisible);
        // A charge label counts as one more occupied direction, so no dots are placed over it.
        addChargeAngle(atom, dotAngles, ligandAndHList, painter.getTransformations().getViewTransform(), atomLabelArea, chargeSign);
        // Sort dot angles in an increasing order
        GeomUtil.sortAngles(dotAngles, ligandAndHList);

        // Total group count is the caller's extra lone pairs plus the groups implied by the
        // radical state.
        int lpc = lonePairCount + countLonePairsToPaint(atom);
        DPoint3[][] dotpoints = new DPoint3[lpc][];
        ArrayList<DPoint3> lonePairCoords = new ArrayList<>();
        ArrayList<DPoint3[]> lonePairRealCoords = new ArrayList<>();
        ArrayList<DPoint3> radicalCoords = new ArrayList<>();
        // The gap-filling path is used unless there are at least four groups and exactly one
        // occupied direction.
        if (!isSpecialAlignemtIsRequired(dotAngles.size(), lpc)) {
            for (int i = 0; i < lpc; i++) {
                // The largest gap is recomputed on every pass because each placed group adds its
                // angle; from the use below, element 0 serves as the gap start and element 1 as
                // its span.
                double[] largestBondAngle = GeomUtil.getLargestBondAngle2D(ligandAndHList, dotAngles);
                double phi;
                if (i == 0) {
                    phi = getBestAngleForFirstElement(atom, largestBondAngle, lpc);
                } else {
                    phi = getBestAngleForOtherElement(largestBondAngle);
                }
                // The last argument tells calculatRaddot whether the group at index 0 became a
                // single radical dot.
                boolean raddot = calculatRaddot(atom, i, largestBondAngle, lpc, i > 0 && dotpoints[0].length == 1);

                DPoint3 atomLoc = atom.getLocation();
                // Converts the atom location to screen coordinates, where all dot positions are
                // computed.
                painter.getTransformations().transform(atomLoc);

                if (raddot) {
                    DPoint3 dc = calcRadicalDot(atomLoc, calcRadius(g, atom, painter), phi);
                    radicalCoords.add(dc);
                    dotpoints[i] = new DPoint3[]{dc};
                } else {
                    dotpoints[i] = calcLonePair(atomLoc, calcRadius(g, atom, painter), phi);
                    // For lone pairs, the midpoint of the two dots is kept as the pair's position,
                    // while the two dots themselves go to lonePairRealCoords.
                    lonePairCoords.add(new DPoint3(
                                    (dotpoints[i][0].x + dotpoints[i][1].x) / 2,
                                    (dotpoints[i][0].y + dotpoints[i][1].y) / 2,
                                    (dotpoints[i][0].z + dotpoints[i][1].z) / 2
                            )
                    );
                    lonePairRealCoords.add(dotpoints[i]);
                }

                // the new dot takes this angle, so the next ones are placed around it
                dotAngles.add(phi);
                // Adds a matching index so angles and indices stay paired by position.
                ligandAndHList.add(ligandAndHList.size());
            }
            if (dotpoints.length != 0) {

                if (radicalCoords.size() > 0) {
                    storeCoords(atom, radicalCoords, "radicalCoords", screenToAtomicTransform);
                }
                if (lonePairCoords.size() > 0) {
                    storeCoords(atom, lonePairCoords, "lonePairCoords", screenToAtomicTransform);
                }
                if (lonePairRealCoords.size() > 0) {
                    // flatten the dot pairs into a single array
                    DPoint3[] lpr = new DPoint3[lonePairRealCoords.size() * 2];
                    // Dots are taken in pair order, so i = 0 and 1 read pair 0 and i = 2 and 3
                    // read pair 1, since index is i / 2 and offset is i % 2.
                    for (int i = 0; i < lpr.length; i++) {
                        int index = i / 2;
                        int offset = i % 2;
                        lpr[i] = lonePairRealCoords.get(index)[offset];
                    }
                    storeCoords(atom, Arrays.asList(lpr), "lonePairRealCoords", screenToAtomicTransform);
                }
                // Both state keys are cleared whenever at least one group was placed.
                atom.storeTemporaryObject("lonePairState", null);
                atom.storeTemporaryObject("radicalState", null);
            }
        } else {
            // dotAngles holds exactly one angle here, the direction of the single neighbour
            // object.
            dotpoints = calculateSpecialAlignmentAroundObject(g, atom, painter, lpc, dotAngles.get(0));
        }

        return dotpoints;
    }

    private static DPoint3[][] calculateSpecialAlignmentAroundObject(Graphics2D g, MolAtom atom, MolPainter painter, int electronContainerCount, double objectAngle) {
        // Places the groups evenly around the atom, starting 45 degrees clockwise from the object
        // direction.
        DPoint3[][] dotCoords = new DPoint3[electronContainerCount][];
        DPoint3 atomLoc = atom.getLocation();
        painter.getTransformations().transform(atomLoc);
        double treshold = Math.toRadians(-45);
        double radius = calcRadius(g, atom, painter);
        // The radical value's integer gives how many leading groups are radical; divalent singlet
        // and triplet states count one less, and the first of those leading groups becomes a pair.
        int radContainers = atom.getRadicalValue().getIntValue();
        if (hasAtomLonePairLikeRadicals(atom)) {
            radContainers--;
        }
        boolean radicalLonepairWasCalculated = false;

        for (int i = 0; i < electronContainerCount; i++) {
            // keep the angle below 360 degrees
            double phi = (((i * (2 * Math.PI) / (electronContainerCount)) + objectAngle + treshold) % (2 * Math.PI));
             if (hasAtomLonePairLikeRadicals(atom) && !radicalLonepairWasCalculated && i<radContainers) {
                 dotCoords[i] = calcLonePair(atomLoc, radius, phi);
                 radicalLonepairWasCalculated =true;
             } else if (i<radContainers) {
                dotCoords[i] = new DPoint3[]{calcRadicalDot(atomLoc, radius, phi)};
            } else {
                 dotCoords[i] = calcLonePair(atomLoc, radius, phi);
             }
        }

        return dotCoords;
    }

    private static boolean hasAtomLonePairLikeRadicals(MolAtom atom) {
        // True for divalent singlet and divalent triplet radical states.
        return AtomProperty.Radical.DIVALENT_SINGLET.equals(atom.getRadicalValue()) || AtomProperty.Radical.DIVALENT_TRIPLET.equals(atom.getRadicalValue());
    }

    private static boolean isSpecialAlignemtIsRequired(int objectCount, int electronContainerCount) {
        // For example, a terminal atom with one bond and four groups takes the even spacing path.
        return electronContainerCount >= 4 && objectCount == 1;
    }

    private static void addChargeAngle(MolAtom atom, ArrayList<Double> dotAngles, ArrayList<Integer> ligandAndHList, CTransform3D transform3d, Area atomLabelArea, Area chargeSign) {
        if (atom.hasCharge()) {
            ChargeContext chargeContext = new ChargeContext(new LabelingSubject(atom), transform3d, chargeSign, atomLabelArea);
            ChargeAtomLabelPositionCalculator calc = new ChargeAtomLabelPositionCalculator(chargeContext);
            // Calculates where the charge sign is placed relative to the atom label and stores
            // that direction.
            dotAngles.add(calc.getAngle());
            ligandAndHList.add(ligandAndHList.size());
        }
    }

    /**
     * Monovalent radicals, or a radical count of 3, make the first dot single. A trivalent quartet
     * makes the first three single and a quadrivalent radical the first four. Divalent and
     * divalent triplet states choose single dots from the gap size and dot count.
     * isRad2First tells whether the dot placed at index 0 was a single radical dot.
     */
    private static boolean calculatRaddot(MolAtom atom, int i, double[] largestBondAngle, int lonePairCount, boolean isRad2First) {
        boolean raddot = false;

        if ((AtomProperty.Radical.MONOVALENT.equals(atom.getRadicalValue()) || atom.getRadicalCount() == 3) && i == 0) {
            raddot = true;
        } else if ((AtomProperty.Radical.TRIVALENT_QUARTET.equals(atom.getRadicalValue()) && i < 3) ||
                (AtomProperty.Radical.QUADRIVALENT.equals(atom.getRadicalValue()) && i < 4)) {
            raddot = true;
        } else if (AtomProperty.Radical.DIVALENT_TRIPLET.equals(atom.getRadicalValue()) || AtomProperty.Radical.DIVALENT.equals(atom.getRadicalValue())) {
            if (i == 0) {
                // The first group is single when the gap span lies between π + 0.1 and 4π/3 + 0.1,
                // or when there are exactly two groups.
                if (((largestBondAngle[1] - Math.PI >= TRESHOLD) && (largestBondAngle[1] - Math.PI * 4 / 3 <= TRESHOLD)) || lonePairCount == 2) {
                    raddot = true;
                }
            } else if (isRad2First) {
                // When the first group was single, index 1 is single only with two groups in
                // total, and index 2 is always single.
                raddot = i == 1 && lonePairCount == 2 || i == 2;
            } else if (i == lonePairCount - 2 || i == lonePairCount - 1) {
                raddot = true;
            }
        }
        return raddot;
    }

    private static ArrayList<Integer> setupLigandAndImplicitHLabelIndicesList(MolAtom atom, boolean implicitHVisible) {
        int nb = atom.getBondCount();
        ArrayList<Integer> retval = new ArrayList<Integer>();
        for (int i = 0; i < nb; i++) {
            retval.add(i);
        }
        if (implicitHVisible) {
            retval.add(nb);
            nb++;
        }
        return retval;
    }

    private static int countLonePairsToPaint(MolAtom atom) {
        // Counts the dot groups implied by the radical state; all other states give 0.
        int lpc = 0;

        if (AtomProperty.Radical.DIVALENT_TRIPLET.equals(atom.getRadicalValue()) ||
        AtomProperty.Radical.DIVALENT.equals(atom.getRadicalValue())) {
            lpc = 2;
        }
        else if (AtomProperty.Radical.MONOVALENT.equals(atom.getRadicalValue()) ||
        AtomProperty.Radical.DIVALENT_SINGLET.equals(atom.getRadicalValue())) {
            lpc = 1;
        } else if (AtomProperty.Radical.TRIVALENT.equals(atom.getRadicalValue()) || AtomProperty.Radical.TRIVALENT_DOUBLET.equals(atom.getRadicalValue())) {
            lpc = 2;
        } else if (AtomProperty.Radical.TRIVALENT_QUARTET.equals(atom.getRadicalValue())) {
            lpc = 3;
        } else if (AtomProperty.Radical.QUADRIVALENT.equals(atom.getRadicalValue())  ) {
            lpc = 4;
        }

        return lpc;
    }

    /**
     * @param atom An MolAtom that this function should process
     * @param transform Transformation matrix
     * @return Returns the angle (in radians) of the preferred implicit H label
     *         direction, a multiple of 90 degrees
     */
    private static double getPreferredHLabelAngle(MolAtom atom, CTransform3D transform) {
        int h = atom.getImplicitHcount();
        int dir = atom.getPreferredLabelDir(transform, h);
        double phi;
        // Direction code 0 maps to 0, 2 to 90 degrees, 1 to 180 degrees, and any other value to
        // 270 degrees.
        if (dir == 0) {
            phi = 0;
        } else if (dir == 2) {
            phi = Math.PI / 2;
        } else if (dir == 1) {
            phi = Math.PI;
        } else {
            phi = 3 * Math.PI / 2;
        }
        return phi;
    }


    private static double getBestAngleForOtherElement(double[] largest) {
        // Places the group in the middle of the gap; for example, a gap starting at π/2 with span
        // π gives π.
        double phi = largest[0] + largest[1] / 2;
        return normalizePhi(phi);
	}

    private static double normalizePhi(double phi) {
        double ret = phi;
        // One full turn is subtracted when phi exceeds π + 0.1; for example, 4 becomes about
        // −2.28, while 3.2 stays unchanged.
        if ((phi - Math.PI) > TRESHOLD) {
            ret -= 2 * Math.PI;
        }
        return ret;
	}

    private static double getBestAngleForFirstElement(MolAtom atom, double[] largestBondAngle, int lonePairCount) {
        double phi;
        // With two groups and a gap of at least 1.2π, the first group takes one third of the gap,
        // leaving room for the second in the remaining gap; for example, start 0 and span 1.5π
        // give π/2.
        if (lonePairCount == 2 && largestBondAngle[1] >= 1.2 * Math.PI) {
            phi = largestBondAngle[0] + largestBondAngle[1] / 3;
        } else if (   lonePairCount > 2 &&
                      AtomProperty.Radical.QUADRIVALENT.equals(atom.getRadicalValue())
                      && (  ( largestBondAngle[1] >= Math.PI && largestBondAngle[1] < 4 * Math.PI / 3)
                            || (AtomProperty.Radical.TRIVALENT_QUARTET.equals(atom.getRadicalValue())
                                && atom.getBondCount() == 2
                                && largestBondAngle[1] < 1.5 * Math.PI)
                          )
        			 ) {

            phi = largestBondAngle[0] + largestBondAngle[1] / 3;
        } else if (AtomProperty.Radical.QUADRIVALENT.equals(atom.getRadicalValue()) && atom.getBondCount() == 1) {
            phi = largestBondAngle[0] + largestBondAngle[1] / 5;
        } else {
            phi = largestBondAngle[0] + largestBondAngle[1] / 2;
        }
        return normalizePhi(phi);
    }

    private static DPoint3[] calcLonePair(DPoint3 center, double r, double phi) {
        DPoint3[] dots = new DPoint3[2];

        // Half of the angle between the dots
        double dphi = Math.PI / 12;

        dots[0] = calcRadicalDot(center, r, phi - dphi);
        dots[1] = calcRadicalDot(center, r, phi + dphi);
        return dots;
    }

    private static DPoint3 calcRadicalDot(DPoint3 center, double r, double phi) {
        double x = center.x + r * Math.cos(phi);
        // y is subtracted because screen y grows downward, so a growing phi turns
        // counter-clockwise on screen.
        double y = center.y - r * Math.sin(phi);
        double z = center.z;
        return new DPoint3(x, y, z);
    }

    private static ArrayList<Double> bondAngles(MolAtom atom, MolPainter painter, boolean implicitHVisible) {
        MolAtom[] ligands = atom.getLigands();
        ArrayList<Double> angles = new ArrayList<Double>();

        // Angles are appended in ligand order, then the implicit H angle last, matching the order
        // of the index list.
        DPoint3 p0 = atom.getLocation();
        painter.getTransformations().viewTransform(p0);
        double angle;
        // calculate the angle of the bonds
        for (MolAtom ligand : ligands) {
            DPoint3 p = ligand.getLocation();
            painter.getTransformations().viewTransform(p);
            angle = p0.angle2D(p.x, p.y);
            angles.add(angle);
        }
        // calculate the angle of an implicit H
        if (implicitHVisible) {
            angle = getPreferredHLabelAngle(atom, painter.getTransformations().getViewTransform());
            angles.add(angle);
        }
        return angles;
    }

    public static MEFlow getFirstEFlowFrom(MolAtom atom) {
        // Scans document objects in order and returns the first electron flow whose first point
        // reference contains the atom; returns null when there is no parent, no document or no
        // match.
        MoleculeGraph graph = atom.getParent();
        if (graph != null) {
            MDocument doc = graph.getDocument();
            if (doc != null) {
                for(int i=0;i < doc.getObjectCount();i++) {
                    MObject o = doc.getObject(i);
                    if (o instanceof MEFlow) {
                        MEFlow ef = (MEFlow)o;
                        MPoint p = ef.getPointRef(0, null);
                        if (p.containsAtom(atom)) {
                            return ef;
                        }
                    }
                }
            }
        }
        return null;
    }

}
