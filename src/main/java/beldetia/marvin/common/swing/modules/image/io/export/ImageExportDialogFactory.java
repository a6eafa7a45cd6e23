/*
 * Picks and builds the export dialog for an image file extension. It lowercases the extension
 * through StringUtil.toLowerCase, compares it against fixed lowercase spellings, and maps aliases
 * such as jpg and jpeg, or tif and tiff, to the same dialog class. Each call creates a new dialog
 * owned by the given parent window.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import beldetia.util.StringUtil;

import java.awt.Window;

public class ImageExportDialogFactory {

	/**
	 * A null extension is rejected before any lookup. An extension matching none of the spellings
	 * throws IllegalArgumentException, and its message quotes the extension exactly as the caller
	 * passed it, not the lowercased form.
	 */
	public static ImageExportDialog getImageExportDialogByExtension(String extension,Window parent) {
		if (null == extension)
			throw new IllegalArgumentException("Extension can not be null!");
		ImageExportDialog exportDialog;
		String lowerCaseExtension = StringUtil.toLowerCase(extension);
		if (lowerCaseExtension.equals("bmp") || lowerCaseExtension.equals("msbmp"))
			exportDialog = new BmpExportDialog(parent);
		else if (lowerCaseExtension.equals("emf"))
			exportDialog = new EmfExportDialog(parent);
		else if (lowerCaseExtension.equals("jpg") || lowerCaseExtension.equals("jpeg"))
			exportDialog = new JpgExportDialog(parent);
		else if (lowerCaseExtension.equals("png"))
			exportDialog = new PngExportDialog(parent);
		else if (lowerCaseExtension.equals("svg") || lowerCaseExtension.equals("svgz"))
			exportDialog = new SvgExportDialog(parent);
		else if (lowerCaseExtension.equals("eps") || lowerCaseExtension.equals("ps"))
			exportDialog = new EpsExportDialog(parent);
		else if (lowerCaseExtension.equals("tiff") || lowerCaseExtension.equals("tif"))
			exportDialog = new TiffExportDialog(parent);
		else
			throw new IllegalArgumentException("This ( "+extension+" ) is an unsoported extension!");
		
		return exportDialog;
	}

}
