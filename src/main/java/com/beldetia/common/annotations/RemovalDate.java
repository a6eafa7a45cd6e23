package com.beldetia.common.annotations;

/**
 * Planned removal dates of deprecated API, used by {@link SubjectToRemoval}.
 */
public enum RemovalDate {
    /**
     * Annotated code records constant names in its class files, so renaming one changes what those
     * files refer to.
     */
    JUL_01_2021,
    JAN_01_2022
}
