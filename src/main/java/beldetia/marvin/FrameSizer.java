/*
 * Chooses a frame's starting size from a requested dimension, capped at 90% of the screen. Without
 * a usable request, the frame gets a square whose side is the smaller screen dimension divided by
 * the golden ratio. If the capped size reaches the limit in width or height, the frame gets that
 * square instead and is maximized in the matching direction. The frame is packed afterwards.
 */
package beldetia.marvin;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;

class FrameSizer {
    
    private static final double PHI = (1 + Math.sqrt(5)) / 2; //1.618 the golden ratio
    
    private FrameSizer() {
    }
    
    static void setSize(JFrame frame, Dimension dimension) {
        // A null, zero or negative width or height falls back to the square; for a 1920x1080
        // screen that is 667x667.
        Dimension preferredSize = isValidDimension(dimension) ? dimension : getQuadraticSize();
        setPossibleSize(frame, preferredSize);        
        frame.pack();
    }
    
    private static boolean isValidDimension(Dimension d) {
        return d != null && d.getHeight() > 0 && d.getWidth() > 0;
    }    
    
    private static void setPossibleSize(JFrame frame, Dimension preferred) {
        Dimension fullScreenSize = getShrunkScreenSize();
        Dimension maximumPossible = new Dimension(
            (int) Math.min((preferred.getWidth()), fullScreenSize.getWidth()),
            (int) Math.min(preferred.getHeight(), fullScreenSize.getHeight()));
        // Example on a 1920x1080 screen: the limit is 1728x972, so a request of 3000x500 becomes
        // 1728x500, matches the limit in width, and the frame is maximized horizontally.
        if (hasEqualWidthOrHeight(maximumPossible, fullScreenSize)) {
            frame.setPreferredSize(getQuadraticSize());
            if (maximumPossible.equals(fullScreenSize)) {
                frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
            }
            // one of them or both have same length as full screen size
            else if (maximumPossible.getWidth() == fullScreenSize.getWidth()) {
                frame.setExtendedState(JFrame.MAXIMIZED_HORIZ);
            } else {
                frame.setExtendedState(JFrame.MAXIMIZED_VERT);
            }
        } else {
            frame.setPreferredSize(maximumPossible);
        }
    }

    private static boolean hasEqualWidthOrHeight(Dimension one, Dimension other) {
        return one.getWidth() == other.getWidth() || one.getHeight() == other.getHeight();
    }

    private static Dimension getShrunkScreenSize() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        return new Dimension((int) (screen.getWidth() * 0.9), (int) (screen.getHeight() * 0.9));
    }
    
    private static Dimension getGoldenRatio() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        return new Dimension(getRoundedRatio(screenSize.getWidth()), 
                getRoundedRatio(screenSize.getHeight()));
    }    
    
    private static int getRoundedRatio(double v) {
        // Rounds before dividing and truncates after, so 1920 gives 1186 and 1080 gives 667.
        return (int) (Math.round(v) / PHI);
    }    
    
    private static Dimension getQuadraticSize() {
        Dimension goldenArea = getGoldenRatio();
        int min = (int) Math.min(goldenArea.getWidth(), goldenArea.getHeight());
        return new Dimension(min, min);
    }    
    
}
