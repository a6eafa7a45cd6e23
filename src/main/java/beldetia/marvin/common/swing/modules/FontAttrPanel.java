/*
 * Builds a Swing panel for editing text attributes: font family and size (handled by
 * FontFamilySizeComponents), style, color, and an optional horizontal and vertical alignment, all
 * laid out with GridBagLayout according to option bits. A static initializer loads the localized
 * labels once. Each constructor stores its fields and then calls init, which adds a font
 * sub-panel, a color sub-panel, an alignment panel or an extra component, and a message area. The
 * panel listens to its own combos and buttons, and actionPerformed latches a per-attribute "set"
 * flag and marks the matching label, so callers can read both the current values and which ones
 * the user altered.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.components.font.FontFilter;
import beldetia.marvin.common.swing.components.font.SystemFonts;
import beldetia.marvin.swing.JColorChooserWithHistory;
import beldetia.marvin.util.SwingUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * FontAttrPanel
 * Text attribute panel for font, color, size, style, ...
 *
 */

public class FontAttrPanel extends JPanel implements ActionListener {

    /**
     * Bits combined with | into opts: F_NO_STYLE omits the style label and combo, F_COLOR shows
     * the color row, F_FONT_LINE keeps style on the family and size row, and F_ALIGNMENT adds the
     * alignment combos. For example, F_COLOR | F_ALIGNMENT = 10 shows color and alignment with
     * style on its own row.
     */
    public static final int F_NO_STYLE = 1;
    public static final int F_COLOR = 2;
    public static final int F_FONT_LINE = 4;
    public static final int F_ALIGNMENT = 8;

    private static final ResourceBundle RESOURCES;
    /**
     * The style int is used directly as an index into this array (0 plain, 1 bold, 2 italic, 3
     * bold italic), matching Font.PLAIN, Font.BOLD, Font.ITALIC and BOLD|ITALIC. Values outside
     * 0..3 make setSelectedIndex throw IllegalArgumentException.
     */
    private static final String[] FONT_STYLES;
    /**
     * Alignment ints are indices: horizontal 0 left, 1 center, 2 right; vertical 0 top, 1 center,
     * 2 bottom.
     */
    private static final String[] HALIGNMENTS;
    private static final String[] VALIGNMENTS;
    
    private static final long serialVersionUID = 482490486577642389L;

	private final FontFilter fontFilter;
    private final UserSettings userSettings;
    
	protected FontFamilySizeComponents fontFamilySizeComps;
    protected JLabel fontStyleLabel;
    protected JComboBox fontStyleCombo;
    protected JLabel textColorLabel;
    protected JButton textColorButton;
    protected JLabel alignLabel;
    protected JComboBox halignCombo;
    protected JComboBox valignCombo;
    
    private String panelTitle;
    /**
     * The baseline selection that the combo is compared against to detect a real user change; once
     * fontStyleSet latches true, it is no longer updated.
     */
    private int lastStyleVal;
    private boolean fontStyleSet = false;
    /**
     * Null means no explicit color, which is the state after a reset.
     */
    private Color textColorVal;
    private boolean textColorSet = false;
    private JButton resetColorButton;
    private boolean halignSet = false;
    private int lastHalignVal;
    private boolean valignSet = false;
    private int lastValignVal;
    private JComponent additionalPanel;
    
    static {
        // If the bundle lookup fails, the exception is caught and reported, and then the
        // NullPointerException below aborts class initialization, so every later use of the class
        // fails with an initialization error.
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(FontAttrPanel.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("FontAttrPanel.properties not found");
        }
        RESOURCES = rc;
        if (rc==null) {
            throw new NullPointerException("ResourceBoundle can not be initialised");
        }            
        FONT_STYLES = new String[4];
        FONT_STYLES[0] = rc.getString("fontStyle.Plain");
        FONT_STYLES[1] = rc.getString("fontStyle.Bold");
        FONT_STYLES[2] = rc.getString("fontStyle.Italic");
        FONT_STYLES[3] = rc.getString("fontStyle.BoldItalic");
        HALIGNMENTS = new String[3];
        HALIGNMENTS[0] = rc.getString("alignment.left");
        // Slots are filled by index, so the 0, 2, 1 assignment order has no effect on the combo
        // order.
        HALIGNMENTS[2] = rc.getString("alignment.right");
        HALIGNMENTS[1] = rc.getString("alignment.center");
        VALIGNMENTS = new String[3];
        VALIGNMENTS[0] = rc.getString("alignment.top");
        VALIGNMENTS[2] = rc.getString("alignment.bottom");
        VALIGNMENTS[1] = rc.getString("alignment.center");
    }
    
