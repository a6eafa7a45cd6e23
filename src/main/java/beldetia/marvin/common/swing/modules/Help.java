/*
 * Shows an HTML or plain-text help document in a dialog owned by the window that holds a MolPanel,
 * with back/forward navigation and case-insensitive find. The constructor builds the dialog and
 * loads the start URL. Link clicks go through hyperlinkUpdate: pages on the start URL's host load
 * into the pane and are appended to a URL history indexed by historyPos, while other hosts open in
 * the system browser. back and forward walk that history and toggle the shared Action objects that
 * the buttons and popup items are built from, and closing the dialog hides it and unregisters it
 * from the MolPanel.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.MAction;
import beldetia.util.StringUtil;

import com.beldetia.version.VersionInfo;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * Marvin help window for any Swing application which uses MolPanel
 */
public class Help implements WindowListener, HyperlinkListener, MouseListener {

    /**
     * Supplies the action labels and the find-dialog texts; getString throws
     * MissingResourceException if a key is absent from the bundle.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(Help.class.getName());

    private final Window window;
    private JEditorPane htmlPane;
    private final URL url;

    // reference to the MolPanel at which parent the window is started
    private final MolPanel mpan;
    /**
     * historyPos is the index of the page on screen and stays -1 until the first page loads;
     * entries after historyPos are the pages that forward can reach.
     */
    private Vector<URL> history = new Vector<URL>();
    private int historyPos = -1;
    private JTextField searchText;
    /**
     * lastIndex is the offset in the lowercased document text where the next search starts; it is
     * reset to 0 when the query changes or nothing more is found.
     */
    private int lastIndex = 0;
    private String lastSearch = null;
    /**
     * Kept as fields so that the buttons and every popup menu share the same instances, and
     * enabling or disabling an action updates all of them together.
     */
    private Action forwardAction = new ForwardAction();
    private Action backAction = new BackAction();
    private Action findNextAction = new FindNextAction();

    public Help(MolPanel molPanel, URL url) {
        mpan = molPanel;
        this.url = url;
        window = new JDialog(SwingUtilities.getWindowAncestor(mpan), "Marvin Help");
        // build the dialog contents and load the help document
        buildWindow();
    }

    /**
     * Builds the window contents
     */
    private void buildWindow() {
        htmlPane = new JEditorPane();
        // The start URL goes into history only when it loads; on failure the pane shows the error
        // page and historyPos stays at -1.
        if (setPage(htmlPane, url)) {
            addHistory(url);
        }
        htmlPane.setEditable(false);
        htmlPane.addHyperlinkListener(this);
        htmlPane.addMouseListener(this);

        JScrollPane htmlView = new JScrollPane(htmlPane);
        htmlView.setPreferredSize(new Dimension(720, 450));

        JPanel searchPanel = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        searchPanel.setLayout(gb);

        searchText = new JTextField(25);
        // Pressing Enter in the field runs the same find as the button.
        searchText.addActionListener(findNextAction);
        c.fill = GridBagConstraints.BOTH;
        JButton searchButton = new ActionButton(findNextAction);
        JButton backButton = new ActionButton(backAction);
        backButton.setEnabled(false);
        JButton fwdButton = new ActionButton(forwardAction);
        fwdButton.setEnabled(false);
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(1, 1, 1, 3);
        gb.setConstraints(backButton, c);
        searchPanel.add(backButton);
        c.gridx = 1;
        c.insets = new Insets(1, 1, 1, 5);
        gb.setConstraints(fwdButton, c);
        searchPanel.add(fwdButton);
        c.gridx = 2;
        // Only the search field has a nonzero weight, so it takes any extra width in the panel.
        c.weightx = 0.5;
        c.insets = new Insets(1, 1, 5, 3);
        gb.setConstraints(searchText, c);
        searchPanel.add(searchText);
        c.gridx = 3;
        c.weightx = 0.0;
        c.insets = new Insets(1, 1, 1, 1);
        gb.setConstraints(searchButton, c);
        searchPanel.add(searchButton);

        Dimension d = new Dimension(400, 50);
        searchPanel.setPreferredSize(d);
        searchPanel.setMinimumSize(d);
        searchPanel.setMaximumSize(d);

        // The constructor always creates a JDialog; the JFrame branch covers the other root type
        // that has a content pane.
        Container contentPane = window instanceof JFrame ?
                ((JFrame) window).getContentPane() : ((JDialog) window).getContentPane();
        gb = new GridBagLayout();
        contentPane.setLayout(gb);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        gb.setConstraints(searchPanel, c);
        contentPane.add(searchPanel);
        // Row 1 gets all the weight and fills both ways, so the HTML view absorbs resizing while
        // the search row keeps its fixed 400x50 size.
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.BOTH;
        gb.setConstraints(htmlView, c);
        contentPane.add(htmlView);

        window.pack();
        window.addWindowListener(this);
    }

