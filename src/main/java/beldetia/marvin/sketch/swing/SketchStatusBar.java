/*
 * Builds the sketch editor's status bar: a dimension button, a label showing " * " while the
 * document has unsaved edits, and one component from each StatusBarComponent service found at
 * construction. update() reads the edited flag, the dimension and the document from the
 * SketchPanel's editor and refreshes these widgets. Releasing the mouse on the dimension button
 * asks the panel to change dimension with history recording paused, and any click on it returns
 * focus to the canvas. setEnabled passes the state down to every child, including those inside the
 * pages panel.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.CommonStatusBar;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.spi.ui.StatusBarComponent;
import beldetia.spi.MarvinServiceLoader;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

public class SketchStatusBar extends CommonStatusBar implements MouseListener {
    private static final long serialVersionUID = -1446485354473544523L;
    private SketchPanel sketchPanel;
    private JLabel modifiedLabel;
    public DimButton dimButton;
    
    public SketchStatusBar(SketchPanel skpan, PageActionProvider pagesActions) {
    	super(pagesActions);

        sketchPanel = skpan;
        FlowLayout fl = new FlowLayout(FlowLayout.LEADING);
        fl.setVgap(0);
        setLayout(fl);
        dimButton = new DimButton(skpan.getCleanDim());
        add(dimButton);
        dimButton.addMouseListener(this);
        modifiedLabel = new JLabel("");
        Font f = dimButton.getFont();
        // Keeps the button font's name and size but uses style 0 (Font.PLAIN), dropping any bold
        // or italic the button font carries.
        Font font = new Font(f.getName(), 0, f.getSize());
        modifiedLabel.setFont(font);
        add(modifiedLabel);

		// invoke all StatusBarComponent plugins
        for (StatusBarComponent comp : MarvinServiceLoader.loadService(StatusBarComponent.class)) {
			// Each plugin supplies its own component and an order value, which add uses as the
			// container index.
			add(comp.getComponent(skpan), comp.getOrder());
		}
    }

    void update() {
    	MolEditor med = sketchPanel.getEditor();
        boolean modified = med.isDocumentEdited();        
        modifiedLabel.setText(modified ? " * " : "");
        dimButton.setDim(sketchPanel.getCleanDim());
        update(med.getDocument());
        // Revalidates because the label text and the dimension button may have changed size.
        validate();
    }
    

    public void relayout(boolean addPagesItems) {
    	// Plugin components added in the constructor are not put back here; only the button, the
    	// label and, on request, the pages panel remain.
    	removeAll();
        add(dimButton);
        add(modifiedLabel);
        if(addPagesItems) {
        	add(getPagesPanel());
        }
    }

    void setDim(int dim) {
        dimButton.setDim(dim);
    }

    public void mouseEntered(MouseEvent ev) {
    }

    public void mouseExited(MouseEvent ev) {
    }

    public void mouseClicked(MouseEvent ev) {
        sketchPanel.getCanvas().requestFocusInWindow();
    }

    public void mousePressed(MouseEvent ev) {
    }

    public void mouseReleased(MouseEvent ev) {
        if (!isEnabled()) {
            return;
        }
        Object target = ev.getSource();
        if (target == dimButton) {
            // The flag read back here is restored afterwards, so the dimension change runs with
            // historizing off; historize(false) is then called once with the original setting
            // back.
            boolean histEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
            sketchPanel.changeDim();
            sketchPanel.getEditor().setHistorizeEnabled(histEnabled);
            sketchPanel.getEditor().historize(false);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        
        Component[] comps = getComponents();
        for (int i = 0; i < comps.length; i++) {
            comps[i].setEnabled(enabled);
        }
        // Components inside the pages panel are not direct children of this bar, so the loop above
        // does not reach them.
        if(hasPagesPanel()) {
        	comps = getPagesPanel().getComponents();
        	for (int i = 0; i < comps.length; i++) {
        		comps[i].setEnabled(enabled);
        	}
        }
    }
}
