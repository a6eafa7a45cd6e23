package beldetia.marvin.services;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Asynchronous callback interface for services
 */
@PublicAPI
public interface AsyncCallback<T>
{

    /**
     * <p>Method for handling successful service call. This method is called when
     * the service returns without errors.</p>
     *
     * @param result The result of the service call.
     */
    public void onSuccess(T result);

    /**
     * <p>Method for handling failed service call. This method is called when the service
     * call was failed with an exception.</p>
     *
     * @param serviceException The exception thrown by the service call
     */
    public void onFailure(ServiceException serviceException);

}