    /**
     * Uses the default font filter and leaves additionalPanel null, so no extra component is ever
     * added.
     */
    public FontAttrPanel(String title, int opts,
            String fontFamily, int style, double size,
            Color color, int halign, int valign,
            Component msgcomponent, UserSettings userSettings) {

        this(title, opts, fontFamily, style, size,
                color, halign, valign, msgcomponent, SystemFonts.DEFAULT_FONT_FILTER, userSettings);
    }
    
	/**
	 * The fields must be assigned before init, because init reads additionalPanel and
	 * createFontPanel reads fontFilter.
	 */
	public FontAttrPanel(String title, int opts, String fontFamily, 
            int style, double size, Color color, 
            int halign, int valign, Component msgcomponent,
            UserSettings userSettings, JComponent additionalPanel) {
		
		this.panelTitle = title;
		this.fontFilter = SystemFonts.DEFAULT_FONT_FILTER;
        this.userSettings = userSettings;
        this.additionalPanel = additionalPanel;
		
		init(title, opts, fontFamily, style, size, color, halign, valign, msgcomponent, fontFilter, userSettings);
	}
    
    /**
     * Variant that takes an explicit font filter; it is reached only through the public
     * constructor above.
     */
    private FontAttrPanel(String title, int opts, String fontFamily, 
            int style, double size, Color color, 
            int halign, int valign, Component msgcomponent, FontFilter fontFilter,
            UserSettings userSettings) {
		
		this.panelTitle = title;
		this.fontFilter = fontFilter;
        this.userSettings = userSettings;
		
		init(title, opts, fontFamily, style, size, color, halign, valign, msgcomponent, fontFilter, userSettings);
	}

    /**
     * Always returns a panel, which is empty when comp is null. The component is pinned to the
     * bottom-right corner and takes the panel's colors so it blends in.
     */
    private static JPanel createMessagePanel(Component comp) {
        JPanel p = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        p.setLayout(gbl);
        if (comp!=null) {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0; 
            gbc.gridy = 0;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.anchor = GridBagConstraints.SOUTHEAST;
            comp.setBackground(p.getBackground());
            comp.setForeground(p.getForeground());
            gbl.setConstraints(p.add(comp), gbc);
        }
        return p;
    }
    
	/**
	 * The button's background serves as the color swatch, and its clicks reach listener with
	 * actioncommand. The icon resource must be on the classpath.
	 */
	public static JButton createColorChooser(ActionListener listener, String actioncommand,
            Color initialColor) {
		
		ResourceBundle rc = RESOURCES;
        final JButton b = new JButton(rc.getString("colorChoose"));
        b.setToolTipText(rc.getString("colorChooseToolTip"));
        b.setActionCommand(actioncommand);
        b.addActionListener(listener);
        Class<FontAttrPanel> cl = FontAttrPanel.class;
        b.setIcon(new ImageIcon(cl.getResource("/com/beldetia/icons/common/color16.png")));
        b.setBackground(initialColor);
        return b;
    }
    
    public static JButton createResetColorButton(ActionListener listener, String actioncommand) {
        return createResetButton(listener, actioncommand, RESOURCES.getString("colorResetToolTip"));
    }

    /**
     * Shared factory for reset buttons; only the tooltip differs between callers.
     */
    private static JButton createResetButton(ActionListener listener, String actioncommand,
            String tooltip) {
		
		JButton b = new JButton(RESOURCES.getString("reset"));
        b.setActionCommand(actioncommand);
        b.setToolTipText(tooltip);
        b.addActionListener(listener);
        return b;
    }
    
