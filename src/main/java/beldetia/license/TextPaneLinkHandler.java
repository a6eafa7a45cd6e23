package beldetia.license;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens the links of an HTML text pane in the web browser. Registered both as hyperlink and as
 * mouse listener of the pane: the hand cursor shown over a link is reset when the mouse leaves
 * the pane.
 */
class TextPaneLinkHandler extends MouseAdapter implements HyperlinkListener {

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only a click opens the link; entering and leaving events are ignored here.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            try {
                // Any failure, such as a desktop without browse support or a URL that is not a
                // valid URI, is caught, so a click never throws out of the listener.
                Desktop.getDesktop().browse(e.getURL().toURI());
            } catch (Exception ex) {
                // no browser on this machine
                LicenseHandler.installLogger.log(Level.INFO, "Cannot open " + e.getURL(), ex);
            }
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // The pane may still show the hand cursor from a link, so it is reset on leaving.
        e.getComponent().setCursor(Cursor.getDefaultCursor());
    }
}
