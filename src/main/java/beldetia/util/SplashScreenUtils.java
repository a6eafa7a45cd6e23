package beldetia.util;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Shows the splash image of a product while the product starts.
 */
public final class SplashScreenUtils {

    /**
     * The products that have a splash image.
     */
    public enum Product {
        MarvinSketch, MarvinSketch_NET
    }

    /** The splash window shown, until it is disposed. */
    private static JWindow window;

    private SplashScreenUtils() {
    }

    /**
     * Shows the image in an undecorated window in the middle of the screen. Nothing is shown if
     * the image is missing.
     */
    public static void showSplashScreen(Product product, URL image) {
        if (image == null) {
            return;
        }
        // Only one splash window is kept; a previous one is closed first so it is not left open.
        disposeSplashScreen();
        window = new JWindow();
        // The product must not be null.
        window.setName(product.name());
        window.getContentPane().add(new JLabel(new ImageIcon(image)), BorderLayout.CENTER);
        window.pack();
        // With null, the window is centered on the screen.
        window.setLocationRelativeTo(null);
        window.setVisible(true);
    }

    /**
     * Closes the splash window, if one is shown.
     */
    public static void disposeSplashScreen() {
        if (window != null) {
            window.dispose();
            window = null;
        }
    }
}
