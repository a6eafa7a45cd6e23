/*
 * Builds buttons, toolbars and menu items by delegating to the default factories and attaching
 * itself as a listener. Clicking a button or toolbar, or choosing a menu item, then hands keyboard
 * focus back to the sketch canvas. Menus, menu bars and popup menus are returned with no listener;
 * only the items made by this factory get one. Template buttons are built separately, with a
 * tooltip that can show a preview image.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.swing.templates.TemplateAction;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.DefaultButtonFactory;
import beldetia.marvin.uif.component.DefaultMenuFactory;
import beldetia.marvin.uif.component.MenuFactory;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JToolTip;

public class SketchComponentFactory extends MouseAdapter implements ButtonFactory, MenuFactory, ActionListener {

    private static final int TOOLTIP_MARGIN = 20;
    /**
     * Receives focus after each click or menu action handled below.
     */
    private SketchCanvas canvas;

    public SketchComponentFactory(SketchCanvas canvas) {
        this.canvas = canvas;
    }

    public JButton createButton() {
        JButton result = DefaultButtonFactory.getInstance().createButton();
        result.addMouseListener(this);
        return result;
    }

    public JToggleButton createSplitToggleButton(JPopupMenu popupMenu) {
        JToggleButton result = DefaultButtonFactory.getInstance().createSplitToggleButton(popupMenu);
        result.addMouseListener(this);
        return result;
    }

    public JToggleButton createToggleButton() {
        JToggleButton result = DefaultButtonFactory.getInstance().createToggleButton();
        result.addMouseListener(this);
        return result;
    }

    public JToolBar createToolBar() {
        JToolBar result = DefaultButtonFactory.getInstance().createToolBar();
        result.addMouseListener(this);
        return result;
    }

    public JCheckBoxMenuItem createCheckBoxMenuItem() {
        JCheckBoxMenuItem result = DefaultMenuFactory.getInstance().createCheckBoxMenuItem();
        result.addActionListener(this);
        return result;
    }

    public JMenu createMenu() {
        return DefaultMenuFactory.getInstance().createMenu();
    }

    public JMenuBar createMenuBar() {
        return DefaultMenuFactory.getInstance().createMenuBar();
    }

    public JMenuItem createMenuItem() {
        JMenuItem result = DefaultMenuFactory.getInstance().createMenuItem();
        result.addActionListener(this);
        return result;
    }

    public JPopupMenu createPopupMenu() {
        return DefaultMenuFactory.getInstance().createPopupMenu();
    }

    public JRadioButtonMenuItem createRadioButtonMenuItem() {
        JRadioButtonMenuItem result = DefaultMenuFactory.getInstance().createRadioButtonMenuItem();
        result.addActionListener(this);
        return result;
    }

    /**
     * Runs for every component created with this listener attached. requestFocusInWindow only asks
     * for focus, and the request can be refused while the window is not focused.
     */
    public void mouseClicked(MouseEvent e) {
        canvas.requestFocusInWindow();
    }

    public void actionPerformed(ActionEvent e) {
        canvas.requestFocusInWindow();
    }

    /**
     * Unlike the other factory methods, this builds the button directly and attaches no focus
     * listener, only the platform rollover setup.
     */
    public JToggleButton createTemplateButton(final TemplateAction action) {

        JToggleButton button = new JToggleButton(action) {

            private static final long serialVersionUID = 8412057483732377037L;

            @Override
            public JToolTip createToolTip() {
                JToolTip toolTip = super.createToolTip();
                // When the button has no tooltip text, the tooltip becomes a fixed 260 by 260 box
                // holding the icon stored under the action's tooltipIcon key. When it has text,
                // the default tooltip is returned unchanged.
                if ((getToolTipText() == null) || getToolTipText().isEmpty()) {
                    // without tooltip text the template preview icon is shown
                    toolTip.setLayout(new FlowLayout(FlowLayout.CENTER));
                    JLabel label = new JLabel((Icon) action.getValue("tooltipIcon"));
                    int size = 260;

                    toolTip.setPreferredSize(new Dimension(size, size));
                    toolTip.add(label);
                }
                return toolTip;
            }
        };
        DefaultButtonFactory.configureMacRollover(button);
        return button;
    }
}
