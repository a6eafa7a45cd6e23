/*
 * Builds the TIFF export dialog with only two rows: the 120px size panel above the 40px
 * save-option panel.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

public class TiffExportDialog extends ImageExportDialog {

	private static final long serialVersionUID = 8996038928341049594L;
	
	public TiffExportDialog(Window owner) {
		super(owner);
		setTitle("Export as TIFF image");
		setLayout(new FormLayout("350px", "120px, 40px"));
		CellConstraints cc = new CellConstraints(1, 5);
		add(createSizePanel(), cc.xy(1, 1));
		add(createSaveOptionPanel(), cc.xy(1, 2));
		positionDialog();
	}
	
}
