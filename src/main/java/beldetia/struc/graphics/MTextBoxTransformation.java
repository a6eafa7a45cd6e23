/*
 * Describes a text box's orientation under a 3D transform. The transformed corners give unit
 * vectors along edges 0-1, 0-3 and 1-2, and from these comes a 2D affine transform that maps text
 * coordinates into the box. MTextBoxSizer uses it to measure text through a transformed Graphics2D
 * and to read the box's width and height in text units.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class MTextBoxTransformation {
    /**
     * Raw edge 0-3, kept for getHeight.
     */
    private double rx03;
    private double ry03;
    private double rz03;
    // unit vectors along the box edges 0-1, 0-3 and 1-2
    double ex01 = 1;
    double ey01 = 0;
    double ez01 = 0;
    double ex03 = 0;
    double ey03 = 1;
    double ez03 = 0;
    double ex12 = 0;
    double ey12 = 1;
    double ez12 = 0;
    double scale;
    DPoint3 p0;
    DPoint3 p1;
    
    public MTextBoxTransformation(MTextBox textBox, CTransform3D t, double scale) {
        this.scale = scale;
        MPoint mp0 = textBox.getPoint(0);
        MPoint mp1 = textBox.getPoint(1);
        MPoint mp2 = textBox.getPoint(2);
        MPoint mp3 = textBox.getPoint(3);
        p0 = mp0.getLocation(t);
        p1 = mp1.getLocation(t);
        DPoint3 p2 = mp2.getLocation(t);
        DPoint3 p3 = mp3.getLocation(t);
        
        double rx01 = p1.x - p0.x;
        double ry01 = p1.y - p0.y;
        double rz01 = p1.z - p0.z;
        double r01 = Math.sqrt(rx01 * rx01 + ry01 * ry01 + rz01 * rz01);
        rx03 = p3.x - p0.x;
        ry03 = p3.y - p0.y;
        rz03 = p3.z - p0.z;
        double r03 = Math.sqrt(rx03 * rx03 + ry03 * ry03 + rz03 * rz03);
        double rx12 = p2.x - p1.x;
        double ry12 = p2.y - p1.y;
        double rz12 = p2.z - p1.z;
        double r12 = Math.sqrt(rx12 * rx12 + ry12 * ry12 + rz12 * rz12);
        // Edges no longer than a tenth of the scale (below 0.2 at scale 2) keep the default
        // directions: x for edge 0-1, y for edges 0-3 and 1-2. This keeps a degenerate box from
        // dividing by a near-zero length.
        double epsilon = 0.1 * this.scale;
        if (r01 > epsilon) {
            ex01 = rx01 / r01;
            ey01 = ry01 / r01;
            ez01 = rz01 / r01;
        }
        if (r03 > epsilon) {
            ex03 = rx03 / r03;
            ey03 = ry03 / r03;
            ez03 = rz03 / r03;
        }
        if (r12 > epsilon) {
            ex12 = rx12 / r12;
            ey12 = ry12 / r12;
            ez12 = rz12 / r12;
        }
    }
    
    /**
     * The linear part has columns e01·scale and e03·scale, using x and y only. The translation p0
     * - M·p0 keeps p0 fixed, so text laid out from p0 is turned and scaled about it.
     */
    private AffineTransform createAffineTransformation() {
        double ex = ex01 * scale;
        double ey = ey01 * scale;
        double fx = ex03 * scale;
        double fy = ey03 * scale;
        
        return new AffineTransform(ex,
                ey,
                fx,
                fy,
                p0.x - ex * p0.x - fx * p0.y,
                p0.y - ey * p0.x - fy * p0.y);
    }
    
    public AffineTransform createPreConcatenatedAffineTransform(Graphics2D g) {
        AffineTransform t = createAffineTransformation();
        t.preConcatenate(g.getTransform());
        return t;
    }
    
    /**
     * Draws nothing: the 1x1 image only supplies a Graphics2D whose transform, and so whose font
     * metrics, match the box. Returns null if the graphics is not a Graphics2D.
     */
    public Graphics2D getTransformedGraphics() {
        Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
        if (g instanceof Graphics2D) {
            Graphics2D g2d = (Graphics2D)g;
            g2d.setTransform(createPreConcatenatedAffineTransform(g2d));
            return g2d;
        }
        return null;
    }
    
    /**
     * Length of edge 0-3 in text units.
     */
    double getHeight() {
        return Math.sqrt(rx03 * rx03 + ry03 * ry03 + rz03 * rz03) / scale;
    }

    public double getScale() {
        return scale;
    }
    
    public DPoint3 getP0() {
        return p0; 
    }
}
