/*
 * Pairs a font-family combo box and an editable size combo box and keeps a plain Font built from
 * their two selections. The families come from SystemFonts filtered by the given FontFilter; the
 * sizes come from a shared list of size strings. Item listeners on both boxes rebuild the font
 * when a selection changes and fire a "selectedFont" property change only if the family or size
 * really differs. setSelectedFont pushes a font into both boxes, adding an unlisted size to the
 * shared list, and getComponent lays the two boxes side by side in a panel.
 */
package beldetia.marvin.common.swing.components.font;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class FontSelector {

    /**
     * Every change event carries this name, so listeners may register for it alone through the
     * named add method.
     */
    public static final String SELECTED_FONT_PROPERTY = "selectedFont";
    /**
     * Static and mutable, so sizes that setSelectedFont adds stay for good and appear in every
     * selector built afterwards; entries are strings kept in numeric order.
     */
    private static final List<String> FONT_SIZE_OPTIONS = new ArrayList<String>(Arrays.asList("5", "6", "7", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72"));
    
    private JComboBox fontFamilySelctor;
    private JComboBox fontSizeSelector;
    private PropertyChangeSupport listeners;
    /**
     * Always plain style; replaced by the item listeners and by setSelectedFont.
     */
    private Font font;
    /**
     * The filtered family names; selectFontFamily only selects a family found in this list.
     */
    private List<String> availableFontFamilies = null;
    /**
     * Plain key/value store for callers; nothing in this class reads it.
     */
    private Properties clientProperties = new Properties();
    
    /**
     * <p>Constructor for FontSelector.</p>
     */
    public FontSelector() {
      this(SystemFonts.DEFAULT_FONT_FILTER);
    }
  
    /**
     * <p>Constructor for FontSelector.</p>
     *
     * @param filter a {@link beldetia.marvin.common.swing.components.font.FontFilter} object.
     */
    public FontSelector(FontFilter filter) {
      // The boxes must exist before the font is built, because the font is read from their initial
      // selections, which are the first entries (for example the first family at size 5); at least
      // one family must pass the filter for a selection to exist.
      initializeFontFamilies(filter);
      initializeFontSizeSelector();
      this.font = new Font(fontFamilySelctor.getSelectedItem().toString(), Font.PLAIN, Integer.parseInt(fontSizeSelector.getSelectedItem().toString()));
      listeners = new PropertyChangeSupport(this);
      // Listeners are attached last, so building the initial selections fires no change event and
      // listeners is already set when one fires.
      createAndSetItemListeners();
    }
    
    private void initializeFontSizeSelector() {
      fontSizeSelector = new JComboBox<Object>(FONT_SIZE_OPTIONS.toArray());
      // Editable so a size can be typed; the typed text reaches the size listener as the selected
      // item and is parsed there.
      fontSizeSelector.setEditable(true);
    }

    private void initializeFontFamilies(FontFilter filter) {
      // Returns a filtered copy, so the cached list in SystemFonts is not changed.
      availableFontFamilies = SystemFonts.getFilteredSystemFonts(filter);
      fontFamilySelctor = new JComboBox<Object>(availableFontFamilies.toArray());
      fontFamilySelctor.setRenderer(new FontCellRenderer());
    }
    
    private void createAndSetItemListeners() {
      fontFamilySelctor.addItemListener(new ItemListener() {
        
        @Override
        public void itemStateChanged(ItemEvent e) {
          // A combo box reports a DESELECTED event for the old item and a SELECTED event for the
          // new one; only the new item matters here.
          if (e.getStateChange() == ItemEvent.SELECTED) {
            Font newFont = new Font(e.getItem().toString(), Font.PLAIN, Integer.valueOf(fontSizeSelector.getSelectedItem().toString()));
            // Selecting the family that is already current fires nothing.
            if (!font.getFamily().equals(newFont.getFamily())) {
              Font oldFont = font;
              font = newFont;
              // PropertyChangeSupport also skips the event if old and new fonts are equal and not
              // null.
              listeners.firePropertyChange(SELECTED_FONT_PROPERTY, oldFont, newFont);
            } 
          }
        }
      });
      fontSizeSelector.addItemListener(new ItemListener() {
        
        @Override
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            Font oldFont = font;
            Font newFont = font;
            try {
              // A typed size is parsed here; for example "abc" throws, while "13" gives a 13 point
              // font in the selected family.
              newFont = new Font(fontFamilySelctor.getSelectedItem().toString(), Font.PLAIN, Integer.parseInt(e.getItem().toString()));
            } catch (NumberFormatException ex) {
              // On text that is not a number, the current size goes back into the box and no event
              // fires.
              fontSizeSelector.setSelectedItem(font.getSize());
              return;
            }
            // Typing "12" while the font is already 12 points changes nothing and fires nothing.
            if (oldFont.getSize() != newFont.getSize()) {
              font = newFont;
              listeners.firePropertyChange(SELECTED_FONT_PROPERTY, oldFont, newFont);
            }
          }
        }
      });
    }
  
    /**
     * <p>putClientProperty.</p>
     *
     * @param key a {@link java.lang.String} object.
     * @param value a {@link java.lang.String} object.
     */
    public void putClientProperty(String key, String value) {
      // Properties is a Hashtable and rejects null values, so a null value removes the key.
      if (value != null) {
        clientProperties.setProperty(key, value);
      } else {
        clientProperties.remove(key);
      }
    }
  
    /**
     * <p>getClientProperty.</p>
     *
     * @param key a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    public String getClientProperty(String key) {
      return clientProperties.getProperty(key);
    }
    
      /**
       * <p>getComponent.</p>
       *
       * @return a {@link javax.swing.JComponent} object.
       */
      public JComponent getComponent() {
      // Family in a left-aligned first column, a related gap, then the size box in a 30 dlu
      // column; each call builds a new panel around the same two boxes, and Swing moves them out
      // of any earlier panel.
      JPanel panel = new JPanel(new FormLayout(
          "left:default,$rgap,30dlu",    // columns
          "center:pref"));               // rows
      
      panel.add(fontFamilySelctor, "1, 1");
      panel.add(fontSizeSelector, "3, 1");
      
      return panel;
    }
    
      /**
       * <p>Getter for the field <code>font</code>.</p>
       *
       * @return a {@link java.awt.Font} object.
       */
      public Font getSelectedFont() {
      // The stored font is set directly by setSelectedFont, so it can differ from what the boxes
      // show when no item change follows.
      return this.font;
    }
    
    /**
     * <p>Setter for the field <code>font</code>.</p>
     *
     * @param font a {@link java.awt.Font} object.
     * @return a boolean.
     */
    public boolean setSelectedFont(Font font) {
       // The font is stored before the boxes change, so the item listeners they trigger compare
       // against it and fire only if a box ends on something else, such as a fallback family.
       this.font = font;
       boolean success = selectFontFamily(font);
       // Sizes are looked up as strings, so a font of 13 points is sought as "13".
       if (FONT_SIZE_OPTIONS.contains(Integer.toString(font.getSize()))) {
         fontSizeSelector.setSelectedItem(font.getSize());
       } else {
         FONT_SIZE_OPTIONS.add(Integer.toString(font.getSize()));
         // Sorting by parsed value keeps "9" before "10"; adding "13" puts it between "12" and
         // "14", and the model is rebuilt because the old one holds the old array.
         Collections.sort(FONT_SIZE_OPTIONS, Comparator.comparingInt(Integer::parseInt));
         DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(FONT_SIZE_OPTIONS.toArray(new String[FONT_SIZE_OPTIONS.size()])); 
         fontSizeSelector.setModel(model);
         fontSizeSelector.setSelectedItem(Integer.toString(font.getSize()));
       }
       return success;
    }

    private boolean selectFontFamily(Font font) {
      String fontFamily = font.getFamily();
      // Java maps an unknown font name to the Dialog family while keeping the requested name, so a
      // Dialog family whose name lacks "dialog" means the requested font is absent; for example a
      // font named "NoSuch" reports Dialog and gets the fallback.
      if (fontFamily.equals(Font.DIALOG) && !font.getName().toLowerCase().contains(fontFamily.toLowerCase())) {
        selectFallbackFont();
        return false;
      } 
      // Only families that passed the filter can be selected; any other family uses the fallback
      // and returns false.
      if (availableFontFamilies.contains(fontFamily)) {
        fontFamilySelctor.setSelectedItem(fontFamily);
        return true;
      } 
      selectFallbackFont();
      return false;
    }

    private void selectFallbackFont() {
      // Prefers the SansSerif family of SystemFonts.DEFAULT_FALLBACK_FONT, else the first family
      // in the list.
      if (availableFontFamilies.contains(SystemFonts.DEFAULT_FALLBACK_FONT.getFamily())) {
        fontFamilySelctor.setSelectedItem(SystemFonts.DEFAULT_FALLBACK_FONT.getFamily());
      } else {
        fontFamilySelctor.setSelectedIndex(0);
      }
    }
    
    /**
     * <p>addPropertyChangeListener.</p>
     *
     * @param listener a {@link java.beans.PropertyChangeListener} object.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
      // Registers with the shared PropertyChangeSupport that both item listeners fire through.
      listeners.addPropertyChangeListener(listener);
    }
    
    /**
     * <p>removePropertyChangeListener.</p>
     *
     * @param listener a {@link java.beans.PropertyChangeListener} object.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
      listeners.removePropertyChangeListener(listener);
    }
    
    /**
     * <p>addPropertyChangeListener.</p>
     *
     * @param propertyName a {@link java.lang.String} object.
     * @param listener a {@link java.beans.PropertyChangeListener} object.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
      listeners.addPropertyChangeListener(propertyName, listener);
    }
    
    /**
     * <p>removePropertyChangeListener.</p>
     *
     * @param propertyName a {@link java.lang.String} object.
     * @param listener a {@link java.beans.PropertyChangeListener} object.
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
      listeners.removePropertyChangeListener(propertyName, listener);
    }
  
}
