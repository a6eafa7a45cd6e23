/*
 * Shows one image in a frame whose content pane holds a single canvas, with a file menu carrying a
 * close action and a help menu supplied by the view panel. Closing the window or pressing Escape
 * asks the view panel to hide the frame. setViewPanel must be called before init, because init and
 * both close handlers use that panel.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

public final class ImageViewFrame extends JFrame implements WindowListener, KeyListener {


    private BasicActions basicActions;

    private ViewPanel viewPanel;


    public ImageViewFrame() {
        System.out.println("ViewFrame!");
        addWindowListener(this);
        addKeyListener(this);
        this.basicActions = new BasicActions();
        basicActions.addWindowCloseAction(this, this);        
    }


    public void setViewPanel(ViewPanel panel) {
        this.viewPanel = panel;
    }


    public void init(Image image) {

        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);
        JMenu menu = BasicActions.createFileMenu();
        menu.setMnemonic('F');
        basicActions.getWindowCloseAction().addTo(menu, 0);
        menubar.add(menu);
        menu = viewPanel.addHelpMenu(menubar, false, null);

        // Clearing the content pane first lets init be called again with another image without
        // stacking canvases.
        getContentPane().removeAll();
        // A 1x1 grid stretches the canvas over the whole content area.
        getContentPane().setLayout(new GridLayout(1,1));
        getContentPane().add(new ImageViewCanvas(image));

        // pack sizes the frame to the canvas's preferred size.
        pack();
    }


    public void windowOpened(WindowEvent ev) {}
    public void windowClosing(WindowEvent ev) {viewPanel.hideWindow(this);}
    public void windowClosed(WindowEvent ev) {}
    public void windowIconified(WindowEvent ev) {}
    public void windowDeiconified(WindowEvent ev) {}
    public void windowActivated(WindowEvent ev) {}
    public void windowDeactivated(WindowEvent ev) {}

    public void paint() {
    }

    public void keyReleased(KeyEvent ev) {}
    /**
     * Only fires while the frame itself has keyboard focus, since the listener is registered on
     * the frame.
     */
    public void keyPressed(KeyEvent ev) {
        int key = ev.getKeyCode();
        if (key == KeyEvent.VK_ESCAPE) {
            viewPanel.hideWindow(this);
        }
    }
    public void keyTyped(KeyEvent ev) {}


}
