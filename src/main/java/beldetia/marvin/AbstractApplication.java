/*
 * Provides a base application window, startup helpers and handlers for uncaught exceptions. After
 * a license exception either handler opens a license dialog; any other error is shown in an error
 * frame and the splash screen is dismissed. The static handler then exits, while the relaunching
 * handler re-runs the application's main once a license is present. Other helpers pick the look
 * and feel and detect a macOS screen menu bar.
 */
package beldetia.marvin;

import beldetia.common.util.BasicEnvironment;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.beans.splash.SplashScreen;
import beldetia.marvin.common.swing.modules.ExceptionFrame;
import beldetia.marvin.uif.dialog.LicenseDialog;

import java.awt.GraphicsConfiguration;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractApplication extends JFrame implements WindowListener {

    /** Create a logger - SLF4J only */
    private static final Logger LOG = LoggerFactory.getLogger(AbstractApplication.class);

    /**
     * Exits with status 1 on any error other than a license exception; for a license exception it
     * only opens the dialog and returns.
     */
    static Thread.UncaughtExceptionHandler EXCEPTION_HANDLER = (Thread t, Throwable e) -> {
        if (e instanceof LicenseException) {
            LicenseDialog dlg = new LicenseDialog(new JFrame());
            dlg.open();
        } else {
            String msg = "An unrecoverable error occurred\n" + e.getMessage();
            ExceptionFrame d = new ExceptionFrame(msg, "d", e, false, null);
            d.plainShow();
            SplashScreen.disposeSplash();
            System.exit(1);
        }
    };
    
    /**
     * The class is the one whose static main the handler re-invokes after licensing.
     */
    @SuppressWarnings("rawtypes")
    static RelaunchingExceptionHandler createHandler(Class cls, String[] _args){
        return new RelaunchingExceptionHandler(cls, _args);
    }
    
    AbstractApplication(GraphicsConfiguration graphicsConfiguration) {
        super(graphicsConfiguration);
    }
    
    /**
     * Linux keeps the current look and feel; elsewhere a failure to load the system one is only
     * logged, and startup goes on.
     */
    static void setupLF() {
        if (!BasicEnvironment.isLinux()) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (ReflectiveOperationException | UnsupportedLookAndFeelException e) {
                LOG.warn(e.getMessage());
            }
        }
    }

    /**
     * Returns false only on macOS with apple.laf.useScreenMenuBar set to exactly "true".
     */
    boolean hasNoMacMenu() {
        
        String macMenu = System.getProperty("apple.laf.useScreenMenuBar");
        if (BasicEnvironment.isMacOs() && macMenu != null && macMenu.equals("true")){
            return false;
        }
        return true;
    }

    private static class RelaunchingExceptionHandler implements Thread.UncaughtExceptionHandler {

        private Class<?> appClass;
        private String[] args;
        
        RelaunchingExceptionHandler(Class<?> cls, String[] _args){
            appClass = cls;
            args = _args;
        }
        
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            if (e instanceof LicenseException) {
                LicenseDialog dlg = new LicenseDialog(new JFrame());
                dlg.open();
                // The license is checked again after the dialog closes; exit status 2 means it is
                // still missing.
                if (LicenseHandler.getInstance().isLicensed("Marvin Beans")){
                    startClass();
                } else {
                    System.exit(2);
                }
            } else {
                String msg = "An unrecoverable error occurred\n" + e.getMessage();
                ExceptionFrame d = new ExceptionFrame(msg, "d", e, false, null);
                d.plainShow();
                SplashScreen.disposeSplash();
            }
        }
        
        @SuppressWarnings("unchecked")
        private void startClass(){
            try{
                // Finds main by the runtime class of args; a null args array throws inside the try
                // and ends in exit status 3.
                Method main = appClass.getDeclaredMethod("main", new Class[]{args.getClass()});
                // Wrapping args in an Object array passes it as main's single argument instead of
                // spreading it as varargs; the null receiver suits a static method.
                main.invoke(null, new Object[]{args}); 
            } catch (Throwable t) {
                t.printStackTrace(); 
                System.exit(3);
            }   
        }
    }

    @Override
    public void windowOpened(WindowEvent e) {}

    @Override
    public void windowClosing(WindowEvent e) {}

    @Override
    public void windowClosed(WindowEvent e) {}

    @Override
    public void windowIconified(WindowEvent e) {}

    @Override
    public void windowDeiconified(WindowEvent e) {}

    @Override
    public void windowActivated(WindowEvent e) {}

    @Override
    public void windowDeactivated(WindowEvent e) {}
}
