package beldetia.marvin.uif.shortcut;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Object containing informations about a keyboard shortcut.
 */
public class KeyboardShortcut implements Shortcut {

    private final KeyStroke keyStroke;

    /**
     * Creates a new keyboard shortcut with the specified keystroke.
     *
     * @param keyStroke the keystroke to wich the shortcut is bound.
     * @throws NullPointerException if the given keystroke is null.
     */
    public KeyboardShortcut(KeyStroke keyStroke) {
        if (keyStroke == null) {
            throw new NullPointerException("Keystroke cannot be null!");
        }
        this.keyStroke = keyStroke;
    }

    /**
     * Returns the keystroke to which this shortcut is bound.
     *
     * @return the keystroke of this shortcut.
     */
    public KeyStroke getKeyStroke() {
        return keyStroke;
    }

    public String getName() {
        // Gives text such as "Ctrl+S"; the plus is added only when both modifiers and key text are
        // present.
        String modifiers = KeyEvent.getKeyModifiersText(keyStroke.getModifiers());
        String keyText = KeyEvent.getKeyText(keyStroke.getKeyCode());
        StringBuilder result = new StringBuilder();
        result.append(modifiers);
        if (result.length() > 0 && keyText.length() > 0) {
            result.append("+");
        }
        result.append(keyText);
        return result.toString();
    }

    /**
     * Equality and hash rest only on the keystroke, so two shortcuts with the same key combination
     * are interchangeable as map keys.
     */
    public int hashCode() {
        return keyStroke.hashCode();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof KeyboardShortcut)) {
            return false;
        }
        KeyboardShortcut s = (KeyboardShortcut) obj;
        return keyStroke.equals(s.keyStroke);
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return getName();
    }
}
