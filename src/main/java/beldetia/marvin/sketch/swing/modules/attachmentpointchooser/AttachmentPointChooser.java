package beldetia.marvin.sketch.swing.modules.attachmentpointchooser;

import java.beans.PropertyChangeListener;

/**
 * Represents a "dialog" which centralizes in a valid, non empty MolAtom (possibly attachment point) 
 * selection scehmatic among its views, based on the given properties (aminoAcid, selectedAtom).
 * 
 * There is a default implementation for the AttachmentPointChooser called "AttachmentPointchooserDialog". However it is 
 * possible to substitute it with another solution.
 */
public interface AttachmentPointChooser extends PropertyChangeListener {

	/**
	 * Approves the selected attachmentPoint.
	 */
	void doOk();
	
	/**
	 * Hides the dialog and leaves the old marked property as was before.
	 */
	void cancel();
	
	/**
	 * "Drawing" (or rendering) the visible root pane of the "dialog", on which the OK cancel button can be found.
	 */
	void open();
	

	/**
	 * Shall return the response from the dialog.
	 * @return {@link AttachmentPointChooserResponse} response object for accessing user related information.
	 */
	AttachmentPointChooserResponse getUserResponse();
}
