/*
 * Runs a logBB prediction synchronously on the calling thread. The constructor prepares a hidden
 * result frame around a LogBBCalculationDisplay. predict then validates the molecule and either
 * shows an error dialog listing each problem, or computes the value, loads it into the display and
 * makes the frame visible.
 */
package beldetia.calculations.ui.adme;

import beldetia.calculations.adme.LogBBCalculator;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class LogBBPrediction {

    private final JFrame frame;

    private final LogBBCalculationDisplay display;
    private final SketchPanel parent;

    /**
     * Implements the logBB(Blood Brain Barrier) prediction via Marvin Sketch.
     *
     * @param parent the SketchPanel parent of the prediction
     */
    public LogBBPrediction(SketchPanel parent) {
        this.parent = parent;
        frame = new JFrame("Blood Brain Barrier (logBB)");
        display = new LogBBCalculationDisplay();
        frame.add(display);
        frame.setMinimumSize(new Dimension(200, 200));
        // Opens at 400 by 450, centred over the sketch panel, and can't shrink below the 200 by
        // 200 minimum set above.
        frame.setSize(400, 450);
        frame.setLocationRelativeTo(parent);
        frame.setIconImage(new ImageIcon(LogBBPrediction.class.getResource("/com/beldetia/icons/products/marvinsketch16.png")).getImage());
    }

    /**
     * Executes the logBB prediction for the given molecule.
     *
     * @param mol the molecule to calculate with
     */
    public void predict(Molecule mol) {
        final LogBBCalculator.Builder builder = new LogBBCalculator.Builder();
        final LogBBCalculator calculator = builder.build();
        List<CalculatorInputValidator.CalculatorError> check = calculator.check(mol);
        // A null or an empty error list both count as valid input; any error stops here, so the
        // frame stays hidden.
        if(null != check && !check.isEmpty()) {
            JOptionPane.showMessageDialog(parent, generateErrorText(check), "Prediction Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        final double result = calculator.calculate(mol).getLogBB();
        display.setValue(mol, result);
        frame.setVisible(true);
    }

    /**
     * Builds HTML for the option pane: two lead lines, then one list item per error, so errors a
     * and b give <ul><li>a</li><li>b</li></ul>.
     */
    private String generateErrorText(List<CalculatorInputValidator.CalculatorError> error) {
        StringBuilder sb = new StringBuilder("<html>");
        sb.append("logBB prediction is not available for the given molecule.<br/>");
        sb.append("Error list:<br/><ul>");
        // append error messages
        for (CalculatorInputValidator.CalculatorError err : error) {
            sb.append("<li>");
            sb.append(err.getMessage());
            sb.append("</li>");
        }
        sb.append("</ul></html>");
        return sb.toString();
    }
}
