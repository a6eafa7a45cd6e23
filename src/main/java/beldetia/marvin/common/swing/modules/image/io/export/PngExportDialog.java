/*
 * Builds the PNG export dialog as a 350px column with four rows. The rows hold the size panel, the
 * save-source panel, a combined color-depth and transparency row, and the save-option panel. The
 * third row is split further into columns, and it reuses the inherited transparency panel and
 * bitrate combo box.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class PngExportDialog extends ImageExportDialog {

	private static final long serialVersionUID = 7614466443379871045L;
	
	public PngExportDialog(Window owner) {
		super(owner);
		setTitle("Export as PNG image");
		setLayout(new FormLayout("350px", "120px, 60px, 150px, 40px"));
		CellConstraints cc = new CellConstraints(1, 4);
		add(createSizePanel(), cc.xy(1, 1));
		add(createSaveSourcePanel(), cc.xy(1, 2));
		add(createBitrateAndTransparentPanel(), cc.xy(1, 3));
		add(createSaveOptionPanel(), cc.xy(1, 4));
		positionDialog();
	}
	
	/**
	 * Puts the bitrate panel in the left 120px column and the transparency panel in the right
	 * 170px column. The middle 40px column receives no component and only separates the two
	 * panels, growing with half weight.
	 */
	protected JPanel createBitrateAndTransparentPanel() {
		JPanel cp = new JPanel(new FormLayout("left:120px, 40px:grow(0.5), right:170px", "top:150px"));
		CellConstraints cpcc = new CellConstraints(3, 1);
		cp.add(createBitratePanel(), cpcc.xy(1, 1));
		cp.add(createTransparentPanel(), cpcc.xy(3, 1));
		return cp;
	}
	
	/**
	 * Wraps the inherited bitratesComboBox in a 100 by 20 pixel cell under a "Color depth" titled
	 * border.
	 */
	protected JPanel createBitratePanel() {
		JPanel bitratePanel = new JPanel(new FormLayout("100px", "20px"));
		bitratePanel.setBorder(BorderFactory.createTitledBorder("Color depth"));
		CellConstraints bitC = new CellConstraints(1, 1);
		bitratePanel.add(bitratesComboBox, bitC.xy(1, 1));
		return bitratePanel;
	}
	
}
