/*
 * Lays out the content of the recent-symbols popup. The LRUModel's symbol actions become square
 * toolbar buttons in a six-column grid of at most four rows. Buttons are created in
 * buildComponent, so createButtonPane relies on initComponents having run first. Each button also
 * closes the popup it sits in once clicked, and the More action is handed out separately for the
 * menu.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.AbstractView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

final class LRUView extends AbstractView {

    private static final int COLUM_COUNT = 6;
    /**
     * 6 × 4 = 24 buttons. The same cap is passed to LRUModel, so both limit the list to it.
     */
    private static int MAX_ACTION_COUNT = COLUM_COUNT * 4;
    private List<JButton> buttons;
    private LRUModel model;

    public LRUView(CharacterModel model, Component owner) {
        this.model = new LRUModel(model, owner, MAX_ACTION_COUNT);
    }

    private void initComponents() {
        buttons = new ArrayList<JButton>();

        Action[] actions = model.getSymbolActions();
        for (int i = 0; i < Math.min(MAX_ACTION_COUNT, actions.length); ++i) {
            buttons.add(createButton(actions[i]));
        }
    }

    private static JButton createButton(Action action) {
        JButton result = new JButton(action) {
            @Override
            public Dimension getPreferredSize() {
                // Makes the button square by setting both sides to the larger one, so 18x22
                // becomes 22x22 and 30x22 becomes 30x30.
                Dimension d = super.getPreferredSize();
                if (d == null) {
                    return null;
                }
                d.width = Math.max(d.width, d.height);
                d.height = d.width;
                return d;
            }
        };
        result.putClientProperty("JButton.buttonType", "toolbar"); //NOI18N
        // Margins are set to zero except under the Aqua look and feel.
        if (!Utils.isLafAqua()) {
            result.setMargin(new Insets(0, 0, 0, 0));
        }
        result.setAlignmentY(0.5f);
        result.setAlignmentX(0.5f);
        result.putClientProperty(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Not focusable, so a click leaves keyboard focus where it was.
        result.setFocusable(false);
        result.setRolloverEnabled(true);
        result.addActionListener(new PopupHandler());
        return result;
    }

    @Override
    protected JComponent buildComponent() {
        initComponents();
        JPanel result = new JPanel();
        result.setLayout(new BoxLayout(result,BoxLayout.Y_AXIS));
        result.add(createButtonPane());
        return result;
    }

    private Component createButtonPane() {
        JToolBar result = new JToolBar();
        result.setBorder(BorderFactory.createEmptyBorder());
        result.setFloatable(false);
        result.setRollover(true);
        // Zero rows lets the grid add rows as needed for COLUM_COUNT columns.
        result.setLayout(new GridLayout(0,COLUM_COUNT,0,0));
        for (JButton button : buttons) {
            result.add(button);
        }
        return result;
    }

    public Action getMoreAction() {
        return model.getMoreSymbolsAction();
    }

    private static class PopupHandler implements ActionListener {

        public PopupHandler() {
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Finds the popup that encloses the clicked button; a button outside any popup is left
            // alone.
            JPopupMenu popup = (JPopupMenu) SwingUtilities.getAncestorOfClass(JPopupMenu.class, (Component) e.getSource());
            if (popup != null) {
                popup.setVisible(false);
            }
        }
    }
    
}
