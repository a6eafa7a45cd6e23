/*
 * Gives a placeholder cell color that reports one fixed value and discards every write.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.CellColor;

import java.awt.Color;

class NullColor implements CellColor {


    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellColor#getColor()
     */
    @Override
    public int getColor() {
        // Color.WHITE.getRGB() includes a full alpha byte, so the int returned is 0xFFFFFFFF,
        // which is -1 as a Java int.
        return Color.WHITE.getRGB();
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellColor#setColor(int)
     */
    @Override
    public void setColor(int value) {
        // do nothing

    }

}
