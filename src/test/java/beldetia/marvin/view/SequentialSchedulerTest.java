package beldetia.marvin.view;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The viewer's record task queue, which runs its tasks one at a time on one worker thread.
 */
class SequentialSchedulerTest {

    @Test
    void taskCanWaitForAnotherTask() throws Exception {
        SequentialScheduler s = new SequentialScheduler();
        CompletableFuture<Boolean> innerRan = new CompletableFuture<>();
        s.invokeLater(() -> {
            try {
                // This runs on the worker thread itself. Waiting for the worker here must not
                // hang, so the inner task has to run anyway. The five-second limit makes a hang
                // fail the test.
                s.invokeAndWait(() -> innerRan.complete(true));
            } catch (Exception e) {
                innerRan.completeExceptionally(e);
            }
        }, 1, "outer");
        assertTrue(innerRan.get(5, TimeUnit.SECONDS));
    }
}
