package beldetia.marvin.sketch.swing.modules.attachmentpointchooser;

/**
 * Represents a user response to a specified dialog, which is able to "process" (at least one) "user request"/"question".
 * It contains information about if the user accepted the request (true) or
 * cancelled (false) to detemrin the actual state of the dialog.
 */
public class AttachmentPointChooserResponse {
	
	private final boolean approved;
	private final int selectedAttachPointOrder;
	
	/**
	 * Constructs a new AttachmentPointChooserResponse instance. If approved is set,
	 * order values <=0 are not allowed.
	 * @param approved if the user approved the request
	 * @param selectedAttachPointOrder the ordinal number of attachpoint which the user has chosen as response
	 * for this request.
	 */
	public AttachmentPointChooserResponse(boolean approved, int selectedAttachPointOrder) {
		// Order 0 is kept for cancelled responses; an approved response must carry an order of at
		// least 1.
		if (approved && selectedAttachPointOrder < 1) {
		    throw new IllegalArgumentException("Apporved dialogs can only hold valid attachment point orders like (greater or eqal than 1), this was: " + selectedAttachPointOrder);
		}
		this.approved = approved;
		this.selectedAttachPointOrder = selectedAttachPointOrder;
	}
	
	/**
	 * Checks if the user approved the request.
	 * @return {@code true} if the user approved, {@code false} otherwise.
	 */
	public boolean isApproved() {
		return approved;
	}
	
	/**
	 * Checks if the user cancelled the request.
	 * @return {@code true} if the user cancelled, {@code false} otherwise.
	 */
	public boolean isCancelled() {
		return !approved;
	}
	public int getSelectedAttachPointOrder() {
	    // Reading the order from a cancelled response throws instead of returning the placeholder
	    // 0.
	    if (!approved) {
	        throw new IllegalStateException("It is forbidden to ask slected attachpoint order from a cancelled dialog");
	    }
		return selectedAttachPointOrder;
	}
}
