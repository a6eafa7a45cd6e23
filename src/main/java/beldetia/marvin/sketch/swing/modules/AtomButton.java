package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.tool.AtomSM;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Toggle button for one element that shows its label either as plain text or drawn into generated
 * icons. In icon mode it paints a shared background image, fills it with the background color (or
 * a translucent orange for the selected icon) and centres the label in the foreground color. Icon
 * size, font and image resource all follow the static bigIcon flag, and the loaded image is static
 * too, so these settings are shared by every AtomButton. Colors are read only when icons are
 * drawn, so updateIcon is needed after changing them.
 */
public class AtomButton extends SketchToggleButton {
	private static String ICON_RESOURCE_BIG = 
		"/com/beldetia/icons/common/empty24.png";
	private static String ICON_RESOURCE_SMALL = 
		"/com/beldetia/icons/common/empty16.png";
	private static int ICON_SIZE_BIG = 24;
	private static int ICON_SIZE_SMALL = 16;
	private static int FONT_SIZE_BIG = 13;
	private static int FONT_SIZE_SMALL = 9;

	/**
	 * Static: changing it through one button changes the size every button uses from then on,
	 * though only the calling button is redrawn.
	 */
	private static boolean bigIcon = true;
	/**
	 * Alpha 105 out of 255 lets the background image show through the selected icon.
	 */
	private static Color highlightColor = new Color(252, 163, 17, 105);
	
	private int atNo = 0;
	private String label = "";
	private Color backgroundColor;
	private Color foregroundColor;
									
	static ImageIcon iconShape = null;
	static Font bigFont = new Font("Tahoma", Font.BOLD, FONT_SIZE_BIG);
	static Font smallFont = new Font("Tahoma", Font.BOLD, FONT_SIZE_SMALL);
	static RenderingHints renderHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, 
		 RenderingHints.VALUE_ANTIALIAS_ON);
	
	
	public AtomButton(String label, boolean icon, int atNo, AtomSM so) {
		super(label, so.getMol());
		this.atNo = atNo;
		this.label = label;
		if (icon) {
			// The shared image is loaded before drawing so the icons use the current size's
			// resource.
			setIconImage();
			setIcon();
			// Text is cleared so the label appears only once, inside the icon.
			setText(null);
		} else {
			setText(label);
		}
	}

	public int getAtNo() {
		return atNo;
	}
	
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public Color getForegroundColor() {
		return foregroundColor;
	}

	public void setForegroundColor(Color foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	public void updateIcon() {
		setIcon();
	}
	
	/**
	 * If the resource is missing it prints a message and keeps whatever image was loaded before.
	 */
	private static void setIconImage() {
		try {
			URL u = AtomButton.class.getResource(getIconResource());
			if (u != null) {
				iconShape = new ImageIcon(u);
			} else {
				System.err.println("null icon");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private void setIcon() {
		// Two images of the same size: the normal icon and the one shown while the button is
		// selected.
		BufferedImage image = new BufferedImage(getIconSize(), getIconSize(), BufferedImage.TYPE_4BYTE_ABGR);
		drawIcon(image, label, false);
		BufferedImage image2 = new BufferedImage(getIconSize(), getIconSize(), BufferedImage.TYPE_4BYTE_ABGR);
		drawIcon(image2, label, true);

		setIcon(new ImageIcon(image));
		setSelectedIcon(new ImageIcon(image2));
		setBorder(null);		
	}

	private void drawIcon(Image image, String text,  boolean highlight) {
		
		
		Graphics g = image.getGraphics();
		if (iconShape != null) {
			// The image is drawn at its own size, not scaled to the icon size.
			g.drawImage(iconShape.getImage(), 0, 0, iconShape.getIconWidth(),iconShape.getIconHeight(),null);
		}
		int iconSize = getIconSize();
		
		// The fill covers the whole icon on top of the image.
		if (highlight) {
			g.setColor(highlightColor);
			g.fillRect(0, 0, iconSize, iconSize);
		} else {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, iconSize, iconSize);
		}
		g.setColor(foregroundColor);
		
		((Graphics2D)g).setRenderingHints(renderHints);
		g.setFont(getUsedFont());
		Rectangle2D rect = g.getFontMetrics().getStringBounds(text, g);
		// Centring example: in a 24 pixel icon, text 10 wide starts at x (24 - 10) / 2 + 1 = 8;
		// the baseline is the vertical gap halved plus the font ascent.
		g.drawString(text, (int)((iconSize-rect.getWidth())/2)+1, (int)((iconSize-rect.getHeight())/2)+g.getFontMetrics().getAscent());
	}
	
	private static int getIconSize() {
		return bigIcon ? ICON_SIZE_BIG : ICON_SIZE_SMALL;
	}
	
	private static String getIconResource() {
		return bigIcon  ? ICON_RESOURCE_BIG : ICON_RESOURCE_SMALL;
	}
	
	private static Font getUsedFont() {
		return bigIcon  ? bigFont : smallFont;
	}
	
	/**
	 * The image and icons are rebuilt only if an image was loaded earlier.
	 */
	public void setLargeIcon(boolean b) {
		bigIcon = b;
		if (iconShape != null) {
			setIconImage();
			setIcon();
		}
	}
	
}
