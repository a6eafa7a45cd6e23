package beldetia.marvin.common.swing.modules.help;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.Component;
import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JOptionPane;

/**
 * Opens the online help of the application in the system browser. The help page comes from a
 * {@link HelpRepository}; a {@link URLChecker} tells whether it can be reached.
 */
public class JavaHelp {

    /**
     * Tells whether a URL can be reached.
     */
    public interface URLChecker {
        boolean isAvailable(URL url);
    }

    /**
     * Gives the URL of the help page.
     */
    public interface HelpRepository {
        URL getHelpURL();
    }

    /**
     * Used for both connecting and reading, so each step of a check gives up after 5 seconds.
     */
    private static final int TIMEOUT_MS = 5000;

    private final Component parent;
    private final URLChecker checker;
    private final HelpRepository repository;

    public JavaHelp(Component parent, URLChecker checker, HelpRepository repository) {
        this.parent = parent;
        this.checker = checker;
        this.repository = repository;
    }

    /**
     * Returns a checker that asks HTTP servers for the page head (any answer below 400 counts)
     * and opens other URLs, such as local files, for reading.
     */
    public static URLChecker createDefaultURLChecker() {
        return new URLChecker() {
            public boolean isAvailable(URL url) {
                try {
                    URLConnection conn = url.openConnection();
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    if (conn instanceof HttpURLConnection) {
                        HttpURLConnection http = (HttpURLConnection) conn;
                        // HEAD asks only for the headers, so the page body is not downloaded.
                        http.setRequestMethod("HEAD");
                        try {
                            // Any code below 400 counts as reachable, including redirects.
                            return http.getResponseCode() < 400;
                        } finally {
                            // The connection is released whether or not a code could be read.
                            http.disconnect();
                        }
                    }
                    // Other protocols have no response code; opening the stream shows the resource
                    // can be read, and it is closed at once.
                    InputStream in = conn.getInputStream();
                    in.close();
                    return true;
                } catch (IOException e) {
                    // Any I/O failure, including a timeout, counts as unreachable.
                    return false;
                }
            }
        };
    }

    /**
     * Returns the repository that gives the help URL of the panel (the user setting, or the
     * panel's default).
     */
    public static HelpRepository createHelpRepository(final MolPanel panel) {
        return new HelpRepository() {
            public URL getHelpURL() {
                return panel.getHelpURL();
            }
        };
    }

    /**
     * True if there is a help URL, it can be reached and a browser can be started.
     */
    public boolean isOnlineHelpAvailable() {
        URL url = repository.getHelpURL();
        // The cheap checks run first, so the network check runs only when there is a URL and a
        // browser can be started.
        return url != null && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)
                && checker.isAvailable(url);
    }

    /**
     * Opens the help page in the browser; a failure is shown in a message dialog.
     */
    public void showOnlineHelp() {
        URL url = repository.getHelpURL();
        try {
            // A null URL, a URL that is not a valid URI or a desktop without browsing all end in
            // the error dialog instead of an exception.
            Desktop.getDesktop().browse(url.toURI());
        } catch (IOException | URISyntaxException | RuntimeException e) {
            JOptionPane.showMessageDialog(parent, "Cannot open " + url + ": " + e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
