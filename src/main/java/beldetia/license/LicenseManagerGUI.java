/*
 * Builds the Swing license manager: a tree of sections on the left drives a CardLayout panel on
 * the right that shows license installation, server settings, an overview, per-product license
 * tables, a report and help. createContentPanel must build the tree, then the cards, then the
 * title-to-card map before it selects a row, because the selection listener reads all three.
 * Static helpers wrap the panel in a frame or dialog, warn about licenses that are about to
 * expire, and build HTML panels for a missing license or for evaluation mode. License data comes
 * from the singleton reader and handler and from LicenseProvider, and the tables are built and
 * refreshed by the description factory held in pdf.
 */
package beldetia.license;

import beldetia.license.LicenseGUIConstants.Cards;
import beldetia.license.LicenseGUIConstants.Title;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

import static beldetia.license.LicenseGUIConstants.BASE_FONT;
import static beldetia.license.LicenseGUIUtil.createIcon;
import static beldetia.license.LicenseGUIUtil.createSimpleTextArea;
import static beldetia.license.LicenseGUIUtil.createTitleLabel;

public final class LicenseManagerGUI {
    /**
     * Texts of the installer card, in the order they appear on it from top to bottom.
     */
    private static final String licenseInstallerText1 = "Specify the location of the license file and press the \"Install\" button.";
    private static final String licenseInstallerText2 = "You can also drag and drop the license file to the input box.";
    private static final String licenseInstallerText3 = "The following licenses will be installed by pressing the \"Install\" button.";
    /**
     * Heading of the expiry warning built by getLicenseCheckPanel.
     */
    private static final String aboutToExpireText = "The licenses below are about to expire:";
    /**
     * Labels of the two read-only path rows on the overview card.
     */
    private static final String licensePathText = "Licenses are read from:";
    private static final String defaultLocationText = "Default license file location:";

    /**
     * Classpath resource paths for icons; LICENSE_ICON is the window icon, and the others decorate
     * tree leaves in TreeRenderer.
     */
    private static final String LICENSE_ICON = "/com/beldetia/icons/common/licensekey16.png";
    private static final String YES_ICON = "/com/beldetia/icons/common/yes_green16.png";
    private static final String TABLE_ICON = "/com/beldetia/icons/tables/table16.png";
    private static final String REPORT_ICON = "/com/beldetia/icons/common/info16.png";
    private static final String HELP_ICON = "/com/beldetia/icons/common/help16.png";
    private static final String CLOCK_ICON = "/com/beldetia/icons/common/clock16.png";
    private static final String FILE_ICON = "/com/beldetia/icons/common/new_document16.png";
    private static final String GLOBE_ICON = "/com/beldetia/icons/common/globe16.png";


    /**
     * Top-level panel returned by createContentPanel, holding the split pane with the tree and the
     * card panel.
     */
    private JPanel contentPanel;
    private JPanel overviewPanel;
    private JPanel licPanel;
    private JPanel emptyPanel;
    /**
     * Card built after a successful install; each successful install stores a newly built panel
     * here.
     */
    private JPanel installOverviewPanel;

    private JPanel licenseServerPanel;
    /**
     * Holds every section card under a CardLayout; switched by contentTreeValueChanged and by the
     * install button.
     */
    private JPanel cardPanel;
    /**
     * Installer card built by createLicenseInstallerPanel.
     */
    private JPanel ilfPanel;
    private JPanel reportPanel;
    private JPanel helpPanel;

    /**
     * Single-selection chooser narrowed by the two extension filters added in the constructor.
     */
    private JFileChooser licenseFileChooser;

    /**
     * Path of the license file to install; the install button reads its text.
     */
    private JTextField licenseFilePath;
    private JTextField licensePathTextField;
    /**
     * Preview of the licenses in the chosen file before they are installed.
     */
    private JTable licenseContentsTable;

    /**
     * One CellConstraints instance shared by all layouts; each xy or xywh call resets it just
     * before the add that uses it.
     */
    CellConstraints cc = new CellConstraints();

    LicenseDescriptionGUIFactory pdf;
    JTree contentTree;

    /**
     * Maps a tree node's display title to the card it opens; filled by createCardMap.
     */
    HashMap<String, Cards> cardMap;

    /**
     * Prepares only what every card needs; the tree model, the cards and the card map are built by
     * createContentPanel, so a new instance must go through that method before anything else is
     * called on it.
     */
    public LicenseManagerGUI() {
        cardMap = new HashMap<>();
        pdf = new LicenseDescriptionGUIFactory(BASE_FONT);
        contentTree = new JTree();
        licenseFileChooser = new JFileChooser();
        licenseFileChooser.setMultiSelectionEnabled(false);
        addFileFilter(licenseFileChooser, "dat", "Old Acme License Files (*.dat)");
        addFileFilter(licenseFileChooser, "cxl", "Acme License Files (*.cxl)");
    }

