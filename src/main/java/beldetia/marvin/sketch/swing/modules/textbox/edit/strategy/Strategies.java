/*
 * Lists the attributes that fonts can be grouped by, each tied to the wrapper class that
 * FontWrappingStrategy creates for it.
 */
package beldetia.marvin.sketch.swing.modules.textbox.edit.strategy;

public enum Strategies {
    FontFamily(FontFamilyStrategy.class),
    FontSize(FontSizeStrategy.class),
    FontStyle(FontStyleStrategy.class);

    private final Class<? extends MFontWrapper> strategy;

    Strategies(Class<? extends MFontWrapper> strategy) {
        this.strategy = strategy;
    }

    public Class<? extends MFontWrapper> getStrategy() {
        return strategy;
    }
}
