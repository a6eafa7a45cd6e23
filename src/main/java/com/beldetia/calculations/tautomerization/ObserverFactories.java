package com.beldetia.calculations.tautomerization;

import com.google.common.base.Preconditions;

import java.lang.reflect.Constructor;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Factory for observer instances.
 */
final class ObserverFactories {

    private ObserverFactories() { }

    /**
     * <b>Factory method</b>
     * <p>
     * Construct new <b>generic</b> instance of {@code T} from {@code String spec}.
     * <p>
     *  Both syntaxes (with and without {@code <params>}) are accepted, using first occurrence of {@code :} sign
     *  in specification to derive "{@code params}" part. The class must have a public constructor taking
     *  a single {@code String}.
     * <p>
     * If spec is {@code null} or empty, or no instance can be created from it, default instantiation
     * happens with {@code constructDefault} function <b>implemented in caller code</b>.
     *
     * @param clazz Class of return value, a.k.a {@code T}.
     * @param spec Observer specification as in {@code <class>:<param>} format.
     * @param constructDefault Constructor of instance if {@code spec} is absent/empty OR
     *         is invalid (malformed, cannot be parsed, etc).
     * @param errVerbose Writer function for verbose/error messages during processing, usually something like
     *         {@code System.err::println}.
     * @return Instance derived from spec or from default construction, instance of {@code clazz}.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromSpec(Class<T> clazz, String spec, Supplier<T> constructDefault,
        Consumer<String> errVerbose) {

        Preconditions.checkNotNull(clazz); Preconditions.checkNotNull(errVerbose);

        /** No spec: use the default instance. */
        if (spec == null || spec.isEmpty()) { return constructDefault.get(); }
        try {
            String className;
            String paramString;

            // Only the first colon splits the spec, so later colons stay in the parameter string;
            // for example "a.B:x:y" gives class a.B with parameter "x:y".
            int colonIndex = spec.indexOf(':');
            if (colonIndex == 0) { // i.e., if there's a ":" in the beginning of the entire string
                String msgf = "Invalid parameter string \"%s\": no class name specified.";
                throw new IllegalArgumentException(String.format(msgf, spec));
            }
            if (colonIndex > 0) {
                className = spec.substring(0, colonIndex);
                paramString = spec.substring(colonIndex + 1);
            } else { // colonIndex < 0
                className = spec;
                paramString = "";
            }
            Class<?> observerClass = Class.forName(className);
            Constructor<?> observerConstructor = observerClass.getConstructor(String.class);
            /**
             * *ANY* exception thrown means that no instance can be created.
             */
            final T instance = (T) observerConstructor.newInstance(paramString);
            // The check runs after construction, so the constructor's side effects have already
            // happened even when the class is rejected.
            if (!(clazz.isAssignableFrom(instance.getClass()))) {
                throw new IllegalArgumentException("Instantiated " + instance.getClass() + " is not instance of " + clazz);
            }
            return instance;
        } catch (Exception e) {
            errVerbose.accept("Error setting up " + clazz + ": " + e.getMessage());
            errVerbose.accept(ExceptionUtils.getStackTrace(e));
            errVerbose.accept("Will continue running with no implementation for " + clazz);
            return constructDefault.get();
        }
    }

    /**
     * <b>Factory method.</b>
     * Delegates to {@link #fromSpec(Class, String, Supplier, Consumer)} with the spec read from the
     * environment variable {@code envVarName}, writing messages to {@code System.err}.
     *
     * @see #fromSpec(Class, String, Supplier, Consumer)
     * @param clazz Class of target class;
     * @param envVarName Name of the env var holding the spec.
     * @param constructDefault Supplier of default {@code T} instance, used when no valid spec is present.
     * @return Instance derived from the env var spec or from default construction.
     */
    public static <T> T fromEnvironmentVariable(Class<T> clazz, String envVarName,
        Supplier<T> constructDefault) {

        Preconditions.checkNotNull(envVarName);
        // An unset variable yields null, which selects the default.
        String envValue = System.getenv(envVarName);
        return fromSpec(clazz, envValue, constructDefault, System.err::println);
    }
}
