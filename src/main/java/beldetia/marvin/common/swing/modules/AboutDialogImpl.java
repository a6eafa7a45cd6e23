package beldetia.marvin.common.swing.modules;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.common.swing.AboutDialog;
import beldetia.marvin.util.Environment;
import beldetia.util.StringUtil;

import com.beldetia.version.VersionInfo;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * The about dialog implementation. Shows common header with icon, name,
 * version, followed by information about the build and the environment.
 * 
 * 
 */
public class AboutDialogImpl implements AboutDialog {

  /**
   * Resource folder that holds the product icons getIcon(String) picks from.
   */
  private static final String ICON_RESOURCE = "/com/beldetia/icons/products/";

  private JDialog dialog;
  private JButton closeButton;
  private String programName;
  private String version;
  private Window parent;
  private String iconURL;

  /**
   * Labels used by index in createEditorPane, whose row order differs from this array's order, so
   * reordering the array changes which label each value gets.
   */
  String[] dataRows = { "Product version:", "Build date:", "Operating system:",
      "Java:", "Memory:", "Environment:", "Browser:", "Internal build ID:",
      "Character encoding:" };

  /**
   * Newline-separated "name = value" lines, each shown as one table row; null leaves these rows
   * out.
   */
  String graphicData = null;

  /** {@inheritDoc} */
  @Override
  public void setParent(Window parent) {
    this.parent = parent;
  }

  /** {@inheritDoc} */
  @Override
  public void setIconURL(String url) {
    iconURL = url;
  }

  /** {@inheritDoc} */
  @Override
  public void setProgramName(String name) {
    programName = name;
  }

  /** {@inheritDoc} */
  @Override
  public void setVersion(String version) {
    this.version = version;
  }

  /** {@inheritDoc} */
  @Override
  public void setGraphicsData(String data) {
    graphicData = data;
  }

  /** {@inheritDoc} */
  @Override
  public void show() {
    // A Dialog is never a Frame, so at most one branch runs; show() needs a parent of one of these
    // two types, because no other case creates the dialog that initComponents uses.
    if (parent instanceof Dialog) {
      dialog = new JDialog((Dialog) parent);
    }
    if (parent instanceof Frame) {
      dialog = new JDialog((Frame) parent);
    }

    // Components are built before the close operation is set and the dialog is made visible, so it
    // appears already packed and placed.
    initComponents();

    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.setVisible(true);
  }

  private ImageIcon getIcon() {
    if (iconURL != null) {
      // An explicit icon path wins and is resolved as a class resource; otherwise the icon is
      // chosen from the lowercased program name.
      return new ImageIcon(AboutDialogImpl.class.getResource(iconURL));
    }

    return getIcon(StringUtil.toLowerCase(programName));
  }

  private static ImageIcon getIcon(String progname) {
    Class<AboutDialogImpl> cl = AboutDialogImpl.class;
    // The first match wins, so a name containing both "sketch" and "view" gets the sketch icon.
    if (progname.contains("sketch")) {
      return new ImageIcon(cl.getResource(ICON_RESOURCE
          + "marvinsketch64.png"));
    }
    if (progname.contains("view")) {
      return new ImageIcon(cl.getResource(ICON_RESOURCE + "marvinview64.png"));
    }    
    if (progname.contains("space")) {
      return new ImageIcon(cl.getResource(ICON_RESOURCE + "marvinspace64.png"));
    }    
    // No match gives an empty icon, so the label shows no image.
    return new ImageIcon();
  }

  /**
   * Returns the memory information.
   * 
   * @return The memory information.
   */
  private String getMemoryInformation() {
    StringBuilder sb = new StringBuilder();
    Runtime rt = Runtime.getRuntime();
    DecimalFormat fmt = new DecimalFormat("0.0");

    long maxmem = rt.maxMemory();
    // Runtime reports Long.MAX_VALUE when the heap has no limit, and the maximum is then left out.
    if (java.lang.Long.MAX_VALUE != maxmem) {
      // Division by 1048576 (1024 times 1024) converts bytes to megabytes as a double, so
      // 536870912 bytes formats as "512.0".
      sb.append(fmt.format(maxmem / 1048576D));
      sb.append("M maximum, ");
    }

    long freemem = rt.freeMemory();
    long totalmem = rt.totalMemory();

    sb.append(fmt.format(totalmem / 1048576D));
    sb.append("M total, ");
    sb.append(fmt.format(freemem / 1048576D));
    sb.append("M free");
    return sb.toString();
  }

