package beldetia.license;

import java.util.logging.SimpleFormatter;

/**
 * Formats the records of the license log file (lic.log): time and source, then level and message,
 * then the stack trace of a thrown exception.
 */
class LicenseLogFormatter extends SimpleFormatter {
}
