/*
 * Builds the two ConcurrentProcessor implementations behind one factory method. Callers call
 * start, then alternate hasNext and getNext, and end with cleanup. The single-threaded processor
 * pulls one input per getNext and runs it on the one work unit made in start. The multi-threaded
 * one makes a fresh work unit per input, submits it to a daemon thread pool and keeps the futures
 * in a FIFO queue, so results come back in input order even when tasks finish out of order.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Creates concurrent processors: type 1 runs the work units on one thread per CPU, type 2 runs
 * them one after the other on the calling thread. Both give the results in input order.
 */
public final class ConcurrentProcessors {

    public static final int MULTI_THREADED = 1;
    public static final int SINGLE_THREADED = 2;

    private ConcurrentProcessors() {
    }

    /**
     * Any type other than MULTI_THREADED, an unknown value included, gives the single-threaded
     * processor. The thread count is the processor count the JVM reports at this call.
     */
    public static ConcurrentProcessor create(int type, InputProducer producer, WorkUnitFactory factory) {
        if (type == MULTI_THREADED) {
            return new MultiThreaded(producer, factory, Runtime.getRuntime().availableProcessors());
        }
        return new SingleThreaded(producer, factory);
    }

    private static class SingleThreaded implements ConcurrentProcessor {
        private final InputProducer producer;
        private final WorkUnitFactory factory;
        private WorkUnit unit;

        SingleThreaded(InputProducer producer, WorkUnitFactory factory) {
            this.producer = producer;
            this.factory = factory;
        }

        /**
         * Must run before getNext, which uses the unit made here; a factory failure is wrapped so
         * that callers only ever see ExecutionException.
         */
        public void start() throws ExecutionException {
            try {
                unit = factory.createWorkUnit();
            } catch (Exception e) {
                throw new ExecutionException(e);
            }
        }

        public boolean hasNext() throws InterruptedException, ExecutionException {
            return producer.hasNext();
        }

        /**
         * The same unit serves every input: its input is replaced on each call and the work runs
         * on the calling thread, so this blocks until the result is ready.
         */
        public Object getNext() throws InterruptedException, ExecutionException {
            unit.setInput(producer.getNext());
            try {
                return unit.call();
            } catch (Exception e) {
                throw new ExecutionException(e);
            }
        }

        /**
         * No threads or queued results exist here, so there is nothing to release.
         */
        public void cleanup() {
        }
    }

    private static class MultiThreaded implements ConcurrentProcessor {
        private final InputProducer producer;
        private final WorkUnitFactory factory;
        private final int threads;
        private final Deque<Future<Object>> pending = new ArrayDeque<Future<Object>>();
        private ExecutorService executor;

        MultiThreaded(InputProducer producer, WorkUnitFactory factory, int threads) {
            this.producer = producer;
            this.factory = factory;
            this.threads = threads;
        }

        public void start() {
            // Daemon threads keep the pool from holding the JVM open if cleanup is never called.
            executor = Executors.newFixedThreadPool(threads, r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
        }

        /**
         * Also does the submitting: it tops up the queue of futures from the producer before
         * answering, so with 4 threads up to 8 inputs are taken ahead of the results read. It
         * reports false only when the producer is exhausted and every future has been taken.
         */
        public boolean hasNext() throws InterruptedException, ExecutionException {
            // At most two tasks per thread are in flight, so pooled inputs are handed back in time.
            while (pending.size() < 2 * threads && producer.hasNext()) {
                WorkUnit unit;
                try {
                    unit = factory.createWorkUnit();
                } catch (Exception e) {
                    throw new ExecutionException(e);
                }
                unit.setInput(producer.getNext());
                pending.add(executor.submit(unit));
            }
            return !pending.isEmpty();
        }

        public Object getNext() throws InterruptedException, ExecutionException {
            if (!hasNext()) {
                return null;
            }
            // The oldest future goes first, which keeps input order; get blocks until that task
            // ends and rethrows a task failure inside an ExecutionException.
            return pending.poll().get();
        }

        /**
         * shutdownNow interrupts the running tasks; the futures dropped here are never read.
         */
        public void cleanup() {
            pending.clear();
            if (executor != null) {
                executor.shutdownNow();
            }
        }
    }
}
