/*
 * Shows the license error in place of a molecule view: the license exception message is rendered
 * as HTML with clickable links. Below it sits a row with a button for the common license action
 * and a Details button that reruns the license check and reports the exception. The constructor
 * runs molInit, which sets the preferred size from the detach parameter and then lays out the
 * panel, and only afterwards installs the error display. Every other MolPanel method here does
 * nothing or returns null, an empty string, zero or false.
 */
package beldetia.marvin.sketch.swing;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.license.LicenseManager;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.SwingErrorDisplay;
import beldetia.marvin.common.swing.action.help.CommonLicenseAction;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.NetUtil;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

@Deprecated
public class LicensePanel extends MolPanel {

    private static final long serialVersionUID = 5002863215476313325L;

    /**
     * Reruns the license check on each click instead of keeping an earlier exception, so the
     * details shown reflect the current state; if the check now passes, nothing is displayed.
     */
    private class LicenseStackTraceAction extends AbstractAction {

        private static final long serialVersionUID = 6007977083017932556L;
        private static final String TEXT_STACK_TRACE = "Details";
        private ErrorDisplay display;

        public LicenseStackTraceAction(ErrorDisplay display) {
            super(TEXT_STACK_TRACE);
            this.display = display;
        }

        public void actionPerformed(ActionEvent e) {
            try {
                LicenseHandler.getInstance().checkLicense("Marvin Beans");
            } catch (LicenseException ex) {
                display.error(ex);
            }
        }
    }
    /**
     * Used when the detach parameter is absent or has no size= part.
     */
    private static final Dimension DEFAULT_SIZE = new Dimension(430, 350);
    /**
     * Read once when the class loads; getFormattedMessage turns it into the HTML shown in the
     * message pane.
     */
    private static final String TEXT_NO_LICENSE = LicenseManager.getLicenseExceptionMessage();
    /**
     * Visible text for every URL in the message; the URL itself appears only in the href.
     */
    private static final String TEXT_LINK = "This link &raquo;";

    public LicensePanel(Component parent, UserSettings settings) {
        super(parent, settings);
        molInit();
        errorDisplay = new SwingErrorDisplay(this);
    }

    private void createInfoPanel() {
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.VERTICAL;

        JTextPane message = new JTextPane();
        message.setContentType("text/html");
        message.setText(getFormattedMessage());
        message.setBackground(UIManager.getColor("JPanel"));
        // Derived from the panel's preferred size, so molInit must set that first; for example,
        // 430 by 350 gives a box of 387 by 280.
        message.setPreferredSize(getMessageBoxDimension());
        // Swing editor panes fire hyperlink events only when not editable, so the listener below
        // depends on this.
        message.setEditable(false);

        message.addHyperlinkListener(new HyperlinkListener() {

            public void hyperlinkUpdate(HyperlinkEvent ev) {
                // Only a click opens the link; hover enter and exit events are ignored.
                if (ev.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    NetUtil.openURL(ev.getURL().toString());
                }
            }
        });

        constraints.gridx = 0;
        constraints.gridy = 0;
        // The message sits alone in the first row, spanning two columns.
        constraints.gridwidth = 2;
        add(message, constraints);
        
        JButton addLicense = new JButton();
        MAction licenseAction = new CommonLicenseAction(this);
        addLicense.setAction(licenseAction);
        addLicense.setSize(new Dimension(100, 20));

        JButton stackTrace = new JButton();
        Action stackTraceAction = new LicenseStackTraceAction(errorDisplay);
        stackTrace.setAction(stackTraceAction);
        addLicense.setSize(new Dimension(100, 20));

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(addLicense);
        buttonPanel.add(stackTrace);

        // The buttons go in the second row, stretched horizontally and set 15 pixels below the
        // message.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.insets = new Insets(15, 0, 0, 0);
        add(buttonPanel, constraints);
    }

    private Dimension getMessageBoxDimension() {
        Dimension dim = new Dimension();
        dim.width = (int) (getPreferredSize().width * 0.9);
        dim.height = (int) (getPreferredSize().height * 0.8);
        return dim;
    }

    private String getFormattedMessage() {
        StringBuilder messageBuilder = new StringBuilder("<h1 style=\"color: #CC4600; text-align: center; font-size: 16px;\">");

        String[] messageChunks = TEXT_NO_LICENSE.split("\\s+");
        boolean firstSentance = true;

        for (String chunk : messageChunks) {
            if (chunk.matches("^http:\\/\\/.*")) {
                messageBuilder.append("<a href=\"" + chunk + "\"> ");
                messageBuilder.append(TEXT_LINK);
                messageBuilder.append("</a> ");
            } else if (chunk.matches(".*[\\.!\\?]$") && firstSentance) {
                messageBuilder.append(chunk + "</h1><p style=\"font-size: 12px; text-align: left;\"> ");
                firstSentance = false;
            } else {
                messageBuilder.append(chunk + " ");
            }
        }

        messageBuilder.replace(messageBuilder.length() - 2, messageBuilder.length() - 1, "");
        // Closes the paragraph opened after the first sentence.
        messageBuilder.append("</p>");

        return messageBuilder.toString();
    }

