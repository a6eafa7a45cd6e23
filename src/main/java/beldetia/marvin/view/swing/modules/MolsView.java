package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.Properties;

/**
 * A class creates a new {@link ViewPanel} instance and set its properties accordingly to its own properties.
 * Most of the properties can be set with the setter methods of this class, or through the callback mechanism.
 * When parametrizing the class through the {@link beldetia.marvin.util.CallbackIface} the following methods can be used :
 * <UL>
 * <LI>"setCells" : to set cells field
 * <LI>"setDim" : to set the dimension of the molecule
 * <LI>"setMols" : to set the molecules as {@link beldetia.struc.Molecule} array
 * <LI>"setM" : to set multiple molecules as {@link beldetia.struc.Molecule} array
 * <LI>"setSize" : to set the size field
 * <LI>"setCols" : to set the number of columns
 * <LI>"setVisibleRows" : to set the visible rows field
 * <LI>"createViewPanel" : to create a {@link ViewPanel} instance
 * </UL>
 *
 * Note that the callback method is made obsolete and all the above mentioned methods have their counterpart methods.
 */
public class MolsView implements CallbackIface
{
	private Molecule[] mols = null;

	private int size = 200;
	private int cols = 2;
	private int visibleRows = 2;
	private int dim = 2;
	private boolean animation = false;
	private int cells = 0;

	public ViewPanel createViewPanel() {
		ViewPanel vpan = new ViewPanel(null, dim, null);
		int rows = 1;
		if (! animation) {
			if (cells == 0) {
				if (mols == null || mols.length == 0)
					return null;
				cells = mols.length;
			}
			// Columns never exceed the cell count; with 5 cells and 2 columns this gives 3 rows.
			cols = Math.min(cells, cols);
			// Ceiling division; zero columns give zero rows and a null result.
			rows = cols != 0 ? (cells + cols - 1) / cols : 0;
		}
		// In animation mode rows stays 1, so a panel is created even with no molecules.
		if (rows == 0)
			return null;

		// cell layout: molecule area with a label row below it
		String layout = ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
		String param = ":M:" + size + ":" + size + ":L:10";
        Properties props = new Properties();
		// At most twice the visible rows are created; visiblerows is set only when there is
		// something to scroll.
		props.put("rows", String.valueOf(Math.min(2 * visibleRows, rows)));  // see ViewPanel for details on these settings
		props.put("cols", String.valueOf(cols));
		props.put("visiblecols", String.valueOf(cols));
		if (rows > visibleRows)
			props.put("visiblerows", String.valueOf(visibleRows));
		props.put("layout", layout);
		props.put("param", param);
		props.put("autoTabScale", "true");
		props.put("editable", "0");
		props.put("importEnabled", "false");
		// 3D structures use a black background and ball-and-stick, 2D ones white and wireframe.
		props.put("molbg", (dim == 3) ? "#000000" : "#ffffff");
		props.put("rendering", (dim == 3) ? "ballstick" : "wireframe");
		props.put("viewHelp", "beldetia/marvin/help/view-index.html");
		props.put("viewQuickHelp", "beldetia/marvin/help/view.html");
		vpan.setProperties(props);
		vpan.setBorderWidth(1);
		vpan.setMolbg((dim == 3) ? Color.black : Color.white);

		vpan.setDetachable(false);
		if (animation)
			vpan.setM(0, mols);

		return vpan;
	}

	public void setCells(int cells) {
		this.cells = cells;
	}

	public void setDim(int dim) {
		this.dim = dim;
	}

	public void setMols(Molecule[] mols) {
		this.mols = mols;
		// Dimension follows the first molecule; an empty array keeps the current dim. A null array
		// throws.
		if (mols.length != 0)
			dim = mols[0].getDim();
	}
	
	public void setAnimation(boolean v) {
		this.animation = v;
		
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setCols(int cols) {
		this.cols = cols;
	}

	public void setVisibleRows(int visibleRows) {
		this.visibleRows = visibleRows;
	}

	@Deprecated
	public Object callback(String method, Object arg) {
		if (method.equals("setCells")) {
			System.err.println("Unsupported operation! Call setCells(int cells) directly on MolsView instead!");
			this.cells = (Integer) arg;
		} else if (method.equals("setDim")) {
			System.err.println("Unsupported operation! Call setDim(int dim) directly on MolsView instead!");
			this.dim = (Integer)arg;
		} else if (method.equals("setMols")) {
			System.err.println("Unsupported operation! Call setMols(Molecule[] mols) directly on MolsView instead!");
			this.mols = (Molecule[])arg;
			if (mols.length != 0)
				dim = mols[0].getDim();
		} else if (method.equals("setM")) {
			System.err.println("Unsupported operation! Call setAnimation(boolean v) and setMols(Molecule[] mols) directly on MolsView instead!");
			animation = true;
			this.mols = (Molecule[]) arg;
			if (mols.length != 0)
				dim = mols[0].getDim();
		} else if (method.equals("setSize")) {
			System.err.println("Unsupported operation! Call setSize(int size) directly on MolsView instead!");
			this.size = ((Integer) arg).intValue();
		} else if (method.equals("setCols")) {
			System.err.println("Unsupported operation! Call setCols(int cols) directly on MolsView instead!");
			this.cols = ((Integer) arg).intValue();
		} else if (method.equals("setVisibleRows")) {
			System.err.println("Unsupported operation! Call setVisibleRows(int visibleRows) directly on MolsView instead!");
			this.visibleRows = ((Integer) arg).intValue();
		} else if (method.equals("createViewPanel")) {
			System.err.println("Unsupported operation! Call createViewPanel() directly on MolsView instead!");
			return createViewPanel();
		}
		return null;
	}
}
