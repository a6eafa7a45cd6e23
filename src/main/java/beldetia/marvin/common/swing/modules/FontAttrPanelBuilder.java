/*
 * Collects the FontAttrPanel constructor arguments through chained setters that each return the
 * builder. It then calls the constructor that accepts an additional panel, which always uses the
 * default font filter. Unset fields keep their Java defaults: opts 0 shows style on its own row
 * with no color or alignment, style 0 is plain, and the alignment indices 0 mean left and top.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.UserSettings;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;

public class FontAttrPanelBuilder {

    private String title;
    private int opts;
    private String fontFamily;
    private int style;
    private double size;
    private Color color;
    private int halign;
    private int valign;
    private Component messageComponent;
    private UserSettings userSettings;
    private JComponent additionalPanel;

    public FontAttrPanelBuilder withTitle(String title) {
        this.title = title;
        return this;
    }

    public FontAttrPanelBuilder withOpts(int opts) {
        this.opts = opts;
        return this;
    }

    public FontAttrPanelBuilder withFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
        return this;
    }

    public FontAttrPanelBuilder withFontStyle(int style) {
        this.style = style;
        return this;
    }

    public FontAttrPanelBuilder withFontSize(double size) {
        this.size = size;
        return this;
    }

    public FontAttrPanelBuilder withFontColor(Color color) {
        this.color = color;
        return this;
    }

    public FontAttrPanelBuilder withHorizontalAlign(int halign) {
        this.halign = halign;
        return this;
    }

    public FontAttrPanelBuilder withVerticalAlign(int valign) {
        this.valign = valign;
        return this;
    }

    public FontAttrPanelBuilder withMessageComponent(Component messageComponent) {
        this.messageComponent = messageComponent;
        return this;
    }

    public FontAttrPanelBuilder withUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
        return this;
    }

    public FontAttrPanelBuilder withAdditionalPanel(JComponent additionalPanel) {
        this.additionalPanel = additionalPanel;
        return this;
    }

    /**
     * Every call builds a new panel from the current field values, so one builder can produce
     * several panels.
     */
    public FontAttrPanel createFontAttrPanel() {
        return new FontAttrPanel(title, opts, fontFamily, style, size, color, halign, valign, messageComponent, userSettings, additionalPanel);
    }

}
