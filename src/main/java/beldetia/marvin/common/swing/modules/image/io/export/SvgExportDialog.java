/*
 * Builds the SVG export dialog as a 350px column with five rows. From top to bottom these are
 * size, save source, a compression checkbox panel, the inherited transparency panel and the save
 * options. Only the compression panel is built in this class.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class SvgExportDialog extends ImageExportDialog {

	private static final long serialVersionUID = -6425265172165726198L;
	
	public SvgExportDialog(Window owner) {
		super(owner);
		setTitle("Export as SVG image");
		setLayout(new FormLayout("350px", "120px, 50px, 50px, 150px, 40px"));
		CellConstraints cc = new CellConstraints(1, 5);
		add(createSizePanel(), cc.xy(1, 1));
		add(createSaveSourcePanel(), cc.xy(1, 2));
		add(createCompressionPanel(), cc.xy(1, 3));
		add(createTransparentPanel(), cc.xy(1, 4));
		add(createSaveOptionPanel(), cc.xy(1, 5));
		positionDialog();
	}
	
	/**
	 * Places the inherited useCompressionCheckBox alone in a 250px cell under a "Compression"
	 * titled border.
	 */
	protected JPanel createCompressionPanel() {
		JPanel useCompressionPanel = new JPanel(new FormLayout("250px", "top:20px"));
		useCompressionPanel.setBorder(BorderFactory.createTitledBorder("Compression"));
		CellConstraints comConst = new CellConstraints(1, 1);
		useCompressionPanel.add(useCompressionCheckBox, comConst.xy(1, 1));
		return useCompressionPanel;
	}
}