    private void init(String title, int opts,
            String fontFamily, int style, double size, Color color,
            int halign, int valign, Component msgcomponent, FontFilter fontFilter, UserSettings userSettings) {
        
        if (title != null) {
            SwingUtil.decorateSubPanel(this, title);
        }

        GridBagConstraints gbc;
        
    	GridBagLayout gbl = new GridBagLayout();
        
        setLayout(gbl);
        // The font panel spans 2x2 cells at the top-left.
        JPanel fpanel = createFontPanel(opts, fontFamily, size, style);
        gbc = SwingUtil.createTopLeftConstraints();
        gbc.gridwidth = 2;
        gbc.gridheight = 2;
        gbl.setConstraints(add(fpanel), gbc);

        // createColorPanel mutates gbc when F_COLOR is set, reducing the span to 1x1 and moving
        // two columns right with a left inset of 10. Without F_COLOR the empty color panel is
        // added with the font panel's constraints.
        JPanel cpanel = createColorPanel ( opts, color, gbc);
        gbl.setConstraints(add(cpanel), gbc);

		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		// The next row, column 2, receives the alignment panel or the additional panel. The
		// message panel then goes one row lower, or into that same row if neither was added.
		gbc.gridy++;
        gbc.gridx = 2;
        if ((opts & F_ALIGNMENT) != 0) {
            JPanel apanel = createAlignPanel(halign, valign);
            gbl.setConstraints(add(apanel), gbc);
			gbc.gridy++;
		} else if (additionalPanel != null)  {
            gbc.gridx = 2;
            gbc.gridy = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets.left = 6; 
            gbc.insets.bottom = 0;
            gbl.setConstraints(add(additionalPanel), gbc);
            gbc.gridy++;
		}
        JPanel msgpanel = createMessagePanel(msgcomponent);
        gbl.setConstraints(add(msgpanel), gbc);
	}
    
    /**
     * The family and size components go left to right, one column each. The style combo is always
     * created, so the style getters and setPanelEnabled never meet a null combo, but it is added
     * to the panel only when F_NO_STYLE is clear.
     */
    private JPanel createFontPanel(int opts, String fontFamily, double size, int style) {
        ResourceBundle rc = RESOURCES;
        JPanel fpanel = new JPanel();
        GridBagLayout fgbl = new GridBagLayout();
		GridBagConstraints fgbc = SwingUtil.createTopLeftConstraints();
        fpanel.setLayout(fgbl);
		fgbc.insets.right = 10;
        
        fontFamilySizeComps = new FontFamilySizeComponents(rc.getString("fontLabel"),
                fontFamily, rc.getString("fontSizeLabel"), size, fontFilter);
        JComponent[] comps = fontFamilySizeComps.getJComponents();
        for (JComponent comp : comps) {
            fgbl.setConstraints(fpanel.add(comp), fgbc);
            fgbc.gridx++;
        }
        
		fontStyleCombo = new JComboBox(FONT_STYLES);
		lastStyleVal = style;
        // The listener is attached after the initial selection, so this setup never counts as a
        // user change.
        fontStyleCombo.setSelectedIndex(style);
        fontStyleCombo.setActionCommand("fontStyle");
        fontStyleCombo.addActionListener(this);
        if ((opts & F_NO_STYLE) == 0) {
            fontStyleLabel = new JLabel(rc.getString("fontStyleLabel"));
            // With F_FONT_LINE the style continues on the same row; otherwise it starts a new row
            // whose right-aligned label stretches horizontally.
            if ((opts & F_FONT_LINE) != 0) {
                fgbc.gridx++;
            } else {
                fgbc.gridx = 0;
            	fgbc.gridy++;
    			fgbc.insets.top = 5;
    			fgbc.fill = GridBagConstraints.HORIZONTAL;
    			fgbc.weightx = 1.0;
    			fontStyleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            }
			fgbl.setConstraints(fpanel.add(fontStyleLabel), fgbc);
			fgbc.gridx++;
			fgbc.fill = GridBagConstraints.NONE;
    		fgbc.weightx = 0.0;
            fgbl.setConstraints(fpanel.add(fontStyleCombo), fgbc);
        }
        
        return fpanel;
    }
    
    private JPanel createColorPanel (int opts, Color color, GridBagConstraints gbc) {
        JPanel cpanel = new JPanel();
        GridBagLayout cgbl = new GridBagLayout();
		GridBagConstraints cgbc = SwingUtil.createTopLeftConstraints();
		cgbc.insets.right = 10;
        cpanel.setLayout(cgbl);
        // The label and chooser button are created even without F_COLOR, so setTextColor and
        // setPanelEnabled can use them. The reset button exists only with F_COLOR.
        textColorLabel = new JLabel(RESOURCES.getString("colorLabel"));
        textColorVal = color;
        textColorButton = createColorChooser(this, "textColor",
                textColorVal);
        textColorSet = false;
        if ((opts & F_COLOR) != 0) {
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			cgbc.gridx++;
            cgbc.insets.top = 0;
			gbc.insets.left = 10;
			gbc.gridx+=2;
			cgbl.setConstraints(cpanel.add(textColorLabel), cgbc);
			cgbc.gridx++;
            cgbl.setConstraints(cpanel.add(textColorButton), cgbc);
			cgbc.gridx++;
			cgbc.weightx = 1.0;
			cgbc.weighty = 1.0;
			resetColorButton = createResetColorButton(this, "resetTextColor");
            cgbl.setConstraints(cpanel.add(resetColorButton), cgbc);
        }
        return cpanel;
    }

