/*
 * Builds the fixed set of actions for a view panel: printing, saving, image export, structure
 * editing, animation and drag-to-spin. Each action is registered with the BasicActions base
 * through add and kept in a field for its getter. Every action receives the same resource bundle
 * and panel. The only enabled state set here is for structure editing, which starts enabled only
 * when the panel reports getEditable() above zero.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.action.SaveImageAction;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.view.swing.action.DragToSpinAction;
import beldetia.marvin.view.swing.action.MsketchAction;
import beldetia.marvin.view.swing.action.PrintAllAction;
import beldetia.marvin.view.swing.action.PrintCellAction;
import beldetia.marvin.view.swing.action.PrintVisibleAction;
import beldetia.marvin.view.swing.action.QuantSpinAction;
import beldetia.marvin.view.swing.action.RewindAction;
import beldetia.marvin.view.swing.action.SaveAllAction;
import beldetia.marvin.view.swing.action.SaveSelectedAction;
import beldetia.marvin.view.swing.action.StartrotAction;

import java.util.ResourceBundle;

/**
 *  This class collects the actions of a {@link ViewPanel}. The UI widgets
 *  pointing at a given {@code action} can easily set their properties
 *  (toolTip, disabled etc.) or the {@code action} itself can influence
 *  its UI widgets.
 */
public class ViewActions extends BasicActions {

    /**
     * Looked up under this class's fully qualified name once, when the class initializes, and
     * shared by every instance and action.
     */
    static final ResourceBundle RESOURCES = getResourceBundle(ViewActions.class.getName());

    private MAction printAllAction;
    private MAction printVisibleAction;
    private MAction printCellAction;
    private MAction saveAllAction;
    private MAction saveSelectedAction;
    private MAction saveImage;
    private MAction editStructureAction;
    private MAction animPlayAction;
    private MAction animRewindAction;
    private MAction animQuantSpinAction;
    /**
     * Typed as ToggleButtonAction rather than MAction, so callers can bind it to toggle buttons
     * without a cast.
     */
    private ToggleButtonAction dragToSpinAction;

    /**
     * Each action is stored in its field and registered with add as the same instance, so state
     * changed through a getter is the state the base class holds.
     */
    public ViewActions(ViewPanel vpan) {
        add(printAllAction = new PrintAllAction(RESOURCES, vpan));
        add(printVisibleAction = new PrintVisibleAction(RESOURCES, vpan));
        add(printCellAction = new PrintCellAction(RESOURCES, vpan));
        add(saveAllAction = new SaveAllAction(RESOURCES, vpan));
        add(saveSelectedAction = new SaveSelectedAction(RESOURCES, vpan));
        add(saveImage = new SaveImageAction(RESOURCES, vpan));
        add(editStructureAction = new MsketchAction(RESOURCES, vpan));
        add(animPlayAction = new StartrotAction(RESOURCES, vpan));
        add(animRewindAction = new RewindAction(RESOURCES, vpan));
        add(animQuantSpinAction = new QuantSpinAction(RESOURCES, vpan));
        add(dragToSpinAction = new DragToSpinAction(RESOURCES, vpan));
        // Editability is read once here; later changes to the panel's editable level are not
        // applied to this action by this class.
        editStructureAction.setEnabled(vpan.getEditable() > 0);
    }

    /**
     * Every getter returns the instance created in the constructor, so the result is never null
     * and is the same object on each call.
     */
    public MAction getPrintAll() {
        return printAllAction;
    }

    public MAction getPrintVisible() {
        return printVisibleAction;
    }

    public MAction getPrintCell() {
        return printCellAction;
    }

    public MAction getSaveAll() {
        return saveAllAction;
    }

    public MAction getSaveSelected() {
        return saveSelectedAction;
    }

    public MAction getSaveImage() {
        return saveImage;
    }

    public MAction getEditStructure() {
        return editStructureAction;
    }

    public MAction getAnimPlay() {
        return animPlayAction;
    }

    public MAction getAnimRewind() {
        return animRewindAction;
    }

    public MAction getAnimQuantSpin() {
        return animQuantSpinAction;
    }

    public ToggleButtonAction getDragToSpin() {
        return dragToSpinAction;
    }
}
