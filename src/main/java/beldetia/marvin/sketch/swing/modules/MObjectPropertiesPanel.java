/*
 * Builds a Swing properties panel for a selection of sketch objects and later applies the user's
 * edits back to them. The constructor adds only the sub-panels the selection needs: text, lines
 * with an optional rectangle-transform panel beside them, and background. Each sub-panel seeds its
 * controls with the value common to the relevant objects, or leaves it blank when they differ.
 * Buttons, combos and text fields report to actionPerformed and focusLost, which validate input,
 * keep pending values in fields, flip per-property set flags and star the changed label. The
 * objects are not touched until performChanges walks them and sends the flagged properties through
 * the editor with history switched off.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.FontAttrPanel;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.bounds.BoundCalculator;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.TextBoxEditor;
import beldetia.marvin.sketch.modules.MObjectDoubleProp;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.textbox.edit.provider.AttributesProvider;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Acts as its own ActionListener and FocusListener, so every control it creates routes through
 * actionPerformed or focusLost, told apart by action command or event source.
 */
public class MObjectPropertiesPanel
    extends JPanel
    implements ActionListener, FocusListener {
    /**
     * @internal String for the title of the main dialog panel.
     */
    public static final String TITLE;
    /**
     * Used both as the arc-angle action command and as that text field's name; setAsPtText and
     * getFromPtText compare field names with it so this one field shows plain degrees while the
     * others are converted to and from point sizes.
     */
    private static final String LINE_ARC_ANGLE_COMMAND = "lineArcAngle";
    private static final ResourceBundle RESOURCES;
    /**
     * Indexed directly by the selected item of an arrow type combo in performChanges, so a combo
     * with more items than entries would throw.
     */
    private static final int[] ARROW_FLAGS;

    static {
        ResourceBundle rc;
        rc = null;
        try {
            // A missing bundle only prints a message here; the null check below then throws, so
            // the class fails to initialize rather than running without labels.
            rc = MolPanel.getResourceBundle(MObjectPropertiesPanel.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("MObjectPropertiesPanel.properties not found");
        }
        RESOURCES = rc;
        if (RESOURCES == null) {
            throw new NullPointerException("Resources can not be null at this point.");
        }
        TITLE = RESOURCES.getString("title");
        ARROW_FLAGS = new int[] { 0, 0, 2, 4 };
    }

    /**
     * Applies font family, style, size and foreground colour to text boxes in performChanges.
     */
    private final TextBoxEditor textBoxEditor = new TextBoxEditor();
    /**
     * Supplies the selection's common font values that seed the text panel.
     */
    private final AttributesProvider attributesProvider = new AttributesProvider();

    private SketchPanel sketchPanel;
    private JDialog parentDialog;
    private MObject[] mObjects;
    /**
     * Set when a typed value is rejected; cleared at the end of actionPerformed and at the start
     * of focusLost, and read through hasBadValue.
     */
    private boolean badvalue;

    // background
    private JLabel bgColorLabel;
    private JButton bgColorButton;
    private Color bgColorVal;
    /**
     * True once the user picks or resets a background colour; performChanges writes bgColorVal
     * only when this is set, so an untouched mixed colour stays as it is on each object.
     */
    private boolean bgColorSet;

    // lines/arrows
    private JLabel lineColorLabel;
    private JButton lineColorButton;
    private Color lineColorVal;
    private boolean lineColorSet;
    /**
     * Parallel to lineDoublePropLabels and lineDoublePropTFs: entry i of each belongs to the same
     * property, appended together by addLineDoubleProp in the order thickness, then arc angle.
     */
    private MObjectDoubleProp[] lineDoubleProps = new MObjectDoubleProp[0];
    private JLabel[] lineDoublePropLabels = new JLabel[0];
    private JTextField[] lineDoublePropTFs = new JTextField[0]; /* assume lineDoubleProps.length */

    // rectangle T
    private JLabel rectTOptionLabel;
    private JComboBox rectTOptionCombo;
    /**
     * Set on the combo's first action event; performChanges leaves the rectangle option untouched
     * unless this is true.
     */
    private boolean rectTOptionSet;
    private JLabel rectTCenterLabel;
    private JComboBox rectTCenterCombo;
    private boolean rectTCenterSet;

    /**
     * Two-element arrow arrays; performChanges saves index 1 as the head and index 0 as the tail
     * in the user settings, and skips entries whose combo is null.
     */
    private JComboBox[] arrowCombo = new JComboBox[2];
    private JComboBox[] arrowDirCombo = new JComboBox[2];
    private JLabel[] arrowLabels = new JLabel[2];
    private JTextField[] arrowLengthTF = new JTextField[2];
    private JTextField[] arrowWidthTF = new JTextField[2];
    /**
     * Pending sizes in the units returned by getFromPtText; stays null until setArrow accepts a
     * positive value.
     */
    private Double[] arrowLengthVals = new Double[2];
    private boolean[] arrowSet = new boolean[2];
    private Double[] arrowWidthVals = new Double[2];

    // text
    private FontAttrPanel textFontPanel;

    /**
     * @param skpan    The sketchpanel this belongs to.
     * @param mobjs     The array of objects being edited.
     * @param pdialog    A dialog that's used for displaying messages.
     */
    public MObjectPropertiesPanel(SketchPanel skpan,
                                  MObject[] mobjs,
                                  JDialog pdialog) {
        sketchPanel = skpan;
        mObjects = mobjs;
        parentDialog = pdialog;

        // determine frame to display messages in
        Component parent = (Component)sketchPanel;
        // Walks up the component tree to the nearest enclosing Window, ending at null when there
        // is none.
        while (parent != null) {
            if (parent instanceof Window) {
                break;
            } else {
                parent = parent.getParent();
            }
        }

        // generate the panel
        Container contentPane = this;
        // Sub-panels are stacked by gridy; the text panel spans both columns, while the lines
        // panel takes one column so the rectangle panel can sit beside it in column 1.
        GridBagLayout gbl = new GridBagLayout();
        contentPane.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;
        gbc.gridwidth = 2;
        gbc.anchor = gbc.NORTHWEST;
        if (hasText(mObjects)) {
            gbl.setConstraints(contentPane.add(createTextPanel()), gbc);
            gbc.gridy++;
        }
        if (hasLine(mObjects)) {
            gbc.gridwidth = 1;
            gbl.setConstraints(contentPane.add(createLinesPanel()), gbc);
            if (hasRectangle(mObjects)) {
                // After placing the rectangle panel, gridx and gridwidth go back to the full-width
                // setting for the following row.
                gbc.gridx++;
                gbl.setConstraints(contentPane.add(createRectangleTransformPanel()), gbc);
                gbc.gridx = 0;
                gbc.gridwidth = 2;
            }
            gbc.gridy++;
        }
        if (hasBackground(mObjects)) {
            gbl.setConstraints(contentPane.add(createBackgroundPanel()), gbc);
            gbc.gridy++;
        }
    }

    // returns `true' if there's at least one text box in the given vector
    private static boolean hasText(MObject[] objs) {
        for (int i = 0; i < objs.length; i++) {
            if (objs[i] instanceof MTextBox) {
                return true;
            }
        }
        return false;
    }

    // returns `true' if there's at least one line/arc in the given vector
    private static boolean hasLine(MObject[] objs) {
        for (int i = 0; i < objs.length; i++) {
            if (objs[i] instanceof MPolyline) {
                return true;
            }
        }
        return false;
    }

    // returns `true' if there's at least one rectangle in the given vector
    private static boolean hasRectangle(MObject[] objs) {
        for (int i = 0; i < objs.length; i++) {
            if (objs[i] instanceof MRectangle) {
                return true;
            }
        }
        return false;
    }

    // return true if there's at least one arc in the given vector
    private static boolean hasArc(MObject[] objs) {
        // A polyline counts as an arc only with exactly two points, so a three-point line does not
        // bring up the arc-angle row.
        for (int i = 0; i < objs.length; i++) {
            if (objs[i] instanceof MPolyline &&
                ((MPolyline)objs[i]).getPointCount() == 2) {
                return true;
            }
        }
        return false;
    }

    // returns `true' if there's at least one background object that can have
    // its background property edited
    private static boolean hasBackground(MObject[] objs) {
        // An empty array gives false, so no background panel is built.
        for (int i = 0; i < objs.length; i++) {
            if (objs[i].hasBackground()) {
                return true;
            }
        }
        return false;
    }

    // returns the common background color for the given object vector.
    // returns null if the background property doesn't have a common value
    private static Color getBackground(MObject[] objs) {
        // found tells a first match apart from a null colour, so a null first colour still counts
        // and a later non-null one makes the result null; for example red, red gives red, while
        // red, blue returns null at the second object. Null therefore means values differ, no
        // object has a background, or all backgrounds are null.
        Color c = null;
        boolean found = false;
        for (int i = 0; i < objs.length; i++) {
            if (objs[i].hasBackground()) {
                Color c1 = objs[i].getBackground();
                if (found) {
                    if (!areEqualObjects(c1, c)) {
                        return null;
                    }
                } else {
                    found = true;
                }
                c = c1;
            }
        }
        return c;
    }

    // returns the common vertical alignment attribute of the given vector of
    // mobjects -- returns -1 if it doesn't have one
    private static int getVerticalAlignment(MObject[] objs) {
        // Same first-match scheme with -1 as the mixed marker; for example alignments 1, 1 give 1
        // and 1, 2 give -1. With no text boxes the result is also -1.
        int a = -1;
        boolean found = false;
        for (int i = 0; i < objs.length; i++) {
            if (objs[i] instanceof MTextBox) {
                int a1 = ((MTextBox)objs[i]).getVerticalAlignment();
                if (found) {
                    if (a != a1) {
                        return -1;
                    }
                } else {
                    found = true;
                }
                a = a1;
            }
        }
        return a;
    }

    // returns the common horizontal alignment attribute of the given vector of
    // mobjects -- returns -1 if it doesn't have one
    private static int getHorizontalAlignment(MObject[] objs) {
        // Same scheme as getVerticalAlignment, reading the horizontal alignment of each text box.
        int a = -1;
        boolean found = false;
        for (int i = 0; i < objs.length; i++) {
            if (objs[i] instanceof MTextBox) {
                int a1 = ((MTextBox)objs[i]).getHorizontalAlignment();
                if (found) {
                    if (a != a1) {
                        return -1;
                    }
                } else {
                    found = true;
                }
                a = a1;
            }
        }
        return a;
    }

    // returns the common line color for the given object vector.
    // returns null if the line color property doesn't have a common value
    private static Color getLineColor(MObject[] objs) {
        // Only objects that report a line colour take part; the result is null when they differ,
        // when none has one, or when the common colour is null.
        Color c = null;
        boolean found = false;
        for (int i = 0; i < objs.length; i++) {
            if (objs[i].hasLineColor()) {
                Color c1 = objs[i].getLineColor();
                if (found) {
                    if (!areEqualObjects(c1, c)) {
                        return null;
                    }
                } else {
                    found = true;
                }
                c = c1;
            }
        }
        return c;
    }

    // returns the common value of the double property or null if doesn't have
    // a common value
    private static Double getLineDoubleProp(MObject[] objs, String s) {
        // Reads the named attribute as text from each polyline and parses it, so a polyline
        // without it yields null; one polyline at 0.5 and one without the attribute make the
        // result null. Text that is not a number makes Double.valueOf throw NumberFormatException
        // out of this method.
        Double d = null;
        boolean found = false;
        for (int i = 0; i < objs.length; i++) {
            if (objs[i] instanceof MPolyline) {
                String v = objs[i].getAttribute(s);
                Double d1 = v != null ? Double.valueOf(v) : null;
                if (found) {
                    if (!areEqualObjects(d1, d)) {
                        return null;
                    }
                } else {
                    found = true;
                }
                d = d1;
            }
        }
        return d;
    }

    // returns the common TOption property of the rectangles, or -1 if it differs
    private static int getTOption(MObject[] objs) {
        // The result feeds setSelectedIndex directly, where -1 leaves the combo with no selection.
        int k = -1;
        boolean found = false;
        for (int i = 0; i < objs.length; i++) {
            if (objs[i] instanceof MRectangle) {
                int k1 = ((MRectangle)objs[i]).getTOption();
                if (found) {
                    if (k != k1) {
                        return -1;
                    }
                } else {
                    found = true;
                }
                k = k1;
            }
        }
        return k;
    }

    // returns the common TCenter property of the rectangles, or -1 if it differs
    private static int getRectangleTCenter(MObject[] objs) {
        // Same scheme over the rectangles' TCenter values; -1 also comes back when no rectangle is
        // present.
        int k = -1;
        boolean found = false;
        for (int i = 0; i < objs.length; i++) {
            if (objs[i] instanceof MRectangle) {
                int k1 = ((MRectangle)objs[i]).getTCenter();
                if (found) {
                    if (k != k1) {
                        return -1;
                    }
                } else {
                    found = true;
                }
                k = k1;
            }
        }
        return k;
    }

    // returns `true' if both arguments are null or both are equal
    private static boolean areEqualObjects(Object o1, Object o2) {
        // Null-safe equality: null and null give true, null and a colour give false, two equal
        // colours give true.
        return o1 == null && o2 == null ||
            o1 != null && o2 != null && o1.equals(o2);
    }

    /**
     * @internal Returns `true' if the last entered value was rejected as bad.
     */
    public boolean hasBadValue() {
        return badvalue;
    }

    // create the panel for background object. only called when there's at
    // least one background object in the current selection
    private JPanel createBackgroundPanel() {
        ResourceBundle rc = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(rc.getString("backgroundLabel"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;

        // create color button
        bgColorLabel = new JLabel(rc.getString("colorLabel"));
        gbl.setConstraints(panel.add(bgColorLabel), gbc);
        gbc.gridx++;
        // The button starts with the common colour, which is null when the selection disagrees.
        bgColorVal = getBackground(mObjects);
        bgColorButton = FontAttrPanel.createColorChooser(this, "bgColor",
                                                         bgColorVal);
        // Building the panel clears the flag, so only later user actions count as changes.
        bgColorSet = false;
        gbl.setConstraints(panel.add(bgColorButton), gbc);
        gbc.gridx++;

        // create "reset color" button
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        // Its command resetBgColor makes actionPerformed store a null background.
        JButton b = FontAttrPanel.createResetColorButton(this, "resetBgColor");
        gbl.setConstraints(panel.add(b), gbc);

        return panel;
    }

    /**
     * @internal Creates the "Lines/Arrows" border with its children.
     */
    private JPanel createLinesPanel() {
        ResourceBundle rc = RESOURCES;
        String key;
        // A single rectangle gets the outline title, any other single object the line title, and
        // any larger selection the combined title.
        if (mObjects.length == 1) {
            key =  (mObjects[0] instanceof MRectangle) ? "lineOutlineLabel" : "lineLabel";
        } else {
            key = "lineLinesAndOutlinesLabel";
        }
        JPanel panel = SwingUtil.createSubPanel(rc.getString(key));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;

        // create color button
        lineColorLabel = new JLabel(rc.getString("colorLabel"));
        gbl.setConstraints(panel.add(lineColorLabel), gbc);
        gbc.gridx++;
        lineColorVal = getLineColor(mObjects);
        lineColorButton = FontAttrPanel.createColorChooser(this, "lineColor",
                                                           lineColorVal);
        lineColorSet = false;
        gbl.setConstraints(panel.add(lineColorButton), gbc);
        gbc.gridx++;
        // Fills column 2 so this row's reset button lines up with the reset buttons below, whose
        // rows put a unit or dummy label in that column.
        gbl.setConstraints(panel.add(new JLabel()), gbc); /* dummy label */
        gbc.gridx++;

        // create "reset color" button
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        JButton b = FontAttrPanel.createResetColorButton(this, "resetLineColor");
        gbl.setConstraints(panel.add(b), gbc);
        gbc.gridy++;

        // create line thickness components
        gbc.gridx = 0;
        gbc.insets.top = 5;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        // Registers property index 0; the command lineThickness must pair with the reset command
        // resetLineThickness, because actionPerformed derives reset commands by capitalising the
        // first letter and prefixing reset.
        addLineDoubleProp(gbl, gbc, panel, JLabel.LEFT,
                          "lineThickness", "lineThicknessLabel",
                          0, "thickness",
                          mObjects, 0.0625, 0.0, 2);
        gbc.fill = gbc.NONE;
        gbl.setConstraints(panel.add(new JLabel()), gbc); /* dummy label */
        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbl.setConstraints(panel.add(createResetButton("resetLineThickness",
                                                       "valueResetToolTip")), gbc);

        // create arc component
        if (hasArc(mObjects)) {
            gbc.gridy++;
            gbc.gridx = 0;
            gbc.insets.top = 5;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            addLineDoubleProp(gbl, gbc, panel, JLabel.LEFT,
                              LINE_ARC_ANGLE_COMMAND, "lineArcAngleLabel",
                              1, "arcAngle",
                              mObjects, 0.0, 0.0, 0);
            gbc.fill = gbc.NONE;
            gbl.setConstraints(panel.add(new JLabel("degrees", JLabel.LEFT)), gbc);
            gbc.gridx++;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbl.setConstraints(panel.add(createResetButton("resetLineArcAngle",
                                                           "valueResetToolTip")), gbc);
        }

        return panel;
    }

    /**
     * @internal Creates the "Rectangle Transformation" border with its children.
     */
    private JPanel createRectangleTransformPanel() {
        ResourceBundle rc = RESOURCES;
        String key = "rectTransformLabel";
        JPanel panel = SwingUtil.createSubPanel(rc.getString(key));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;

        // create rect T options
        rectTOptionLabel = new JLabel(rc.getString("rectTOptionLabel"));
        gbl.setConstraints(panel.add(rectTOptionLabel), gbc);
        // Combo indices are the values written in performChanges and read back by getTOption, so
        // the resource list order must follow those option values.
        String[] labels = MStringTokenizer.getStringArrayRC("rectTOptionList", rc);
        rectTOptionCombo = new JComboBox(labels);
        rectTOptionCombo.setSelectedIndex(getTOption(mObjects));
        rectTOptionCombo.setActionCommand("rectTOptions");
        // The listener is added after the initial selection, so seeding the combo fires no action
        // and does not mark the property as set.
        rectTOptionCombo.addActionListener(this);
        gbc.gridx++;
        gbc.fill = gbc.HORIZONTAL;
        gbl.setConstraints(panel.add(rectTOptionCombo), gbc);
        rectTOptionSet = false;

        // create rect T center
        rectTCenterLabel = new JLabel(rc.getString("rectTCenterLabel"));
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.insets.top = 5;
        gbc.fill = gbc.NONE;
        gbl.setConstraints(panel.add(rectTCenterLabel), gbc);
        labels = MStringTokenizer.getStringArrayRC("rectTCenterList", rc);
        rectTCenterCombo = new JComboBox(labels);
        int k = getRectangleTCenter(mObjects);
        // When rectangles differ the combo keeps its default item, but rectTCenterSet stays false,
        // so nothing is written unless the user picks.
        if (k >= 0) {
            rectTCenterCombo.setSelectedIndex(k);
        }
        rectTCenterCombo.setActionCommand("rectTCenter");
        rectTCenterCombo.addActionListener(this);
        gbc.gridx++;
        gbc.fill = gbc.HORIZONTAL;
        gbl.setConstraints(panel.add(rectTCenterCombo), gbc);
        rectTCenterSet = false;

        return panel;
    }

    /**
     * @internal Creates the "Text" border with its children.
     */
    private JPanel createTextPanel() {
        ResourceBundle rc = RESOURCES;
        JTextArea msg = null;

        // The font panel is seeded with the selection's common values and tracks its own changed
        // flags, which performChanges reads.
        textFontPanel = new FontAttrPanel(rc.getString("textLabel"), 10,
                attributesProvider.getBaseFontFamilyForTextBoxes(mObjects),
                attributesProvider.getBaseFontStyle(mObjects),
                attributesProvider.getFontSize(mObjects),
                attributesProvider.getColor(mObjects),
                getHorizontalAlignment(mObjects),
                getVerticalAlignment(mObjects),
                msg, sketchPanel.getUserSettings());
        textFontPanel.setFontFamilyLabel(rc.getString("baseFontLabel"));
        textFontPanel.setSizeLabel(rc.getString("fontSizeLabel"));
        textFontPanel.setSizeToolTip(rc.getString("fontSizeToolTip"));
        return textFontPanel;
    }

    /**
     * Reset buttons report to actionPerformed with the given command, which it matches against
     * reset plus the capitalised property command.
     */
    private JButton createResetButton(String cmd, String tip) {
        ResourceBundle rc = RESOURCES;
        JButton b = new JButton(rc.getString("reset"));
        b.setActionCommand(cmd);
        b.setToolTipText(rc.getString(tip));
        b.addActionListener(this);
        return b;
    }

    // action for the buttons, combos and the text fields (by hitting return)
    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        if (cmd.equals("bgColor")) {
            // A null result from the chooser leaves both the value and the set flag untouched.
            Color c = sketchPanel.showColorChooserDialog(bgColorVal);
            if (c != null) {
                setBgColorProp(c);
            }
        } else if (cmd.equals("resetBgColor")) {
            setBgColorProp(null);
        } else if (cmd.equals("lineColor")) {
            Color c = sketchPanel.showColorChooserDialog(lineColorVal);
            if (c != null) {
                setLineColorProp(c);
            }
        }
        else if (cmd.equals("rectTOptions")) {
            // Only the first event stars the label; the current selection is read from the combo
            // in performChanges.
            if (!rectTOptionSet) {
                rectTOptionSet = true;
                setProp(rectTOptionLabel);
            }
        } else if (cmd.equals("rectTCenter")) {
            if (!rectTCenterSet) {
                rectTCenterSet = true;
                setProp(rectTCenterLabel);
            }
        } else {
            // Any other command is either a double property's own command, sent by Enter in its
            // field, or that property's reset command.
            for (int i = 0; i < lineDoubleProps.length; i++) {
                MObjectDoubleProp p = lineDoubleProps[i];
                JTextField tf = lineDoublePropTFs[i];
                String cmdi = p.getActionCommand();
                // For example cmdi lineArcAngle gives resetLineArcAngle, matching the button made
                // by createResetButton.
                String resetcmd =
                    "reset" +
                    StringUtil.toUpperCase(cmdi.substring(0, 1)) +
                    cmdi.substring(1);
                if (cmdi.equals(cmd)) {
                    setDoubleProp(i);
                    break;
                } else if (resetcmd.equals(cmd)) {
                    // Restores the property's default, shows the value or default in the field,
                    // and stars the label when isSet then reports false.
                    p.setDefault();
                    Double v = p.getValue();
                    setAsPtText(tf, v != null ? v.doubleValue() : p.getDefaultValue());
                    JLabel l = lineDoublePropLabels[i];
                    if (!p.isSet()) {
                        setProp(l);
                    }
                    break;
                }
            }
        }
        badvalue = false;
    }

    // set a double value property from the corresponding text field
    private void setDoubleProp(int i) {
        // Converts the field text to the stored unit and hands it over as a string;
        // NumberFormatException is an IllegalArgumentException, so unparseable text and values the
        // property rejects both end in the catch.
        MObjectDoubleProp p = lineDoubleProps[i];
        JTextField tf = lineDoublePropTFs[i];
        try {
            p.setValue(Double.toString(getFromPtText(tf)));
        } catch (IllegalArgumentException ex) {
            badvalue = true;
            JOptionPane.showMessageDialog(parentDialog, ex.getMessage(),
                                          "Invalid value",
                                          JOptionPane.ERROR_MESSAGE);
            // The field rolls back to the last accepted value, or to the default when there is
            // none, and the label is not starred.
            Double v = p.getValue();
            setAsPtText(tf, v != null ? v.doubleValue() : p.getDefaultValue());
            return;
        }
        // The label is starred only when the property reports a set value after the update.
        if (p.isSet()) {
            JLabel l = lineDoublePropLabels[i];
            setProp(l);
        }
    }

    /**
     * @internal Applies the changed properties to the edited objects.
     */
    void performChanges() {
        UserSettings settings = sketchPanel.getUserSettings();
        MolEditor medit = sketchPanel.getEditor();
        // History is switched off for the whole batch, and the finally block turns it back on even
        // if an edit throws.
        medit.setHistorizeEnabled(false);

        try {
            // Each object receives only the edits matching it: colours by capability, arrows for
            // polylines, transforms for rectangles and fonts for text boxes.
            for (int i = 0; i < mObjects.length; i++) {
                MObject o = mObjects[i];
                if (bgColorSet && o.hasBackground()) {
                    medit.edit(2, o, bgColorVal);
                }
                if (lineColorSet && o.hasLineColor()) {
                    medit.edit(1, o, lineColorVal);
                }
                for (int j = 0; j < lineDoubleProps.length; j++) {
                    MObjectDoubleProp p = lineDoubleProps[j];
                    if (p.isSet()) {
                        Double v = p.getValue();
                        // A set property whose value is null writes its default-to-set value
                        // instead.
                        medit.edit(p.getMolEditorCommand(),
                                   o,
                                   v != null ? v.doubleValue() : p.getDefaultValueToSet());
                    }
                }

                // write attributes as arrows to the objects
                if (o instanceof MPolyline) {
                    // Commands are offset by j: j equal to 0 uses 2, 4 and 6, and j equal to 1
                    // uses 3, 5 and 7.
                    final int cmdarrf = 2;
                    final int cmdarrl = 4;
                    final int cmdarrw = 6;
                    for (int j = 0; j < 2; j++) {
                        if (arrowCombo[j] != null) {
                            double l = 0.0;
                            double w = 0.0;
                            int k = arrowCombo[j].getSelectedIndex();
                            // Type index 0 keeps length and width at 0; any other index reads the
                            // stored values, which must then be non-null.
                            int f = ARROW_FLAGS[k];
                            if (k != 0) {
                                l = arrowLengthVals[j].doubleValue();
                                w = arrowWidthVals[j].doubleValue();
                            }
                            // Direction index 1 adds bit 1 to the flag; for example a flag of 2
                            // becomes 2 | 1 = 3.
                            if (arrowDirCombo[j].getSelectedIndex() == 1) {
                                f |= 1;
                            }
                            // Flag, length and width are written together, and only once that
                            // arrow was marked changed.
                            if (arrowSet[j]) {
                                medit.edit(cmdarrf + j,
                                           o, f);
                                medit.edit(cmdarrl + j,
                                           o, l);
                                medit.edit(cmdarrw + j,
                                           o, w);
                            }
                        }
                    }
                    // Every stored arrow size becomes the new default in the user settings,
                    // whether or not this arrow was marked changed; this repeats for each polyline
                    // with the same values.
                    if (arrowLengthVals[1] != null) {
                        settings.setSketchArrowHeadLength(
                            arrowLengthVals[1].doubleValue());
                    }
                    if (arrowWidthVals[1] != null) {
                        settings.setSketchArrowHeadWidth(
                            arrowWidthVals[1].doubleValue());
                    }
                    if (arrowLengthVals[0] != null) {
                        settings.setSketchArrowTailLength(
                            arrowLengthVals[0].doubleValue());
                    }
                    if (arrowWidthVals[0] != null) {
                        settings.setSketchArrowTailWidth(
                            arrowWidthVals[0].doubleValue());
                    }
                }

                if (o instanceof MRectangle) {
                    // The selected combo index is written as the option value.
                    if (rectTOptionSet) {
                        medit.edit(6,
                                   o, rectTOptionCombo.getSelectedIndex());
                    }
                    if (rectTCenterSet) {
                        medit.edit(7,
                                   o, rectTCenterCombo.getSelectedIndex());
                    }
                }

                // edit textbox
                if (o instanceof MTextBox){
                    final MTextBox textBox = (MTextBox) o;

                    if (o instanceof MNameTextBox) {
                        // auto height necessary in order to display text boxes in text editor without cropping
                        ((MNameTextBox) o).setAutoHeight(true);
                    }
                    if (textFontPanel.isFontFamilyChanged()) {
                        textBoxEditor.setTextBoxFontFamily(textBox, textFontPanel.getSelectedFontFamily());
                    }
                    if (textFontPanel.isFontStyleChanged()) {
                        textBoxEditor.setTextBoxFontStyle(textBox, textFontPanel.getSelectedStyle());
                    }
                    if (textFontPanel.isFontSizeChanged()) {
                        textBoxEditor.setTextBoxFontSize(textBox, textFontPanel.getSelectedSize());
                    }
                    if (textFontPanel.isHalignChanged()) {
                        medit.edit(8,
                                o, textFontPanel.getSelectedHalign());
                    }
                    if (textFontPanel.isValignChanged()) {
                        medit.edit(9,
                                o, textFontPanel.getSelectedValign());
                    }
                    if (textFontPanel.isColorChanged()) {
                        textBoxEditor.setTextBoxForegroundColor(textBox, textFontPanel.getSelectedColor());
                    }
                    // After font and alignment changes the text is re-wrapped and the box corners
                    // recomputed with the painter's current transform and common data.
                    CTransform3D transform = medit.getPainter().getTransformations().getTransformMatrix();
                    MolPainterCommon common = medit.getPainter().getCommon();
                    BoundCalculator.wrapTextAndCalculateTextBoxCorners(textBox, transform, common);
                }

                // The text colour also goes to any object with a colour property, not just text
                // boxes; the null check covers selections without text, where no font panel
                // exists.
                if (textFontPanel != null && textFontPanel.isColorChanged() && o.hasColor()) {
                    medit.edit(0, o, textFontPanel.getSelectedColor());
                }
            }
        } finally {
            medit.setHistorizeEnabled(true);
        }
    }

    public void focusGained(FocusEvent ev) {}
    public void focusLost(FocusEvent ev) {
        Object src = ev.getSource();
        // Leaving a field validates and commits it as Enter does; the flag is cleared first so it
        // reflects only this field.
        badvalue = false;
        for (int i = 0; i < lineDoublePropTFs.length; i++) {
            if (lineDoublePropTFs[i] == src) {
                setDoubleProp(i);
            }
        }
        if (src instanceof JTextField) {
            // Arrow fields are matched by identity against both slots, and length and width each
            // update their own value array.
            for (int i = 0; i < 2; i++) {
                if (src == arrowLengthTF[i]) {
                    setArrow(i, arrowSet, arrowLabels,
                             arrowLengthVals, arrowLengthTF);
                }
                if (src == arrowWidthTF[i]) {
                    setArrow(i, arrowSet, arrowLabels,
                             arrowWidthVals, arrowWidthTF);
                }
            }
        }
    }

    private void setBgColorProp(Color c) {
        // Ignored when the background panel was not built; a null colour from the reset button is
        // kept as the pending value, and the button's background then follows its parent.
        if (bgColorButton != null) {
            bgColorVal = c;
            bgColorButton.setBackground(c);
            if (!bgColorSet) {
                bgColorSet = true;
                setProp(bgColorLabel);
            }
        }
    }

    private void setLineColorProp(Color c) {
        // Ignored when the lines panel was not built; the first change stars the colour label.
        if (lineColorButton != null) {
            lineColorVal = c;
            lineColorButton.setBackground(c);
            if (!lineColorSet) {
                lineColorSet = true;
                setProp(lineColorLabel);
            }
        }
    }

    private void setArrowProp(int i, boolean[] set, JLabel[] labels) {
        // Stars the arrow's label only on its first change.
        if (!set[i]) {
            set[i] = true;
            setProp(labels[i]);
        }
    }

    // marks the label of a changed property with a small star
    private void setProp(JLabel l) {
        // The contains check stops a second change from adding another star; the dialog is packed
        // because the label grows, so parentDialog must be non-null.
        if (l != null && !l.getText().contains("<small>*</small>")) {
            String s = l.getText();
            l.setText("<html><small>*</small>" + s + "</html>");
            parentDialog.pack();
        }
    }

    private void setArrow(int i,
                          boolean[] set, JLabel[] labels, Double[] vals, JTextField[] tf) {
        // x starts at -1 so that unparseable text falls into the error branch just like a zero or
        // negative number.
        double x = -1.0;
        try {
            x = getFromPtText(tf[i]);
        } catch (NumberFormatException ignored) {
        }
        if (x > 0.0) {
            // A value counts as changed only with no previous value or a difference of at least
            // 0.0001; a stored 0.5 and a parsed 0.50005 leave the value and flag unchanged, though
            // the field is still reformatted.
            if (vals[i] == null && x != 0.0 ||
                vals[i] != null && Math.abs(vals[i].doubleValue() - x) >= 0.0001) {
                setArrowProp(i, set, labels);
                vals[i] = new Double(x);
            }
            setAsPtText(tf[i], x);
        } else {
            // Rejected input is replaced by the last stored value, or 0 when there is none, and
            // reported in a dialog.
            x = vals[i] != null ? vals[i].doubleValue() : 0.0;
            setAsPtText(tf[i], x);
            badvalue = true;
            JOptionPane.showMessageDialog(parentDialog,
                                          "Positive number expected.",
                                          "Invalid value",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    private void addLineDoubleProp
        (GridBagLayout gbl,
         GridBagConstraints gbc,
         Container container,
         int labelAlign,
         String cmd, String lkey,
         int medcmd, String propname,
         MObject[] objs, double defv, double defv2set, int allowed) {
        // Starts from the selection's common value, or null when polylines differ.
        Double v = getLineDoubleProp(objs, propname);
        ResourceBundle rc = RESOURCES;

        // add a new entry to the list of lineDoubleProps
        MObjectDoubleProp p = new MObjectDoubleProp
            (cmd, medcmd, v, defv, defv2set, allowed, 0.0005);
        // Each call appends one entry to all three parallel arrays at index n, the same index
        // actionPerformed and focusLost later pass to setDoubleProp.
        int n = lineDoubleProps.length;
        MObjectDoubleProp[] newLineDoubleProps = new MObjectDoubleProp[n + 1];
        System.arraycopy(lineDoubleProps, 0, newLineDoubleProps, 0, n);
        newLineDoubleProps[n] = p;
        lineDoubleProps = newLineDoubleProps;

        // add appropriate label
        JLabel label = new JLabel(rc.getString(lkey), labelAlign);
        JLabel[] newLabels = new JLabel[n + 1];
        System.arraycopy(lineDoublePropLabels, 0, newLabels, 0, n);
        newLabels[n] = label;
        lineDoublePropLabels = newLabels;
        gbc.fill = gbc.HORIZONTAL;
        gbc.weightx = 1.0;
        gbl.setConstraints(container.add(label), gbc);
        gbc.gridx++;

        // add the textfield
        JTextField tf = new JTextField(5);
        tf.setActionCommand(cmd);
        // The name equals the command so setAsPtText and getFromPtText can recognise the arc-angle
        // field.
        tf.setName(cmd);
        setAsPtText(tf, v != null ? v.doubleValue() : p.getDefaultValue());
        // Both focus loss and Enter commit the field's value.
        tf.addFocusListener(this);
        tf.addActionListener(this);
        JTextField[] newTF = new JTextField[n + 1];
        System.arraycopy(lineDoublePropTFs, 0, newTF, 0, n);
        newTF[n] = tf;
        lineDoublePropTFs = newTF;
        gbl.setConstraints(container.add(tf), gbc);
        gbc.gridx++;
    }

    private String convertToPt(double value){
        // Stored sizes are turned into a font size by MolPainterCommon and shown with two
        // decimals.
        double ptSize = MolPainterCommon.convertCCUniutSizeToFontSize(value);

        return formatDoubleValue(ptSize);
    }

    private double convertFromPt(String value) {
        // Double.parseDouble throws NumberFormatException on text that is not a number;
        // setDoubleProp and setArrow catch it.
        double parsed = Double.parseDouble(value);
        double finalSize = MolPainterCommon.convertFontSizeToCCUnitSize(parsed);

        return finalSize;
    }

    private void setAsPtText(JTextField jtf, double value){
        // The arc-angle field shows the stored number directly; every other field shows a
        // converted point size.
        if(LINE_ARC_ANGLE_COMMAND.equals(jtf.getName())){
            jtf.setText(formatDoubleValue(value));
        }
        else{
            jtf.setText(convertToPt(value));
        }
    }

    private String formatDoubleValue(double value){
        // Locale.ENGLISH keeps a dot as the decimal separator so the text reads back through
        // Double.parseDouble; for example 45 becomes 45.00 and 0.125 becomes 0.13.
        return String.format(Locale.ENGLISH, "%.2f", value);
    }

    private double getFromPtText(JTextField jtf){
        // Mirror of setAsPtText: the arc angle is parsed as is, every other field is converted
        // back from a point size.
        if(LINE_ARC_ANGLE_COMMAND.equals(jtf.getName())){
            return Double.parseDouble(jtf.getText());
        }
        else{
            return convertFromPt(jtf.getText());
        }
    }
}
