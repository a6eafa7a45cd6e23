/*
 * Shows a splash image in one undecorated frame held in a static field. Either splash overload
 * creates and shows the frame only when none is currently held. disposeSplash closes the frame and
 * clears the field, so a later splash call can create a new one.
 */
package beldetia.marvin.beans.splash;

import java.awt.Image;
import java.awt.MediaTracker;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class SplashScreen extends JFrame {
    private static SplashScreen instance;

    private SplashScreen(Image image) {
        super("Splash screen", SplashUtils.getActiveScreenDevice().getDefaultConfiguration());

        // MediaTracker blocks until the image has loaded, so its size is known before layout. An
        // interruption is ignored, and the load status is checked next.
        MediaTracker mt = new MediaTracker(this);
        mt.addImage(image, 0);
        try {
            mt.waitForID(0);
        } catch (InterruptedException e) {
            //ignore
        }

        // On a load error the constructor returns early, so the frame gets no label or size but is
        // still made visible by displaySplash.
        if (mt.isErrorID(0)) {
            return;
        }

        JLabel imageLabel = new JLabel(new ImageIcon(image));
        add(imageLabel);

        setSize(imageLabel.getPreferredSize());
        // Undecorated mode must be set before the frame becomes displayable; here it happens
        // before setVisible.
        setUndecorated(true);

        // Centring comes after setSize, so it uses the image's size.
        SplashUtils.center(this);
    }

    public static void splash(SplashUtils.Product product) {
        if (instance == null) {
            // Uses a fresh default SplashConfig.
            Image image = SplashUtils.getSplashImage(product, new SplashUtils.SplashConfig());
            displaySplash(image);
        }
    }

    public static void splash(SplashUtils.Product product, SplashUtils.SplashConfig config) {
        if (instance == null) {
            Image image = SplashUtils.getSplashImage(product, config);
            displaySplash(image);
        }
    }

    private static void displaySplash(Image image) {
        // Both splash overloads reach this only when instance is null, so on those paths this call
        // finds nothing to dispose.
        disposeSplash();

        instance = new SplashScreen(image);
        instance.setVisible(true);
        instance.repaint();
    }

    /**
     * Once the field is cleared, further calls do nothing.
     */
    public static void disposeSplash() {
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
    }
}
