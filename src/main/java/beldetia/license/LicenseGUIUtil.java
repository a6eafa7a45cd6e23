/*
 * Static helpers that build the common pieces of the license screens: a title label, an icon
 * loaded from the classpath and a read-only wrapping text area.
 */
package beldetia.license;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

class LicenseGUIUtil {

    public static JLabel createTitleLabel(String title) {
        JLabel titleLabel = new JLabel(title);
        // Leaves 16 pixels below the title, before the following content.
        titleLabel.setBorder(new EmptyBorder(0, 0, 16, 0));
        titleLabel.setFont(LicenseGUIConstants.TITLE_FONT);
        return titleLabel;
    }

    /**
     * getResource returns null for a missing path, and the ImageIcon constructor then throws
     * NullPointerException; the catch turns that into an empty icon instead of a failure.
     */
    public static ImageIcon createIcon(String path) {
        try {
            URL url = LicenseGUIUtil.class.getResource(path);
            return new ImageIcon(url);
        } catch (NullPointerException npe) {
            return new ImageIcon();
        }
    }

    public static JTextArea createSimpleTextArea(String text) {
        JTextArea textArea = new JTextArea();
        textArea.setFocusable(false);
        textArea.setEditable(false);
        textArea.setText(text);
        textArea.setWrapStyleWord(true);
        textArea.setLineWrap(true);
        // Transparent and unfocusable, so the area reads like a multi-line label over the parent's
        // background.
        textArea.setOpaque(false);
        textArea.setFont(LicenseGUIConstants.BASE_FONT);

        return textArea;
    }
}
