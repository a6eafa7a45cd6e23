/*
 * Builds a one-column form: the size fields in a 120 px row, then the save and cancel buttons in a
 * 40 px row. positionDialog runs last so that pack measures the added panels.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

/**
 * Export settings of a EMF image: its size.
 */
public class EmfExportDialog extends ImageExportDialog {

	private static final long serialVersionUID = 1L;

	public EmfExportDialog(Window owner) {
		super(owner);
		setTitle("Export as EMF image");
		setLayout(new FormLayout("350px", "120px, 40px"));
		CellConstraints cc = new CellConstraints();
		add(createSizePanel(), cc.xy(1, 1));
		add(createSaveOptionPanel(), cc.xy(1, 2));
		positionDialog();
	}

}
