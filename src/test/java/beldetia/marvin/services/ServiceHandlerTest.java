/*
 * Checks that the call made with a callback reports every outcome to the AsyncCallback. An
 * exception from the service reaches onFailure as the ServiceException's cause. So does an
 * exception thrown inside onSuccess after it got the result. Outcomes cross threads through a
 * bounded queue that the test polls with a timeout.
 */
package beldetia.marvin.services;

import org.junit.jupiter.api.Test;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Asynchronous service calls report each outcome to the callback.
 */
class ServiceHandlerTest {

    private static final class Descriptor extends ServiceDescriptor {
    }

    /** A service that fails with an unchecked exception, or whose onSuccess fails, reaches onFailure. */
    @Test
    void uncheckedExceptionReachesOnFailure() throws Exception {
        ServiceHandler<Descriptor> handler = new ServiceHandler<Descriptor>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T callService(Descriptor descriptor, Object... arguments) {
                // The call made with only the callback is expected to land here, so the callback
                // is not among the arguments this method sees.
                if (arguments.length == 0) {
                    throw new IllegalStateException("no argument");
                }
                return (T) arguments[0];
            }
        };
        // Capacity two, because the second call yields both the result and the exception thrown by
        // onSuccess.
        BlockingQueue<Object> outcome = new ArrayBlockingQueue<Object>(2);
        AsyncCallback<String> callback = new AsyncCallback<String>() {
            @Override
            public void onSuccess(String result) {
                outcome.add(result);
                throw new IllegalArgumentException("callback fails");
            }

            @Override
            public void onFailure(ServiceException serviceException) {
                outcome.add(serviceException.getCause());
            }
        };
        handler.callService(new Descriptor(), callback);
        assertTrue(outcome.poll(10, TimeUnit.SECONDS) instanceof IllegalStateException);

        handler.callService(new Descriptor(), callback, "x");
        assertEquals("x", outcome.poll(10, TimeUnit.SECONDS));
        assertTrue(outcome.poll(10, TimeUnit.SECONDS) instanceof IllegalArgumentException);
    }
}
