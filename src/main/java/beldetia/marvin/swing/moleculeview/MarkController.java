package beldetia.marvin.swing.moleculeview;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.ColorGenerator;
import beldetia.marvin.util.GUIContracter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller for marking and highlighting specific atoms on MarkableMoleculeViewComponent.
 * <p></p>
 * Marking/Highlighting modes:
 * <p>
 * Single atom;
 * Multiple atoms.
 * </p><p></p>
 * Callable through mouse over and mouse click events,
 * or direct method calls.
 */
public class MarkController {

    /**
     * Default color used for atom highlighting (selecting).
     */
    public static final Color DEFAULT_ATOM_HIGHLIGHT_COLOR = new Color(200, 200, 255);

    /**
     * Default color used for atom marking.
     */
    public static final Color DEFAULT_ATOM_MARK_COLOR = new Color(150, 150, 255);

    /**
     * Do not mark atom.
     */
    public static final int NO_ATOM_MARK = 0;

    /**
     * Atoms will be marked with a colored circle.
     */
    public static final int ATOM_MARK_CIRCLE = 1;

     /**
      * Atoms will be marked with atom mapping numbers.
      */
    public static final int ATOM_MARK_ATOM_MAP_NUMBER = 2;

    public static final String PROPERTY_NAME_ATOM_HOVERED = "atomHovered";
    public static final String PROPERTY_NAME_ATOM_CLICKED = "atomClicked";
    public static final int NO_SIGN = -1;

    /**
     * Used when highlighting and marking atoms.
     */
    private boolean highlightEnabled = false;
    private int atomMarkMode = NO_ATOM_MARK;
    /**
     * Index of the atom under the last press, or NO_SIGN. It is -1 when the press hit no atom,
     * because findTopAtomIndex returns -1 then.
     */
    private int lastClickedAtom = NO_SIGN;
    /**
     * Index of the atom under the cursor at the last reported move, or NO_SIGN. Events fire only
     * when this value changes.
     */
    private int lastHoveredAtom = NO_SIGN;
    // Used when unhighlighting and unmarking atoms.
    private boolean unmarkAndUnhighlightEqualSetsOnly = false;
    private MarkableMoleculeViewComponent view;


    /**
     * Each color maps to one set of atom indexes; sets of different colors may share atoms. The
     * maps are created lazily by getHighlights() and getColorMarks(), so read them through those
     * getters except where null is already excluded.
     */
    private Map<Color, Set<Integer>> highlights;
    private Map<Color, Set<Integer>> colorMarks;

    /**
     * The mark mode goes through setAtomMarkMode, so an unknown mode leaves NO_ATOM_MARK. No view
     * exists yet, so atom mapping visibility is not switched on here.
     */
    public MarkController(boolean highlightEnabled, int atomMarkMode, boolean unmarkAndUnhighlightEqualSetsOnly) {
        this.setHighlightEnabled(highlightEnabled);
        this.setAtomMarkMode(atomMarkMode);
        this.setUnmarkAndUnhighlightEqualSetsOnly(unmarkAndUnhighlightEqualSetsOnly);
    }