    /**
     * A fresh instance builds and returns its panel; afterwards the instance is reachable only
     * through the listeners it registered.
     */
    public static JPanel createLicenseManagerPanel() {
        LicenseManagerGUI lmg = new LicenseManagerGUI();
        return lmg.createContentPanel();
    }

    /**
     * Checks if there's any license about to expire and
     * if it finds them creates a JPanel to warn the user.
     * @return the JPanel or null.
     */
    public static JPanel getLicenseCheckPanel() {
        // Collects every listed product that the reader reports as about to expire; when none are
        // found the caller gets null and shows nothing.
        List<String> products = LicenseHandler.getInstance().getProductList(true);
        List<String> expires = new ArrayList<>();
        for (String product: products){
            if (LicenseReader.getInstance().isAboutToExpire(product)){
                expires.add(product);
            }
        }
        if (expires.size() == 0){
            return null;
        }
        JPanel panel = new JPanel();
        JLabel warningLabel = new JLabel(aboutToExpireText);
        // The 15-pixel bottom padding separates the heading from the product list below it.
        warningLabel.setBorder(new EmptyBorder(0, 0, 15, 0));
        panel.setLayout(new BorderLayout());
        panel.add(warningLabel, BorderLayout.NORTH);
        // A read-only, transparent text pane lists one expiring product per line so it blends into
        // the dialog background.
        JTextPane licensePane = new JTextPane();
        StyledDocument doc = licensePane.getStyledDocument();
        Style baseStyle = doc.addStyle("base", null);
        StyleConstants.setFontFamily(baseStyle, "Tahoma");
        StyleConstants.setFontSize(baseStyle, 11);

        for (String expire: expires){
            try {
                doc.insertString(doc.getLength(), expire+ "\n", doc.getStyle("bold"));
            } catch (BadLocationException e) {
                //will never be thrown
            }
        }
        licensePane.setEditable(false);
        licensePane.setOpaque(false);
        panel.add(licensePane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Shows a modal warning over parent only when getLicenseCheckPanel found expiring licenses.
     */
    public static void doLicenseCheck(Component parent) {
        JPanel panel = getLicenseCheckPanel();
        if (panel == null){
            return;
        }
        JOptionPane.showMessageDialog(parent, panel, "Warning", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * The three builders run before the row selection because selecting a row fires
     * contentTreeValueChanged, which needs cardPanel and cardMap. With the root hidden and nothing
     * expanded, row 0 is the install node and row 2 the overview node, so users with available
     * licenses start on the overview and others on the installer.
     */
    public JPanel createContentPanel() {
        createContentTree();
        createCardPanel();
        createCardMap();
        if (LicenseProvider.getAvailableLicenses().size() > 0) {
            contentTree.setSelectionRow(2);
        } else {
            contentTree.setSelectionRow(0);
        }


        contentPanel = new JPanel();
        JSplitPane splitPane = new JSplitPane();
        JScrollPane treeScrollPane = new JScrollPane();
        contentPanel.setLayout(new BorderLayout());
        splitPane.setContinuousLayout(true);
        // The tree side starts 250 pixels wide, and its scroll pane cannot be dragged below 200
        // pixels.
        splitPane.setDividerLocation(250);
        treeScrollPane.setViewportView(contentTree);
        treeScrollPane.setMinimumSize(new Dimension(200, 100));
        splitPane.setLeftComponent(treeScrollPane);
        splitPane.setRightComponent(cardPanel);
        contentPanel.add(splitPane, BorderLayout.CENTER);
        return contentPanel;
    }

    /**
     * Each call sets a new model and adds one more selection listener; createContentPanel calls it
     * once per instance.
     */
    public JTree createContentTree() {
        contentTree.setModel(new DefaultTreeModel(
                new DefaultMutableTreeNode(Title.MAIN.getTitle()) {
                    {
                        // The order of these top-level nodes fixes the row numbers used by
                        // createContentPanel: install, server, overview, product licenses, report,
                        // help.
                        add(new DefaultMutableTreeNode(Title.LICENSE_ISTALL.getTitle()));
                        add(new DefaultMutableTreeNode(Title.LICENSE_SERVER.getTitle()));
                        add(new DefaultMutableTreeNode(Title.LICENSE_OVERVIEW.getTitle()));
                        // Product names become leaves under the product node. The plugin group is
                        // nested under that node after the products, so the product node is never
                        // a leaf.
                        DefaultMutableTreeNode node1 = new DefaultMutableTreeNode(Title.PRODUCT_LICENSE.getTitle());
                        List<String> products = LicenseHandler.getInstance().getProductList(false);
                        List<String> plugins = LicenseHandler.getInstance().getPluginList();
                        for (String product : products) {
                            node1.add(new DefaultMutableTreeNode(product));
                        }
                        DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(Title.PLUGINS.getTitle());
                        for (String plugin : plugins) {
                            node2.add(new DefaultMutableTreeNode(plugin));
                        }
                        node1.add(node2);
                        add(node1);
                        add(new DefaultMutableTreeNode(Title.REPORT.getTitle()));
                        add(new DefaultMutableTreeNode(Title.HELP.getTitle()));
                    }
                }
        ));
        // Hiding the root makes the six sections the top-level rows; root handles still let the
        // product group be expanded.
        contentTree.setRootVisible(false);
        contentTree.setShowsRootHandles(true);
        contentTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                contentTreeValueChanged(e);
            }
        });


        contentTree.setCellRenderer(new TreeRenderer());
        contentTree.setFont(BASE_FONT);
        contentTree.setBorder(new EmptyBorder(4, 4, 4, 4));
        return contentTree;
    }

    /**
     * Maps section titles to fixed cards, and both the product and the plugin group titles open
     * the empty card. The overview title has no entry, so it falls through to the branch in
     * contentTreeValueChanged that refreshes the overview before showing it; product and plugin
     * names fall through to the license card.
     */
    private void createCardMap() {
        cardMap.put(Title.LICENSE_SERVER.getTitle(), Cards.LICENSE_SERVER_CARD);
        cardMap.put(Title.LICENSE_ISTALL.getTitle(), Cards.LICENSE_INSTALLER_CARD);
        cardMap.put(Title.PRODUCT_LICENSE.getTitle(), Cards.PRODUCT_LICENSE_CARD);
        cardMap.put(Title.PLUGINS.getTitle(), Cards.PRODUCT_LICENSE_CARD);
        cardMap.put(Title.REPORT.getTitle(), Cards.REPORT_CARD);
        cardMap.put(Title.HELP.getTitle(), Cards.HELP_CARD);
    }

    /**
     * Lookup uses the node's display string. For example, a product leaf that is neither in
     * cardMap nor the overview title reloads the license table for that product name and shows
     * LICENSE_CARD. A null node, as when the selection is cleared, is ignored. The cast relies on
     * the CardLayout set in createCardPanel.
     */
    private void contentTreeValueChanged(TreeSelectionEvent e) {
        // CONTENT TREE ACTION
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) contentTree.getLastSelectedPathComponent();
        if (node == null) return;
        CardLayout cl = (CardLayout) (cardPanel.getLayout());
        Cards card = cardMap.get(node.getUserObject().toString());
        if (card != null) {
            cl.show(cardPanel, card.getName());
        } else if (node.getUserObject().equals(Title.LICENSE_OVERVIEW.getTitle()))
        {
            createLicenseOverviewPanel();
            cl.show(cardPanel, Cards.LICENSE_OVERVIEW_CARD.getName());
        } else {
            createLicensePanel(node.getUserObject().toString());
            cl.show(cardPanel, Cards.LICENSE_CARD.getName());
        }

    }

