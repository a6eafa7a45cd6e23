package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.components.font.SystemFonts;
import beldetia.marvin.common.swing.modules.FontFamilySizeComponents;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Toolbar component for the text box editor
 *
 */
public class TextBoxEditorToolBar extends JToolBar {

    /**
     * Icon paths given to createImageIcon are resolved against this classpath folder.
     */
    private static final String ICON_BASE = "/com/beldetia/icons/";
    /**
     * Null when the bundle is missing; every later getString call then throws
     * NullPointerException.
     */
    private static final ResourceBundle RESOURCES;

    static {
        ResourceBundle rc = null;
        try {
            // The text box editor's bundle is loaded so its labels are shared with this toolbar.
            rc = MolPanel.getResourceBundle(MTextBoxEditor.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("MTextBoxEditor.properties not found");
        }
        RESOURCES = rc;
    }

    private FontFamilySizeComponents fontFamilySizeComps;
    private ButtonModel italicFontModel, boldFontModel;
    private ButtonModel subscriptModel, superscriptModel;

    /**
     * Constructs a new TextBoxEditorToolBar.
     */
    public TextBoxEditorToolBar() {
        setName("Textbox");
        init();
    }

    private void init() {
        GridBagLayout gbl = new GridBagLayout();
        // 0 is SwingConstants.HORIZONTAL.
        setOrientation(0);
        setLayout(gbl);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        // Five pixels are added after each component; every component goes into row 0, one column
        // to the right of the previous.
        gbc.insets.right = 5;

        // Only the font filter is supplied; the other arguments are left at null and 0.0.
        fontFamilySizeComps = new FontFamilySizeComponents(null, null, null, 0.0, SystemFonts.DEFAULT_FONT_FILTER);
        JComponent[] comps = fontFamilySizeComps.getJComponents();
        for (int i = 0; i < comps.length; i++) {
            // add returns its argument, so the constraints are set on the component that was just
            // added.
            gbl.setConstraints(add(comps[i]), gbc);
            gbc.gridx++;
        }

        AbstractButton b;

        b = createToggleButton("boldFont", "fontBoldMenuLabel", "font/bold16.png");
        add(b);
        // The button model is kept so the editor can read and set the toggle state without holding
        // the button itself.
        boldFontModel = b.getModel();
        gbl.setConstraints(b, gbc);
        gbc.gridx++;

        b = createToggleButton("italicFont", "fontItalicMenuLabel", "font/italic16.png");
        add(b);
        italicFontModel = b.getModel();
        gbl.setConstraints(b, gbc);
        gbc.gridx++;

        b = createButton("chooseColor", "colorChooseMenuLabel", "common/color16.png");
        add(b);
        gbl.setConstraints(b, gbc);
        gbc.gridx++;


        b = createToggleButton("subscript", "subscriptMenuLabel", "font/subscript16.png");
        add(b);
        subscriptModel = b.getModel();
        gbl.setConstraints(b, gbc);
        gbc.gridx++;

        b = createToggleButton("superscript", "superscriptMenuLabel", "font/superscript16.png");
        add(b);
        superscriptModel = b.getModel();
        gbl.setConstraints(b, gbc);
        gbc.gridx++;

        b = createButton("symbol", "symbolMenuLabel", "font/symbol16.png");
        add(b);

        // The glue is added without constraints of its own; only the symbol button then receives
        // the weight below.
        add(Box.createHorizontalGlue());
        // A weight of 1.0 on the last button makes its cell take up the remaining width.
        gbc.weightx = 1.0;
        gbl.setConstraints(b, gbc);
        gbc.gridx++;

    }

    private AbstractButton createButton(String command, String label, String icon) {
        JButton result = new JButton();
        configure(result, command, RESOURCES.getString(label), icon);
        return result;
    }

    private AbstractButton createToggleButton(String command, String label, String icon) {
        JToggleButton result = new JToggleButton();
        configure(result, command, RESOURCES.getString(label), icon);
        return result;
    }

    private void configure(AbstractButton button, String command, String label, String icon) {
        button.setActionCommand(command);
        button.setText("");
        button.setToolTipText(getText(label));
        button.setIcon(createImageIcon(icon));
        button.setFocusable(false);
    }

    private String getText(String label) {
        // Labels written as 'x' followed by text have that three-character prefix dropped; for
        // example "'a'Bold" becomes "Bold". Labels of three characters or fewer are kept
        // unchanged.
        if (label.length() > 3 && label.charAt(2) == '\'' && label.charAt(0) == '\'') {
            return label.substring(3);
        }

        return label;
    }

    private Icon createImageIcon(String path) {
        // getResource returns null for a missing icon file, which causes the ImageIcon constructor
        // to fail.
        return new ImageIcon(getClass().getResource(ICON_BASE + path));
    }

    /**
     * Adds an ActionListener to all buttons of the TextBoxEditorToolBar.
     *
     * @param actionListener the listener to add
     */
    void setActionListener(ActionListener actionListener) {
        fontFamilySizeComps.addActionListener(actionListener);

        // Only direct toolbar children that are buttons get the listener; the font components are
        // handled by the call above.
        Arrays.stream(getComponents()).
                filter(c -> c instanceof AbstractButton).
                map(c -> (AbstractButton) c).
                forEach(b -> b.addActionListener(actionListener));
    }

    /**
     * Specifies whether or not the "bold font" button is selected.
     *
     * @param selected - a boolean value, where true indicates that the button is selected
     */
    void setSelectedBoldFont(boolean selected) {
        boldFontModel.setSelected(selected);
    }

    /**
     * Specifies whether or not the "italic font" button is selected.
     *
     * @param selected - a boolean value, where true indicates that the button is selected
     */
    void setSelectedItalicFont(boolean selected) {
        italicFontModel.setSelected(selected);
    }

    /**
     * Returns true if the "bold font" button is selected, otherwise false.
     */
    boolean isSelectedBoldFont() {
        return boldFontModel.isSelected();
    }

    /**
     * Returns true if the "italic font" button is selected, otherwise false.
     */
    boolean isSelectedItalicFont() {
        return italicFontModel.isSelected();
    }

    /**
     * Sets the currently selected font family.
     *
     * @param family the font family name
     */
    void setFontFamily(String family) {
        fontFamilySizeComps.setSelectedFontFamily(family);
    }

    /**
     * Sets the currently selected font family size.
     *
     * @param size the font size
     */
    void setFontFamilySize(double size) {
        fontFamilySizeComps.setSelectedSize(size);
    }

    /**
     * Returns the currently selected font family name.
     */
    String getFontFamily() {
        return fontFamilySizeComps.getSelectedFontFamily();
    }

    /**
     * Returns the currently selected font family size.
     */
    double getFontFamilySize() {
        return fontFamilySizeComps.getSelectedSize();
    }

    /**
     * Specifies whether or not the "subscript" button is selected.
     *
     * @param selected - a boolean value, where true indicates that the button is selected
     */
    void setSelectedSubScript(boolean selected) {
        subscriptModel.setSelected(selected);
    }

    /**
     * Specifies whether or not the "superscript" button is selected.
     *
     * @param selected - a boolean value, where true indicates that the button is selected
     */
    void setSelectedSuperScript(boolean selected) {
        superscriptModel.setSelected(selected);
    }

    void setEnabledSubScript(boolean enabled) {
        subscriptModel.setEnabled(enabled);
    }

    void setEnabledSuperScript(boolean enabled) {
        superscriptModel.setEnabled(enabled);
    }

    boolean isSelectedSubScript() {
        return subscriptModel.isSelected();
    }

    boolean isSelectedSuperScript() {
        return superscriptModel.isSelected();
    }
}
