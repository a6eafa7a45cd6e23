package beldetia.marvin.view.swing;

/**
 * Helper class for creating {@link TableSupport} instances.
 */
public class TableSupportCreator {

    /**
     * Creates a new TableSupport for the given panel.
     */
    public static TableSupport create(ViewPanel vpan) {
        return new TableSupport(vpan);
    }

}
