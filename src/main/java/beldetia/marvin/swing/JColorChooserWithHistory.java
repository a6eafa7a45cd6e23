package beldetia.marvin.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.swing.colorchooser.SwatchChooserPanelWithRecentHistory;

import java.awt.Color;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.colorchooser.AbstractColorChooserPanel;

/**
 * This is a wrapper class for a customized JColorChooser panel which enables
 * to display <em>Recent colors</em> history above the color swatch
 */
public class JColorChooserWithHistory {

    public static Color showDialog(Component component, String title,
            Color initialColor, UserSettings userSettings) throws HeadlessException {

        // A null initial color falls back to white.
        Color initColor = initialColor != null ? initialColor : Color.white;
        CustomJColorChooser pane = new CustomJColorChooser(initColor, userSettings);
        ColorTracker ok = new ColorTracker(pane);
        // The dialog is modal and gets only an OK handler; cancel or close leaves the tracker
        // empty, so the method returns null.
        JDialog dialog = JColorChooser.createDialog(component, title, true, // modal 
                pane, ok, /* OK button handler */
                null);
        dialog.addComponentListener(new DisposeOnClose(pane));
        // show() blocks until the modal dialog is hidden, so the tracker already holds the result
        // when it is read.
        dialog.show(); // blocks until user brings dialog down...
        return ok.getColor();
    }

    /**
     * This is a special kind of {@link JColorChooser}, where the "Swatches" tab
     * is displaying the {@link SwatchChooserPanelWithRecentHistory} panel
     * instead of the default {@code DefaultSwatchChooserPanel} implementation.
     */
    static class CustomJColorChooser extends JColorChooser {
        
        private final SwatchChooserPanelWithRecentHistory swatch;
        
        /**
         * Constructor for the class
         * @param color the initially selected color
         * @param userSettings
         */
        public CustomJColorChooser(Color color, UserSettings userSettings) {
            super(color);
            
            // A mutable copy is needed because Arrays.asList gives a fixed-size list that rejects
            // remove and add.
            List<AbstractColorChooserPanel> choosers = new ArrayList<AbstractColorChooserPanel>(
                    Arrays.asList(getChooserPanels()));
            
            // === Do not use the default "Swatches" tab, delete it:
            choosers.remove(0); // remove DefaultSwatchChooserPanel on index 0
            
            // === Use SwatchChooserPanelWithRecentHistory in a new "Swatches" tab:
            swatch = new SwatchChooserPanelWithRecentHistory(userSettings);
            // Inserting at index 0 keeps the custom swatch panel as the first tab, where the
            // default one was.
            choosers.add(0, swatch);
            
            setChooserPanels(choosers.toArray(new AbstractColorChooserPanel[0]));
        }
    }

    static class DisposeOnClose extends ComponentAdapter implements Serializable {

        private CustomJColorChooser chooser;

        public DisposeOnClose(CustomJColorChooser colorChooser) {
            this.chooser = colorChooser;
        }
        
        @Override
        public void componentHidden(ComponentEvent e) {
            // Disposing once the dialog is hidden frees its native resources, since the dialog is
            // not reused.
            Window w = (Window) e.getComponent();
            w.dispose();
        }
    }

    static class ColorTracker implements ActionListener, Serializable {

        private CustomJColorChooser chooser;
        private Color color;

        public ColorTracker(CustomJColorChooser colorChooser) {
            chooser = colorChooser;
        }

        public void actionPerformed(ActionEvent e) {
            // Called only by the OK button, so the color is recorded only on confirmation.
            color = chooser.getColor();
        }

        public Color getColor() {
            return color;
        }
    }
}
