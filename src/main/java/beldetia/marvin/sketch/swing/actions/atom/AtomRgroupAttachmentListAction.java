/*
 * Lists R-group attachment point orders for the selected atom as RgroupAttachmentAction items,
 * headed by a none item with order 0. The upper bound comes from AtomActions for the atom's
 * fragment, so updateActions rebuilds the list on each selection change instead of rebinding it.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;

/**
 * Action list for RgroupAttachmentAction.
 *
 */
public class AtomRgroupAttachmentListAction extends AbstractDynamicAction
        implements PopupActionProvider {

    private static final ResourceBundle bundle = ResourceBundle.getBundle(AtomRgroupAttachmentListAction.class.getName());

    /**
     * Default constructor.
     */
    public AtomRgroupAttachmentListAction() {
    }

    /**
     * Constructor setting sketchpane.
     *
     * @param panel sketchpane containing the molecule being edited.
     */
    public AtomRgroupAttachmentListAction(SketchPanel panel) {
        super(panel);
    }

    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected Action[] createActions(Object selection) {
        // With no atom the list is empty.
        if (selection == null) {
            return new Action[]{};
        }
        MolAtom atom = (MolAtom) selection;
        List<RgroupAttachmentAction> result = new ArrayList<RgroupAttachmentAction>();
        result.add(new RgroupAttachmentAction(getPanel(), atom,
                bundle.getString("noneLabel"), 0));

        // The bound is read again on every loop test. A bound of 3 yields items labelled 1, 2 and
        // 3 with those orders.
        for (int i = 1; i <= AtomActions.getMaxRgroupAttachmentPointOrderInFragment(atom); ++i) {
            result.add(new RgroupAttachmentAction(getPanel(), atom, Integer.toString(i), i));
        }

        // A bound below 1 leaves only the none item, and then an empty array is returned so no
        // choices appear.
        return (result.size() > 1)
                ? result.toArray(new Action[result.size()]) : new Action[0];
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        return createActions(selection);
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context);
        return atom == null ? null : createLocalInstance(atom);
    }
}
