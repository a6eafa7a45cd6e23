/*
 * Turns a CharacterModel's recent symbols into Swing actions for the popup. There is one action
 * per symbol, up to a fixed count, and each one inserts its symbol; one more action opens the full
 * symbols dialog on the same model. The actions are built once in the constructor, so later
 * changes to the model's list do not show up in them.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public final class LRUModel {
    
    private final CharacterModel model;
    private final Component component; //Sub dialogs relative here
    private final int maxActionCount;
    private Collection<Action> actions;
    private Action moreSymbolsAction;

    public LRUModel(final CharacterModel model, final Component owner, int maxActionCount) {
        this.model = model;
        this.component = owner;
        this.maxActionCount = maxActionCount;
        initSwingModels();
    }

    private void initSwingModels() {
        moreSymbolsAction = new MoreSymbolsAction();
        actions = new ArrayList<Action>();
        for (Symbol symbol : head(model.getSymbols(), maxActionCount)) {
            actions.add(new SymbolAction(symbol));
        }
    }

    /**
     * Returns the collection itself when it already fits; otherwise returns a view over the first
     * size elements of a copy.
     */
    private static <E> Collection<E> head(Collection<E> c, int size) {
        if (c.size() <= size) {
            return c;
        }
        return new ArrayList<E>(c).subList(0, size);
    }

    protected void openSymbolsDialog() {
        // Parents the dialog on the window that holds the owner component.
        new SymbolsDialog(SwingUtilities.getWindowAncestor(component),
                new SymbolsPM(model)).open();
    }

    protected void insert(Symbol symbol) {
        // Selects the symbol first, because insert acts on the model's current symbol.
        model.setSymbol(symbol);
        model.insert();
    }

    public Action[] getSymbolActions() {
        // Returns a new array on each call.
        return actions.toArray(new Action[actions.size()]);
    }

    public Action getMoreSymbolsAction() {
        return moreSymbolsAction;
    }

    private class SymbolAction extends AbstractAction {

        private final Symbol symbol;

        public SymbolAction(Symbol symbol) {
            this.symbol = symbol;
            // The label is HTML so that the button draws the character in the symbol's own font
            // family. The tooltip uses the symbol's text form.
            putValue(Action.NAME, "<html><font face=\"" + symbol.getFontFamily()
                    + "\" style=\"font-size:12px\">"
                    + Symbol.newString(symbol.getCharacter()) + "</font></html>");
            putValue(Action.SHORT_DESCRIPTION, symbol.toString());
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            insert(symbol);
        }
    }

    private class MoreSymbolsAction extends AbstractAction {

        public MoreSymbolsAction() {
            super("More Symbols...");
            // The icon is loaded from the classpath.
            putValue(Action.SMALL_ICON, new ImageIcon(LRUModel.class.getResource("/com/beldetia/icons/font/symbol16.png")));
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
            putValue(Action.SHORT_DESCRIPTION, "Insert Symbol");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            openSymbolsDialog();
        }
    }
    
}
