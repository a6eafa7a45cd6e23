/*
 * Holds the settings of a maximum common substructure search as an immutable value. The options
 * are set on the Builder and copied once by build() into final fields that code in the same
 * package reads directly. The Builder starts with atom and bond type matching on, connected mode
 * on, a minimum fragment size of 1 and every other comparison off. Later setter calls on the same
 * Builder change only options built after them.
 */
package com.beldetia.search.mcs;

/**
 * Options of {@link MaxCommonSubstructure}, made with the {@link Builder}.
 */
public final class McsSearchOptions {

    /**
     * Package-private and final, so code in this package reads them directly and none can change
     * them after construction.
     */
    final boolean atomTypeMatching;
    final boolean bondTypeMatching;
    final boolean chargeMatching;
    final boolean isotopeMatching;
    final boolean radicalMatching;
    final boolean atomMapMatching;
    final boolean exactQueryAtomMatching;
    final boolean exactQueryBondMatching;
    final boolean connectedMode;
    final int minFragmentSize;

    /**
     * Copies every Builder field and keeps no reference to the Builder, so setter calls after
     * build() leave this instance unchanged.
     */
    private McsSearchOptions(Builder b) {
        atomTypeMatching = b.atomTypeMatching;
        bondTypeMatching = b.bondTypeMatching;
        chargeMatching = b.chargeMatching;
        isotopeMatching = b.isotopeMatching;
        radicalMatching = b.radicalMatching;
        atomMapMatching = b.atomMapMatching;
        exactQueryAtomMatching = b.exactQueryAtomMatching;
        exactQueryBondMatching = b.exactQueryBondMatching;
        connectedMode = b.connectedMode;
        minFragmentSize = b.minFragmentSize;
    }

    /**
     * Builds {@link McsSearchOptions}; by default atom and bond types are matched, the common
     * substructure is connected and the other properties are not compared.
     */
    public static final class Builder {
        /**
         * Fields without an initializer start as false, so only atom type, bond type and connected
         * mode matching are on by default.
         */
        private boolean atomTypeMatching = true;
        private boolean bondTypeMatching = true;
        private boolean chargeMatching;
        private boolean isotopeMatching;
        private boolean radicalMatching;
        private boolean atomMapMatching;
        private boolean exactQueryAtomMatching;
        private boolean exactQueryBondMatching;
        private boolean connectedMode = true;
        /**
         * Any int is stored as given, including zero or a negative value; no range check happens
         * here.
         */
        private int minFragmentSize = 1;

        public Builder atomTypeMatching(boolean v) {
            atomTypeMatching = v;
            return this;
        }

        public Builder bondTypeMatching(boolean v) {
            bondTypeMatching = v;
            return this;
        }

        public Builder chargeMatching(boolean v) {
            chargeMatching = v;
            return this;
        }

        public Builder isotopeMatching(boolean v) {
            isotopeMatching = v;
            return this;
        }

        public Builder radicalMatching(boolean v) {
            radicalMatching = v;
            return this;
        }

        public Builder atomMapMatching(boolean v) {
            atomMapMatching = v;
            return this;
        }

        public Builder exactQueryAtomMatching(boolean v) {
            exactQueryAtomMatching = v;
            return this;
        }

        public Builder exactQueryBondMatching(boolean v) {
            exactQueryBondMatching = v;
            return this;
        }

        /** @param v true: the common substructure is one connected piece */
        public Builder connectedMode(boolean v) {
            connectedMode = v;
            return this;
        }

        /** @param v the smallest number of atoms of a piece of a disconnected common substructure */
        public Builder minFragmentSize(int v) {
            minFragmentSize = v;
            return this;
        }

        /**
         * Each call makes a new, independent instance from the current Builder values, so one
         * Builder can produce several variants.
         */
        public McsSearchOptions build() {
            return new McsSearchOptions(this);
        }
    }
}
