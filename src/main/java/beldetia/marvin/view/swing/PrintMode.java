/*
 * The print layouts: one cell, one page or several pages.
 */
package beldetia.marvin.view.swing;

public enum PrintMode {
    SINGLE_CELL, SINGLE_PAGE, MULTI_PAGE
}
