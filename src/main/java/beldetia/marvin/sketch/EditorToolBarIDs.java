package beldetia.marvin.sketch;

/**
 * Holds the IDs of the editor mode specific toolbars.
 */
public class EditorToolBarIDs {

    private EditorToolBarIDs() {
    }

    /**
     * Toolbar identifiers; other code matches on these strings.
     */
    public static final String LABEL_EDITOR_TOOLBAR_ID = "LabelEditorToolBar";
    public static final String TEXT_EDITOR_TOOLBAR_ID = "MTextEditorToolBar";

}
