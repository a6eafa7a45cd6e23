/*
 * Declares a single no-argument callback, reinitialize, with no result.
 */
package beldetia.marvin.paint.internal;

interface CoveringLabelCallback {
    public void reinitialize();
}