    /**
     * Add listeners to MoleculeViewComponent;
     * Listeners:
     * <p>Mouse motion: reports the atom under the cursor</p>
     * <p>Mouse press: reports the clicked atom</p>
     */
    private void addListeners() {

        if(this.getView() == null) {
            return;
        }

        this.getView().addMouseMotionListener(new MouseMotionAdapter() {

            /**
             * Reports the atom pointed by cursor, if it changed.
             */
            @Override
            public void mouseMoved(MouseEvent e) {
                super.mouseMoved(e);
                // The hit test runs only when highlighting is on. Otherwise hover events are never
                // fired and lastHoveredAtom keeps its value.
                if(MarkController.this.getView().getMolecule() != null && MarkController.this.isHighlightEnabled()) {
                    int index = MarkController.this.findTopAtomIndex(e.getPoint());
                    // This fires only on change, so moving within one atom, or across empty space
                    // (-1 to -1), sends nothing.
                    if(index != MarkController.this.getLastHoveredAtom()) {
                        MarkController.this.getView().changeProperty(PROPERTY_NAME_ATOM_HOVERED, MarkController.this.lastHoveredAtom, index);
                        MarkController.this.setLastHoveredAtom(index);
                    }
                }

            }
        });

        this.getView().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                super.mousePressed(e);
                // Clicks are reported only in a marking mode. The index can be -1 when the press
                // hits empty space.
                if(MarkController.this.getView().getMolecule() != null && MarkController.this.getAtomMarkMode() != NO_ATOM_MARK) {
                    int index = MarkController.this.findTopAtomIndex(e.getPoint());
                    // Passing null as the old value when the same atom is clicked again makes the
                    // property change fire anyway. PropertyChangeSupport skips events whose old
                    // and new values are equal and non-null.
                    MarkController.this.getView().changeProperty(PROPERTY_NAME_ATOM_CLICKED, MarkController.this.lastClickedAtom == index ? null : MarkController.this.lastClickedAtom, index);
                    MarkController.this.setLastClickedAtom(index);
                }
            }

            /**
             * Removes highlighting on existing one atom when mouse exits (leaves) the component.
             */
            @Override
            public void mouseExited(MouseEvent e) {
                super.mouseExited(e);
                // This clears the hover state, so the next entry into the component starts with no
                // atom and the first move over an atom fires a change.
                if(MarkController.this.getView().getMolecule() != null && MarkController.this.isHighlightEnabled() && MarkController.this.lastHoveredAtom != NO_SIGN) {
                    MarkController.this.getView().changeProperty(PROPERTY_NAME_ATOM_HOVERED, MarkController.this.lastHoveredAtom, NO_SIGN);
                    MarkController.this.setLastHoveredAtom(NO_SIGN);
                }
            }

