/*
 * Wraps one MSketchPane as an Externalizable bean, passing both serialization directions straight
 * to the pane so the stream holds only the pane's own data.
 */
package beldetia.marvin.beans;

import com.beldetia.common.annotations.PublicAPI;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

@PublicAPI
public class MSketch implements Externalizable {
    
    private static final long serialVersionUID = 0L;
    
    private MSketchPane sketchPane;

    /**
     * Externalizable deserialization calls this public no-arg constructor; the fresh pane it
     * creates is what readExternal then fills.
     */
    public MSketch() {
        sketchPane = new MSketchPane();
    }

    public MSketch(MSketchPane pane) {
        this.sketchPane = pane;
    }

    public MSketchPane getMSketchPane() {
        return sketchPane;
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        sketchPane.readExternal(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        sketchPane.writeExternal(out);
    }
}
