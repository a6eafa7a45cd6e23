package beldetia.marvin.io.formats.vectgraphics;

import java.awt.Dimension;
import java.io.OutputStream;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.ps.EPSGraphics2D;

/**
 * Encapsulated PostScript (EPS) image exporter.
 */
public class EpsExport extends VectGraphicsExport {

    /**
     * Construction declares ClassNotFoundException and UnsupportedClassVersionError, so callers
     * creating this exporter must handle both.
     */
    public EpsExport() throws ClassNotFoundException, UnsupportedClassVersionError {
        super("EPS", "org.freehep.graphicsio.ps.EPSGraphics2D");
    }

    @Override
    protected VectorGraphics newVectorGraphics(OutputStream out, Dimension d) {
        return new EPSGraphics2D(out, d);
    }
}
