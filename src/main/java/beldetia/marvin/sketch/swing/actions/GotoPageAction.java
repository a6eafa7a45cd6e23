/*
 * Page action that forwards every firing to the panel's doGoToPageFromMenu, which handles choosing
 * the page.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public final class GotoPageAction extends AbstractPageAction {

    private static final long serialVersionUID = -4171545559012357036L;

    public GotoPageAction() {
        
    }
    public GotoPageAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        // Nothing in the ActionEvent is read, so the target page comes from the panel.
        getPanel().doGoToPageFromMenu();
        
    }



}
