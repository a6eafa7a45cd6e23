package beldetia.marvin.util;

/**
 * Shows that a long operation (such as loading a module) is running.
 */
public interface HourglassHandler {

    /**
     * An operation starts; calls may nest.
     */
    void beginHourglass();

    /**
     * The operation started by the matching {@link #beginHourglass()} ended.
     */
    void endHourglass();
}
