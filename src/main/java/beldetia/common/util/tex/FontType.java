package beldetia.common.util.tex;

/**
 * The fonts a formatted text is drawn with.
 */
public enum FontType {
    /**
     * Each value names one whole font, not a combination of style bits.
     */
    Normal, Bold, BigBold, Small, Italic
}
