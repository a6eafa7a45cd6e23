/*
 * Selects every atom and bond on the canvas, and offers itself in popup menus only when nothing is
 * selected.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * <outclass>The {@link AbstractSketchAction} subclass that
 * selects all the atoms and bonds in the canvas.</outclass>
 * @see SketchPanel#doSelectAll()
 */

public class SelectAllAction extends AbstractSketchAction implements PopupActionProvider
{
	private static final long serialVersionUID = -2436350351507492733L;

	public SelectAllAction() {
		super();
	}
	public SelectAllAction(SketchPanel panel) {
		super(panel);		
	}
	@Override
	public void actionPerformed(ActionEvent e)
	{
		getPanel().doSelectAll();
	}
	
    @Override
    public Action createLocalInstance(final Context context)
    {
    	MSelectionDocument document = lookupSelectionDocument(context);

    	// A null selection document also hides the popup entry, so both a missing and a non-empty
    	// document yield null.
    	return document != null && document.isEmpty() ? this : null;
    }
}
