/*
 * Builds the JPG export dialog as a single 400px column with four stacked rows of 120, 60, 100 and
 * 40 pixels. From top to bottom these hold the size panel, the save-source panel, a quality panel
 * and the save-option panel. The quality panel lays out the inherited compression-level controls
 * side by side.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JpgExportDialog extends ImageExportDialog {

	private static final long serialVersionUID = 3944379739764096655L;
	
	public JpgExportDialog(Window owner) {
		super(owner);
		setTitle("Export as JPG image");
		setLayout(new FormLayout("400px", "120px, 60px, 100px, 40px"));
		CellConstraints cc = new CellConstraints(1, 4);
		add(createSizePanel(), cc.xy(1, 1));
		add(createSaveSourcePanel(), cc.xy(1, 2));
		add(createQualityPanel(), cc.xy(1, 3));
		add(createSaveOptionPanel(), cc.xy(1, 4));
		// positionDialog runs only after all four panels have been added to the layout.
		positionDialog();
	}
	
	/**
	 * Places three inherited components in three columns: the label, a 60px text field that fills
	 * its cell, and the comment label. All three sit in one 100px row, aligned to its top.
	 */
	protected JPanel createQualityPanel() {
		JPanel qualityPanel = new JPanel(new FormLayout("left:120px, fill:60px, right:200px:grow(0.25)", "top:100px"));
		qualityPanel.setBorder(BorderFactory.createTitledBorder("Quality"));
		CellConstraints qcc = new CellConstraints(3, 1);
		qualityPanel.add(compressionLevelLabel, qcc.xy(1, 1));
		qualityPanel.add(compressionLevelTextField, qcc.xy(2, 1));
		qualityPanel.add(compressionLevelCommentLabel, qcc.xy(3, 1));
		return qualityPanel;
	}
	
}
