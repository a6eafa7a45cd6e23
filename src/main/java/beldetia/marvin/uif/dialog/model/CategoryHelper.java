package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

/**
 * A helper class for storing and querying all the registered non-null
 * action categories. Usage: create a class (once), query the context. 
 */
class CategoryHelper {
    /** The category map which makes bridge among the registrated actions. */
    private Map<String, List<String>> categoryMap;
    /** All of the categories in the registry. */
    private List<Category> categories = new ArrayList<Category>();
    /** Action registry (connects action ids and category names) */
    private ActionRegistry registry;

    /**
     * The constructor of the CategoryHelper. It collects the categories and
     * actions of the registry and sorts them.
     * @param registry ActionRegistry.
     */
    public CategoryHelper(ActionRegistry registry) {
        // The categories are sorted only after init has filled them, because getActionIDs appends
        // new categories while init runs.
        categoryMap = new HashMap<String, List<String>>();
        this.registry = registry;
        init();
        Collections.sort(categories, new CategoryComparator());
    }

    /**
     * Fills the category map with the action ids of the registry.
     */
    private void init() {
        for (String id : registry.getActionIDs()) {
            String categoryID = registry.getActionCategoryID(id);
            if (categoryID != null && registry.getAction(id) != null) {
                // getActionIDs creates the list and registers the category on its first use, so
                // this both groups the action and collects its category. Actions whose category is
                // null, or that are not available (a stub that gave null), are skipped.
                getActionIDs(categoryID).add(id);
            }
        }
        // Sorts the actions of each category by name.
        Comparator<String> comp = new ActionComparator();
        // getActionIDs(category) only finds existing lists here, so nothing is added to categories
        // while it is being iterated.
        for (Category category : getCategories()) {
            Collections.sort(getActionIDs(category), comp);
        }

    }

    /**
     * Returns the categories of the registry.
     * @return the list of the categories in the current registry.
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Returns all the actions that belong to one specified category.
     * @param category The category for querying actionIDs.
     * @return The IDs of the actions under one category.
     */
    public List<String> getActionIDs(Category category) {
        if (category == null) {
            throw new NullPointerException();
        }
        return getActionIDs(category.getID());
    }

    /**
     * Returns all the actions that belong to one specified category.
     * @param categoryID The category for querying actionIDs.
     * @return The IDs of the actions under one category.
     */
    public List<String> getActionIDs(String categoryID) {
        if (categoryID == null) {
            throw new NullPointerException();
        }
        // A lookup for an unknown ID has a side effect: it adds an empty list and appends
        // registry.getCategory(categoryID) to the categories, after any sorting already done.
        List<String> result = categoryMap.get(categoryID);
        if (result == null) {
            result = new ArrayList<String>();
            categories.add(registry.getCategory(categoryID));
            categoryMap.put(categoryID, result);
        }
        return result;
    }

    /**
     * For the specified ids the method returns the actions from the current {@link ActionRegistry}.
     * @param ids action ids.
     * @return A list that contains at the same positions the actions themselves, for the ids' in the {@code ids} list.
     * Can't return null, will return an empty list instead.
     */
    public List<Action> convertIDsToActons(List<String> ids) {
        if (ids == null) {
            return Collections.emptyList();
        }
        List<Action> result = new ArrayList<Action>(ids.size());
        for (Iterator<String> it = ids.iterator(); it.hasNext(); ) {
            result.add(registry.getAction(it.next()));
        }
        return result;
    }

    /**
     * Inner class for sorting categories.
     */
    private class CategoryComparator implements Comparator<Category> {
        /**
         * Compares its two arguments for order. Returns a negative integer, zero, or a positive integer
         * as the first argument is less than, equal to, or greater than the second.
         * In this instance the category display names are taken into account - Category#getDisplayName().
         *
         * @param cat1 The first category.
         * @param cat2 The second category.
         *
         * @return A negative integer, zero, or a positive integer as this object is less than,
         * equal to, or greater than the specified object.
         */
        public int compare(Category cat1, Category cat2) {
            String name1 = cat1.getDisplayName();
            String name2 = cat2.getDisplayName();
            return compareString(name1, name2);
        }
    }

    /**
     * Inner class for sorting actions.
     */
    private class ActionComparator implements Comparator<String> {
        /**
         * Compares its two arguments for order. Returns a negative integer, zero, or a positive integer
         * as the first argument is less than, equal to, or greater than the second.
         * In this instance the Action names are taken into account - Action.NAME -
         * or the short description if the name is missing or shorter than 4 characters.
         *
         * @param id1 The first action.
         * @param id2 The second action.
         *
         * @return A negative integer, zero, or a positive integer as this object is less than,
         * equal to, or greater than the specified object.
         */
        public int compare(String id1, String id2) {
            Action a1 = registry.getAction(id1);
            Action a2 = registry.getAction(id2);

            String name1 = getName(a1);
            String name2 = getName(a2);

            return compareString(name1, name2);
        }

        /**
         * A name that is missing or shorter than 4 characters is replaced by the short description
         * when one exists; for example, a name of "Add" sorts by its description. Otherwise the
         * name, possibly null, is used.
         */
        private String getName(Action action) {
            String result = (String) action.getValue(Action.NAME);
            if ((result == null || result.length() < 4)
                    && action.getValue(Action.SHORT_DESCRIPTION) != null) {
                result = (String) action.getValue(Action.SHORT_DESCRIPTION);
            }
            return result;
        }
    }


    /**
     * Null sorts before any non-null name. Non-null names are compared by String.compareTo, which
     * is case-sensitive, so "Zeta" sorts before "alpha".
     */
    private static int compareString(String name1, String name2) {
        if (name1 == null && name2 == null) {
            return 0;
        }
        if (name1 == null) {
            return -1;
        }
        if (name2 == null) {
            return 1;
        }
        return name1.compareTo(name2);
    }
}
