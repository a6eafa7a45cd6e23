package beldetia.marvin.sketch.swing;

/**
 * An object editor that edits styled text, so the style key bindings can toggle its styles.
 */
public interface TextEditor {

    /**
     * Each style has a getter and a setter, so a key binding can read the style and set its
     * opposite.
     */
    boolean isBoldFont();

    void setBoldFont(boolean bold);

    boolean isItalicFont();

    void setItalicFont(boolean italic);

    boolean isSubscript();

    void setSubscript(boolean b);

    boolean isSuperscript();

    /**
     * Like the label editor, superscript and subscript exclude each other.
     */
    void setSuperscript(boolean b);
}
