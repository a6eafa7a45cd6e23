package beldetia.marvin.util;

import beldetia.marvin.view.swing.PrintMode;

/**
 * Prints the contents of a panel to a device, a PDF file or a preview.
 */
public interface PrintControl {

    /**
     * Sets what is printed.
     *
     * @throws ClassCastException if the content is not of the kind this control prints
     */
    void setContent(Object content) throws ClassCastException;

    /**
     * Asks for and sets the print settings for the mode.
     *
     * @throws CancelPrintException if the user cancels
     */
    void initSettings(PrintMode printMode) throws CancelPrintException;

    /**
     * Prints.
     */
    void doPrint();
}