    private JPanel createAlignPanel(int halign, int valign) {
        JPanel fpanel = new JPanel();
        GridBagLayout fgbl = new GridBagLayout();
		GridBagConstraints fgbc = SwingUtil.createTopLeftConstraints();
        fpanel.setLayout(fgbl);
        // The alignment combos exist only when this runs, that is with F_ALIGNMENT, so
        // getSelectedHalign and getSelectedValign require that option.
        halignSet = false;
        valignSet = false;
		fgbc.insets.right = 10;
		fgbc.insets.top = 5;
        halignCombo = new JComboBox(HALIGNMENTS);
		lastHalignVal = halign;
        halignCombo.setSelectedIndex(halign);
        halignCombo.setActionCommand("halign");
        halignCombo.addActionListener(this);    
        valignCombo = new JComboBox(VALIGNMENTS);
        lastValignVal = valign;
        valignCombo.setSelectedIndex(valign);
        valignCombo.setActionCommand("valign");
        valignCombo.addActionListener(this);    
        alignLabel = new JLabel(RESOURCES.getString("alignLabel"));
        fgbl.setConstraints(fpanel.add(alignLabel), fgbc);
        fgbc.gridx++;
        fgbc.fill = GridBagConstraints.NONE;
		fgbc.weightx = 0.0;
		fgbl.setConstraints(fpanel.add(halignCombo), fgbc);
        fgbc.gridx++;
        fgbl.setConstraints(fpanel.add(valignCombo), fgbc);

        return fpanel;
    }

    /** ActionListener
     * */
    @Override
    public void actionPerformed(ActionEvent ev) {
        // For each combo, a change counts only if the flag is still clear and the selection
        // differs from the baseline. For example, style starts at 0 and the user picks 1, so
        // lastStyleVal becomes 1 and the flag becomes true. Picking 0 again keeps the flag true.
        String cmd = ev.getActionCommand();
        if (cmd.equals("fontStyle")) {
            if (!fontStyleSet && lastStyleVal != fontStyleCombo.getSelectedIndex()) {
                lastStyleVal = fontStyleCombo.getSelectedIndex();
				fontStyleSet = true;
                FontFamilySizeComponents.setProp(fontStyleLabel);
            }
        } else if (cmd.equals("textColor")) {
            // The dialog starts from white when no color has been chosen. A null result leaves the
            // color unchanged.
            Color intialColor = (textColorVal == null) ? Color.WHITE : textColorVal;
            Color c = JColorChooserWithHistory.showDialog(
                    this, MolPanel.getColorChooserTitle(), intialColor, userSettings);
            if (c != null) {
                setTextColorProp(c);
            }
        } else if (cmd.equals("resetTextColor")) {
            // A reset clears the color to null but still counts as a change.
            setTextColorProp(null);
       } else if (cmd.equals("halign")) {
            if (!halignSet && lastHalignVal != halignCombo.getSelectedIndex()) {
                lastHalignVal = halignCombo.getSelectedIndex();
                halignSet = true;
                FontFamilySizeComponents.setProp(alignLabel);
            }           
        } else if (cmd.equals("valign")) {
            if (!valignSet && lastValignVal != valignCombo.getSelectedIndex()) {
                lastValignVal = valignCombo.getSelectedIndex();
                valignSet = true;
                // Both alignment combos mark the same shared label.
                FontFamilySizeComponents.setProp(alignLabel);
            }
        }
    }

	public String getSelectedFontFamily() {
        return fontFamilySizeComps.getSelectedFontFamily();
    }

    public void setSelectedFontFamily(String name) {
        fontFamilySizeComps.setSelectedFontFamily(name);
    }

	public void setFontFamilyLabel(String label) {
		fontFamilySizeComps.setFontFamilyLabel(label);
	}

	public void setFontFamilyToolTip(String toolTip) {
		fontFamilySizeComps.setFontFamilyToolTip(toolTip);
	}

	public void setSizeLabel(String label) {
		fontFamilySizeComps.setSizeLabel(label);
	}

	public void setSizeToolTip(String toolTip) {
		fontFamilySizeComps.setSizeToolTip(toolTip);
	}

    public int getSelectedStyle() {
        return fontStyleCombo.getSelectedIndex();
    }

