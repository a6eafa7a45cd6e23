/*
 * Base for status bar components that reports no preferred order, returning -1.
 */
package beldetia.marvin.spi.ui;

public abstract class AbstractStatusBarComponent implements StatusBarComponent {

    @Override
    public int getOrder() {
        return -1;
    }
}
