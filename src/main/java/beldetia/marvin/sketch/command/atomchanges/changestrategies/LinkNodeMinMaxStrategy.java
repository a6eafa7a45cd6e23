/*
 * Sets one repetition limit on a link atom and reports whether it changed. MinStrategy writes the
 * minimum and MaxStrategy the maximum, each only when value differs from the current limit.
 * LinkNodeRepetitionStrategy adds this result to its own change flag.
 */
package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.struc.MolAtom;

public interface LinkNodeMinMaxStrategy {

    boolean performLimitSetting(MolAtom linkAtom, int value);


    class MinStrategy implements LinkNodeMinMaxStrategy {

        @Override
        public boolean performLimitSetting(final MolAtom linkAtom, final int value) {
            if (linkAtom.getMinRepetitions() != value) {
                linkAtom.setMinRepetitions(value);
                return true;
            }
            return false;
        }
    }

    class MaxStrategy implements LinkNodeMinMaxStrategy {

        @Override
        public boolean performLimitSetting(final MolAtom linkAtom, final int value) {
            if (linkAtom.getMaxRepetitions() != value) {
                linkAtom.setMaxRepetitions(value);
                return true;
            }
            return false;
        }
    }

}