    public void show() {
        mpan.showWindow(window);
    }

    /**
     * Picks the content type from the URL suffix: ".txt" gives text/plain, ".html" gives
     * text/html, and any other ending keeps the pane's current type. The cursor is reset because a
     * hand cursor from hovering a link would otherwise outlive the page change. On IOException it
     * shows a red "Cannot load page" message and returns false, so callers do not record the URL
     * in history.
     */
    private boolean setPage(JEditorPane pane, URL u) {
        String s = u.toString();
        if (s.endsWith(".txt")) {
            pane.setContentType("text/plain");
        } else if (s.endsWith(".html")) {
            pane.setContentType("text/html");
        }

        pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        try {
            pane.setPage(u);
            return true;
        } catch (IOException ex) {
            StringBuilder sbuf = new StringBuilder();
            sbuf.append("<html><body><font SIZE=\"+2\" COLOR=\"#ff0000\">Cannot load page ");
            sbuf.append(u.toString());
            sbuf.append("</font></body></html>");
            pane.setContentType("text/html");
            pane.setText(sbuf.toString());
            return false;
        }
    }

    ///////////////////////////////////////////////////////////////////
    // WindowListener events

    public void windowOpened(WindowEvent ev) {
    }

    /**
     * Hides the dialog and drops it from the MolPanel's window registry.
     */
    public void windowClosing(WindowEvent ev) {
        if (window != null) {
            mpan.hideWindow(window);
            mpan.unregWindow(window);
        }
    }

    public void windowClosed(WindowEvent ev) {
    }

    public void windowIconified(WindowEvent ev) {
    }

    public void windowDeiconified(WindowEvent ev) {
    }

    public void windowActivated(WindowEvent ev) {
    }

    public void windowDeactivated(WindowEvent ev) {
    }

    ///////////////////////////////////////////////////////////////////
    // HyperlinkListener events

