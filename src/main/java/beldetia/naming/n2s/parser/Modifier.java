/*
 * Defines modifications applied to a parent over numbered phases, and a Set that keeps pending
 * modifiers ordered by descending priority. applyAll runs one pass over the pending ones in that
 * order; each one that returns true moves to the applied list, and the rest wait for a later pass.
 * resetToUnapplied and clone let the same modifiers be run again.
 */
package beldetia.naming.n2s.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public interface Modifier<Parent> {
    /**
     *
     * @param parent     Parent structure
     * @param applyPhase Current application phase
     * @return Must return <code>true</code> when it has been applied successfully.
     */
    boolean apply(Parent parent, int applyPhase);

    /**
     * Higher values are tried earlier within each pass.
     */
    int priority();

    class Set<Parent> implements Cloneable {

        private ArrayList<Modifier<Parent>> unappliedModifiers = new ArrayList<>();
        private ArrayList<Modifier<Parent>> appliedModifiers = new ArrayList<>();

        public void add(Modifier<Parent> mod) {
            // Insert it at the right priority location (highest first).
            int where = Collections.binarySearch(unappliedModifiers, mod, comp);
            if (where < 0)
                where = (-where) - 1;
            unappliedModifiers.add(where, mod);
        }

        public void hasBeenApplied(Modifier<Parent> mod) {
            // Removal goes by equals, and the modifier is added to the applied list even if it was
            // not pending.
            unappliedModifiers.remove(mod);
            appliedModifiers.add(mod);
        }

        public List<Modifier<Parent>> getUnapplied() {
            return unappliedModifiers;
        }

        public void applyAll(Parent parent, int pass) {
            // Removing through the iterator keeps the loop valid; an apply that adds to this same
            // set during the loop would make the iterator throw ConcurrentModificationException.
            Iterator<Modifier<Parent>> it = unappliedModifiers.iterator();
            while (it.hasNext()) {
                Modifier<Parent> mod = it.next();
                if (mod.apply(parent, pass)) {
                    it.remove();
                    appliedModifiers.add(mod);
                }
            }
        }

        private final static Comparator<Modifier<?>> comp
                = (mod1, mod2) -> mod2.priority() - mod1.priority(); // Highest first

        public <T extends Modifier<Parent>> List<T> getUnapplied(Class<T> type) {
            ArrayList<T> res = new ArrayList<>();
            for (Modifier<Parent> mod : unappliedModifiers) {
                if (type.isInstance(mod)) {
                    @SuppressWarnings("unchecked")
                    T casted = (T) mod;
                    res.add(casted);
                }
            }

            return res;

        }


        /**
         * Pending matches come first in priority order, then applied ones in the order they were
         * applied.
         */
        public <T extends Modifier<Parent>> List<T> getAll(Class<T> type) {

            ArrayList<T> res = new ArrayList<>();
            for (Modifier<Parent> mod : unappliedModifiers) {
                if (type.isInstance(mod)) {
                    @SuppressWarnings("unchecked")
                    T casted = (T) mod;
                    res.add(casted);
                }
            }

            for (Modifier<Parent> mod : appliedModifiers) {
                if (type.isInstance(mod)) {
                    @SuppressWarnings("unchecked")
                    T casted = (T) mod;
                    res.add(casted);
                }
            }

            return res;
        }

        @Override
        public Set<Parent> clone() {
            try {
                @SuppressWarnings("unchecked")
                Set<Parent> res = (Set<Parent>) super.clone();
                res.unappliedModifiers = new ArrayList<>(unappliedModifiers);
                res.appliedModifiers = new ArrayList<>(appliedModifiers);
                return res;
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }

        public void resetToUnapplied() {
            for (Modifier<Parent> mod : appliedModifiers) {
                // Goes through add so that returned modifiers regain their priority position.
                add(mod);
            }
            appliedModifiers.clear();
        }
    }
}
