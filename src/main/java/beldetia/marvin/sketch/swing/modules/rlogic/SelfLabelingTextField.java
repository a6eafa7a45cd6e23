/*
 * A text field that shows a placeholder label, drawn in a half-transparent copy of its foreground,
 * whenever its content equals the hidden text or the label. While the label is shown, getText
 * reports the hidden text. The overrides and the focus listener share labelColor and defaultColor.
 * They reach JTextField behaviour only through the super* helpers, so they never re-enter one
 * another.
 */
package beldetia.marvin.sketch.swing.modules.rlogic;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

public class SelfLabelingTextField extends JTextField {

    /**
     * Alpha out of 255, so the label is drawn about half opaque.
     */
    private static final int OPACITY = 127;

    private final String hiddenText;
    private final String label;

    private Color labelColor = new Color(0, 0, 0, OPACITY);
    private Color defaultColor = new Color(0, 0, 0);

    public SelfLabelingTextField(String text, String hiddenText, String label) {
        super(text);
        this.hiddenText = hiddenText;
        this.label = label;
        // Re-applies the text now that hiddenText and label are assigned, so a text equal to
        // either starts out as the dimmed label.
        setUpColors();
        setText(text);
        addFocusListener(new SelfLabelingListener());
    }

    /**
     * Derives both colours from the current foreground: a foreground of (40, 40, 40) gives a label
     * colour of (40, 40, 40, 127).
     */
    private void setUpColors() {
        defaultColor = superGetForeground();
        labelColor = new Color(defaultColor.getRed(), defaultColor.getGreen(), defaultColor.getBlue(), OPACITY);
    }

    private String superGetText() {
        return super.getText();
    }

    private void superSetText(String text) {
        super.setText(text);
    }

    private Color superGetForeground() {
        return super.getForeground();
    }

    private void superSetForeground(Color c) {
        super.setForeground(c);
    }

    @Override
    public void setForeground(Color fg) {
        superSetForeground(fg);
        setUpColors();
        // The superclass can set the foreground before a document exists; returning here skips the
        // text check in that case.
        if (getDocument() == null) {
            return;
        }
        if (superGetText().equals(label)) {
            superSetForeground(labelColor);
            return;
        }
        superSetForeground(defaultColor);
    }

    @Override
    public String getText() {
        // A user who types exactly the label text also gets hiddenText back.
        if (superGetText().equals(label)) {
            return hiddenText;
        }
        return superGetText();
    }

    @Override
    public void setText(String t) {
        if (t.equals(hiddenText) || t.equals(label)) {
            superSetText(label);
            superSetForeground(labelColor);
            return;
        }
        superSetText(t);
        superSetForeground(defaultColor);
    }

    private class SelfLabelingListener implements FocusListener {

        @Override
        public void focusGained(FocusEvent e) {
            // Swaps the label for the hidden text so editing starts from it rather than from the
            // placeholder.
            if (superGetText().equals(label)) {
                superSetText(hiddenText);
            }
            superSetForeground(defaultColor);
        }

        @Override
        public void focusLost(FocusEvent e) {
            if (superGetText().equals(hiddenText) || superGetText().equals(label)) {
                superSetText(label);
                superSetForeground(labelColor);
            } else {
                superSetForeground(defaultColor);
            }
        }
    }
}
