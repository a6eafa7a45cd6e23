package beldetia.marvin.spi.ui;

/**
 * Allows implementing classes to define where they intend to be displayed.
 */
public interface OrderedUIElement {
    /**
     * 
     * @return the order of the element. -1 meaning not specified.
     */
    int getOrder();
}
