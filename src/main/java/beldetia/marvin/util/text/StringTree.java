package beldetia.marvin.util.text;

import beldetia.util.StringUtil;

import java.util.Hashtable;
import java.util.Map;

/**
 * Navigating and grouping strings is supported by this
 * class.
 */
public class StringTree {
    public static final int DEFAULT_GROUP_SIZE = 16;

    private int criticalSize = DEFAULT_GROUP_SIZE;
    private String head;
    
    private int elementCount;
    private Object[] elements;
    

    public StringTree(String h, int max_elements) {
        head = h;
        criticalSize = max_elements;
        elementCount = 0;
        elements = new Object[max_elements];
    }

    public StringTree(String[] objs, int max_elements) {
        this("", max_elements);

        // Marks names already moved into the tree by this selection sort, which runs in O(n^2).
        boolean[] v = new boolean[objs.length];

        // sort objs
        for (int i = 0; i < objs.length; i++) {
            /**
             * For comparison purposes, we ignore the stereokeys.
             */
            String sLC = null;
            int k = -1;
            
            for (int j = 0; j < objs.length; j++) {
                if (!v[j]) {
                    String name = objs[j];
                    
                    String nameLC = removePrefix(name);
                    int pl = name.length() - nameLC.length();
                    nameLC = StringUtil.toLowerCase(nameLC);

                    if (pl != 0) {
                        String prefix = name.substring(0, pl);
                        // Names equal apart from a stereo prefix sort after the bare name, ordered
                        // by prefix, since "%%%%" follows the name.
                        nameLC = nameLC.concat("%%%%").concat(prefix);
                    }

                    if (sLC == null || sLC.compareTo(nameLC) > 0) {
                        sLC = nameLC;
                        k = j;
                    }
                }
            }
            
            // k is never -1 here, as each pass has at least one unmarked name left.
            addElement(objs[k]);
            v[k] = true;
        }

        // group the elements if necessary
        groupElements();

        // try to make groups bigger (if grouping is not satisfactorily)...
        ungroupSomeGroups();
    }

    /**
     * Returns the prefix of the group. If this is a leaf,
     * then it is the element that the leaf contains. Otherwise
     * it is the largest common prefix of the elements of this
     * group.
     * @return The prefix of this group.
     */
    public String getLabel() {
        return head;
    }


    /**
     * Returns the prefix of the group. If this is a leaf,
     * then it is the element that the leaf contains. Otherwise
     * it is the largest common prefix of the elements of this
     * group.
     * @return The prefix of this group.
     */
    @Override
    public String toString() {
        return getLabel();
    }


    /**
     * Returns the number of elements in this group.
     * @return The number of elements in this group.
     */
    public int length() {
        return elementCount;
    }


    /**
     * Gets the i-th element of this group.
     * @param i The index of the element to be returned.
     */
    public Object get(int i) {
        return elements[i];
    }


    /**
     * Group the names using capitals to group them. Only
     * those capitals which are at the position head.length() + 1
     * are used (we only break lists at one place!).
     * One group ~ criticalSize elements.
     */
    private void groupElements() {
        // is this group big enough?
        if (length() > criticalSize) {
            Map<String,StringTree> hash = new Hashtable<String,StringTree>();
            StringTree t;
            
            // group the elements if there are enough of them
            for (int i = length() - 1; i >= 0; i--) {
                String elem0 = (String)get(i);
                String elem = removePrefix(elem0);

                // is this element long enough?
                if (elem.length() >= head.length() + 1) {

                    // this string will be the content of the group
                    removeElement(i);

                    // the capital character
                    String s =
                        StringUtil.toUpperCase(elem.substring(0, head.length() + 1));

                    // is it among the groups already?
                    t = hash.get(s);

                    // if not, then create a new one and insert it
                    if (t == null) {
                        hash.put(s, t = new StringTree(s, criticalSize));
                        // The loop goes backwards, so inserting the new subgroup at i leaves the
                        // still-unvisited lower indices unchanged.
                        insertElementAt(t, i);
                    }

                    // add the element to the subterm
                    t.insertElementAt(elem0, 0);
                }
            }


            // try to group the groups (where size > 1) and ungroup those
            // that are smaller (e.g. with size = 1)
            for (int i = 0; i < length(); i++) {
                Object o = get(i);
                if (o instanceof StringTree) {
                    t = (StringTree)o;
                    
                    // try to group the small groups
                    if (t.length() > 1) {
                        t.groupElements();
                        t.ungroupSomeGroups();
                    }

                    // if it contains only one element, then ungroup it
                    if (t.length() == 1) {
                        ungroup(i);
                    }
                }
            }
        }

        // compute the name for this group
        head = findLargestCommonString();
    }


