/*
 * Opens the recent-symbols popup. It wraps the given symbols and editor in a CharacterModel,
 * builds the view's button grid plus a More Symbols entry, and shows the popup beside the owner.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Editable;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.SymbolsDialogProvider;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JPopupMenu;

public class LRUDialog extends SymbolsDialogProvider {

    @Override
    public void open(Component owner, int position, Collection<Symbol> lruSymbols, Editable editable) {
        CharacterModel model = new CharacterModel(editable, lruSymbols);
        JPopupMenu menu = createPopup(new LRUView(model, owner));
        // Packing first yields the preferred size that is used to place the menu above or to the
        // left of the owner.
        menu.pack();
        int x = 0;
        int y = 0;
        // Position 1 puts the menu above the owner, 3 to its right, 5 below it and 7 to its left;
        // any other value is rejected.
        switch (position) {
            case 1:
                y = -menu.getPreferredSize().height;
                break;
            case 3:
                x = owner.getWidth();
                break;
            case 5:
                y = owner.getHeight();
                break;
            case 7:
                x = -menu.getPreferredSize().width;
                break;
            default:
                throw new IllegalArgumentException("Unknown position: " + position);
        }
        menu.show(owner, x, y);
    }

    private static JPopupMenu createPopup(LRUView view) {
        JPopupMenu menu = new JPopupMenu("Symbols");
        menu.add(view.getComponent());
        menu.addSeparator();
        menu.add(view.getMoreAction());
        return menu;
    }
    
}
