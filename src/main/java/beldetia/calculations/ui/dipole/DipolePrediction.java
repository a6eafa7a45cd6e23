package beldetia.calculations.ui.dipole;

import beldetia.calculations.dipole.DipoleResult;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Validates a molecule, runs the dipole calculation in the background, and shows the result in a
 * frame.
 */
public class DipolePrediction {

    private final DipoleResultView resultView;
    private final DipoleCalculatorDisplay calculator;

    private final SketchPanel pane;
    private JFrame frame;

    /**
     * Implements the dipole calculation as Marvin Sketch background task.
     *
     * @param pane the SketchPanel parent of the calculation
     */
    public DipolePrediction(SketchPanel pane) {
        this.pane = pane;
        resultView = new DipoleResultView();
        resultView.setSize(new Dimension(500, 650));
        // The display checks the license, so this constructor fails without one.
        calculator = new DipoleCalculatorDisplay(pane, this);
    }

    /**
     * Executes the dipole calculation for the given molecule.
     *
     * @param molecule molecule to calculate with
     */
    public void predict(Molecule molecule) {
        // Errors are shown in a dialog and no calculation starts.
        List<CalculatorInputValidator.CalculatorError> check = calculator.check(molecule);
        if(null != check && !check.isEmpty()) {
            JOptionPane.showMessageDialog(pane, generateErrorText(check), "Prediction Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Returns at once; displayResult is called from the calculation thread when it finishes.
        calculator.start(molecule);
    }

    /**
     * Displays the result.
     *
     * @param result the result to display
     */
    public void displayResult(final DipoleResult result) {
        // Called on the calculation thread, so the view and the frame are built on the event
        // thread. Each call adds another view panel to the molecule view.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                resultView.setDipoleResult(result);
                getFrame().setVisible(true);
            }
        });
    }

    /**
     * One frame per prediction, created lazily and reused.
     */
    private JFrame getFrame() {
        if (null == frame) {
            frame = new JFrame("Dipole Moment");
            frame.setSize(new Dimension(500, 650));
            frame.setLayout(new BorderLayout());
            frame.add(resultView, BorderLayout.CENTER);
        }
        return frame;
    }

    /**
     * Builds an HTML message with one list item per error; messages are inserted without escaping.
     */
    private String generateErrorText(List<CalculatorInputValidator.CalculatorError> error) {
        StringBuilder sb = new StringBuilder("<html>");
        sb.append("Dipole moment calculation is not available for the given molecule.<br/>");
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
