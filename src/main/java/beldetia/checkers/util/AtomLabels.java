package beldetia.checkers.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a comma separated list of atom labels.
 */
public class AtomLabels {

    /**
     * The list atom labels.
     */
    private List<String> atomLabels;

    public AtomLabels() {
        atomLabels = new ArrayList<>();
    }

    /**
     * Parses a comma separated list of atom labels and if the given String represents a valid atom label list, returns a new 
     * AtomLabels instance.
     * Otherwise if the given String could not be parsed to valid atom label list, returns null. Valid atom label list can not contain 
     * empty atom labels between it's commas.
     *
     * @param representation String representation to parse.
     * @return A new AtomLabels instance if the given string is valid, otherwise null.
     */
    public static AtomLabels parse(String representation) {
        // Empty input gives an empty list, not null.
        AtomLabels atomLabels = new AtomLabels();
        if (representation.isEmpty()) {
            return atomLabels;
        }
        // Labels are trimmed, so "C, N" gives C and N. An empty label, as in "C,,N", makes the
        // result null. Whitespace-only input trims to one empty label and also returns null,
        // unlike "".
        if (representation.startsWith(",") || representation.endsWith(",")) {
            return null;
        } else {
            representation = representation.trim();
            for (String atomLabel : representation.split(",")) {
                atomLabel = atomLabel.trim();
                if (!isAtomLabel(atomLabel)) {
                    return null;
                }
                atomLabels.add(atomLabel.trim());
            }
        }

        return atomLabels;
    }

    /**
     * A given String is an atom label if it's length is at least one.
     *
     * @param string The text to check.
     * @return True if the length of the given string is at lest one otherwise false.
     */
    private static boolean isAtomLabel(String string) {
        return !string.isEmpty();
    }

    /**
     * Adds the given atom label to the list of atom labels.
     *
     * @param atomLabel The atom label to add.
     */
    public void add(String atomLabel) {
        atomLabels.add(atomLabel);
    }

    /**
     * Returns a new list containing the atom labels of this instance.
     *
     * @return a new list containing the atom labels of this instance.
     */
    public List<String> getList() {
        // Returns a copy, so changing the result does not change this instance.
        return new ArrayList<String>(atomLabels);
    }

    /**
     * Checks whether the given atom label is present in the list.
     *
     * @param atomLabel The atom label whose presence is checked.
     * @return true if the atom label is present in the list, otherwise false.
     */
    public boolean contains(String atomLabel) {
        return atomLabels.contains(atomLabel);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Labels are joined with "," and no spaces, e.g. [C, N] gives "C,N". This is the form
        // parse accepts.
        for (int i = 0; i < atomLabels.size(); i++) {
            result.append(atomLabels.get(i));
            if (i < atomLabels.size() - 1) {
                result.append(",");
            }
        }
        return result.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Order is ignored: the sizes must match and each label here must occur in the other.
        if (!(obj instanceof AtomLabels)) {
            return false;
        }
        AtomLabels other = (AtomLabels) obj;
        if (other.atomLabels.size() != atomLabels.size()) {
            return false;
        }
        for (String atomLabel : atomLabels) {
            if (!other.atomLabels.contains(atomLabel)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Sorting a copy makes the hash independent of order, as equals is. For example, [N, C]
        // and [C, N] hash alike.
        List<String> sorted = getList();
        Collections.sort(sorted);
        final int prime = 31;
        int result = 1;
        for (String atomLabel : sorted) {
            result = prime * result + atomLabel.hashCode();
        }
        return result;
    }


}
