/*
 * Turns a Strategies constant into a factory that wraps fonts in the matching MFontWrapper class,
 * so that callers can group fonts by one chosen attribute.
 */
package beldetia.marvin.sketch.swing.modules.textbox.edit.strategy;

import beldetia.struc.graphics.MFont;

import com.google.common.base.Preconditions;

public class FontWrappingStrategy {
    private final Class<? extends MFontWrapper> fontWrapper;
    public FontWrappingStrategy(Strategies strategy) {
        Preconditions.checkNotNull(strategy, "fontWrapper cant be null!");

        this.fontWrapper = strategy.getStrategy();
    }

    /**
     * The choice is made by exact class; a Strategies constant whose class has no branch here
     * makes every wrap call throw IllegalArgumentException.
     */
    public MFontWrapper wrap(MFont font) {
        if (fontWrapper.equals(FontFamilyStrategy.class)) {
            return new FontFamilyStrategy(font);
        } else if (fontWrapper.equals(FontSizeStrategy.class)) {
            return new FontSizeStrategy(font);
        } else if (fontWrapper.equals(FontStyleStrategy.class)) {
            return new FontStyleStrategy(font);
        } else {
            throw new IllegalArgumentException(String.format("There is no registered strategy for %s", fontWrapper));
        }
    }
}
