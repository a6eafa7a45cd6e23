/*
 * Names three ways of saving structures: one molecule, several molecules, or several files.
 */
package beldetia.common.swing.io.util;

public enum SaveStructureType {
    SINGLE_MOLECULE,
    MULTIPLE_MOLECULE,
    MULTIPLE_FILE,
}
