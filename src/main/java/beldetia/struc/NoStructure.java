package beldetia.struc;

import beldetia.struc.util.MDocumentCloneable;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>NoStructure</code> represents a special
 * enchantment to molecules - for Reaction and a general enchantment.
 * In a molecule it can represent the word "No Structure"
 * with the same location as the molecule or for reactions
 * it is a component of the reaction.
 */
@PublicAPI
public class NoStructure {

    /**
     * Key under which the list of NoStructure objects is stored as a temporary object of an
     * MDocument.
     */
    private static final String MDOCUMENT_STORAGE_KEY = "NoStructureList";
    /**
     * The label for the representation of a "No Structure" in a molecular drawing.
     */
    public static final String LABEL = "\\bold{No Structure}";
    private DPoint3 atomicLocation;
    private boolean isSelected = false;
    private Molecule component = null;

    /**
     * Get the component of the NoStructure.
     *
     * @return the component
     */
    private Molecule getComponent() {
        return component;
    }

    /**
     * Set the component of the NoStructure.
     *
     * @param component the component to set
     */
    private void setComponent(Molecule component) {
        this.component = component;
    }

    private NoStructure(DPoint3 atomicLocation) {
        this.atomicLocation = atomicLocation;
    }

    /**
     * Returns the location of this {@link NoStructure} label.
     * @return the location of this {@link NoStructure} label.
     * @see DPoint3
     */
    public DPoint3 getLocation() {
        // With a component, its location takes over from the stored point.
        if (getComponent() != null) {
            return getComponent().getLocation();
        }
        // Returns a copy so callers cannot move the stored point.
        return new DPoint3(atomicLocation);
    }

    /**
     * Transformation for the No Structure.
     *
     * @param t not null
     */
    public void transform(CTransform3D t) {
        if (getComponent() != null) {
            getComponent().transform(t);
        }
        // The stored point is transformed as well as any component, so both stay in step.
        t.transform(atomicLocation);
    }

    /**
     * Returns the label of no-structure.
     *
     * @return the label of no-structure.
     */
    public String getLabel() {
        return LABEL;
    }

