/*
 * Status bar whose GridBagLayout holds at most the superclass's pages panel, anchored west in cell
 * (0,0) with a 10-pixel right inset. update refreshes the superclass from the canvas's current
 * document and then validates, while relayout clears every child and rebuilds the layout, adding
 * the pages panel only when asked.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.CommonStatusBar;
import beldetia.marvin.view.swing.ViewCanvas;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * Status bar of the view frame.
 */
public class ViewFrameStatusBar extends CommonStatusBar {

	private static final long serialVersionUID = -1446485354473544523L;
	
	/**
	 * Canvas whose current document update hands to the superclass; set once in the constructor.
	 */
	private ViewCanvas viewCanvas;
	
    /**
     * Creates the status bar containing the pages panel.
     */
    public ViewFrameStatusBar(PageActionProvider pagesActions, ViewCanvas canvas) {
        super(pagesActions);
        viewCanvas = canvas;
        
        // Build up the layout of the status bar
    	GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets.right = 10;
        gbc.anchor = GridBagConstraints.WEST;
        // add returns the component it added, so the constraints apply to the pages panel itself.
        gbl.setConstraints(add(getPagesPanel()), gbc);
    }
    
    void update() {
        update(viewCanvas.getDocument());
        validate();
    }
    
    @Override
    public void relayout(boolean addPagesItems) {
    	GridBagLayout layout = new GridBagLayout();
        // Clearing first keeps repeated relayouts from stacking duplicate panels.
        removeAll();
        setLayout(layout);
        GridBagConstraints gbc = new GridBagConstraints();
        
        if (addPagesItems) {
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.insets.right = 10;
            gbc.anchor = GridBagConstraints.WEST;
            layout.setConstraints(add(getPagesPanel()), gbc);
        }
    }
}
