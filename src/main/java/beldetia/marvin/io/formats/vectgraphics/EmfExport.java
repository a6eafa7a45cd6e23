/*
 * Exports to EMF by giving the shared vector-graphics export base a FreeHEP EMF graphics whose
 * text is drawn as shapes. The "ole" format option switches to the OLE subclass. parseOption lets
 * the base class try each option first. open turns transparency back on after the base open.
 */
package beldetia.marvin.io.formats.vectgraphics;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.MPropertyContainer;

import java.awt.Dimension;
import java.io.OutputStream;
import java.util.Properties;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.AbstractVectorGraphicsIO;
import org.freehep.graphicsio.emf.EMFGraphics2D;

public class EmfExport extends VectGraphicsExport {
    /**
     * Set only by parseOption and read by newVectorGraphics, so options must be parsed before any
     * graphics is created.
     */
    private boolean isOleEmf = false;
    public EmfExport() throws ClassNotFoundException, UnsupportedClassVersionError {
        super("EMF", "org.freehep.graphicsio.emf.EMFGraphics2D");
	transparency = true;
    }

  /**
   * Creates an EMF graphics (an OLE one if the "ole" option was given)
   * that renders text as shapes.
   */
    protected VectorGraphics newVectorGraphics(OutputStream out, Dimension d) {
	EMFGraphics2D emfGraphics2D;
	if (isOleEmf) {
	    emfGraphics2D = new EmfOleGraphics2D(out, d);
	} else {
	    emfGraphics2D = new EMFGraphics2D(out, d);
	}
	Properties properties = new Properties();
	properties.setProperty(AbstractVectorGraphicsIO.TEXT_AS_SHAPES, "true");
	properties.setProperty(AbstractVectorGraphicsIO.CLIP, "true");
	emfGraphics2D.setProperties(properties);

	GraphicsUtil.setAntialias(emfGraphics2D, true);
	return emfGraphics2D;
    }

    protected int parseOption(String opts, int i) throws IllegalArgumentException {
	int ii = super.parseOption(opts, i);
	// The base class consumed an option if it moved the index, so its result wins.
	if (ii != i) {
	    return ii;
	}

	// Prefix match: with opts "ole,x" and i=0 this returns 3, and "olefoo" also matches, consuming
	// 3 characters.
	boolean isOle = opts.substring(i).startsWith("ole");
	if (isOle) {
	    isOleEmf = true;
	    return i + "ole".length();
	}
	return i;
    }


    public Object open(String fmtopts) throws MolExportException {
	return open(fmtopts, null);
    }


    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
	Object ret = super.open(fmtopts, props);
	// Set again after the base open, so an opened EMF export keeps transparency on whatever the
	// base open did with it.
	transparency = true;
	return ret;
    }
}