  private void initComponents() {
    // JFormDesigner - Component initialization - DO NOT MODIFY //GEN-BEGIN:initComponents
    DefaultComponentFactory.getInstance();
    JPanel dialogPane = new JPanel();
    JPanel contentPanel = new JPanel();
    JLabel label1 = new JLabel();
    JLabel label2 = new JLabel();
    // Fixed preferred size for the title label.
    label2.setPreferredSize(new Dimension(330, 50));
    JEditorPane editorPane1 = new JEditorPane();
    closeButton = new JButton();
    CellConstraints cc = new CellConstraints();

    // ======== dialog ========
    dialog.setTitle("About " + programName);
    dialog.setResizable(false);
    Container contentPane = dialog.getContentPane();
    contentPane.setLayout(new BorderLayout());

    // ======== dialogPane ========
    dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
    dialogPane.setLayout(new BorderLayout());

    // ======== contentPanel ========
    contentPanel.setLayout(new FormLayout(
        "default, default, fill:pref:grow",
        "fill:default, 3dlu, pref, 3dlu, center:default:grow, 3dlu, pref, 3dlu, pref"));

    // ---- label1 ----
    label1.setIcon(getIcon());
    // The right padding keeps the icon apart from the title in column 3.
    label1.setBorder(new EmptyBorder(0, 0, 0, 12));
    contentPanel.add(label1, cc.xy(1, 1));

    // ---- label2 ----
    label2.setText(programName + " " + VersionInfo.getDisplayVersion());
    // The title takes the default label font, bold at 18 points.
    label2.setFont(label1.getFont().deriveFont(Font.BOLD, 18.0f));
    contentPanel.add(label2, cc.xy(3, 1));

    JEditorPane pane = createEditorPane();
    pane.setFont(label1.getFont());
    // The details table sits under the title in the text column.
    contentPanel.add(pane, cc.xy(3, 3));
    
    // The first four characters of the build date become the end year, so the build date must be
    // at least four characters long.
    String copyright = String.format("Copyright \u00a9 1998-%s Example Software Ltd.", VersionInfo.getBuildDate().substring(0, 4));
    
    // ---- editorPane1 ----
    editorPane1.setEditorKit(new HTMLEditorKit());
    editorPane1.setOpaque(false);
    // JEditorPane fires hyperlink events only when it is not editable, so this is needed for the
    // link to open.
    editorPane1.setEditable(false);
    editorPane1
        .setText("<html><body style=\"font-family: sans-serif\"><div style=\"margin-bottom: 8\"><b>"
            + copyright
            + "</b></div><div><b><a href=\"http://www.vendor.example\">http://www.vendor.example</a></b></div></body></html>");
    editorPane1.setBackground(SystemColor.window);
    // Clicks on the link open the default browser through addHyperlinkListener.
    addHyperlinkListener(editorPane1);
    contentPanel.add(editorPane1, cc.xy(3, 9));

    dialogPane.add(contentPanel, BorderLayout.CENTER);
    dialogPane.add(createButtonBar(), BorderLayout.SOUTH);

    contentPane.add(dialogPane, BorderLayout.CENTER);
    // Packing first gives the dialog its size, which setLocationRelativeTo needs to center it on
    // the parent.
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    // JFormDesigner - End of component initialization //GEN-END:initComponents
  }

