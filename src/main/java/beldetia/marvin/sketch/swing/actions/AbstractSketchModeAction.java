/*
 * Ties one editor tool to a radio-style action: subclasses build the tool in createSketchMode,
 * cached on first use, and triggering the action installs it on the panel. The action registers as
 * a sketch change listener lazily, on the first isEnabled or actionPerformed call made while a
 * panel is present, and from then on keeps its selected state in step with the panel's current
 * tool. unregister reverses all of this so the action can be attached again.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchChangeListener;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractSketchModeAction extends AbstractSketchAction implements SketchChangeListener{

	/**
	 * Guards registration so that repeated isEnabled calls add the listener only once.
	 */
	private boolean initialized;
	
	private static final long serialVersionUID = 1L;
	private EditorTool mode;
	
	public AbstractSketchModeAction() {
		super();
		initToggle();
	}
	
	public AbstractSketchModeAction(SketchPanel panel) {
		super(panel);
		initToggle();
	}
	
	private void initToggle() {
		AbstractExtendedAction.setRadio(this, true);
	}
	
	private void init() {
		if (!initialized && getPanel() != null) {
			try {
				getPanel().addSketchChangeListener(this);
				update();
			} finally	{
				initialized = true;
			}
		
		}
		
	}
	
	public void unregister() {
		getPanel().removeSketchChangeListener(this);
		setSketchPanel(null);
		mode = null;
		initialized = false;
	}
	
	public boolean isEnabled() {
		init();
		return super.isEnabled();
	}
	
	protected abstract EditorTool createSketchMode();
	
	protected final EditorTool getSketchMode() {
		if (!isModeInitialized()) {
			mode = createSketchMode();
		}
		return mode;
	}
	
	protected boolean isModeInitialized() {
		return mode != null;
	}
	
	
	protected boolean isModeSelected() {
		return getPanel().getTool() != null && getSketchMode().containedObjectEquals(getPanel().getTool());
	}


	public void stateChanged(SketchChangeEvent e) {
		// Only type 5 events resync the selected state; all other change types are ignored.
		if (e.getType() == 5) {
			update();
		}
	}
	
	protected void update() {
		AbstractExtendedAction.setSelected(this, isModeSelected());
	}



	
	public void actionPerformed(ActionEvent e) {
		init();
		getPanel().setSketchMode(getSketchMode(),false, false, false, true);
		
	}
}
