package beldetia.marvin.sketch.swing.modules.symbolsdialog.spi;

import java.awt.Component;
import java.util.Collection;

/**
 * This class is responsible for opening, and acting as a controller for a dialog asking
 * for a special symbol. Usually it will be a graphical table with the available symbols,
 * and any number of other components. It needs an implemented open method.
 */
public abstract class SymbolsDialogProvider {
    /**
     * Convenience overload that uses an LRU size of 5. Subclasses implement only the four-argument
     * open.
     */
    public void open(Component parent, Collection<Symbol> symbols,
            Editable editable) {
        open(parent, 5, symbols, editable);
    }

    public abstract void open(Component parent, int lruSize,
            Collection<Symbol> symbols, Editable editable);

}
