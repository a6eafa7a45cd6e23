/*
 * Font settings whose small and big bold fonts are scaled by multipliers given at construction
 * instead of fixed factors. For a 13 pt base font and a small multiplier of 0.5, the small font is
 * 6.5 pt. The superclass reaches these fonts through the overridden getters, so bounds and metrics
 * for Small and BigBold use the scaled sizes. Derived settings keep both multipliers.
 */
package beldetia.marvin.paint.internal.fontsettings;

import java.awt.Font;
import java.awt.Graphics2D;

public class CustomScaledFontSettings extends GraphicalFontSettings {
	private final float smallFontMultiplier;
	private final float bigFontMultiplier;

	private Font smallFont;
	private Font bigBoldFont;

	public CustomScaledFontSettings(Font baseFont, Graphics2D graphics, float smallFontMultiplier, float bigFontMultiplier) {
		super(baseFont, graphics);
		this.smallFontMultiplier = smallFontMultiplier;
		this.bigFontMultiplier = bigFontMultiplier;
	}

	@Override
	public Font getSmallFont() {
		if (smallFont == null) {
			// Built on first use and then reused; the base font is final, so the cached font never
			// goes stale.
			smallFont = getFont().deriveFont(getFont().getSize2D() * smallFontMultiplier);
		}
		return smallFont;
	}

	@Override
	public Font getBigBoldFont() {
		if (bigBoldFont == null) {
			// Bold style and the scaled size are applied together, so a 12 pt base with multiplier
			// 2 gives an 18 pt... rather 24 pt bold font.
			bigBoldFont = getFont().deriveFont(Font.BOLD, getFont().getSize2D() * bigFontMultiplier);
		}
		return bigBoldFont;
	}

	@Override
	protected GraphicalFontSettings deriveWithFonts(Font baseFont, Graphics2D graphics) {
		return new CustomScaledFontSettings(baseFont, graphics, smallFontMultiplier, bigFontMultiplier);
	}
	
	public float getSmallFontMultiplier() {
	    return this.smallFontMultiplier;
	}
}