    /**
     * Each panel is built before it is added. On a fresh instance, createLicensePanel(null) and
     * createLicenseOverviewPanel take their construct branch because their fields are still null.
     * The product group card is the plain empty panel.
     */
    public JPanel createCardPanel() {
        emptyPanel = new JPanel();
        createLicenceServerPanel();
        createLicenseInstallerPanel();
        createLicensePanel(null);
        createLicenseOverviewPanel();
        createReportPanel();
        createHelpPanel();
        cardPanel = new JPanel();
        // Keeps the right side at least 300 by 240 pixels when the divider is dragged.
        cardPanel.setMinimumSize(new Dimension(300, 240));
        cardPanel.setLayout(new CardLayout(1, 1));
        cardPanel.add(emptyPanel, Cards.PRODUCT_LICENSE_CARD.getName());
        cardPanel.add(licenseServerPanel, Cards.LICENSE_SERVER_CARD.getName());
        cardPanel.add(ilfPanel, Cards.LICENSE_INSTALLER_CARD.getName());
        cardPanel.add(licPanel, Cards.LICENSE_CARD.getName());
        cardPanel.add(overviewPanel, Cards.LICENSE_OVERVIEW_CARD.getName());
        cardPanel.add(helpPanel, Cards.HELP_CARD.getName());
        cardPanel.add(reportPanel, Cards.REPORT_CARD.getName());
        return cardPanel;
    }

