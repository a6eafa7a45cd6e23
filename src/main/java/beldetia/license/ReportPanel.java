/*
 * Lays out the license report page with a FormLayout. The page shows a title, an explanation and a
 * right-aligned "Create report" button. The panel does nothing when the button is pressed; a
 * listener must be attached from outside through addButtonListener. displayUserData then shows the
 * collected text. On the first call it also adds a heading and closing instructions around that
 * text, and later calls replace only the text area.
 */
package beldetia.license;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

final class ReportPanel extends JPanel {

	private static final long serialVersionUID = -6869045863707922081L;
	private final String REPORT_TEXT = "If you would like to share license-related information with BeldeTia license support, " +
    		"then press the \"Create report\" button to collect the relevant data from your system " +
    		"and send us the generated ZIP file."; 
	private final String CREATED_TEXT = "The following information was collected:";
	private CellConstraints cellConstraints = new CellConstraints();
	private JLabel pageLabel;
	private JTextArea agreeReportText;
	private AbstractButton createReportButton;
	private JTextArea userDataText;
	
	ReportPanel(){
		// The first column is a narrow 7dlu gutter, the next four are at least 60dlu wide, and the
		// last one takes any extra width.
		String columnSpecs = "7dlu, max(pref;60dlu), max(pref;60dlu), max(pref;60dlu), max(pref;60dlu):grow";
        // The content rows are 1, 3, 5, 7, 8 and 9, with default-height spacer rows 2, 4 and 6
        // between them; row 9 grows.
        String rowSpecs = "fill:pref, top:default, fill:pref, " +
        		"top:default, fill:pref, top:default, fill:pref, fill:pref, fill:pref:grow";
        FormLayout layoutManager = new FormLayout(columnSpecs, rowSpecs);
        setLayout(layoutManager);
        setBorder(Borders.TABBED_DIALOG);
        
		pageLabel = LicenseGUIUtil.createTitleLabel(LicenseGUIConstants.Title.REPORT.getTitle());
		add(pageLabel, cellConstraints.xywh(1, 1, 2, 1));
		agreeReportText = LicenseGUIUtil.createSimpleTextArea(REPORT_TEXT);
		add(agreeReportText, cellConstraints.xywh(1, 3, 5, 1));
		
		createReportButton = createReportGeneratorButton();
		// The wrapper panel adds 8 pixels of top padding and lets the button sit right-aligned
		// within the five-column span.
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(8, 0, 0, 0));
		panel.add(createReportButton);
		add(panel, cellConstraints.xywh(1, 5, 5, 1,
        		CellConstraints.RIGHT, CellConstraints.CENTER));
	}
	
	private JButton createReportGeneratorButton(){
		JButton button = new JButton();
		button.setText("Create report");
		button.setFont(LicenseGUIConstants.BASE_FONT);
		// Fixes the width at 120 while keeping the button's natural height.
		button.setPreferredSize(new Dimension(120, button.getPreferredSize().height));
		return button;
	}
	
	void addButtonListener(ActionListener actListener){
		createReportButton.addActionListener(actListener);
	}
	
	/**
	 * On the first call userDataText is null, so the heading (row 7) and the instructions (row 9)
	 * are added exactly once. Later calls only remove the old data area, so the surrounding text
	 * is never duplicated.
	 */
	void displayUserData(String userData){
		if (userDataText == null){
			JTextArea information = LicenseGUIUtil.
					createSimpleTextArea(CREATED_TEXT + "\n");
			add(information, cellConstraints.xywh(1, 7, 5, 1));
			JTextArea instructions = LicenseGUIUtil.
					createSimpleTextArea("To help us answering support questions, please send us this ZIP file in a secure way.");
			instructions.setBorder(new EmptyBorder(16, 0, 0, 0));
			add(instructions, cellConstraints.xywh(1, 9, 5, 1));
		} else {
			remove(userDataText);
		}
		userDataText = LicenseGUIUtil.createSimpleTextArea(userData);
		userDataText.setFont(new Font("monospaced", Font.PLAIN, 12));
		// Starts in column 2, so the data is indented by the 7dlu gutter.
		add(userDataText, cellConstraints.xywh(2, 8, 4, 1));
		doLayout();
	}
}