    /**
     * The baseline is updated before the selection, so the action event this fires matches
     * lastStyleVal and does not mark the style as changed.
     */
    public void setSelectedStyle(int style) {
        lastStyleVal = style;
        fontStyleCombo.setSelectedIndex(style);
    }

    public String getSelectedStyleStr() {
        return (String)fontStyleCombo.getSelectedItem();
    }

    /**
     * A string that matches no item leaves the selection unchanged. The baseline is not updated
     * here, so selecting a different style sets fontStyleSet through actionPerformed.
     */
    public void setSelectedStyleStr(String sl) {
        for (int i = 0; i < fontStyleCombo.getItemCount(); i++) {
            if (((String)fontStyleCombo.getItemAt(i)).equals(sl)) {
                fontStyleCombo.setSelectedItem(sl);
            }
        }
    }

    public double getSelectedSize() {
        return fontFamilySizeComps.getSelectedSize();
    }

    public void setSelectedSize(double size) {
        fontFamilySizeComps.setSelectedSize(size);
    }

    /**
     * Combines the family and size held by the sub-components with the style index from the combo.
     */
    public Font getSelectedFont() {
        return fontFamilySizeComps.getSelectedFont(getSelectedStyle());
    }

    public Color getSelectedColor() {
        return textColorVal;
    }
    
    /**
     * Stores the value only; the swatch and the changed flag are left untouched.
     */
    public void setSelectedColor(Color c) {
        textColorVal = c;
    }

	public boolean isFontFamilyChanged() {
		return fontFamilySizeComps.isFontFamilyChanged();
	}

	public boolean isFontStyleChanged() {
		return fontStyleSet;
	}

	public boolean isFontSizeChanged() {
		return fontFamilySizeComps.isFontSizeChanged();
	}

	public boolean isColorChanged() {
		return textColorSet;
	}

	public int getSelectedHalign() {
		return halignCombo.getSelectedIndex();
    }

	public boolean isHalignChanged() {
		return halignSet;
		
	}

	public int getSelectedValign() {
		return valignCombo.getSelectedIndex();
	}

	public boolean isValignChanged() {
		return valignSet;
	}

	/**
	 * Updates the value and the swatch and marks the color as changed, marking the label only on
	 * the first call. It does nothing before createColorPanel has created the button.
	 */
	public void setTextColorProp(Color c) {
        if (textColorButton != null) {
            textColorVal = c;
            textColorButton.setBackground(c);
            if (!textColorSet) {
            	textColorSet = true;
            	FontFamilySizeComponents.setProp(textColorLabel);
            }
        }
	}

    /**
     * Same as setTextColorProp but without marking a change, for programmatic updates.
     */
    public void setTextColor(Color c) {
        if (textColorButton != null) {
            textColorVal = c;
            textColorButton.setBackground(c);
        }
    }

    /**
     * Setting the Enabled property of all Component of panel
     * @param b enabled = true else disabled
     */
    public void setPanelEnabled(boolean b) {
        // When disabled, the panel shows a gray titled border with 0,5,5,5 padding. Enabling
        // restores the standard sub-panel decoration.
        setEnabled(b);
        if (!b) {
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(
                    null, panelTitle,
                    TitledBorder.LEADING, TitledBorder.TOP,
                    null, Color.gray),
                    BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        } else {
            SwingUtil.decorateSubPanel(this, panelTitle);
        }
        // setEnabled on a container does not propagate to its children, so direct children, the
        // family and size components and their own children, and each optional control are
        // switched explicitly. The optional ones are null-checked.
        int compn = getComponentCount();
        for (int i = 0; i < compn; i++) {
            Component c = getComponent(i);
            c.setEnabled(b);
        }
        JComponent[] jcs = fontFamilySizeComps.getJComponents();
        for (JComponent jcp : jcs) {
            int jcpn = jcp.getComponentCount();
            for (int j=0; j<jcpn; j++) {
                Component c = jcp.getComponent(j);
                c.setEnabled(b);
            }
            jcp.setEnabled(b);
        }
       if (fontStyleLabel != null) {fontStyleLabel.setEnabled(b);}
       fontStyleCombo.setEnabled(b);
       textColorLabel.setEnabled(b);
       textColorButton.setEnabled(b);
       if (resetColorButton != null) {resetColorButton.setEnabled(b);}
       if (additionalPanel != null) {
           additionalPanel.setEnabled(b);
       }
       if (alignLabel != null) {alignLabel.setEnabled(b);}
       if (halignCombo != null) {halignCombo.setEnabled(b);}
       if (valignCombo != null) {valignCombo.setEnabled(b);}
    }
}