            /**
             * Removes highlighting on existing one atom when mouse enters the component.
             */
            @Override
            public void mouseEntered(MouseEvent e) {
                super.mouseEntered(e);
                // This clears any hover left over from before the pointer came back, for example
                // when the exit event was missed.
                if(MarkController.this.getView().getMolecule() != null &&  MarkController.this.isHighlightEnabled() && MarkController.this.lastHoveredAtom != NO_SIGN) {
                    MarkController.this.getView().changeProperty(PROPERTY_NAME_ATOM_HOVERED, MarkController.this.lastHoveredAtom, NO_SIGN);
                    MarkController.this.setLastHoveredAtom(NO_SIGN);
                }
            }


        });
    }

    public boolean isHighlightEnabled() {
        return this.highlightEnabled;
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    /**
     * Gives the selected mark mode.
     * Possible modes are: NO_ATOM_MARK, ATOM_MARK_CIRCLE, ATOM_MARK_ATOM_MAP_NUMBER
     *
     * @return Selected atom mark mode.
     */
    public int getAtomMarkMode() {
        return atomMarkMode;
    }

    /**
     * Changes the atom mark mode.
     * Possible modes are: NO_ATOM_MARK, ATOM_MARK_CIRCLE, ATOM_MARK_ATOM_MAP_NUMBER
     * <p>
     * NO_ATOM_MARK: No marking.
     * ATOM_MARK_CIRCLE: Marking atoms with circles.
     * ATOM_MARK_ATOM_MAP_NUMBER: Marking atoms with atom mapping numbers.
     * </p>
     *
     * @param atomMarkMode Mark mode given in constants.
     */
    public void setAtomMarkMode(int atomMarkMode) {
        // Any value other than the three constants is ignored and the previous mode is kept.
        if (atomMarkMode == ATOM_MARK_CIRCLE || atomMarkMode == NO_ATOM_MARK || atomMarkMode == ATOM_MARK_ATOM_MAP_NUMBER) {
            this.atomMarkMode = atomMarkMode;
            // Atom map numbers are drawn only when mapping is visible on the painter, so this
            // turns it on. It never turns it off when leaving this mode.
            if(atomMarkMode == ATOM_MARK_ATOM_MAP_NUMBER && this.getView() != null) {
                this.getView().getPainter().getCommon().setAtomMappingVisible(true);
                getView().repaint();
            }
        }
    }

    /**
     * Sets atoms highlighted with the given color,
     * based on indexes. Has no effect, if indexes are not proper.
     * @param atomIndexes Indexes of the atoms should be highlighted.
     * @param highlightColor Color to highlight atoms.
     */
    public void highlightAtoms(Set<Integer> atomIndexes, Color highlightColor) {
        // With highlighting disabled the call is dropped entirely, not stored for later.
        if(!this.hasViewAndMolecule() ||  !this.isHighlightEnabled()) {
            return;
        }
        if(atomIndexes != null && !atomIndexes.isEmpty() && highlightColor != null) {
            // A copy of the set is stored for a new color, so later additions under the same
            // color do not change the caller's set.
            addSigns(atomIndexes, highlightColor, this.getHighlights());
            this.repaintSigns();
        }
    }

    public void markAtoms(Set<Integer> atomIndexes, Color markColor) {
        // Color marks are accepted only in ATOM_MARK_CIRCLE mode. In other modes the call is a
        // no-op.
        if(!this.hasViewAndMolecule() ||  this.getAtomMarkMode() != ATOM_MARK_CIRCLE) {
            return;
        }
        if(atomIndexes != null && !atomIndexes.isEmpty() && markColor != null) {
            addSigns(atomIndexes, markColor, this.getColorMarks());
            this.repaintSigns();
        }
    }

    public void markAtoms(Set<Integer> atomIndexes, int markIndex) {
        // Number marks go straight into the atoms' atom map numbers and are not kept in any map of
        // this class.
        if(!this.hasViewAndMolecule() ||  this.getAtomMarkMode() != ATOM_MARK_ATOM_MAP_NUMBER) {
            return;
        }

        if(atomIndexes != null && !atomIndexes.isEmpty()) {

            // Index-based atom access is done on the expanded molecule, and the contracted form is
            // restored afterwards. The same pattern is used in every method that touches atoms by
            // index.
            if(this.getView().isContractVisibleMolecule()) {
                GUIContracter.setExpanded(this.getView().getMolecule());
            }

            for(int actual: atomIndexes) {
                // Each index must be a valid atom index in the expanded molecule. Otherwise
                // getAtom fails.
                this.getView().getMolecule().getAtom(actual).setAtomMap(markIndex);
            }

            if(this.getView().isContractVisibleMolecule()) {
                GUIContracter.setContracted(this.getView().getMolecule());
            }

            this.getView().repaint();
        }
    }

    /**
     * Adds the specified atoms with a color to atom highlighting map;
     * if there is already a list of indexes, with the same color,
     * the indexes will be added to this.
     *
     * @param atomIndexes
     * @param signColor
     * @param signMap
     */
    private static final void addSigns(Set<Integer> atomIndexes, Color signColor, Map<Color, Set<Integer>> signMap) {
        // For an existing color the atoms are merged into its set. For a new color a copy of the
        // given set becomes the entry.
        if(signMap.containsKey(signColor)) {
            signMap.get(signColor).addAll(atomIndexes);
        } else {
            signMap.put(signColor, new HashSet<Integer>(atomIndexes));
        }
    }

    /**
     * Removes highlighting of the given atoms.
     * Depending on isUnmarkAndUnhighlightEqualSetsOnly(), removes the sets
     * equal to the given indexes, or the sets containing any of them.
     *
     * @param atomIndexes Indexes of atoms.
     */
    public void removeHighLight(Set<Integer> atomIndexes) {
        if(!this.hasViewAndMolecule()) {
            return;
        }
        if(atomIndexes != null && !atomIndexes.isEmpty()) {
            // In equal-sets mode only entries whose set equals the argument are removed. Otherwise
            // any entry sharing at least one atom is removed, even if it also holds other atoms.
            if(this.isUnmarkAndUnhighlightEqualSetsOnly()) {
                removeSigns(atomIndexes, this.getHighlights());
            } else {
                removeAnySigns(atomIndexes, this.getHighlights());
            }
            // Repaint runs even when nothing matched.
            this.repaintSigns();
        }
    }

    /**
     * Removes highlighting with a given color.
     *
     * @param highlightColor Highlight color.
     */
    public void removeHighLight(Color highlightColor) {
        if(!this.hasViewAndMolecule()) {
            return;
        }
        if(highlightColor != null) {
            removeSigns(highlightColor, this.getHighlights());
            this.repaintSigns();
        }
    }

    /**
     * Removes color marks based on indexes of existing lists of marks.
     * Has no effect if atoms are not found.
     *
     * @param atomIndexes List of indexes.
     */
    public void removeColorMark(Set<Integer> atomIndexes) {
        if(!this.hasViewAndMolecule()) {
            return;
        }
        if(atomIndexes != null && !atomIndexes.isEmpty()) {
            if(this.isUnmarkAndUnhighlightEqualSetsOnly()) {
                removeSigns(atomIndexes, this.getColorMarks());
            } else {
                removeAnySigns(atomIndexes, this.getColorMarks());
            }
            this.repaintSigns();
        }
    }

    /**
     * Removes color marks with a given color.
     *
     * @param markColor Mark color.
     */
    public void removeColorMark(Color markColor) {
        if(!this.hasViewAndMolecule()) {
            return;
        }
        if(markColor != null) {
            removeSigns(markColor, this.getColorMarks());
            this.repaintSigns();
        }
    }

    /**
     * This clears every atom whose map number equals markIndex. A markIndex of 0 matches all
     * unmapped atoms and leaves them at 0.
     */
    public void removeNumberMark(int markIndex) {
        if(!this.hasViewAndMolecule()) {
            return;
        }

        if(this.getView().isContractVisibleMolecule()) {
            GUIContracter.setExpanded(this.getView().getMolecule());
        }

        for(MolAtom actual: this.getView().getMolecule().getAtomArray()) {
            if(actual.getAtomMap() == markIndex) {
                // An atom map number of 0 means no mark throughout this class.
                actual.setAtomMap(0);
            }
        }

       if(this.getView().isContractVisibleMolecule()) {
           GUIContracter.setContracted(this.getView().getMolecule());
       }

       this.getView().repaint();
    }

    public void removeNumberMark(Set<Integer> atomIndexes) {
        if(!this.hasViewAndMolecule()) {
            return;
        }

        if(atomIndexes != null && !atomIndexes.isEmpty()) {

            if(this.getView().isContractVisibleMolecule()) {
                GUIContracter.setExpanded(this.getView().getMolecule());
            }

            for(int actual: atomIndexes) {
                // This clears the number on the listed atoms whatever value they held.
                this.getView().getMolecule().getAtom(actual).setAtomMap(0);
            }

            if(this.getView().isContractVisibleMolecule()) {
                GUIContracter.setContracted(this.getView().getMolecule());
            }

            this.getView().repaint();
        }
    }

    /**
     * Removes the signs whose set of indexes
     * is equal to the given one.
     *
     * @param atomIndexes Indexes of atoms.
     * @param signMap Map with indexing signs and colors.
     */
    private static final void removeSigns(Set<Integer> atomIndexes, Map<Color, Set<Integer>> signMap) {
        Iterator<Map.Entry<Color, Set<Integer>>> iterator = signMap.entrySet().iterator();
        while (iterator.hasNext()) {
            // Set equality ignores iteration order, so {1,2} matches {2,1}. A superset or subset
            // does not match.
            if(atomIndexes.equals(iterator.next().getValue())) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes signs for a color.
     *
     * @param color Color of the unmarks or unhighlights.
     * @param signMap Mark or highlight map.
     */
    private static final void removeSigns(Color color, Map<Color, Set<Integer>> signMap) {
        // One color holds one entry, so removing by color drops all its atoms at once.
        if(signMap.containsKey(color)) {
            signMap.remove(color);
        }
    }

    /**
     * Removes signs (highlight,marks); if the signs contain any element of atomIndexes.
     * @param atomIndexes Indexes of atoms.
     * @param signMap Map with signs.
     */
    private static final void removeAnySigns(Set<Integer> atomIndexes, Map<Color, Set<Integer>> signMap) {
        Iterator<Map.Entry<Color, Set<Integer>>> iterator = signMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Color, Set<Integer>> actualSign = iterator.next();
            for (int actualIndex: atomIndexes) {
                if(actualSign.getValue().contains(actualIndex)) {
                    // The break is needed: after iterator.remove() the same entry must not be
                    // removed again for another matching index.
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Repaints signs on the molecule.
     * Signs: Highlights, Marks.
     */
    private void repaintSigns() {
        // The document's checker marks are rebuilt from scratch on every call, so the two maps are
        // the only source of what is drawn.
        if(!this.hasViewAndMolecule()) {
            return;
        }

        if(this.getView().isContractVisibleMolecule()) {
            GUIContracter.setExpanded(this.getView().getMolecule());
        }

        // This removes all checker marks of the document, including any that were not added by
        // this controller.
        this.getView().getDocument().clearCheckerMarks();

        // Stored highlights and marks stay in their maps when their mode is off. They reappear on
        // the next repaint after the mode is turned back on.
        if(this.isHighlightEnabled()) {
            createSigns(this.highlights);
        }

        if(this.getAtomMarkMode() == ATOM_MARK_CIRCLE) {
            createSigns(this.colorMarks);
        }

        if(this.getView().isContractVisibleMolecule()) {
            GUIContracter.setContracted(this.getView().getMolecule());
        }
        this.getView().repaint();
    }

    /**
     * Based on indexes and colors, the method adds checker marks
     * to the document of the component.
     */
    private void createSigns(Map<Color, Set<Integer>> signs) {
        for(Map.Entry<Color, Set<Integer>> actual: signs.entrySet()) {
            // One checker mark per color entry. The second argument is null and the key is passed
            // as the color.
            this.getView().getDocument().addCheckerMark(new MDocument.CheckerMark(this.getAtomsFromIndexes(actual.getValue()), null, actual.getKey()));
        }
    }

    /**
     * Gives MolAtoms based on their indexes.
     *
     * @param indexes List of indexes.
     * @return Indexed list of MolAtoms.
     */
    private MolAtom[] getAtomsFromIndexes(Set<Integer> indexes) {
        ArrayList<MolAtom> referencedAtoms = new ArrayList<MolAtom>();
        for(int index: indexes) {
            // Indexes are resolved against the molecule shown now. A stored index beyond its atom
            // count fails here.
            referencedAtoms.add(this.getView().getMolecule().getAtom(index));
        }
        return (referencedAtoms.toArray(new MolAtom[referencedAtoms.size()]));
    }

    private Map<Color, Set<Integer>> getHighlights() {
        if(this.highlights == null) {
            this.highlights = new HashMap<Color, Set<Integer>>();
        }
        return highlights;
    }

    private Map<Color, Set<Integer>> getColorMarks() {
        if(this.colorMarks == null) {
            this.colorMarks = new HashMap<Color, Set<Integer>>();
        }
        return colorMarks;
    }

    /**
     * Removes all of the highlights in the component.
     */
    public void removeHighLights() {
        // These remove-all methods, unlike the per-item ones, do not check for a view.
        // repaintSigns returns early when there is none.
        this.getHighlights().clear();
        this.repaintSigns();
    }

    /**
     * Removes all of the marks in the component.
     */
    public void removeColorMarks() {
        this.getColorMarks().clear();
        this.repaintSigns();
    }

    /**
     * Removes all of the marks (set by number) in the component.
     */
    public void removeNumberMarks() {
        // Unlike the other removers, this one does not repaint. clearAll repaints afterwards.
        if(!this.hasViewAndMolecule()) {
            return;
        }

        if(this.getView().isContractVisibleMolecule()) {
            GUIContracter.setExpanded(this.getView().getMolecule());
        }

        for(MolAtom actual: this.getView().getMolecule().getAtomArray()) {
            actual.setAtomMap(0);
        }

        if(this.getView().isContractVisibleMolecule()) {
            GUIContracter.setContracted(this.getView().getMolecule());
        }

    }

    /**
     * Disables all of the highlightings and markings.
     */
    public void clearAll() {
        // The order is highlights, color marks, then numbers. The two hover and click indexes are
        // reset without firing events.
        this.removeHighLights();
        this.removeColorMarks();
        this.removeNumberMarks();
        this.setLastClickedAtom(NO_SIGN);
        this.setLastHoveredAtom(NO_SIGN);
        // This assumes a view is set. Both callers in the view component and setView guarantee it.
        this.getView().repaint();
    }

    private void setLastClickedAtom(int index) {
        this.lastClickedAtom = index;
    }


    private int getLastHoveredAtom() {
        return lastHoveredAtom;
    }

    private void setLastHoveredAtom(int lastHoveredAtom) {
        this.lastHoveredAtom = lastHoveredAtom;
    }

    /**
     * Returns the index of atom, which is
     * closest to the viewer.
     *
     * @param hitPoint The point of the event.
     * @return the index of the top atom
     */
    private int findTopAtomIndex(Point hitPoint) {
        if(!this.hasViewAndMolecule()) {
            return -1;
        }
        MolPainter painter = this.getView().getPainter();
        // The hit box side equals the drawn atom diameter on screen. For example, size 0.5, view
        // scale 20 and painter scale 1 give round(2*0.5*20*1) = 20 pixels.
        int atomSphereDiameter = (int) Math.round(2 * painter.getAtomSize() *
                painter.getTransformations().getViewTransform().getScale() *
                painter.getScale());

        // The box is centred on the cursor. For diameter 20 at (100,50) it spans x 90..110 and y
        // 40..60.
        Rectangle hitBox = new Rectangle(hitPoint.x - atomSphereDiameter /
                2,
                hitPoint.y - atomSphereDiameter / 2, atomSphereDiameter,
                atomSphereDiameter);
        int focusedAtomIndex = -1;
        DPoint3 atomPos;
        MolAtom atom;
        boolean atomFound = false;
        // The first hit always sets topAtomZ through atomFound, so this starting value never
        // decides the result.
        double topAtomZ = Double.MIN_VALUE;

        // Switches to the expanded form while searching, and back at the end of the method.
        if(this.getView().isContractVisibleMolecule()) {
            // The search runs on the expanded form, the contracted form is set at the end, and the
            // shown index refers to the expanded atom order.
            GUIContracter.setExpanded(this.getView().getMolecule());
        }

        for (int i = 0; i < this.view.getMolecule().getAtomArray().length; i++) {
            atom = this.view.getMolecule().getAtom(i);
            atomPos = new DPoint3(atom.getX(), atom.getY(), atom.getZ());
            // The atom is tested by its 2D screen point. Its transformed z then picks the atom
            // nearest the viewer among all atoms in the box.
            if (hitBox.contains(painter.getGraphicalPointCalculator()
                    .calcGP(atomPos.x, atomPos.y, atomPos.z))) {
                painter.getTransformations().transform(atomPos);
                if (!atomFound) {
                    topAtomZ = atomPos.z;
                    atomFound = true;
                    focusedAtomIndex = i;
                } else if (atomPos.z > topAtomZ) {
                    topAtomZ = atomPos.z;
                    focusedAtomIndex = i;
                }
            }
        }

        if(this.getView().isContractVisibleMolecule()) {
            GUIContracter.setContracted(this.getView().getMolecule());
        }
        // Returns -1 when no atom lies in the box, matching NO_SIGN.
        return focusedAtomIndex;
    }

    /**
     * When calling unmark or unhighlight:
     * if true, method unmarks, or unhighlight the given atoms, if found their lists;
     * if false, method unmarks, or unhighlight,
     * if atoms are found in any set. (index set intersection)
     *
     * @return markEqualSetsOnly
     */
    public boolean isUnmarkAndUnhighlightEqualSetsOnly() {
        return unmarkAndUnhighlightEqualSetsOnly;
    }

    /**
     * @param markEqualSetsOnly
     * @see #isUnmarkAndUnhighlightEqualSetsOnly()
     */
    public void setUnmarkAndUnhighlightEqualSetsOnly(boolean markEqualSetsOnly) {
        this.unmarkAndUnhighlightEqualSetsOnly = markEqualSetsOnly;
    }

    public MarkableMoleculeViewComponent getView() {
        return this.view;
    }

    /**
     * A null view is ignored and the old view kept.
     */
    public void setView(MarkableMoleculeViewComponent view) {
        if(view != null) {
            this.view = view;
            // This check stops the mutual setView and setMarkController calls from recursing
            // forever.
            if(view.getMarkController() != this) {
                view.setMarkController(this);
            }
            this.addListeners();
            // Setting a view always wipes highlights, marks and atom map numbers of its molecule.
            this.clearAll();
        }
    }

    private boolean hasViewAndMolecule() {
        return (this.getView() != null && this.getView().getMolecule() != null);
	}
    
    /**
     * Marks then removes number marks, creating unique color marks based on the old indexing.
     *
     * @return Copy of the color marks.
     * @see #convertColorMarksToNumberMarks
     */
    public Map<Color, Set<Integer>> convertNumberMarksToColorMarks(Collection<Color> avoidColors) {
        // Only works outside number mode. The map numbers are read from the atoms and then reset
        // to 0 while collecting.
        if(!this.hasViewAndMolecule() || this.getAtomMarkMode() == ATOM_MARK_ATOM_MAP_NUMBER) {
            return null;
        }

        if(this.getView().isContractVisibleMolecule()) {
            GUIContracter.setExpanded(this.getView().getMolecule());
        }

        List<NumberMark> numberList = this.createNumberMarkList();

        // An empty list means no atom had a map number. null is returned after the contracted
        // form is restored.
        if(numberList.isEmpty()) {
            if(this.getView().isContractVisibleMolecule()) {
                GUIContracter.setContracted(this.getView().getMolecule());
            }
            return null;
        }

        // One distinct color per map number. When no colors to avoid are given, the base colors
        // and base molecule colors are avoided.
        List<Color> colors =  ColorGenerator.generateColors(numberList.size(), avoidColors == null ? ColorGenerator.gatherBaseColorsAndBaseMoleculeColors(true) : avoidColors);

        //Adding to color marks
        for(int i = 0; i < colors.size(); i++) {
            // The lists are sorted by map number, so the first generated color goes to the lowest
            // number. For example, numbers 3 and 7 get colors 0 and 1. Existing marks of the same
            // color are replaced, not merged.
            this.getColorMarks().put(colors.get(i), numberList.get(i).getIndexes());
        }

        // Switching to circle mode before the repaint is required, since repaintSigns draws color
        // marks only in that mode.
        this.setAtomMarkMode(ATOM_MARK_CIRCLE);
        this.repaintSigns();

        if(this.getView().isContractVisibleMolecule()) {
            GUIContracter.setContracted(this.getView().getMolecule());
        }

        // The copy protects the controller's map from changes to the returned map. The index sets
        // inside are still shared.
        Map<Color,Set<Integer>> retVal = new HashMap<Color,Set<Integer>>();
        retVal.putAll(this.getColorMarks());
        return retVal;
    }

    /**
     * Creates a list from the atom mapping numbers, gives their indexes
     * and removes the marks.
     *
     * @return List of atom mapping indexes.
     * @see NumberMark
     */
    private List<NumberMark> createNumberMarkList() {
        if(!this.hasViewAndMolecule() || this.getAtomMarkMode() == ATOM_MARK_ATOM_MAP_NUMBER) {
            return null;
        }
        List<NumberMark> numberList = new ArrayList<NumberMark>();
        MolAtom[] actualAtoms = this.getView().getMolecule().getAtomArray();
        boolean found;
        for(int i = 0; i < actualAtoms.length; i++) {
            // Atoms with map number 0 are unmarked and skipped. Each other number gets one
            // NumberMark that collects all atoms using it.
            if(actualAtoms[i].getAtomMap() != 0) {
                found = false;
                for(NumberMark existMark: numberList) {
                    if(existMark.getMarkIndex() == actualAtoms[i].getAtomMap()) {
                        existMark.add(i);
                        found = true;
                    }
                }
                if(!found) {
                    numberList.add(new NumberMark(actualAtoms[i].getAtomMap(), i));
                }
                // Removing old mark.
                actualAtoms[i].setAtomMap(0);
            }
        }

        if(!numberList.isEmpty()) {
            // Sorting by number keeps the color assignment the same for the same set of numbers.
            Collections.sort(numberList, new NumberMarkComparator());
        }

        return numberList;
    }

    /**
     * Refers to an atom mapping number mark.
     * Contains the indexes of atoms, which has
     * the same atom mapping number mark.
     */
    private class NumberMark {

        /**
         * Holds one atom map number, never 0, together with the indexes of the atoms carrying it.
         */
        private int markIndex = NO_SIGN;
        private Set<Integer> indexes = null;

        private NumberMark(int markIndex, int index) {
            this.markIndex = markIndex;
            this.indexes = new HashSet<Integer>();
            this.indexes.add(index);
        }

        private void add(int index) {
            this.getIndexes().add(index);
        }

        private Set<Integer> getIndexes() {
            return indexes;
        }

        private Integer getMarkIndex() {
            return markIndex;
        }

    }

    private class NumberMarkComparator implements Comparator<NumberMark> {

        @Override
        public int compare(NumberMark left, NumberMark right) {
            return left.getMarkIndex().compareTo(right.getMarkIndex());
        }

    }

    /**
     * Marks, then removes color marks, creating unique atom mapping numbers.
     *
     * @return Map of indexes of old color marks with their unique numbers.
     * @see #convertNumberMarksToColorMarks
     */
    public Map<Integer, Set<Integer>> convertColorMarksToNumberMarks() {
        // Needs circle mode and at least one color mark. Otherwise it returns null and changes
        // nothing.
        if(!this.hasViewAndMolecule() ||this.getAtomMarkMode() != ATOM_MARK_CIRCLE || this.getColorMarks().isEmpty()) {
            return null;
        }

        if(this.getView().isContractVisibleMolecule()) {
            GUIContracter.setExpanded(this.getView().getMolecule());
        }

        Map<Integer, Set<Integer>> returnValue = new HashMap<Integer, Set<Integer>>();

        // Numbers start at 1, because 0 means unmarked. They follow the map's iteration order, not
        // any color order. An atom in two colored sets keeps the later number.
        int number = 1;
        for(Set<Integer> actual: this.getColorMarks().values()) {
            for(int index: actual) {
                this.getView().getMolecule().getAtom(index).setAtomMap(number);
            }
            returnValue.put(number, actual);
            number++;
        }

        if(this.getView().isContractVisibleMolecule()) {
            GUIContracter.setContracted(this.getView().getMolecule());
        }

        // Setting number mode makes atom mapping visible, and clearing the marks makes
        // repaintSigns draw no circles.
        this.setAtomMarkMode(ATOM_MARK_ATOM_MAP_NUMBER);
        this.getColorMarks().clear();
        this.repaintSigns();

        return returnValue;
    }
}
