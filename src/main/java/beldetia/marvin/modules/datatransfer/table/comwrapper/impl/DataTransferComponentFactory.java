package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableExporter;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableImporter;

import java.awt.Color;

/**
 * Abstract factory for creating implementation classes
 */
public abstract class DataTransferComponentFactory {

    public abstract TableData createTableDataElement(int rows, int columns);

    public abstract TableExporter createTableExporter();

    public abstract TableImporter createTableImporter();

    /**
     * Encodes the java color object to 24 bits (blue in the high byte, red in the low byte)
     * @param c
     * @return
     */
    public int translateColor(Color c){
        int bytes= c.getBlue();//LSB: blue
        bytes = bytes << 8;
        bytes = bytes | c.getGreen();//LSB: green
        bytes = bytes << 8;
        bytes = bytes | c.getRed();//LSB: red
        return bytes;
    }

    /**
     * This is the inverse of translateColor. Bits above 23 are masked off, so any alpha or sign
     * bits in the input are ignored.
     */
    public Color parseColor(int color){
        int blue=((color >> 16)&255);//most left char
        int green= ((color >> 8)&255);//middle char
        int red=((color)&255);//least right char
        return new Color(red,green,blue);
    }
}
