package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.components.font.FontFilter;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * This class provides the user interface components of the font family and point size user interface.
 * 
 */
public class FontFamilySizeComponents implements ActionListener {

    private static final ResourceBundle RESOURCES;

    static {
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(FontFamilySizeComponents.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("FontFamilySizeComponents.properties not found");
        }
        RESOURCES = rc;
    }

    private static final ArrayList<String> FONT_SIZES = new ArrayList<String>();

    static {
        FONT_SIZES.add("5");
        FONT_SIZES.add("6");
        FONT_SIZES.add("7");
        FONT_SIZES.add("8");
        FONT_SIZES.add("9");
        FONT_SIZES.add("10");
        FONT_SIZES.add("11");
        FONT_SIZES.add("12");
        FONT_SIZES.add("13");
        FONT_SIZES.add("14");
        FONT_SIZES.add("15");
        FONT_SIZES.add("16");
        FONT_SIZES.add("18");
        FONT_SIZES.add("20");
        FONT_SIZES.add("22");
        FONT_SIZES.add("24");
        FONT_SIZES.add("26");
        FONT_SIZES.add("28");
        FONT_SIZES.add("32");
        FONT_SIZES.add("36");
        FONT_SIZES.add("40");
        FONT_SIZES.add("44");
        FONT_SIZES.add("48");
        FONT_SIZES.add("54");
        FONT_SIZES.add("60");
        FONT_SIZES.add("66");
        FONT_SIZES.add("72");
        FONT_SIZES.add("80");
        FONT_SIZES.add("88");
        FONT_SIZES.add("96");
    }

    /**
     * Indices into getJComponents hold only when both labels exist.
     */
    public static int FONT_FAMILY_LABEL = 0;
    public static int FONT_FAMILY_COMBO = 1;
    public static int FONT_SIZE_LABEL = 2;
    public static int FONT_SIZE_COMBO = 3;

    private final FontFilter fontFilter;

    private Hashtable<String, Font> fontHash;

    private JLabel fontFamilyLabel;
    private JComboBox fontFamilyCombo;
    private String lastFontFamily;

    private JLabel fontSizeLabel;
    private JComboBox fontSizeCombo;
    private String lastFontSizeStr;

    private boolean fontFamilySet = false;
    private boolean fontSizeSet = false;

    private EventListenerList actionListeners = new EventListenerList();

    /**
     * <p>
     * The FontFamilySizeComponents constructor.
     * </p>
     * 
     * @param fontlabel label of the font family
     * @param family font family
     * @param sizelabel label of the font size
     * @param size size of the font
     */
    public FontFamilySizeComponents(final String fontlabel, final String family, final String sizelabel, final double size,
            final FontFilter fontFilter) {
        final ResourceBundle rc = RESOURCES;

        fontHash = new Hashtable<String, Font>();
        this.fontFilter = fontFilter;

        fontFamilyLabel = (fontlabel != null) ? new JLabel(fontlabel) : null;

        final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        final DefaultComboBoxModel model = new DefaultComboBoxModel(getAcceptedFonts(ge.getAllFonts()));
        fontFamilyCombo = new JComboBox(model);
        selectFontFamily(family);
        // Throws if the resource bundle failed to load, because RESOURCES is then null.
        fontFamilyCombo.setToolTipText(rc.getString("fontFamilyToolTip"));
        fontFamilyCombo.setActionCommand("fontFamily");
        fontFamilyCombo.addActionListener(this);

        fontSizeLabel = (sizelabel != null) ? new JLabel(sizelabel) : null;
        fontSizeCombo = new JComboBox(FONT_SIZES.toArray());
        fontSizeCombo.setToolTipText(rc.getString("fontSizeToolTip"));
        fontSizeCombo.setActionCommand("fontSize");
        fontSizeCombo.addActionListener(this);

        // Runs after the listener is attached, but setSelectedSize detaches it while selecting, so
        // construction fires no events.
        setSelectedSize(size);
    }

