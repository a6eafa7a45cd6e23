/*
 * Joins the names of a multi-fragment molecule into one name. A single fragment is named directly.
 * Otherwise each fragment gets a Name carrying its charge and salt flag, and the names are sorted.
 * Runs of equal names are collapsed with a multiplier, and the joined text goes through
 * RetainedFullName.
 */
package beldetia.naming.s2n;

import java.util.Arrays;
import java.util.Comparator;

class Compound {

    Compound(Part[] fragments) {
        this.fragments = fragments;
    }

    Part[] fragments;

    String getName() {
        if (fragments.length == 1)
            return fragments[0].getRewrittenName(true);

        Name[] names = new Name[fragments.length];
        for (int i = fragments.length; --i >= 0;) {
            Name name = getFragmentName(fragments[i]);
            if (name == null)
                throw new S2NRuntimeException.UnexpectedFailure("Unsupported multipart molecule because of " +
                        fragments[i].getName());
            names[i] = name;
        }

        Arrays.sort(names, partComparator);

        // A space joins the parts when any name is a salt; otherwise a semicolon and a space are
        // used.
        String separator = isSalt(names) ? " " : "; ";
        StringBuilder res = new StringBuilder();
        // k jumps past each run of equal names: with [a, a, b], k=0 finds repeat 2 and then moves
        // to 2.
        for (int k = 0, repeat; k < names.length; k += repeat - 1, k++) {
            if (k > 0)
                res.append(separator);
            String name = names[k].name;
            for (repeat = 1; (k + repeat < names.length) && name.equals(names[k + repeat].name); repeat++)
                ;
            // A repeated salt name without a hyphen gets Chem.greek's multiplier directly. Other
            // repeated names are wrapped in parentheses after Chem.complexMultiplier.
            if (repeat > 1) {
                if (names[k].salt && name.indexOf('-') == -1)
                    name = Chem.greek(repeat) + name;
                else
                    name = Chem.complexMultiplier(repeat) + '(' + name + ')';
            }
            res.append(name);
        }

        String name = res.toString();
        name = RetainedFullName.get(name, true);
        return name;
    }

    static class Name {
        String name;
        int charge;
        boolean salt;

        Name(String name, boolean isSalt) {
            this.name = name;
            salt = isSalt;
        }

        Name(String name, int charge) {
            this.name = name;
            this.charge = charge;
            this.salt = true;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Sorts higher charge first, then non-salt before salt, then "hydrogen" after other names,
     * then alphabetically.
     */
    static final Comparator<Name> partComparator = (n1, n2) -> {
        int diff = n2.charge - n1.charge;
        if (diff != 0)
            return diff;
        if (n1.salt != n2.salt)
            return n1.salt ? 1 : -1;
        if ("hydrogen".equals(n1.name))
            return 1;
        if ("hydrogen".equals(n2.name))
            return -1;
        return n1.name.compareTo(n2.name);
    };

    Name getFragmentName(Part p) {
        String name = p.getRewrittenName(false);
        if (p.hasCharge())
            return new Name(name, p.getCharge());
        return new Name(name, p.isSalt() || isSalt(name));
    }

    /**
     * A single-word name ending in "ate" counts as a salt.
     */
    private boolean isSalt(String name) {
        return name.endsWith("ate") && !name.contains(" ");
    }

    boolean isSalt(Name[] names) {
        for (int i = names.length; --i >= 0;)
            if (names[i].salt)
                return true;

        return false;
    }
}
