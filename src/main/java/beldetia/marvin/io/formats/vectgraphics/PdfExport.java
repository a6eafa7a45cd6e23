/*
 * Exports to PDF through FreeHEP PDFGraphics2D. Loading the class sets the library-wide default
 * PDF version. open rebuilds the option string from merged user settings and properties before the
 * base open. callback adds a multi-page sequence: createPdfDocument, then openPage and closePage
 * for each page, then endExport. Any other method name goes to the base callback.
 */
package beldetia.marvin.io.formats.vectgraphics;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.ImageExportUtil;

import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsbase.util.UserProperties;
import org.freehep.graphicsio.pdf.PDFGraphics2D;

public class PdfExport extends VectGraphicsExport {
    static {
	// Default properties are static on PDFGraphics2D, so this affects every PDF graphics created
	// later in the JVM.
	UserProperties props = (UserProperties) PDFGraphics2D.getDefaultProperties();
	props.setProperty(PDFGraphics2D.VERSION, "Acrobat Reader 4.x");
	PDFGraphics2D.setDefaultProperties(props);
    }

    public PdfExport() throws ClassNotFoundException, UnsupportedClassVersionError {
        super("PDF", "org.freehep.graphicsio.pdf.PDFGraphics2D");
    }

    /**
     * Also turns on font embedding in the global defaults; once createPdfDocument runs, later PDF
     * graphics in the process keep it.
     */
    private void setUpPrintProperties() {
	    UserProperties props = (UserProperties) PDFGraphics2D.getDefaultProperties();
	    props.setProperty(PDFGraphics2D.VERSION, "Acrobat Reader 4.x");
	    props.setProperty(PDFGraphics2D.EMBED_FONTS, true);
	    PDFGraphics2D.setDefaultProperties(props);
    }


    protected VectorGraphics newVectorGraphics(OutputStream out, Dimension d) {
	return new PDFGraphics2D(out, d);
    }


    public Object open(String opts, MPropertyContainer propertyContainer) throws MolExportException{
	UserSettings userSettings = new UserSettings("");
	Properties properties = ImageExportUtil.mergeProperties(userSettings, propertyContainer, null);
	MDocument mdoc = new MDocument(new Molecule());
	// The merged properties are folded into opts, so the base open parses one combined option
	// string.
	opts = ImageExportUtil.createImageExporterParameter(properties, opts, mdoc);
	return super.open(opts, propertyContainer);
    }


    public Object callback(String method, Object arg) {
	if (method.equals("createPdfDocument")) {
	    // Expects [OutputStream, Dimension, Boolean multi-page flag]; other element types throw
	    // ClassCastException.
	    Object[] args = (Object[])arg;

	    OutputStream out = (OutputStream)args[0];
	    Dimension d = (Dimension)args[1];
	    Boolean mpage = (Boolean)args[2];

	    setUpPrintProperties();
	    VectorGraphics vg = newVectorGraphics(out, d);
	    // Returns null if an override of newVectorGraphics yields a graphics that is not PDF.
	    if (vg instanceof PDFGraphics2D) {
		PDFGraphics2D pg2d = (PDFGraphics2D)vg;
		pg2d.setMultiPage(mpage);
		pg2d.startExport();
		return pg2d;
	    } else {
		return null;
	    }
	}


	if (method.equals("openPage")) {
	    Object[] args = (Object[])arg;
	    // Expects [PDFGraphics2D, Dimension, page label String]; returns null without opening a
	    // page if the first element is not a PDF graphics.
	    if (!(args[0] instanceof PDFGraphics2D)) {
		return null;
	    }

	    PDFGraphics2D pg2d = (PDFGraphics2D)args[0];
	    Dimension d = (Dimension)args[1];
	    String pageNum = (String)args[2];
	    try {
		pg2d.openPage(d, pageNum);
	    } catch (IOException ioex) {
		// The IOException is returned, not thrown, so callers must check the type of the result.
		return ioex;
	    }
        } else if (method.equals("closePage")) {
	    PDFGraphics2D pg2d = (PDFGraphics2D)arg;
	    try {
		pg2d.closePage();
	    } catch (IOException ioex) {
		return ioex;
	    }
	} else if (method.equals("endExport")) {
	    PDFGraphics2D pg2d = (PDFGraphics2D)arg;
	    pg2d.endExport();
        } else  {
            return super.callback(method, arg);
	}

	// A null result means the openPage, closePage or endExport step succeeded.
	return null;
    }
}