    /**
     * Try to make some groups bigger  by ungrouping some groups.
     */
    private void ungroupSomeGroups() {
        int size;
        int i;

        while ((size = findSmallestGroupSize()) != Integer.MAX_VALUE) {
            int n = 0;
            
            // calculate the gain for one-element dissolution
            for (i = 0; i < length(); i++) {
                Object o = get(i);

                if (o instanceof StringTree) {
                    StringTree t = (StringTree)o;
                    if (t.length() == size) {
                        n++;
                    }
                }
            }

            // is it worth it to dissolve?
            if (length() + (size - 1) * n > criticalSize) {
                return;
            }

            // dissolve the elements having size size
            for (i = length() - 1; i >= 0; i--) {
                Object o = get(i);

                if (o instanceof StringTree) {
                    StringTree t = (StringTree)o;

                    if (t.length() == size) {
                        ungroup(i);
                    }
                    else {
                        t.ungroupSomeGroups();
                    }
                }
            }
        }
    }


    /**
     * Ungroup the given element if necessary.
     * @param i The index of the element that should be ungrouped (if
     * it is a subtree).
     */
    private void ungroup(int i) {
        Object o = get(i);

        // is it a grouped type?
        if (o instanceof StringTree) {
            StringTree t = (StringTree)o;

            removeElement(i);
            for (int j = t.length() - 1; j >= 0; j--) {
                insertElementAt(t.get(j), i);
            }
        }

        // is the length of this tree one?
        if (length() == 1) {
            // A tree left with a single entry is flattened into that entry's contents.
            ungroup(0);
        }
    }


    /**
     * Find the largest common string of the elements of this StringTree.
     * @return The largest common string of this subtree.
     */
    private String findLargestCommonString() {
        String largest = null;
        
        for (int i = 0; i < length(); i++) {
            Object o = get(i);
            String name;

            if (o instanceof StringTree) {
                name = ((StringTree)o).head;
            }
            else {
                name = removePrefix((String)o);
            }

            if (largest == null) {
                largest = name;
            }
            String lowerCaseName = StringUtil.toLowerCase(name);
            // Shortens the prefix case-insensitively until every name starts with it; it may end
            // empty.
            while (!lowerCaseName.startsWith(StringUtil.toLowerCase(largest))) {
                largest = largest.substring(0, largest.length() - 1);
            }
        }

        return largest == null ? "" : largest;
    }

    public static String removePrefix(String s) {
        // stereoprefix keys:
        if (s.length() > 2 && s.charAt(1) == '-')
            {
                char c = s.charAt(2);

                if (c >= 'A' && c <= 'Z')
                    {
                        c = s.charAt(0);
                        if (c >= 'a' && c <= 'z') {
                            s = s.substring(2);
                        }
                    }
            }

        return s;
    }

    /**
     * Find the size of the smallest subgroup.
     * If there is no StringTree inside this tree, then Integer.MAX_VALUE returns.
     * @return The size of the smallest group, or Integer.MAX_VALUE if no such group.
     */
    private int findSmallestGroupSize() {
        int n = Integer.MAX_VALUE;
        
        for (int i = 0; i < length(); i++) {
            Object o = get(i);
            if (o instanceof StringTree) {
                StringTree t = (StringTree)o;
                if (t.length() < n) {
                    n = t.length();
                }
            }
        }
        
        return n;
    }

    private void removeElement(int k) {
        // Shifts later elements left; the stale last slot is left in place but is beyond
        // elementCount.
        System.arraycopy(elements, k + 1, elements, k, elementCount - k - 1);
        elementCount--;
    }

    private void insertElementAt(Object o, int k) {
        Object[] arr = elements;
        // Doubles capacity while opening the gap at k in the same copy.
        if (elementCount == arr.length) {
            Object[] t;
            t = new Object[2 * arr.length];
            System.arraycopy(arr, 0, t, 0, k);
            System.arraycopy(arr, k, t, k + 1, elementCount - k);
            arr = t;
            elements = t;
        } else {
            System.arraycopy(arr, k, arr, k + 1, elementCount - k);
        }
        arr[k] = o;
        elementCount++;
    }

    private void addElement(Object o) {
        Object[] arr = this.elements;
        if (elementCount == arr.length) {
            Object[] t;
            t = new Object[2 * arr.length];
            System.arraycopy(arr, 0, t, 0, elementCount);
            arr = t;
            this.elements = arr;
        }
        arr[elementCount] = o;
        elementCount++;
    }

}
