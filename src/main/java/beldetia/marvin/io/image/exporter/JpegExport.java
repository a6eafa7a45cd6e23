package beldetia.marvin.io.image.exporter;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.JpegEncoder;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * JPEG image exporter: paints the molecule with the image export options and encodes the
 * picture, with the molecule source stored in it unless "nosource" is given.
 */
public class JpegExport extends ImageExport {

    @Override
    public Object convert(Molecule molecule) throws MolExportException {
        BufferedImage image = (BufferedImage) super.convert(molecule);
        JpegEncoder encoder = new JpegEncoder();
        encoder.setImage(image);
        // The scale is passed only when positive; otherwise the encoder keeps its own.
        if (imageScale > 0) {
            encoder.setScale(imageScale);
        }
        if (saveSource) {
            encoder.setMolSource(getMolSource());
        }
        // Quality is always passed, whatever qualityValue holds.
        encoder.setQuality(qualityValue);
        try {
            return encoder.encode();
        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage());
        }
    }
}
