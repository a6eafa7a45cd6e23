package beldetia.marvin.paint.internal.atom.label.alternate.charge.paint;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Area;

/**
 * Collects the charge, font, render context and circle flag of a charge sign and creates its
 * shape with a {@link ChargeSignFactory}.
 */
public class ChargeSignFactoryBuilder {

    /**
     * Unset fields keep Java defaults: charge 0, null font and render context, no circle.
     */
    private int charge;
    private Font font;
    private FontRenderContext fontRenderContext;
    private boolean circle;

    public ChargeSignFactoryBuilder withCharge(int charge) {
        this.charge = charge;
        return this;
    }

    public ChargeSignFactoryBuilder withFont(Font font) {
        this.font = font;
        return this;
    }

    public ChargeSignFactoryBuilder withFontRenderContext(FontRenderContext fontRenderContext) {
        this.fontRenderContext = fontRenderContext;
        return this;
    }

    public ChargeSignFactoryBuilder withCircle(boolean circle) {
        this.circle = circle;
        return this;
    }

    /**
     * @return the charge sign with its top left corner at the origin; empty for zero charge
     */
    public Area createChargeShape() {
        // Each call builds a new factory from the current values, so the builder can be reused.
        return new ChargeSignFactory(charge, font, fontRenderContext, circle).createChargeShape();
    }
}