    /**
     * Set if the no structure is selected or not.
     *
     * @param isSelected the select state
     */
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Is the no structure selected?
     *
     * @return the selection state
     */
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Creates a new NoStructure with the given component in the specified document.
     * @param component the component to add to reaction
     * @param target the document to add the Nostructure
     * @return the newly created instance
     * @throws IllegalArgumentException if component is not empty
     */
    public static NoStructure createInDocumentFrom(Molecule component, MDocument target) {
        // Only an empty molecule may back a NoStructure; a non-empty one throws.
        if (component.isEmpty()) {
            NoStructureList list = getListFromDocument(target);
            NoStructure noStructure = new NoStructure(component.getLocation());
            noStructure.setComponent(component);
            list.add(noStructure);
            // Stored back because getListFromDocument may have returned a new list not yet held by
            // the document.
            target.storeTemporayObject(MDOCUMENT_STORAGE_KEY, list);
            return noStructure;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Create a new noStructure in a MDocument.
     *
     * @param location the location for the new structure
     * @param target a not-null MDocument
     * @return the new NoStructure
     */
    public static NoStructure createInDocumentAt(DPoint3 location,
                                                 MDocument target) {
        NoStructureList list = getListFromDocument(target);
        NoStructure noStructure = new NoStructure(location);
        list.add(noStructure);
        // In a reaction a new empty component is added at the reaction role found from the
        // location, linking the label to that role.
        if (isReactionDocument(target)) {
            RxnMolecule rxn = getReactionFromDocument(target);
            int type = rxn.determineType(location.x, location.y, location.z);
            Molecule m = new Molecule();
            m.setLocation(location);
            rxn.addComponent(m, type);
            noStructure.setComponent(m);
            // Structures are rebuilt after the new component is added so the reaction reflects it.
            rxn.rebuildStructures();
        }
        target.storeTemporayObject(MDOCUMENT_STORAGE_KEY, list);
        return noStructure;
    }

    /**
     * Add an existing NoStructure to a MDocument.
     *
     * @param structure The existing NoStructure
     * @param target Not-null
     */
    public static void storeInDocument(NoStructure structure, MDocument target) {
        if (target == null || structure == null) {
            return;
        }
        NoStructureList list = getListFromDocument(target);
        list.add(structure);
        target.storeTemporayObject(MDOCUMENT_STORAGE_KEY, list);
    }

    /**
     * Returns all No Structures in a document. Empty list for no structures.
     * @param doc the document
     * @return List of {@link NoStructure} instances.
     */
    public static List<NoStructure> getAllFromDocument(MDocument doc) {
        return getListFromDocument(doc);
    }

    private static NoStructureList getListFromDocument(MDocument doc) {
        if (doc == null) {
            // A null document yields a fresh empty list that is not stored anywhere.
            return new NoStructureList();
        }
        NoStructureList list = (NoStructureList) doc.getTemporaryObject(MDOCUMENT_STORAGE_KEY);
        if (list == null) {
            list = new NoStructureList();
        }
        return list;
    }

    static boolean hasNoStructureInDocument(MDocument doc) {
        // Reads without creating a list, so calling it never stores anything in the document.
        NoStructureList tempObj = doc != null ? (NoStructureList) doc.getTemporaryObject(MDOCUMENT_STORAGE_KEY) : null;
        return tempObj != null && !tempObj.isEmpty();
    }

    /**
     * Removes the supplied noStructure.
     *
     * @param structure Not-null reference
     * @param target Not-null document
     */
    public static void removeFromDocument(NoStructure structure, MDocument target) {
        NoStructureList list = getListFromDocument(target);
         // The reaction component goes only when the structure was actually in the list.
         if (list.remove(structure) && isReactionDocument(target)) {
            RxnMolecule rxn = getReactionFromDocument(target);
            long id = rxn.getComponentID(structure.getComponent());
            rxn.removeComponent(rxn.getComponentType(id), rxn.getComponentIndex(id));
        }
        target.storeTemporayObject(MDOCUMENT_STORAGE_KEY, list);
    }

    private static RxnMolecule getReactionFromDocument(MDocument target) {
        Molecule m = target.getPrimaryMolecule();
        // A reaction may sit as the root of an R-group molecule, so that wrapper is looked through
        // first.
        if (m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) m;
            if (rg.getRoot() instanceof RxnMolecule) {
                return (RxnMolecule) rg.getRoot();
            }
        }
        if (m instanceof RxnMolecule) {
            return (RxnMolecule) m;
        }
        return null;
    }

    /**
     * Removes all No Structures from the given document.
     *
     * @param target not null.
     */
    public static void removeAllFromDocument(MDocument target) {
        if (target == null) {
            return;
        }
        if (isReactionDocument(target)) {
            // Only empty reaction components are removed, dropping those that back NoStructures.
            getReactionFromDocument(target).removeEmptyComponents();
        }
        target.removeTemporaryObject(MDOCUMENT_STORAGE_KEY);
    }

    public static void addToSelection(MDocument from, MSelectionDocument to) {
        if (from == null || to == null) {
            return;
        }
        NoStructureList list = getListFromDocument(from);
        NoStructureList selectedList = new NoStructureList();
        for (NoStructure s : list) {
            if (s.isSelected) {
                selectedList.add(s);
            }
        }
        to.storeTemporayObject(MDOCUMENT_STORAGE_KEY, selectedList);
    }

    /**
     * Remove only the selected No Structures from the given document.
     *
     * @param target the target to remove from
     */
    public static void removeSelectedFrom(MDocument target) {
        removeSelectedFrom(target, true);
    }

    /**
     * Removes all unselected No Structures from the given document.
     *
     * @param target the target to remove from
     */
    public static void removeUnSelectedFrom(MDocument target) {
        removeSelectedFrom(target, false);
    }

    private static void removeSelectedFrom(MDocument target, boolean selected) {
        if (target == null) {
            return;
        }
        NoStructureList list = getListFromDocument(target);
        // Goes backwards as removeFromDocument shrinks this same list while the loop runs.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).isSelected == selected) {
                removeFromDocument(list.get(i), target);
            }
        }
        target.storeTemporayObject(MDOCUMENT_STORAGE_KEY, list);
    }

    /**
     * Unselects all No Structures in a document.
     *
     * @param target the targe where the no-structures can remain
     */
    public static void unSelectInDocument(MDocument target) {
        if (target == null) {
            return;
        }
        NoStructureList list = getListFromDocument(target);
        for (int i = list.size() - 1; i >= 0; i--) {
            list.get(i).setSelected(false);
        }
        target.storeTemporayObject(MDOCUMENT_STORAGE_KEY, list);
    }

    private static boolean isReactionDocument(MDocument target) {
        return target.getPrimaryMolecule().isReaction();
    }

    private static class NoStructureList extends ArrayList<NoStructure>
            implements MDocumentCloneable {

        private static final long serialVersionUID = 1L;

        @Override
        public MDocumentCloneable clone() {
            NoStructureList clone = new NoStructureList();
            for (NoStructure myStructures : this) {
                // Each NoStructure is copied but still shares its component with the original;
                // updateReferences later points it at the new document's component.
                NoStructure cloneStructures = new NoStructure(myStructures.getLocation());
                cloneStructures.setSelected(myStructures.isSelected);
                cloneStructures.setComponent(myStructures.getComponent());
                clone.add(cloneStructures);
            }
            return clone;
        }

        @Override
        public void updateReferences(MDocument oldDoc, MDocument newDoc) {
            RxnMolecule oldRxn = NoStructure.getReactionFromDocument(oldDoc);
            if (oldRxn != null) {
                for (int i = 0; i < size(); i++) {
                    NoStructure no = get(i);
                    long id = oldRxn.getComponentID(no.getComponent());
                    // A component not found in the old reaction keeps its reference; otherwise the
                    // same type and index are looked up in the new reaction.
                    if (id > -1) {
                        no.setComponent(NoStructure.getReactionFromDocument(newDoc)
                                .getComponent(oldRxn.getComponentType(id),
                                oldRxn.getComponentIndex(id)));
                    }
                }
            }
        }
    }
}