    /**
     * Built once. Its apply listener saves the server settings, clears the reader, refreshes the
     * handler and only then refreshes the overview card in place, so the overview is rebuilt after
     * the handler refresh.
     */
    private JPanel createLicenceServerPanel() {
        if (licenseServerPanel == null) {
            final LicenseServerPanel panel = new LicenseServerPanel();
            licenseServerPanel = panel;
            panel.addApplyButtonListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    panel.saveSettings();
                    LicenseReader.getInstance().clear();
                    LicenseHandler.getInstance().refresh();
                    createLicenseOverviewPanel();
                    contentTree.revalidate();
                }
            });
        }
        return licenseServerPanel;
    }

    /**
     * The ReportController is created with the panel and not kept in a field.
     */
    private JPanel createReportPanel() {
        if (reportPanel == null) {
            reportPanel = new ReportPanel();
            new ReportController((ReportPanel) reportPanel);
        }
        return reportPanel;
    }

    private JPanel createHelpPanel() {
        if (helpPanel == null) {
            helpPanel = new HelpPanel();
        }
        return helpPanel;
    }

    /**
     * The first call constructs the license card for product. Later calls keep the same panel and
     * only ask the factory to reload its table for the new product, so the panel already
     * registered in cardPanel stays the one shown.
     */
    public JPanel createLicensePanel(String product) {
        if (licPanel == null) {
            licPanel = constructLicensePanel(product);
        } else {
            pdf.updateLicenseTable(product);
        }

        return licPanel;
    }

    /**
     * Same lazy pattern as createLicensePanel. The refresh branch also rereads the full license
     * path into licensePathTextField, which only constructLicenseOverviewPanel sets.
     */
    public JPanel createLicenseOverviewPanel() {
        if (overviewPanel == null) {
            overviewPanel = constructLicenseOverviewPanel();
        } else {
            pdf.updateLicenseOverviewTable();
            licensePathTextField.setText(LicenseReader.getInstance().getFullLicensePath());
        }
        return overviewPanel;
    }


    /* build the default Product
     * Licence panel
     */

    public JPanel constructLicensePanel(String product) {
        // Columns are a 4dlu indent and a growing column. Rows are the title, a gap row, and the
        // table row, which takes the remaining height.
        licPanel = new JPanel();
        licPanel.setBorder(Borders.TABBED_DIALOG);
        licPanel.setLayout(new FormLayout("left:4dlu, default:grow",
                "pref, top:default, fill:pref:grow"));

        JLabel titleLabel;
        titleLabel = createTitleLabel(Title.PRODUCT_LICENSE.getTitle());
        licPanel.add(titleLabel, cc.xywh(1, 1, 2, 1));


        JTable licenseTable;
        licenseTable = pdf.createLicenseTable(product);
        // AUTO_RESIZE_OFF keeps the column widths from the factory; the scroll pane scrolls
        // horizontally when they exceed the view.
        licenseTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(licenseTable);
        scrollPane.setPreferredSize(new Dimension(350, 150));
        licPanel.add(scrollPane, cc.xywh(1, 3, 2, 1));
        return licPanel;
    }

    /**
     * Three columns hold a label, a 24-pixel strut and a growing field. The title sits in row 1,
     * the default path in row 3, the read path in row 7 and the growing table in row 9; rows 4 and
     * 8 hold vertical struts and row 5 stays empty.
     */
    public JPanel constructLicenseOverviewPanel() {
        overviewPanel = new JPanel();
        overviewPanel.setBorder(Borders.TABBED_DIALOG);
        overviewPanel.setLayout(new FormLayout("default, left:default, max(pref;150dlu):grow",
                "default, top:default, default, top:default, default, top:default, min(default;100dlu), top:default, fill:default:grow"));

        JLabel titleLabel;
        titleLabel = createTitleLabel(Title.LICENSE_OVERVIEW.getTitle());
        overviewPanel.add(titleLabel, cc.xywh(1, 1, 3, 1));

        JLabel defaultLocationLabel;

        defaultLocationLabel = new JLabel();
        defaultLocationLabel.setText(defaultLocationText);
        defaultLocationLabel.setFont(BASE_FONT);

        overviewPanel.add(defaultLocationLabel, cc.xy(1, 3));

        // The default path is read only here, while the read path field below is refreshed on
        // later calls to createLicenseOverviewPanel.
        JTextField defaultLocationTextField = new JTextField(LicenseReader.getInstance().getDefaultLicensePath());
        defaultLocationTextField.setEditable(false);
        overviewPanel.add(defaultLocationTextField, cc.xy(3, 3));

        JLabel licensePathLabel;

        licensePathLabel = new JLabel();
        licensePathLabel.setText(licensePathText);
        licensePathLabel.setFont(BASE_FONT);

        overviewPanel.add(licensePathLabel, cc.xy(1, 7));

        licensePathTextField = new JTextField(LicenseReader.getInstance().getFullLicensePath());
        licensePathTextField.setEditable(false);
        overviewPanel.add(licensePathTextField, cc.xy(3, 7));

        overviewPanel.add(Box.createHorizontalStrut(24), cc.xy(2, 3));
        overviewPanel.add(Box.createHorizontalStrut(24), cc.xy(2, 7));
        overviewPanel.add(Box.createVerticalStrut(8), cc.xywh(1, 4, 3, 1));
        overviewPanel.add(Box.createVerticalStrut(12), cc.xywh(1, 8, 3, 1));

        JTable licenseOverviewTable;

        licenseOverviewTable = pdf.createLicenseOverviewTable();
        licenseOverviewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JScrollPane scrollPane = new JScrollPane();
        // With the vertical scroll bar always shown, the viewport width does not change when the
        // row count grows past the visible height.
        scrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setViewportView(licenseOverviewTable);
        overviewPanel.add(scrollPane, cc.xywh(1, 9, 3, 1));

        return overviewPanel;
    }


    /**
     * Not lazy: each call replaces ilfPanel, licenseFilePath and licenseContentsTable.
     * createCardPanel calls it once.
     */
    public JPanel createLicenseInstallerPanel() {
        ilfPanel = new JPanel();
        ilfPanel.setBorder(Borders.TABBED_DIALOG);

        JTextArea dragDropHintArea;
        JLabel licenseFileLabel;
        JButton browseButton;
        JButton installButton;


        dragDropHintArea = new JTextArea();
        licenseFileLabel = new JLabel("License file:");
        licenseFileLabel.setFont(BASE_FONT);

        licenseFilePath = new JTextField();
        browseButton = new JButton();
        installButton = new JButton();

        // Eight columns: indent, label, gap, growing path field, gap, browse button, gap, install
        // button. The title, instruction, file row, drag hint, preview heading and preview table
        // sit in rows 1, 3, 7, 9, 11 and 13, and the last row takes the spare height.
        ilfPanel.setLayout(new FormLayout("4dlu, max(pref;45dlu), left:default, max(pref;60dlu):grow, left:default, max(pref;50dlu), left:default, max(pref;35dlu)",
                "fill:pref, top:default, fill:pref, top:default, fill:pref, top:default, fill:pref, top:default, fill:pref, top:default, fill:pref, top:default, fill:pref:grow"));


        JLabel titleLabel = createTitleLabel(Title.LICENSE_ISTALL.getTitle());
        ilfPanel.add(titleLabel, cc.xywh(1, 1, 8, 1));
        JTextArea instructionArea = createSimpleTextArea(licenseInstallerText1);
        instructionArea.setFont(BASE_FONT.deriveFont(Font.BOLD));
        // The hint is a wrapping, read-only, transparent text area, so the sentence wraps to the
        // panel width instead of running as one line.
        dragDropHintArea.setFocusable(false);
        dragDropHintArea.setEditable(false);
        dragDropHintArea.setFont(licenseFileLabel.getFont());
        dragDropHintArea.setText(licenseInstallerText2);
        dragDropHintArea.setWrapStyleWord(true);
        dragDropHintArea.setLineWrap(true);
        dragDropHintArea.setOpaque(false);
        dragDropHintArea.setFont(BASE_FONT);

        ilfPanel.add(instructionArea, cc.xywh(1, 3, 8, 1));
        ilfPanel.add(Box.createVerticalStrut(4), cc.xywh(1, 4, 8, 1));

        ilfPanel.add(licenseFileLabel, cc.xywh(1, 7, 2, 1));
        ilfPanel.add(licenseFilePath, cc.xywh(4, 7, 1, 1, CellConstraints.DEFAULT, CellConstraints.CENTER));

        browseButton.setText("Browse...");
        browseButton.setFont(BASE_FONT);

        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Only an approved choice updates the path and reloads the preview; cancelling
                // leaves both unchanged.
                if (licenseFileChooser.showOpenDialog(ilfPanel) == JFileChooser.APPROVE_OPTION) {
                    setLicenseFileLocation(licenseFileChooser.getSelectedFile().getPath());
                }
            }
        });
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(Box.createHorizontalStrut(8));
        buttonPanel.add(browseButton);
        ilfPanel.add(buttonPanel, cc.xywh(6, 7, 1, 1, CellConstraints.DEFAULT, CellConstraints.CENTER));

        installButton.setText("Install");
        installButton.setFont(BASE_FONT);
        installButton.setRolloverEnabled(true);
        installButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Installs whatever text is in the path field, so a typed path is handled the same
                // as one chosen with Browse.
                final String path = licenseFilePath.getText();
                try {
                    // install returns warnings as text; an empty string means none, so the warning
                    // dialog appears only for non-empty text. The installed licenses are then read
                    // from the tool's static newLicenses field.
                    String warningMessage = LicenseManagerTool.install(path);
                    if (warningMessage.length() > 0){
                        JOptionPane.showMessageDialog(ilfPanel, warningMessage, "Warning",
                                JOptionPane.WARNING_MESSAGE);
                    }
                    // With at least one new license, the handler is refreshed, the path and
                    // preview are cleared, and a new card of the installed licenses is added under
                    // the name ioCard and shown. With none, the installer card stays as it is.
                    if (LicenseManagerTool.newLicenses.size() > 0) {
                        LicenseHandler.getInstance().refresh();
                        installOverviewPanel = constructInstallOverviewPanel(LicenseManagerTool.newLicenses);
                        //now that the licenses were installed clear the license file location
                        clearLicenseFileLocation();
                        CardLayout cl = (CardLayout) (cardPanel.getLayout());
                        cardPanel.add(installOverviewPanel, "ioCard");
                        cl.show(cardPanel, "ioCard");
                        contentTree.revalidate();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(ilfPanel, ex.getMessage(),
                            "Error during license install", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        ilfPanel.add(installButton, cc.xywh(8, 7, 1, 1, CellConstraints.DEFAULT, CellConstraints.CENTER));
        ilfPanel.add(dragDropHintArea, cc.xywh(1, 9, 8, 1));
        ilfPanel.add(Box.createVerticalStrut(16), cc.xywh(1, 10, 8, 1));
        JLabel installHintLabel = new JLabel(licenseInstallerText3);
        installHintLabel.setFont(BASE_FONT);
        ilfPanel.add(installHintLabel, cc.xywh(1, 11, 8, 1));
        ilfPanel.add(Box.createVerticalStrut(8), cc.xywh(1, 12, 8, 1));

        // The preview starts from an empty list; setLicenseFileLocation fills it when a file is
        // chosen.
        JScrollPane scrollPane = new JScrollPane();
        List<License> licenses = new ArrayList<>();
        licenseContentsTable = pdf.createInstallOverviewTable(licenses);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setViewportView(licenseContentsTable);
        scrollPane.setPreferredSize(new Dimension(550, 150));
        licenseContentsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        ilfPanel.add(scrollPane, cc.xywh(1, 13, 8, 1));

        return ilfPanel;
    }

    /**
     * Sets the path, reads the licenses in the file and shows them in the preview marked "To be
     * installed". If reading fails, the error is shown and the preview is emptied, because
     * licenses keeps the empty list assigned before the try.
     */
    private void setLicenseFileLocation(String s) {
        licenseFilePath.setText(s);
        List<License> licenses = new ArrayList<>();
        try {
            licenses = LicenseReader.getInstance().readLicensesFromFile(s);
        } catch (LicenseProcessingException e) {
            JOptionPane.showMessageDialog(ilfPanel, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        pdf.updateLicenseOverviewTable(licenses, licenseContentsTable);
        pdf.setCustomLicenseState(licenseContentsTable, "To be installed");
    }

    /**
     * Runs after a successful install, so the next install starts with an empty path and preview.
     */
    private void clearLicenseFileLocation() {
        licenseFilePath.setText("");
        pdf.updateLicenseOverviewTable(new ArrayList<License>(), licenseContentsTable);
    }

    /**
     * Builds the card that lists the installed licenses; each call creates a new panel and stores
     * it in installOverviewPanel.
     */
    public JPanel constructInstallOverviewPanel(Collection<License> installedLicenses) {
        installOverviewPanel = new JPanel();
        installOverviewPanel.setBorder(Borders.TABBED_DIALOG);
        installOverviewPanel.setLayout(new FormLayout("7dlu, max(pref;150dlu):grow, left:default",
                "top:default, fill:default:grow"));

        JLabel titleLabel;
        titleLabel = createTitleLabel(Title.INSTALL_OVERVIEW.getTitle());
        installOverviewPanel.add(titleLabel, cc.xywh(1, 1, 2, 1));


        JTable installOverviewTable;
        installOverviewTable = pdf.createInstallOverviewTable(installedLicenses);
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setViewportView(installOverviewTable);
        installOverviewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        installOverviewPanel.add(scrollPane, cc.xywh(1, 2, 2, 1));
        return installOverviewPanel;
    }

    /**
     * Directories are always accepted so the user can move through folders. File names are
     * lowercased before the suffix test, so ext must be given in lowercase; for example LIC.CXL
     * becomes lic.cxl and passes the cxl filter. A null file is rejected.
     */
    private void addFileFilter(JFileChooser chooser, final String ext, final String desc) {
        chooser.addChoosableFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                String fileName;
                if (f != null) {
                    if (f.isDirectory()) {
                        return true;
                    }
                    fileName = f.getName();
                    fileName = fileName.toLowerCase();
                    if (fileName.endsWith(ext)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public String getDescription() {
                return desc;
            }
        });
    }

    /**
     * Chooses leaf icons. Section titles get a fixed icon, and every other leaf is treated as a
     * product name: the clock icon when it is about to expire, the yes icon when any of its
     * licenses is VALID, otherwise a blank icon.
     */
    private class TreeRenderer extends DefaultTreeCellRenderer {
        final ImageIcon clock;
        final ImageIcon yes;
        final ImageIcon table;
        final ImageIcon file;
        final ImageIcon globe;
        final ImageIcon report;
        final ImageIcon help;
        final ImageIcon empty;


        final HashMap<String, ImageIcon> iconMap = new HashMap<>();

        public TreeRenderer() {
            super();
            clock = createIcon(CLOCK_ICON);
            yes = createIcon(YES_ICON);
            table = createIcon(TABLE_ICON);
            file = createIcon(FILE_ICON);
            globe = createIcon(GLOBE_ICON);
            report = createIcon(REPORT_ICON);
            help = createIcon(HELP_ICON);

            // A newly created ABGR image is fully transparent, so this blank 16 by 16 icon keeps
            // the text of icon-less leaves aligned with the others.
            empty = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR));

            iconMap.put(Title.LICENSE_ISTALL.getTitle(), file);
            iconMap.put(Title.LICENSE_SERVER.getTitle(), globe);
            iconMap.put(Title.LICENSE_OVERVIEW.getTitle(), table);
            iconMap.put(Title.REPORT.getTitle(), report);
            iconMap.put(Title.HELP.getTitle(), help);

        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // Group nodes keep the default open and closed icons set by the superclass call.
            if (!leaf) {
                return this;
            }
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

            // Expiry is checked before validity, so a product with a valid license that is about
            // to expire shows the clock. A group node that is a leaf, such as the plugin node when
            // no plugins are listed, also reaches these product checks.
            ImageIcon icon = iconMap.get(node.getUserObject().toString());
            if (icon != null) {
                setIcon(icon);
            } else if (LicenseReader.getInstance().isAboutToExpire(node.getUserObject().toString())) {
                setIcon(clock);
            } else if (containsValid(LicenseProvider.getAvailableLicenses(node.getUserObject().toString()))) {
                setIcon(yes);
            } else {
                setIcon(empty);
            }
            // A new 2-pixel border is set on each render, giving every leaf row the same padding.
            setBorder(new EmptyBorder(2, 2, 2, 2));
            return this;
        }
    }

    /**
     * Stops at the first VALID license; an empty collection gives false.
     */
    private boolean containsValid(Collection<License> availableLicenses) {
        for (License l : availableLicenses) {
            if (l.getValidationState().equals(LicenseValidationState.VALID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * arg, when given, is applied after createContentPanel because setLicenseFileLocation writes
     * to the installer field and preview table that it creates. The frame is disposed on close,
     * packed and centred on screen, but not shown.
     */
    public static JFrame createFrame(String arg){
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setTitle(Title.MAIN.getTitle());
        setIconImage(frame);
        LicenseManagerGUI lmg = new LicenseManagerGUI();
        frame.getContentPane().add(lmg.createContentPanel());
        frame.pack();
        frame.setLocationRelativeTo(null);
        if (arg != null){
            lmg.setLicenseFileLocation(arg);
        }
        return frame;
    }

    public static JFrame createFrame() {
        return createFrame(null);
    }


    /**
     * The owner is the nearest enclosing Dialog of parent, else the nearest Frame, else none, so
     * the dialog is attached to the window it was opened from. It is packed and placed relative to
     * parent but not shown; the caller must make it visible.
     */
    public static JDialog createDialog(Component parent) {
        JDialog dialog;
        Dialog parentDialog = (Dialog) SwingUtilities.
                getAncestorOfClass(Dialog.class, parent);
        if (parentDialog != null) {
            dialog = new JDialog(parentDialog);
        } else {
            Frame parentFrame = (Frame) SwingUtilities.
                    getAncestorOfClass(Frame.class, parent);
            if (parentFrame != null) {
                dialog = new JDialog(parentFrame);
            } else {
                dialog = new JDialog();
            }
        }
        dialog.setTitle(Title.MAIN.getTitle());
        LicenseManagerGUI lmg = new LicenseManagerGUI();
        dialog.getContentPane().add(lmg.createContentPanel());
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        return dialog;
    }

    /**
     * Keeps the platform default icon when the resource is missing; any failure while loading it
     * is ignored.
     */
    public static void setIconImage(JFrame frame) {
        try {
            URL url = LicenseManagerGUI.class.getResource(LICENSE_ICON);
            if (url != null) {
                frame.setIconImage(new ImageIcon(url).getImage());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The optional first argument is a license file path to preload into the installer. The expiry
     * check runs after the frame is visible, so its warning appears over that frame.
     */
    public static void main(String[] args) {
        String arg = null;
        if (args.length != 0){
            arg = args[0];
        }
        JFrame mainFrame = createFrame(arg);
        mainFrame.setVisible(true);
        doLicenseCheck(mainFrame);
    }

    /**
     * Only ACTIVATED events, that is clicks, open the link in the system browser; hover events are
     * ignored. I/O and malformed URI errors are only printed.
     */
    static void addHyperlinkListener(JEditorPane editorPane) {
        editorPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // user has clicked a link on the html,
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    try {
                        // launch a web browser
                        Desktop.getDesktop().browse(e.getURL().toURI());
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (URISyntaxException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds an HTML message from the exception handler's problem text, the product name and the
     * handler's last license path, followed by links for obtaining a license.
     */
    public static JPanel getLicenseExceptionPanel(String product) {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        final JEditorPane editorPane = new JEditorPane();
        editorPane.setEditorKit(new HTMLEditorKit());
        editorPane.setOpaque(false);
        // A JEditorPane delivers hyperlink events only while it is not editable, so this call is
        // what makes the links clickable.
        editorPane.setEditable(false);
        editorPane.setText("<html>\n" +
                LicenseExceptionHandler.getInstance().getProblemMessage() +
                " for <b>" + product + "</b>.<br>\n" +
                "License path: <em>" + LicenseHandler.getInstance().getLastLicensePath() + "</em><br>\n" +
                "Please visit <a href=\"https://docs.acme.example/display/docs/About+Acme+Licensing\">This link</a> or contact <a href=\"mailto:sales@acme.example\">sales@acme.example</a> to obtain the corresponding license.<br>\n" +
                "</html>");
        addHyperlinkListener(editorPane);
        editorPane.setPreferredSize(new Dimension(400, 200));
        panel.add(editorPane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Delegates with the product stored in the exception.
     */
    public static JPanel getLicenseExceptionPanel(LicenseException exc) {
        return getLicenseExceptionPanel(exc.getProduct());
    }

    /**
     * Same layout and link handling as the exception panel, but it states that the product will
     * run in evaluation mode and omits the license path.
     */
    public static JPanel getLicenseEvaluationPanel(String product) {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        final JEditorPane editorPane = new JEditorPane();
        editorPane.setEditorKit(new HTMLEditorKit());
        editorPane.setOpaque(false);
        editorPane.setEditable(false);
        editorPane.setText("<html>\n" +
                LicenseExceptionHandler.getInstance().getProblemMessage() +
                " for <b>" + product + "</b>.<br>\n" +
                "<br><b>" + "The product will run in Evaluation Mode." + "</b><br><br>\n" +
                "To disable this dialog please visit <a href=\"https://docs.acme.example/display/docs/About+Acme+Licensing\">This link</a> or contact <a href=\"mailto:sales@acme.example\">sales@acme.example</a> to obtain the corresponding license.<br>\n" +
                "</html>");
        addHyperlinkListener(editorPane);
        editorPane.setPreferredSize(new Dimension(400, 200));
        panel.add(editorPane, BorderLayout.CENTER);
        return panel;
    }
}
