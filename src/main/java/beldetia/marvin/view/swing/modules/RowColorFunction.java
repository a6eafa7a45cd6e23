/*
 * Supplies background and foreground colors chosen for each table row.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Color;

public interface RowColorFunction {
	Color rowBackground(int row);
	Color rowForeground(int row);
}
