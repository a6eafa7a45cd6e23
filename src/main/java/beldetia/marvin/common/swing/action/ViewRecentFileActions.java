/*
 * Builds recent-file actions for the view list, using the view list and its size setting. The
 * superclass helpers are private, so this class redeclares getActions and its own helpers while
 * sharing the inherited delegates array and Delegate class.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;

import java.util.List;

import javax.swing.Action;

/**
 * An action factory creating a set of recent file open actions of fixed size.
 */
public class ViewRecentFileActions extends RecentFileActions {

    public ViewRecentFileActions(final MolPanel panel) {
        super(panel);
    }

    /**
     * Overridden so the view helpers below are used; the superclass getActions calls only its own
     * private sketch-list helpers.
     */
    public Action[] getActions() {
        if (delegates == null) {
            delegates = createDelegates();
        }
        return updateDelegates();
    }

    private Action[] updateDelegates() {
        List<String> files = panel.getUserSettings().getViewRecentFileList();
        Action[] result = new Action[Math.min(files.size(), delegates.length)];
        for (int i = 0; i < result.length; i++) {
            Delegate delegate = delegates[i];
            delegate.setFileName(files.get(i));
            result[i] = delegate;
        }

        return result;
    }

    private Delegate[] createDelegates() {
        Delegate[] result = new Delegate[panel.getUserSettings().getViewRecentFileListSize()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Delegate(panel, i + 1);
        }
        return result;
    }

}
