/*
 * Builds a fixed help page with a title, an explanatory paragraph and an HTML list of
 * documentation links, placed on a JGoodies FormLayout grid. The links pane is read-only,
 * transparent and not focusable. One handler instance is registered as both its hyperlink and its
 * mouse listener, so clicks on the anchors reach that handler.
 */
package beldetia.license;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

/**
 * Specific class for Help
 * Using JGoodies Forms
 */
final class HelpPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private final String HELP_TEXT = "If you need more information or help related to BeldeTia license management, you can check the following pages of our online documentation.";

    private CellConstraints cellConstraints;
    private JLabel pageLabel;

    HelpPanel() {
        /* define grid columns and rows */
        cellConstraints = new CellConstraints();
        // The first column is a 7dlu margin. Each of the other four columns is the wider of its
        // preferred size and 60dlu, and the last one takes any extra width. Rows 2 and 4 hold no
        // components and act as gaps, and row 5 grows vertically.
        String columnSpecs = "7dlu, max(pref;60dlu), max(pref;60dlu), max(pref;60dlu), max(pref;60dlu):grow";
        String rowSpecs = "fill:pref, top:default, fill:pref, top:default, fill:pref:grow";

        FormLayout layoutManager = new FormLayout(columnSpecs, rowSpecs);
        this.setLayout(layoutManager);
        this.setBorder(Borders.TABBED_DIALOG);

        // Page title
        pageLabel = LicenseGUIUtil.createTitleLabel(LicenseGUIConstants.Title.HELP.getTitle());
        // The title spans columns 1–2. The text area and the links each span all five columns, on
        // rows 3 and 5.
        this.add(pageLabel, cellConstraints.xywh(1, 1, 2, 1));

        // help text
        JTextArea helpText = LicenseGUIUtil.createSimpleTextArea(HELP_TEXT);
        this.add(helpText, cellConstraints.xywh(1, 3, 5, 1));

        // help text links
        JTextPane links = new JTextPane();
        // The HTML content type must be in place before setText, otherwise the string from
        // getDocLinks would appear as raw markup.
        links.setContentType("text/html");
        links.setFocusable(false);
        links.setEditable(false);
        links.setOpaque(false);
        links.setFont(LicenseGUIConstants.BASE_FONT);
        links.setText(getDocLinks());
        this.add(links, cellConstraints.xywh(1, 5, 5, 1));

        TextPaneLinkHandler linkHandler = new TextPaneLinkHandler();
        links.addHyperlinkListener(linkHandler);
        links.addMouseListener(linkHandler);

    }

    private String getDocLinks() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        // The family of BASE_FONT is copied into the HTML so the list matches the font set on the
        // pane, and size "3" is an HTML font size, not points.
        sb.append("<font face=\"" + LicenseGUIConstants.BASE_FONT.getFamily() + "\" size=\"3\">");
        sb.append("<ul>");
        sb.append(getDocLink("About BeldeTia Licensing", "https://docs.beldetia.com/display/docs/About+BeldeTia+Licensing"));
        sb.append(getDocLink("License Installation", "https://docs.beldetia.com/display/docs/License+Installation"));
        sb.append(getDocLink("License Management FAQ", "https://docs.beldetia.com/display/docs/License+Management+FAQ"));
        sb.append(getDocLink("License Report", "https://docs.beldetia.com/display/docs/License+Report"));
        sb.append(getDocLink("More about licensing", "https://docs.beldetia.com/display/docs/License+Management"));
        sb.append("</ul>");
        sb.append("</font>");
        sb.append("</html>");
        return sb.toString();
    }

    private String getDocLink(String title, String url) {
        // Each call produces one list item with the URL in href and the title as the visible
        // anchor text, so a call with "License Report" yields a link that reads "License Report".
        return String.format("<li style=\"margin-top: 8px\"><a style=\"color: #1E2A60;\" href=\"%s\">%s</a></li>", url, title);
    }
}
