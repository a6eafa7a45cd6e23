package beldetia.calculations.training.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class TrainingResultChart extends JComponent implements Cloneable {

    private static final long serialVersionUID = -7370698532012470420L;

    private static DecimalFormat formatter = new DecimalFormat("0.00");

    private static Stroke dashedStroke = new BasicStroke(1f,
            BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5f,
            new float[] { 5f }, 0f);

    /**
     * Sorts points by their experimental value only. Empty arrays and equal values compare as 0.
     */
    private static final Comparator<double[]> comparator = new Comparator<double[]>() {

        @Override
        public int compare(double[] o1, double[] o2) {
            if (o1.length > 0 && o2.length > 0) {
                if (o1[0] < o2[0]) {
                    return -1;
                } else if (o1[0] > o2[0]) {
                    return 1;
                }
            }
            return 0;
        }
    };

    private final List<double[]> values = new ArrayList<double[]>();

    /**
     * Bounds start at the opposite infinities, so the first push sets both min and max.
     */
    private double minExp = Double.POSITIVE_INFINITY;
    private double maxExp = Double.NEGATIVE_INFINITY;
    private double minPred = Double.POSITIVE_INFINITY;
    private double maxPred = Double.NEGATIVE_INFINITY;

    private java.awt.image.BufferedImage cachedImage = null;

    private int margin = 50;
    private int radius = 5;

    private Color dotColor = Color.BLUE;
    private Color hiDotColor = Color.LIGHT_GRAY;

    private double[] hoverCoord = null;

    private boolean showLinesOnHover = true;
    private boolean showMedianLine = true;

    private boolean valid = false;

    public TrainingResultChart() {
        super();

        this.setToolTipText("");

        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // we need to invalidate the chart - more importantly the
                // margins - when its dimensions change
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        valid = false;
                        repaint();
                    }
                });
            }
        });

        this.addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {
                double[] value = getValuesAt(e.getX(), e.getY());

                // A reference comparison is enough, because getValuesAt returns the stored array
                // itself. Repainting happens only when the point under the cursor changes.
                if (hoverCoord != value) {
                    hoverCoord = value;
                    repaint();
                }
            }
        });

    }

    @Override
    protected void paintComponent(Graphics g) {
        // A rebuild also sorts values, which getValuesAt relies on for its early stop along x.
        if (!valid) {
            updateCachedImage();
        }

        super.paintComponent(g);

        if (cachedImage != null) {

            Graphics2D g2 = (Graphics2D) g.create();
            g2.drawImage(cachedImage, 0, 0, null);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            if (showMedianLine) {

                Graphics2D gLn = (Graphics2D) g2.create();

                // The clip keeps the diagonal inside the plot area, away from the left label
                // margin and the bottom axis labels.
                gLn.clipRect(margin, 0, getWidth(), getHeight() - margin);

                gLn.setColor(Color.BLACK);

                final double min = Math.min(minExp, minPred);
                final double max = Math.max(maxExp, maxPred);

                // With one point, or with all values equal, max equals min. transX and transY then
                // divide 0 by 0, and the NaN cast to int gives 0.
                gLn.drawLine(transX(min), transY(min), transX(max), transY(max));

                gLn.dispose();
            }

            if (hoverCoord != null) {
                int r = radius * 2;
                int x = transX(hoverCoord[0]);
                int y = transY(hoverCoord[1]);

                if (showLinesOnHover) {
                    Graphics2D gLn = (Graphics2D) g2.create();

                    gLn.setColor(this.getBackground());
                    gLn.setColor(Color.BLACK);
                    gLn.setStroke(dashedStroke);
                    gLn.drawLine(margin, y, x, y);
                    gLn.drawLine(x, y, x, this.getHeight() - margin);
                    gLn.dispose();
                }
                g2.setColor(hiDotColor);
                g2.fillOval(x - r / 2, y - r / 2, r, r);
            }

            g2.dispose();

        }

    }

    /**
     * Only the list is guarded by the lock. The bounds and the valid flag are updated outside it,
     * so pushes should come from one thread.
     */
    public void push(double experimentalValue, double predictedValue) {
        synchronized (values) {
            values.add(new double[] { experimentalValue, predictedValue });
        }

        if (experimentalValue < minExp) {
            minExp = experimentalValue;
        }
        if (experimentalValue > maxExp) {
            maxExp = experimentalValue;
        }
        if (predictedValue < minPred) {
            minPred = predictedValue;
        }
        if (predictedValue > maxPred) {
            maxPred = predictedValue;
        }

        // Marks the image as stale so the next paint redraws it and sorts again.
        valid = false;
        repaint();
    }

    public void clear() {
        synchronized (values) {
            values.clear();
        }
        minExp = Double.POSITIVE_INFINITY;
        maxExp = Double.NEGATIVE_INFINITY;
        minPred = Double.POSITIVE_INFINITY;
        maxPred = Double.NEGATIVE_INFINITY;
        hoverCoord = null;
        valid = false;
        repaint();
    }

    protected void updateCachedImage() {
        int w = getWidth();
        int h = getHeight();
        // The margin is recomputed before any drawing, because transX and transY read the field.
        margin = getOptimalMarginWidth(minExp, maxExp, minPred, maxPred);
        final int m = margin;
        final int r = radius * 2;

        if (w > 0 && h > 0) {
            // The image is rebuilt only when the component has a size. The sort and valid=true
            // still happen on a zero size, so the first paint after a resize rebuilds it.
            cachedImage = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g2 = (Graphics2D) cachedImage.getGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, w, h);

            // drawing the axes
            g2.setColor(Color.BLACK);
            g2.drawLine(m, m / 2, m, h - m / 2);
            g2.drawLine(m / 2, h - m, w - m / 2, h - m);

            // drawing the arrows at the end of the axes
            g2.fillPolygon(new int[] { m, m - 4, m + 4 }, new int[] {
                    m / 2 - 1, m / 2 + 7, m / 2 + 7 }, 3);
            g2.fillPolygon(new int[] { w - m / 2 + 1, w - m / 2 - 7,
                    w - m / 2 - 7 }, new int[] { h - m, h - m - 4, h - m + 4 },
                    3);
            // numbering the axes
            g2.drawString(formatter.format(minExp), m + 5, h - m + 5
                    + g2.getFontMetrics().getHeight());
            g2.drawString(formatter.format(maxExp),
                    w - m / 2 - 5
                            - SwingUtilities.computeStringWidth(
                                    g2.getFontMetrics(),
                                    formatter.format(maxExp)), h - m + 5
                            + g2.getFontMetrics().getHeight());
            g2.drawLine(transX(minExp), h - m - 3, transX(minExp), h - m + 3);
            g2.drawLine(transX(maxExp), h - m - 3, transX(maxExp), h - m + 3);
            g2.drawString(formatter.format(minPred), m
                    - SwingUtilities.computeStringWidth(g2.getFontMetrics(),
                            formatter.format(minPred)) - 5,
                    transY(minPred) + g2.getFontMetrics().getAscent() / 2 - 1);
            g2.drawString(formatter.format(maxPred), m
                    - SwingUtilities.computeStringWidth(g2.getFontMetrics(),
                            formatter.format(maxPred)) - 5,
                    transY(maxPred) + g2.getFontMetrics().getAscent() / 2 - 1);
            g2.drawLine(m - 3, transY(minPred), m + 3, transY(minPred));
            g2.drawLine(m - 3, transY(maxPred), m + 3, transY(maxPred));

            // drawing the graph
            g2.setColor(dotColor);
            synchronized (values) {
                for (int i = 0; i < values.size(); i++) {

                    int x = transX(values.get(i)[0]);
                    int y = transY(values.get(i)[1]);
                    g2.fillOval(x - r / 2, y - r / 2, r, r);
                }
            }

            g2.dispose();
        }

        synchronized (values) {
            Collections.sort(values, comparator);
        }

        valid = true;
    }

    /**
     * A helper method to transform the experimental value into x coordinate of
     * the graph
     * 
     * @param value
     *            the value of which the x coordinate should be found
     * @return x coordinate
     */
    private int transX(double value) {
        // Maps minExp to margin + 3*radius and maxExp to width - margin/2 - 3*radius. For example,
        // with width 500, margin 50 and radius 5, that is 65 to 410.
        return margin
                + 3
                * radius
                + (int) ((getWidth() - 1.5f * margin - 6 * radius)
                        * (value - minExp) / (maxExp - minExp));
    }

    /**
     * A helper method to transform the predicted value into y coordinate of the
     * graph
     * 
     * @param value
     *            the value of which the y coordinate should be found
     * @return y coordinate
     */
    private int transY(double value) {
        // The y axis is flipped, so minPred sits near the bottom. With height 400, margin 50 and
        // radius 5, minPred is drawn at 335 and maxPred at 40.
        return getHeight()
                - (margin
                        + 3
                        * radius + (int) ((getHeight() - 1.5f * margin - 6 * radius)
                        * (value - minPred) / (maxPred - minPred)));
    }

    /**
     * Searches for the values at the cursor event coordinates' neighborhood in
     * the points list
     * 
     * @param x
     *            the event x coordinate
     * @param y
     *            the event y coordinate
     * @return a double valued array, where the first member stands for the
     *         experimental value, while the second for the predicted value
     */
    private double[] getValuesAt(int x, int y) {
        synchronized (values) {
            int i = 0;
            // Skips points lying wholly left of the cursor. This works only because the list is
            // sorted by x, with a tolerance of radius pixels either side.
            while (i < values.size() && x > transX(values.get(i)[0]) + radius) {
                i++;
            }
            // Scans only the points whose x range contains the cursor and returns the first one
            // whose y range also matches.
            while (i < values.size() && x >= transX(values.get(i)[0]) - radius) {
                if (y <= transY(values.get(i)[1]) + radius
                        && y >= transY(values.get(i)[1]) - radius) {
                    return values.get(i);
                }
                i++;
            }
            return null;
        }
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        double[] value = getValuesAt(event.getX(), event.getY());
        if (value != null) {
            return "<html><body><b>&nbsp;Experimental:&nbsp;</b>"
                    + formatter.format(value[0])
                    + "&nbsp;<br><b>&nbsp;Predicted:&nbsp;</b>"
                    + formatter.format(value[1]) + "&nbsp;</b><br>"
                    + "</body></html>";
        } else {
            // A null return tells Swing to show no tooltip over empty space.
            return null;
        }
    }

    /**
     * Method designed for determining the maximum size of the graph's margins
     * of the 2d coordinate system. These sizes depends on the most trailing
     * label width on the axes.
     * 
     * @param labels
     *            the values of the labels -> the numeric values at the ends of
     *            the axes
     * @return the maximum size of the sizes of the margins
     */
    private int getOptimalMarginWidth(double... labels) {
        // Width is the widest formatted label plus 10, with 50 as the minimum. Infinite bounds
        // from an empty chart are still formatted.
        int max = 50;

        if (this.getFont() != null) {
            for (double d : labels) {
                final int w = SwingUtilities.computeStringWidth(this
                        .getFontMetrics(this.getFont()), formatter.format(d)) + 10;
                if (w > max)
                    max = w;
            }
        }

        return max;
    }

    /**
     * Gets the radius of the dots we are drawing the points of the graph with.
     * The default value is 5.
     * 
     * @return the dot radius.
     */
    public int getDotRadius() {
        return radius;
    }

    /**
     * Sets the radius of the dots we are drawing the points of the graph with.
     * The default value is 5.
     * 
     * @param radius
     *            the radius of the dots
     */
    public void setDotRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Gets the color of the dots we are drawing the points of the graph with.
     * The default color is blue.
     * 
     * @return the color
     */
    public Color getDotColor() {
        return dotColor;
    }

    /**
     * Sets the color of the dots we are drawing the points of the graph with.
     * The default color is blue.
     * 
     * @param dotColor
     *            the color of the dots
     */
    public void setDotColor(Color dotColor) {
        this.dotColor = dotColor;
    }

    /**
     * Gets the color of the dots we are drawing the highlighted point of the
     * graph with. The default color is light gray.
     * 
     * @return the color
     */
    public Color getHiDotColor() {
        return hiDotColor;
    }

    /**
     * Sets the color of the dots we are drawing the highlighted point of the
     * graph with. The default color is light gray.
     * 
     * @param hiDotColor
     *            the color to be set
     */
    public void setHiDotColor(Color hiDotColor) {
        this.hiDotColor = hiDotColor;
    }

    /**
     * Gets whether the visibility of the dashed lines at the hovering of the
     * mouse cursor above a point on the chart.
     * 
     * @return {@code true} if the lines visible; {@code false} otherwise
     */
    public boolean isLinesOnHoverVisible() {
        return showLinesOnHover;
    }

    /**
     * Sets the visibility of the dashed lines visible at the hovering of the
     * mouse cursor above a point on the chart.
     * 
     * @param visible
     *            {@code true} if the lines should be visible; {@code false}
     *            otherwise
     */
    public void setLinesOnHoverVisible(boolean visible) {
        showLinesOnHover = visible;
        repaint();
    }

    /**
     * Indicates whether the median line of the function is visible or not.
     * 
     * @return {@code true} if the median line is set to be visible; {@code
     *         false} otherwise
     */
    public boolean isMedianLineVisible() {
        return showMedianLine;
    }

    /**
     * Sets the median line visible or not.
     * 
     * @param visible
     *            {@code true} if the median line should be visible; {@code
     *            false} otherwise
     */
    public void setMedianLineVisible(boolean visible) {
        showMedianLine = visible;
        repaint();
    }

    @Override
    public Object clone() {
        return (Object) this.cloneGraph();
    }

    /**
     * Produces a clone of this object. Points, cached image, coloring and
     * display settings of this instance will be copied into the clone.
     * 
     * @return the copy of the instance of this class
     */
    public TrainingResultChart cloneGraph() {
        // The clone is built through the normal constructor, so it has its own resize and mouse
        // listeners.
        TrainingResultChart clone = new TrainingResultChart();

        synchronized (values) {
            for (double[] data : this.values) {
                clone.values.add(new double[] { data[0], data[1] });
            }
        }

        if (cachedImage != null) {
            clone.cachedImage = new BufferedImage(cachedImage.getWidth(),
                    cachedImage.getHeight(), cachedImage.getType());
            // Copies the pixels into a new image, so later changes to either image do not show in
            // the other.
            clone.cachedImage.getGraphics().drawImage(cachedImage, 0, 0, null);
        }

        clone.minExp = this.minExp;
        clone.maxExp = this.maxExp;
        clone.minPred = this.minPred;
        clone.maxPred = this.maxPred;

        clone.margin = this.margin;
        clone.radius = this.radius;

        clone.dotColor = new Color(dotColor.getRed(), dotColor.getGreen(),
                dotColor.getBlue(), dotColor.getAlpha());
        clone.hiDotColor = new Color(hiDotColor.getRed(),
                hiDotColor.getGreen(), hiDotColor.getBlue(),
                hiDotColor.getAlpha());

        clone.valid = this.valid;
        clone.showLinesOnHover = this.showLinesOnHover;
        clone.showMedianLine = this.showMedianLine;

        if (this.hoverCoord != null) {
            clone.hoverCoord = new double[] { this.hoverCoord[0],
                    this.hoverCoord[1] };
        }

        return clone;
    }

}
