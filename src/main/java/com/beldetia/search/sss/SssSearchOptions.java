package com.beldetia.search.sss;

import beldetia.sss.search.MolSearchOptions;

/**
 * Options of {@link SubstructureSearch}, made with the {@link Builder}.
 */
public final class SssSearchOptions {

    /**
     * Owned by this object and never handed out; toMolSearchOptions gives copies.
     */
    private final MolSearchOptions options;

    private SssSearchOptions(MolSearchOptions options) {
        this.options = options;
    }

    /** @return the search options of the structure search these options stand for */
    MolSearchOptions toMolSearchOptions() {
        // A fresh copy on each call, of the same search type and filled by clonecopy, so a search
        // cannot change these options.
        MolSearchOptions copy = new MolSearchOptions(options.getSearchType());
        options.clonecopy(copy);
        return copy;
    }

    /**
     * Builds {@link SssSearchOptions}; by default atom types, bond types, charges and query
     * properties are matched, implicit and explicit hydrogens can match, and hits that differ
     * only in atom order count once.
     */
    public static final class Builder {
        /**
         * build() passes this same instance on without copying, so setter calls after build also
         * change options already built.
         */
        private final MolSearchOptions options = new MolSearchOptions(MolSearchOptions.SUBSTRUCTURE);

        /**
         * Boolean options are set by name as "y" or "n".
         */
        private Builder set(String name, boolean on) {
            options.setOption(name, on ? "y" : "n");
            return this;
        }

        /** @param on false: any atom matches any atom */
        public Builder atomTypeMatching(boolean on) {
            return set("atomTypeMatching", on);
        }

        /** @param on false: any bond matches any bond */
        public Builder bondTypeMatching(boolean on) {
            return set("bondTypeMatching", on);
        }

        /** @param on false: charges are ignored */
        public Builder chargeMatching(boolean on) {
            // Charge matching and implicit H matching take library constants, not "y" or "n".
            options.setChargeMatching(on ? MolSearchOptions.MATCH_DEFAULT : MolSearchOptions.MATCH_IGNORE);
            return this;
        }

        /** @param on true: each atom order of the same atoms is a hit of its own */
        public Builder orderSensitive(boolean on) {
            return set("orderSensitive", on);
        }

        /** @param on false: the query properties of the query atoms are ignored */
        public Builder queryPropertyMatching(boolean on) {
            return set("queryPropertyMatching", on);
        }

        /** @param on false: explicit hydrogens match explicit hydrogens only */
        public Builder implicitHMatchingEnabled(boolean on) {
            options.setImplicitHMatching(on ? MolSearchOptions.IMPLICIT_H_MATCHING_ENABLED
                    : MolSearchOptions.IMPLICIT_H_MATCHING_DISABLED);
            return this;
        }

        /** @param on true: query atoms match only the same query atoms */
        public Builder exactQueryAtomMatching(boolean on) {
            return set("exactQueryAtomMatching", on);
        }

        /** @param on true: bonds match only bonds of the same type */
        public Builder exactQueryBondMatching(boolean on) {
            // The option key is exactBondMatching, unlike the method name.
            return set("exactBondMatching", on);
        }

        public SssSearchOptions build() {
            return new SssSearchOptions(options);
        }
    }
}
