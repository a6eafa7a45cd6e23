/*
 * Radio action for one selection move mode, 0 or 1, set through setValue. Change events of type 0
 * or 4 refresh it: enabled when the panel allows the mode, selected when it is the current mode.
 * Popups include it only while enabled.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class SelectionMoveModeAction extends AbstractContextAction 
	implements PopupActionProvider, EnumeratedAction<Integer> {
	private static final long serialVersionUID = 1067027029441637985L;
	/**
	 * Defaults to mode 0 until setValue runs; intValue() throws on a null argument.
	 */
	private int value;
	
	public SelectionMoveModeAction() {
		AbstractExtendedAction.setRadio(this, true);
	}

	@Override
	public Integer[] getValues() {
		// the selection move transform modes of the panel
		return new Integer[] {0, 1};
	}

	@Override
	public void setValue(Integer value) {
		this.value = value.intValue();		
	}

    @Override
    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == 0 || e.getType() == 4) {
        	update();
        }
    }

    @Override
    public Action createLocalInstance(Context ignored) {
        if (isEnabled()) {
            return this;
        }
        
        return null;
    }
    
    private void update() {
        
		setEnabled(getPanel().isSelectionTransformModeEnabled(value));
		// Selection depends on isEnabled() having just been updated, so enabling must come first.
		AbstractExtendedAction.setSelected(this, isEnabled() && (getPanel().getSelectionTransformMode() == value));
    }
    
	@Override
	public void actionPerformed(ActionEvent e) {
		// Unlike the rotation mode action, this applies the mode without first selecting
		// everything.
		getPanel().doSetSelectionMove(value);
	}  
}
