/*
 * EMF graphics that also implements OleGraphics2DIface, so code checking for that interface can
 * recognize its output. Both create methods build children as this subclass, so a child keeps the
 * interface too. Before each child is made, a graphics-save record is written to the stream. An
 * IOException from that write goes to handleException, and the child is still returned.
 */
package beldetia.marvin.io.formats.vectgraphics;

import beldetia.marvin.io.formats.OleGraphics2DIface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.emf.EMFGraphics2D;

/**
 * EmfOleGraphics2D is subclass of EMFGraphics2D that implements OleGraphics2DIface.
 */
public class EmfOleGraphics2D extends EMFGraphics2D implements OleGraphics2DIface{

    public EmfOleGraphics2D(File file, Dimension size) throws FileNotFoundException {
        super(file, size);
    }

    public EmfOleGraphics2D(File file, Component component) throws FileNotFoundException {
        super(file, component);
    }

    public EmfOleGraphics2D(OutputStream os, Dimension size) {
        super(os, size);
    }

    public EmfOleGraphics2D(OutputStream os, Component component) {
        super(os, component);
    }

    /**
     * Copy constructor used by both create methods; onDispose is passed on to the EMF parent
     * unchanged.
     */
    protected EmfOleGraphics2D(EmfOleGraphics2D g, boolean onDispose) {
        super(g, onDispose);
    }

  /**
   * Returns an EmfOleGraphics2D copy of this graphics.
   */
    public Graphics create() {
        try {
            writeGraphicsSave();
        } catch(IOException e) {
            handleException(e);
        }
        return new EmfOleGraphics2D(this, true);
    }


    public Graphics create(double x, double y, double width, double height) {
        try {
            writeGraphicsSave();
        } catch(IOException e) {
            handleException(e);
        }
        VectorGraphics g = new EmfOleGraphics2D(this, true);
        // For create(10, 20, 50, 30), the child's origin is at (10, 20) in the parent's space, and
        // drawing is clipped to a 50 by 30 box starting there.
        g.translate(x, y);
        g.clipRect(0, 0, width, height);
        return g;
    }

    /**
     * Gives, for example, "…EmfOleGraphics2D#123[size,background]", built from getSize() and
     * getBackground().
     */
    public String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append(this.getClass().getName());
	sb.append('#');
	sb.append(this.hashCode());
	sb.append("[");
	sb.append(getSize());
	sb.append(",");
	sb.append(getBackground());
	sb.append("]");
	return sb.toString();
    }
}
