/*
 * Registers the same four handlers as the Java 8 variant, but with handler interfaces and
 * FilesEvent taken from java.awt.desktop. The base class still looks the setters up on
 * com.apple.eawt.Application, and any name that fails to resolve aborts construction.
 */
package beldetia.util.mac;

import java.lang.reflect.InvocationTargetException;

public class MacSpecificsJava9 extends AbstractMacSpecifics {
    
    public MacSpecificsJava9(ApplicationCommons applicationCommons) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        super(applicationCommons);
        init();
    }
    
    private void init() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        setupAboutHandler("setAboutHandler", "java.awt.desktop.AboutHandler");
        setupOpenFilesHandler("setOpenFileHandler", "java.awt.desktop.OpenFilesHandler", "java.awt.desktop.FilesEvent");
        setupQuitHandler("setQuitHandler", "java.awt.desktop.QuitHandler");
        setupPreferencesHandler("setPreferencesHandler", "java.awt.desktop.PreferencesHandler");
    }
}