    /**
     * <p>
     * This method returns a string contiaining the specified font point size that is formatted by
     * the current default number formatter.
     * </p>
     * 
     * @param pt font point size
     * @return number format string
     */
    public static String formatFontSize(final double pt) {
        // Whole sizes print without decimals, e.g. 12.0 gives "12"; others keep at most three
        // locale-formatted fraction digits, e.g. 10.25 gives "10.25".
        final double ipt = Math.round(pt);
        if (ipt == pt) {
            return String.valueOf((int) ipt);
        } else {
            final NumberFormat fmt = NumberFormat.getInstance();
            fmt.setMaximumFractionDigits(3);
            return fmt.format(pt);
        }
    }

    static void setProp(final JLabel l) {
        if (l != null) {
            final String s = l.getText();
            l.setText("<html><small>*</small>" + s + "</html>");

            final Window w = findWindow(l);
            if (w != null) {
                w.pack();
            }
        }
    }

    /**
     * Walks up the parent chain and returns null if the component is not inside a window.
     */
    private static Window findWindow(final Component component) {
        Component p = component;
        while (p != null) {
            if (p instanceof Window) {
                break;
            }
            p = p.getParent();
        }
        return (Window) p;
    }

    private String[] getAcceptedFonts(Font[] fonts) {
        List<String> fontFamilyNames = new ArrayList<String>();

        for (Font font : fonts) {
            // Keeps each accepted family once, in first-seen order; fonts with the same family but
            // a different face are skipped.
            if (fontFilter.accept(font) && !fontFamilyNames.contains(font.getFamily())) {
                fontFamilyNames.add(font.getFamily());
            }
        }

        return fontFamilyNames.toArray(new String[0]);
    }

    /**
     * <p>
     * This method returns the components of the font family and font point size user interface in the following
     * order: 
     * </p>
     * <ol> 
     * <li>the label of the font family component (if any)</li> 
     * <li>the font family combo box</li> 
     * <li>the label of the font point size component (if any)</li> 
     * <li>the font point size combo box</li>
     * </ol>
     * 
     * @return an array of the user interface components
     */
    public JComponent[] getJComponents() {
        // Both combos are always present; each label adds one slot only when it was given.
        int n = 2;
        if (fontFamilyLabel != null) {
            ++n;
        }
        if (fontSizeLabel != null) {
            ++n;
        }
        final JComponent[] comps = new JComponent[n];
        int k = 0;
        if (fontFamilyLabel != null) {
            comps[k++] = fontFamilyLabel;
        }
        comps[k++] = fontFamilyCombo;
        if (fontSizeLabel != null) {
            comps[k++] = fontSizeLabel;
        }
        comps[k] = fontSizeCombo;
        return comps;
    }

