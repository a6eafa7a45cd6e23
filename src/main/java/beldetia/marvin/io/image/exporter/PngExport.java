package beldetia.marvin.io.image.exporter;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.PngEncoder;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * PNG (Portable Network Graphics) image exporter: paints the molecule with the image export options and encodes the
 * picture, with the molecule source stored in it unless "nosource" is given.
 */
public class PngExport extends ImageExport {

    @Override
    public Object convert(Molecule molecule) throws MolExportException {
        BufferedImage image = (BufferedImage) super.convert(molecule);
        PngEncoder encoder = new PngEncoder();
        encoder.setImage(image);
        // The scale is passed only when positive; otherwise the encoder keeps its own.
        if (imageScale > 0) {
            encoder.setScale(imageScale);
        }
        if (saveSource) {
            encoder.setMolSource(getMolSource());
        }
        // Without an alpha channel the image is written as 24 bit RGB.
        if (!isAlphaChannelEnabled()) {
            encoder.setBitDepth(24);
        }
        try {
            // Any encoding I/O error becomes a MolExportException carrying only its message.
            return encoder.encode();
        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage());
        }
    }
}
