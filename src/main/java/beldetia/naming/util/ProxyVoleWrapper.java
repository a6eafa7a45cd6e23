/*
 * Detects system proxy settings with the proxy-vole library and installs the ProxySelector it
 * finds as the JVM default. Before the search, the library's logging is routed into
 * java.util.logging through ProxyVoleLogger, which maps its levels, rewrites "{}" placeholders
 * into the numbered form and attaches any Throwable parameter to the record. Runtime exceptions
 * and Errors from detection are logged as warnings instead of propagating, so a failure before
 * setDefault leaves the previous default selector in place.
 */
package beldetia.naming.util;

import beldetia.util.LoggingUtil;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.search.desktop.gnome.GnomeProxySearchStrategy;

import java.net.ProxySelector;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Detects the system proxy settings with the proxy vole library.
 */
class ProxyVoleWrapper {

    static void setup() {
        try {
            // Set first so that messages produced during the search already go through
            // ProxyVoleLogger.
            com.github.markusbernhardt.proxy.util.Logger.setBackend(new ProxyVoleLogger());
            ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
            // The detected selector is installed as the system default.
            ProxySelector proxySelector = proxySearch.getProxySelector();
            ProxySelector.setDefault(proxySelector);
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Runtime exception while detecting proxies", e);
        } catch (Error e) {
            log.log(Level.WARNING, "Error while detecting proxies", e);
        }
    }

    static class ProxyVoleLogger implements com.github.markusbernhardt.proxy.util.Logger.LogBackEnd {

        public void log(Class<?> c, com.github.markusbernhardt.proxy.util.Logger.LogLevel level, String message, Object... params) {
            if (c == GnomeProxySearchStrategy.class && level == com.github.markusbernhardt.proxy.util.Logger.LogLevel.WARNING) {
                // warnings of the Gnome strategy are suppressed
                return;
            }
            // Returning early for disabled levels skips the placeholder rewrite and record
            // building.
            Level julLevel = julLevel(level);
            if (!log.isLoggable(julLevel)) {
                return;
            }
            LogRecord logRecord = new LogRecord(julLevel, rewriteParameterSigns(message));
            logRecord.setSourceClassName(c.getName());
            // The raw parameters fill the {0}, {1}, ... placeholders produced by
            // rewriteParameterSigns when the record is formatted.
            logRecord.setParameters(params);
            // for exceptional situations this also logs the exception in itself
            for (Object p : params) {
                // When several parameters are Throwables, the last one becomes the record's thrown
                // exception.
                if (p instanceof Throwable) {
                    logRecord.setThrown((Throwable) p);
                }
            }
            log.log(logRecord);
        }

        // Converts "{}" placeholders to the numbered {0}, {1}, ... form of java.util.logging
        private String rewriteParameterSigns(String message) {
            // Example: "a {} b {}" has count 2; the first pass gives "a {0} b {}", the second "a
            // {0} b {1}".
            int count = StringUtils.countMatches(message, "{}");
            if (count == 0) {
                return message;
            }
            String msg = message;
            Pattern pattern = Pattern.compile("\\{}");
            for (int i = 0; i < count; i++) {
                // Each pass replaces only the leftmost remaining "{}", so numbering follows
                // left-to-right order; braces are not special in a replacement string.
                msg = pattern.matcher(msg).replaceFirst("{" + i + "}");
            }
            return msg;
        }

        private static Level julLevel(com.github.markusbernhardt.proxy.util.Logger.LogLevel l) {

            // Note that TRACE maps to FINE and DEBUG to FINER here; any other constant falls to
            // WARNING, and a null level fails in the switch.
            switch (l) {
                //SEVERE (highest value) 1000
                case ERROR:
                    return Level.SEVERE;
                // WARNING 900
                case WARNING:
                    return Level.WARNING;
                // CONFIG 700
                case INFO:
                    return Level.CONFIG;
                // FINE 500
                case TRACE:
                    return Level.FINE;
                // FINER 400
                case DEBUG:
                    return Level.FINER;
                default:
                    return Level.WARNING;
            }
        }

    }

    private static final Logger log = LoggingUtil.getLogger(ProxyVoleWrapper.class);
}
