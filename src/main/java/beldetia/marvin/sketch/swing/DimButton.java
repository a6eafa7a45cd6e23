/*
 * Button that shows a localized 2D or 3D label and tooltip, both read from its resource bundle.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;

import java.util.ResourceBundle;

public class DimButton extends MolButton {

    private static final long serialVersionUID = -3632191993591555780L;
    
    public static final ResourceBundle RESOURCES = MolPanel.getResourceBundle(DimButton.class.getName());
    
    public DimButton(int dim) {
		super("");
		setDim(dim);
	}
    
    public void setDim(int dim) {
    	// Only 3 selects the 3D texts; any other value, such as 0 or 2, shows the 2D ones.
    	setText(RESOURCES.getString(dim == 3 ? "label3D" : "label2D"));
        setToolTipText(RESOURCES.getString(dim == 3 ? "toolTip3D" : "toolTip2D"));
    }
    
}
