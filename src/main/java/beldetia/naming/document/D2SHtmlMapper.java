package beldetia.naming.document;

import org.apache.tika.parser.html.HtmlMapper;

import java.util.Locale;

/**
 * Keeps every HTML element and attribute (sub, sup, img, span classes ...), which the default
 * mapping would drop, as document to structure reads names and images through them; only script
 * and style content is discarded.
 */
class D2SHtmlMapper implements HtmlMapper {

    @Override
    public String mapSafeElement(String name) {
        // Locale.ROOT keeps lower-casing independent of the default locale. Mixed-case tags map to
        // the same name.
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean isDiscardElement(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // Only the content of these two elements is discarded. Every other element is kept.
        return n.equals("script") || n.equals("style");
    }

    @Override
    public String mapSafeAttribute(String elementName, String attributeName) {
        return attributeName.toLowerCase(Locale.ROOT);
    }
}
