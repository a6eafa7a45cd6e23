package beldetia.common.util.tex;

/**
 * A styled text document built from a TeX-like markup.
 */
public interface TeXDocument {

    /**
     * @return the source with its tokens written by the exchanger
     */
    String replaceTokens(TokenExchanger exchanger);

    /**
     * @return true if the source holds formatting tokens
     */
    boolean isFormatted();

    /**
     * @return true if the only tokens of the source are escapes
     */
    boolean isDefaultEscaped();

    /**
     * @return the text without any formatting token
     */
    String getDeFormattedContent();

    /**
     * Numbers and charges are no longer sub- and superscripted automatically.
     */
    void disableAutoFormatting();

    /**
     * Numbers and charges are sub- and superscripted automatically.
     */
    void enableAutoFormatting();
}
