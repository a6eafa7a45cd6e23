/*
 * A radio action bound to one RenderingStyle. Clicking applies that style to the panel. It is
 * checked when the panel's rendering string, converted through RenderingStyle.toRenderingStyle,
 * gives the same style. The deprecated constructors accept a mode string and convert it the same
 * way.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractRenderModeAction extends AbstractPropertyAction{
    private static final String RENDERING = "rendering";

    private RenderingStyle mode;

    @Deprecated
    public AbstractRenderModeAction(SketchPanel panel, String modeStr){
        super(panel, RENDERING);
        // The string is turned into a style once here, so later comparisons and the click use the
        // stored style.
        init(findMode(modeStr));
        propertyChanged();
    }

    public AbstractRenderModeAction(SketchPanel panel, RenderingStyle style){
        super(panel, RENDERING);
        init(style);
        propertyChanged();
    }

    @Deprecated
    public AbstractRenderModeAction(String modeStr){
        super(RENDERING);
        init(findMode(modeStr));
    }

    public AbstractRenderModeAction(RenderingStyle style){
        super(RENDERING);
        init(style);
    }

    private void init(RenderingStyle mode){
        this.mode = mode;
        AbstractExtendedAction.setRadio(this, true);
    }

    private static RenderingStyle findMode(String modeStr) {
        // All string-to-style conversion in this class goes through this one helper, so
        // constructors and propertyChanged agree.
        return RenderingStyle.toRenderingStyle(modeStr);
    }

    @Override
    protected void propertyChanged() {
        // The panel's rendering arrives as a string and is converted before being compared with ==
        // against the stored style.
        AbstractExtendedAction.setSelected(this, findMode(getPanel().getRendering()) == mode);
    }

    public void actionPerformed(ActionEvent e){
        // The stored style is passed straight through with no string round trip.
        getPanel().doSetRendering(mode);
    }

}
