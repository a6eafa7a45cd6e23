/*
 * Builds a settings page where the user enters a license key and sees the license server URL, both
 * preloaded from the LicenseManagerProperties singleton. The Test button runs a live check through
 * RemoteLicenseClient, and the outcome replaces the help link with a status message. saveSettings
 * writes the fields back to the same singleton and persists them. The Apply button gets no action
 * here, so the owner must attach one through addApplyButtonListener. Both testSettings and
 * saveSettings report through setStatusLabel, which switches the shared status area from help text
 * to message.
 */
package beldetia.license;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;

/**
 * Allows users to configure license server connection parameters.
 *
 */
final class LicenseServerPanel extends JPanel {

    /**
     * HTML status strings shown by statusLabel; the error pattern's %s receives the exception
     * message with line breaks already turned into <br>.
     */
    private static final String STATUS_OK = "<html><font color=#008000><b>Successful connection.</b></font></html>";
    private static final String STATUS_SAVED = "<html><font color=#008000><b>Settings saved.<br>You might need to " + "restart running applications.</b></font></html>";
    private static final String STATUS_ERROR_PATTERN = "<html><font color=#ff0000><b>%s</b></font></html>";
    /**
     * Reused for every placement on the outer FormLayout; xywh(column, row, width, height) is
     * 1-based, so xywh(1, 3, 5, 1) puts the form in row 3 across all five columns.
     */
    private CellConstraints cellConstraints = new CellConstraints();
    private JLabel pageLabel;
    private JTextField licenseKeyTextField;
    private JTextField licenseServerTextField;
    private JLabel statusLabel;
    private JTextPane helpText;
    private JButton applyButton;

