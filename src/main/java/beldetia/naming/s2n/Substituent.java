/*
 * Pairs a substituent Part with the Modifiers of the part it hangs from, together with its root
 * locant and an optional extra locant. It decides how the substituent prefix is printed and
 * ordered. getName builds the prefix from the part and adds brackets when needsParen and the
 * parent allow them. The comparator orders detached substituents first, then those with a locant,
 * then alphabetically by those names.
 */
package beldetia.naming.s2n;

import beldetia.common.util.IntVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class Substituent {

    Part part;
    Modifiers parentModifiers;

    Substituent(Part part, Modifiers parentModifiers, int root, boolean hasRoot, String extraLocant) {
        this.part = part;
        this.parentModifiers = parentModifiers;
        this.root = root;
        this.hasRoot = hasRoot;
        // An empty extra locant is stored as null, so later null checks cover both cases.
        this.extraLocant = extraLocant != null && !extraLocant.isEmpty() ? extraLocant : null;
    }

    int root;
    boolean hasRoot;
    String extraLocant;
    boolean toRemove = false;

    Part parent() {
        return parentModifiers.part;
    }

    String getName() {

        String name = part.getPrefixName();

        // Brackets are added only when all of these hold: the part allows them, the parent
        // parenthesizes substituents, needsParen agrees and the name does not end in a hyphen. In
        // addition, the substituent must either not be detached, or have a non-negative root and a
        // name starting with a digit.
        if (!part.noBrackets() && parent().parenthesizeSubstituents() &&
                (!isDetached() || (root >= 0 && Character.isDigit(name.charAt(0))))
                && needsParen(name) &&
                name.charAt(name.length() - 1) != '-') {
            name = Util.parenthesize(name);
        }

        if (isDetached()) {
            name = rewriteDetached(name);
        }

        return name;
    }

    /**
     * There are three rule sets. With minimizeBrackets, a complex part needs brackets when its
     * root is not -899 or the parent is an amine, and a hyphenated name needs them only when a
     * locant is involved. An amino acid needs them when it is complex, or when it is hyphenated
     * and shown with a locant. Any other part needs them for any hyphen or when it is complex.
     */
    private boolean needsParen(String name) {
        if (State.getOptions().minimizeBrackets) {
            if (part.complex() && ((root != -899) || parent().isAmine())) {
                return true;
            }
            if (Util.letterLocant(root) || extraLocant != null || parent().needsLocants()) {
                if (name.indexOf('-') != -1) {
                    return true;
                }
            }
            return false;
        } else if (part.isAminoAcid()) {
            return part.complex() || ((root < 0 || extraLocant != null || parent().needsLocants()) && (name.indexOf('-') != -1));
        } else {
            if (name.indexOf('-') != -1) {
                return true;
            }
            if (part.complex()) {
                return true;
            }
            return false;
        }
    }

    /**
     * A trailing space in the extra locant marks a substituent as detached.
     */
    boolean isDetached() {
        return extraLocant != null && extraLocant.endsWith(" ");
    }

    boolean hasLocant() {
        return root != -899;
    }

    String rewriteDetached(String name) {
        return switch (name) {
            case "sodio" -> "sodium";
            case "potassio" -> "potassium";
            default -> name;
        };
    }

    static final Comparator<Substituent> comparator = (s1, s2) -> {
        if (s1.isDetached() != s2.isDetached()) {
            return s1.isDetached() ? -1 : 1;
        }
        if (s1.hasLocant() != s2.hasLocant()) {
            return  s1.hasLocant() ? -1 : 1;
        }
        String name1 = s1.getName();
        String name2 = s2.getName();

        return Util.alphabeticalOrder(name1, name2);
    };

    static void sort(ArrayList<Substituent> substituents) {
        Collections.sort(substituents, comparator);
    }

    /**
     * Sorts the caller's list in place before reading the roots.
     */
    static int[] getSortedRoots(ArrayList<Substituent> substituents) {
        if (substituents == null) {
            return null;
        } else {
            sort(substituents);
            return substituents.stream().mapToInt(s -> s.root).toArray();
        }
    }

    /**
     * Keeps the list order and drops negative roots.
     */
    static int[] getDirectRoots(ArrayList<Substituent> substituents) {
        if (substituents == null) {
            return null;
        } else {
            IntVector res = new IntVector(substituents.size());
            for (var s: substituents) {
                if (s.root >= 0) {
                    res.add(s.root);
                }
            }
            return res.toArray();
        }
    }

}