  private static void addHyperlinkListener(JEditorPane editorPane) {
    editorPane.addHyperlinkListener(new HyperlinkListener() {

      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only clicks matter; hover enter and exit events are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          try {
            // Failures to open the link are printed to standard error and the dialog stays open.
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

  private JPanel createButtonBar() {
    //JFormDesigner - Component initialization - DO NOT MODIFY //GEN-BEGIN:initComponents_createButtonBar
    JPanel buttonBar = new JPanel();
    
    // ======== buttonBar ========
    buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
    // Column 0 takes all extra width (weight 1.0), pushing the button to the right; column 1 is at
    // least 80 pixels wide.
    buttonBar.setLayout(new GridBagLayout());
    ((GridBagLayout)buttonBar.getLayout()).columnWidths = new int[] {0, 80};
    ((GridBagLayout)buttonBar.getLayout()).columnWeights = new double[] {1.0, 0.0};
    
    // ---- closeButton ----
    closeButton.setText("Close");
    closeButton.setFocusCycleRoot(true);
    closeButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Hides the window and then releases its resources, the same effect as closing it
            // under DISPOSE_ON_CLOSE.
            dialog.setVisible(false);
            dialog.dispose();
        }
    });
    buttonBar.add(closeButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    return buttonBar;
  }

  private JEditorPane createEditorPane() {
    JEditorPane pane = new JEditorPane();
    pane.setEditorKit(new HTMLEditorKit());

    String javaInfo = BasicEnvironment.getJavaInfo();
    String charset = Charset.defaultCharset().displayName();
    String os = BasicEnvironment.getOperatingSystemInfo();
    String browser;
    
    try {
      // Reading a property can throw SecurityException under a security manager, which leaves the
      // browser value empty; a missing property shows "-".
      browser = System.getProperty("browser");
      browser = browser == null ? "-" : browser + " "
          + System.getProperty("browser.version");
    } catch (SecurityException sex) {
      browser = "";
    }

    // Applet takes precedence over Web Start; anything else is labeled an application.
    String env = BasicEnvironment.isApplet() ? "Trusted Applet"
        : BasicEnvironment.isWebstart() ? "Java Web Start" : "Application";
        
    if (Environment.isAdmin()) {
      env += " (with administrator rights)";
    }

    StringBuilder builder = new StringBuilder();
    builder.append("<html><body style=\"font-family: sans-serif; margin: -6\">");
    builder.append("<table cellpadding=\"4\" cellspacing=\"0\">");

    //version
    insertData(builder, dataRows[0], version);

    //internal build id
    insertData(builder, dataRows[7], VersionInfo.getInternalVersionId());

    //build date
    insertData(builder, dataRows[1], VersionInfo.getBuildDate());
    
    //operating system
    insertData(builder, dataRows[2], os);

    //charset
    insertData(builder, dataRows[8], charset);

    //java info
    insertData(builder, dataRows[3], javaInfo);

    //memory in MB
    insertData(builder, dataRows[4], getMemoryInformation());

    //environment
    insertData(builder, dataRows[5], env);

    //browser
    insertData(builder, dataRows[6], browser);

    //graphic data
    if (graphicData != null) {
      // Graphics rows come after all fixed rows and before the extra rows from the system
      // property.
      insertGraphicData(builder);
    }

    //additional rows from system property
    String additionalData = System.getProperty("AboutDialogData");
    if (additionalData != null) {
      // The property holds alternating names and values separated by tabs.
      insertAdditionalData(builder, additionalData);
    }

    builder.append("</table></body></html>");

    pane.setText(builder.toString());
    pane.setEditable(false);
    pane.setOpaque(false);
    return pane;
  }

  private void insertGraphicData(StringBuilder builder) {
    String[] rows = graphicData.split("\n");
    for (String row : rows) {
      String[] s = row.split(" = ");

      // Only lines that split into exactly two parts become rows; "Renderer = X" gives one row,
      // while "a = b = c" or a line without " = " is skipped.
      if (s.length == 2) {
        insertData(builder, s[0], s[1]);
      }
    }
  }

  private void insertAdditionalData(StringBuilder builder, String data) {
    String[] dataElements = data.split("\t");
    // Elements are read in pairs, so a trailing name without a value is dropped; "A\t1\tB" gives
    // only the row A with value 1.
    for (int i = 0; i + 1 < dataElements.length; i += 2) {
      insertData(builder, dataElements[i], dataElements[i + 1]);
    }
  }

  private void insertData(StringBuilder builder, String name, String value) {
    // Name and value go into the HTML as they are, so markup inside them is rendered by the pane,
    // and a null value appears as the text "null".
    builder.append("<tr><td><b>").append(name).append("</b></td><td>")
        .append(value).append("</td></tr>");
  }
}
