package beldetia.marvin.common.swing.modules;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Message dialogs of the viewer.
 */
public class MessagePanel {

    /**
     * The class has only static methods and no instances.
     */
    private MessagePanel() {
    }

    /**
     * Shows a modal dialog with one button for each option.
     *
     * @return the index of the chosen option, or -1 if the dialog was closed without a choice
     */
    public static int showOptionDialog(Component parent, String message, String title,
            String[] options, String initialOption) {
        // With an options array the buttons are those strings, so the result indexes that array;
        // closing the window gives -1.
        return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, initialOption);
    }
}
