/*
 * Runs one parsed command on the thread that its shoudRunOnEDT flag asks for. It then writes the
 * shared transform back to the cell and repaints that cell.
 */
package beldetia.marvin.view.modules.rasmolscripter;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

class ScriptRunner implements Runnable {

    ScriptCommand command = null;
    RasmolScriptExecutor executor = null;
    CTransform3D baseTransform = null;
    DPoint3 rotationCenter = null;

    public ScriptRunner(ScriptCommand command, RasmolScriptExecutor executor, CTransform3D baseTransform,
            DPoint3 rotationCenter) {
        this.command = command;
        this.executor = executor;
        this.baseTransform = baseTransform;
        this.rotationCenter = rotationCenter;
    }

    /**
     * keeping the thread in which this instance is running, but only entering
     * into EDT if is needed
     */
    @Override
    public void run() {
        // When the command needs the Swing event thread and the code is running on the worker
        // thread, invokeAndWait reruns this same object on the event thread, where the first test
        // holds. The worker thread blocks meanwhile, which keeps the commands in order.
        if ((command.shoudRunOnEDT() && SwingUtilities.isEventDispatchThread())
                || (!command.shoudRunOnEDT() && !SwingUtilities.isEventDispatchThread())) {
            runImpl();
        } else {
            try {
                SwingUtilities.invokeAndWait(this);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    private void runImpl() {
        command.execute(executor, baseTransform, rotationCenter);
        // The transform, which the command may have changed, is written back after every command,
        // including commands that do not touch it.
        executor.rasmolSetTransform(command.getTargetCellIndex(), baseTransform);
        executor.rasmolRepaint(command.getTargetCellIndex());
    }
}
