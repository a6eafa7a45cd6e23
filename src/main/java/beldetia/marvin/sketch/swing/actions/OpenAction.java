/*
 * Swing action that opens a document through the panel's doOpen. It is enabled only when a panel
 * is attached and reports isReadEnabled, a state computed when the panel is supplied.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class OpenAction extends AbstractSketchAction {

    private static final long serialVersionUID = -3121825265895837142L;

    public OpenAction(SketchPanel panel) {
        super(panel);
        init();
    }
    
    public OpenAction() {
        
    }

    @Override
    public void setSketchPanel(SketchPanel p) {
        super.setSketchPanel(p);
        // Recomputes the enabled flag for the newly attached panel.
        init();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Guards against firing before any panel has been set, which the no-argument constructor
        // allows.
        if(getPanel() != null) {
            getPanel().doOpen();
        }
    }
    
    private void init() {
        // Evaluated only when a panel is supplied, so a later change to read permission is not
        // reflected here.
        setEnabled(getPanel() != null && getPanel().isReadEnabled());
    }

}
