package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Defines the possible modes for multi-molecule handling.
 */
public final class SketchNavModeAction extends AbstractPropertyAction 
	implements PopupActionProvider, EnumeratedAction<String> {
	private static final long serialVersionUID = -4836602234167829154L;
	private static final String NAVMODE      = "navmode";
    public SketchNavModeAction() {
        super(NAVMODE);
    }

    private String value;

	@Override
	public String[] getValues() {
		// Only the first two multi-molecule modes are offered as radio choices.
		return new String[] {DispOptConsts.MM_MODES[0], DispOptConsts.MM_MODES[1]};
	}	

	@Override
	public void setValue(String value) {
		this.value = value;	
		// The radio flag is set here rather than in the constructor, once a value is assigned.
		AbstractExtendedAction.setRadio(this, true);
	}

	@Override
	protected void propertyChanged() {
        setEnabled(getPanel() != null);
        // Requires setValue to have run first, otherwise value is null and equals throws.
        AbstractExtendedAction.setSelected(this, isEnabled() && value.equals(getPanel().getNavmode()));
	}
    /**
     * Listens to events from the command button, toggle button or menu item
     * this action is associated with.
     * @see javax.swing.Action
     */
	@Override
	public void actionPerformed(ActionEvent e) {
	    getPanel().setNavmode(value);
	}
    
    @Override
    public Action createLocalInstance(final Context context)
    {
    	MSelectionDocument document = lookupSelectionDocument(context);

    	// The popup entry appears only with an empty selection document; a missing document
    	// hides the entry.
    	return document != null && document.isEmpty() ? this : null;
    }
}
