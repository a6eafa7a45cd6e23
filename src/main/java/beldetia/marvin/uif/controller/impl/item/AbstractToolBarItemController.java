/*
 * Toolbar-side base: fill adds the lazily built component to the toolbar and skips it when
 * createAndBindItem returns null.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.ToolBarItemController;

import javax.swing.JToolBar;

abstract class AbstractToolBarItemController
    extends AbstractItemController
    implements ToolBarItemController {

    public AbstractToolBarItemController(BindingProvider provider) {
        super(provider);
    }

    public void fill(JToolBar toolBar) {
        // The first getComponent call builds the component; the second returns the cached one.
        if(getComponent() != null) {
            toolBar.add(getComponent());
        }
    }    
}
