package beldetia.util;

import java.awt.Desktop;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Network helpers.
 */
public final class NetUtil {

    private NetUtil() {
    }

    /**
     * @return true if the text is an absolute URL with a scheme and a host or path, such as
     *         "https://host/x" or "file:/tmp/a"
     */
    public static boolean isURL(String s) {
        if (s == null) {
            return false;
        }
        try {
            URI uri = new URI(s.trim());
            // A scheme of one letter is rejected, so a Windows path such as "C:/x", which parses
            // with scheme "C", is not taken for a URL.
            return uri.getScheme() != null && uri.getScheme().length() > 1
                    && (uri.getHost() != null || uri.getPath() != null && !uri.getPath().isEmpty());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Opens the URL in the browser of the system. Failures are logged.
     */
    public static void openURL(String url) {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                throw new UnsupportedOperationException("no browser is available");
            }
            // A null or unparsable url, like a missing browser, ends in the catch below and is
            // only logged; nothing is thrown to the caller.
            Desktop.getDesktop().browse(new URI(url.trim()));
        } catch (Exception e) {
            Logger.getLogger(NetUtil.class.getName()).log(Level.WARNING, "Cannot open " + url, e);
        }
    }
}
