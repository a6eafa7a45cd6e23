/*
 * A static factory that hides the concrete type: callers get an RlogicDialog backed by
 * DefaultRlogicDialog, built from the panel and graph.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.rlogic.DefaultRlogicDialog;
import beldetia.struc.MoleculeGraph;

public class RlogicDialogBuilder {
    
    public static RlogicDialog buildRlogicDialog(SketchPanel sketchPanel, MoleculeGraph mg) {
        return new DefaultRlogicDialog(sketchPanel, mg);
    }
    
}
