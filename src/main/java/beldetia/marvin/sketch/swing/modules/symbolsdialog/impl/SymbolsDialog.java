/*
 * Modal "Symbol" dialog over a SymbolsPM. Its content panel is a SymbolsView on that model, and
 * its button bar holds a single insert button bound to the model's insert action.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import com.jgoodies.forms.builder.ButtonBarBuilder;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;

final class SymbolsDialog extends AbstractDialog {

    private final SymbolsPM model;
    private SymbolsView view;

    public SymbolsDialog(final Window window, final SymbolsPM model) {
        super(window, "Symbol", true);
        this.model = model;
    }

    @Override
    protected Component getInitialFocusedComponent() {
        // Requires buildContentPanel to have run, since view is only set there.
        return view.getInitialFocusedComponent();
    }

    @Override
    protected JComponent buildButtonBar() {
        JButton insertButton = new JButton(model.getInsertAction());
        // Made the default button, so Enter in the dialog triggers insert.
        getRootPane().setDefaultButton(insertButton);

        ButtonBarBuilder builder = new ButtonBarBuilder();
        builder.addGlue();
        builder.addButton(insertButton);
        builder.setLeftToRight(false);
        return builder.getPanel();
    }

    @Override
    protected JComponent buildContentPanel() {
        view = new SymbolsView(model);
        return view.getComponent();
    }
    
}
