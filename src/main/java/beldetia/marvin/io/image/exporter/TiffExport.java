/*
 * Encodes a molecule as TIFF file bytes: the superclass renders it to a BufferedImage, which the
 * JAI TIFF encoder writes into an in-memory buffer. The encoding parameters carry resolution tags
 * derived from the image scale, so viewers size the picture correctly.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;
import com.sun.media.jai.codecimpl.TIFFImageEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Chemical TIFF (Tagged Image File Format) file exporter.
 */
public class TiffExport extends ImageExport {

    @Override
    public Object convert(Molecule molecule) throws MolExportException {
        // The cast assumes the superclass renders the molecule as a BufferedImage.
        BufferedImage img = (BufferedImage) super.convert(molecule);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TIFFEncodeParam encodeParams = prepareEncodingParameters();
        TIFFImageEncoder tiffEncoder = new TIFFImageEncoder(os, encodeParams);
        try {
            tiffEncoder.encode(img);
        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage());
        }
        // The byte array is read only after encoding finishes, so it holds the whole file.
        return os.toByteArray();
    }

    private TIFFEncodeParam prepareEncodingParameters() {
        TIFFEncodeParam encodeParams = new TIFFEncodeParam();
        List<TIFFField> extraFields = preloadAlreadySetExtraFields(encodeParams);
        addDPIInformationToExtrafields(extraFields);
        encodeParams.setExtraFields(extraFields.toArray(new TIFFField[0]));
        return encodeParams;
    }

    private void addDPIInformationToExtrafields(List<TIFFField> extraFields) {
        // Tag type 5 is a TIFF RATIONAL, so the resolution is stored as the fraction getDPI()/1.
        extraFields.add(new TIFFField(282, 5, 1, new long[][]{{getDPI(), 1}})); // XResolution
        extraFields.add(new TIFFField(283, 5, 1, new long[][]{{getDPI(), 1}})); // YResolution
        // Type 3 is a TIFF SHORT; the value 2 means the resolution is in inches.
        extraFields.add(new TIFFField(296, 3, 1, new char[]{2})); // ResolutionUnit: inch
    }

    private List<TIFFField> preloadAlreadySetExtraFields(TIFFEncodeParam encodeParams) {
        List<TIFFField> list = new ArrayList<TIFFField>();
        TIFFField[] oldExtraFields = encodeParams.getExtraFields();
        // The null check lets a parameter object with no extra fields yield an empty list.
        if (oldExtraFields != null) {
            Collections.addAll(list, oldExtraFields);
        }
        return list;
    }

    /**
     * Calculate DPI (dot per inch) from the image scale.
     *
     * @return the resolution in dots per inch
     */
    private long getDPI() {
        // The cast drops the fraction: a scale of 25 gives 25/18*72 = 100, and 28 gives 112.
        return (long) (imageScale / 18. * 72.);
    }
}
