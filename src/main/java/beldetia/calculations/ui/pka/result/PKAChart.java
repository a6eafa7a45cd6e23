/*
 * A chart component whose painter fills a selected x-axis interval with selectionColor behind the
 * plot. Setting an interval stores it and asks for relayout and repaint. The painter reads the
 * stored field each time it paints the background, and a null interval adds nothing.
 */
package beldetia.calculations.ui.pka.result;

import com.beldetia.chart.dataset.Interval;
import com.beldetia.chart.gui.DefaultChartComponent;
import com.beldetia.chart.gui.painters.DefaultChartPainter;
import com.beldetia.chart.renderer.RenderOptions;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class PKAChart extends DefaultChartComponent {

    private Interval<Double> selection;

    public Color selectionColor = Color.white;
    public Color backgroundColor = Color.white;

    public PKAChart() {
        super();
        setPainter(new PkaChartPainter());
    }

    public void setSelectedInterval(Interval<Double> selection) {
        this.selection = selection;
        revalidate();
        repaint();
    }

    public Interval<Double> getSelectedInterval() {
        return selection;
    }

    private class PkaChartPainter extends DefaultChartPainter {
        @Override
        public void paintBackground(Graphics graphics, RenderOptions options) {
            super.paintBackground(graphics, options);

            if (selection != null) {
                // Drawing goes to a copy of the Graphics, so the color change does not leak into
                // later painting; the copy is disposed afterwards.
                Graphics2D g2d = (Graphics2D) graphics.create();
                // The interval bounds are in data units and are mapped to pixels by the painter's
                // transformer. The rectangle spans the full vertical pixel range of the plot.
                int left = transformer.getHorizontalPixel(selection.getMin());
                int backGroundWidth = transformer.getHorizontalPixel(
                        selection.getMax()) - left;

                g2d.setColor(selectionColor);
                g2d.fillRect(left,
                             getOptions().getVerticalPixels().getMin(),
                             backGroundWidth,
                             getOptions().getVerticalPixels().getMax() - getOptions().getVerticalPixels().getMin());

                g2d.dispose();
            }
        }
    }
}
