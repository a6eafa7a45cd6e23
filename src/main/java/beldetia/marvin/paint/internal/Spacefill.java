/*
 * Caches shaded-sphere images for atoms, keyed by a colour index. getAtomImage derives that index
 * from the atom's set, residue or element, depending on the option bits. On the first request for
 * an index it builds an 8-bit indexed image: a disc whose shade darkens with distance from an
 * upper-left highlight. Later atoms that map to the same index reuse that image, whatever their
 * own colour.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/*
 * a cache for spacefill images, pre-drawn for individual atoms.
 */

public class Spacefill {

    private Color bgcolor = null;
    private DefaultMoleculeStates painter = null;
    private double mag = 1;
    private transient Image images[] = null; // cache of images
    private int colorScheme = 0; // color scheme bits of the options
    private boolean setColoringEnabled = true;

    public Spacefill(Color bgColor, DefaultMoleculeStates painter, double mag, int options) {
        this.bgcolor = bgColor;
        this.painter = painter;
        this.mag = mag;
        this.images = null;
        // The mask 0xc0 leaves only the values 0, 64, 128 or 192. Bit 0x100 enables set colouring.
        colorScheme = options & 0xc0;
        setColoringEnabled = (options & 0x100) != 0;
    }

    public Image getAtomImage(MolAtom atom, MoleculeGraph mg) {
        Image img;
        int atno;

        // Standard CPK coloring and Amino Acid type coloring by default
        // Atom type coloring or atom set coloring
        if (atom.getSetSeq() == 0 || !setColoringEnabled) {
            // With scheme 128 the residue type is the index, with 192 the residue sequence folded
            // into 0..127, and otherwise the atomic number.
            atno = (colorScheme == 128) ? atom.getResidueType()
                    : (colorScheme == 192) ? (atom.getResidueSeq() & 0x7F) : (atom.getAtno());
        } else {
            // Set indices start past the initial 139 slots. For example, set 1 gives index 140,
            // which makes the cache grow from 139 to 278 slots.
            atno = 139 + atom.getSetSeq();
        }

        // create a cache
        if (images == null) {
            images = new Image[139]; // initial number of indices
        }

        if (atno < 0) {
            atno = 0;
        }

        if (atno >= images.length) {
            Image tmp[] = new Image[2 * images.length];
            System.arraycopy(images, 0, tmp, 0, images.length);
            images = tmp;
        }

        if (images[atno] == null) {
            // create image for this atom
            Color color = painter.getColor(atom, mg.getDocument());
            int r0, g0, b0, r1, g1, b1, i;
            double f;
            byte pix[] = null;
            byte red[], green[], blue[];
            boolean darkbg;

            r0 = bgcolor.getRed();
            g0 = bgcolor.getGreen();
            b0 = bgcolor.getBlue();
            r1 = color.getRed();
            g1 = color.getGreen();
            b1 = color.getBlue();

            // If the atom colour is brighter than the background, the palette runs from the atom
            // colour at index 0 to the background. Otherwise it runs from white to the atom
            // colour.
            darkbg = (r0 + g0 + b0) < (r1 + g1 + b1);

            red = new byte[256];
            green = new byte[256];
            blue = new byte[256];

            for (i = 0; i < 256; ++i) {
                f = i / 256.;
                if (darkbg) {
                    red[i] = (byte) (r1 + (r0 - r1) * f + 0.5);
                    green[i] = (byte) (g1 + (g0 - g1) * f + 0.5);
                    blue[i] = (byte) (b1 + (b0 - b1) * f + 0.5);
                } else {
                    red[i] = (byte) (255 + (r1 - 255) * f + 0.5);
                    green[i] = (byte) (255 + (g1 - 255) * f + 0.5);
                    blue[i] = (byte) (255 + (b1 - 255) * f + 0.5);
                }
            }
            // Pixel value 0 is the transparent index, so pixels left at 0 outside the disc show
            // whatever lies underneath.
            IndexColorModel icm = new IndexColorModel(8, 256, red, green, blue, 0);

            // Schemes 128 and 192 use a fixed radius of 1.5; the others use the element's covalent
            // radius. For example, 1.5 at mag 10 gives radius 15, a 30×30 image and a highlight
            // offset of 5.
            double covr = (colorScheme > 64) ? 1.5 : MolAtom.covalentRadiusOf(atom.getAtno(), 1);
            int radius = (int) (covr * mag + 0.5);

            int n = 2 * radius;
            if (n != 0) {
                pix = new byte[n * n];
                int x, y, x0, xx, yy, r, hx = radius / 3;

                // Each row fills only its chord of the circle, starting at column radius - x0. Row
                // 0 is never written and stays transparent. The shade grows with distance from the
                // highlight at (-hx, -hx), and the highlight centre itself gets index 1.
                for (y = -radius + 1; y <= radius; ++y) {
                    x0 = (int) (Math.sqrt(radius * radius - y * y) + 0.5);
                    i = n * (radius + y) + radius - x0;
                    for (x = -x0; x < x0; ++x) {
                        xx = x + hx;
                        yy = y + hx;
                        r = (int) (Math.sqrt(xx * xx + yy * yy) + 0.5);
                        pix[i++] = (byte) ((r <= 0) ? 1 : (r * 175 / radius));
                    }
                }

                images[atno] = Toolkit.getDefaultToolkit().createImage(
                        new MemoryImageSource(n, n, icm, pix, 0, n));
            } else {
                // no image when the radius is zero
                images[atno] = null;
            }
        }

        img = images[atno];

        return img;
    }
}
