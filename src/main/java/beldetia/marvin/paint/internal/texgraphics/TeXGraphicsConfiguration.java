/*
 * Bundles the atom, TeX source, font settings and label position for one label, and serves as the
 * key of TeXGraphicsFactory's cache. Two configurations are equal when their sources match, their
 * positions match and their font settings are similar. The atom takes no part in equality or
 * hashing. The hash is computed lazily and then memoized.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;

import org.apache.commons.lang3.StringUtils;

public class TeXGraphicsConfiguration {

    private final FontSettings fontSettings;
    private final String source;
    private final MolAtom atom;
    private final LabelPosition labelPosition;
    /**
     * Zero means the hash has not been computed yet. A hash that really evaluates to 0 is
     * recomputed on every call.
     */
    private int hash;

    public TeXGraphicsConfiguration(MolAtom atom, String source, FontSettings fontSettings, LabelPosition position) {
        this.fontSettings = fontSettings;
        this.source = source;
        this.atom = atom;
        labelPosition = position;
    }

    /**
     * The memoized hash is not copied. It starts at 0 and is computed on the copy's first use.
     */
    public TeXGraphicsConfiguration(TeXGraphicsConfiguration config) {
        this.fontSettings = config.fontSettings;
        this.source = config.source;
        this.atom = config.atom;
        this.labelPosition = config.labelPosition;
    }

    @Override
    public String toString() {
        return atom + "\t" + source + "\t" + labelPosition + "\t" + fontSettings;
    }

    @Override
    public int hashCode() {

        // Reads labelPosition and fontSettings without null checks, so either being null throws
        // NullPointerException here. The font settings contribute only their font's hash.
        if (hash == 0){
            int prime = 31;
            hash = source != null ? source.hashCode() : 0;
            hash = hash * prime + labelPosition.ordinal();
            hash = hash * prime + fontSettings.getFont().hashCode();
        }
        return hash;

    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj instanceof TeXGraphicsConfiguration) {
            TeXGraphicsConfiguration tgc = (TeXGraphicsConfiguration)obj;
            return similarFontSettings(tgc.fontSettings)
                    && StringUtils.equals(source, tgc.source)
                    && labelPosition == tgc.labelPosition;
        } else {
            return false;
        }
    }

    private boolean similarFontSettings(FontSettings fontSettings2) {
        // When this side's settings are null, the configuration is equal only to itself, through
        // the identity check in equals.
        return fontSettings != null && fontSettings.isSimilar(fontSettings2);
    }

    public String getSource() {
        return source;
    }

    public FontSettings getFontSettings() {
        return fontSettings;
    }

    public MolAtom getAtom() {
        return atom;
    }

    public LabelPosition getLabelPosition() {
        return labelPosition;
    }
}
