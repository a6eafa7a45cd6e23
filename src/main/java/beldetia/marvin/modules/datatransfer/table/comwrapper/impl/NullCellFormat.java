/*
 * Supplies a cell format whose getters hand back new placeholder objects on every call, so callers
 * can read colors and a font without null checks when no real format exists.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.CellColor;
import beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont;
import beldetia.marvin.modules.datatransfer.table.comwrapper.CellFormat;

class NullCellFormat implements CellFormat{

    @Override
    public CellColor getBackgroundColor() {
        // Each call builds a new NullColor, which ignores setColor, so colors written here are
        // lost.
        return new NullColor();
    }

    @Override
    public CellFont getFont() {
        return new NullFont();
    }

    @Override
    public CellColor getForegroundColor() {
        return new NullColor();
    }

}
