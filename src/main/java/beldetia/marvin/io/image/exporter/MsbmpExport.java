package beldetia.marvin.io.image.exporter;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.BmpEncoder;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Windows bitmap (BMP) image exporter: paints the molecule with the image export options and encodes the
 * picture, with the molecule source stored in it unless "nosource" is given.
 */
public class MsbmpExport extends ImageExport {

    @Override
    public Object convert(Molecule molecule) throws MolExportException {
        BufferedImage image = (BufferedImage) super.convert(molecule);
        BmpEncoder encoder = new BmpEncoder();
        encoder.setImage(image);
        // The scale is passed only when positive; otherwise the encoder keeps its own.
        if (imageScale > 0) {
            encoder.setScale(imageScale);
        }
        if (saveSource) {
            encoder.setMolSource(getMolSource());
        }
        // Any encoding I/O error becomes a MolExportException carrying only its message.
        try {
            return encoder.encode();
        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage());
        }
    }
}
