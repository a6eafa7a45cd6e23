/*
 * Action that shows or hides the panel's current menu bar and reflects the bar's visibility as a
 * non-radio selected state. It follows the bar by listening for panel menu bar changes and by
 * attaching a component listener to whichever bar is current. Showing or hiding the bar from
 * elsewhere therefore also refreshes the enabled and selected state. Setting a panel later reruns
 * the same wiring through init.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JMenuBar;

/**
 * {@link SketchAction} that shows or hides the menubar.
 */
public class ToggleMenuBarAction extends AbstractSketchAction {

    private static final long serialVersionUID = -145304103168737263L;

    private JMenuBar menubar;
    private ComponentListener visibilityHandler;

    /**
     * Creates a new instance of ToggleMenuBarAction
     */
    public ToggleMenuBarAction() {
        AbstractExtendedAction.setRadio(this, false);
    }

    /**
     * Creates a new instance of ToggleMenuBarAction.
     */
    public ToggleMenuBarAction(SketchPanel sketchPanel) {
        super(sketchPanel);
        AbstractExtendedAction.setRadio(this, false);
        init();
    }

    private void init() {
        visibilityHandler = new VisibilityHandler();
        getPanel().addMenuBarChangeListener(new MenuBarChandler());
        handleMenuBarChange();
    }

    private void handleMenuBarChange() {
        if (menubar != null) {
            // Detaching from the previous bar first keeps the single visibilityHandler attached
            // only to the current bar, so an old bar's show or hide events stop updating this
            // action.
            menubar.removeComponentListener(visibilityHandler);
        }
        menubar = getPanel().getCurrentMenuBar();
        
        if (menubar != null) {
            menubar.addComponentListener(visibilityHandler);
        }
        update();
    }

    private void update() {
        // The action is enabled only when a panel is set and it has a menubar.
        setEnabled(getPanel() != null && menubar != null);
        AbstractExtendedAction.setSelected(this, menubar != null && menubar.isVisible());
    }

    @Override
    public void setSketchPanel(SketchPanel panel) {
        super.setSketchPanel(panel);
        init();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Visibility is flipped based on the tracked menubar field, and update then runs at once
        // so the selected state does not wait for the component event.
        getPanel().getCurrentMenuBar().setVisible(!menubar.isVisible());
        update();
    }
    
    private class MenuBarChandler extends MenuBarChangeListener {

        @Override
        public void menuBarChanged(JMenuBar menubar) {
            handleMenuBarChange();
        }
    }
    
    private class VisibilityHandler extends ComponentAdapter {
        @Override
        public void componentHidden(ComponentEvent e) {
            update();
        }
        @Override
        public void componentShown(ComponentEvent e) {
            update();
        }
    }
}
