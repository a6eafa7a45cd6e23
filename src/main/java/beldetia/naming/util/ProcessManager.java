/*
 * Runs an external command asynchronously through Apache Commons Exec, collecting its standard
 * output and error into in-memory buffers that getStdout and getStderr read back as strings. run
 * waits on the result handler in one of three ways: once with a timeout, without limit when the
 * timeout is 0, or in repeated intervals with a monitor callback between them. If the wait ends by
 * timeout or interrupt, the process is destroyed, the stream pump is stopped and the executor
 * thread is interrupted before returning or throwing. The buffers and the pump are instance fields
 * and are never reset here, so environment entries must be added before a run starts.
 */
package beldetia.naming.util;

import beldetia.util.LoggingUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.ProcessDestroyer;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;

public class ProcessManager {

    private final CommandLine commandLine;
    private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    private final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
    private final PumpStreamHandler pump = new PumpStreamHandler(stdout, stderr);
    /**
     * Stays null until the first addEnvironment call, and that null is what execute receives.
     */
    private Map<String, String> environment;

    private final boolean killAtJVMShutdown = true;


    public ProcessManager(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    public String getStdout() {
        return stdout.toString();
    }

    public String getStderr() {
        return stderr.toString();
    }


    /**
     * A later call with the same key replaces the earlier value.
     */
    public void addEnvironment(String key, String value) {
        if (environment == null) {
            environment = new HashMap<>();
        }
        environment.put(key, value);
    }

    /**
     * Static, so every instance registers its processes with one destroyer, which kills
     * still-running processes from a JVM shutdown hook.
     */
    private static final ProcessDestroyer processDestroyer = new ShutdownHookProcessDestroyer();

    /**
     * @return the process exit value; or null, when it did not exit
     */
    public Integer waitFor(long timeoutMS) throws IOException, InterruptedException {
        // A timeout of 0 waits without limit; null is returned only when the timeout elapsed
        // first.
        return run(timeoutMS, null);
    }

    /**
     * The loop in run ends only when the process has a result, so this returns an exit value or
     * throws, never null.
     */
    public Integer runAndMonitor(long intervalMS, Runnable monitor) throws IOException, InterruptedException {
        return run(intervalMS, monitor);
    }

    private Integer run(long timeoutMS, Runnable monitor) throws IOException, InterruptedException {
        MyExecutor exec = new MyExecutor();
        // A null set of exit values turns off exit-code checking, so a nonzero exit code is
        // returned to the caller instead of failing as an ExecuteException.
        exec.setExitValues(null);
        exec.setStreamHandler(pump);
        DefaultExecuteResultHandler handler = new DefaultExecuteResultHandler();
        // With -1 the watchdog never fires on its own; it is kept only so a timeout or interrupt
        // can call destroyProcess explicitly.
        ExecuteWatchdog watchDog = new ExecuteWatchdog(-1);
        exec.setWatchdog(watchDog);
        exec.setProcessDestroyer(processDestroyer);

        logger.fine("Starting process: " + commandLine);
        if (environment != null && logger.isLoggable(Level.FINE)) {
            logger.fine("Using environment: " + environment);
        }
        long startingTime = System.currentTimeMillis();
        // Returns at once; the process runs on the executor's thread and reports to handler.
        exec.execute(commandLine, environment, handler);
        logger.fine("Started process : " + commandLine);

        boolean interrupted = false;
        try {
            if (monitor != null) {
                // Each pass waits at most timeoutMS, so with 500 the monitor runs about every 500
                // ms until the process ends.
                do {
                    handler.waitFor(timeoutMS);
                    if (!handler.hasResult()) {
                        monitor.run();
                    }
                } while (!handler.hasResult());
            } else if (timeoutMS == 0) {
                handler.waitFor();
            } else {
                handler.waitFor(timeoutMS);
            }
        } catch (InterruptedException e) {
            // Recorded rather than rethrown so the cleanup below still kills the process before
            // the exception leaves.
            interrupted = true;
        }
        long runningTime = System.currentTimeMillis() - startingTime;
        if (logger.isLoggable(Level.FINEST)) {
            Integer exitCode = handler.hasResult() ? handler.getExitValue() : null;
            logger.finest("Process finished with exit code " + exitCode + " after " + runningTime + "ms");
        }
        if (stderr.size() > 0) {
            logger.fine("stderr:\n" + stderr.toString());
        }
        if (interrupted || !handler.hasResult()) {
            if (interrupted) {
                logger.log(Level.INFO, "Interruption received while running process " + commandLine.getExecutable());
            } else {
                logger.log(Level.INFO, "Process " + commandLine.getExecutable() + " timed out after " + runningTime + " ms");
            }
            watchDog.destroyProcess();
            // Limits the wait for the pump threads to 1000 ms; stop throws ExecuteException when
            // that passes, which is only logged.
            pump.setStopTimeout(1000);
            try {
                pump.stop();
            } catch (ExecuteException e) {
                logger.log(Level.WARNING, "pump.stop timed out", e);
            }
            // MyExecutor widens access to this protected method so the executor thread can be
            // interrupted.
            Thread executorThread = exec.getExecutorThread();
            executorThread.interrupt();
            if (interrupted) {
                // A new InterruptedException reports the interrupt to the caller after cleanup.
                throw new InterruptedException("Received interrupt while running process " + commandLine.getExecutable());
            }
            return null;
        } else if (handler.getException() != null) {
            throw new IOException("Process " + commandLine.getExecutable() + " failed", handler.getException());
        } else {
            return handler.getExitValue();
        }
    }

    private static class MyExecutor extends DefaultExecutor {

        // makes the executor thread reachable from ProcessManager
        @Override
        protected Thread getExecutorThread() {
            return super.getExecutorThread();
        }

    }

    private static final Logger logger = LoggingUtil.getLogger(ProcessManager.class);
}
