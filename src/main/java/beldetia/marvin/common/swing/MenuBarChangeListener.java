/*
 * Abstract callback whose subclasses receive a JMenuBar through menuBarChanged.
 */
package beldetia.marvin.common.swing;

import javax.swing.JMenuBar;

public abstract class MenuBarChangeListener {
    public abstract void menuBarChanged(JMenuBar menuBar);
}
