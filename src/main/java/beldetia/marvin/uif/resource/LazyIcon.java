package beldetia.marvin.uif.resource;

import beldetia.marvin.uif.util.swing.NullIcon;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.accessibility.AccessibleContext;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Icon} implementation that defers fully loading the represented icon.
 * The icon is not fully loaded until it's painted or other method is invoked
 * that requires a precise data. An <code>LazyIcon</code> can be used as
 * placeholder for an icon that might not be available at the moment but will
 * be added later. LazyIcon loads the icon from the {@link IconRepository}.
 */
public class LazyIcon extends ImageIcon {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Logger for missing resources. */
	private static final Logger LOG = LoggerFactory.getLogger(IconLoaderTask.class.getName());

	////////////////////////////////////////////////////////////////////////////

	/** The underlying ImageIcon. */
	private transient ImageIcon delegate;

	/** The resource (path) of the represented icon. */
	private String resource;

	/**
	 * Constructs a new LazyIcon instance.
	 */
	public LazyIcon(String resource) {
		// Nothing is loaded here; the first call that needs image data triggers the lookup.
		this.resource = resource;
	}

	/**
	 * Creates a new Icon for the specified resource. If the resource is null
	 * then null is returned.
	 *
	 * @param resource the path to the icon
	 * @return the icon object
	 */
	public static Icon createIcon(String resource) {
		if (resource == null) {
			return null;
		} else {
			return new LazyIcon(resource);
		}
	}

	/**
	 * Returns the height of the Icon's icon.
	 *
	 * @return height in pixels of this icon
	 */
	public int getIconHeight() {
		ensureLoaded();
		// Every accessor calls ensureLoaded first because delegate is null until then, and again
		// after deserialization since it is transient.
		return delegate.getIconHeight();
	}

	/**
	 * Returns the width of the Icon's icon.
	 *
	 * @return width in pixels of this icon
	 */
	public int getIconWidth() {
		ensureLoaded();
		return delegate.getIconWidth();
	}

	/**
	 * Paints the Icon's icon. If <code>c</code> is not a <code>Component</code>
	 * , no painting is performed.  The given <code>Component</code> is used
	 * as the <code>ImageObserver</code> for drawing the icon.
	 *
	 * @param c the component to use as the <code>ImageObserver</code>
	 *          when loading images
	 * @param g the graphics context
	 * @param x the X coordinate of the icon's top-left corner
	 * @param y the Y coordinate of the icon's top-left corner
	 */
	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		ensureLoaded();
		delegate.paintIcon(c, g, x, y);
	}


	/**
	 * Gets the <code>AccessibleContext</code> associated with this
	 * <code>ImageIcon</code>.
	 *
	 * @return the <code>AccessibleImageIcon</code> that serves as the
	 *         <code>AccessibleContext</code> of this <code>ImageIcon</code>
	 */
	public AccessibleContext getAccessibleContext() {
		ensureLoaded();
		return delegate.getAccessibleContext();
	}

	/**
	 * Returns the description string for this icon.
	 *
	 * @return a String containing the description, or <code>null</code> if
	 *         a description has not been set
	 */
	public String getDescription() {
		ensureLoaded();
		return delegate.getDescription();
	}

	/**
	 * Returns this icon's <code>Image</code>.
	 *
	 * @return the <code>Image</code> object for this <code>ImageIcon</code>
	 *         object
	 */
	public Image getImage() {
		ensureLoaded();
		return delegate.getImage();
	}

	/**
	 * Returns the status of the image loading operation.
	 * Returns the loading status: <code>ABORTED</code>,
	 * <code>ERRORED</code>, or <code>COMPLETE</code>. Does not
	 * return the status flags:
	 * <code>ImageObserver.WIDTH</code>, <code>ImageObserver.HEIGHT</code>,
	 * <code>ImageObserver.PROPERTIES</code>, <code>ImageObserver.SOMEBITS</code>,
	 * <code>ImageObserver.FRAMEBITS</code>, or <code>ImageObserver.ALLBITS</code>.
	 *
	 * @return the loading status of the image
	 * @see #getImageLoadStatus
	 * @see java.awt.MediaTracker#ABORTED
	 * @see java.awt.MediaTracker#ERRORED
	 * @see java.awt.MediaTracker#COMPLETE
	 */
	public int getImageLoadStatus() {
		ensureLoaded();
		return delegate.getImageLoadStatus();
	}

	/**
	 * Returns the image observer for this image.
	 *
	 * @return the image observer, or null if no image observer is defined
	 */
	public ImageObserver getImageObserver() {
		ensureLoaded();
		return delegate.getImageObserver();
	}

	/**
	 * Sets the description string for this icon. This is the object
	 * a caller invokes
	 * <code>toString</code> on to get a printable version of the
	 * icon's description. This description string is also used as
	 * hover text for the icon.
	 *
	 * @param description a String containing the image description
	 */
	public void setDescription(String description) {
		ensureLoaded();
		delegate.setDescription(description);
	}

	/**
	 * Sets the image displayed by this icon.
	 *
	 * @param image the image
	 */
	public void setImage(Image image) {
		ensureLoaded();
		delegate.setImage(image);
	}


	/**
	 * Sets the image observer for the image.  Set this property
	 * if the image indicated by imageName contains multiple frames.
	 * <p>
	 * This method is inherently flawed for multi-frame images.
	 * Each frame of a multi-frame image
	 * (such as an animated GIF image) potentially
	 * needs a different observer.  There can only be one
	 * image observer set for an <code>Image</code>
	 * (stored as a property of the <code>Image<code> object),
	 * and thus only one image observer per <code>ImageIcon</code>.
	 * <code>ImageObserver<code>, or <code>MediaTracker<code>.
	 * <p>
	 * @param observer the image observer of this image
	 */
	public void setImageObserver(ImageObserver observer) {
		ensureLoaded();
		delegate.setImageObserver(observer);
	}

	/**
	 * Initialises the underlying ImageIcon.
	 */
	private synchronized void ensureLoaded() {
		if (delegate == null) {
			// A null resource yields null from the repository and ends up as the blank
			// placeholder.
			Icon icon = IconRepository.getIcon(resource);
			// ImageIcon results are used directly; any other Icon is rendered once into a bitmap
			// so ImageIcon methods can be delegated.
			if (icon instanceof javax.swing.ImageIcon) {
				delegate = (ImageIcon) icon;
			} else {
				if (icon == null) {
					LOG.warn("Missing Resource: {}", resource);
					// A missing resource becomes a 16 by 16 placeholder, so callers never see a
					// null delegate.
					icon = new NullIcon(16, 16);
				}
				delegate = new ImageIcon(convertImage(icon));
			}
		}
	}

	/**
	 * Converts the icon into the image.
	 *
	 * @param icon the icon that has to be converted to Image
	 * @return the resulting <code>Image</code>
	 */
	private BufferedImage convertImage(Icon icon) {
		// The icon size sets the buffer size; a width or height of zero makes this constructor
		// throw.
		BufferedImage image = new BufferedImage(
				icon.getIconWidth(),
				icon.getIconHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			// Painting uses a null component, so icons that need one may throw; that is caught and
			// the partly drawn or empty image is kept.
			icon.paintIcon(null, g, 0, 0);
		} catch (Throwable e) {
			return image;
		} finally {
			// The graphics context is disposed on every path, including the early return from the
			// catch block.
			g.dispose();
		}
		return image;
	}
}