    /**
     * Parses each entry with the default locale, giving one value per index for the numeric
     * searches in setSelectedSize.
     */
    private double[] getFontSizes() {
        final int itemCount = fontSizeCombo.getItemCount();
        final double[] sizes = new double[itemCount];
        for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
            try {
                final String itemAt = (String) fontSizeCombo.getItemAt(itemIndex);
                final NumberFormat numberInstance = NumberFormat.getNumberInstance();
                final Number number = numberInstance.parse(itemAt);
                sizes[itemIndex] = number.doubleValue();
            } catch (final ParseException pe) {
                // An unparsable item leaves 0.0 at its index.
                pe.printStackTrace();
            }
        }
        return sizes;
    }

    /**
     * <p>
     * This method is called when the fontFamilyCombo or fontSizeCombo combo boxes are changed.
     * </p>
     * 
     * @param ev an action event
     */
    public void actionPerformed(final ActionEvent ev) {
        final String cmd = ev.getActionCommand();
        if (cmd.equals("fontFamily")) {
            // Only the first user change marks the label; after the flag is set, later selections
            // still fire but no longer touch the label. The comparison is by reference, not
            // equals.
            if (!fontFamilySet && lastFontFamily != fontFamilyCombo.getSelectedItem()) {
                lastFontFamily = (String) fontFamilyCombo.getSelectedItem();
                fontFamilySet = true;
                // Prefixes a small asterisk to the label and repacks the enclosing window so the
                // longer text fits.
                setProp(fontFamilyLabel);
            }
            fireActionPerformed(cmd);
            startWatchingPopup(fontFamilyCombo);
        } else if (cmd.equals("fontSize")) {
            if (!fontSizeSet && lastFontSizeStr != fontSizeCombo.getSelectedItem()) {
                lastFontSizeStr = (String) fontSizeCombo.getSelectedItem();
                fontSizeSet = true;
                setProp(fontSizeLabel);
            }
            fireActionPerformed(cmd);
            startWatchingPopup(fontSizeCombo);
        }
    }

    /**
     * <p>
     * This method sets the font label.
     * </p>
     * 
     * @param s the font label
     */
    public void setFontFamilyLabel(final String s) {
        if (fontFamilyLabel != null) {
            fontFamilyLabel.setText(s);
        }
    }

    /**
     * <p>
     * This method sets the tool tip message for the font family combo
     * box.
     * </p>
     * 
     * @see javax.swing.JComponent#setToolTipText
     * @param s the tooltip text
     */
    public void setFontFamilyToolTip(final String s) {

        fontFamilyCombo.setToolTipText(s);
    }

    /**
     * <p>
     * This method sets the font point size label of this font family/size UI.
     * </p>
     * 
     * @param s the font point size label
     */
    public void setSizeLabel(final String s) {
        if (fontSizeLabel != null) {
            fontSizeLabel.setText(s);
        }
    }

    /**
     * <p>
     * This method sets the tool tip message for the font point size 
     * combo box.
     * </p>
     * 
     * @see javax.swing.JComponent#setToolTipText
     * @param s the tooltip text
     */
    public void setSizeToolTip(final String s) {

        fontSizeCombo.setToolTipText(s);
    }

    /**
     * <p>
     * This method returns the selected font family.
     * </p>
     * 
     * @return font family
     */
    public String getSelectedFontFamily() {
        return (String) fontFamilyCombo.getSelectedItem();
    }

    /**
     * <p>
     * This method sets the selected font family.
     * </p>
     * 
     * @param name font family
     */
    public void setSelectedFontFamily(final String name) {
        // The listener is detached while selecting programmatically, so the selection does not
        // count as a user change and fires nothing.
        fontFamilyCombo.removeActionListener(this);
        selectFontFamily(name);
        fontFamilyCombo.addActionListener(this);
    }

    private void selectFontFamily(final String family) {
        final ComboBoxModel fontFamilyComboModel = fontFamilyCombo.getModel();
        final DefaultComboBoxModel familyComboModel = (DefaultComboBoxModel) fontFamilyComboModel;
        boolean familyAvailable = familyComboModel.getIndexOf(family) != -1;

        if (familyAvailable) {
            lastFontFamily = family;
            fontFamilyCombo.setSelectedItem(family);
        } else {
            // An unknown family leaves the combo with no selection, while lastFontFamily takes the
            // first entry; an empty font list would throw here.
            fontFamilyCombo.setSelectedIndex(-1);
            lastFontFamily = fontFamilyComboModel.getElementAt(0).toString();
        }
    }

    /**
     * <p>
     * This method returns the selected size of the font.
     * </p>
     * 
     * @return selected size of the font
     */
    public double getSelectedSize() {
        final String s = (String) fontSizeCombo.getSelectedItem();
        if (s != null) {
            try {
                return Double.valueOf(s);
            } catch (final NumberFormatException nfe) {
                // Falls back to the default locale format, e.g. "12,5" gives 12.5 where the comma
                // is the decimal separator; otherwise to the text before the first comma.
                try {
                    return NumberFormat.getNumberInstance().parse(s).doubleValue();
                } catch (final ParseException pe) {
                    return Double.valueOf(s.substring(0, s.indexOf(',')));
                }
            }
        }
        // No selection yields 0.0, the same value setSelectedSize treats as an unknown size.
        return 0.0;
    }

    /**
     * <p>
     * This method sets the selected size of the font.
     * </p>
     * 
     * @param size font size
     */
    public void setSelectedSize(final double size) {
        // if unknown size
        if (size <= 0.0) {
            lastFontSizeStr = null;
            fontSizeCombo.removeActionListener(this);
            fontSizeCombo.setSelectedIndex(-1);
            fontSizeCombo.addActionListener(this);
            return;
        }

        // find font size in combo
        final String sizestr = formatFontSize(size);
        lastFontSizeStr = sizestr;

        int i;
        final int n = fontSizeCombo.getItemCount();
        final double[] sizes = getFontSizes();
        for (i = 0; i < n; i++) {
            // Sizes are compared numerically, so "12" matches 12.0, but 12.0001 does not match and
            // is inserted.
            if (sizes[i] == size) {
                fontSizeCombo.removeActionListener(this);
                fontSizeCombo.setSelectedIndex(i);
                fontSizeCombo.addActionListener(this);
                return;
            }
        }

        // add font size
        for (i = 0; i < n; i++) {
            if (size < sizes[i]) {
                fontSizeCombo.insertItemAt(sizestr, i);
                fontSizeCombo.removeActionListener(this);
                fontSizeCombo.setSelectedIndex(i);
                fontSizeCombo.addActionListener(this);
                return;
            }
        }

        fontSizeCombo.addItem(sizestr);
        fontSizeCombo.removeActionListener(this);
        // After addItem the new entry is last, at the old item count.
        fontSizeCombo.setSelectedIndex(sizes.length);
        fontSizeCombo.addActionListener(this);
    }

    /**
     * <p>
     * This method returns a <code>java.awt.Font</code> object 
     * of the selected family and size with the given style.
     * </p>
     * 
     * @param style the font style constant
     * @return font
     */
    public Font getSelectedFont(final int style) {
        final String name = getSelectedFontFamily();
        final double size = getSelectedSize();

        // Example key: "Serif-1-12.5" for family Serif, style 1 and size 12.5; the double keeps
        // fractional sizes apart.
        final String key = name + "-" + style + "-" + size;
        Font f = fontHash.get(key);
        if (f == null) {
            // The int size is truncated (12.5 becomes 12); deriveFont then restores the exact
            // fractional point size.
            f = new Font(name, style, (int) size);
            f = f.deriveFont((float) size);
            fontHash.put(key, f);
        }
        return f;
    }

    /**
     * <p>
     * This method returns <code>true</code> if the label of the font family combo box has been changed when the user selected a different item.
     * </p>
     * 
     * @return contains value <code>true</code> if the label is changed
     */
    public boolean isFontFamilyChanged() {
        return fontFamilySet;
    }

    /**
     * <p>
     * This method returns <code>true</code> if the label of the font point size has been changed when the user selected a different item.
     * </p>
     * 
     * @return contains value <code>true</code> if the label is changed
     */
    public boolean isFontSizeChanged() {
        return fontSizeSet;
    }

    private void fireActionPerformed(final String propname) {
        final Object[] listeners = actionListeners.getListenerList();
        ActionEvent ev = null;
        // The listener list holds class and listener pairs, walked backwards so the most recently
        // added listener is notified first; one event is shared by all.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                if (ev == null) {
                    ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, propname, 0);
                }
                ((ActionListener) listeners[i + 1]).actionPerformed(ev);
            }
        }
    }

    /**
     * <p>
     * This method is used to add action listeners.
     * </p>
     * 
     * @param l the listener to add
     */
    public void addActionListener(final ActionListener l) {
        actionListeners.add(ActionListener.class, l);
    }

    /**
     * <p>
     * This method is used to remove action listeners.
     * </p>
     * 
     * @param l the listener to remove
     */
    public void removeActionListener(final ActionListener l) {
        actionListeners.remove(ActionListener.class, l);
    }

    /**
     * Polls every 100 ms on a new thread until the popup is hidden, then fires
     * "fontFamilySizePopupClosed" on the event dispatch thread. One thread starts per combo
     * action.
     */
    private void startWatchingPopup(final JComboBox combo) {
        final Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (combo.isPopupVisible()) {
                        Thread.sleep(100);
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            fireActionPerformed("fontFamilySizePopupClosed");
                        }
                    });
                } catch (final InterruptedException e) {
                }
            }
        });
        t.start();
    }
}
