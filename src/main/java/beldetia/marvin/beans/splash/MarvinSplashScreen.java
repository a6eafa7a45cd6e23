package beldetia.marvin.beans.splash;

import beldetia.marvin.SketchApplication;
import beldetia.util.SplashScreenUtils;

/**
 * Starts the editor behind the splash screen that {@link MSketchSplasher} shows, and takes the
 * splash screen down once the editor's windows are up.
 */
public final class MarvinSplashScreen {

    private MarvinSplashScreen() {
    }

    /**
     * Runs the editor's main method; it returns when the first windows are shown.
     */
    public static void invokeMain(String[] args) {
        // Returns once the first windows are up; only then is it time to close the splash.
        SketchApplication.main(args);
    }

    /**
     * Closes the splash screen.
     */
    public static void disposeSplash() {
        // Closes both the shared splash screen and this package's own one.
        SplashScreenUtils.disposeSplashScreen();
        SplashScreen.disposeSplash();
    }
}
