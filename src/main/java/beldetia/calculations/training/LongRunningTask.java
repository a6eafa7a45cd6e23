/*
 * Callable that can also report its progress while it runs.
 */
package beldetia.calculations.training;

import java.util.concurrent.Callable;

interface LongRunningTask<CT> extends Callable<CT> {
    public CT call() throws Exception;
    public float getProgress();
}
