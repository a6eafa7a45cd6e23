/*
 * Joins an image export data object and a PNG export dialog both ways by property-change
 * listeners, the way the panel's save image does. Text field edits are then checked to reach the
 * data with the ratio kept, and a molecule is exported with the resulting properties. The PNG's
 * decoded size shows the last edit. The test is skipped without a display.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.util.ImageExportUtil;

import org.junit.jupiter.api.Test;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The image export dialog joined to the export settings as the panel's save image does: an edit
 * in the dialog changes the settings (the size keeping its ratio), and the image is written with
 * them.
 */
class ImageExportDialogTest {

    @Test
    void editsReachTheExportedImage() throws Exception {
        // A Swing dialog needs a display, so a headless run skips the test instead of failing it.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        Properties props = new Properties();
        props.setProperty("width", "400");
        props.setProperty("height", "200");
        ImageExportData data = new ImageExportDataObject(props);
        data.setTransparent(false);
        ImageExportDialog dialog = ImageExportDialogFactory.getImageExportDialogByExtension("PNG", null);
        try {
            // Data changes update the dialog's fields, and the handler turns dialog edits into
            // data changes that keep width to height at 2:1.
            data.addPropertyChangeListener(dialog);
            dialog.addPropertyChangeListener(new ImageExportDataProportionalHandler(data));
            assertEquals("200", dialog.heightTextField.getText());

            dialog.widthTextField.setText("800");
            // postActionEvent fires the field's action as pressing Enter does, committing the
            // text.
            dialog.widthTextField.postActionEvent();
            // Width 800 at the 400:200 ratio gives height 400.
            assertEquals("400", data.getProperty("height"));
            assertEquals("400", dialog.heightTextField.getText());
            dialog.heightTextField.setText("100");
            dialog.heightTextField.postActionEvent();
            // Height 100 at the 2:1 ratio gives width 200.
            assertEquals("200", data.getProperty("width"));
            dialog.saveSourceCheckBox.doClick();
            assertEquals("true", data.getProperty(ImageExportData.NO_SOURCE));
        } finally {
            // The dialog is disposed even when an assertion fails, so no window is left open.
            dialog.dispose();
        }

        MDocument doc = new MDocument(MolImporter.importMol("CCO"));
        byte[] png = MolExporter.exportToBinFormat(doc,
                ImageExportUtil.createImageExporterParameter(data.getProperties(), "png", doc));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        // The image has the last edited size, 200 by 100.
        assertEquals(200, img.getWidth());
        assertEquals(100, img.getHeight());
    }
}
