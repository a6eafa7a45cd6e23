/*
 * Radio action for one 3D rotation mode of the selection; getValues lists the mode numbers 0 to 5
 * and setValue stores the one this instance stands for. Sketch change events of type 0 or 6
 * refresh the state: the action is enabled only when the panel allows its mode and is selected
 * when that mode is the panel's current one. Popups include it only while it is enabled.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Implements a set of radio actions selecting the 3D rotation mode of the selection.
 */

public final class Rotation3DModeAction extends AbstractContextAction 
	implements PopupActionProvider, EnumeratedAction<Integer> {
    private static final long serialVersionUID = 7311991309087540311L;
    
    /**
     * Stays 0, the first mode, until setValue is called.
     */
    private int value;
    
	
	public Rotation3DModeAction() {
		AbstractExtendedAction.setRadio(this, true);
	}

	@Override
	public Integer[] getValues() {
		// the 3D rotation transform modes of the panel
		return new Integer[] {0, 1, 2, 3, 4, 5};
	}

	@Override
	public void setValue(Integer value) {
		// Auto-unboxing throws NullPointerException if value is null.
		this.value = value;		
	}

 
    @Override
    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == 0 || e.getType() == 6) {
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
        
		setEnabled(getPanel().isRotation3DTransformModeEnabled(value));
		// Being selected requires being enabled: with value 2 and the panel's mode 2 but mode 2
		// disabled, the radio shows as unselected.
		AbstractExtendedAction.setSelected(this, isEnabled() && (getPanel().getRotation3DTransformMode() == value));
    }
    
	@Override
	public void actionPerformed(ActionEvent e) {
		// Without a selection, every atom and bond is selected first so that the rotation mode has
		// something to act on.
		if (!getPanel().getEditor().hasSelection()) {
			getPanel().doSelectAll();
		}
		getPanel().doSetSelection3DRotationMode(value);
	}  
}
