/*
 * Registers all four Mac handlers using the com.apple.eawt handler interfaces. init runs after
 * super has resolved the Application instance, so a reflective failure aborts construction.
 */
package beldetia.util.mac;

import java.lang.reflect.InvocationTargetException;

public class MacSpecificsJava8 extends AbstractMacSpecifics {
    
    public MacSpecificsJava8(ApplicationCommons applicationCommons) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        super(applicationCommons);
        init();
    }
    
    private void init() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        setupAboutHandler("setAboutHandler", "com.apple.eawt.AboutHandler");
        // The $ is the binary name of the nested FilesEvent class, which Class.forName requires.
        setupOpenFilesHandler("setOpenFileHandler", "com.apple.eawt.OpenFilesHandler", "com.apple.eawt.AppEvent$FilesEvent");
        setupQuitHandler("setQuitHandler", "com.apple.eawt.QuitHandler");
        setupPreferencesHandler("setPreferencesHandler", "com.apple.eawt.PreferencesHandler");
    }
}
