/*
 * Runs structure-to-name conversion on a pooled daemon thread and bounds it with options.timeout
 * seconds. While module loading is still in progress, it keeps extending the wait in slices of one
 * tenth of that timeout. On a real timeout it records the worker's stack, cancels the task, tries
 * a SMILES-based name when traditional full names are enabled, and otherwise throws a timeout
 * exception. A timeout of zero runs the conversion directly on the caller's thread.
 */
package beldetia.naming.s2n;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts name generation in a new thread, so that it does not hang forever;
 * throws NameExportException in case of a timeout.
 */
class S2NTask implements Callable<String> {
    private Molecule m;
    private final S2NOptions options;
    /**
     * Set by call() on the worker thread, and read after a timeout to capture where the work was
     * stuck.
     */
    private Thread runnerThread;

    /**
     * future.cancel(true) only interrupts the worker thread. Code that calls this method turns
     * that interrupt into an unchecked exception, which unwinds the running conversion.
     */
    static void checkTimeout() {
        if (Thread.currentThread().isInterrupted()) {
            throw new RuntimeException("S2N task was interrupted");
        }
    }


    static String generateName(Molecule m, S2NOptions options)
            throws NameExportException {
        int timeout = options.timeout;

        if (timeout == 0) {
            return StructureToName.getName(m, options);
        }

        try {
            S2NTask namer = new S2NTask(m, options);
            Future<String> future =  pool.submit(namer);

            try {
                return future.get(timeout, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                // throwCause always throws, so control never falls through from this branch.
                throwCause(e);
            } catch (TimeoutException e) {
                // name generation timeout occurred, fall through
            }

            /*
             * While module loading is in progress, keep giving the task
             * extra time before declaring a timeout.
             */
            while (MarvinModule.isModuleLoadingInProgress()) {
                try {
                    // timeout * 100 ms is one tenth of the timeout given in seconds. For example,
                    // a timeout of 20 gives 2000 ms slices, repeated until module loading reports
                    // it has finished.
                    return future.get(timeout * 100L, TimeUnit.MILLISECONDS);
                } catch (ExecutionException e) {
                    throwCause(e);
                } catch (TimeoutException e) {
                    // 10 percent of the timeout has elapsed;
                    // let's check if the module loading has finished.
                }
            }
            // The stack is captured before cancelling, so it shows the point the conversion had
            // reached when time ran out.
            String stackTrace = printStackTrace(namer.runnerThread.getStackTrace());
            future.cancel(true);
            if (options.traditionalFullNames) {
                String name = StructureToName.nameFromSmiles(m);
                if (name != null) {
                    return name;
                }
            }
            throw new NameExportTimeoutException(timeout, stackTrace);
        } catch (InterruptedException e) {
            throw new NameExportException("Name generation interrupted", e);
        }
    }


    /**
     * Unwraps the worker's failure. A NameExportException keeps its checked type, and a
     * RuntimeException or Error is rethrown as is. Any other checked cause is wrapped in a
     * RuntimeException.
     */
    private static void throwCause(ExecutionException e) throws NameExportException {
        Throwable cause = e.getCause();
        if (cause instanceof NameExportException) {
            throw (NameExportException)cause;
        } else if (cause instanceof RuntimeException) {
            throw (RuntimeException)cause;
        } else if (cause instanceof Error) {
            throw (Error)cause;
        } else {
            throw new RuntimeException("Unexpected type of exception", cause);
        }
    }


    private static String printStackTrace(StackTraceElement[] stack) {
        if (stack == null) {
            return "Null stack trace";
        }
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < stack.length; i++) {
            res.append(stack[i]).append('\n');
        }
        return res.toString();
    }


    private S2NTask(Molecule m, S2NOptions options) {
        this.m = m;
        this.options = options;
    }

    @Override
    public String call() throws NameExportException {
        runnerThread = Thread.currentThread();
        try {
            return StructureToName.getName(m, options);
        } catch (StackOverflowError e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Numbers worker threads from 1 upward in their names.
     */
    private static final AtomicInteger s2nThreadID = new AtomicInteger(0);

    private static final ExecutorService pool;
    static {

        // Tasks in this pool may time out and keep running, so the threads
        // are marked as daemons to not prevent the JVM from exiting.
        ThreadFactory threadFactory = (Runnable r) -> {
            Thread res = new Thread(r, "S2N thread " + s2nThreadID.incrementAndGet());
            res.setDaemon(true);
            return res;
        };

        // A cached pool creates threads on demand and reuses idle ones. A task that keeps running
        // after it times out therefore holds on to its own thread.
        pool = Executors.newCachedThreadPool(threadFactory);
    }
}
