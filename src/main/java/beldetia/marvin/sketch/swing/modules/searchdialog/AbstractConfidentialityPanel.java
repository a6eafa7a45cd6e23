package beldetia.marvin.sketch.swing.modules.searchdialog;

import beldetia.util.NetUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;

/**
 * Panel for displaying a confidentiality message which might have a link that switches to a more detailed alert
 * and a link pointing to the webpage's confidentiality regulation of the database service.
 * <p>
 * The panel can be used only after overriding the <code>getShortMessage()</code> and <code>getLongMessage()</code>
 * methods, see packaged implementations <code>DefaultConfidentialityPanel</code> and <code>GoogleConfidentialityPanel</code>.
 */
public abstract class AbstractConfidentialityPanel extends JPanel {

    /**
     * The href values are compared against the link description in linkClicked, not resolved as
     * URLs, so they only need to be distinct.
     */
    private static final String MORE = "more";
    private static final String LESS = "less";
    private static final String MORE_LINK = "<a href='" + MORE + "'>" + MORE + "</a>";
    private static final String LESS_LINK = "<a href='" + LESS + "'>" + LESS + "</a>";

    private final int width;
    private final boolean showMoreOrLessLink;
    private final int fontSize = 8;

    private final Border defaultBorder = BorderFactory.createEmptyBorder(10, 0, 0, 0);

    /**
     * Initialize the panel.
     *
     * @param width Width of the panel in <b>pixels</b>
     */
    public AbstractConfidentialityPanel(int width) {
        this(width, true);
    }

    /**
     * Initialize the panel.
     *
     * @param width             Width of the panel in <b>pixels</b>
     * @param showMoreOrLessLink Determine whether the long message should be available after the short message or not
     */
    public AbstractConfidentialityPanel(int width, boolean showMoreOrLessLink) {
        this.width = width;
        this.showMoreOrLessLink = showMoreOrLessLink;
        setLayout(new GridLayout(1, 1));
        // This calls the abstract getShortMessage before subclass constructors run, so subclass
        // message text must already be usable at that point, e.g. static or compile-time
        // constants.
        showMessagePane(createShortPane());
        setBorder(defaultBorder);
    }

    /**
     * Override this method to provide the short warning message.
     *
     * @return Warning message
     */
    protected abstract String getShortMessage();

    /**
     * Override this method to provide the long warning message.
     *
     * @return Warning message
     */
    protected abstract String getLongMessage();

    private JEditorPane createTextPane(String text) {
        JEditorPane textPane = new JTextPane() {
            @Override
            public Dimension getPreferredSize() {
                // Only the width is fixed. The height follows the wrapped HTML content.
                return new Dimension(width, super.getPreferredSize().height);
            }
        };
        // A definite width makes the HTML wrap at that width, so the preferred height reflects the
        // wrapped text.
        textPane.setSize(width, Short.MAX_VALUE);
        textPane.setContentType("text/html");
        textPane.setText(text);
        textPane.setEditable(false);
        textPane.setOpaque(false);
        textPane.setBackground(UIManager.getColor("JPanel"));
        textPane.addHyperlinkListener(this::linkClicked);
        return textPane;
    }

    private JEditorPane createShortPane() {
        return createTextPane(createMessageFromText(getShortMessage(), MORE_LINK));
    }

    private JEditorPane createLongPane() {
        return createTextPane(createMessageFromText(getLongMessage(), LESS_LINK));
    }

    protected final void linkClicked(HyperlinkEvent e) {
        // Hover enter and exit events are ignored, and only a click acts.
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        String description = e.getDescription();
        // The "more" and "less" hrefs switch between the two panes. Any other link is opened as a
        // URL.
        if (description.equals(MORE)) {
            showMessagePane(createLongPane());

        } else if (description.equals(LESS)) {
            showMessagePane(createShortPane());

        } else {
            openLink(e.getURL());
        }
    }

    private String createMessageFromText(String text, String moreOrLessLink) {
        // With the link shown, text "X" becomes "<span style='font-size:8px'>X <a
        // href='more'>more</a></span>". Without it, the space and link are omitted.
        return "<span style='font-size:" + fontSize + "px'>" + text + (showMoreOrLessLink ? " ": "") + (showMoreOrLessLink ? moreOrLessLink : "") + "</span>";
    }

    protected void openLink(URL url) {
        // A link with no resolvable URL is ignored.
        if (url != null) {
            NetUtil.openURL(url.toString());
        }
    }

    private void showMessagePane(JEditorPane pane) {
        // The single GridLayout cell holds exactly one pane, so the old pane is removed first.
        for (Component c : getComponents()) {
            remove(c);
        }
        add(pane);
        // Repacking the window lets it grow or shrink to the new message height.
        Component top = getTopLevelAncestor();
        if (top instanceof Window) {
            ((Window) top).pack();
        }
    }
}