    public void hyperlinkUpdate(HyperlinkEvent ev) {
        JEditorPane pane = (JEditorPane) ev.getSource();
        HyperlinkEvent.EventType type = ev.getEventType();
        if (type == HyperlinkEvent.EventType.ACTIVATED) {
            // Links that target a frame are handed to the HTMLDocument so that only the target
            // frame reloads.
            if (ev instanceof HTMLFrameHyperlinkEvent) {
                HTMLDocument doc = (HTMLDocument) pane.getDocument();
                doc.processHTMLFrameHyperlinkEvent((HTMLFrameHyperlinkEvent) ev);
            } else {
                URL u = ev.getURL();
                u = getOnlineVersion(u);
                // A link on the same host as the start URL loads inline; a link elsewhere,
                // including one remapped to an online help page, is opened in the default browser.
                if (u.getHost().equals(url.getHost())) {
                    if (setPage(pane, u)) {
                        // addHistory discards the forward entries, so back becomes possible and
                        // forward does not.
                        addHistory(u);
                        backAction.setEnabled(true);
                        forwardAction.setEnabled(false);
                    }
                } else {
                    try {
                        // Errors from the browser launch are only printed.
                        Desktop.getDesktop().browse(u.toURI());
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (type == HyperlinkEvent.EventType.ENTERED) {
            pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else if (type == HyperlinkEvent.EventType.EXITED) {
            pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    ///////////////////////////////////////////////////////////////////
    // MouseListener events

    public void mouseEntered(MouseEvent ev) {
    }

    public void mouseExited(MouseEvent ev) {
    }

    public void mouseClicked(MouseEvent ev) {
    }

    public void mouseReleased(MouseEvent ev) {
        // The popup trigger is checked on both press and release because platforms differ in which
        // of the two events reports it.
        if (ev.isPopupTrigger() && mpan.arePopupMenusEnabled()) {
            JPopupMenu popup = createPopup();
            popup.show(ev.getComponent(), ev.getX(), ev.getY());
        }
    }

    public void mousePressed(MouseEvent ev) {
        if (ev.isPopupTrigger() && mpan.arePopupMenusEnabled()) {
            JPopupMenu popup = createPopup();
            popup.setVisible(true);
            popup.show(ev.getComponent(), ev.getX(), ev.getY());
        }
    }

    ///////////////////////////////////////////////////////////////////
    // Various service methods

    public JPopupMenu createPopup() {
        // A new menu is built on each trigger, but from the shared actions, so its items show the
        // current back/forward state.
        JPopupMenu popup = new JPopupMenu();
        popup.add(new ActionMenuItem(backAction));
        popup.add(new ActionMenuItem(forwardAction));
        return popup;
    }

    // adds a URL to the history, dropping any forward entries
    public void addHistory(URL u) {
        // setSize(++historyPos) truncates the list to the entries before the new position, then
        // the URL is appended there. Example: [A,B,C] with historyPos 0 and addHistory(D) gives
        // historyPos 1 and [A,D]; from the initial -1, the first call gives [url] at position 0.
        history.setSize(++historyPos);
        history.addElement(u);
    }

    // goes to the next URL in the history
    public void forward() {
        // Requires historyPos < history.size() - 1, or elementAt throws. The position advances
        // even if setPage fails and shows the error page.
        historyPos++;
        setPage(htmlPane, history.elementAt(historyPos));
        backAction.setEnabled(true);
        if (historyPos == history.size() - 1) {
            forwardAction.setEnabled(false);
        }
    }

    // goes to the previous URL in the history
    public void back() {
        // Moves only when past the first entry; back is disabled once position 0 is reached.
        if (historyPos > 0) {
            historyPos--;
            setPage(htmlPane, history.elementAt(historyPos));
        }
        forwardAction.setEnabled(true);
        if (historyPos == 0) {
            backAction.setEnabled(false);
        }
    }

    public void findNext() {
        String text = searchText.getText();
        // A new query restarts at the beginning; repeating the same query continues after the
        // previous match.
        if (!text.equals(lastSearch)) {
            lastIndex = 0;
        }
        lastSearch = text;

        String helptxt;
        try {
            // Text comes from the Document model, not the HTML source, so offsets match the
            // positions used by select.
            helptxt = htmlPane.getDocument().getText(0, htmlPane.getDocument().getLength());
        } catch (BadLocationException e) {
            helptxt = "";
        }

        text = StringUtil.toLowerCase(text);
        helptxt = StringUtil.toLowerCase(helptxt);

        // Both strings are lowercased, so matching ignores case. Example: text "Atom atom" and
        // query "atom". The first call finds 0 and selects 0–4, the second finds 5 and selects
        // 5–9, and the third finds -1, resets lastIndex to 0 and shows the no-more message.
        int i = helptxt.indexOf(text, lastIndex);
        if (i >= 0) {
            lastIndex = i + text.length();
            htmlPane.select(i, lastIndex);
            htmlPane.getCaret().setSelectionVisible(true);
        } else if (i == -1) {
            lastIndex = 0;
            JOptionPane.showMessageDialog(window,
                    RESOURCES.getString("findNoMoreMessage"),
                    RESOURCES.getString("messageDialogTitle"),
                    JOptionPane.INFORMATION_MESSAGE);
            htmlPane.getCaret().setSelectionVisible(false);
        }
    }

    ///////////////////////////////////////////////////////////////////
    // if the help page was requested from the application's JAR but cannot be
    // loaded from there, the online help of the same version is tried; if that
    // is not reachable either, the online documentation is used
    private static URL getOnlineVersion(URL u) {
        // Only jar:file: URLs are remapped; all other URLs are returned unchanged. getContent
        // tests whether the page exists in the JAR. If it does not, the path after "!" is appended
        // to a versioned archive address built from VersionInfo.getVersion(). getContent then
        // tests whether that address is reachable; if it is not, a documentation address with the
        // same path is returned without checking.
        String version = VersionInfo.getVersion();
        String ustr = u.toString();

        // the URL was requested from within the JAR file
        if (ustr.startsWith("jar:file:")) {
            // checking whether page is in JAR
            try {
                u.getContent();
                return u;
            } catch (IOException e) {
                // Jar URLs have the form "jar:file:/x.jar!/help/a.html", giving "/help/a.html";
                // without a "!", indexOf returns -1 and the whole string is kept.
                ustr = ustr.substring(ustr.indexOf("!") + 1);
                try {
                    URL url = new URL("http://www.vendor.example/marvin-archive/" + version + "/marvin" + ustr);
                    url.getContent();
                    return url;
                } catch (Exception e1) {
                    try {
                        URL url = new URL(" https://docs.vendor.example/display/docs/MarvinSketch" + ustr);
                        return url;
                    } catch (MalformedURLException e2) {
                        return u;
                    }
                }
            }
        }
        return u;
    }

    /**
     * Starts disabled and is enabled by navigation; it runs back().
     */
    class BackAction extends MAction {
        private static final long serialVersionUID = 1L;

        public BackAction() {
            super("back", RESOURCES.getString("back"));
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent ev) {
            back();
        }
    }

    /**
     * Starts disabled and is enabled by back(); it runs forward().
     */
    class ForwardAction extends MAction {
        private static final long serialVersionUID = 1L;

        public ForwardAction() {
            super("forward", RESOURCES.getString("forward"));
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent ev) {
            forward();
        }
    }

    /**
     * Stays enabled; it is shared by the Find button and the Enter key in the search field.
     */
    class FindNextAction extends MAction {
        private static final long serialVersionUID = 1L;

        public FindNextAction() {
            super("find", RESOURCES.getString("find"));
        }

        public void actionPerformed(ActionEvent ev) {
            findNext();
        }
    }
}
