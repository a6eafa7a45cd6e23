package beldetia.marvin.services;

import com.beldetia.common.annotations.PublicAPI;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * <code>ServiceHandler</code> executes {@link ServiceDescriptor} +
 * argument list pairs.
 *
 * <p>Type parameters allow statically typed handling of certain types of
 * descriptors.</p>
 */
@PublicAPI
public abstract class ServiceHandler<DT extends ServiceDescriptor>
{

    /**
     * Each handler instance owns its own executor with two core threads.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2, new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        }
    });

    {
        // Idle threads end, so they do not pile up with the handler instances.
        executor.allowCoreThreadTimeOut(true);
    }

    private Future<?> task;

    private final Object lock = new Object();

    /**
     * <p>This method calls a service with the given descriptor and argument list
     * asynchronously. Any previously submitted call is cancelled. After the service
     * call the result is passed back to the caller through the callback object.</p>
     *
     * @param <T> The return type of the service
     * @param descriptor The descriptor of the service to be called
     * @param handler The callback object for handling the service response.
     * @param arguments The arguments for the service
     */
    public <T> void callService(final DT descriptor, final AsyncCallback<T> handler, final Object... arguments)
    {
        // The lock makes cancel-and-submit atomic, so only the most recent call is tracked and can
        // be cancelled by the next one.
        synchronized (lock)
        {
            cancelPrevious();

            final Runnable runnable = createRunnable(descriptor, handler, arguments);
            task = executor.submit(runnable);
        }
    }

    private void cancelPrevious()
    {
        if (task == null)
        {
            return;
        }
        // A running call is interrupted. It is silent only if callService turns the interrupt into
        // a ServiceException caused by InterruptedException. A call that ignores the interrupt
        // still finishes and reaches onSuccess.
        task.cancel(true);
        // Removes cancelled tasks from the work queue so they do not pile up there.
        executor.purge();
        task = null;
    }

    private <T> Runnable createRunnable(final DT descriptor, final AsyncCallback<T> handler, final Object... arguments)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                T result;
                try
                {
                    result = ServiceHandler.this.callService(descriptor, arguments);
                    // Callbacks run on an executor thread, not the caller's thread. Unchecked
                    // exceptions from the call or from onSuccess are passed to onFailure; one from
                    // onFailure stays in the Future.
                    handler.onSuccess(result);
                }
                catch (ServiceException e)
                {
                    // interrupted (cancelled) calls are not reported
                    if (e.getCause() instanceof InterruptedException)
                    {
                        return;
                    }
                    handler.onFailure(e);
                }
                catch (RuntimeException e)
                {
                    handler.onFailure(new ServiceException(e));
                }
            }
        };
    }

    /**
     * <p>This method calls a service with the given descriptor and argument list
     * synchronously. To avoid unnecessary GUI response time problems it is suggested
     * to use the asynchronous call when possible.</p>
     *
     * @param <T> The return type of the service
     * @param descriptor The descriptor of the service to be called
     * @param arguments The arguments for the service
     */
    public abstract <T> T callService(final DT descriptor, final Object... arguments) throws ServiceException;

}