    /**
     * Both init variants are empty because the constructor already builds the panel through
     * molInit.
     */
    public void init() {
    }

    public void init(int level) {
    }

    /**
     * Reads a size from the detach parameter, case-insensitively. For "size=500x400,other" the
     * width is the text between size= and x (500), and the height runs from after the x to the
     * next comma or the end (400). Non-numeric parts make parseInt throw out of the constructor.
     */
    protected void molInit() {
        Dimension dimension = DEFAULT_SIZE;
        String s;
        if ((s = getParameter("detach")) != null) {
            s = StringUtil.toLowerCase(s);
            int i = s.indexOf("size=");
            if (i != -1) {
                i += 5;
                int j = s.indexOf('x', i);
                int w = Integer.parseInt(s.substring(i, j));
                j++;
                if ((i = s.indexOf(',', j)) == -1) {
                    i = s.length();
                }
                int h = Integer.parseInt(s.substring(j, i));
                dimension = new Dimension(w, h);
            }
        }
        // Must come before createInfoPanel, which sizes the message box from this preferred size.
        setPreferredSize(dimension);
        createInfoPanel();
    }

    public void actionPerformed(ActionEvent e) {
    }

    public String getAppletInfo() {
        return null;
    }

    public int getMolCount() {
        return 0;
    }

    public void updateBounds() {
    }

    public MDocument getDocument(int icell) {
        return null;
    }

    public void repaintMolComponent(int icell) {
    }

    public String getHelpZipName() {
        return "";
    }

    protected String getHelpPropertyName() {
        return "";
    }

    public void addRecentFileToUserSettings(File file) {
    }

    public void removeRecentFile(File file) {
    }

    public void setSaveCwdToUserSettings(File file) {
    }

    public void setLoadCwdToUserSettings(File file) {
    }

    public File getSaveCwdFromUserSettings() {
        return null;
    }

    public File getLoadCwdFromUserSettings() {
        return null;
    }

    public Color getDefaultMolbg() {
        return null;
    }

    public void setDefaultMolbg(Color color) {
    }

    protected String getDefaultImplicitHPropertyName() {
        return "";
    }

    public String getDefaultImplicitH() {
        return null;
    }

    public void setDefaultImplicitH(String implicitH) {
    }

    public String getDefaultAnyBond() {
        return null;
    }

    public String getDefaultAnyBondPropertyName() {
        return "";
    }

    public void setCarbonVisibility(String visibility) {
    }

    public String getCarbonVisibility() {
        return null;
    }

    public String getDefaultLigandOrderVisibilityPropertyName() {
        return "";
    }

    public String getDefaultCarbonVisibilityPropertyName() {
        return "";
    }

    public Color getAtomSetColor(int i) {
        return null;
    }

    protected void nextTransformMode() {
    }

    protected void repaintMols() {
    }

    public void doSaveImage() {
    }

    @Deprecated
    public void doOpenMSpace() {
    }

    public void doSource() {
    }

    public void doCopy() {
    }

    public void doCopySMILES() {
    }

    public void doCopyAs() {
    }

    public void doCopyAsOLEDirect() {
    }

    public void doPaste() {
    }

    public void doRegenBonds() {
    }

    public void doHydrogenize(boolean hydrogenize) {
    }

    public void doClean(int dimension) {
    }

    public void doClean2dWedgeBonds() {
    }

    public void doResetView() {
    }

    public void setDefaultNavmode(String navmode) {
    }

    public String getDefaultRendering() {
        return null;
    }

    public void setDefaultRendering(String rendering) {
    }

    public String getDefaultRenderingPropertyName() {
        return "";
    }

    public void putMoleculeAsMRVToClipboard() {
    }

    public String getProgName() {
        return "";
    }

    public void makeHelpMenu(Container menu, boolean popup, Object target) {
    }

    protected String getDefaultColorSchemePropertyName() {
        return "";
    }

    public String getDefaultColorScheme() {
        return null;
    }

    public void setDefaultColorScheme(String colorScheme) {
    }

    /**
     * Saving is ignored; the panel reports no molecules, as getMolCount returns zero.
     */
    public void saveMolfile(File file, Molecule mol, String opts) {
    }

    public void molLoaded(int idx, Molecule... mols) {
    }

    protected boolean isValenceCheckEnabled() {
        return false;
    }

    protected boolean getDefaultRgroupVisibility() {
        return false;
    }

    protected void checkReadEnableActions(boolean enabled) {
    }

    protected void setMarvinCursor(Cursor cursor) {
    }

    protected void clean(int index) {
    }

    public void setLigandOrderVisibility(String visibility) {
    }

    protected Properties getMergedProperties(int cellindex) {
        return null;
    }

    protected MoleculeGraph getMolForImage(int cellindex) {
        return null;
    }
}
