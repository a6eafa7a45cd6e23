package beldetia.marvin.sketch.swing.modules.attachmentpointchooser;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * It is responsible for pressing the OK button of the given {@link AttachmentPointChooser} in case of an approved case.
 */
public class AtomSelectionClickListener extends MouseAdapter{
	
	private final AttachmentPointChooser attachChooser;
	
	/**
	 * Constructs a new AtomSelecitonClickListener with the given paramter.
	 * @param attachChooser the actual dialog which may be approved or cancelled.
	 */
	public AtomSelectionClickListener(AttachmentPointChooser attachChooser) {
		this.attachChooser = attachChooser;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		// Only a double or longer click confirms, and only when a valid attachment point is
		// currently marked.
		if (e.getClickCount() > 1) {
			if (attachChooser.getUserResponse().isApproved())
				attachChooser.doOk();
		}
	}
	
}
