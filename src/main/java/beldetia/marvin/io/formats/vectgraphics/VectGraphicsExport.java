/*
 * Base for exports that paint a molecule into a FreeHEP vector graphics and return the encoded
 * bytes. Subclasses supply only newVectorGraphics. convert parses options, sizes a MolPainter, and
 * paints into an ExportGraphics that is handed this exporter. doExportImage then ends the export
 * and returns the buffered bytes. callback exposes graphics creation, export and close by method
 * name; errors are printed and become null.
 */
package beldetia.marvin.io.formats.vectgraphics;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.exporter.ImageExport;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.freehep.graphics2d.VectorGraphics;

/**
 * Entry point of Exports that draw into a Graphics.
 * <p/>
 * There is some special functions:
 * <ul>
 * <li> getGraphics(out, size, bgColor): creates the graphics.</li>
 * <li> doExportImage(graphics, monitor): exports the image data.</li>
 * <li> close(Graphics): close graphics.</li>
 * </ul>
 */
public abstract class VectGraphicsExport extends ImageExport implements CallbackIface {

  /**
   * Static, so shared by every subclass. The class is loaded only while gcl is null, so later
   * constructions of any subclass skip the check. gfmt is overwritten by every constructor and
   * holds the format name of the latest one.
   */
  private static Class<?> gcl = null;
  private static String gfmt = null;

  protected VectGraphicsExport(String gformat, String gclassname)
          throws ClassNotFoundException, UnsupportedClassVersionError {
    gfmt = StringUtil.toUpperCase(gformat);
    if (gcl == null) {
      try {
        // On failure gcl stays null, so the next construction tries again.
        gcl = Class.forName(gclassname);
      } catch (ClassNotFoundException ex) {
        String errmsg = "Error in " + gfmt + " export: " + ex.getMessage() + " is not found.";
        System.err.println(errmsg);
        throw ex;
      } catch (UnsupportedClassVersionError vererr) {
        String jver = System.getProperty("java.version");
        String errmsg = gfmt + " export is not supported in this Java version: " + jver;
        System.err.println(errmsg);
        // Rethrown with a message naming the format and the running Java version.
        throw new UnsupportedClassVersionError(errmsg);
      }
    }
  }


  // Handling of Graphics

  public Object callback(String method, Object arg) {
    // Expects [OutputStream, Dimension, background Color].
    if (method.equals("getGraphics")) {
      Object[] args = (Object[]) arg;
      OutputStream out = (OutputStream) args[0];
      Dimension size = (Dimension) args[1];
      Color bgColor = (Color) args[2];

      return createGraphics(out, size, bgColor);
    } else if (method.equals("doExportImage")) {
      Object[] args = (Object[]) arg;
      Object o = args[0];
      MProgressMonitor pmon = null;
      // The monitor is optional; it is used only when a second element is present and is an
      // MProgressMonitor.
      if (args.length > 1 && args[1] instanceof MProgressMonitor) {
        pmon = (MProgressMonitor) args[1];
      }
      try {
        return doExportImage(o, pmon);
      } catch (MolExportException mee) {
        mee.printStackTrace();
        return null;
      }
    } else if (method.equals("close")) {
      try {
        // Arguments that are not a VectorGraphics are ignored. endExport errors are printed, not
        // thrown, and every path returns null, including unknown method names.
        if (arg instanceof VectorGraphics) {
          ((VectorGraphics) arg).endExport();
        }
      } catch (Throwable thw) {
        System.err.println("Error in VectorGraphics.endExport():" + thw.getMessage());
      }
    }

    return null;
  }

  protected abstract VectorGraphics newVectorGraphics(OutputStream out, Dimension d);

  public Graphics createGraphics(OutputStream out, Dimension d, Color bgColor) {
    try {
      VectorGraphics g2d = newVectorGraphics(out, d);
      g2d.setDeviceIndependent(true);
      g2d.startExport();

      g2d.setColor(bgColor);
      g2d.setBackground(bgColor);
      // The page is filled only for an opaque colour; a translucent or transparent background
      // leaves it unpainted.
      if(bgColor.getTransparency() == Color.OPAQUE){
        g2d.fillRect(0, 0, d.width, d.height);
      }
      return g2d;
    } catch (Throwable thw) {
      thw.printStackTrace();
      System.err.println("Error in the initalization of " + gfmt + "Graphics2D:" + thw.getMessage());
      return null;
    }
  }

  /**
   * Converts Molecule m to VectorGraphics format (EMF, PDF etc..).
   *
   * @param m Molecule
   * @return the exported image data
   */
  public Object convert(Molecule m) throws MolExportException {
    // Export and colouring options are read from the molecule before preconvert replaces it.
    parseExportOptions(m);
    parseColoringOptions(m);
    m = preconvert(m);
    MolPainter p = new MolPainter(new MolPainterCommon());
    Dimension d = initPainter(p, m);
    Color bgColor = p.getBackground();

    ExportGraphics eg = new ExportGraphics(d, bgColor);

    Graphics2D vg2 = eg.getGraphics2D(this);
    paint(m, p, vg2, d);

    // No progress monitor is used in this direct conversion.
    return doExportImage(eg, null);
  }

  public byte[] doExportImage(Object o, MProgressMonitor pmon) throws MolExportException {
    ByteArrayOutputStream out = null;

    // Only an ExportGraphics yields bytes; for any other object the result is null.
    if (o instanceof ExportGraphics) {
      Graphics2D vg = ((ExportGraphics) o).getGraphics2D(null);
      out = ((ExportGraphics) o).getOutputStream();

      try {
        // The export is ended before the buffer is read, so whatever endExport writes is part of
        // the returned bytes; a failure is printed, and the bytes written so far are still
        // returned.
        if (vg instanceof VectorGraphics) {
          ((VectorGraphics) vg).endExport();
        }
      } catch (Throwable thw) {
        System.err.println("Error in VectorGraphics.endExport():" + thw.getMessage());
      }
    }

    if (out != null) {
      return out.toByteArray();
    }

    return null;
  }

}