    LicenseServerPanel() {
        // Five columns and eleven rows; only rows 1 and 3 receive components here, the title and
        // the form panel, and the last row grows to absorb spare height.
        String columnSpecs = "7dlu, max(pref;60dlu), max(pref;60dlu), max(pref;60dlu)," + " max(pref;60dlu):grow";
        String rowSpecs = "fill:pref, top:default, fill:pref, top:default, top:default, fill:pref, top:default," + " fill:pref, top:default, fill:pref, fill:pref:grow";
        FormLayout layoutManager = new FormLayout(columnSpecs, rowSpecs);
        setLayout(layoutManager);
        setBorder(Borders.TABBED_DIALOG);
        pageLabel = LicenseGUIUtil.createTitleLabel(LicenseGUIConstants.Title.LICENSE_SERVER.getTitle());
        add(pageLabel, cellConstraints.xywh(1, 1, 5, 1));
        JPanel formPanel = new JPanel();
        add(formPanel, cellConstraints.xywh(1, 3, 5, 1));
        applyButton = new JButton("Apply");
        applyButton.setFont(LicenseGUIConstants.BASE_FONT);
        JButton testButton = new JButton("Test");
        testButton.setFont(LicenseGUIConstants.BASE_FONT);

        JPanel statusPanel = new JPanel(new BorderLayout());
        statusLabel = new JLabel();
        // Hidden until setStatusLabel first runs; until then only the help text shows in the
        // status panel.
        statusLabel.setVisible(false);
        statusPanel.add(statusLabel, BorderLayout.NORTH);
        helpText = new JTextPane();
        helpText.setContentType("text/html");
        helpText.setFocusable(false);
        helpText.setEditable(false);
        helpText.setOpaque(false);
        helpText.setFont(LicenseGUIConstants.BASE_FONT);
        helpText.setText(getHelpText());
        // One handler is registered for both hyperlink events and mouse events on the help pane.
        TextPaneLinkHandler linkHandler = new TextPaneLinkHandler();
        helpText.addHyperlinkListener(linkHandler);
        helpText.addMouseListener(linkHandler);
        statusPanel.add(helpText, BorderLayout.SOUTH);

        LicenseManagerProperties props = LicenseManagerProperties.getInstance();
        JLabel licenseKeyLabel = new JLabel("License key:");
        licenseKeyLabel.setFont(LicenseGUIConstants.BASE_FONT);
        licenseKeyTextField = new JTextField(props.getLicenseKey());
        JLabel licenseServerLabel = new JLabel("License server URL:");
        licenseServerLabel.setFont(LicenseGUIConstants.BASE_FONT);
        licenseServerTextField = new JTextField(props.getServer());
        // The URL field is read-only, so Test and save use the server value loaded from the
        // properties.
        licenseServerTextField.setEditable(false);

        testButton.addActionListener(this::testSettings);

        GroupLayout layout = new GroupLayout(formPanel);
        formPanel.setLayout(layout);
        // Horizontally each label is followed by a 16-pixel gap and its field; in the bottom row a
        // gap that can stretch up to Short.MAX_VALUE pushes Test and Apply to the right edge.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(2, 2, 2)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(licenseServerLabel)
                                        .addGap(16, 16, 16)
                                        .addComponent(licenseServerTextField))
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(licenseKeyLabel)
                                        .addGap(16, 16, 16)
                                        .addComponent(licenseKeyTextField))
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addComponent(statusPanel)
                                        .addGap(16, 16, Short.MAX_VALUE)
                                        .addComponent(testButton)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(applyButton)))));
        // Vertically the key row, server row and button row are stacked with gaps of 8 and 16; the
        // -2, -1, -2 arguments are GroupLayout.PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE,
        // pinning each text field to its preferred height.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(licenseKeyLabel)
                                .addComponent(licenseKeyTextField, -2, -1, -2))
                        .addGap(8, 8, 8)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(licenseServerLabel)
                                .addComponent(licenseServerTextField, -2, -1, -2))
                        .addGap(16, 16, 16)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(applyButton)
                                .addComponent(testButton)
                                .addComponent(statusPanel))
                        .addContainerGap(-1, Short.MAX_VALUE)));
    }

    /**
     * Lets the enclosing dialog attach the Apply action; listeners accumulate, so calling this
     * twice runs both.
     */
    void addApplyButtonListener(ActionListener actListener) {
        applyButton.addActionListener(actListener);
    }

    /**
     * Wraps a documentation link in HTML using the BASE_FONT family at HTML size 3, so the pane's
     * face matches the panel's labels.
     */
    private String getHelpText() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append("<font face=\"" + LicenseGUIConstants.BASE_FONT.getFamily() + "\" size=\"3\">");
        sb.append(String.format(
                "For instructions, see the <a style=\"color: #1E2A60;\" href=\"%s\">documentation</a>.",
                "https://docs.vendor.example/display/docs/License+Server+Configuration"));
        sb.append("</font>");
        sb.append("</html>");
        return sb.toString();
    }

    private void testSettings(ActionEvent event) {
        try {
            // The key is trimmed here as in saveSettings, so a key tested with surrounding spaces
            // is the same key that gets saved.
            String licenseKey = licenseKeyTextField.getText().trim();
            String server = licenseServerTextField.getText();
            new RemoteLicenseClient().checkConnection(server, licenseKey);
            setStatusLabel(STATUS_OK);
        } catch (Exception e) {
            // Newlines become <br> so multi-line messages render in the HTML label, e.g.
            // "Connection failed.\nRetry" becomes "Connection failed.<br>Retry".
            String htmlMessage = e.getMessage().replaceAll("\n", "<br>");
            setStatusLabel(String.format(STATUS_ERROR_PATTERN, htmlMessage));
        }
    }

    /**
     * Writes the trimmed key and the URL into the shared properties singleton, persists them, then
     * reports the save.
     */
    void saveSettings() {
        LicenseManagerProperties props = LicenseManagerProperties.getInstance();
        props.setLicenseKey(licenseKeyTextField.getText().trim());
        props.setServer(licenseServerTextField.getText());
        props.save();
        setStatusLabel(STATUS_SAVED);
    }

    /**
     * Hides the help link for good, since nothing in this class makes the help text visible again.
     */
    private void setStatusLabel(String status) {
        statusLabel.setText(status);
        statusLabel.setVisible(true);
        helpText.setVisible(false);
    }

}
