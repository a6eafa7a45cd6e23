package beldetia.marvin.view;

import beldetia.marvin.common.ParameterConstants;

import com.beldetia.common.annotations.PublicAPI;

/**
 * <code>ViewParameterConstants</code> contains the names of the common view parameters. The customizable classes
 * provided by the screen (beldetia.marvin.view) package use these parameter names.
 * To specify the parameters applicable in WebView, use {@link beldetia.marvin.common.ParameterConstants}.
 */
@PublicAPI
public class ViewParameterConstants extends ParameterConstants {

    /**
     * Each constant holds a parameter name as a string; code comparing names sees the value, so
     * renaming a field leaves the name unchanged while changing a value does not.
     */
    public static final String AUTO_TAB_SCALE = "autoTabScale";
    public static final String BACKGROUND = "background";
    public static final String CONFIRM_TRANSFER = "confirmTransfer";
    public static final String DETACHABLE = "detachable";
    public static final String SELECTED_INDEX = "selectedIndex";
    public static final String TAB_SCALE = "tabScale";
    /**
     * The value is shorter than the field name: WINDOW_SCALE holds "winScale", not "windowScale".
     */
    public static final String WINDOW_SCALE = "winScale";
    /**
     * The value "grinv" does not follow the field name; refer to the constant rather than spelling
     * the string out.
     */
    public static final String GRAPH_INVARIANTS = "grinv";
    public static final String SELECTION = "selection";
    public static final String VALENCE_ERROR_VISIBLE_IN_VIEW = "valenceErrorVisibleInView";
    public static final String VIEW_CARBON_VISIBILITY = "viewCarbonVisibility";
    public static final String VIEW_LIGAND_ORDER_VISIBILITY = "viewLigandOrderVisibility";
    /**
     * The name of the atom set.
     */
    public static final String ATOM_SET = "atomSet";
    /**
     * The name of the bond set.
     */
    public static final String BOND_SET = "bondSet";
    /**
     * This parameter determines whether the elements can be dragged with the mouse within a component or
     * not.
     */
    public static final String DRAGGABLE = "draggable";
    /**
     * This parameter determines whether the elements can be edited in a component.
     */
    public static final String EDITABLE = "editable";
    /**
     * This parameter determines whether the molecule importing is enabled in a component.
     */
    public static final String IMPORT_ENABLED = "importEnabled";
    /**
     * This parameter determines the navigation mode of a component.
     */
    public static final String NAVIGATION_MODE = "navmode";
    /**
     * This parameter determines whether the elements can be selected in a component.
     */
    public static final String SELECTABLE = "selectable";
    /**
     * This parameter determines whether the animation is on or off.
     */
    public static final String ANIMATE = "animate";
    /**
     * This parameter determines the frame rate of the animation under Java.
     */
    public static final String ANIMATION_FPS = "animFPS";
    /**
     * Delay at the beginning between starting the animation and showing the first frame.
     * The value is given in milliseconds.
     */
    public static final String ANIMATION_DELAY = "animDelay";
    /**
     * This parameter determines whether the animation is synchronized or not when spinning a molecule.
     * Range: <code>true</code>, <code>false</code>
     */
    public static final String ANIMATION_SYNCHRONIZATION = "animSync";
    /**
     * This parameter specifies the script that will be executed after creating a view component.
     */
    public static final String SCRIPT = "script";
    /**
     * This parameter determines whether the molecule spins in 3D view or not.
     */
    public static final String SPIN = "spin";
    /**
     * This parameter defines the number of rows (records) in the table view.
     */
    public static final String ROWS = "rows";
    /**
     * This parameter defines the number of columns in the table view.
     */
    public static final String COLS = "cols";
    /**
     * This parameter defines the number of visible rows in the table view.
     */
    public static final String VISIBLE_ROWS = "visibleRows";
    /**
     * This parameter defines the number of visible columns in the table view.
     */
    public static final String VISIBLE_COLS = "visibleCols";
    /**
     * This parameter specifies that MView needs a panel for layout settings.
     */
    public static final String LAYOUT = "layout";
    /**
     * Companion of LAYOUT: its value is the LAYOUT value followed by "H".
     */
    public static final String LAYOUT_HEADER = "layoutH";
    /**
     * This parameter specifies MView needs a panel for parameter settings.
     */
    public static final String PARAMETERS = "param";
    /**
     * Companion of PARAMETERS: "param" followed by "H". PARAMETERS itself holds "param", not
     * "parameters".
     */
    public static final String PARAMETERS_HEADER = "paramH";
    /**
     * This parameter contains the selected cell within MView.
     */
    public static final String CELL = "cell";
    /**
     * This parameter specifies whether item border displaying is required or not.
     */
    public static final String BORDER = "border";
    /**
     * This parameter specifies if the molecule has been changed
     */
    public static final String MOLECULE_CHANGED = "molChanged";
    /**
     * This parameter specifies if the view component should listen the mouse events
     */
    public static final String LISTEN_MOUSE_EVENT = "listenmouseevent";
    /**
     * Parameter for storing last width of the view panel.
     */
    public static final String VIEW_PANEL_LAST_WIDTH = "viewLastWidth";
    /**
     * Parameter for storing last height of the view panel.
     */
    public static final String VIEW_PANEL_LAST_HEIGHT = "viewLastHeight";

    /**
     * Utility class should have private no-arg constructor.
     */
    private ViewParameterConstants() {
        // Throwing stops instantiation even through reflection; being private, it also keeps other
        // classes from subclassing this one.
        throw new AssertionError("Do not instantiate utility class.");
    }
}
