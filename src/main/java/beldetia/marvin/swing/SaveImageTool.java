/*
 * Holds the settings for an image export, namely the target file, the format and the exporter
 * built for that format, and passes them with itself to Export2dImage when images are saved. A
 * file chooser supplies the path and format and then triggers creation of the exporter through
 * MFileFormatUtil; exportImage creates it lazily if that has not happened. Property change
 * listeners live in a support object created on first registration. Helper methods build blank or
 * colour-filled images to draw into before export.
 */
package beldetia.marvin.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.exporter.ImageExport;
import beldetia.marvin.modules.CreateImage;
import beldetia.marvin.swing.modules.Export2dImage;
import beldetia.marvin.swing.modules.SaveImageFileChooser;
import beldetia.marvin.util.HourglassHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.net.URL;

/**
 * This class serves as a bridge between Marvin and the
 * actual module exporting images.  In other words, instances are created
 * by a parent, and then image export details are specified here.
 */
public class SaveImageTool {

    private Container parentContainer;
    private HourglassHandler hourglassHandler;

    private File imageFile = null;
    /**
     * Default format until the chooser or setFormat changes it; createExportModule reads it to
     * pick the exporter.
     */
    private String imageSaveFormat = "png";
    private URL imageSaveURL = null;
    private URL imageShowURL = null;
    private double relativeMagnification;
    /**
     * Exporter for imageSaveFormat. It is null until created or when creation fails, and setFormat
     * does not rebuild it.
     */
    private Object exportModule;
    private Color backgroundColor;
    private boolean isTransparent;
    private Dimension imageSize;
    public Object eventSource;
    /**
     * Created on first listener registration.
     */
    public PropertyChangeSupport changeListeners = null;

    public SaveImageTool(Object src, Container c, HourglassHandler hh) {
        eventSource = src;
        parentContainer = c;
        hourglassHandler = hh;
    }


    public File getImageFile() {
        return imageFile;
    }

    public URL getImageShowURL() {
        return imageShowURL;
    }

    public void setImageShowURL(URL u) {
        imageShowURL = u;
    }

    public URL getImageSaveURL() {
        return imageSaveURL;
    }

    public void setImageSaveURL(URL u) {
        imageSaveURL = u;
    }

    public final String getFormat() {
        return imageSaveFormat;
    }

    public final void setFormat(String format) {
        imageSaveFormat = format;
    }

    /**
     * Whatever the calling (parent) container is, that is required
     * for the file chooser dialog.
     */
    public final Container getParentContainer() {
        return parentContainer;
    }

    public final HourglassHandler getHourglassHandler() {
        return hourglassHandler;
    }

    @Deprecated
    public final boolean showFileChooser(int kind, String title) {
        return showFileChooser(title);
    }

    @Deprecated
    public final boolean showFileChooser(String title) {
        // The chooser returns the chosen path in slot 0 and the format in slot 1, or null on
        // cancel, in which case no state changes.
        String[] file = 
            new SaveImageFileChooser(getParentContainer(), 
                                     imageSaveFormat, title).show();
        if (file != null) {
            imageFile = new File(file[0]);
            imageSaveFormat = file[1];
            createExportModule();
            return true;
        } else {
            return false;
        }
    }

    public final void setMolSourceOnImageExport(String url) {
        // Does nothing when no exporter exists or it is not an ImageExport.
        if (exportModule instanceof ImageExport) {
            ((ImageExport) exportModule).setMolSource(url);
        }
    }

    public final double getMagnification() {
        return this.relativeMagnification;
    }

    public final Object getExportModule() {
        return this.exportModule;
    }

    public final boolean isTransparent() {
        return this.isTransparent;
    }

    public final Color getBackground() {
        return this.backgroundColor;
    }

    public final Dimension getImageSize() {
        return this.imageSize;
    }

    public final void exportImage(Object[] images) {
        Export2dImage module = new Export2dImage();
        // The exporter is built from the current format only if none exists yet. A null path is
        // passed on when no file has been chosen.
        if (exportModule == null) {
            // exportModule not initialized
            createExportModule();
        }
        module.doSaveImage(images,
                           (ImageExport) exportModule, 
                           this.imageSaveFormat, 
                           this,
                           imageFile != null ? imageFile.getPath() : null);
    }

    private void createExportModule() {
        // On failure the stack trace is printed and exportModule keeps its previous value.
        try {
            exportModule = 
                MFileFormatUtil.createExportModule(imageSaveFormat);
        } catch (MolExportException ee) { ee.printStackTrace(); }
    }

    // ---------------------  static functions --------------------

    public static final Image[] createBackgroundImages(Component c, Dimension size,
                                                       int rgba, int n) {
        // One int per pixel, row-major with a scanline of size.width, each set to rgba.
        int[] data = new int[size.width * size.height];
        for (int i=0; i<data.length; ++i) {
            data[i] = rgba;
        }
        int i;
        // Copies row 0 over each following row.
        for (i=size.width; i<data.length; i+=size.width) {
            System.arraycopy(data, 0, data, i, size.width);
        }

        MemoryImageSource mis =
            new MemoryImageSource(size.width, size.height, data, 0, size.width);
        // Each slot gets a fresh background from CreateImage with the pixel block drawn over it; a
        // slot whose background comes back null stays null.
        Image[] imgs = new Image[n];
        for (i=0; i<imgs.length; ++i) {
            imgs[i] = CreateImage.createEmptyBackground(size, rgba);
            if (imgs[i] != null) {
                Image tmp = c.createImage(mis);
                Graphics g = imgs[i].getGraphics();
                g.drawImage(tmp, 0, 0, null);
                tmp.flush();
            }
        }
        return imgs;
    }


    public final void addPropertyChangeListener(PropertyChangeListener closeListener) {
        // Events report eventSource, not this tool, as their source.
        if (changeListeners == null)
	        changeListeners = new PropertyChangeSupport(eventSource);

        changeListeners.addPropertyChangeListener(closeListener);

	}

    public final void removePropertyChangeListener(PropertyChangeListener l) {
        // Removing before any listener was added does nothing.
        if (changeListeners != null)
            changeListeners.removePropertyChangeListener(l);
    }
    
    @Deprecated
    public Object[] createInitialImages(Dimension size, Color background, double magnification, int numOfPages) {
        // Each page is an ARGB image of the given size filled with the background colour.
        Image[] images = new Image[numOfPages];
        for (int i = 0; i < images.length; i++) {
            images[i] = new BufferedImage(size.width, size.height,
                    BufferedImage.TYPE_INT_ARGB);
            Graphics g = images[i].getGraphics();
            g.setColor(background);
            g.fillRect(0, 0, size.width, size.height);
        }
        return images;
    }
    
    // --------------------------------------------------------
}
