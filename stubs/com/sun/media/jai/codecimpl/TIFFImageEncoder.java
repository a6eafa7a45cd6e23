// Stand-in for the JAI image codec (com.sun.media.jai.codecimpl), which no registry serves. It
// hands the encoding on to the TIFF writer of the Java runtime (javax.imageio), adding the extra
// fields of the parameters to the image directory.
package com.sun.media.jai.codecimpl;

import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image as TIFF to a stream.
 */
public class TIFFImageEncoder {

    private final OutputStream output;
    private final TIFFEncodeParam param;

    public TIFFImageEncoder(OutputStream output, TIFFEncodeParam param) {
        this.output = output;
        this.param = param;
    }

    public void encode(RenderedImage image) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
        // Unlike the JAI encoder, which writes the TIFF bytes itself, this stub depends on a
        // registered ImageIO TIFF writer and throws IOException when there is none.
        if (!writers.hasNext()) {
            throw new IOException("No TIFF writer available");
        }
        ImageWriter writer = writers.next();
        try {
            ImageWriteParam writeParam = writer.getDefaultWriteParam();
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image),
                    writeParam);
            TIFFField[] extraFields = param != null ? param.getExtraFields() : null;
            if (extraFields != null) {
                TIFFDirectory directory = TIFFDirectory.createFromMetadata(metadata);
                for (TIFFField field : extraFields) {
                    directory.addTIFFField(new javax.imageio.plugins.tiff.TIFFField(tagOf(field), field.getType(),
                            field.getCount(), field.getData()));
                }
                metadata = directory.getAsMetadata();
            }
            ImageOutputStream stream = ImageIO.createImageOutputStream(output);
            try {
                writer.setOutput(stream);
                writer.write(null, new IIOImage(image, null, metadata), writeParam);
            } finally {
                stream.close();
            }
        } finally {
            writer.dispose();
        }
    }

    private static TIFFTag tagOf(TIFFField field) {
        TIFFTag tag = BaselineTIFFTagSet.getInstance().getTag(field.getTag());
        return tag != null ? tag : new TIFFTag("Tag" + field.getTag(), field.getTag(), 1 << field.getType());
    }
}
