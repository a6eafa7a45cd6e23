/*
 * Launcher entry point that picks a splash image from the "splash" system property, shows it, runs
 * the main application through MarvinSplashScreen, and then removes the splash.
 */
package beldetia.marvin.beans.splash;

import beldetia.marvin.SketchApplication;
import beldetia.util.SplashScreenUtils;

public class MSketchSplasher {
    public static void main(String[] args) {
        String splashScreenPath = System.getProperty("splash");

        // Falls back to the default image when the property is unset, names the blue variant, or
        // cannot be found as a resource relative to SketchApplication.
        if (splashScreenPath == null || (
                splashScreenPath.endsWith("sketch-splash-blue.jpg") || 
                SketchApplication.class.getResource(splashScreenPath) == null
            )) {
            splashScreenPath = "beans/splash/msketch.png";
        }

        // The red variant is checked after the fallback, so it applies only when that resource
        // exists; it selects a different product and image.
        if (splashScreenPath.endsWith("sketch-splash-red.jpg")) {
            SplashScreenUtils.showSplashScreen(
                SplashScreenUtils.Product.MarvinSketch_NET,
                SketchApplication.class.getResource("beans/splash/msketchdotnet.png")
            );
        } else {
            SplashScreenUtils.showSplashScreen(
                SplashScreenUtils.Product.MarvinSketch,
                SketchApplication.class.getResource(splashScreenPath)
            );
        }

        MarvinSplashScreen.invokeMain(args);

        // Runs only after invokeMain returns.
        MarvinSplashScreen.disposeSplash();
    }

}
