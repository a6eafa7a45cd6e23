/*
 * Wraps one MViewPane as an Externalizable bean; readExternal and writeExternal forward the stream
 * to the pane, so the serialized form is exactly the pane's.
 */
package beldetia.marvin.beans;

import com.beldetia.common.annotations.PublicAPI;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

@PublicAPI
public class MView implements Externalizable {
    
    private static final long serialVersionUID = 0L;
    
    private MViewPane viewPane;

    /**
     * Deserialization of an Externalizable uses this public no-arg constructor, so the pane must
     * exist here before readExternal delegates to it.
     */
    public MView() {
        viewPane = new MViewPane();
    }

    public MView(MViewPane pane) {
        this.viewPane = pane;
    }

    public MViewPane getMViewPane() {
        return viewPane;
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        viewPane.readExternal(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        viewPane.writeExternal(out);
    }
}
