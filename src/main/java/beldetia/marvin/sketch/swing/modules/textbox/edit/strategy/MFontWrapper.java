/*
 * Common view of the per-attribute font wrappers: each one exposes the font it wraps.
 */
package beldetia.marvin.sketch.swing.modules.textbox.edit.strategy;

import beldetia.struc.graphics.MFont;

public interface MFontWrapper {
    MFont getFont();
}
