/*
 * Defines two save modes. Each carries a display name, a mnemonic key code, and the text and
 * tooltip for a dialog's approve button.
 */
package beldetia.common.swing.io.util;

public enum SaveType {
    APPEND("Append", java.awt.event.KeyEvent.VK_A, "Append", "Append to the end of the file"),
    OVERWRITE("Overwrite", java.awt.event.KeyEvent.VK_S, "Save", "Save a new file / Overwrite it if exists")
    ;
    
    private final String name;
    private final int keyEvent;
    private final String buttonText;
    private final String toolTip;

    /**
     * The key code is a java.awt.event.KeyEvent virtual key, for example VK_A for appending.
     */
    SaveType(String name, int keyEvent, String approveButtonText, String approveButtonToolTip) {
        this.name = name;
        this.keyEvent = keyEvent;
        this.buttonText = approveButtonText;
        this.toolTip = approveButtonToolTip;
    }

    public String getName() {
        return name;
    }

    public int getKeyEvent() {
        return keyEvent;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getToolTip() {
        return toolTip;
    }

    /**
     * Key string for save type change events; being static, it belongs to the enum type rather
     * than to either constant.
     */
    public static final String SAVE_TYPE_CHANGE_EVENT = "saveTypeChangeEvent";
}
