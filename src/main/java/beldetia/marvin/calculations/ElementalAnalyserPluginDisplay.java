/*
 * Shows the plugin's result molecules in a Swing view panel, one cell per molecule, each with an
 * HTML caption listing its results. createHtmlFromProperties reads the properties that
 * getResultMolecule set. It keeps only keys that are current result types, marks formula digits as
 * subscripts or superscripts, and appends the mass spectrum last. createMsChart parses the
 * spectrum text into (mass, abundance) pairs, and createGraph draws them as vertical bars. The
 * image is written to a temporary PNG file, and the caption references that file by its URI.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;


public class ElementalAnalyserPluginDisplay extends CalculatorPluginDisplay {

    public Component getResultComponent() throws PluginException {
        // Returns null when there are no result molecules.
        if (resultMolList != null && !resultMolList.isEmpty()) {
            Molecule[] molecules = new Molecule[resultMolList.size()];
            resultMolList.toArray(molecules);

            ViewPanel vpv = createViewPanel(molecules, 1, 1, 380, 3);
            for (int i = 0; i < molecules.length; i++) {
                MPropertyContainer properties = molecules[i].properties();
                // Caption i belongs to molecule i because both come from the same array.
                vpv.setT(i, createHtmlFromProperties(properties));
            }
            return vpv;
        }
        return null;
    }

    private String createHtmlFromProperties(MPropertyContainer propContainer) {


        // The mass spectrum is read first and skipped by the loop below, which prints only the
        // other properties; it is then added at the end as a chart.
        MProp massSpectrum = propContainer.get("massspectrum");
        StringBuffer sb = new StringBuffer("<html><body><b><font face='monospaced' size='3'>");
        List<Object> types = Arrays.asList(getPlugin().getResultTypes());
        for (String key : propContainer.getKeys()) {
            // The result molecule is a copy of the input, so it also carries the input's own
            // properties; only the results are shown.
            if (!types.contains(key) || "massspectrum".equals(key)) {
                continue;
            }
            sb.
                    append(getPlugin().getTypeString(key)).append(": ");
            String result = propContainer.get(key).getPropValue().toString();
            char[] chars = result.toCharArray();
            // The first character is copied as-is so the loop below can always look back at
            // chars[i - 1].
            if (chars.length > 0) {
                sb.
                        append(chars[0]);
            }
            boolean subscript = false;
            boolean superscript = false;
            for (int i = 1; i < chars.length; i++) {
                if (Character.isDigit(chars[i])) {
                    // A digit run after a letter or ']' is wrapped as a subscript, so "C12"
                    // becomes "C<sub>12</sub>". A run after '[' becomes a superscript. The tag
                    // opens only on the first digit of a run and closes after its last digit.
                    if (Character.isLetter(chars[i - 1]) || chars[i - 1] == ']') {
                        sb.
                                append("<sub>");
                        subscript = true;
                    }
                    if (chars[i - 1] == '[') {
                        sb.
                                append("<sup>");
                        superscript = true;
                    }
                    sb.
                            append(chars[i]);
                    if (i == chars.length - 1 || !Character.isDigit(chars[i + 1])) {
                        if (subscript) {
                            sb.
                                    append("</sub>");
                            subscript = false;
                        }
                        if (superscript) {
                            sb.
                                    append("</sup>");
                            superscript = false;
                        }
                    }
                } else {
                    sb.
                            append(chars[i]);
                }
            }
            if (subscript) {
                sb.
                        append("</sub>");
            }
            sb.
                    append("<br>");
        }

        // A failure to write the chart file still leaves a caption, with a failure note in place
        // of the chart.
        if (massSpectrum != null) {
            try {
                sb.
                        append(getPlugin().getTypeString("massspectrum")).append(": <br>");
          
                sb.
                        append(createMsChart(massSpectrum.getPropValue().toString()));
            } catch (IOException e) {
                sb.
                        append("Mass spectrum generation failed!");
            }
            sb.
                    append("<br>");
        }

        sb.
                append("</b></font></body></html>");
        return sb.
                toString();
    }

    private String createMsChart(String propString) throws IOException {
        // Removes colons and splits on whitespace into alternating mass and abundance tokens. For
        // example, "12: 1.00   13: 0.01   " gives four tokens and two pairs. An odd trailing token
        // is ignored, and an empty string gives no pairs.
        String[] s = propString.replaceAll(":", "").split("\\s+");
        List<double[]> r = new ArrayList<double[]>();
        for (int i = 0; i < s.length / 2; i++) {
            r.add(new double[]{Double.parseDouble(s[2 * i]), Double.parseDouble(s[2 * i + 1])});
        }
        BufferedImage bi = createGraph(r);

        // The spectrum text is shown above the image; the image is linked by the temporary file's
        // URI.
        File f = File.createTempFile("msImage", "png");
        ImageIO.
                write(bi, "png", f);
        return propString + "<br><img src=\"" + f.toURI() + "\">";
    }

    private BufferedImage createGraph(List<double[]> r) {
        int width = 380;
        int height = 250;
        int margin = 25;

        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.BLACK);

        drawXAxis(width, height, margin, g);

        drawYAxis(height, margin, g);


        // On the 380x250 canvas with margin 25, bars can reach 200 px tall.
        int graphHeigth = height - (2 * margin);

        double massXmin = getMinMass(r);
        double massXmax = getMaxMass(r);
        double massSpan = massXmax - massXmin;
        // The mass span has a floor of 20, so a narrow spectrum is not stretched across the axis.
        // For masses 12 and 13, the span becomes 20, so mass 13 gives x=0.05 and
        // shift=50+(int)(0.05*280)=64.
        massSpan = massSpan < 20 ? 20 : massSpan;
        int graphXmin = margin * 2;
        int graphXmax = width - margin * 4;
        g.setColor(Color.RED);

        for (double[] b : r) {

            double mass = b[0];
            double x = (mass - massXmin) / massSpan;
            int shift = graphXmin + (int) (x * graphXmax);
            // Abundance is taken as a fraction of the plot height: 1.0 draws a bar from y=25 to
            // y=225, and 0.5 starts it at y=125.
            int plotHeigth = height - margin - (int) (graphHeigth * b[1]);
            g.drawLine(shift, plotHeigth, shift, height - margin);
            g.setColor(Color.BLACK);

            Font f = g.getFont();
            g.setFont(new Font(f.getName(), f.PLAIN, 10));

           AffineTransform fontAT = new AffineTransform();

           Font theFont = g.getFont();
           // Rotating the font -90 degrees draws each integer mass label vertically, just right of
           // its bar near the bottom edge.
           fontAT.rotate(Math.toRadians(-90));

           Font theDerivedFont = theFont.deriveFont(fontAT);
           g.setFont(theDerivedFont);
            g.drawString(Integer.toString((int) b[0]), shift + 5, height - margin / 10);
            g.setFont(theFont);

            // Labels are drawn in black; the color is reset to red for the next bar.
            g.setColor(Color.RED);

        }
        return bi;
    }

    private void drawXAxis(int width, int height, int margin, Graphics2D g) {
        g.drawLine(margin, height - margin, width - margin, height - margin);
    }

    /**
     * Draws 11 ticks labelled 0 to 100 at 10% steps of the 200 px plot height; for example, i=5
     * puts tick 50 at y=125. Each tick extends margin/8 = 3 px on each side of the axis.
     */
    private void drawYAxis(int height, int margin, Graphics2D g) {

        int graphHeigth = height - (2 * margin);
        g.drawLine(margin, margin, margin, height - margin);
        Font f = g.getFont();
        g.setFont(new Font(f.getName(), f.PLAIN, 8));
        FontMetrics fm = g.getFontMetrics();
        double step = 0.1;
        for (int i = 0; i < 11; i++) {
            int tickHeight = height - margin - (int) (i * step * graphHeigth);
            g.drawString(Integer.toString(i * 10), 0, tickHeight + fm.getHeight() / 3);
            g.drawLine(margin - margin / 8, tickHeight, margin + margin / 8, tickHeight);
        }
    }

    private double getMinMass(List<double[]> r) {
        // An empty list leaves min at 1e100, and getMaxMass likewise returns 0.
        double min = 1e100;
        for (double[] b : r) {
            if (b[0] < min) {
                min = b[0];
            }
        }
        return min;
    }

    private double getMaxMass(List<double[]> r) {
        double max = 0;
        for (double[] b : r) {
            if (b[0] > max) {
                max = b[0];
            }
        }
        return max;
    }
}
