/*
 * Measures and prints labelled wall-clock milliseconds since the last startTiming call, or since
 * class loading if never called.
 */
package beldetia.marvin;

public class TimeUtils {
    private static long startTime = System.currentTimeMillis();

    public static void startTiming() {
        startTime = System.currentTimeMillis();
    }

    public static void endTiming(String string) {
        long duration = ((System.currentTimeMillis() - startTime));
        System.out.println("[TIME] " + string + ": " + duration);
    }
}
