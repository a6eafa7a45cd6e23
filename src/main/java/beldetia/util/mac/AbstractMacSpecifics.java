/*
 * Registers about, open-file, quit and preferences callbacks with a platform application object
 * that is reached only through reflection. The constructor loads com.apple.eawt.Application and
 * obtains its instance through the static getApplication. Each setup method then builds an
 * InvocationHandler that forwards to the shared ApplicationCommons. It wraps that handler in a
 * dynamic proxy implementing the handler interface the subclass names, and passes the proxy to the
 * named setter. Any class or method name that fails to resolve surfaces as a checked reflective
 * exception.
 */
package beldetia.util.mac;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractMacSpecifics {
    
    private static final Logger LOG = LoggerFactory.getLogger(AbstractMacSpecifics.class);
    
    /**
     * The callback target shared by every proxy built here; each handler action calls exactly one
     * of its methods.
     */
    private final ApplicationCommons applicationCommons;
    /**
     * Kept so setupHandler can look up the setter methods; application is the instance they are
     * invoked on.
     */
    private Class<?> applicationClass;
    private Object application;
    
    AbstractMacSpecifics(ApplicationCommons applicationCommons) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        this.applicationCommons = applicationCommons;
        
        applicationClass = Class.forName("com.apple.eawt.Application");
        LOG.debug("", applicationClass);
        // getApplication is static, hence the null receiver.
        application = applicationClass.getDeclaredMethod("getApplication").invoke(null);
        LOG.debug("", application);
    }
    
    void setupAboutHandler(String setupMethodName, String handlerClassName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The action ignores which interface method was called and its arguments, so any call on
        // the proxy runs about() and returns null.
        InvocationHandler commonAction = (proxy, method, args) -> {
            applicationCommons.about();
            return null;
        };
        setupHandler(setupMethodName, handlerClassName, commonAction);        
    }
    
    void setupOpenFilesHandler(String setupMethodName, String handlerClassName, String eventClassName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The event class and getFiles are resolved before registration, so a wrong event class
        // name fails setup instead of the first open-file event.
        final Class<?> eventClass = Class.forName(eventClassName);
        final Method getFilesMethod = eventClass.getDeclaredMethod("getFiles");
        
        InvocationHandler commonAction = (proxy, method, args) -> {
            @SuppressWarnings("unchecked")
            List<File> files = (List<File>)getFilesMethod.invoke(args[0]);
            // Only the first file is forwarded; further files in the same event are not passed on.
            applicationCommons.openFile(files.get(0));
            return null;
        };
        setupHandler(setupMethodName, handlerClassName, commonAction); 
    }
    
    void setupQuitHandler(String setupMethodName, String handlerClassName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        InvocationHandler commonAction = (proxy, method, args) -> {
            applicationCommons.quit();
            return null;
        };
        setupHandler(setupMethodName, handlerClassName, commonAction);
    }
    
    void setupPreferencesHandler(String setupMethodName, String handlerClassName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        InvocationHandler commonAction = (proxy, method, args) -> {
            applicationCommons.preferences();
            return null;
        };
        setupHandler(setupMethodName, handlerClassName, commonAction);
    }
    
    private void setupHandler(String setupMethodName, String handlerClassName, InvocationHandler commonAction) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, ClassNotFoundException {
        Class<?> handlerClass = Class.forName(handlerClassName);
        LOG.debug("", handlerClass);
        Object proxy = createHandler(handlerClass, commonAction);
        // The setter is matched by exact parameter type, so handlerClass must be the declared
        // parameter type of that setter.
        Method setupMethod = applicationClass.getDeclaredMethod(setupMethodName, handlerClass);
        LOG.debug("", setupMethod);
        setupMethod.invoke(application, proxy);
    }
    
    private Object createHandler(Class<?> handlerClass, InvocationHandler commonAction) {
        // The proxy is defined in the concrete subclass's class loader, so the handler interface
        // must be visible from it.
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {handlerClass}, commonAction);
    }
}
