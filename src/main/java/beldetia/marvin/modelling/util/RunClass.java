package beldetia.marvin.modelling.util;

import java.util.concurrent.Callable;

/**
 * Runs a calculation on a thread of its own; a failure is printed to standard error.
 */
public class RunClass implements Runnable {

    private final Callable<?> task;

    public RunClass(Callable<?> task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Exceptions are printed and swallowed, so the thread ends normally. The task's result is
        // discarded.
        try {
            task.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
