package beldetia.marvin.spi.ui;

public interface NamedUIElement {
    /**
     * Key looked up in the implementing class's resource bundle to get the display name.
     */
    public static final String BUNDLE_ID_HUMAN_READABLE_NAME = "humanReadableName";
    
    /**
     * Can be used for showing a user-readable name of the element.
     * @return The human readable name of the panel.
     */
    String getVisibleName();
    
    /**
     * Can be used for identifying the element. Don't use for
     * display purposes.
     * @return The name (for identification of the panel)
     */
    String getName();
}
