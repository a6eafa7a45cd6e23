package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Sketch action that hides or shows the 'TRANSFER' button.
 * This button is useful to move the structure from one Sketch Panel to another.
 */
public class TransferAction extends AbstractPropertyAction {

    private static final long serialVersionUID = -63752971935923680L;

    private static final String TRANSFER_BUTTON_VISIBLE = "transferButtonVisible";

    /**
     * Creates a new instance of TransferAction
     */
    public TransferAction() {
        super(TRANSFER_BUTTON_VISIBLE);
    }

    /**
     * Creates a new instance of TransferAction.
     */
    public TransferAction(SketchPanel sketchPanel) {
        super(sketchPanel, TRANSFER_BUTTON_VISIBLE);
        // Only run when a panel exists, because update reads it.
        update();
    }

    @Override
    protected void propertyChanged() {
        update();
    }

    private void update() {
        // Hides or shows the bound button through the Visible value rather than disabling the
        // action.
        putValue("Visible", getPanel().isTransferButtonVisible());
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // The action can fire before a panel is assigned; it then does nothing.
        if (getPanel() != null) {
            getPanel().doTransfer();
        }
    }
}
