/*
 * Hands a fixed list of classpath icon paths to IconLoaderTask, and the static block runs one
 * instance when the class is first initialized, so merely loading this class triggers the run.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.uif.resource.IconLoaderTask;

public class SketchIconLoaderTask extends IconLoaderTask {
    
    static {
        new SketchIconLoaderTask().run();
    }
    
    public SketchIconLoaderTask() {
        super(new String[]{
            "com/beldetia/icons/marvin/charge_plus16.png",
            "com/beldetia/icons/common/color24.png",
            "com/beldetia/icons/common/open24.png",
            "com/beldetia/icons/reactions/reaction_arrow_b24.png",
            "com/beldetia/icons/graphics/bracket_braces24.png",
            "com/beldetia/icons/bonds/bond_aromatic16.png",
            "com/beldetia/icons/marvin/electronflow1e24.png",
            "com/beldetia/icons/marvin/absolute_stereo16.png",
        });
    }
}
