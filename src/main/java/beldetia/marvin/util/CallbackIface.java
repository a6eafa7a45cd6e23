package beldetia.marvin.util;

/**
 * A module that is driven by named method calls, such as the modules loaded by name at run time.
 */
public interface CallbackIface {

    /**
     * Calls a method of the module.
     *
     * @param method the name of the method
     * @param arg the argument, or null
     * @return the result, or null
     */
    Object callback(String method, Object arg);
}
