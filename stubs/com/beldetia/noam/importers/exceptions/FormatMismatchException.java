// Stand-in for the object notation importer library (com.beldetia.noam), which no registry
// serves: the exception for an input that is not in the asked format.
package com.beldetia.noam.importers.exceptions;

public class FormatMismatchException extends Exception {

    private static final long serialVersionUID = 1L;

    public FormatMismatchException(String message) {
        super(message);
    }
}
