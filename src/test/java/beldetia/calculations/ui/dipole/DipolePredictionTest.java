/*
 * Checks that a dipole result handed over from a thread other than the event thread is shown in a
 * Swing window built on the event dispatch thread. An AWT container listener records, for each
 * container event whose child is a DipoleResultView or whose container is a DipoleMoleculeView,
 * whether it fired on the event thread; the test then polls for a showing frame titled "Dipole
 * Moment" and expects exactly two recorded events, both true. The listener, the frame and the
 * licence grant are released in finally.
 */
package beldetia.calculations.ui.dipole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.calculations.dipole.DipoleResult;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.license.TestLicenses;

import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ContainerEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class DipolePredictionTest {

    /** The calculation thread hands the result over; the result window is built on the event thread. */
    @Test
    void resultFromTheCalculationThreadIsShownOnTheEventThread() throws Exception {
        TestLicenses.grant("Marvin Beans");
        List<Boolean> onEventThread = new ArrayList<>();
        AWTEventListener listener = e -> {
            ContainerEvent ce = (ContainerEvent) e;
            if (ce.getChild() instanceof DipoleResultView || ce.getContainer() instanceof DipoleMoleculeView) {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
            }
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.CONTAINER_EVENT_MASK);
        Frame shown = null;
        try {
            DipolePrediction prediction = new DipolePrediction(null);
            DipoleResult result = new DipoleResult(1, 2, 0, MolImporter.importMol("CC(=O)O"));
            // displayResult runs on a new thread, and join makes sure that call has returned
            // before polling starts.
            Thread calculation = new Thread(() -> prediction.displayResult(result));
            calculation.start();
            calculation.join();
            // Up to 100 rounds of about 50 ms each: an empty invokeAndWait drains the event work
            // queued so far, then the open windows are searched for the showing result frame.
            for (int i = 0; i < 100 && shown == null; i++) {
                SwingUtilities.invokeAndWait(() -> { });
                for (Window w : Window.getWindows()) {
                    if (w instanceof Frame && "Dipole Moment".equals(((Frame) w).getTitle()) && w.isShowing()) {
                        shown = (Frame) w;
                    }
                }
                Thread.sleep(50);
            }
            assertTrue(shown != null, "the result window shows");
            // Any container event fired from the calculation thread would add false or a third
            // entry here.
            assertEquals(List.of(true, true), onEventThread);
        } finally {
            Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
            if (shown != null) {
                shown.dispose();
            }
            LicenseHandler.getInstance().removeAllReadLicenses();
        }
    }
}
