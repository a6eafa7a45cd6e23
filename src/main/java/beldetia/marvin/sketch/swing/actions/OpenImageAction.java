/*
 * Swing action that forwards every firing to the panel's doOpenImage, without its own enabled
 * logic.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class OpenImageAction extends AbstractSketchAction {

    private static final long serialVersionUID = 2260327801122807550L;

    @Override
    public void setSketchPanel(SketchPanel p) {
        // Only delegates to the superclass, so attaching a panel adds no behaviour here.
        super.setSketchPanel(p);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().doOpenImage();
    }

}
