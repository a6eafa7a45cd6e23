/*
 * LineSM set up for polylines: the constructor passes a fresh MPolyline template with the polyline
 * flag set, so clicks keep extending one polyline until a double click. Its serialization writes
 * only its own version byte 0 and rejects higher versions, while LineSM writes its own fields
 * separately.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.graphics.MPolyline;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PolylineSM extends LineSM {

	private static final long serialVersionUID = 4787981184558760404L;

	public PolylineSM(MolEditor editor, ToolOwner owner, PaintSettings paintSettings, MolPainterTransformations transformations) {
        super(editor, owner, new MPolyline(), true, paintSettings, transformations);
    }

	
    // -- Serialization of sketcher session
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
    }

    private void readObject(ObjectInputStream ois) throws IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
    }
    
}
